/*
 * Draws decoded bitmaps onto a surface, one per drawFrame call, for both the live stream in
 * ICameraOperation and playback in VideoPlayer; the holder callbacks do nothing.
 */
package com.zennora.icamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

public class SurfaceView extends android.view.SurfaceView implements SurfaceHolder.Callback{

	private SurfaceHolder surfaceHolder = null;
	
	private Canvas canvas = null;
	
	private Paint paint = null;
	
	private Rect clipRect = null;

	public SurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
		
		paint = new Paint();
		paint.setColor(Color.BLUE);
		paint.setAntiAlias(true);
	
		surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
	
		clipRect = new Rect(0, 0, getWidth(), getHeight());
	}
	
	/**
	 * A null bitmap drops the frame, and so does a canvas that cannot be locked because the
	 * surface is not ready. With a null source rectangle, the whole bitmap is scaled into
	 * clipRect.
	 */
	public void drawFrame(Bitmap data) {
		if(data != null) {
			
			canvas = surfaceHolder.lockCanvas(clipRect);
			
			if(canvas != null) {
				paint = new Paint();
				canvas.drawBitmap(data, null, clipRect,paint);
				if (surfaceHolder != null) {
					surfaceHolder.unlockCanvasAndPost(canvas);
				}
			}
			
		}
	} 
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		
	}
}
