/*
 * Lets the user draw by touch into an off-screen bitmap, shown over an optional background and
 * under an optional overlay stretched to the bitmap's size. Each stroke becomes a draw command
 * chosen by drawingType: types 1 and 4 give a smoothed path, 2 gives points sized from the tool's
 * shape, and 3 gives splats. Strokes are painted into canvasBitmap as they go and stored in
 * commandHistory when the finger lifts; undo and redo rebuild the bitmap from a blank copy by
 * replaying the history. onSizeChanged must run before the first touch, because it creates the
 * canvas. A DrawListener must be set before a stroke ends or undo or redo runs.
 */
package com.dalnonor.wish.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import unnamed.PointsDrawCommand;
import unnamed.CommandHistory;
import unnamed.PathDrawCommand;
import unnamed.SplatDrawCommand;
import unnamed.DrawCommand;
import unnamed.StrokePoint;
import unnamed.DrawListener;

public class TuyaView extends View {
	/**
	 * Stroke width for the path types; it is doubled as the point size for type 2 and passed as
	 * the distance of each splat for type 3.
	 */
	private float drawingSize;
	private int drawingType = 1;

	private Canvas canvas; // 画布
	private Paint paint; // 画笔
	private Bitmap canvasBitmap; // 画布上绘制的图片
	/**
	 * Blank bitmap of the view's size; undo and redo start each replay from a copy of it.
	 */
	private Bitmap baseBitmap;

	private CommandHistory commandHistory;

	// 当前绘制命令
	private DrawCommand currentCommand;

	// 最后触摸坐标
	private float lastX, lastY;
	private DrawListener drawListener;

	// 背景图
	private Bitmap bgBitmap;

	// 遮罩图片
	private Bitmap overlayBitmap;

	public TuyaView(Context context) {
		this(context, null);
	}

	/**
	 * This constructor, also reached from the context-only one, creates paint and commandHistory,
	 * and it changes the default type from 1 to 2.
	 */
	public TuyaView(Context context, AttributeSet attrs) {
		super(context, attrs);
		drawingType = 2;
		drawingSize = 2;
		paint = new Paint();
		paint.setAntiAlias(true); // 抗锯齿
		paint.setDither(true); // 防抖动
		paint.setColor(Color.GREEN);
		commandHistory = new CommandHistory();
	}

	/**
	 * This constructor creates neither paint nor commandHistory, and it keeps type 1 with size 0.
	 */
	public TuyaView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// 开始绘制
	private void startStroke(MotionEvent event) {
		if (drawingType == 1 || drawingType == 4) {
			currentCommand = new PathDrawCommand();
			Path path = new Path();
			((PathDrawCommand) currentCommand).setPath(path);
			// Each stroke draws with its own copy of paint, so later changes to paint don't alter
			// strokes already recorded.
			Paint newPaint = new Paint(paint);
			newPaint.setStrokeWidth(drawingSize);
			((PathDrawCommand) currentCommand).setPaint(newPaint);

			path.reset();
			path.moveTo(event.getX(), event.getY());
			lastX = event.getX();
			lastY = event.getY();
			currentCommand.draw(canvas);
		} else if (drawingType == 2) {
			currentCommand = new PointsDrawCommand();
			Paint newPaint = new Paint(paint);
			((PointsDrawCommand) currentCommand).setPaint(newPaint);

			int pointerCount = event.getPointerCount();
			for (int i = 0; i < pointerCount; i++){
				// Point size is twice drawingSize, and the second size scales it by the tool's
				// minor-to-major ratio: drawingSize 2 with major 10 and minor 5 gives 4 and 2. A
				// zero axis keeps both at 4 and avoids dividing by zero.
				float size = drawingSize * 2;
				float secondarySize = drawingSize * 2;
				if (event.getToolMajor(i) != 0 && event.getToolMinor(i) != 0) secondarySize = event.getToolMinor(i) * size
						/ event.getToolMajor(i);            


				StrokePoint strokePoint = new StrokePoint(event.getX(i), event.getY(i),
						size, secondarySize, event.getOrientation(i), event.getPressure(i));
				((PointsDrawCommand) currentCommand).getPoints().add(strokePoint);
				((PointsDrawCommand) currentCommand).drawPoint(canvas, strokePoint);
			}

		} else if (drawingType == 3) {
			currentCommand = new SplatDrawCommand();
			Paint newPaint = new Paint(paint);
			((SplatDrawCommand) currentCommand).setPaint(newPaint);

			int pointerCount = event.getPointerCount();
			for (int i = 0; i < pointerCount; i++){
				// Splats take the raw touch-area axes, with drawingSize as the point's distance.
				StrokePoint strokePoint = new StrokePoint(event.getX(i), event.getY(i),
						event.getTouchMajor(i), event.getTouchMinor(i), event.getOrientation(i), event.getPressure(i));
				strokePoint.setDistance(drawingSize);

				((SplatDrawCommand) currentCommand).getPoints().add(strokePoint);

				((SplatDrawCommand) currentCommand).paintSplat(canvas, strokePoint);
			}
		}
	}

