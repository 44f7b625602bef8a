/*
 * Keeps two matrices: a base one that fits the drawable centred in the view, and a supplementary
 * one holding the user's zoom and pan. The drawn matrix is the base followed by the supplementary
 * one. The pinch, scroll and double-tap detectors change only the supplementary matrix, and each
 * change runs checkAndDisplay to keep the image edges in place. A new drawable or a changed layout
 * refits the image and drops the zoom.
 */
package com.dalnonor.wish.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its image to the view and lets the user zoom it: a double tap zooms in
 * and back out, a pinch zooms between 1x and 3x, and a zoomed image pans. While a zoomed image
 * can still pan sideways, a ViewPager around it does not take the drag.
 */
public class PhotoView extends ImageView {
	private static final float MIN_SCALE = 1.0f;
	private static final float MID_SCALE = 2.0f;
	private static final float MAX_SCALE = 3.0f;
	private static final int ZOOM_DURATION = 200;

	/**
	 * The base fit, the user zoom and their product; mDrawMatrix is rebuilt from the other two
	 * each time it is used.
	 */
	private Matrix mBaseMatrix = new Matrix();
	private Matrix mSuppMatrix = new Matrix();
	private Matrix mDrawMatrix = new Matrix();
	/**
	 * Shared scratch rect. getDisplayRect returns it, so use the result before update or another
	 * getDisplayRect call overwrites it.
	 */
	private RectF mRect = new RectF();
	private float[] mValues = new float[9];
	private GestureDetector mGestureDetector;
	private ScaleGestureDetector mScaleDetector;

	public PhotoView(Context context) {
		this(context, null);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = getScale() * detector.getScaleFactor();
				// Scale factors multiply: at 2.8, a factor of 1.2 asks for 3.36, which is clamped
				// to 3.
				zoomTo(Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale)), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// A fitted image does not pan, but the scroll is still consumed.
				if (getScale() > MIN_SCALE) {
					mSuppMatrix.postTranslate(-distanceX, -distanceY);
					checkAndDisplay();
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Any zoom above fitted animates back to 1x; a fitted image animates to 2x around
				// the tap.
				float target = getScale() > MIN_SCALE ? MIN_SCALE : MID_SCALE;
				postOnAnimationCompat(new AnimatedZoom(target, e.getX(), e.getY()));
				return true;
			}
		});
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		update();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			update();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getPointerCount() > 1) {
			// More than one finger means a pinch, so the parent is asked not to take the gesture.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}

	@Override
	public boolean canScrollHorizontally(int direction) {
		RectF rect = getDisplayRect();
		if (rect == null) {
			return false;
		}
		// One pixel of slack absorbs rounding, so an image edge lying on the view edge reports no
		// room to scroll.
		return direction < 0 ? rect.left < -1 : rect.right > getWidth() + 1;
	}

	/** Fits the image into the view, centred, and drops any zoom. */
	private void update() {
		Drawable d = getDrawable();
		mBaseMatrix.reset();
		mSuppMatrix.reset();
		// Before layout the width is 0 and no fit can be made; onLayout calls update again once
		// the view is sized.
		if (d != null && getWidth() > 0) {
			mRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			mBaseMatrix.setRectToRect(mRect, new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		}
		setImageMatrix(getDrawMatrix());
	}

	private float getScale() {
		mSuppMatrix.getValues(mValues);
		// Reads only the supplementary scale, so 1 means fitted, whatever the base scale is.
		return mValues[Matrix.MSCALE_X];
	}

	private void zoomTo(float scale, float focusX, float focusY) {
		// postScale is relative: going from 2 to 3 multiplies by 1.5 around the focus.
		float factor = scale / getScale();
		mSuppMatrix.postScale(factor, factor, focusX, focusY);
		checkAndDisplay();
	}

	private Matrix getDrawMatrix() {
		mDrawMatrix.set(mBaseMatrix);
		mDrawMatrix.postConcat(mSuppMatrix);
		return mDrawMatrix;
	}

	private RectF getDisplayRect() {
		Drawable d = getDrawable();
		if (d == null) {
			return null;
		}
		mRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		getDrawMatrix().mapRect(mRect);
		return mRect;
	}

	/** Centres an image smaller than the view and keeps a larger one from leaving a gap at an edge. */
	private void checkAndDisplay() {
		RectF rect = getDisplayRect();
		if (rect != null) {
			mSuppMatrix.postTranslate(offset(rect.left, rect.right, getWidth()), offset(rect.top, rect.bottom, getHeight()));
		}
		setImageMatrix(getDrawMatrix());
	}

	private static float offset(float start, float end, int size) {
		if (end - start <= size) {
			// View 1000 wide, image from 100 to 700: the image fits, so it moves by (1000 - 600) /
			// 2 - 100 = 100 and ends up centred at 200 to 800.
			return (size - (end - start)) / 2 - start;
		}
		// A larger image from 50 to 1550 in a 1000-wide view moves by -50, closing the gap on the
		// left.
		if (start > 0) {
			return -start;
		}
		if (end < size) {
			return size - end;
		}
		return 0;
	}

	private void postOnAnimationCompat(Runnable runnable) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			SDK16.postOnAnimation(this, runnable);
		} else {
			// 16 ms is about one frame at 60 Hz.
			postDelayed(runnable, 16);
		}
	}

	/** Steps the zoom from the current scale to the target, one step per animation frame. */
	private class AnimatedZoom implements Runnable {
		private final long mStart = SystemClock.uptimeMillis();
		/**
		 * Read once when the zoom is created, so later steps do not change the starting scale.
		 */
		private final float mFrom = getScale();
		private final float mTo;
		private final float mFocusX, mFocusY;

		public AnimatedZoom(float to, float focusX, float focusY) {
			mTo = to;
			mFocusX = focusX;
			mFocusY = focusY;
		}

		@Override
		public void run() {
			// t rises linearly from 0 to 1 over ZOOM_DURATION and is capped at 1, so the last step
			// lands exactly on mTo.
			float t = Math.min(1f, (SystemClock.uptimeMillis() - mStart) / (float) ZOOM_DURATION);
			zoomTo(mFrom + (mTo - mFrom) * t, mFocusX, mFocusY);
			if (t < 1f) {
				postOnAnimationCompat(this);
			}
		}
	}
}
