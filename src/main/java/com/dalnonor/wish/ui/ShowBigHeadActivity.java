/*
 * Shows a user's head image full screen with the action bar hidden. The image path comes from an
 * intent extra, gets a fixed host prefix and is loaded into a DragImageView through Universal
 * Image Loader. HeadImageLoadingListener receives the load events and reaches the loading dialog
 * through the static getter. One GestureDetector built on HeadGestureListener is shared by the
 * image view and this activity's onTouchEvent.
 */
package com.dalnonor.wish.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.dalnonor.wish.android.R;
import com.dalnonor.wish.ui.widget.DragImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import unnamed.HeadGestureListener;
import unnamed.HeadImageLoadingListener;
import unnamed.LoadingDialog;

public class ShowBigHeadActivity extends ActionBarActivity {

	private DragImageView headImage;
	private GestureDetector gestureDetector;
	private LoadingDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_head_show);

		getSupportActionBar().hide();

		loadingDialog = new LoadingDialog(this);
		// Touches outside the dialog do not close it.
		loadingDialog.setCanceledOnTouchOutside(false);

		headImage = (DragImageView) findViewById(R.id.head_show_image);

		// Without this extra nothing is loaded and the view keeps its layout content.
		String headUrl = getIntent().getStringExtra("headbase_url");
		if (headUrl != null) {
			headUrl = "http://img.example" + headUrl;
			loadHeadImage(headUrl, headImage);
		}

		gestureDetector = new GestureDetector(this, new HeadGestureListener(this));
		headImage.setGestureDetector(gestureDetector);
	}

	private void loadHeadImage(String headUrl, ImageView imageView) {
		// An empty URI or a failed load both show the default head icon; RGB_565 uses two bytes
		// per pixel and has no alpha, and the fade-in lasts 300 ms.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.default_head_icon)
				.showImageOnFail(R.drawable.default_head_icon)
				.resetViewBeforeLoading(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new FadeInBitmapDisplayer(300)).build();

		ImageLoader.getInstance().displayImage(headUrl, imageView, options,
				new HeadImageLoadingListener(this));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches the image view does not consume reach the same detector here.
		return gestureDetector.onTouchEvent(event);
	}

	// 供监听器类访问
	public static LoadingDialog getLoadingDialog(ShowBigHeadActivity activity) {
		return activity.loadingDialog;
	}
}
