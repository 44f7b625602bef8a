/*
 * Launcher tests that run against the rule's server. Each test builds activities with Robolectric,
 * follows the started intents with next, and lets real HTTP calls complete. The first follows a
 * fresh install from the splash through the welcome screen and registration to an empty wish list,
 * checking how the nickname is filtered and what is stored. The second launches repeatedly while
 * changing the network, the stored session and whether the server knows the SIM's IMSI, and checks
 * whether the list or the welcome screen opens.
 */
package com.dalnonor.wish.android.ui;

import static com.dalnonor.wish.StubServerRule.USER;
import static com.dalnonor.wish.StubServerRule.answer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;

import com.dalnonor.wish.StubServerRule;
import com.dalnonor.wish.android.R;
import com.dalnonor.wish.app.WishApplication;
import com.dalnonor.wish.app.WishConfig;
import com.dalnonor.wish.cache.CacheManager;
import com.dalnonor.wish.http.AccountManager;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The launcher's first run and return: splash, welcome, registration, login by IMSI. */
@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {
	@Rule
	public StubServerRule server = new StubServerRule();

	/**
	 * A fresh application for each test instance; the cast needs the manifest's application to be
	 * WishApplication.
	 */
	private final WishApplication app = (WishApplication) RuntimeEnvironment.getApplication();

	/** Waits for the activity to start another and returns that intent. */
	private static Intent next(Activity activity) throws InterruptedException {
		// waitFor pumps the main looper, so delayed splash posts and HTTP callbacks can run; peek
		// leaves the intent in place for getNextStartedActivity.
		StubServerRule.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup takes the activity through create, start and resume to visible.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	@Test
	public void freshInstallWelcomesRegistersAndOpensEmptyList() throws Exception {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// With the SIM absent, no IMSI is available to the app.
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);

		// Only created, so the timing below starts as close to onCreate as possible.
		LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).create().get();
		long begin = System.nanoTime(); // the splash's second began in onCreate, just before
		Intent intent = next(loading);
		// begin is read just after onCreate, so less than the full second may pass from it; 0.7 s
		// leaves that slack.
		assertTrue(System.nanoTime() - begin >= 700_000_000L);
		assertEquals(WelcomeWishActivity.class.getName(), intent.getComponent().getClassName());

		WelcomeWishActivity welcome = start(WelcomeWishActivity.class, intent);
		welcome.findViewById(R.id.startBtn).performClick();
		// The welcome button starts the next screen at once, so there is no need to wait.
		RegisterActivity register = start(RegisterActivity.class, shadowOf(welcome).getNextStartedActivity());

		register.findViewById(R.id.wish_register_button).performClick(); // empty: a toast, no request
		assertEquals(app.getString(R.string.tip_nickname_please_input), ShadowToast.getTextOfLatestToast());

		EditText nickname = (EditText) register.findViewById(R.id.wishregister_edittext);
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		// The pasted text has 8 letters, 9 symbols, 6 Han characters and "xyz"; the expected field
		// keeps the letters and the first 4 Han characters, 12 characters in all.
		clipboard.setPrimaryClip(ClipData.newPlainText(null, "a/b:c*d?e<f>g|h\"愿望愿望愿望xyz"));
		// Pasting through the context-menu action sends the text through the field's input
		// filters, as typing would.
		nickname.onTextContextMenuItem(android.R.id.paste);
		assertEquals("abcdefgh愿望愿望", nickname.getText().toString());
		register.findViewById(R.id.wish_register_button).performClick();
		intent = next(register); // had the empty tap registered, that user would be the one here
		assertEquals(WishListActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("abcdefgh愿望愿望", app.getUserBean().getNickname());
		SharedPreferences prefs = app.getSharedPreferences(WishConfig.SHAREDNAME, Context.MODE_PRIVATE);
		assertEquals(String.valueOf(app.getUserBean().getId()), prefs.getString(WishConfig.USERID, null));
		assertNotNull(prefs.getString(WishConfig.SESSIONID, null));

		WishListActivity list = start(WishListActivity.class, intent);
		// The server time becomes known only once the list's request has been answered.
		StubServerRule.waitFor(() -> app.getServerCurrentTime() != -1); // the server took the session
		ListView rows = ((PullToRefreshListView) list.findViewById(R.id.wish_list_listview)).getRefreshableView();
		// Header and footer rows added by the pull-to-refresh list are subtracted, so only wish
		// rows count.
		assertEquals(0, rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount());
	}

	/** Launches the app as the launcher does and returns the name of the screen it opens. */
	private String launch() throws InterruptedException {
		return next(Robolectric.buildActivity(LoadingActivity.class).setup().get()).getComponent().getClassName();
	}

	@Test
	public void launchLogsInByImsiOrWelcomes() throws Exception {
		String welcome = WelcomeWishActivity.class.getName(), list = WishListActivity.class.getName();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// The nanoTime suffix makes the IMSI new in each run, so the shared server can't already
		// know it from an earlier test.
		String imsi = "4600" + System.nanoTime();
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(tm).setSubscriberId(imsi);
		// Made after the rule's reset, so this is the cache bound to this test's application.
		CacheManager cache = CacheManager.getInstance(app);

		// No active network makes the app see itself as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(welcome, launch()); // no network, no session
		shadowOf(cm).setActiveNetworkInfo(network);
		assertEquals(welcome, launch()); // IMSI the server does not know
		// Stores user "1" with a session that the server never issued.
		cache.putFirst("1", "old-session");
		assertEquals(welcome, launch()); // stored session, but the server says no

		AccountManager am = new AccountManager(app);
		// Registering straight through AccountManager teaches the server this IMSI, while the
		// stored "old-session" stays in the cache.
		long id = answer(USER, h -> am.register("imsi-user", imsi, h)).getData().getId();
		assertEquals(list, launch()); // stored session, known IMSI
		// The login by IMSI replaced the stored user "1" with the registered id.
		assertEquals(String.valueOf(id), cache.getUserId());
		// Clears the stored user and session.
		cache.putFirst(null, null);
		assertEquals(list, launch()); // no session, known IMSI: logged in
		assertEquals(String.valueOf(id), cache.getUserId());
		assertEquals(id, (long) app.getUserBean().getId());
		shadowOf(cm).setActiveNetworkInfo(null);
		// Offline again, but the session stored by the earlier login is enough to open the list.
		assertEquals(list, launch()); // stored session, no network
	}
}
