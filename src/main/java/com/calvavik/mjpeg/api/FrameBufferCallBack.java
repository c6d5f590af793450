package com.calvavik.mjpeg.api;

/**
 * MJPEG视频帧处理回调接口
 */
public interface FrameBufferCallBack {
	/**
	 * 获取视频帧处理后的数据
	 */
	public byte[] iCameraGetFrameBuffer(byte[] buffer, int length);
}
