/*
 * Passes touch handling through to ViewPager, but when that throws, reports the event as not
 * handled instead of letting the exception escape.
 */
package com.tallator.images;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

// ViewPager that ignores any exception thrown while handling touch events
public class PhotoViewPager extends ViewPager {

	public PhotoViewPager(Context context) {
		super(context);
	}

	public PhotoViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Stays false if super throws, so the event counts as not consumed.
		boolean retBool = false;
		try {
			retBool = super.onTouchEvent(event);
		} catch (Exception e) {

		}
		return retBool;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// On a throw, the pager does not take the gesture from its children, so the children keep
		// receiving it.
		boolean retBool = false;
		try {
			retBool = super.onInterceptTouchEvent(event);
		} catch (Exception e) {
		}
		return retBool;
	}
}
