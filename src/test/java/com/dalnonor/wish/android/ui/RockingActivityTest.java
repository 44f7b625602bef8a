/*
 * Checks the rocking screen, which fetches a wish from the server after a tap on the light.
 * signInWithNothingToRock drains every wish the server would hand the current user, so the next
 * rock gets exactly the wish posted afterwards or nothing at all, which makes both the success and
 * the failure case predictable. frames steps the paused choreographer in 16 ms slices so the star,
 * card and fade animations advance in test time, and tapLight uses it to check that the light is
 * locked while the star flies. The first test follows the rocked wish into the detail screen and
 * back into the list, and the second checks that the failure text fades and rocking can be tried
 * again.
 */
package com.dalnonor.wish.android.ui;

import static com.dalnonor.wish.StubServerRule.WISH;
import static com.dalnonor.wish.StubServerRule.answer;
import static com.dalnonor.wish.StubServerRule.photoFile;
import static com.dalnonor.wish.StubServerRule.postWish;
import static com.dalnonor.wish.StubServerRule.signIn;
import static com.dalnonor.wish.android.ui.WishListActivityTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.dalnonor.web.bean.WishBean;
import com.dalnonor.wish.StubServerRule;
import com.dalnonor.wish.android.R;
import com.dalnonor.wish.http.WishManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RockingActivityTest {
	/**
	 * Declared as a JUnit rule, so it wraps each test and the static StubServerRule calls below
	 * run inside it.
	 */
	@Rule
	public StubServerRule server = new StubServerRule();

	/** Signs in a new user who has rocked every wish the server could give. */
	private static void signInWithNothingToRock() throws Exception {
		// Signs in a fresh user, so the loop below drains only what this user has not rocked yet.
		signIn("user", null);
		WishManager wm = new WishManager(RuntimeEnvironment.getApplication());
		// Each rockingWish call with null arguments is answered through answer(WISH, ...); the
		// loop stops at the first answer whose status is false, and its body is empty because the
		// calls themselves do the work.
		while (answer(WISH, h -> wm.rockingWish(null, null, null, h)).isStatus()) {
		}
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Lets the clock run frame by frame, so view animations advance with it. */
	private static void frames(int millis) {
		// While paused, frames run only as the looper's clock is advanced, so animations keep pace
		// with idleFor.
		ShadowChoreographer.setPaused(true);
		// Steps of 16 ms, about one frame at 60 Hz; a millis value that is not a multiple of 16 is
		// rounded up, so frames(300) runs 19 steps, 304 ms.
		for (int t = 0; t < millis; t += 16) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
	}

	/** Taps the light and lets the star fly; the light takes no taps meanwhile. */
	private static void tapLight(Activity rocking) {
		View light = rocking.findViewById(R.id.rocking_btn_light);
		light.performClick();
		// At 300 ms the star is still flying and the light ignores taps; by 1300 ms it takes taps
		// again and the loading layout shows while the request runs.
		frames(300);
		assertFalse(light.isClickable());
		frames(1000);
		assertTrue(light.isClickable());
		assertEquals(View.VISIBLE, rocking.findViewById(R.id.wish_rocking_loading_layout).getVisibility());
	}

	@Test
	public void rockedWishShowsAndJoinsTheList() throws Exception {
		// The first sign-in's WishManager is kept as the poster; the second sign-in makes a new
		// current user, who then drains the server.
		signIn("user", null);
		WishManager other = new WishManager(RuntimeEnvironment.getApplication());
		signInWithNothingToRock();
		// Posted after the drain, so this is the one wish the rock can return; two 64 x 48 photos
		// fill both image slots.
		WishBean wish = postWish(other, "rock me", null, List.of(photoFile(64, 48), photoFile(64, 48)));

		Activity list = Robolectric.buildActivity(WishListActivity.class).setup().get();
		list.findViewById(R.id.wish_list_to_rocking).performClick();
		Intent toRocking = shadowOf(list).getNextStartedActivityForResult().intent;
		Activity rocking = Robolectric.buildActivity(RockingActivity.class, toRocking).setup().get();
		tapLight(rocking);
		View card = rocking.findViewById(R.id.wish_rocking_include);
		StubServerRule.waitFor(() -> card.getVisibility() == View.VISIBLE);
		assertEquals("rock me", text(rocking, R.id.rocking_wish_details_info));
		assertEquals(View.VISIBLE, rocking.findViewById(R.id.rocking_wish_details_image1).getVisibility());
		assertEquals(View.VISIBLE, rocking.findViewById(R.id.rocking_wish_details_image2).getVisibility());
		View loading = rocking.findViewById(R.id.wish_rocking_loading_layout);
		assertEquals(View.VISIBLE, loading.getVisibility());
		// The loading layout fades after the card appears; 800 ms of frames are enough to hide it.
		frames(800);
		assertEquals(View.GONE, loading.getVisibility());

		card.performClick();
		Intent toDetail = shadowOf(rocking).getNextStartedActivity();
		// The detail intent carries the rocked wish itself, equal to the one posted.
		assertEquals(wish, toDetail.getSerializableExtra("tran_wish_bean"));
		Activity detail = Robolectric.buildActivity(WishDetailActivity.class, toDetail).setup().get();
		assertEquals("rock me", text(detail, R.id.wishdetails_info));
		detail.findViewById(R.id.wish_details_bc_button).performClick();

		rocking.findViewById(R.id.wish_rocking_bc_button).performClick();
		// The rocking result, handed back without a parcel, makes the list put the rocked wish in
		// its first row.
		shadowOf(list).receiveResult(toRocking, shadowOf(rocking).getResultCode(), shadowOf(rocking).getResultIntent());
		assertEquals("rock me", rows(list).get(0));
	}

	@Test
	public void nothingToRockFadesTheFailureText() throws Exception {
		signInWithNothingToRock();
		Activity rocking = Robolectric.buildActivity(RockingActivity.class).setup().get();
		tapLight(rocking);
		String failure = rocking.getString(R.string.loading_failure);
		// With nothing to rock, the loading text turns to the failure string and the progress bar
		// hides.
		StubServerRule.waitFor(() -> text(rocking, R.id.wish_rocking_loading_text).equals(failure));
		View loading = rocking.findViewById(R.id.wish_rocking_loading_layout);
		View progress = rocking.findViewById(R.id.wish_rocking_loading_progressbar);
		assertEquals(View.VISIBLE, loading.getVisibility());
		assertEquals(View.GONE, progress.getVisibility());
		// The failure text still shows at 1000 ms and is gone by 2600 ms, when the layout is reset
		// to its progress bar and loading text for the next try.
		frames(1000);
		assertEquals(View.VISIBLE, loading.getVisibility());
		frames(1600);
		assertEquals(View.GONE, loading.getVisibility());
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertEquals(rocking.getString(R.string.rocking_loading_text), text(rocking, R.id.wish_rocking_loading_text));
		assertEquals(View.GONE, rocking.findViewById(R.id.wish_rocking_include).getVisibility());
		// A second tap after the reset fails the same way, so the reset left the screen usable.
		tapLight(rocking);
		StubServerRule.waitFor(() -> text(rocking, R.id.wish_rocking_loading_text).equals(failure));
		// A key other than back is left to the default handling.
		assertFalse(rocking.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
	}
}
