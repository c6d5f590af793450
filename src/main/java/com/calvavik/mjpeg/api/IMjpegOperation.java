/*
 * Singleton layer over the NvStreamer core for MJPEG recording, playback, photo saving and frame
 * hand-off. init(Context) creates the core, and every later call reaches it through
 * NvStreamer.getCoreStreamer(). Recording runs from iCameraRecStart to iCameraRecStop, with
 * startTimeRecording and isRecording tracking it for getRecordingTime. Playback opens a file with
 * iCameraOpenFile, then plays, seeks and reports positions through the core. Frames pass through
 * iCameraGetFrameBuffer to an optional FrameBufferCallBack, and savePhoto writes JPEG bytes to a
 * one-shot path or to a timestamped default.
 */
package com.calvavik.mjpeg.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.core.NvStreamer;
import com.calvavik.mjpeg.tools.Generic;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * MJPEG功能接口中间层，对底层公共功能接口的二次封装、新增功能 注：修改IP后，请重新调用该类的init()方法
 */
public class IMjpegOperation {
    public static final String TAG = "IMjpegOperation";
    /**
     * Folder under Generic.getRootPath() where savePhoto puts photos when no explicit path was
     * set.
     */
    private final String rootDirName = "TALLATOR";// 根目录名
    /**
     * Used by iCameraRecStart as the fps handed to the core.
     */
    public static final int FRAME_RATE = 13;// 拍摄帧率
    /**
     * Set to true by takePhoto().
     */
    public boolean needTakePhoto = false;  //说明要拍摄照片
    private boolean stopped = false;
    public boolean isRecording = false;
    public static boolean isFirstEnter = true;

    private Handler handler;
    /**
     * Elapsed-realtime stamp taken when recording starts; 0 means not recording, which
     * getRecordingTime relies on.
     */
    public long startTimeRecording = 0;
    private boolean hasStarted = false;
    private String photoPath = "";
    private String videoPath = "";
    private FrameBufferCallBack frameBufferCallBack;

    /**
     * Private so that instances come only from getInstance().
     */
    private IMjpegOperation() {
    }

    @SuppressLint("StaticFieldLeak")
    private static IMjpegOperation instance;

    /**
     * Creates the instance lazily, checking again under the class lock so a thread that waited on
     * the lock reuses the instance made before it.
     */
    public static IMjpegOperation getInstance() {
        if (instance == null) {
            synchronized (IMjpegOperation.class) {
                if (instance == null) {
                    instance = new IMjpegOperation();
                }
            }
        }
        return instance;
    }

