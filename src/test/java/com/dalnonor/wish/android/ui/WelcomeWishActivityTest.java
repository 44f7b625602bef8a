/*
 * Checks that two left swipes bring the welcome pager to its last page, that the indicator dots
 * follow, and that the start button there opens registration and finishes the welcome screen.
 */
package com.dalnonor.wish.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalnonor.wish.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeWishActivityTest {

	/**
	 * Drags from 80% of the width leftward in six 20 ms moves of a tenth of the width each, then
	 * lifts at 20%, 60% of the width away, which is far and fast enough for a page change; idling
	 * two seconds lets the scroll settle.
	 */
	private static void swipeLeft(View pages) {
		long t = SystemClock.uptimeMillis();
		float y = pages.getHeight() / 2F;
		float x = pages.getWidth() * 0.8F;
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 6; i++) {
			pages.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE,
					x - i * pages.getWidth() / 10F, y, 0));
		}
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 140, MotionEvent.ACTION_UP,
				x - 0.6F * pages.getWidth(), y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
	}

	@Test
	public void startButtonOnLastPageOpensRegistration() {
		WelcomeWishActivity activity = Robolectric.buildActivity(WelcomeWishActivity.class)
				.setup().get();
		View pages = activity.findViewById(R.id.welcomeMyScrollLayout);
		swipeLeft(pages);
		swipeLeft(pages);
		LinearLayout dots = (LinearLayout) activity.findViewById(R.id.llayout);
		// Two swipes from page 0 land on page index 2, so the third dot is focused and the first
		// is not.
		assertEquals(R.drawable.page_indicator_focused,
				shadowOf(((ImageView) dots.getChildAt(2)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.page_indicator_unfocused,
				shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());

		activity.findViewById(R.id.startBtn).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
