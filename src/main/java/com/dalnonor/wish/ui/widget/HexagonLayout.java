/*
 * Places every child but the last evenly on a circle around the center, starting straight above it
 * and going clockwise, and puts the last child in the center; it can also animate the ring
 * children in toward the center or back out. onMeasure sizes each visible child to the largest
 * measured child, but onLayout ignores those sizes: ring children get a square of 0.8 times the
 * radius and the center child a square of the full radius. The currentAngle field is shared.
 * Layout resets and advances it, and each animation method reads it and advances it further, so
 * the animations depend on the angle an earlier call left behind.
 */
package com.dalnonor.wish.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;

import com.dalnonor.wish.android.R;

public class HexagonLayout extends ViewGroup {
    /**
     * Angle in degrees for the next ring child. Before each use it is brought back into 0..360
     * with a single add or subtract of 360, so the starting -90 is used as 270.
     */
    private float currentAngle = -90;
    /**max child height and width*/
    private int maxChildWidth;
    private int maxChildHeight;

    public HexagonLayout(Context context) {
        this(context, null);
    }

    public HexagonLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HexagonLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;
        int count = getChildCount();
        int width = w;
        int height = h;
        // The ring radius is 0.36 of the shorter side, truncated: a 500 by 800 layout gives 180,
        // and ring children then get 144 by 144.
        int mRadiu = (int) ((width <= height) ? width * 0.36 : height * 0.36);
        int childWidth = (int) (mRadiu*0.8);
        int childHeight = (int) (mRadiu*0.8);
        // There must be at least two children, because the divisor is count - 1. The division is
        // in floats, so 7 children give 60 degrees and 8 children give 51.4.
        float itemAngel = 360f / (count - 1);

        // currentAngle is a field. Each layout pass starts again from -90, and the animations start
        // from the angle the last layout pass ended on.
        currentAngle = -90;
        for (int i = 0; i < count - 1; i++) {
            View view = getChildAt(i);
            // A GONE child is skipped without advancing the angle, so the children after it move
            // up one slot. The step stays 360 / (count - 1), which leaves the empty slot at the
            // end of the turn.
            if (view.getVisibility() == GONE) {
                continue;
            }
            if (currentAngle > 360) {
                currentAngle -= 360;
            } else if (currentAngle < 0) {
                currentAngle += 360;
            }
            // Each child is centered on the point of the circle at the current angle; with y
            // growing downward, 270 degrees is above the center. For 500 by 800, radius 180 and
            // angle 270: left = 250 - 72 + 0 = 178 and top = 400 - 72 - 180 = 148.
            int left = Math.round((float) (w / 2 - childWidth / 2 + mRadiu  * Math.cos(Math.toRadians(currentAngle))));
            int top = Math.round((float) (h / 2 - childHeight / 2 + mRadiu * Math.sin(Math.toRadians(currentAngle))));
            int right = left + childWidth;
            int bottom = top + childHeight;
            view.layout(left, top, right, bottom);
            currentAngle += itemAngel;
        }
        // 最后一张图片在中心
        View child = getChildAt(count - 1);
        // The last child is centered in a square of the full radius, larger than the ring squares;
        // for radius 180 in 500 by 800 it spans 160,310 to 340,490.
        int childLeft = w / 2 - mRadiu / 2;
        int childTop = h / 2 - mRadiu / 2;
        child.layout(childLeft, childTop, childLeft + mRadiu, childTop + mRadiu);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are first measured against AT_MOST of the available size, whatever mode the
        // parent gave.
        int widthMeasureSpecMost = MeasureSpec.makeMeasureSpec(
                MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.AT_MOST);
        int heightMeasureSpecMost = MeasureSpec.makeMeasureSpec(
                MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST);

