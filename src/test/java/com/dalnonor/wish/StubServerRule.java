package com.dalnonor.wish;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalnonor.web.stub.WishServer;
import com.dalnonor.wish.app.WishConfig;
import com.dalnonor.wish.cache.CacheManager;
import com.dalnonor.wish.util.ParameterTool;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Shared support for the app's Robolectric tests: {@code @Rule public StubServerRule server = new
 * StubServerRule();}. One stand-in server runs per JVM and the app's server setting points at it
 * ({@link #url()}); after each test the app's static singletons (CacheManager, ParameterTool's
 * IMSI, the image loader) are reset, so the next test starts from a fresh app. {@link #waitFor}
 * runs the main looper, where loopj answers handlers made on it, until a condition holds.
 */
public class StubServerRule implements TestRule {
	private static final String URL = startOnce();

	/** Starts the server unless another sandbox's copy of this class already did. */
	private static String startOnce() {
		String url = System.getProperty("wish.server");
		if (url == null) {
			try {
				WishServer server = WishServer.start(0);
				Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
				url = "http://127.0.0.1:" + server.getPort() + "/";
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			System.setProperty("wish.server", url);
			System.setProperty("wish.photo", url);
		}
		return url;
	}

	/** The base URL of the stand-in server, ending in '/'. */
	public static String url() {
		return URL;
	}

	@Override
	public Statement apply(Statement base, Description description) {
		return new Statement() {
			@Override
			public void evaluate() throws Throwable {
				if (!URL.equals(WishConfig.BASE_URL)) {
					throw new IllegalStateException("WishConfig was loaded before the server setting: " + WishConfig.BASE_URL);
				}
				// A test without this rule leaves the cache bound to its own (former) application.
				setStatic(CacheManager.class, "instance", null);
				try {
					base.evaluate();
				} finally {
					setStatic(CacheManager.class, "instance", null);
					setStatic(ParameterTool.class, "imsi", "");
					ImageLoader.getInstance().destroy();
				}
			}
		};
	}

	private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Idles the main looper until the condition holds; fails after ten seconds. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(10);
		}
	}
}