    /**
     * Each call starts a new thread, so the caller returns at once and the boolean from
     * startVideoPlay is dropped.
     */
    public void PlayVedioThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                startVideoPlay();
            }
        }).start();
    }

    /**
     * Uses elapsedRealtime, which wall-clock changes do not affect; e.g. started at 10000 and now
     * 12500 gives 2500 ms, and after iCameraRecStop it gives 0.
     */
    public long getRecordingTime() {
        if (0 != startTimeRecording) {
            return SystemClock.elapsedRealtime() - startTimeRecording;
        } else {
            return 0;
        }
    }

    /**
     * 获取数据源的长、宽、帧率
     *
     * @return second:0:width 宽 、1:height 长、2:FPS 帧率
     */
    public byte[] getResolution() {
        return null;
    }

    /**
     * 停止录像播放，关闭文件等资源，这个时候才能保存录像数据到本地路径
     */
    public void iCameraCloseFile() {
        NvStreamer.getCoreStreamer().VedioCloseFile();
    }

    /**
     * 关闭连接
     */
    public int iCameraCloseSocket() {
        return -1;
    }

    /**
     * 停止录音
     */
    public void iCameraCloseVoice() {
    }

    /**
     * 勤将根据应的协议规范获取并解外来的帧
     */
    public byte[] iCameraGetCmdData() {
        return null;
    }

    /**
     * 和上面的相对应，当收到未处理的报文时自动回调该函数，请将其拼接成一帧完整的帧时丢弃，否则保存到一个帧里。
     */
    public byte[] iCameraGetFrame() {
        return null;
    }

    /**
     * 交给已设置的回调处理视频帧，未设置时原样返回
     *
     * @param length 帧长度
     */
    public byte[] iCameraGetFrameBuffer(byte[] frame, int length) {
        // The callback's returned array replaces the frame even if it is a different array; length
        // is not adjusted here.
        if (frameBufferCallBack != null) {
            frame = frameBufferCallBack.iCameraGetFrameBuffer(frame, length);
        }
        return frame;
    }

    /**
     * 显示某一帧用，没有用到可不实现
     *
     * @param index ：帧序号
     */
    public byte[] iCameraGetOneFrame(int index) {
        return null;
    }

    /**
     * 没有用到可不实现
     *
     * @param len 帧长度
     */
    public byte[] iCameraGetOneSecond(double len) {
        return null;
    }

    /**
     * 在MJPEG_PLAY时需要实现此功能，读取视频总帧数
     */
    public int iCameraGetTotalFrame() {
        return -1;
    }

    /**
     * 获取播放文件总时长，单位ms
     */
    public int iCameraGetTotalTime() {
        return NvStreamer.getCoreStreamer().VedioGetTimingsFromBitrate();
    }

    /**
     * 没有用到可不实现
     *
     * @param len 音频长度
     */
    public byte[] iCameraGetVoice(double len) {
        return null;
    }

    /**
     * 初始化连接
     */
    public int iCameraInitSocket() {
        return -1;
    }

    /**
     * 插入命令，用户可根据实际需要自己拼帧数据，一般由setvidconfig函数或其它处理数据命令调用
     *
     * @param NumChannel 待查，没有用到可不实现
     * @param VidUsage   待查，没有用到可不实现
     * @param PrivateCmd 自定义数值，需要相应的拼帧函数进行解析
     */
    public void iCameraInsertCmdData(byte[] head, int NumChannel, int VidUsage, byte PrivateCmd) {

    }

    /**
     * 打开录像进行播放，首次执行时触发
     */
    public boolean iCameraOpenFile(String path, boolean first) {
        return NvStreamer.getCoreStreamer().InitVedioPlayer(path, first);
    }

    /**
     * 打开录音
     */
    public void iCameraOpenVoice() {

    }

    /////////////////////////////////////////////////////////文件录制播放部分///////////////////////////////////////////////////////////////

    /**
     * 录像时有数据调用录像函数写入
     */
    public void iCameraRecInsertData(byte[] jpeg, int length) {
        NvStreamer.getCoreStreamer().VedioAddJPEGData(jpeg, length);
    }

    /**
     * 录像时设置参数
     */
    public void iCameraRecSetParams(int width, int height, int fps) {
        NvStreamer.getCoreStreamer().VedioSetParams(width, height, fps);
    }

    /**
     * 开始录像
     */
    public void iCameraRecStart(String path) {
        // Stamp and flag are set before the core calls, and path and parameters (640x480 at
        // FRAME_RATE) reach the core before VedioStart.
        startTimeRecording = SystemClock.elapsedRealtime();
        this.isRecording = true;
        NvStreamer.getCoreStreamer().VedioSetPath(path);
        iCameraRecSetParams(640, 480, FRAME_RATE);
        NvStreamer.getCoreStreamer().VedioStart();
    }

    /**
     * 停止录像
     */
    public void iCameraRecStop() {
        // Resetting to 0 makes getRecordingTime report 0 from now on.
        startTimeRecording = 0;
        this.isRecording = false;
        NvStreamer.getCoreStreamer().VedioSave();
    }

    public void iCameraServerStart() {
        stopped = false;
    }

    public void iCameraServerStop() {
        stopped = true;
    }

    /**
     * 向底层抽象机髦错数据（响应mjpegview surfaceAbort事件）
     */
    public void iCameraWriteData(byte[] buf) {

    }

    /**
     * 初始化底层...
     */
    public void init(Context context) {
        // Must run before any method that calls NvStreamer.getCoreStreamer().
        NvStreamer.create(context);
    }

    /**
     * 反初始化底层
     */
    public boolean unInit() {
        return NvStreamer.getCoreStreamer().StreamerUninit();
    }

    public int vedioGetPlayPos() {
        return NvStreamer.getCoreStreamer().VedioGetPlayPos();
    }

    public int vedioGetTotalPos() {
        return NvStreamer.getCoreStreamer().VedioGetTotalPos();
    }

    /**
     * Passes position and total straight to the core and returns its result.
     */
    public int vedioSeek(int position, final int totalPosition) {
        return NvStreamer.getCoreStreamer().VedioSeek(position, totalPosition);
    }

    public void savePhoto(byte[] buffer, int length) {
        // A path set by setPhotoPath is used for this save only.
        if (!photoPath.equals("")) {
            Generic.savePhoto(null, this.photoPath, buffer, length);
        } else {
            // Builds a 14-digit local-time name to the second; java.sql.Date extends
            // java.util.Date, so the formatter accepts it.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            long now = System.currentTimeMillis();
            String fileName = dateFormat.format(new Date(now)) + ".jpg";
            // The photo is saved to <root>/TALLATOR/PHOTOS/<name>.
            String filePath = Generic.getRootPath() + File.separator + rootDirName + File.separator + "PHOTOS" + File.separator + fileName;
            Generic.savePhoto(null, filePath, buffer, length);
        }
        // Cleared after every save, so the next photo falls back to the timestamped name unless
        // setPhotoPath is called again.
        this.photoPath = "";
    }

    //拍摄照片,真正的拍摄还没实现
    public void takePhoto() {
        // Sets the flag on the singleton field, which is this object when it was obtained via
        // getInstance().
        instance.needTakePhoto = true;
    }

    public void startCapture() {
        stopped = false;
    }

    public void stopVideoPlay() {
        NvStreamer.getCoreStreamer().VedioStop();
    }

    public boolean startVideoPlay() {
        return NvStreamer.getCoreStreamer().VedioPlay();
    }

    public void setVideoPath(String path) {
        this.videoPath = path;
    }

    public void setPhotoPath(String path) {
        this.photoPath = path;
    }


    public int sendChangePassword(String newPassword) {
        return -1;
    }

    public int sendChangeName(String name) {
        return -1;
    }

    public int sendClearPassword() {
        return -1;
    }

    public int sendReboot() {
        return -1;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    // 设置录制视频的分辨率
    public int sendChangeResolution(int newResolution, int newIndex, int oldResolution) {
        return -1;
    }

    public void setFrameBufferCallBack(FrameBufferCallBack frameBufferCallBack) {
        this.frameBufferCallBack = frameBufferCallBack;
    }

    /**
     * Saves on the caller's thread, using the same path rules as savePhoto.
     */
    public void startTakePhoto(final byte[] buffer, final int length) {
        savePhoto(buffer, length);
    }


}
