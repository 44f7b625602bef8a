/*
 * Connects the welcome scroll layout to a row of page dots: each page change that MyScrollLayout
 * reports lights the dot with the same index and dims the rest. The start button opens
 * registration and finishes this screen, so back does not return to it.
 */
package com.dalnonor.wish.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalnonor.wish.android.R;
import com.dalnonor.wish.ui.welcome.MyScrollLayout;
import com.dalnonor.wish.ui.welcome.OnViewChangeListener;

/**
 * Three welcome pages with page dots; the start button on the last page opens registration.
 */
public class WelcomeWishActivity extends Activity implements OnViewChangeListener, OnClickListener {

	private MyScrollLayout mScrollLayout;
	private Button mStartBtn;
	private LinearLayout mPointLayout;
	private ImageView[] mImgs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		initView();
	}

	private void initView() {
		mScrollLayout = (MyScrollLayout) findViewById(R.id.welcomeMyScrollLayout);
		mStartBtn = (Button) findViewById(R.id.startBtn);
		mPointLayout = (LinearLayout) findViewById(R.id.llayout);
		// The number of dots comes from the layout's children, each of which must be an ImageView;
		// one dot per page is expected.
		mImgs = new ImageView[mPointLayout.getChildCount()];
		for (int i = 0; i < mImgs.length; i++) {
			mImgs[i] = (ImageView) mPointLayout.getChildAt(i);
		}
		// Lights the first dot before any change is reported, matching the first page.
		setCurPoint(0);
		mScrollLayout.setOnViewChangeListener(this);
		mStartBtn.setOnClickListener(this);
	}

	private void setCurPoint(int index) {
		for (int i = 0; i < mImgs.length; i++) {
			// An index past the last dot leaves every dot unfocused.
			mImgs[i].setImageResource(i == index ? R.drawable.page_indicator_focused
					: R.drawable.page_indicator_unfocused);
		}
	}

	@Override
	public void OnViewChange(int position) {
		setCurPoint(position);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.startBtn) {
			Intent intent = new Intent(WelcomeWishActivity.this, RegisterActivity.class);
			startActivity(intent);
			finish();
		}
	}
}
