/*
 * Shows an image for cropping with crop rectangles of type WishHighlightView drawn on top. Each
 * highlight's matrix is kept equal to the image matrix through panning, zooming and layout.
 * Touches either pick a crop, while CropState.pickingCrop is set, or move and resize the touched
 * highlight. resetView starts a session with one centred square crop. setCropImage must be called
 * before any touch reaches the view, because onTouchEvent reads that state on every event.
 */
package com.dalnonor.wish.ui.clipping;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;


public class WishCropImageView extends WishImageViewTouchBase {
    /**
     * Drawn in list order by onDraw. add replaces its contents, so resetView leaves exactly one
     * entry.
     */
    public ArrayList<WishHighlightView> highlightViews = new ArrayList<WishHighlightView>();
    /**
     * Position of the previous touch event, so each move applies only the change since then.
     */
    float lastX, lastY;
    /**
     * Hit code returned by getHit on ACTION_DOWN, passed back to handleMotion to choose which edge
     * or the whole box moves.
     */
    int dragMode;

    WishHighlightView activeView = null;
    private CropState cropParams;

    public WishCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Clears focus on every highlight, then focuses only the first one in list order that contains
     * the touch point.
     */
    private void updateFocus(MotionEvent event) {
        for (int i = 0; i < highlightViews.size(); i++) {
            WishHighlightView hv = highlightViews.get(i);
            hv.setFocus(false);
            hv.invalidate();
        }

        for (int i = 0; i < highlightViews.size(); i++) {
            WishHighlightView hv = highlightViews.get(i);
            int edge = hv.getHit(event.getX(), event.getY());
            // GROW_NONE means the touch is outside the highlight
            if (edge == WishHighlightView.GROW_NONE) {
                continue;
            } else {
                if (!hv.hasFocus()) {
                    hv.setFocus(true);
                    hv.invalidate();
                }
                break;
            }
        }
        invalidate();
    }

    /**
     * Pans the image so the highlight's screen rectangle stays within the view. Example: with view
     * left 0 and rect left -20, panDeltaX1 is 20 and the image pans 20 right. If both sides
     * overflow, the left or top correction wins.
     */
    private void keepInBounds(WishHighlightView hv) {
        Rect r = hv.drawRect;
        int panDeltaX1 = Math.max(0, getLeft() - r.left);
        int panDeltaX2 = Math.min(0, getRight() - r.right);

        int panDeltaY1 = Math.max(0, getTop() - r.top);
        int panDeltaY2 = Math.min(0, getBottom() - r.bottom);

        int panDeltaX = panDeltaX1 != 0 ? panDeltaX1 : panDeltaX2;
        int panDeltaY = panDeltaY1 != 0 ? panDeltaY1 : panDeltaY2;

        if (panDeltaX != 0 || panDeltaY != 0) {
            panBy(panDeltaX, panDeltaY);
        }
    }

    /**
     * Aims for the crop to fill 60% of the tighter view axis, never below scale 1. Example: view
     * 1000x800, crop 250x250 at scale 1 gives min(2.4, 1.92) = 1.92. The change is 48%, above the
     * 10% threshold, so it animates around the crop centre mapped to screen coordinates.
     */
    private void zoomToView(WishHighlightView crop) {
        Rect r = crop.drawRect;
        float width = r.width();
        float height = r.height();

        float newScale = Math.max(
                1F,
                Math.min((float) getWidth() / width * 0.6f, (float) getHeight()
                        / height * 0.6f) * getScale());

        if (Math.abs(newScale - getScale()) / newScale > .1) {
            float[] coords = new float[] { crop.cropRect.centerX(),
                    crop.cropRect.centerY() };
            getImageMatrix().mapPoints(coords);
            zoomAroundAnimated(newScale, coords[0], coords[1], 300F);
        }

        keepInBounds(crop);
    }

    @Override
    protected void translateBy(float dx, float dy) {
        // Moves each highlight's matrix by the same delta, so crops stay over the same part of the
        // image.
        super.translateBy(dx, dy);
        for (int i = 0; i < highlightViews.size(); i++) {
            WishHighlightView hv = highlightViews.get(i);
            hv.matrix.postTranslate(dx, dy);
            hv.invalidate();
        }
    }

    @Override
    protected void zoomAround(float scale, float centerX, float centerY) {

        super.zoomAround(scale, centerX, centerY);

        for (WishHighlightView hv : highlightViews) {
            hv.matrix.set(getImageMatrix());
            hv.invalidate();
        }
    }

