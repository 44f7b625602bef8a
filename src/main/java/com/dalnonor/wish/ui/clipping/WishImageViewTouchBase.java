/*
 * Draws a bitmap through two matrices composed into one: a base matrix that fits and centres the
 * bitmap from the view's current size, and a supplementary matrix that gathers every pan and zoom
 * in view pixels. The base is rebuilt on each bitmap change and on each layout, while the
 * supplementary one survives both unless a reset is asked for. That way a resize refits the image
 * but keeps the user's transform. panBy, zoomAround and center change only the supplementary
 * matrix, and each then pushes the composed matrix to setImageMatrix. center and layout do nothing
 * until a bitmap is set.
 */
package com.dalnonor.wish.ui.clipping;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view drawn through a base matrix, which fits the bitmap in the view, followed by a
 * matrix of the user's pans and zooms.
 */
public class WishImageViewTouchBase extends ImageView {
	private Matrix baseMatrix = new Matrix();
	private Matrix suppMatrix = new Matrix();
	/**
	 * Reused and returned by getImageViewMatrix, so a caller that keeps the reference sees it
	 * change on the next call.
	 */
	private Matrix displayMatrix = new Matrix();
	/**
	 * Scratch array for Matrix.getValues, kept so that getScale allocates nothing.
	 */
	private float[] values = new float[9];
	/**
	 * Set when a reset was asked for while the view had no width yet.
	 */
	private boolean resetSuppOnLayout;
	protected DisplayBitmap displayBitmap = new DisplayBitmap();

	public WishImageViewTouchBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		// With MATRIX, the ImageView draws with the matrix given to setImageMatrix instead of
		// fitting the image itself.
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The base matrix needs the view's size, so it is made again on each layout.
		if (displayBitmap.getBitmap() != null) {
			if (resetSuppOnLayout) {
				suppMatrix.reset();
				resetSuppOnLayout = false;
			}
			setBaseMatrix(displayBitmap.getBitmap());
			setImageMatrix(getImageViewMatrix());
		}
	}

	/**
	 * Shows the bitmap fitted in the view; resetSupp also drops earlier pans and zooms.
	 */
	public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp) {
		setImageBitmap(bitmap);
		// onLayout and center read the bitmap from here, so it must be recorded for them to act.
		displayBitmap.bitmap = bitmap;
		setBaseMatrix(bitmap);
		if (resetSupp) {
			suppMatrix.reset();
			// Pans made before the first layout fit no real size: the first layout drops them.
			resetSuppOnLayout = getWidth() <= 0;
		}
		setImageMatrix(getImageViewMatrix());
	}

	private void setBaseMatrix(Bitmap bitmap) {
		baseMatrix.reset();
		float viewWidth = getWidth();
		float viewHeight = getHeight();
		// Before the first layout the view has no size and the bitmap stays at scale 1.
		if (viewWidth <= 0 || viewHeight <= 0) {
			return;
		}
		// The smaller ratio fits both sides: a 200x100 bitmap in a 400x300 view gives min(2, 3) =
		// 2, so the image is 400x200 and is moved by (0, 50) to centre it.
		float scale = Math.min(viewWidth / bitmap.getWidth(), viewHeight / bitmap.getHeight());
		baseMatrix.postScale(scale, scale);
		baseMatrix.postTranslate((viewWidth - bitmap.getWidth() * scale) / 2F,
				(viewHeight - bitmap.getHeight() * scale) / 2F);
	}

	public Matrix getImageViewMatrix() {
		// Base first, then supplementary, so supplementary pans and zooms act in view pixels after
		// the fit.
		displayMatrix.set(baseMatrix);
		displayMatrix.postConcat(suppMatrix);
		return displayMatrix;
	}

	public float getScale() {
		suppMatrix.getValues(values);
		// Only the user's zoom: 1 means the fitted size, because the base scale is never in
		// suppMatrix.
		return values[Matrix.MSCALE_X];
	}

	/**
	 * Moves the image so that it fills the view where it is larger than the view, and sits in
	 * the middle where it is smaller.
	 */
	public void center(boolean horizontal, boolean vertical) {
		Bitmap bitmap = displayBitmap.getBitmap();
		if (bitmap == null) {
			return;
		}
		RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// Maps the bitmap's bounds into view coordinates, where they can be compared with the
		// view's edges.
		getImageViewMatrix().mapRect(rect);
		float deltaX = 0, deltaY = 0;
		if (horizontal) {
			int viewWidth = getWidth();
			if (rect.width() < viewWidth) {
				// A smaller image is centred: 300 wide at left 20 in a 400 view gives deltaX = 50
				// - 20 = 30, so it ends at left 50.
				deltaX = (viewWidth - rect.width()) / 2 - rect.left;
			} else if (rect.left > 0) {
				// A wider image with a gap on the left is pulled left to the edge; a gap at the
				// right is closed in the next branch instead.
				deltaX = -rect.left;
			} else if (rect.right < viewWidth) {
				deltaX = viewWidth - rect.right;
			}
		}
		if (vertical) {
			int viewHeight = getHeight();
			if (rect.height() < viewHeight) {
				deltaY = (viewHeight - rect.height()) / 2 - rect.top;
			} else if (rect.top > 0) {
				deltaY = -rect.top;
			} else if (rect.bottom < viewHeight) {
				deltaY = viewHeight - rect.bottom;
			}
		}
		translateBy(deltaX, deltaY);
		setImageMatrix(getImageViewMatrix());
	}

	protected void translateBy(float dx, float dy) {
		suppMatrix.postTranslate(dx, dy);
	}

	public void panBy(float dx, float dy) {
		translateBy(dx, dy);
		setImageMatrix(getImageViewMatrix());
	}

	protected void zoomAround(float scale, float centerX, float centerY) {
		// The target scale is absolute, so it is divided by the current zoom: from 2 to 3 posts a
		// factor of 1.5 around the centre point.
		float deltaScale = scale / getScale();
		suppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
		setImageMatrix(getImageViewMatrix());
		// Re-centring after each zoom step keeps the edges from leaving gaps.
		center(true, true);
	}

	/**
	 * Zooms step by step, one step per frame, reaching the scale after durationMs.
	 */
	protected void zoomAroundAnimated(final float scale, final float centerX,
			final float centerY, final float durationMs) {
		final float oldScale = getScale();
		// Linear ramp: from scale 1 to 2 over 200 ms gives 0.005 per ms, so scale 1.5 at 100 ms.
		final float incrementPerMs = (scale - oldScale) / durationMs;
		final long startTime = SystemClock.uptimeMillis();
		postDelayed(new Runnable() {
			public void run() {
				// Clamping the elapsed time to durationMs makes the last step land exactly on the
				// target scale, and it also ends the reposting.
				float currentMs = Math.min(durationMs, SystemClock.uptimeMillis() - startTime);
				zoomAround(oldScale + incrementPerMs * currentMs, centerX, centerY);
				if (currentMs < durationMs) {
					// The runnable reposts itself about every 16 ms, which is close to one frame
					// at 60 fps.
					postDelayed(this, 16);
				}
			}
		}, 16);
	}

	/**
	 * getWidth and getHeight read the bitmap directly, so they need one to be set first.
	 */
	protected static class DisplayBitmap {
		private Bitmap bitmap;

		public Bitmap getBitmap() {
			return bitmap;
		}

		public int getWidth() {
			return bitmap.getWidth();
		}

		public int getHeight() {
			return bitmap.getHeight();
		}
	}
}
