/*
 * ImageView that reports its measured width and height to one optional listener after each measure
 * pass, so an adapter can learn the cell size before asking for a scaled bitmap.
 */
package com.tallator.images;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MyImageView extends ImageView {
	public interface OnMeasureListener {
		public void onMeasured(int width, int height);
	}

	/**
	 * Holds a single listener: setting a new one replaces it, and null turns reporting off.
	 */
	private OnMeasureListener listener;

	public void setOnMeasureListener(OnMeasureListener listener) {
		this.listener = listener;
	}

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Runs after super so that the measured values for this pass are already set.
		if (listener != null)
			listener.onMeasured(getMeasuredWidth(), getMeasuredHeight());
	}
}
