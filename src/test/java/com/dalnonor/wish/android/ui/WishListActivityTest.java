package com.dalnonor.wish.android.ui;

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
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.dalnonor.web.bean.ActionResult;
import com.dalnonor.web.bean.UserBean;
import com.dalnonor.web.bean.WishBean;
import com.dalnonor.wish.StubServerRule;
import com.dalnonor.wish.android.R;
import com.dalnonor.wish.http.AccountManager;
import com.dalnonor.wish.http.WishManager;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;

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

	interface Call {
		void send(AsyncHttpResponseHandler handler) throws Exception;
	}

	static <T> T answer(TypeReference<ActionResult<T>> type, Call call) throws Exception {
		final String[] content = new String[1];
		call.send(new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String body) {
				content[0] = body;
			}
		});
		StubServerRule.waitFor(() -> content[0] != null);
		return JSON.parseObject(content[0], type).getData();
	}

	/** Registers a new user and signs the app in as that user, as registration does; returns the session. */
	static String signIn() throws Exception {
		AccountManager am = new AccountManager(RuntimeEnvironment.getApplication());
		final String[] content = new String[1];
		UserBean user = answer(new TypeReference<ActionResult<UserBean>>() {}, h -> am.register("user", null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String body) {
				content[0] = body;
				h.onSuccess(body);
			}
		}));
		String message = JSON.parseObject(content[0], ActionResult.class).getMessage();
		am.writeFirst(String.valueOf(user.getId()), message.substring(message.indexOf(':') + 1));
		return am.getSessionId();
	}

	static WishBean post(String content, Long shelf) throws Exception {
		WishManager wm = new WishManager(RuntimeEnvironment.getApplication());
		return answer(new TypeReference<ActionResult<WishBean>>() {}, h -> wm.postWish(content, null, null, null, false, null, shelf, null, h));
	}

	static List<WishBean> serverList() throws Exception {
		WishManager wm = new WishManager(RuntimeEnvironment.getApplication());
		return answer(new TypeReference<ActionResult<List<WishBean>>>() {}, h -> wm.listWish(0, 100, false, h));
	}

	static ListView list(Activity activity) {
		return ((PullToRefreshListView) activity.findViewById(R.id.wish_list_listview)).getRefreshableView();
	}

	/** The contents of the rows shown (the list has a header and a footer row). */
	static List<String> rows(Activity activity) {
		ListView list = list(activity);
		List<String> rows = new ArrayList<>();
		for (int i = 1; i < list.getCount() - 1; i++) {
			rows.add(((WishBean) list.getItemAtPosition(i)).getContent());
		}
		return rows;
	}

	private static void drag(View view, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2F;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
		for (int i = 1; i <= 5; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 5, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, toY, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	/** A pull down from the top of the list, then waits for the refresh to end. */
	private static void pullDown(Activity activity) throws Exception {
		View view = activity.findViewById(R.id.wish_list_listview);
		drag(view, 10, 10 + 300 * activity.getResources().getDisplayMetrics().density);
		Thread.sleep(100);
	}

	/** Swipes up until the last row shows, then waits for the page it loads. */
	private static void swipeToEnd(Activity activity) throws Exception {
		View view = activity.findViewById(R.id.wish_list_listview);
		View progress = activity.findViewById(R.id.footer_progressbar);
		ListView list = list(activity);
		int count = list.getCount();
		while (list.getCount() == count && progress.getVisibility() != View.VISIBLE
				&& list.getLastVisiblePosition() < count - 1) {
			drag(view, view.getHeight() * 0.9F, view.getHeight() * 0.1F);
		}
		StubServerRule.waitFor(() -> progress.getVisibility() != View.VISIBLE);
	}

	private static List<String> names(String prefix, int from, int to) {
		List<String> names = new ArrayList<>();
		for (int i = from; i >= to; i--) {
			names.add(prefix + i);
		}
		return names;
	}

	@Test
	public void listRefreshesAndPagesToTheEnd() throws Exception {
		signIn();
		for (int i = 0; i < 45; i++) {
			post("wish " + i, null);
		}
		Activity first = Robolectric.buildActivity(WishListActivity.class).setup().get();
		StubServerRule.waitFor(() -> rows(first).size() == 20);
		assertEquals(names("wish ", 44, 25), rows(first));
		for (int i = 0; i < 5; i++) {
			post("new " + i, null);
		}
		pullDown(first);
		StubServerRule.waitFor(() -> rows(first).size() == 25);
		assertEquals(names("new ", 4, 0), rows(first).subList(0, 5));

		// Started again offline: the cached page and the no-network bar.
		ConnectivityManager cm = (ConnectivityManager) first.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity again = Robolectric.buildActivity(WishListActivity.class).setup().get();
		List<String> cached = rows(again);
		assertEquals(20, cached.size());
		assertEquals(View.VISIBLE, again.findViewById(R.id.wish_list_net_work_layout).getVisibility());
		shadowOf(cm).setActiveNetworkInfo(online);
		pullDown(again);
		assertEquals(View.GONE, again.findViewById(R.id.wish_list_net_work_layout).getVisibility());

		// Five cached rows follow the first page; the server's full page takes their place.
		swipeToEnd(again);
		List<String> expected = names("new ", 4, 0);
		expected.addAll(names("wish ", 44, 10));
		assertEquals(expected, rows(again));
		TextView hint = (TextView) again.findViewById(R.id.footer_hint_textview);
		assertEquals(View.GONE, hint.getVisibility());
		swipeToEnd(again);
		expected.addAll(names("wish ", 9, 0));
		assertEquals(expected, rows(again));
		assertEquals(View.VISIBLE, hint.getVisibility());
		assertEquals(again.getString(R.string.roll_loading_complete), hint.getText().toString());
	}

	/** Opens the row's wish in the detail screen and goes back from it to the list. */
	static void openAndComeBack(Activity activity, int row) throws Exception {
		ListView list = list(activity);
		list.performItemClick(list.getChildAt(row + 1 - list.getFirstVisiblePosition()), row + 1, row + 1);
		Intent opened = shadowOf(activity).getNextStartedActivityForResult().intent;
		Activity detail = Robolectric.buildActivity(WishDetailActivity.class, opened).setup().get();
		detail.findViewById(R.id.wish_details_bc_button).performClick();
		shadowOf(activity).receiveResult(opened, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
	}

	@Test
	public void expiredWishIsAnimatedOutAndRemoved() throws Exception {
		signIn();
		WishBean live = post("live", null);
		WishBean expired = post("expired", 1L);
		Activity activity = Robolectric.buildActivity(WishListActivity.class).setup().get();
		StubServerRule.waitFor(() -> rows(activity).size() == 2);
		assertEquals(List.of("expired", "live"), rows(activity));

		openAndComeBack(activity, 1);
		assertEquals(List.of("expired", "live"), rows(activity));

		openAndComeBack(activity, 0);
		View row = list(activity).getChildAt(1 - list(activity).getFirstVisiblePosition());
		assertNotNull(row.getAnimation());
		assertEquals(2, rows(activity).size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(List.of("live"), rows(activity));
		long end = System.currentTimeMillis() + 5000;
		while (serverList().contains(expired) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals(List.of(live), serverList());
	}
}
