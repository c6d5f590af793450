/*
 * Receives the outcome of MjpegLinker.link, success or failure.
 */
package com.calvavik.mjpeg.api;

/**
 * MJPEG录制连接状态监听
 */
public interface LinkCallBack {

	public abstract void onSuccess();

	public abstract void onFailure();
}
