/*
 * Screen that shows the usage terms layout and closes itself when its back arrow is tapped,
 * returning nothing to the caller.
 */
package com.dalnonor.wish.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.dalnonor.wish.android.R;

/**
 * Shows the usage terms; the back arrow closes.
 */
public class UsageTermsActivity extends Activity implements OnClickListener {

	private ImageView mBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_usage_terms);
		initView();
	}

	private void initView() {
		mBack = (ImageView) findViewById(R.id.wish_usage_to_exit);
		// The activity is its own listener, and onClick acts only on this view's id.
		mBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.wish_usage_to_exit) {
			finish();
		}
	}
}
