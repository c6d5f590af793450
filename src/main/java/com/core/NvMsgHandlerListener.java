/*
 * Callback both stream wrappers call for each message; returning true stops delivery to the
 * remaining listeners.
 */
package com.core;

public interface  NvMsgHandlerListener {
    boolean onMsgHandle(int msg, int param, Object obj);
}
