/*
 * Exercises the wish detail screen against the StubServerRule server. Each test signs a user in,
 * posts a wish and its comments through WishManager, and opens WishDetailActivity with that wish
 * in the intent. It then drives touches, clicks and activity results through Robolectric. Server
 * results arrive on other threads, so checks wait through StubServerRule.waitFor, while work
 * posted to the UI runs by idling the main looper. The tests cover comment paging and the offline
 * cache, the like button, commenting with a camera photo, and browsing the wish's photos.
 */
package com.dalnonor.wish.android.ui;

import static com.dalnonor.wish.StubServerRule.COMMENT;
import static com.dalnonor.wish.StubServerRule.COMMENTS;
import static com.dalnonor.wish.StubServerRule.WISH;
import static com.dalnonor.wish.StubServerRule.answer;
import static com.dalnonor.wish.StubServerRule.photoFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnonor.web.bean.CommentBean;
import com.dalnonor.web.bean.PhotoBean;
import com.dalnonor.web.bean.WishBean;
import com.dalnonor.wish.StubMediaProvider;
import com.dalnonor.wish.StubServerRule;
import com.dalnonor.wish.android.R;
import com.dalnonor.wish.cache.CacheManager;
import com.dalnonor.wish.http.WishManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WishDetailActivityTest {
	/**
	 * Declared as a JUnit rule, so it is set up before and torn down after every test method.
	 */
	@Rule
	public StubServerRule server = new StubServerRule();

	private final Application app = RuntimeEnvironment.getApplication();

	/** Registers a new user as the app's signed-in one, as RegisterActivity does. */
	private static void signIn(String nickname) throws Exception {
		// The nanoTime suffix makes the second argument differ between calls, so two sign-ins in
		// one test, such as otto then vera, get different values.
		StubServerRule.signIn(nickname, "46010" + System.nanoTime());
	}

	/** The signed-in user posts a wish and comments c0, c1, ...; it is cached as the list caches its rows. */
	private WishBean postWish(int comments, List<File> photos) throws Exception {
		WishManager wm = new WishManager(app);
		WishBean wish = StubServerRule.postWish(wm, "a wish", 86400000L, photos);
		// Comments are posted one after another through answer, so c0 is the oldest and, when 45
		// are asked for, c44 the newest.
		for (int i = 0; i < comments; i++) {
			// n is copied because the lambda may only capture an effectively final variable, and i
			// changes.
			int n = i;
			answer(COMMENT, h -> wm.postComment("c" + n, wish.getId(), null, h));
		}
		// The bean returned by postWish does not yet count the comments posted afterwards. Setting
		// the count before caching makes the cached copy match, for example 45 for the header
		// check.
		wish.setCommentCount((long) comments);
		wm.setWishBean(wish);
		return wish;
	}

	private WishDetailActivity open(WishBean wish) {
		// The wish travels under the key tran_wish_bean, the same key the back button later uses
		// for its result.
		Intent intent = new Intent(app, WishDetailActivity.class).putExtra("tran_wish_bean", wish);
		// setup() takes the activity through create, start and resume, so its views exist and are
		// laid out when this returns.
		return Robolectric.buildActivity(WishDetailActivity.class, intent).setup().get();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The list less its header and footer. */
	private static List<String> shown(ListView list) {
		List<String> contents = new ArrayList<>();
		// Starting at 1 and stopping before getCount() - 1 skips the header and footer rows. With
		// 20 comments loaded, getCount() is 22 and positions 1 to 20 are read.
		for (int i = 1; i < list.getCount() - 1; i++) {
			contents.add(((CommentBean) list.getItemAtPosition(i)).getContent());
		}
		return contents;
	}

	/** The given comments, then c(from) down to c(to + 1). */
	private static List<String> comments(int from, int to, String... first) {
		List<String> contents = new ArrayList<>(List.of(first));
		// to is exclusive: comments(44, 24) gives c44 down to c25, twenty items, and comments(44,
		// -1) gives all 45.
		for (int i = from; i > to; i--) {
			contents.add("c" + i);
		}
		return contents;
	}

	/**
	 * Builds a gesture by hand: a down, five moves each a further fifth of (dx, dy) and 30 ms
	 * apart, then an up at 180 ms. The idle second lets scrolling and any callbacks it posts run
	 * on the main looper.
	 */
	private static void drag(View v, float x, float y, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, MotionEvent.ACTION_MOVE, x + dx * i / 5, y + dy * i / 5, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 180, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** At the last comment, a drag up: the user reaches the end of the list. */
	private static void dragToEnd(ListView list) {
		// getCount() - 2 is the last comment, because the footer takes the last position.
		list.setSelection(list.getCount() - 2);
		// Lets the new selection be laid out before the drag starts from it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Drags 200 pixels upward from 80% of the list's height, as a user pushing past the last
		// row would.
		drag(list, list.getWidth() / 2F, list.getHeight() * 0.8F, 0, -200);
	}

	@Test
	public void showsTheWishAndPagesItsComments() throws Exception {
		signIn("dora");
		WishBean wish = postWish(45, List.of(photoFile(640, 480), photoFile(480, 640)));
		WishDetailActivity a = open(wish);
		View root = a.getWindow().getDecorView();
		ListView list = (ListView) a.findViewById(R.id.wish_details_listview);
		// 22 is the header, the first page of 20 comments and the footer.
		StubServerRule.waitFor(() -> list.getCount() == 22);
		assertEquals(comments(44, 24), shown(list));
		assertEquals("dora", text(root, R.id.wishdetails_name));
		assertEquals("23小时", text(root, R.id.details_expired_time));
		assertEquals("刚刚", text(root, R.id.details_comment_time));
		assertEquals("45条评论", text(root, R.id.details_comment_count));
		assertEquals(2, ((GridView) a.findViewById(R.id.wishdetails_gridview)).getCount());
		assertEquals(View.GONE, a.findViewById(R.id.wishdetails_first_photos).getVisibility());

		// A drag to the end loads the next page; a short page, then an empty one, ends it.
		dragToEnd(list);
		// Each full page adds 20 rows, so there are 42 after the second page. The third page holds
		// only the last 5 comments, giving 47, and a further drag finds nothing more.
		StubServerRule.waitFor(() -> list.getCount() == 42);
		dragToEnd(list);
		StubServerRule.waitFor(() -> list.getCount() == 47);
		assertEquals(comments(44, -1), shown(list));
		TextView footer = (TextView) list.findViewById(R.id.footer_hint_textview);
		dragToEnd(list);
		// The footer only becomes visible once the empty page has been handled, so its visibility
		// is what the test waits on.
		StubServerRule.waitFor(() -> footer.getVisibility() == View.VISIBLE);
		assertEquals("已经到底了", footer.getText().toString());

		// Opened again without network: the cached comments at once; a refresh keeps them.
		answer(COMMENT, h -> new WishManager(app).postComment("new", wish.getId(), null, h));
		// A newer comment is posted on the server first, so a later refresh can be told apart from
		// the cache by a "new" row on top. The active network info is kept for restoring; setting
		// it to null makes the app see no network.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		WishDetailActivity again = open(wish);
		ListView list2 = (ListView) again.findViewById(R.id.wish_details_listview);
		// No wait is needed here: the cached first page is already shown after setup.
		assertEquals(comments(44, 24), shown(list2));
		again.findViewById(R.id.wishdetails_refresh).performClick();
		assertEquals(comments(44, 24), shown(list2));
		// With network a refresh brings the server's page; paging goes on from the cache and the server.
		shadowOf(cm).setActiveNetworkInfo(network);
		again.findViewById(R.id.wishdetails_refresh).performClick();
		StubServerRule.waitFor(() -> "new".equals(((CommentBean) list2.getItemAtPosition(1)).getContent()));
		// The server's first page now starts with "new", which pushes c25 out of it. comments(44,
		// 25, "new") is "new" followed by c44 down to c26, twenty items.
		assertEquals(comments(44, 25, "new"), shown(list2));
		dragToEnd(list2);
		StubServerRule.waitFor(() -> list2.getCount() >= 42);
		// The next page adds 20 more, giving "new" and then c44 down to c6, forty comments in all.
		assertEquals(comments(44, 5, "new"), shown(list2));
	}

	@Test
	public void likesOnceAndAFailedLikeRestoresTheButton() throws Exception {
		signIn("otto");
		WishManager otto = new WishManager(app);
		// Both wishes belong to otto, so vera, who is signed in next, likes someone else's wish.
		WishBean wish = postWish(0, null), gone = postWish(0, null);
		signIn("vera");
		WishDetailActivity a = open(wish);
		TextView support = (TextView) a.findViewById(R.id.wish_details_support);
		int pressed = a.getResources().getColor(R.color.wishDetails_support_color);
		// The button changes at once, before any server answer: the count reads 1, the pressed
		// colour is used, and it stops taking clicks.
		support.performClick();
		assertEquals("1", support.getText().toString());
		assertEquals(pressed, support.getCurrentTextColor());
		assertFalse(support.isClickable());
		// Waits until the cached bean is marked liked before going on.
		StubServerRule.waitFor(() -> CacheManager.getInstance(app).getWishBean(wish.getId()).isLiked());
		// A second click on the disabled button. The server's like count staying at 1 shows that
		// no second like was recorded.
		support.performClick();
		WishBean seen = answer(WISH, h -> new WishManager(app).getWish(wish.getId(), h)).getData();
		assertTrue(seen.isLiked());
		assertEquals(1, seen.getLikeCount());
		// Opened again from the list's old copy: the server's wish shows liked.
		TextView again = (TextView) open(wish).findViewById(R.id.wish_details_support);
		// The intent carries the unliked bean from postWish, so the test must wait for the liked
		// state to arrive.
		StubServerRule.waitFor(() -> "1".equals(again.getText().toString()));
		assertEquals(pressed, again.getCurrentTextColor());
		assertFalse(again.isClickable());

		// The owner removed this one: the like fails and the button comes back as it was.
		answer(WISH, h -> otto.remove(gone.getId(), h));
		// otto has removed gone on the server, but vera's intent still carries it.
		TextView failing = (TextView) open(gone).findViewById(R.id.wish_details_support);
		failing.performClick();
		// The button turning clickable again marks the end of the failed request. The count is
		// then back to 0 and the colour back to white.
		StubServerRule.waitFor(failing::isClickable);
		assertEquals("0", failing.getText().toString());
		assertEquals(Color.WHITE, failing.getCurrentTextColor());
	}

	/**
	 * Native graphics mode lets Robolectric really encode and decode bitmaps, so the JPEG written
	 * for the camera result is a real image.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void commentsWithAPhotoFromTheCamera() throws Exception {
		signIn("otto");
		WishManager otto = new WishManager(app);
		WishBean wish = postWish(0, null);
		// otto comments first, so the header reads one comment before vera adds hers.
		answer(COMMENT, h -> otto.postComment("first", wish.getId(), null, h));
		signIn("vera");
		WishDetailActivity a = open(wish);
		View root = a.getWindow().getDecorView();
		StubServerRule.waitFor(() -> "1条评论".equals(text(root, R.id.details_comment_count)));
		a.findViewById(R.id.wish_details_comment).performClick();
		// The comment screen is started for a result. The same intent is used later to hand that
		// result back.
		Intent toComment = shadowOf(a).getNextStartedActivityForResult().intent;
		CommentActivity c = Robolectric.buildActivity(CommentActivity.class, toComment).setup().get();

		// Publishing with no text yet only shows the tip_publish_null toast.
		c.findViewById(R.id.wish_comment_to_publis).performClick();
		assertEquals(c.getString(R.string.tip_publish_null), ShadowToast.getTextOfLatestToast());
		((TextView) c.findViewById(R.id.wrinting_comment_content)).setText("hello");
		StubMediaProvider.install();
		GridView photos = (GridView) c.findViewById(R.id.comment_gridview);
		// A gallery picture with no local file is not added.
		StubMediaProvider.picture = null;
		// Clicking the grid's single cell opens a popup window with the two picture sources.
		photos.performItemClick(photos.getChildAt(0), 0, 0);
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.publish_photograph).performClick();
		// The publish_photograph choice is answered like a gallery pick, with a media-store image
		// URI for which StubMediaProvider has no picture.
		shadowOf(c).receiveResult(shadowOf(c).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));
		assertEquals(c.getString(R.string.tip_file_not_found), ShadowToast.getTextOfLatestToast());
		// Still one cell: the failed pick added nothing.
		assertEquals(1, photos.getAdapter().getCount());
		photos.performItemClick(photos.getChildAt(0), 0, 0);
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.publish_photoalbum).performClick();
		// The publish_photoalbum choice starts an intent carrying EXTRA_OUTPUT. The test writes an
		// 800 by 600 black JPEG at that path, as a camera would, and returns RESULT_OK with no
		// data intent.
		Intent camera = shadowOf(c).getNextStartedActivityForResult().intent;
		StubMediaProvider.writeJpeg(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), 800, 600, Color.BLACK);
		shadowOf(c).receiveResult(camera, Activity.RESULT_OK, null);
		// Publishing with text and one photo finishes the comment screen once the server has
		// answered.
		c.findViewById(R.id.wish_comment_to_publis).performClick();
		StubServerRule.waitFor(c::isFinishing);

		// Back on the detail: the new comment on top, the count raised; back hands the wish on.
		shadowOf(a).receiveResult(toComment, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		// The comment screen's result code and intent are passed to the detail screen, as the
		// framework would do on return.
		ListView list = (ListView) a.findViewById(R.id.wish_details_listview);
		// Idling runs the list update, so the new row is laid out before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Child 1 is the newest comment, right after the header.
		View row = list.getChildAt(1);
		assertEquals("vera: hello", text(row, R.id.details_conmment_info));
		assertEquals("刚刚", text(row, R.id.details_comment_publish_time));
		assertEquals(1, ((GridView) row.findViewById(R.id.details_conment_gridview)).getCount());
		assertEquals("2条评论", text(root, R.id.details_comment_count));
		// Back sets a result that carries the updated wish under tran_wish_bean, with its comment
		// count now 2.
		a.findViewById(R.id.wish_details_bc_button).performClick();
		assertEquals(2, ((WishBean) shadowOf(a).getResultIntent().getSerializableExtra("tran_wish_bean")).getCommentCount());
		// Read back from the server as otto: the newest comment holds vera's text and its single
		// photo.
		CommentBean sent = answer(COMMENTS, h -> otto.listComment(wish.getId(), 0, 20, false, h)).getData().get(0);
		assertEquals("hello", sent.getContent());
		assertEquals(1, sent.getPhotos().size());
	}

	@Test
	public void browsesTheWishPhotosFromTheServer() throws Exception {
		signIn("paul");
		WishBean wish = postWish(0, List.of(photoFile(640, 480), photoFile(480, 640)));
		WishDetailActivity a = open(wish);
		GridView grid = (GridView) a.findViewById(R.id.wishdetails_gridview);
		// Clicking the second cell, position 1, opens the browser at that photo, so it reads 2 /
		// 2.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		View root = Robolectric.buildActivity(PictureBrowsingActivity.class, shadowOf(a).getNextStartedActivity())
				.setup().get().getWindow().getDecorView();
		assertEquals("2 / 2", text(root, R.id.picture_browsing_photo_selected) + " / " + text(root, R.id.picture_browsing_photo_count));
		ViewPager pager = (ViewPager) root.findViewById(R.id.picture_browsing_viewpager);
		// A rightward drag over 60% of the width, starting at 20%, goes back one page, to photo 1.
		drag(pager, pager.getWidth() * 0.2F, pager.getHeight() / 2F, pager.getWidth() * 0.6F, 0);
		assertEquals("1", text(root, R.id.picture_browsing_photo_selected));

		// The first photo from the server once the loader ran: its shape, not the square failure image.
		View first = pager.getChildAt(0).getLeft() == 0 ? pager.getChildAt(0) : pager.getChildAt(1);
		// The pager keeps neighbouring pages as children too. The child whose left edge is 0 is
		// the page now shown.
		ImageView photo = (ImageView) first.findViewById(R.id.image);
		StubServerRule.waitFor(() -> photo.getDrawable() instanceof BitmapDrawable);
		Bitmap loaded = ((BitmapDrawable) photo.getDrawable()).getBitmap();
		// No toast was shown during the load.
		assertNull(ShadowToast.getTextOfLatestToast());
		PhotoBean sent = wish.getPhotos().get(0);
		// Only the orientation is compared. The first photo was sent at 640 by 480, so the loaded
		// bitmap must also be wider than it is high.
		assertEquals(sent.getWidth() > sent.getHeight(), loaded.getWidth() > loaded.getHeight());
	}
}
