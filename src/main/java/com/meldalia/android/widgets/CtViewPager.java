/*
 * A ViewPager whose swiping can be switched off through two flags. While either disableDrag or
 * disableDragWebView is true, both the intercept and touch handlers return false without calling
 * the ViewPager code, so touches reach the child views instead of turning pages. Exceptions from
 * the ViewPager handlers are logged and treated as not handled.
 */
package com.meldalia.android.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

public class CtViewPager extends ViewPager {
	private static final String TAG = null;
	
	/**
	 * Both flags are read on every touch event, so setting either takes effect on the next
	 * gesture.
	 */
	public boolean disableDrag = false;
	public boolean disableDragWebView = false;

	public CtViewPager(Context context) {
		super(context);
	}

	public CtViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// False means "not intercepted", which lets the child view keep the gesture whenever
		// dragging is disabled or the super call fails.
		boolean res = false;
		if (!dragEventsAreDelegatedToCurrentView() && !disableWebView()) {
			try {
				res = super.onInterceptTouchEvent(ev);
			} catch (Exception e) {
				Log.e(TAG, "onInterceptTouchEvent error", e);
			}
		} 
		return res;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// False here reports the event as unconsumed, so the touch passes back up instead of
		// moving the pager.
		boolean res = false;
		if (!dragEventsAreDelegatedToCurrentView() && !disableWebView()) {
			try {	
				res = super.onTouchEvent(ev);
			} catch (Exception e) {
				Log.e(TAG, "onTouchEvent error", e);
			}
		}
		return res;
	}

	public void setDisableDragWebView(boolean disableDragWebView) {
		this.disableDragWebView = disableDragWebView;
	}

	private boolean disableWebView() {
		return this.disableDragWebView;
	}

	public boolean dragEventsAreDelegatedToCurrentView() {
		return this.disableDrag;
	}

}
