/*
 * Drives the publish flow under Robolectric: the list's add panel starts a camera or gallery pick,
 * the list hands the photo to PublishActivity, and PublishActivity's result is fed back to the
 * list, whose new top row and the server's stored wish are then checked. Each started screen is
 * built by hand from the intent the previous screen recorded, usually after passing it through a
 * parcel, and results are handed back with receiveResult, so the order of these calls follows how
 * screens hand over to each other. StubMediaProvider answers the gallery, and setting its picture
 * field to null makes a content URI resolve to no local file. The second test covers the photo
 * preview's delete dialog and how the remaining photos come back to the grid; the third covers the
 * empty-content toast, the back confirmation and the offline toast.
 */
package com.dalnonor.wish.android.ui;

import static com.dalnonor.wish.StubMediaProvider.writeJpeg;
import static com.dalnonor.wish.StubServerRule.answerBody;
import static com.dalnonor.wish.StubServerRule.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dalnonor.web.bean.WishBean;
import com.dalnonor.wish.StubMediaProvider;
import com.dalnonor.wish.StubServerRule;
import com.dalnonor.wish.android.R;
import com.dalnonor.wish.app.WishConfig;
import com.dalnonor.wish.http.WishManager;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** Publishing a wish from the list's panel, the photo preview's delete, and the empty, back and offline cases. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PublishActivityTest {
	/**
	 * Declared as a JUnit rule, so it wraps every test method here, and the static StubServerRule
	 * calls in the tests run inside that scope.
	 */
	@Rule
	public StubServerRule server = new StubServerRule();

	/**
	 * The application context, used for strings and for the cache directory the test photos are
	 * written into.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Writes a black JPEG of the given size into the app's cache directory and returns its
	 * absolute path, which a test passes as a photo file or gives to StubMediaProvider.
	 */
	private String jpeg(String name, int width, int height) throws Exception {
		String path = new File(app.getCacheDir(), name).getAbsolutePath();
		writeJpeg(path, width, height, Color.BLACK);
		return path;
	}

	/** The intent as the started activity gets it: through a parcel, as the system hands it over. */
	private static Intent delivered(Intent intent) {
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		// Rewinding is needed because writeToParcel leaves the position at the end; without it
		// createFromParcel would read past the written data.
		parcel.setDataPosition(0);
		return Intent.CREATOR.createFromParcel(parcel);
	}

	/**
	 * Searches from the decor view, so a view anywhere in the window is found.
	 */
	private static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	private static String text(View root, int id) {
		// The cast means an id of a view that is not a TextView throws ClassCastException instead
		// of failing an assertion.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Sends both halves of the key press, because the framework's back handling tracks the down
	 * and acts on the up.
	 */
	private static void pressBack(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * The gallery dead end is checked first, then a camera photo is taken, published and traced
	 * into the list row, the local cache and the server.
	 */
	@Test
	public void cameraPhotoAndTextArePublishedToTheTopOfTheList() throws Exception {
		// Sign-in comes before the list is built, because the list and the publish request run as
		// this user and the row later shows its nickname.
		signIn("publisher8", "job8-publisher");
		StubMediaProvider.install();

		Activity list = Robolectric.buildActivity(WishListActivity.class).setup().get();
		// A gallery picture with no local file opens no publishing.
		StubMediaProvider.picture = null;
		// The add button opens the panel, and list_photograph on it starts a gallery pick whose
		// answer is a content URI that resolves to no file.
		list.findViewById(R.id.wish_list_add_comment).performClick();
		list.findViewById(R.id.list_photograph).performClick();
		shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		assertEquals(app.getString(R.string.tip_file_not_found), ShadowToast.getTextOfLatestToast());
		// Null shows the failed pick started nothing, so the next getNextStartedActivityForResult
		// returns the camera intent and not a leftover.
		assertNull(shadowOf(list).getNextStartedActivityForResult());

		list.findViewById(R.id.wish_list_add_comment).performClick();
		list.findViewById(R.id.list_photoalbum).performClick();
		Intent camera = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The test plays the camera and writes the picture to the file URI the list asked for,
		// because RESULT_OK comes back with a null intent and that path is the only place the
		// photo can be found.
		writeJpeg(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), 1080, 1920, Color.BLACK);
		shadowOf(list).receiveResult(camera, Activity.RESULT_OK, null);

		// The list answers the camera result by starting PublishActivity; this intent is kept so
		// the publish result can be routed back to the list under the same request.
		Intent toPublish = shadowOf(list).getNextStartedActivityForResult().intent;
		Activity publish = Robolectric.buildActivity(PublishActivity.class, delivered(toPublish)).setup().get();
		GridView grid = (GridView) publish.findViewById(R.id.gridview);
		assertEquals(2, grid.getAdapter().getCount()); // the photo, then the add tile
		((EditText) publish.findViewById(R.id.wrintingwish_content)).setText("a wish with a photo");
		// Picks the 24-hour shelf, which the server later reports as 86400000 ms (24 x 60 x 60 x
		// 1000).
		publish.findViewById(R.id.wrintingwish_24hour).performClick();
		publish.findViewById(R.id.wish_publis_to_publis).performClick();
		// Publishing runs in the background; waiting until the activity is finishing makes the
		// assertions below run only after the request has ended.
		StubServerRule.waitFor(publish::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(publish).getResultCode());
		// The result goes back to the list through a parcel, and idling the main looper then lets
		// the list handle it and rebuild its rows before they are read.
		shadowOf(list).receiveResult(toPublish, Activity.RESULT_OK, delivered(shadowOf(publish).getResultIntent()));
		shadowOf(Looper.getMainLooper()).idle();

		ListView rows = ((PullToRefreshListView) list.findViewById(R.id.wish_list_listview)).getRefreshableView();
		// Position 1 is where the new wish is expected, and the same index is used for getItem
		// below, so the drawn row and the cached wish are compared at one place.
		View top = rows.getAdapter().getView(1, null, rows);
		assertEquals("publisher8", text(top, R.id.wishlist_name));
		assertEquals("a wish with a photo", text(top, R.id.wishlist_info));
		// A new wish has no comments, so the count reads 0 followed by the unit string.
		assertEquals("0" + list.getString(R.string.details_comment_unit), text(top, R.id.wishlist_comment_count));
		// The row counts down from the server time the list's first answer brought, and the looper
		// takes that answer in only after the list's first drawing: 23 hours, or a day just after posting.
		assertTrue(text(top, R.id.wishlist_expired_time).matches("23小时|1天"));
		ImageView icon = (ImageView) top.findViewById(R.id.icon_list_expired_time);
		// getCreatedFromResId tells which drawable resource the icon was set from, since drawables
		// can't be compared directly.
		assertEquals(R.drawable.list_expired_time, shadowOf(icon.getDrawable()).getCreatedFromResId());
		ImageView photo = (ImageView) top.findViewById(R.id.wishlist_first_photos);
		assertEquals(View.VISIBLE, photo.getVisibility());
		// One photo is shown in the single large image view, and the grid for several photos stays
		// hidden.
		assertEquals(View.GONE, top.findViewById(R.id.wishlist_gridview).getVisibility());
		// Portrait: the narrower of the two sizes.
		assertEquals(Math.round(120 * list.getResources().getDisplayMetrics().density), photo.getLayoutParams().width);
		photo.performClick();
		Intent browse = shadowOf(list).getNextStartedActivity();
		assertEquals(PictureBrowsingActivity.class.getName(), browse.getComponent().getClassName());
		// The default of -1 makes a missing extra fail the check; 0 is the only photo.
		assertEquals(0, browse.getIntExtra("mCurrentIndex", -1));

		// The app cached the wish; the server has it with its photo, scaled to 540 x 960.
		WishManager wm = new WishManager(app);
		WishBean posted = (WishBean) rows.getAdapter().getItem(1);
		// The list's item equals the first cached wish, so publishing also wrote the wish into the
		// local cache.
		assertEquals(posted, wm.listCachedWish(0, 1).get(0));
		// The user's own wishes are fetched from the server, and the first entry of the data array
		// is the one just posted, as it is this user's only wish.
		JSONObject stored = JSON.parseObject(answerBody(h -> wm.listMyWish(0, 10, h))).getJSONArray("data").getJSONObject(0);
		assertEquals("a wish with a photo", stored.getString("content"));
		assertEquals(86400000L, stored.getLongValue("shelf"));
		JSONObject uploaded = stored.getJSONArray("photos").getJSONObject(0);
		// The 1080 x 1920 camera picture is stored as 540 x 960, each side halved, so the aspect
		// ratio is kept.
		assertEquals(540, uploaded.getIntValue("width"));
		assertEquals(960, uploaded.getIntValue("height"));
		// The photo's fileUrl is appended to PHOTO_URL and fetched; a 200 shows the uploaded file
		// is served, not only listed.
		HttpURLConnection served = (HttpURLConnection) new URL(WishConfig.PHOTO_URL + uploaded.getString("fileUrl")).openConnection();
		assertEquals(200, served.getResponseCode());
		served.disconnect();
	}

	/**
	 * PublishActivity is started directly with one photo in the photo_name extra, so its grid
	 * starts with that photo and the add tile.
	 */
	@Test
	public void previewDeletesTheShownPhotoAfterConfirming() throws Exception {
		StubMediaProvider.install();
		Intent start = new Intent(app, PublishActivity.class).putExtra("photo_name", jpeg("first.jpg", 540, 960));
		Activity publish = Robolectric.buildActivity(PublishActivity.class, start).setup().get();
		GridView grid = (GridView) publish.findViewById(R.id.gridview);

		// A gallery picture with no local file is not added.
		StubMediaProvider.picture = null;
		// With one photo shown, position 1 is the add tile, and its popup is found through the
		// application's shadow as the latest popup window.
		grid.performItemClick(null, 1, 1);
		shadowOf((android.app.Application) app).getLatestPopupWindow().getContentView()
				.findViewById(R.id.publish_photograph).performClick();
		shadowOf(publish).receiveResult(shadowOf(publish).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		assertEquals(app.getString(R.string.tip_file_not_found), ShadowToast.getTextOfLatestToast());
		// Still two entries, so the failed pick added nothing to the grid.
		assertEquals(2, grid.getAdapter().getCount());

		// The add tile -> the popup -> the gallery answers a picture: two photos, no tile.
		grid.performItemClick(null, 1, 1);
		shadowOf((android.app.Application) app).getLatestPopupWindow().getContentView()
				.findViewById(R.id.publish_photograph).performClick();
		Intent gallery = shadowOf(publish).getNextStartedActivityForResult().intent;
		// The picture is set only after the gallery intent was taken, because the provider is read
		// when the result is handled.
		StubMediaProvider.picture = jpeg("second.jpg", 960, 540);
		shadowOf(publish).receiveResult(gallery, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/2")));
		// Two entries now mean two photos, and getItem(1) returning the second path, not a tile,
		// confirms the tile was replaced.
		assertEquals(2, grid.getAdapter().getCount());
		String second = (String) grid.getAdapter().getItem(1);
		assertTrue(second.endsWith("second.jpg"));

		// With no tile left, position 1 is the second photo, and tapping a photo starts the
		// preview for a result instead of opening the popup.
		grid.performItemClick(null, 1, 1);
		Intent preview = shadowOf(publish).getNextStartedActivityForResult().intent;
		Activity switcher = Robolectric.buildActivity(PhotoSwitcherActivity.class, delivered(preview)).setup().get();
		// Selected and count are joined so one check covers both: the preview opens on the tapped
		// photo, the second of two.
		assertEquals("2/2", text(switcher, R.id.publish_check_photo_selected) + "/" + text(switcher, R.id.publish_check_photo_count));
		((android.support.v4.view.ViewPager) switcher.findViewById(R.id.photosdetail_viewpager)).setCurrentItem(0);
		// The selected number is one-based, so page 0 shows 1.
		assertEquals("1", text(switcher, R.id.publish_check_photo_selected));

		// Delete asks first; the latest dialog's title is checked before it is confirmed.
		switcher.findViewById(R.id.publish_check_delete).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals(switcher.getString(R.string.photo_dialog_title), text(confirm.getWindow().getDecorView(), R.id.dialog_confirm_title));
		confirm.findViewById(R.id.dialog_btn_confirm).performClick();
		assertFalse(confirm.isShowing());
		// Deleting the first page leaves one page, shown as 1/1.
		assertEquals("1/1", text(switcher, R.id.publish_check_photo_selected) + "/" + text(switcher, R.id.publish_check_photo_count));

		switcher.findViewById(R.id.publish_check_to_back).performClick();
		assertTrue(switcher.isFinishing());
		// The switcher's result carries the remaining photo list, and the grid is rebuilt from it.
		shadowOf(publish).receiveResult(preview, shadowOf(switcher).getResultCode(), delivered(shadowOf(switcher).getResultIntent()));
		assertEquals(2, grid.getAdapter().getCount()); // the second photo, then the add tile again
		// The second photo moves to position 0, and the add tile comes back because only one photo
		// remains.
		assertEquals(second, grid.getAdapter().getItem(0));

		// A photo file gone from the disk keeps its page: deleting the page after it deletes that photo.
		String third = jpeg("third.jpg", 540, 960);
		// Built directly with two paths and current_item 1, so the switcher opens on the last
		// page.
		Intent twoPhotos = new Intent(app, PhotoSwitcherActivity.class)
				.putStringArrayListExtra("photo_files", new ArrayList<>(List.of(second, third)))
				.putExtra("current_item", 1);
		// The first file is deleted before the switcher is built, yet the count still reads 2/2,
		// so a missing file keeps its page.
		new File(second).delete();
		Activity gone = Robolectric.buildActivity(PhotoSwitcherActivity.class, twoPhotos).setup().get();
		assertEquals("2/2", text(gone, R.id.publish_check_photo_selected) + "/" + text(gone, R.id.publish_check_photo_count));
		gone.findViewById(R.id.publish_check_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_confirm).performClick();
		// The deleted page was index 1, the third photo, and the result still lists the second
		// path although its file is gone.
		assertEquals(List.of(second), shadowOf(gone).getResultIntent().getStringArrayListExtra("photo_files"));
	}

	/**
	 * Checks the guards before sending: nothing to publish, unsaved content on back, and no active
	 * network.
	 */
	@Test
	public void nothingToSendBackWithContentAndNoNetwork() throws Exception {
		// Built with no extras, so there is no photo and the content is empty.
		Activity publish = Robolectric.buildActivity(PublishActivity.class).setup().get();
		publish.findViewById(R.id.wish_publis_to_publis).performClick();
		// Idling first means a toast posted to the looper, not only one shown at once, is seen.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(publish.getString(R.string.tip_publish_null), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog()); // no request: its loading dialog never showed

		((EditText) publish.findViewById(R.id.wrintingwish_content)).setText("half a wish");
		// With text typed, back opens a confirm dialog and leaves the screen open.
		pressBack(publish);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals(publish.getString(R.string.publish_dialog_title), text(confirm.getWindow().getDecorView(), R.id.dialog_confirm_title));
		assertFalse(publish.isFinishing());
		// Cancel closes only the dialog and keeps the typed text on screen.
		confirm.findViewById(R.id.dialog_btn_cancel).performClick();
		assertFalse(confirm.isShowing());
		assertFalse(publish.isFinishing());

		// A null active network makes the connectivity check fail; the typed content keeps the
		// empty-content guard from answering first.
		shadowOf((ConnectivityManager) publish.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		publish.findViewById(R.id.wish_publis_to_publis).performClick();
		assertEquals(publish.getString(R.string.list_no_network), ShadowToast.getTextOfLatestToast());
		assertFalse(publish.isFinishing());

		pressBack(publish);
		// Confirming the back dialog drops the text and finishes the screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_confirm).performClick();
		assertTrue(publish.isFinishing());
	}
}
