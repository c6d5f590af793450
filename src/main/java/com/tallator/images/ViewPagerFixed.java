/*
 * ViewPager whose touch and intercept handling catch only IllegalArgumentException, printing its
 * stack trace and reporting the event as not handled; any other exception still propagates to the
 * caller.
 */
package com.tallator.images;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewPagerFixed extends ViewPager {

	public ViewPagerFixed(Context context) {
		super(context);
	}

	public ViewPagerFixed(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Stays false after a caught exception, so the event counts as not consumed.
		boolean res = false;
		try {
			res = super.onTouchEvent(event);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		return res;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// On a caught exception the pager does not intercept, and the gesture stays with its
		// children.
		boolean res = false;
		try {
			res = super.onInterceptTouchEvent(event);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		return res;
	}

}
