/*
 * Holds a crop rectangle in bitmap pixels and maps it through a copied matrix to a rounded screen
 * rectangle used for drawing and hit tests. Touch code calls getHit to learn which edges a point
 * is near, then passes that result to handleMotion to move or resize cropRect, which is kept
 * inside imageRect. Each change recomputes drawRect and invalidates the owning view.
 */
package com.dalnonor.wish.ui.clipping;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.View;

/**
 * Crop highlight over an image view. cropRect is in bitmap coordinates, drawRect is its place on
 * screen through matrix.
 */
public class WishHighlightView {
	/**
	 * Bit flags combined with OR: a point near the top-left corner gives 2 | 8 = 10. GROW_NONE is
	 * 1, a bit no edge combination sets.
	 */
	public static final int GROW_NONE = 1;
	public static final int GROW_LEFT_EDGE = 2;
	public static final int GROW_RIGHT_EDGE = 4;
	public static final int GROW_TOP_EDGE = 8;
	public static final int GROW_BOTTOM_EDGE = 16;
	public static final int MOVE = 32;

	enum ModifyMode {
		None, Move, Grow
	}

	private View context;
	private ModifyMode mode = ModifyMode.None;
	public Rect drawRect;
	public RectF cropRect;
	public Matrix matrix;
	public boolean zoomOnLayout;
	private RectF imageRect;
	private boolean circle;
	private boolean maintainAspectRatio;
	private float aspectRatio;
	private boolean focused;
	private boolean hidden;
	private Paint dimPaint = new Paint();
	private Paint outlinePaint = new Paint();

	public WishHighlightView(View context) {
		this.context = context;
	}

	public void setup(Matrix m, Rect imageRect, RectF cropRect, boolean circle,
			boolean maintainAspectRatio) {
		// The matrix and image bounds are copied, but cropRect is kept as given, so the caller's
		// rect is the one that moves.
		this.matrix = new Matrix(m);
		this.imageRect = new RectF(imageRect);
		this.cropRect = cropRect;
		this.circle = circle;
		this.maintainAspectRatio = maintainAspectRatio;
		// The ratio is fixed from the starting crop, and growBy uses it when maintainAspectRatio
		// is set.
		aspectRatio = cropRect.width() / cropRect.height();
		drawRect = computeLayout();

		// Alpha 125 of 255 makes the grey about half opaque.
		dimPaint.setARGB(125, 50, 50, 50);
		outlinePaint.setStrokeWidth(3F);
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setAntiAlias(true);
	}

	public boolean hasFocus() {
		return focused;
	}

