package com.core;

/**
 * Returning true stops delivery of the message to the remaining listeners.
 */
public interface  NvMsgHandlerListener {
    boolean onMsgHandle(int i, int i2, Object obj);
}
