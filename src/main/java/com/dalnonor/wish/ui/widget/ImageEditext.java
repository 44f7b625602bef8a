/*
 * An EditText the user can drag: each move shifts it by the finger's offset from the touch-down
 * point through a direct layout call, and its new edges are stored in bounds.
 */
package com.dalnonor.wish.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

public class ImageEditext extends EditText {
    // 触摸点
    private int lastX = 0;
    private int lastY = 0;
    // 控件自身的属性: 左 ， 上， 右， 下
    private int[] bounds = new int[4];

    public ImageEditext(Context context) {
        super(context);
    }

    public ImageEditext(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageEditext(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN and ACTION_MOVE are handled, and returning true consumes every touch
        // event.
        int action=event.getAction();
        int x=(int)event.getX();
        int y=(int)event.getY();
        switch(action){
            case MotionEvent.ACTION_DOWN: //获取触摸点坐标
                lastX=x;
                lastY=y;
                break;
            case MotionEvent.ACTION_MOVE:
                int diffX=x-lastX;
                int diffY=y-lastY;
                int left=getLeft();
                int top=getTop();
                // 移动控件
                if(!(diffX==0&&diffY==0)){
                    layout(left + diffX, top + diffY,
                            left + diffX + getWidth(), top + diffY + getHeight());
                }
                // 把自身区域保存给bounds
                bounds[0] = left + diffX;
                bounds[1] = top + diffY;
                bounds[2] = left + diffX + getWidth();
                bounds[3] = top + diffY + getHeight();
                // These restore the touch-down point. After the view moves by diffX, the finger is
                // again at the old x in the view's coordinates. Down at x 10, move to 15: the view
                // moves 5 and lastX stays 10.
                lastX=x - diffX;
                lastY=y - diffY;
                break;
        }
        return  true;
    }
}