	public void setFocus(boolean f) {
		focused = f;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public void setMode(ModifyMode mode) {
		if (mode != this.mode) {
			this.mode = mode;
			context.invalidate();
		}
	}

	/**
	 * Dims the image outside the highlight when it has focus, and outlines it.
	 */
	public void draw(Canvas canvas) {
		if (hidden) {
			return;
		}
		Path path = new Path();
		if (circle) {
			path.addCircle(drawRect.exactCenterX(), drawRect.exactCenterY(),
					drawRect.width() / 2F, Path.Direction.CW);
		} else {
			path.addRect(new RectF(drawRect), Path.Direction.CW);
		}
		if (focused) {
			Rect viewDrawingRect = new Rect();
			context.getDrawingRect(viewDrawingRect);
			canvas.save();
			// The DIFFERENCE clip keeps only the area outside the path, so the grey covers
			// everything but the crop.
			canvas.clipPath(path, Region.Op.DIFFERENCE);
			canvas.drawRect(viewDrawingRect, dimPaint);
			canvas.restore();
		}
		outlinePaint.setColor(focused ? Color.WHITE : Color.BLACK);
		canvas.drawPath(path, outlinePaint);
	}

	/**
	 * Returns the edges near (x, y) in view coordinates, MOVE inside the highlight, or GROW_NONE.
	 */
	public int getHit(float x, float y) {
		Rect r = computeLayout();
		// 20 screen pixels of slack: with a highlight at (100, 100, 300, 300), a touch at (105,
		// 200) is 5 from the left edge and gives GROW_LEFT_EDGE.
		final float hysteresis = 20F;
		int retval = 0;
		boolean verticalCheck = (y >= r.top - hysteresis) && (y < r.bottom + hysteresis);
		boolean horizCheck = (x >= r.left - hysteresis) && (x < r.right + hysteresis);
		if ((Math.abs(r.left - x) < hysteresis) && verticalCheck) {
			retval |= GROW_LEFT_EDGE;
		}
		if ((Math.abs(r.right - x) < hysteresis) && verticalCheck) {
			retval |= GROW_RIGHT_EDGE;
		}
		if ((Math.abs(r.top - y) < hysteresis) && horizCheck) {
			retval |= GROW_TOP_EDGE;
		}
		if ((Math.abs(r.bottom - y) < hysteresis) && horizCheck) {
			retval |= GROW_BOTTOM_EDGE;
		}
		if (retval == 0) {
			// With no edge near, a point inside gives MOVE and a point outside gives GROW_NONE,
			// which handleMotion ignores.
			retval = r.contains((int) x, (int) y) ? MOVE : GROW_NONE;
		}
		return retval;
	}

	/**
	 * Moves or grows the highlight by a motion of (dx, dy) screen pixels on the given edges.
	 */
	public void handleMotion(int edge, float dx, float dy) {
		Rect r = computeLayout();
		if (edge == GROW_NONE) {
			return;
		}
		// Screen pixels to bitmap pixels.
		float xDelta = dx * (cropRect.width() / r.width());
		// A crop 600 bitmap pixels wide shown 300 wide gives a factor of 2, so a 10-pixel drag
		// becomes 20.
		float yDelta = dy * (cropRect.height() / r.height());
		if (edge == MOVE) {
			moveBy(xDelta, yDelta);
		} else {
			if ((edge & (GROW_LEFT_EDGE | GROW_RIGHT_EDGE)) == 0) {
				xDelta = 0;
			}
			if ((edge & (GROW_TOP_EDGE | GROW_BOTTOM_EDGE)) == 0) {
				yDelta = 0;
			}
			// Left and top deltas are negated because dragging those edges toward lower
			// coordinates enlarges the crop.
			growBy(((edge & GROW_LEFT_EDGE) != 0) ? -xDelta : xDelta,
					((edge & GROW_TOP_EDGE) != 0) ? -yDelta : yDelta);
		}
	}

	private void moveBy(float dx, float dy) {
		cropRect.offset(dx, dy);
		keepInImage(cropRect);
		invalidate();
		context.invalidate();
	}

	/**
	 * Grows each side by dx and dy around the centre; with the aspect ratio kept, the larger
	 * change decides. It stays between 25 pixels and the image's size.
	 */
	private void growBy(float dx, float dy) {
		// Both sides move, so a dx of 10 widens a 200-wide crop to 220 about its centre.
		float width = cropRect.width() + 2 * dx;
		float height = cropRect.height() + 2 * dy;
		if (maintainAspectRatio) {
			// With a ratio of 1.5, dx 10 and dy 20: 10 < 30, so the vertical change wins and the
			// width becomes 1.5 times the new height.
			if (Math.abs(dx) < Math.abs(dy) * aspectRatio) {
				width = height * aspectRatio;
			}
			// The 25-pixel floor applies to the shorter side: at a ratio of 2 the width floor is
			// 50, which keeps the height at least 25.
			width = Math.max(width, 25F * Math.max(1F, aspectRatio));
			// The cap makes both the width and the derived height fit inside the image.
			width = Math.min(width, Math.min(imageRect.width(), imageRect.height() * aspectRatio));
			height = width / aspectRatio;
		} else {
			width = Math.min(Math.max(width, 25F), imageRect.width());
			height = Math.min(Math.max(height, 25F), imageRect.height());
		}
		float centerX = cropRect.centerX();
		float centerY = cropRect.centerY();
		RectF r = new RectF(centerX - width / 2, centerY - height / 2, centerX + width / 2,
				centerY + height / 2);
		keepInImage(r);
		cropRect.set(r);
		invalidate();
		context.invalidate();
	}

	/**
	 * Shifts without resizing: first right or down off the left or top border, then left or up off
	 * the right or bottom; callers keep the rect no larger than the image.
	 */
	private void keepInImage(RectF r) {
		r.offset(Math.max(0, imageRect.left - r.left), Math.max(0, imageRect.top - r.top));
		r.offset(Math.min(0, imageRect.right - r.right), Math.min(0, imageRect.bottom - r.bottom));
	}

	/**
	 * Maps the highlight to the screen again after the matrix changed.
	 */
	public void invalidate() {
		drawRect = computeLayout();
	}

	/**
	 * Each edge is rounded to a whole pixel, so 10.4 becomes 10 and 10.5 becomes 11.
	 */
	private Rect computeLayout() {
		RectF r = new RectF(cropRect);
		matrix.mapRect(r);
		return new Rect(Math.round(r.left), Math.round(r.top), Math.round(r.right),
				Math.round(r.bottom));
	}
}