    public void add(WishHighlightView hv) {
        highlightViews.clear();
        highlightViews.add(hv);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < highlightViews.size(); i++) {
            highlightViews.get(i).draw(canvas);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (displayBitmap.getBitmap() != null) {
            for (WishHighlightView hv : highlightViews) {
                hv.matrix.set(getImageMatrix());
                hv.invalidate();
                if (hv.zoomOnLayout) {
                    zoomToView(hv);
                }
            }
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event){
        CropState cropParams = this.cropParams;
        // While busy, touches are not consumed.
        if (cropParams.busy) {
          return false;
        }
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          if (cropParams.pickingCrop) {
        	updateFocus(event);  
          } else {
            for (int i = 0; i < highlightViews.size(); i++) {
              WishHighlightView hv = highlightViews.get(i);
              int edge = hv.getHit(event.getX(), event.getY());
              // GROW_NONE: outside the highlight, MOVE: inside it
              if (edge != WishHighlightView.GROW_NONE) {
                dragMode = edge;
                activeView = hv;
                lastX = event.getX();
                lastY = event.getY();
                // A MOVE hit drags the whole box. Any other non-NONE hit resizes from the touched
                // edge.
                activeView.setMode((edge == WishHighlightView.MOVE)? WishHighlightView.ModifyMode.Move: WishHighlightView.ModifyMode.Grow);
                break;
              }
            }
          }
          break;
        case MotionEvent.ACTION_UP:
          // Lifting in picking mode makes the focused highlight the selected crop, hides the rest
          // and ends picking. The early return skips the centring below.
          if (cropParams.pickingCrop) {
            for (int i = 0; i < highlightViews.size(); i++) {
              WishHighlightView hv = highlightViews.get(i);
              if (hv.hasFocus()) {
                cropParams.selectedCrop = hv;

                for (int j = 0; j < highlightViews.size(); j++) {
                  if (j == i) {
                    continue;
                  }
                  highlightViews.get(j).setHidden(true);
                }
                zoomToView(hv);
                cropParams.pickingCrop = false;
    
                return true;
              }
            }
          } else if (activeView != null) {
            zoomToView(activeView);
            activeView.setMode(WishHighlightView.ModifyMode.None);
          }
          activeView = null;
          break;

        case MotionEvent.ACTION_MOVE:
          if (cropParams.pickingCrop) {
            updateFocus(event);
          } else if (activeView != null) {
            // Applies only the movement since the last event, then stores the new point so deltas
            // do not add up.
            activeView.handleMotion(dragMode, event.getX() - lastX, event.getY() - lastY);
            lastX = event.getX();
            lastY = event.getY();

            keepInBounds(activeView);
          }
          break;
        }

        // After every handled lift or move, the image is re-centred on both axes.
        switch (event.getAction()) {
        case MotionEvent.ACTION_UP:
          center(true, true);
          break;
        case MotionEvent.ACTION_MOVE:
          center(true, true);
          break;
        }
        return true;
      }
    
    /**
     * Example: for an 800x600 bitmap, cropWidth is 600*4/5 = 480, x = 160 and y = 60, giving the
     * square 160,60 to 640,540.
     */
    public void resetView(Bitmap bitmap) {
      setImageBitmap(bitmap);
      setImageBitmapResetBase(bitmap, true);
      setImageMatrix(getImageViewMatrix());

      int width = displayBitmap.getWidth();
      int height = displayBitmap.getHeight();
      Rect imageRect = new Rect(0, 0, width, height);
      int cropWidth = Math.min(width, height) * 4 / 5;

      int x = (width - cropWidth) / 2;
      int y = (height - cropWidth) / 2;
      RectF cropRect = new RectF(x, y, x + cropWidth, y + cropWidth);

      WishHighlightView hv = new WishHighlightView(this);
      hv.setup(getImageViewMatrix(), imageRect, cropRect, false, true);

      hv.setFocus(true);
      add(hv);

      zoomToView(hv);
      hv.setMode(WishHighlightView.ModifyMode.None);
      center(true, true);
      invalidate();
    }

	/**
	 * Shared picking state: onTouchEvent reads busy and pickingCrop and writes pickingCrop and
	 * selectedCrop.
	 */
	public void setCropImage(CropState state) {
		this.cropParams=state;
	}
}