        int count = getChildCount();
        // The maximums are found afresh in each measure pass.
        maxChildWidth = 0;
        maxChildHeight = 0;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            child.measure(widthMeasureSpecMost, heightMeasureSpecMost);
            maxChildWidth = Math.max(maxChildWidth, child.getMeasuredWidth());
            maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight());
        }

        // The second pass forces every visible child to exactly the largest width and height
        // found, so all children report one size.
        int maxWidthMeasureSpec = MeasureSpec.makeMeasureSpec(maxChildWidth, MeasureSpec.EXACTLY);
        int maxHeightMeasureSpec = MeasureSpec.makeMeasureSpec(maxChildHeight, MeasureSpec.EXACTLY);
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            child.measure(maxWidthMeasureSpec, maxHeightMeasureSpec);
        }
        // The layout asks for the largest child size. resolveSize replaces it with the parent's
        // size when the spec is EXACTLY and caps it at that size when the spec is AT_MOST.
        setMeasuredDimension(resolveSize(maxChildWidth, widthMeasureSpec),
                resolveSize(maxChildHeight, heightMeasureSpec));
    }

    /**
     * delayStep is the per-child delay step in milliseconds. Each ring child is moved by
     * minus its offset, from its laid-out spot toward the center. The radius here is a third of
     * the shorter side, not the 0.36 used in layout.
     */
    public void startAnimationIn(int duration, int delayStep) {
        final int width = getWidth();
        final int height = getHeight();
        final int mRadiu = (width <= height) ? width / 3 : height / 3;
        // This also advances currentAngle by a full turn; the next layout pass starts again from -90.
        float itemAngel = 360f / (getChildCount() - 1);
        for (int i = 0; i < getChildCount() - 1; i++) {
            if (currentAngle > 360) {
                currentAngle -= 360;
            } else if (currentAngle < 0) {
                currentAngle += 360;
            }
            View view = getChildAt(i);
            // Offsets are truncated toward zero. With radius 150 and angle 270 they are about 0
            // and -150, so the negated translation slides the child 150 pixels down.
            int toXDelta = (int) (mRadiu * Math.cos(Math.toRadians(currentAngle)));
            int toYDelta = (int) (mRadiu * Math.sin(Math.toRadians(currentAngle)));
            currentAngle += itemAngel;

            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.meet_image_in);
            animation.setFillAfter(true);
            animation.setDuration(duration);
            // Delays run in reverse index order: with 7 children and delayStep 50, ring child 5
            // waits 50 ms and child 0 waits 300 ms. The center child is not animated.
            animation.setStartOffset((getChildCount() - i - 1) * delayStep);

            Animation translateAnimation = new TranslateAnimation(0, -toXDelta,
                    0, -toYDelta);
            translateAnimation.setFillAfter(true);
            translateAnimation.setDuration(duration);
            translateAnimation.setStartOffset((getChildCount() - i - 1) * delayStep);
            translateAnimation.setInterpolator(new OvershootInterpolator(2));
            AnimationSet animationSet = new AnimationSet(true);
            animationSet.addAnimation(animation);
            animationSet.addAnimation(translateAnimation);
            // Fill-after keeps each child drawn at its end position once the animation stops; view
            // animations move only the drawing, not the laid-out bounds.
            animationSet.setFillAfter(true);
            view.startAnimation(animationSet);
        }
    }

    /**
     * This reverses startAnimationIn: each child moves from near the center back to its ring spot.
     * delayStep is the per-child delay step, and child 0 starts first.
     */
    public void startAnimationOut(int duration, int delayStep) {
        final int width = getWidth();
        final int height = getHeight();
        final int mRadiu = (width <= height) ? width / 3: height / 3;
        float itemAngel = 360f / (getChildCount() - 1);
        for (int i = 0; i < getChildCount() - 1; i++) {
            if (currentAngle > 360) {
                currentAngle -= 360;
            } else if (currentAngle < 0) {
                currentAngle += 360;
            }
            View view = getChildAt(i);
            int fromXDelta = (int) (mRadiu * Math.cos(Math.toRadians(currentAngle)));
            int fromYDelta = (int) (mRadiu * Math.sin(Math.toRadians(currentAngle)));
            currentAngle += itemAngel;

            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.meet_image_out);
            // Fill-before holds each child at its start position while it waits out its offset, so
            // it does not show at its ring spot first.
            animation.setFillBefore(true);
            animation.setFillAfter(true);
            animation.setDuration(duration);
            // Child i waits i times delayStep, so with delayStep 50, child 3 waits 150 ms.
            animation.setStartOffset(i * delayStep);

            Animation translateAnimation = new TranslateAnimation(-fromXDelta, 0,
                    -fromYDelta, 0);
            translateAnimation.setFillBefore(true);
            translateAnimation.setFillAfter(true);
            translateAnimation.setDuration(duration);
            translateAnimation.setStartOffset(i * delayStep);
            translateAnimation.setInterpolator(new AnticipateInterpolator(2));
            AnimationSet animationSet = new AnimationSet(true);
            animationSet.addAnimation(animation);
            animationSet.addAnimation(translateAnimation);
            animationSet.setFillBefore(true);
            animationSet.setFillAfter(true);
            view.startAnimation(animationSet);
        }
    }

}
