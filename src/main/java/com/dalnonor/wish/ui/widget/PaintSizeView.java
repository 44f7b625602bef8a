/*
 * Draws one antialiased oval outline in the circle rectangle with a 2-pixel round-capped stroke.
 * getCircle returns the live rectangle, so callers can change it and redraw to show a new size.
 */
package com.dalnonor.wish.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

@SuppressLint("DrawAllocation")
public class PaintSizeView extends View {
	private RectF circle;
	private Paint paint; // 画笔

	public PaintSizeView(final Context context) {
		super(context);
	}

	/**
	 * Only this constructor creates circle and paint. With the other two, both stay null until
	 * setCircle and setmPaint are called, and onDraw needs them.
	 */
	public PaintSizeView(Context context, AttributeSet attrs) {
		super(context, attrs);

		circle = new RectF();
		paint = new Paint();
		paint.setAntiAlias(true); // 抗锯齿
		paint.setDither(true); // 防抖动
		paint.setColor(0xffc613b7);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(2);
	}

	public PaintSizeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public RectF getCircle() {
		return circle;
	}

	public Paint getmPaint() {
		return paint;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawOval(circle, paint); // 绘制圆圈

	}

	public void setCircle(RectF circle) {
		this.circle = circle;
	}

	public void setmPaint(Paint paint) {
		this.paint = paint;
	}
}
