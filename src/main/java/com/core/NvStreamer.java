/*
 * Wraps a native streamer and video library behind one eagerly built singleton. create stores the
 * context and runs native StreamerInit. Native events passed to StreamerMsgHandle are posted to
 * mMainHandler and offered to listeners in HashSet order until one returns true. The other native
 * methods are called straight on the instance.
 */
package com.core;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;

import java.util.HashSet;
import java.util.Iterator;

public class NvStreamer {
    private static final int MSG_SYS = 0;
    /**
     * Static initialisers run in source order, so this instance exists before the static block
     * below loads the library, and getCoreStreamer returns it even before create.
     */
    private static NvStreamer mNvStreamer = new NvStreamer();
    private Context mContext = null;
    private HashSet<NvMsgHandlerListener> mMsgHandleListener = new HashSet();
    /**
     * Bound to the looper of the thread that loads this class; every listener callback runs there.
     */
    private Handler mMainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SYS:
                    Iterator it = NvStreamer.this.mMsgHandleListener.iterator();
                    while (it.hasNext()) {
                        NvMsgHandlerListener listener = (NvMsgHandlerListener) it.next();
                        if (listener != null && listener.onMsgHandle(msg.arg1, msg.arg2, msg.obj)) {
                            return;
                        }
                    }
                    return;
                default:
                    return;
            }
        }
    };

    public native boolean InitVedioPlayer(String path, boolean first);

    public native void StreamerAttachSurface(Surface surface, int width, int height);

    public native void StreamerDetachSurface();

    public native boolean StreamerInit();

    public native boolean StreamerStart(String str, int i);

    public native boolean StreamerStop();

    public native boolean StreamerUninit();

    public native boolean VedioAddJPEGData(byte[] jpeg, int length);

    public native void VedioCloseFile();

    public native int VedioGetPlayPos();

    public native int VedioGetTimingsFromBitrate();

    public native int VedioGetTotalPos();

    public native boolean VedioPlay();

    public native boolean VedioSave();

    public native int VedioSeek(int position, int totalPosition);

    public native boolean VedioSetParams(int width, int height, int fps);

    public native boolean VedioSetPath(String path);

    public native boolean VedioStart();

    public native boolean VedioStop();

    static {
        System.loadLibrary("streamervr");
    }

    /**
     * Each call replaces the stored context and runs StreamerInit again on the same instance.
     */
    public static synchronized NvStreamer create(Context context) {
        mNvStreamer.mContext = context;
        mNvStreamer.StreamerInit();
        return mNvStreamer;
    }

    public static NvStreamer getCoreStreamer() {
        return mNvStreamer;
    }

    /**
     * Posts the event as MSG_SYS so listeners run on the handler's thread, not the caller's.
     */
    private static void StreamerMsgHandle(int type, int param, Object obj) {
        Handler handle = getMainHandle();
        if (handle != null) {
            handle.sendMessage(Message.obtain(handle, MSG_SYS, type, param, obj));
        }
    }

    private static Handler getMainHandle() {
        return mNvStreamer != null ? mNvStreamer.mMainHandler : null;
    }

    private NvStreamer() {
    }

    public void addMsgHandleListener(NvMsgHandlerListener l) {
        this.mMsgHandleListener.add(l);
    }

    public void removeMsgHandleListener(NvMsgHandlerListener l) {
        if (l != null) {
            this.mMsgHandleListener.remove(l);
        }
    }
}
