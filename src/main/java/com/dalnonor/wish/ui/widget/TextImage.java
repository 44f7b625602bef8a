/*
 * Shows the view's image with a text drawn over it at the last touch-down point. onDraw copies the
 * view's own drawing cache, the static TextImage method draws the text onto that copy after
 * clamping the position to the image or the screen, and the result is drawn to the canvas.
 */
package com.dalnonor.wish.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;

public class TextImage extends ImageView {
	private Bitmap drawnBitmap; 
    private float textX = 20, textY = 40;
    private String text = "\u6211\u7231\u4f60";
	private static float originX = 0; 
	private static float originY = 0; 
	/**
	 * Screen size is static: each constructor writes it and the static method reads it to clamp
	 * the text.
	 */
	private static float screenWidth;
	private static float screenHeight;
	private WindowManager windowManager;
	
	public TextImage(Context context){
		super(context);
		windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		screenWidth = windowManager.getDefaultDisplay().getWidth();
		screenHeight = windowManager.getDefaultDisplay().getHeight();
	}
	
	/**
	 * 将str绘制在originalImage上，位置限制在图片或屏幕范围内
	 * @param originalImage 原图
	 * @param str 文字信息
	 * @param x 水平位置
	 * @param y 垂直位置
	 * @return 绘制了文字的原图
	 */
	public static Bitmap TextImage(Bitmap originalImage, String str, float x, float y){
		float width  = originalImage.getWidth();  
        float height = originalImage.getHeight();  
          
        // The Canvas draws into originalImage itself, so the bitmap must be mutable; onDraw passes
        // a mutable copy.
        Canvas canvas = new Canvas(originalImage);  
          
        Paint paint = new Paint();  
        float strWidth = paint.measureText(str);
        canvas.drawBitmap(originalImage, 0, 0, null);
        
        // When the image ends inside the screen, x is kept so the text fits in the image: with
        // width 300 and strWidth 60, x runs from originX to originX + 240.
        if((originX+width) < screenWidth){
        	if(x >= (originX+width-strWidth)) x = originX+width-strWidth;
        	else if(x <= originX) x = originX;
        }
        else {
        	if(x >= (screenWidth-strWidth)) x = screenWidth-strWidth;
        	else if(x <= 0) x = 0;
        }   
        // y is the text baseline. With originY 0 and a 400-high image, y is kept between 10 and
        // 400, so 500 becomes 400 and 5 becomes 10.
        if((originY+height) < screenHeight){
        	if(y >= (originY+height)) y = originY+height;
        	else if(y <= (originY+10)) y = originY+10;
        }
        else{
        	if(y >= screenHeight) y = screenHeight;
        	else if(y <= 0) y = 0;
        }
        canvas.drawText(str, x, y, paint); 
        return originalImage;  
	}
	 
	@Override  
    public void onDraw(Canvas canvas){  
        this.setDrawingCacheEnabled(true);  
        // Takes a mutable copy of the view's cached rendering as the bitmap to draw text onto, since
        // disabling the cache below destroys the cached bitmap itself.
        Bitmap originalImage = this.getDrawingCache().copy(Bitmap.Config.ARGB_8888, true);  
          
        this.setDrawingCacheEnabled(false);  
        
   		drawnBitmap = TextImage(originalImage,text,textX,textY);
   		canvas.drawBitmap(drawnBitmap, 0, 0, null);
    } 
	 
	@Override
	public boolean onTouchEvent(MotionEvent event){
	    // Only a touch-down moves the text. True is returned for every event so the view keeps
	    // getting the gesture.
	    if(event.getAction()==MotionEvent.ACTION_DOWN){
	    	textX = event.getX();
	    	textY = event.getY();
	    	invalidate();
	    }
	    return true;
	}
}
