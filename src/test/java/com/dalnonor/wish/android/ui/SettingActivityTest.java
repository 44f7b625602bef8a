/*
 * Exercises the settings screen and the screens it opens against the stub server: the avatar set
 * by camera or gallery through the clipping screen, the nickname editor, feedback, terms, about
 * and the back button. Each test signs in with its own signIn helper, which also gives the user to
 * UserManager and to the application. Screens are started by tapping a row, built by hand from the
 * recorded intent, and their results handed back with receiveResult. Changes are read back from
 * the server with serverUser and from the local copies in the application and AccountManager, so
 * each is checked in all three places.
 */
package com.dalnonor.wish.android.ui;

import static com.dalnonor.wish.StubMediaProvider.writeJpeg;
import static com.dalnonor.wish.StubServerRule.USER;
import static com.dalnonor.wish.StubServerRule.answer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnonor.web.bean.UserBean;
import com.dalnonor.wish.StubMediaProvider;
import com.dalnonor.wish.StubServerRule;
import com.dalnonor.wish.android.R;
import com.dalnonor.wish.app.WishApplication;
import com.dalnonor.wish.http.AccountManager;
import com.dalnonor.wish.http.UserManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

/** Settings: avatar by gallery or camera through clipping, nickname, feedback, terms, about, back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingActivityTest {
	/**
	 * Declared as a JUnit rule, so it wraps each test method here.
	 */
	@Rule
	public StubServerRule server = new StubServerRule();

	/**
	 * Cast to WishApplication because the tests set and read the current user on it.
	 */
	private final WishApplication app = (WishApplication) RuntimeEnvironment.getApplication();

	/** The user as the server has it now. */
	private UserBean serverUser(long id) throws Exception {
		// Asks the server through UserManager.getUser, so checks see the server's copy and not the
		// one the app holds.
		return answer(USER, h -> new UserManager(app).getUser(id, h)).getData();
	}

	/** Registers a new user on the server and signs it in as RegisterActivity does. */
	private UserBean signIn(String nickname) throws Exception {
		// The second argument is built from the nickname, so each test's user gets its own value.
		UserBean user = StubServerRule.signIn(nickname, "imsi-" + nickname);
		new UserManager(app).setUserBean(user);
		app.setUser(user);
		return user;
	}

	private static boolean showsRed(ImageView view) {
		// Anything not backed by a bitmap counts as not red, so waiting on this check keeps
		// waiting until a bitmap is shown.
		if (!(view.getDrawable() instanceof BitmapDrawable)) {
			return false;
		}
		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		int centre = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
		// Only the centre pixel is tested, with wide margins, so JPEG noise and clipped edges
		// don't matter: the red camera picture passes and the blue gallery one does not.
		return Color.red(centre) > 200 && Color.green(centre) < 60 && Color.blue(centre) < 60;
	}

	/** Taps the head icon, then the popup's button. */
	private void choose(Activity settings, int button) {
		settings.findViewById(R.id.wish_setting_head_icon).performClick();
		// The popup is found through the application's shadow as the latest popup window.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(button).performClick();
	}

	/** Answers the clipping screen the settings started: save or cancel, its result handed back. */
	private static void clip(Activity settings, boolean save) {
		// Checks the started screen is the clipping one, builds it from that intent, taps save or
		// cancel, and returns whatever result code it set under the same intent.
		Intent started = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(ClippingActivity.class.getName(), started.getComponent().getClassName());
		Activity clipping = Robolectric.buildActivity(ClippingActivity.class, started).setup().get();
		clipping.findViewById(save ? R.id.button_save : R.id.button_cancle).performClick();
		shadowOf(settings).receiveResult(started, shadowOf(clipping).getResultCode(), shadowOf(clipping).getResultIntent());
	}

	/** Taps the settings row and builds the screen it started. */
	private static <T extends Activity> T open(Activity settings, int row, Class<T> screen) {
		// Taps the row, checks the next started intent names the expected screen, and builds that
		// screen from it.
		settings.findViewById(row).performClick();
		Intent started = shadowOf(settings).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(screen, started).setup().get();
	}

	/** Runs the main looper a while, for answers that should not come. */
	private static void settle() throws Exception {
		// The sleep gives a request running on another thread time to return before the following
		// checks read the state.
		Thread.sleep(300);
		StubServerRule.waitFor(() -> true);
	}

	@Test
	public void avatarIsClippedUploadedShownAndKept() throws Exception {
		UserBean user = signIn("avatar-user");
		Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		ImageView avatar = (ImageView) settings.findViewById(R.id.user_photo);
		assertEquals("avatar-user", ((TextView) settings.findViewById(R.id.setting_username)).getText().toString());
		StubMediaProvider.install();
		// The blue 400 x 300 picture is what the gallery returns once the provider's picture is
		// set to its path.
		writeJpeg(new File(app.getCacheDir(), "blue.jpg").getPath(), 400, 300, Color.BLUE);

		// A gallery picture with no local file: a toast, no clipping.
		StubMediaProvider.picture = null;
		choose(settings, R.id.publish_photograph);
		Intent noFile = shadowOf(settings).getNextStartedActivityForResult().intent;
		shadowOf(settings).receiveResult(noFile, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));
		assertEquals(app.getString(R.string.tip_file_not_found), ShadowToast.getTextOfLatestToast());
		// Nothing started, so the file check stops the flow before the clipping screen.
		assertNull(shadowOf(settings).getNextStartedActivityForResult());
		StubMediaProvider.picture = new File(app.getCacheDir(), "blue.jpg").getPath();

		// From the gallery, clipping cancelled: nothing is uploaded.
		choose(settings, R.id.publish_photograph);
		Intent chooser = shadowOf(settings).getNextStartedActivityForResult().intent;
		shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));
		clip(settings, false);
		settle();
		// Cancelled clipping leaves the server user without a profile photo.
		assertNull(serverUser(user.getId()).getProfilePhoto());

		// From the camera, clipping saved: uploaded and shown.
		choose(settings, R.id.publish_photoalbum);
		Intent camera = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// Written red so showsRed can tell the camera picture from the blue gallery one.
		writeJpeg(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), 400, 300, Color.RED);
		shadowOf(settings).receiveResult(camera, Activity.RESULT_OK, null);
		clip(settings, true);
		// The upload has finished once the app's user has a profile photo, so the toast and the
		// avatar are checked after this.
		StubServerRule.waitFor(() -> app.getUserBean().getProfilePhoto() != null);
		assertEquals(app.getString(R.string.tip_setting_headicon), ShadowToast.getTextOfLatestToast());
		assertTrue(showsRed(avatar));
		// The server reports a width of 240 for the clipped and uploaded picture, not the camera's
		// 400.
		assertEquals(240, serverUser(user.getId()).getProfilePhoto().getWidth());

		// The app restarts: its user is read from the cache's database, and the settings load the
		// avatar from the server.
		StubServerRule.resetCacheManager();
		app.setUser(new AccountManager(app).getUser());
		Activity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// The avatar shows only after the server's photo has loaded, so the test waits on the red
		// check rather than asserting at once.
		StubServerRule.waitFor(() -> showsRed((ImageView) again.findViewById(R.id.user_photo)));
	}

	@Test
	public void nicknameIsChangedOnTheServerShownAndKept() throws Exception {
		UserBean user = signIn("nick-old");
		Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		Activity nickname = open(settings, R.id.wish_setting_username, SetNicknameActivity.class);
		EditText field = (EditText) nickname.findViewById(R.id.wish_nickname_accounts);
		// The editor opens filled with the current nickname.
		assertEquals("nick-old", field.getText().toString());

		// Empty: a toast, nothing is sent, the screen stays.
		field.setText("");
		nickname.findViewById(R.id.wish_nickname_publish).performClick();
		assertEquals(app.getString(R.string.tip_nickname_please_input), ShadowToast.getTextOfLatestToast());
		settle();
		// After settling, the screen is still open, so the empty nickname sent no request that
		// could finish it.
		assertFalse(nickname.isFinishing());

		// Pasted: filtered and cut to 16 units.
		field.setText("");
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText(null, "a/b:c*d?e<f>g|h\"愿望愿望愿望xyz"));
		// Paste goes through the field's input filters: / : * ? < > | and the double quote are
		// dropped, and the rest is cut to 16 units with a Chinese character counting as two, so
		// abcdefgh (8) plus four Chinese characters (8) remain and the last two Chinese characters
		// and xyz are lost.
		field.onTextContextMenuItem(android.R.id.paste);
		assertEquals("abcdefgh愿望愿望", field.getText().toString());
		nickname.findViewById(R.id.wish_nickname_publish).performClick();
		StubServerRule.waitFor(nickname::isFinishing);
		// The result goes back under the editor's own intent, which is the one the settings screen
		// started.
		shadowOf(settings).receiveResult(nickname.getIntent(), shadowOf(nickname).getResultCode(),
				shadowOf(nickname).getResultIntent());
		// The new nickname is checked on screen, in the app's user, in AccountManager's stored
		// user and on the server.
		assertEquals("abcdefgh愿望愿望", ((TextView) settings.findViewById(R.id.setting_username)).getText().toString());
		assertEquals("abcdefgh愿望愿望", app.getUserBean().getNickname());
		assertEquals("abcdefgh愿望愿望", new AccountManager(app).getUser().getNickname());
		assertEquals("abcdefgh愿望愿望", serverUser(user.getId()).getNickname());
	}

	@Test
	public void feedbackIsSentTermsAboutAndBackClose() throws Exception {
		UserBean user = signIn("feedback-user");
		Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		Activity terms = open(settings, R.id.wish_setting_use_provision, UsageTermsActivity.class);
		terms.findViewById(R.id.wish_usage_to_exit).performClick();
		assertTrue(terms.isFinishing());
		Activity about = open(settings, R.id.wish_setting_about_wish, AboutWishActivity.class);
		// The about screen shows version 1.0, and terms and about both finish through their exit
		// buttons.
		assertEquals("1.0", ((TextView) about.findViewById(R.id.wish_version_number)).getText().toString());
		about.findViewById(R.id.wish_about_to_exit).performClick();
		assertTrue(about.isFinishing());

		// What the server stores it logs.
		List<String> received = new CopyOnWriteArrayList<>();
		Logger log = Logger.getLogger("com.dalnonor.web.stub.WishServer.feedback");
		// The filter is used as a listener: it records each message logged under this name and
		// returns add's result, true, so records still pass.
		log.setFilter(record -> received.add(record.getMessage()));
		try {
			Activity feedback = open(settings, R.id.wish_setting_advise_feedback, FeedBackActivity.class);
			// No idea: a toast, nothing sent.
			((EditText) feedback.findViewById(R.id.wish_feedback_contact_way)).setText("me@example.org");
			feedback.findViewById(R.id.wish_feedback).performClick();
			assertEquals(app.getString(R.string.tip_feedback_isnull), ShadowToast.getTextOfLatestToast());
			settle();
			// Empty after settling, so nothing was stored when only the contact was given.
			assertTrue(received.isEmpty());
			assertFalse(feedback.isFinishing());

			((EditText) feedback.findViewById(R.id.wish_feedback_idea)).setText("more wishes");
			feedback.findViewById(R.id.wish_feedback).performClick();
			StubServerRule.waitFor(feedback::isFinishing);
			assertEquals(app.getString(R.string.tip_feedback_success), ShadowToast.getTextOfLatestToast());
			// Exactly one record, made of the user id, the contact in angle brackets and the idea.
			assertEquals(Collections.singletonList(user.getId() + " <me@example.org>: more wishes"), received);
		} finally {
			// Removing the filter in finally stops the logger from adding to this test's list once
			// the test is over.
			log.setFilter(null);
		}

		settings.findViewById(R.id.wish_setting_bc_button).performClick();
		assertTrue(settings.isFinishing());
		// Back from the settings finishes the screen with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
	}
}
