/*
 * Stand-in for the Android device: runs the app under Robolectric against the stand-in server.
 * It starts the server on 127.0.0.1, points the app's server setting at it, launches the
 * manifest's launcher activity, starts each activity the app asks for (the system's part), and
 * prints each screen's activity name and visible texts until the app stays quiet.
 * Run it with: mvn -B -q test -Dtest=Device
 */
package com.dalnonor.wish.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnonor.web.stub.WishServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Device {
	private static final long QUIET_MS = 3000;

	@Test
	public void run() throws Exception {
		WishServer server = WishServer.start(0);
		String base = "http://127.0.0.1:" + server.getPort() + "/";
		System.setProperty("wish.server", base);
		System.setProperty("wish.photo", base);
		try {
			Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			Activity screen = show(launch);
			long quietSince = System.currentTimeMillis();
			while (System.currentTimeMillis() - quietSince < QUIET_MS) {
				shadowOf(Looper.getMainLooper()).idle();
				Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				if (next == null) {
					next = shadowOf(screen).getNextStartedActivity();
				}
				if (next != null) {
					// Each started activity is built fresh, and the one before stays resumed. On a
					// device, starting an activity pauses and stops the one it covers, honours the
					// intent's flags and returns results to a caller that asked for them.
					screen = show(next);
					quietSince = System.currentTimeMillis();
				}
				Thread.sleep(50);
			}
		} finally {
			server.stop();
		}
	}

	private Activity show(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== " + type.getSimpleName());
		printTexts(activity.getWindow().getDecorView());
		return activity;
	}

	private void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text.length() == 0) {
				text = ((TextView) view).getHint();
			}
			if (text != null && text.length() > 0) {
				System.out.println("   " + text);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
