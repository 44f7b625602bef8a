/*
 * Dialog that inflates the publish_loading layout in onCreate and starts the rotate animation on
 * its image each time the dialog starts.
 */
package com.dalnonor.wish.android.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.dalnonor.wish.android.R;

/**
 * A dialog showing the publish_loading layout, its image turning while the dialog is shown.
 */
public class LoadingDialog extends Dialog {
	private ImageView mImage;

	public LoadingDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish_loading);
		mImage = (ImageView) findViewById(R.id.loading_dialog_image);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onCreate has already run by the time onStart comes, so mImage is set; starting the
		// animation here restarts it on every show.
		mImage.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.rotate));
	}
}
