/*
 * Runs ClippingActivity on a generated four-colour image with Robolectric's native graphics, so
 * bitmaps are really drawn, encoded and decoded. The test reads the crop view's first highlight,
 * drags it with dispatched touch events, saves, and decodes the result file to check its size and
 * the colour of each region. It ends with encodeImage on a path in a missing directory.
 */
package com.dalnonor.wish.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.dalnonor.wish.android.R;
import com.dalnonor.wish.app.WishConfig;
import com.dalnonor.wish.ui.clipping.WishCropImageView;
import com.dalnonor.wish.util.ImageFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClippingActivityTest {

	/**
	 * Indexed as row * 2 + column: top left, top right, bottom left, bottom right.
	 */
	private static final int[] QUARTERS = { Color.RED, Color.BLUE, Color.GREEN, Color.YELLOW };

	/** A 200 x 100 PNG in four quarters: red, blue above; green, yellow below. */
	private static File quartersPng() throws Exception {
		Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 100; y++) {
			for (int x = 0; x < 200; x++) {
				// Example: x 150, y 70 gives 2 + 1 = 3, so that pixel is yellow.
				b.setPixel(x, y, QUARTERS[(y < 50 ? 0 : 2) + (x < 100 ? 0 : 1)]);
			}
		}
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "quarters.png");
		FileOutputStream out = new FileOutputStream(file);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	private static void assertColor(int expected, int actual) {
		// Each RGB channel may differ by less than 40, which absorbs lossy encoding; alpha is not
		// compared. The hex value is the failure message.
		assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 40
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 40
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
	}

	private static Rect rounded(RectF r) {
		Rect rect = new Rect();
		// Rounding to whole pixels lets float rectangles be compared exactly.
		r.round(rect);
		return rect;
	}

	@Test
	public void savesTheMovedHighlightSquare() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClippingActivity.class);
		intent.putExtra(WishConfig.PASS_PHOTO_NAME, quartersPng().getAbsolutePath());
		Activity activity = Robolectric.buildActivity(ClippingActivity.class, intent).setup().get();
		WishCropImageView crop = (WishCropImageView) activity.findViewById(R.id.gl_modify_avatar_image);
		RectF cropRect = crop.highlightViews.get(0).cropRect;
		// The centred square of 4/5 of the short side.
		assertEquals(new Rect(60, 10, 140, 90), rounded(cropRect));

		// Drag the highlight far to the left: it stops at the image's left edge.
		Rect shown = crop.highlightViews.get(0).drawRect;
		long t = SystemClock.uptimeMillis();
		// The three events share the down time t, so the view sees them as one gesture.
		crop.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN,
				shown.centerX(), shown.centerY(), 0));
		crop.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE,
				shown.centerX() - 300, shown.centerY(), 0));
		crop.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP,
				shown.centerX() - 300, shown.centerY(), 0));
		// The move was only horizontal, so y stays 10..90, and the width stays 80 while x is
		// stopped at 0.
		assertEquals(new Rect(0, 10, 80, 90), rounded(cropRect));

		activity.findViewById(R.id.button_save).performClick();
		// The result is read from the shadow, since the activity has finished.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		String path = shadowOf(activity).getResultIntent().getStringExtra(WishConfig.PASS_CLIPPING_PATH);
		Bitmap saved = BitmapFactory.decodeFile(path);
		// The saved image keeps the crop's 80x80 size.
		assertEquals(80, saved.getWidth());
		assertEquals(80, saved.getHeight());
		// Image x 0..80, y 10..90: red above y 50, green below.
		assertColor(Color.RED, saved.getPixel(40, 20));
		assertColor(Color.GREEN, saved.getPixel(40, 60));
		assertTrue(activity.isFinishing());
		// A file that can't be written names no saved image.
		File unwritable = new File(RuntimeEnvironment.getApplication().getCacheDir(), "no/such/clip.jpg");
		// The directory does not exist, so the file can't be created.
		assertNull(ImageFactory.getInstance().encodeImage(saved, 80, 80, unwritable.getPath()));
	}
}
