/*
 * Wraps ViewPager's intercept check so that an IllegalArgumentException is logged and the event is
 * left to the child view instead of crashing the app.
 */
package com.dalnonor.wish.photoview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager for PhotoView pages. The pager's pointer tracking can throw while a photo takes a
 * pinch; such an event is then simply not intercepted.
 */
public class HackyViewPager extends ViewPager {

	public HackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return false;
		}
	}
}