	// 继续绘制
	private void continueStroke(MotionEvent event) {
		if (drawingType == 1 || drawingType == 4) {
			float dx = Math.abs(event.getX() - lastX);
			float dy = Math.abs(event.getY() - lastY);
			// A path point is added only after a 4-pixel move in x or y. quadTo uses the last
			// point as control and the midpoint as end, so going from (0,0) to (10,2) the curve
			// ends at (5,1).
			if (dx >= 4 || dy >= 4) {
				((PathDrawCommand) currentCommand)
						.getPath()
						.quadTo(lastX, lastY, (event.getX() + lastX) / 2,
								(event.getY() + lastY) / 2);
				lastX = event.getX();
				lastY = event.getY();
			}
			currentCommand.draw(canvas);

		} else if (drawingType == 2) {
			// A move event batches earlier samples. Drawing them oldest first, then the current
			// one, keeps fast strokes from skipping points.
			int size = event.getHistorySize();
			int pointerCount = event.getPointerCount();

			for (int i = 0; i < size; i++){
				for (int j = 0; j < pointerCount; j++){
					float width = drawingSize * 2;
					float secondarySize = drawingSize * 2;
					if (event.getHistoricalToolMajor(j, i) != 0 && event.getHistoricalToolMinor(j, i) != 0) secondarySize = event
							.getHistoricalToolMinor(j, i) * width / event.getHistoricalToolMajor(j, i);    

					StrokePoint strokePoint = new StrokePoint(event.getHistoricalX(j, i), event.getHistoricalY(j, i),
							width, secondarySize, event.getHistoricalOrientation(j, i), event.getHistoricalPressure(j, i));

					((PointsDrawCommand) currentCommand).getPoints().add(strokePoint);

					((PointsDrawCommand) currentCommand).drawPoint(canvas, strokePoint);
				}
			}

			for (int j = 0; j < pointerCount; j++){
				float width = drawingSize * 2;
				float secondarySize = drawingSize * 2;
				if (event.getToolMajor(j) != 0 && event.getToolMinor(j) != 0) secondarySize = event.getToolMinor(j) * width
						/ event.getToolMajor(j);    

				StrokePoint strokePoint = new StrokePoint(event.getX(j), event.getY(j),
						width, secondarySize, event.getOrientation(j), event.getPressure(j));

				((PointsDrawCommand) currentCommand).getPoints().add(strokePoint);

				((PointsDrawCommand) currentCommand).drawPoint(canvas, strokePoint);
			}
		} else if (drawingType == 3) {
			int size = event.getHistorySize();
			int pointerCount = event.getPointerCount();

			for (int i = 0; i < size; i++){
				for (int j = 0; j < pointerCount; j++){
					StrokePoint strokePoint = new StrokePoint(event.getHistoricalX(j, i), event.getHistoricalY(j, i),
							event.getHistoricalTouchMajor(j, i), event.getHistoricalTouchMinor(j, i), event.getHistoricalOrientation(j, i), event.getHistoricalPressure(j, i));
					strokePoint.setDistance(drawingSize);

					((SplatDrawCommand) currentCommand).getPoints().add(strokePoint);

					((SplatDrawCommand) currentCommand).paintSplat(canvas, strokePoint);
				}
			}

			for (int j = 0; j < pointerCount; j++){
				StrokePoint strokePoint = new StrokePoint(event.getX(j), event.getY(j), 
						event.getTouchMajor(j), event.getTouchMinor(j), event.getOrientation(j), event.getPressure(j));
				strokePoint.setDistance(drawingSize);

				((SplatDrawCommand) currentCommand).getPoints().add(strokePoint);

				((SplatDrawCommand) currentCommand).paintSplat(canvas, strokePoint);
			}
		}
	}

