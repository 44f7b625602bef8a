/*
 * JUnit rule and static helpers for tests that talk to a local WishServer. The server's address is
 * fixed once per JVM through system properties, before WishConfig is loaded, and every test checks
 * that this happened in that order. The helpers build on one another: answerBody attaches a
 * handler and pumps the main looper with waitFor until it records a body, answer parses that body
 * with one of the TypeReference constants, and signIn and postWish use answer to prepare server
 * state. The app's static state is reset in a finally block, so a failing test still leaves a
 * clean start.
 */
package com.dalnonor.wish;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.dalnonor.web.bean.ActionResult;
import com.dalnonor.web.bean.CommentBean;
import com.dalnonor.web.bean.PhotoBean;
import com.dalnonor.web.bean.UserBean;
import com.dalnonor.web.bean.WishBean;
import com.dalnonor.web.stub.WishServer;
import com.dalnonor.wish.app.WishConfig;
import com.dalnonor.wish.cache.CacheManager;
import com.dalnonor.wish.http.AccountManager;
import com.dalnonor.wish.http.WishManager;
import com.dalnonor.wish.util.ParameterTool;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Shared support for the app's Robolectric tests: {@code @Rule public StubServerRule server = new
 * StubServerRule();}. One stand-in server runs per JVM and the app's server setting points at it
 * ({@link #url()}); after each test the app's static singletons (CacheManager, ParameterTool's
 * IMSI, the image loader) are reset, so the next test starts from a fresh app. {@link #waitFor}
 * runs the main looper, where loopj answers handlers made on it, until a condition holds;
 * {@link #answer} sends a manager call and waits for the server's answer.
 */
public class StubServerRule implements TestRule {
	/**
	 * Runs when the class loads, which may happen once per Robolectric sandbox.
	 */
	private static final String URL = startOnce();

	/** Starts the server unless another sandbox's copy of this class already did. */
	private static String startOnce() {
		// System properties are shared by every class loader in the JVM, so a later copy of this
		// class finds the first server's URL here and reuses it.
		String url = System.getProperty("wish.server");
		if (url == null) {
			try {
				// Port 0 lets the system pick a free port; getPort gives the one chosen.
				WishServer server = WishServer.start(0);
				// No test owns the server, so it is stopped only when the JVM exits.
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
				// If WishConfig was initialised before the property was set, every request would
				// miss this server; failing early names the cause.
				if (!URL.equals(WishConfig.BASE_URL)) {
					throw new IllegalStateException("WishConfig was loaded before the server setting: " + WishConfig.BASE_URL);
				}
				// A test without this rule leaves the cache bound to its own (former) application.
				resetCacheManager();
				try {
					base.evaluate();
				} finally {
					resetCacheManager();
					setStatic(ParameterTool.class, "imsi", "");
					ImageLoader.getInstance().destroy();
				}
			}
		};
	}

	private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
		// getDeclaredField finds private fields of that class itself; the null target works
		// because these fields are static.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Drops the app's CacheManager, as a restarted app starts without one. */
	public static void resetCacheManager() throws ReflectiveOperationException {
		setStatic(CacheManager.class, "instance", null);
	}

	/** Idles the main looper until the condition holds; fails after thirty seconds. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			// Idling runs the main looper's queued tasks, where response callbacks are delivered;
			// the condition is checked only after that.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			// The short sleep gives the request threads time to make progress between idles.
			Thread.sleep(10);
		}
	}

	/**
	 * Anonymous TypeReference subclasses keep the full generic type, so fastjson can parse nested
	 * data such as lists of beans.
	 */
	public static final TypeReference<ActionResult<UserBean>> USER = new TypeReference<ActionResult<UserBean>>() {};
	public static final TypeReference<ActionResult<WishBean>> WISH = new TypeReference<ActionResult<WishBean>>() {};
	public static final TypeReference<ActionResult<List<WishBean>>> WISHES = new TypeReference<ActionResult<List<WishBean>>>() {};
	public static final TypeReference<ActionResult<CommentBean>> COMMENT = new TypeReference<ActionResult<CommentBean>>() {};
	public static final TypeReference<ActionResult<List<CommentBean>>> COMMENTS = new TypeReference<ActionResult<List<CommentBean>>>() {};
	public static final TypeReference<ActionResult<PhotoBean>> PHOTO = new TypeReference<ActionResult<PhotoBean>>() {};
	public static final TypeReference<ActionResult<String>> TEXT = new TypeReference<ActionResult<String>>() {};

	/** A manager call, sent with the handler given. */
	public interface Call {
		void send(AsyncHttpResponseHandler handler) throws Exception;
	}

	/** Sends the call with a handler made here, waits for the server's answer and returns its body; fails if the request failed. */
	public static String answerBody(Call call) throws Exception {
		// A one-element array, because the anonymous handler can only capture effectively final
		// variables.
		final String[] content = new String[1];
		call.send(new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String body) {
				content[0] = body;
			}

			@Override
			public void onFailure(Throwable error, String body) {
				// A failure is recorded as text too, so waitFor also ends on failure and the
				// assertion below shows the error.
				content[0] = "failed: " + error;
			}
		});
		waitFor(() -> content[0] != null);
		assertFalse(content[0], content[0].startsWith("failed"));
		return content[0];
	}

	/** The server's answer to the call, read as the given type. */
	public static <T> ActionResult<T> answer(TypeReference<ActionResult<T>> type, Call call) throws Exception {
		return JSON.parseObject(answerBody(call), type);
	}

	/** Registers a user through the server and makes it the app's signed-in user, as RegisterActivity does. */
	public static UserBean signIn(String nickname, String imsi) throws Exception {
		AccountManager accounts = new AccountManager(RuntimeEnvironment.getApplication());
		// The lambda is the Call: it passes the handler made in answerBody to register.
		ActionResult<UserBean> registered = answer(USER, h -> accounts.register(nickname, imsi, h));
		assertTrue(registered.isStatus());
		String message = registered.getMessage();
		// The session is the part of the message after the first ':': "ok:abc" gives "abc", and a
		// message with no colon gives the whole text because indexOf returns -1.
		accounts.writeFirst(String.valueOf(registered.getData().getId()), message.substring(message.indexOf(':') + 1));
		return registered.getData();
	}

	/** Posts a wish of the signed-in user through the server: its text, lifetime and photos. */
	public static WishBean postWish(WishManager wishes, String content, Long shelf, List<File> photos) throws Exception {
		// Only the text, lifetime and photos are given; the other arguments are null or false.
		return answer(WISH, h -> wishes.postWish(content, null, null, null, false, null, shelf, photos, h)).getData();
	}

	/** A new PNG file of the given size, for a wish or a comment to upload; deleted when the JVM exits. */
	public static File photoFile(int width, int height) throws IOException {
		File file = File.createTempFile("photo", ".png");
		file.deleteOnExit();
		// TYPE_INT_RGB pixels start at zero, so the file is a plain black image of the size asked
		// for.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}
}
