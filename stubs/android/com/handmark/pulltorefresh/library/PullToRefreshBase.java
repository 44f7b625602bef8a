/*
 * Stand-in for the pull-to-refresh library (not served to this build), written for this
 * project with only the members the app calls.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Wraps a refreshable view that fills it. A drag pulling down while the view is at its top is
 * taken from the view, moves the content down by half the drag, and on release, if the drag went
 * past 50dp, calls the refresh listener. No new refresh starts until onRefreshComplete.
 */
public abstract class PullToRefreshBase<T extends View> extends FrameLayout {
	private T mRefreshableView;
	private OnRefreshListener<T> mOnRefreshListener;
	private int mTouchSlop;
	private int mThreshold;
	private float mDownY;
	private boolean mPulling;
	private boolean mRefreshing;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mThreshold = (int) (50 * context.getResources().getDisplayMetrics().density);
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** Whether the refreshable view shows its top, so a pull down means refresh. */
	protected abstract boolean isReadyForPull();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	/**
	 * In this stub this only clears the flag; in the library it also hides the refreshing header.
	 */
	public final void onRefreshComplete() {
		mRefreshing = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = event.getY();
			mPulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mRefreshing && event.getY() - mDownY > mTouchSlop && isReadyForPull()) {
				mPulling = true;
			}
			break;
		}
		return mPulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mPulling) {
			return false;
		}
		float distance = Math.max(0, event.getY() - mDownY);
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// In this stub only the content shifts; the library shows its loading header in the
			// gap and keeps it shown while refreshing.
			scrollTo(0, -(int) (distance / 2));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			scrollTo(0, 0);
			mPulling = false;
			if (event.getAction() == MotionEvent.ACTION_UP && distance > mThreshold && mOnRefreshListener != null) {
				mRefreshing = true;
				mOnRefreshListener.onRefresh(this);
			}
			break;
		}
		return true;
	}

	public static interface OnRefreshListener<V extends View> {
		public void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public static interface OnLastItemVisibleListener {
		public void onLastItemVisible();
	}
}
