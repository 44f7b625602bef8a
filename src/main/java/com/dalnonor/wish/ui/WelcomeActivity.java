/*
 * Welcome screen that fetches a set of random wishes and shows their photos in a centre image and
 * six surrounding hexagon images, with login, register and refresh buttons. onCreate binds views,
 * then initImageLoader sets up the image display options, starts the refresh animation and asks
 * UserManager.rockingWish for data through a WishCallback. That callback and AnimationEndListener
 * share state with this activity through the static accessors (wishes, dataLoaded, animationEnded,
 * refreshEnabled) and can trigger invokeDisplayWishes. Refresh taps reload only while
 * refreshEnabled is true.
 */
package com.dalnonor.wish.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dalnonor.bean.WishBean;
import com.dalnonor.wish.android.R;
import com.dalnonor.wish.ui.widget.HexagonLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.List;

import unnamed.AnimationEndListener;
import unnamed.NetworkUtils;
import unnamed.RefreshHelper;
import unnamed.UserManager;
import unnamed.WishCallback;

/**
 * 随机许愿
 * 
 */
public class WelcomeActivity extends ActionBarActivity implements View.OnClickListener {

	private HexagonLayout hexagonLayout;
	private ImageView[] imageViews;
	private ImageView refreshImage;
	private ImageView centerImage;
	private RelativeLayout refreshLayout;
	private Button loginButton;
	private Button registerButton;
	private UserManager wishService;
	private DisplayImageOptions imageOptions;
	private ImageLoader imageLoader;
	private List<WishBean> wishes;
	/**
	 * Starts at 1 and is only read here, through getDisplayRound.
	 */
	private int displayRound = 1;
	private RefreshHelper refreshHelper;
	/**
	 * These three flags are set from outside this class through the static setters; refreshEnabled
	 * starts false, so refresh taps do nothing until it is set.
	 */
	private boolean dataLoaded = false;
	private boolean refreshEnabled = false;
	private boolean animationEnded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		initViews();
		initImageLoader();
	}

	/**
	 * 初始化UIL
	 */
	private void initImageLoader() {
		// Any "exit_login" value other than the default -1 opens the login screen on top at once.
		if (this.getIntent().getIntExtra("exit_login", -1) != -1) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		}
		wishService = UserManager.getInstance(getApplicationContext());
		imageLoader = ImageLoader.getInstance();
		// Clears each view before loading, caches on disk, scales exactly, and uses RGB_565 (2
		// bytes per pixel instead of 4) with a 300ms fade-in.
		imageOptions = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new FadeInBitmapDisplayer(300)).build();
		// wishes is still null on first creation, so the loading animation starts here before the
		// request.
		if (wishes == null) {
			startRefreshAnimation();
		}
		loadWishes();
		refreshHelper = new RefreshHelper(this);
	}

	/**
	 * 加载数据
	 */
	private void loadWishes() {
		// When offline, no request is made and no callback is registered.
		if (NetworkUtils.networkConnection(this)) {
			wishService.rockingWish(new WishCallback(this));
		}
	}

	private void initViews() {
		loginButton = (Button) findViewById(R.id.welcome_btn_login);
		registerButton = (Button) findViewById(R.id.welcome_btn_register);
		hexagonLayout = (HexagonLayout) findViewById(R.id.meet_hexagon_layout);
		centerImage = (ImageView) findViewById(R.id.meet_image_center);
		imageViews = new ImageView[6];
		imageViews[0] = (ImageView) findViewById(R.id.meet_image_1);
		imageViews[1] = (ImageView) findViewById(R.id.meet_image_2);
		imageViews[2] = (ImageView) findViewById(R.id.meet_image_3);
		imageViews[3] = (ImageView) findViewById(R.id.meet_image_4);
		imageViews[4] = (ImageView) findViewById(R.id.meet_image_5);
		imageViews[5] = (ImageView) findViewById(R.id.meet_image_6);
		refreshLayout = (RelativeLayout) findViewById(R.id.meet_refresh_btn_layout);
		refreshImage = (ImageView) findViewById(R.id.meet_refresh_btn_image);
		refreshLayout.setOnClickListener(this);
		centerImage.setOnClickListener(this);
		loginButton.setOnClickListener(this);
		registerButton.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void startRefreshAnimation() {
		Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.btn_meet_rotate);
		refreshImage.setImageResource(R.drawable.btn_refresh_process);
		refreshImage.startAnimation(rotateAnimation);
		// Shrinks the centre image to half size around its own centre over 300ms and keeps it
		// shrunk, while the hexagon animates in over 300ms with no delay.
		ScaleAnimation animationDown = new ScaleAnimation(1, 0.5f, 1, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animationDown.setDuration(300);
		animationDown.setFillAfter(true);
		centerImage.startAnimation(animationDown);
		hexagonLayout.startAnimationIn(300, 0);
		animationDown.setAnimationListener(new AnimationEndListener(this));
	}

	/**
	 * 显示数据
	 */
	private void displayWishes() {
		// Null or empty lists leave the images unchanged.
		if (wishes == null || wishes.size() <= 0) {
			return;
		}
		// Wish 0 goes to the centre image and wish i to imageViews[i - 1], so at most seven wishes
		// fit the six surrounding slots.
		imageLoader.displayImage("http://img.photos.example"
				+ wishes.get(0).getPhoto().getFileUrl(), centerImage,
				imageOptions);
		for (int i = 1; i < wishes.size(); i++) {
			imageLoader.displayImage("http://img.photos.example"
					+ wishes.get(i).getPhoto().getFileUrl(), imageViews[i - 1],
					imageOptions);
			// Only slots that received a photo get the click listener.
			imageViews[i - 1].setOnClickListener(this);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// Back reports RESULT_OK before finishing. Back is always consumed; other keys get the
			// default handling.
			setResult(RESULT_OK);
			finish();
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.meet_refresh_btn_layout) {
			// Clearing the flag right away ignores further taps until another class sets it again
			// through setRefreshEnabled.
			if (refreshEnabled) {
				loadWishes();
				startRefreshAnimation();
				refreshEnabled = false;
			}
		} else if (v.getId() == R.id.welcome_btn_login) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		} else if (v.getId() == R.id.welcome_btn_register) {
			Intent intent = new Intent(this, RegisterActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Static accessors that let the callback and listener classes read and write this activity's
	 * private state.
	 */
	public static int getDisplayRound(WelcomeActivity welcomeActivity) {
		return welcomeActivity.displayRound;
	}

	public static RefreshHelper getRefreshHelper(WelcomeActivity welcomeActivity) {
		return welcomeActivity.refreshHelper;
	}

	public static void setAnimationEnded(WelcomeActivity welcomeActivity,
			boolean animationEnded) {
		welcomeActivity.animationEnded = animationEnded;
	}

	public static boolean isDataLoaded(WelcomeActivity welcomeActivity) {
		return welcomeActivity.dataLoaded;
	}

	public static void setRefreshEnabled(WelcomeActivity welcomeActivity,
			boolean refreshEnabled) {
		welcomeActivity.refreshEnabled = refreshEnabled;
	}

	public static void setWishes(WelcomeActivity welcomeActivity, List<WishBean> wishes) {
		welcomeActivity.wishes = wishes;
	}

	public static void setDataLoaded(WelcomeActivity welcomeActivity,
			boolean dataLoaded) {
		welcomeActivity.dataLoaded = dataLoaded;
	}

	public static boolean isAnimationEnded(WelcomeActivity welcomeActivity) {
		return welcomeActivity.animationEnded;
	}

	public static void invokeDisplayWishes(WelcomeActivity welcomeActivity) {
		welcomeActivity.displayWishes();
	}

	public static ImageView[] getImageViews(WelcomeActivity welcomeActivity) {
		return welcomeActivity.imageViews;
	}

	public static HexagonLayout getHexagonLayout(WelcomeActivity welcomeActivity) {
		return welcomeActivity.hexagonLayout;
	}

	public static ImageView getCenterImage(WelcomeActivity welcomeActivity) {
		return welcomeActivity.centerImage;
	}

	public static ImageView getRefreshImage(WelcomeActivity welcomeActivity) {
		return welcomeActivity.refreshImage;
	}

}
