/*
 * Screen that reads the app's own package info to show its version name, and closes when the back
 * arrow is tapped.
 */
package com.dalnonor.wish.android.ui;

import android.app.Activity;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnonor.wish.android.R;

/**
 * Shows the app's version name from its package; the back arrow closes.
 */
public class AboutWishActivity extends Activity implements OnClickListener {

	private ImageView mBack;
	private TextView mVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aboutwish);
		initView();
	}

	private void initView() {
		mBack = (ImageView) findViewById(R.id.wish_about_to_exit);
		mVersion = (TextView) findViewById(R.id.wish_version_number);
		try {
			// Flag 0 requests no extra package data; only versionName is used.
			mVersion.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		mBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.wish_about_to_exit) {
			finish();
		}
	}
}
