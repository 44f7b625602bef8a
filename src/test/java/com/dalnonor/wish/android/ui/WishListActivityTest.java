/*
 * Drives the wish list screen against the StubServerRule server. Wishes are posted through
 * WishManager, WishListActivity is built with Robolectric, and pulls, swipes and direct scroll
 * callbacks act for the user. Rows are read from the PullToRefreshListView's inner list, skipping
 * its header and footer. One test follows refreshing, the offline cache and paging to the end. The
 * other opens rows in WishDetailActivity and checks that an expired wish leaves both the list and
 * the server.
 */
package com.dalnonor.wish.android.ui;

import static com.dalnonor.wish.StubServerRule.WISHES;
import static com.dalnonor.wish.StubServerRule.answer;
import static com.dalnonor.wish.StubServerRule.postWish;
import static com.dalnonor.wish.StubServerRule.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnonor.web.bean.WishBean;
import com.dalnonor.wish.StubServerRule;
import com.dalnonor.wish.android.R;
import com.dalnonor.wish.http.WishManager;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WishListActivityTest {
	@Rule
	public StubServerRule server = new StubServerRule();

	static ListView list(Activity activity) {
		// The pull-to-refresh widget wraps the real ListView; items and positions are read from
		// the inner one.
		return ((PullToRefreshListView) activity.findViewById(R.id.wish_list_listview)).getRefreshableView();
	}

	/** The contents of the rows shown (the list has a header and a footer row). */
	static List<String> rows(Activity activity) {
		ListView list = list(activity);
		List<String> rows = new ArrayList<>();
		// Positions 0 and getCount() - 1 are the header and footer, so only the wish rows between
		// them are read.
		for (int i = 1; i < list.getCount() - 1; i++) {
			rows.add(((WishBean) list.getItemAtPosition(i)).getContent());
		}
		return rows;
	}

	/**
	 * A vertical drag at x = 100: five moves 20 ms apart, released at 100 ms. The three idle
	 * seconds let any animation and posted work finish before the caller checks rows.
	 */
	private static void drag(Activity activity, float fromY, float toY) {
		View view = activity.findViewById(R.id.wish_list_listview);
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		for (int i = 1; i <= 5; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 5, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, toY, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	private static void pullDown(Activity activity) {
		// 300 density-independent pixels, converted to pixels with the display density, starting
		// near the top.
		drag(activity, 10, 10 + 300 * activity.getResources().getDisplayMetrics().density);
	}

	/** Swipes up until the last row shows, then waits for the page it loads. */
	private static void swipeToEnd(Activity activity) throws Exception {
		View progress = activity.findViewById(R.id.footer_progressbar);
		ListView list = list(activity);
		int count = list.getCount();
		// Stops once the count changes, the footer's progress bar shows, or the last position is
		// visible. The count check also covers a page that already arrived during the previous
		// drag.
		while (list.getCount() == count && progress.getVisibility() != View.VISIBLE && list.getLastVisiblePosition() < count - 1) {
			drag(activity, list.getHeight() * 0.9F, list.getHeight() * 0.1F);
		}
		// The progress bar hiding again marks the requested page as handled.
		StubServerRule.waitFor(() -> progress.getVisibility() != View.VISIBLE);
	}

	private static List<String> names(List<String> names, String prefix, int from, int to) {
		// Unlike comments() in the detail test, to is inclusive: names(list, "wish ", 44, 25)
		// appends 20 names, wish 44 down to wish 25. It appends to the given list and returns it,
		// so calls can be nested.
		for (int i = from; i >= to; i--) {
			names.add(prefix + i);
		}
		return names;
	}

	@Test
	public void listRefreshesAndPagesToTheEnd() throws Exception {
		signIn("user", null);
		WishManager wm = new WishManager(RuntimeEnvironment.getApplication());
		for (int i = 0; i < 45; i++) {
			postWish(wm, "wish " + i, null, null);
		}
		Activity first = Robolectric.buildActivity(WishListActivity.class).setup().get();
		// The first page holds the 20 newest of the 45 wishes.
		StubServerRule.waitFor(() -> rows(first).size() == 20);
		assertEquals(names(new ArrayList<>(), "wish ", 44, 25), rows(first));
		for (int i = 0; i < 5; i++) {
			postWish(wm, "new " + i, null, null);
		}
		pullDown(first);
		// The pull brings the five new wishes in on top, giving 25 rows.
		StubServerRule.waitFor(() -> rows(first).size() == 25);
		assertEquals("new 4", rows(first).get(0));

		// Started again offline: the cached page and the no-network bar; online again, a pull.
		ConnectivityManager cm = (ConnectivityManager) first.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity again = Robolectric.buildActivity(WishListActivity.class).setup().get();
		// Offline, the first 20 cached rows are shown: new 4 to new 0, then wish 44 to wish 30.
		List<String> expected = names(names(new ArrayList<>(), "new ", 4, 0), "wish ", 44, 30);
		assertEquals(expected, rows(again));
		assertEquals(View.VISIBLE, again.findViewById(R.id.wish_list_net_work_layout).getVisibility());
		shadowOf(cm).setActiveNetworkInfo(online);
		postWish(wm, "new 5", null, null);
		pullDown(again);
		// The pull adds only new 5 on top of the 20 rows, giving 21.
		StubServerRule.waitFor(() -> rows(again).size() == 21);
		assertEquals(View.GONE, again.findViewById(R.id.wish_list_net_work_layout).getVisibility());

		// The last row shows: the five cached rows after these show at once, then make way for
		// the server's full page.
		PullToRefreshListView pull = (PullToRefreshListView) again.findViewById(R.id.wish_list_listview);
		ListView shown = list(again);
		// Calling the scroll listener directly, with every row visible and then the idle state,
		// acts as if the user had reached the last row.
		pull.onScroll(shown, 0, shown.getCount(), shown.getCount());
		pull.onScrollStateChanged(shown, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// 26 is the 21 rows plus the five cached wishes 29 to 25, shown before the server answers.
		assertEquals(26, rows(again).size());
		StubServerRule.waitFor(() -> again.findViewById(R.id.footer_progressbar).getVisibility() != View.VISIBLE);
		expected.add(0, "new 5");
		// After the server's page arrives, the rows run new 5, new 4 to new 0, then wish 44 down
		// to wish 10: 41 in all.
		names(expected, "wish ", 29, 10);
		assertEquals(expected, rows(again));
		TextView hint = (TextView) again.findViewById(R.id.footer_hint_textview);
		assertEquals(View.GONE, hint.getVisibility());
		// The last swipe brings wish 9 to wish 0 and the end-of-list hint.
		swipeToEnd(again);
		assertEquals(names(expected, "wish ", 9, 0), rows(again));
		assertEquals(View.VISIBLE, hint.getVisibility());
		assertEquals(again.getString(R.string.roll_loading_complete), hint.getText().toString());
	}

	/** Opens the row's wish in the detail screen and goes back from it to the list. */
	private static void openAndComeBack(Activity activity, int row) {
		ListView list = list(activity);
		// row + 1 skips the header. Subtracting the first visible position turns that list
		// position into a child index.
		list.performItemClick(list.getChildAt(row + 1 - list.getFirstVisiblePosition()), row + 1, row + 1);
		Intent opened = shadowOf(activity).getNextStartedActivityForResult().intent;
		Activity detail = Robolectric.buildActivity(WishDetailActivity.class, opened).setup().get();
		detail.findViewById(R.id.wish_details_bc_button).performClick();
		// The detail screen's result is delivered to the list, as the framework would do on
		// return.
		shadowOf(activity).receiveResult(opened, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
	}

	@Test
	public void expiredWishIsAnimatedOutAndRemoved() throws Exception {
		signIn("user", null);
		WishManager wm = new WishManager(RuntimeEnvironment.getApplication());
		WishBean live = postWish(wm, "live", null, null);
		// A shelf of 1 ms, so this wish has expired by the time the list shows it; live passes
		// null instead.
		WishBean expired = postWish(wm, "expired", 1L, null);
		Activity activity = Robolectric.buildActivity(WishListActivity.class).setup().get();
		StubServerRule.waitFor(() -> rows(activity).size() == 2);
		// The newest post is listed first.
		assertEquals(List.of("expired", "live"), rows(activity));

		// Coming back from the live wish leaves both rows in place.
		openAndComeBack(activity, 1);
		assertEquals(List.of("expired", "live"), rows(activity));

		openAndComeBack(activity, 0);
		// Back from the expired wish, its row, the first data row, is animating but still counted.
		assertNotNull(list(activity).getChildAt(1 - list(activity).getFirstVisiblePosition()).getAnimation());
		assertEquals(2, rows(activity).size());
		// After one second of main-looper time, the row has left the list.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(List.of("live"), rows(activity));
		// Polls the server's first page up to 50 times, 20 ms apart, until the expired wish is no
		// longer in it.
		for (int i = 0; i < 50 && answer(WISHES, h -> wm.listWish(0, 20, false, h)).getData().contains(expired); i++) {
			Thread.sleep(20);
		}
		assertEquals(List.of(live), answer(WISHES, h -> wm.listWish(0, 20, false, h)).getData());
	}
}
