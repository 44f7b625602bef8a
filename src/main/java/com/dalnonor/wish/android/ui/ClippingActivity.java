/*
 * Loads a photo from the path in the launching intent and lets the user size a highlight over it
 * in WishCropImageView. On save it cuts that area from the same bitmap, writes it as a new JPEG
 * file through ImageFactory and returns the path. Cancel returns RESULT_CANCELED with no data.
 */
package com.dalnonor.wish.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import com.dalnonor.wish.android.R;
import com.dalnonor.wish.app.WishConfig;
import com.dalnonor.wish.ui.clipping.CropState;
import com.dalnonor.wish.ui.clipping.WishCropImageView;
import com.dalnonor.wish.util.ImageFactory;

import java.io.FileNotFoundException;

/**
 * Crops the photo named by "photo_name" to the square under the highlight and returns the saved
 * file's path under "path".
 */
public class ClippingActivity extends Activity implements OnClickListener {

	private WishCropImageView mCropImage;
	private Button mCancel;
	private Button mSave;
	private Bitmap mBitmap;
	private ImageFactory imageFactory;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clipping);
		initView();
	}

	private void initView() {
		imageFactory = ImageFactory.getInstance();
		mCropImage = (WishCropImageView) findViewById(R.id.gl_modify_avatar_image);
		mCancel = (Button) findViewById(R.id.button_cancle);
		mSave = (Button) findViewById(R.id.button_save);
		mCancel.setOnClickListener(this);
		mSave.setOnClickListener(this);
		try {
			// 540 and 960 are passed as the size arguments. save cuts from this decoded bitmap, so
			// crop coordinates refer to it and not to the file.
			mBitmap = imageFactory.readBitmap(
					getIntent().getStringExtra(WishConfig.PASS_PHOTO_NAME), 540, 960);
			// The crop state is set before resetView hands the bitmap to the view.
			mCropImage.setCropImage(new CropState());
			mCropImage.resetView(mBitmap);
		} catch (FileNotFoundException e) {
			Toast.makeText(this, getString(R.string.tip_file_not_found),
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			// On a missing file the screen closes at once with no result set, so the caller gets
			// RESULT_CANCELED.
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button_cancle) {
			setResult(RESULT_CANCELED);
			finish();
		} else if (v.getId() == R.id.button_save) {
			save();
		}
	}

	/**
	 * The highlight's cropRect is in bitmap coordinates, so it is cut from the bitmap as it is.
	 */
	private void save() {
		// Assumes the view holds at least one highlight; only the first one is cut.
		RectF r = mCropImage.highlightViews.get(0).cropRect;
		int width = (int) r.width();
		int height = (int) r.height();
		// Float edges are truncated: a cropRect of (10.6, 20.2, 310.9, 320.4) cuts a 300 by 300
		// area starting at (10, 20).
		Bitmap clip = Bitmap.createBitmap(mBitmap, (int) r.left, (int) r.top, width, height);
		String path = imageFactory.encodeImage(clip, width, height,
				imageFactory.getImagePath() + imageFactory.createFileName("jpg"));
		Intent intent = new Intent();
		intent.putExtra(WishConfig.PASS_CLIPPING_PATH, path);
		setResult(RESULT_OK, intent);
		finish();
	}
}
