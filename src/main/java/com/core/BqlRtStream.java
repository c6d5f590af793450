/*
 * Wraps a native stream library in a singleton that connects to an ip and port, tracks state and
 * hands received frames to callers. Events passed to SysMsgProcInner are posted to mMainHandler,
 * which applies state changes in handleSysMsg and then offers the event to listeners. State goes
 * from DEFAULT to INITIALING on initial, to READY on the native init event, between READY and
 * PAUSING, and to RELEASING on release until the core-exit event returns it to DEFAULT. A new
 * address requested while busy is parked and started after that exit.
 */
package com.core;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Iterator;

public class BqlRtStream {
    private static final int BQL_STREAM_MSG_BASE = 1024;
    public static final int BQL_STREAM_SYS_DATA_RECV = 1282;
    private static final int BQL_STREAM_SYS_MSG_BASE = 1280;
    public static final int BQL_STREAM_SYS_MSG_EXIT_CORE = 1283;
    public static final int BQL_STREAM_SYS_MSG_INIT = 1281;
    public static final int BQL_STREAM_SYS_MSG_STREAM = 1284;
    public static final int BQL_SYS_MSG_STREAM_RESET = 1285;
    public static final int DEFAULT_PORT = 9080;
    public static final int MAX_FRAME_STREAM_BUFFER = 262144;
    public static final int MAX_RECORD_NUMBER = 64;
    private static final int MSG_DEINIT = 3;
    private static final int MSG_INIT = 2;
    private static final int MSG_STREAM = 1;
    private static final int MSG_SYS = 0;
    public static final int STATE_DEFAULT = 0;
    public static final int STATE_INITIALING = 1;
    public static final int STATE_PAUSING = 4;
    public static final int STATE_READY = 2;
    public static final int STATE_RELEASING = 3;
    private static final String TAG = "BqlRtStream";
    private static BqlRtStream mBqlRtStream = null;
    private Context mContext = null;
    private ByteBuffer mDirectBuff = null;
    private int mState = STATE_DEFAULT;
    private String mIp = null;
    private int mPort = 0;
    /**
     * Address parked until the current stream shuts down, paired with mPortToInitial; null when
     * nothing is pending.
     */
    private String mIpToInitial = null;
    private int mPortToInitial = 0;
    private HashSet<NvMsgHandlerListener> mMsgHandleListener = new HashSet();
    /**
     * Created during class initialisation, so it runs on the looper of the thread that first loads
     * this class, and every state change from events and every listener callback happens there.
     */
    private Handler mMainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int code = msg.arg1;
            switch (msg.what) {
                case MSG_STREAM:
                    // Drop queued stream notifications, then handle this one like a sys message
                    removeMessages(MSG_STREAM);
                case MSG_SYS:
                    BqlRtStream.this.handleSysMsg(msg.arg1);
                    // Stream and data events reach listeners only while READY, so pausing silences
                    // them, though handleSysMsg has already run.
                    if ((code == BqlRtStream.BQL_STREAM_SYS_MSG_STREAM || code == BqlRtStream.BQL_STREAM_SYS_DATA_RECV)
                            && BqlRtStream.this.mState != STATE_READY) {
                        return;
                    }
                    // Iteration follows HashSet order, which is unspecified. The first listener
                    // returning true consumes the message. A copy is walked, so a listener may
                    // remove itself.
                    Iterator it = new HashSet<NvMsgHandlerListener>(BqlRtStream.this.mMsgHandleListener).iterator();
                    while (it.hasNext()) {
                        NvMsgHandlerListener listener = (NvMsgHandlerListener) it.next();
                        if (listener != null && listener.onMsgHandle(msg.arg1, msg.arg2, msg.obj)) {
                            return;
                        }
                    }
                    return;
                // Clears the parked address, then calls the instance initial directly, past the
                // static checks. EXIT_CORE set the state to DEFAULT before scheduling this
                // message.
                case MSG_INIT:
                    String pendingIp = BqlRtStream.this.mIpToInitial;
                    int pendingPort = BqlRtStream.this.mPortToInitial;
                    BqlRtStream.this.mIpToInitial = null;
                    BqlRtStream.this.mPortToInitial = 0;
                    Log.e(BqlRtStream.TAG,
                            "going to init . wait ip:" + pendingIp);
                    if (!TextUtils.isEmpty(pendingIp)) {
                        BqlRtStream.this.initial(pendingIp, pendingPort);
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    };
    
    static {
    	try{
    		 System.loadLibrary("rtstream");
    	}catch (Exception e) {
    		e.printStackTrace();
		}

        mBqlRtStream = new BqlRtStream();
    }

    
    public static String[] GetNetworkState() {
        return new String[3];
    }

    public static void  OnResultInner(int nSeq, int error, int reqType, int httpCode, Object pRspHeadInfo,
                              int dataLen, int bSourceData) {
    }

    /**
     * BQL_STREAM_SYS_MSG_STREAM is posted as MSG_STREAM so the handler can drop a backlog of them,
     * and all other codes go as MSG_SYS.
     */
    private static void SysMsgProcInner(int nMsg, Object wParam, int nParam) {
        Handler handle = getMainHandle();
        if (handle != null) {
            if (nMsg == BQL_STREAM_SYS_MSG_STREAM) {
                handle.obtainMessage(MSG_STREAM, nMsg, nParam, wParam).sendToTarget();
            } else {
                handle.obtainMessage(MSG_SYS, nMsg, nParam, wParam).sendToTarget();
            }
        }
    }

    public static BqlRtStream getInstance() {
        return mBqlRtStream;
    }

    private static Handler getMainHandle() {
        return mBqlRtStream != null ? mBqlRtStream.mMainHandler : null;
    }

    private BqlRtStream() {
    }

    public static boolean initial(Context c, String ip) {
        return initial(c, ip, DEFAULT_PORT);
    }

    /**
     * Returns false for an empty ip or a null context, and an unchanged ip returns true without
     * doing anything. A new ip while READY releases the stream first and then parks the address,
     * in that order because release clears the parked fields. Other non-default states also park
     * the address, and parked requests return true. Only DEFAULT starts the connection at once.
     */
    public static synchronized boolean initial(Context c, String ip, int port) {
        boolean success;
        Log.w(TAG,
                "BqlRtStream initial: " + mBqlRtStream.mIp + ":" + mBqlRtStream.mPort + " -> " + ip + ":" + port + ", wait " + mBqlRtStream.mIpToInitial + ":" + mBqlRtStream.mPortToInitial);
        success = true;

        if (TextUtils.isEmpty(ip)) {
            success = false;
        } else if (c == null) {
            success = false;
        } else {
            // Only the application context is kept.
            mBqlRtStream.mContext = c.getApplicationContext();
            if (!TextUtils.equals(ip, mBqlRtStream.mIp)) {
                if (!TextUtils.isEmpty(mBqlRtStream.mIp) && mBqlRtStream.mState == STATE_READY) {
                    release();
                    mBqlRtStream.mIpToInitial = ip;
                    mBqlRtStream.mPortToInitial = port;
                    Log.e(TAG, "wait for rtstream destroy ...");
                } else if (mBqlRtStream.mState != STATE_DEFAULT) {
                    mBqlRtStream.mIpToInitial = ip;
                    mBqlRtStream.mPortToInitial = port;
                    Log.e(TAG, "wait for rtstream state :" + mBqlRtStream.mState);
                } else {
                    success = mBqlRtStream.initial(ip, port);
                }
            }
        }
        return success;
    }

    /**
     * Allocates the 256 KiB direct buffer that GetDataDirect fills, then calls native Init. On
     * success the state stays INITIALING until the init event arrives; on failure it returns to
     * DEFAULT.
     */
    private boolean initial(String ip, int port) {
        boolean result = false;
        this.mState = STATE_INITIALING;
        try {
            this.mDirectBuff = ByteBuffer.allocateDirect(MAX_FRAME_STREAM_BUFFER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (this.mDirectBuff != null) {
            result = Init(ip, port);
            if (!result) {
                this.mState = STATE_DEFAULT;
            } else {
                this.mIp = ip;
            }
        }
        return result;
    }

    /**
     * Has no effect in RELEASING or DEFAULT. It clears both addresses, drops the buffer and calls
     * DeInit, and the state waits in RELEASING for the core-exit event.
     */
    public static synchronized void release() {
        if (!(mBqlRtStream.mState == STATE_RELEASING || mBqlRtStream.mState == STATE_DEFAULT)) {
            mBqlRtStream.mIpToInitial = null;
            mBqlRtStream.mPortToInitial = 0;
            mBqlRtStream.mIp = null;
            mBqlRtStream.mPort = 0;
            mBqlRtStream.mContext = null;
            mBqlRtStream.mState = STATE_RELEASING;
            if (mBqlRtStream.mDirectBuff != null) {
                ((Buffer) mBqlRtStream.mDirectBuff).clear();
                mBqlRtStream.mDirectBuff = null;
            }
            mBqlRtStream.DeInit();
        }
    }

    public synchronized void resume() {
        if (this.mState == STATE_PAUSING) {
            this.mState = STATE_READY;
        }
    }

    /**
     * Only READY can pause; while paused the stream getters return no data.
     */
    public synchronized void pause() {
        if (this.mState == STATE_READY) {
            this.mState = STATE_PAUSING;
        }
    }

    public void addMsgHandleListener(NvMsgHandlerListener l) {
        this.mMsgHandleListener.add(l);
    }

    public void removeMsgHandleListener(NvMsgHandlerListener l) {
        if (l != null) {
            this.mMsgHandleListener.remove(l);
        }
    }

    public int getState() {
        return this.mState;
    }

    private void handleSysMsg(int nMsg) {
        switch (nMsg) {
            case BQL_STREAM_SYS_MSG_INIT /*1281*/:
                Log.e(TAG, "sys msg - stream socket init.");
                // Only a pending init becomes ready; after a release the stream stays releasing.
                if (this.mState == STATE_INITIALING) {
                    this.mState = STATE_READY;
                }
                return;
            case BQL_SYS_MSG_STREAM_RESET /*1285*/:
                Log.e(TAG, "sys msg - stream socket reset.");
                return;
            case BQL_STREAM_SYS_MSG_EXIT_CORE /*1283*/:
                // The core has stopped, so a parked address is started 200 ms later through
                // MSG_INIT.
                this.mState = STATE_DEFAULT;
                this.mIp = null;
                Log.e(TAG, "sys msg - core exit . wait ip:" + this.mIpToInitial);
                if (!TextUtils.isEmpty(this.mIpToInitial)) {
                    this.mMainHandler.sendEmptyMessageDelayed(MSG_INIT, 200);
                    return;
                }
                return;
            default:
                return;
        }
    }

    protected native int DeInit();

    protected native byte[] GetData();

    protected native int GetDataDirect(ByteBuffer byteBuffer, int capacity);

    protected native int HttpFileDownload(String str, String str2, int i);

    protected native int HttpFileUpload(String str, String str2, int i);

    protected native boolean Init(String ip, int port);

    protected native boolean InitEx(String str, int i);

    protected native int SendReq(BqlReqParam bqlReqParam);
    
    protected native void HttpCancel(int taskId);

    /**
     * Rewinds the direct buffer so native code writes from position 0, then copies the frame into
     * pData and returns its length. Returns -1 for a null array, and 0 when not READY, when
     * nothing arrived or when pData is too short; a 1000-byte frame with a 512-byte array gives 0.
     */
    public int GetStreamData(byte[] pData) {
        if (pData == null) {
            return -1;
        }
        int extractSize = 0;
        if (STATE_READY == this.mState) {
            ((Buffer) this.mDirectBuff).rewind();
            extractSize = GetDataDirect(this.mDirectBuff, MAX_FRAME_STREAM_BUFFER);
            if (extractSize <= 0 || pData.length < extractSize) {
                return 0;
            }
            this.mDirectBuff.get(pData, 0, extractSize);
        }
        return extractSize;
    }

    public byte[] GetStreamData() {
        if (STATE_READY == this.mState) {
            return GetData();
        }
        return null;
    }
}