	// 结束绘制
	private void endStroke(MotionEvent event) {
		// A path ends with a line to the last accepted point, not to the lift position, so a final
		// move under 4 pixels is left out. Types 2 and 3 add nothing here.
		if (drawingType == 1 || drawingType == 4) {
			((PathDrawCommand) currentCommand).getPath().lineTo(lastX, lastY);
			currentCommand.draw(canvas);

		} else if (drawingType == 2) {

		} else if (drawingType == 3) {

		}
		// The finished command joins the undo history and the listener is told, so drawListener
		// must be set by then.
		commandHistory.addCommand(currentCommand);
		drawListener.onDrawFinished();
	}

	/**
	 * Sets the overlay without adding a command but clears the redo stack; the next undo removes
	 * only this overlay.
	 */
	public void drawBianK(Bitmap fill) {
		this.overlayBitmap = fill;
		commandHistory.clearRedo();
		invalidate();
	}

	public DrawListener getDrawListener() {
		return drawListener;
	}

	public float getDrawingSize() {
		return drawingSize;
	}

	public int getDrawingType() {
		return drawingType;
	}

	public Bitmap getmBitmap() {
		return canvasBitmap;
	}

	public Paint getmPaint() {
		return paint;
	}

	// 是否已经绘图
	public boolean hasDrawed() {
		return commandHistory.hasMoreUndo() || overlayBitmap != null;

	}

	// 是否可重做
	public boolean hasRedo() {
		return commandHistory.hasMoreRedo();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// 绘制背景图片
		if (bgBitmap != null) {
			canvas.drawBitmap(bgBitmap, 0, 0, null);
		}

		if (canvasBitmap  != null) {
			canvas.drawBitmap(canvasBitmap, 0, 0, null);
		}
		//绘制遮罩
		if(overlayBitmap!=null){

			// The overlay is stretched over the whole of canvasBitmap, so it needs onSizeChanged
			// to have created that bitmap; the background is drawn at its own size.
			Rect src = new Rect(0, 0, overlayBitmap.getWidth(),overlayBitmap.getHeight());
			RectF distRect = new RectF(0, 0, canvasBitmap.getWidth(),canvasBitmap.getHeight());
			canvas.drawBitmap(overlayBitmap, src, distRect, null);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A size change replaces the bitmap and the blank base with empty ones of the new size.
		// Commands already in history are not drawn again until undo or redo replays them.
		canvasBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		baseBitmap = canvasBitmap.copy(Bitmap.Config.ARGB_8888, true);
		canvas = new Canvas(canvasBitmap); // 所有canvas画的东西都被保存到了canvasBitmap中
		canvas.drawColor(Color.TRANSPARENT);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Masked actions let pointer-down and pointer-up of extra fingers pass by, so only the
		// first finger down starts a stroke and the last finger up ends it. Extra fingers are
		// still read on each move.
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startStroke(event);
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			continueStroke(event);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			// 触摸笔尖离开屏幕
			endStroke(event);
			invalidate();
			break;
		}
		return true;
	}

	public void redo() {
		commandHistory.redo();
		// After the history step, the bitmap is rebuilt from a blank copy, and the same Canvas is
		// pointed at it before every remaining command is replayed.
		canvasBitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
		canvas.setBitmap(canvasBitmap);
		commandHistory.executeAll(canvas);
		invalidate();
		drawListener.onDrawFinished();
	}

	public void setBgBitmap(Bitmap bgBitmap) {
		this.bgBitmap = bgBitmap;
	}

	public void setDrawListener(DrawListener drawListener) {
		this.drawListener = drawListener;
	}

	public void setDrawingSize(float size) {
		drawingSize = size;
	}

	public void setDrawingType(int type) {
		drawingType = type;
	}

	public void setmPaint(Paint paint) {
		this.paint = paint;
	}

	public void undo() {
		// With an overlay set, undo only removes the overlay and leaves the history alone;
		// otherwise it drops the last command and replays the rest.
		if (overlayBitmap == null) {
			commandHistory.undo();
			canvasBitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
			canvas.setBitmap(canvasBitmap);
			commandHistory.executeAll(canvas);
			invalidate();
		} else {
			overlayBitmap = null;
			invalidate();
		}
		drawListener.onDrawFinished();
	}

}
