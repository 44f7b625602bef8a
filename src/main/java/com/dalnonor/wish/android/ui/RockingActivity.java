/*
 * Runs a "rock" screen where tapping a rotating button slides a star across the screen, then asks
 * the server for a wish and shows it on a card. The star animation's end is what shows the loading
 * panel and sends the request, so a tap always runs in this order: star, loading, request. A good
 * reply slides in the card with the author's avatar, up to two photos and the text, and stores the
 * wish on the WishManager. A failed or unusable reply turns the loading panel into a short failure
 * message that fades out. The top back button and the hardware Back key both finish the screen
 * with RESULT_OK.
 */
package com.dalnonor.wish.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.dalnonor.web.bean.ActionResult;
import com.dalnonor.web.bean.WishBean;
import com.dalnonor.wish.android.R;
import com.dalnonor.wish.android.ui.widget.CircularImage;
import com.dalnonor.wish.http.WishManager;
import com.dalnonor.wish.app.WishConfig;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import org.apache.http.Header;

/**
 * @ClassName: RockingActivity
 * @Description:灯塔摇一摇activity
 */
public class RockingActivity extends Activity implements View.OnClickListener {

	private ImageView mBack;
	private ImageView mRocking, mRockStar, mFicker;
	private CircularImage mIcon;
	private ImageView mImageView1, mImageView2;
	private TextView mRockinfo;
	/**
	 * Loading panel. It appears when the star stops, and it is hidden either after the card slides
	 * in or after the failure fade-out.
	 */
	private LinearLayout mLoadingLayout;
	private ProgressBar mProgressBar;
	private TextView mLoadingtext;
	/**
	 * Wish card. It is hidden at each new tap and shown again only after a good reply.
	 */
	private RelativeLayout mLayout;
	/**
	 * Created in initView. It sends the request and keeps the last wish received.
	 */
	private WishManager wm;
	/**
	 * Created in initView and released in onDestroy.
	 */
	private MediaPlayer mediaPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wish_rocking);
		initView();
	}

	/**
	 * Must run after setContentView, because every findViewById here reads that layout. It also
	 * starts the ring rotation and the flicker background.
	 */
	private void initView() {
		wm = new WishManager(this);
		mediaPlayer = new MediaPlayer();
		mRockStar = (ImageView) findViewById(R.id.wish_rocking_star);
		mBack = (ImageView) findViewById(R.id.wish_rocking_bc_button);
		mRocking = (ImageView) findViewById(R.id.rocking_btn_light);
		mFicker = (ImageView) findViewById(R.id.rocking_start_ficker);
		/* 详情 */
		mLayout = (RelativeLayout) findViewById(R.id.wish_rocking_include);
		mImageView1 = (ImageView) findViewById(R.id.rocking_wish_details_image1);
		mImageView2 = (ImageView) findViewById(R.id.rocking_wish_details_image2);
		mIcon = (CircularImage) findViewById(R.id.rocking_wish_details_headicon);
		mRockinfo = (TextView) findViewById(R.id.rocking_wish_details_info);
		/* 加载进度 */
		mLoadingLayout = (LinearLayout) findViewById(R.id.wish_rocking_loading_layout);
		mProgressBar = (ProgressBar) findViewById(R.id.wish_rocking_loading_progressbar);
		mLoadingtext = (TextView) findViewById(R.id.wish_rocking_loading_text);
		/* 开启动画 */
		// 同心圆动画
		Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.rocking_btn_rotate);
		// Linear interpolation keeps the ring turning at a constant speed, with no easing at its
		// start or end.
		animation.setInterpolator(new LinearInterpolator());
		// 闪烁背景
		AnimationDrawable mDrawable = (AnimationDrawable) mFicker
				.getBackground();
		mDrawable.start();
		// 将动画添加到控件
		mRocking.setAnimation(animation);
		mRocking.setOnClickListener(this);
		mBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Both this button and the hardware Back key in onKeyDown return RESULT_OK with an intent
		// naming WishListActivity.
		if (v.getId() == R.id.wish_rocking_bc_button) {
			Intent intent = new Intent(this, WishListActivity.class);
			this.setResult(RESULT_OK, intent);
			this.finish();
		} else if (v.getId() == R.id.rocking_btn_light) {
			// 开启星星平移动画
			mRockStar.setVisibility(View.VISIBLE);
			// The previous card is hidden so that each tap starts from an empty screen.
			mLayout.setVisibility(View.GONE);
			Animation trananimation = AnimationUtils.loadAnimation(this,
					R.anim.translate_star);
			trananimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					// Taps on the ring are ignored while the star moves, so one tap sends one
					// request.
					mRocking.setClickable(false);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mRocking.setClickable(true);
					// The loading panel appears and the request goes out only after the star has
					// arrived.
					mLoadingLayout.setVisibility(View.VISIBLE);
					rocking();
				}
			});
			// Fill-after keeps the star at its end position once the animation stops.
			trananimation.setFillAfter(true);
			mRockStar.startAnimation(trananimation);
		}
	}

	/**
	 * @Title: rocking
	 * @Description: 摇一摇网络请求
	 */
	private void rocking() {
		// Results arrive through this handler. Parse errors, a false status and network failures
		// all end in loadingProgrsBar.
		wm.rockingWish(null, null, null, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String content) {
				try {
					// The body is parsed into an ActionResult holding a WishBean. A malformed body
					// throws and is caught below.
					ActionResult<WishBean> ar = JSON.parseObject(content,
							new TypeReference<ActionResult<WishBean>>() {
							});
					// A true status without data fails as a false status does.
					if (ar.isStatus() && ar.getData() != null) {
						final WishBean bean = ar.getData();
						if (bean != null) {
							// The card becomes visible before its slide-in starts. The loading
							// panel stays until that slide ends.
							mLayout.setVisibility(View.VISIBLE);
							Animation tranimation = AnimationUtils
									.loadAnimation(RockingActivity.this,
											R.anim.left_in);
							tranimation
									.setAnimationListener(new Animation.AnimationListener() {

										@Override
										public void onAnimationStart(
												Animation animation) {

										}

										@Override
										public void onAnimationRepeat(
												Animation animation) {

										}

										@Override
										public void onAnimationEnd(
												Animation animation) {
											mLoadingLayout
													.setVisibility(View.GONE);

										}
									});
							mLayout.startAnimation(tranimation);
							showInfo(bean);
							// The wish is also kept on the manager, besides being shown.
							wm.setWishBean(bean);
						}
					} else {
						loadingProgrsBar();
					}
				} catch (Exception e) {
					loadingProgrsBar();
					e.printStackTrace();
				}

			}

			@Override
			public void onFinish() {
				super.onFinish();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// Network and HTTP errors show the same failure state as a bad reply.
				error.printStackTrace();
				loadingProgrsBar();
			}
		});
	}

	/**
	 * @Title: loadingProgrsBar
	 * @Description: 网络信号不好进度加载
	 */
	private void loadingProgrsBar() {
		// The spinner gives way to the failure text. The whole panel then fades from fully opaque
		// to transparent over 2000 ms.
		mProgressBar.setVisibility(View.GONE);
		mLoadingtext.setText(getString(R.string.loading_failure));
		AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
		alphaAnimation.setDuration(2000);
		alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// After the fade the panel is hidden and reset to the spinner and loading text,
				// ready for the next tap.
				mLoadingLayout.setVisibility(View.GONE);
				mProgressBar.setVisibility(View.VISIBLE);
				mLoadingtext.setText(getString(R.string.rocking_loading_text));
			}
		});
		mLoadingLayout.startAnimation(alphaAnimation);
	}

	/**
	 * @Title: showInfo
	 * @Description: 摇一摇显示
	 */
	private void showInfo(final WishBean wishBen) {
		// Images load asynchronously into their views. An empty URI or a failed load shows the
		// default drawable passed in the options.
		ImageLoader imageloader = ImageLoader.getInstance();
		DisplayImageOptions options = imageOptions(R.drawable.headicon,
				R.drawable.headicon);
		// The wish must carry a user. If that user has no profile photo, the default head icon is
		// set directly, without the loader.
		if (wishBen.getUser().getProfilePhoto() != null) {
			imageloader.displayImage(WishConfig.BASE_URL + wishBen.getUser()
					.getProfilePhoto().getSuoUrl(), mIcon, options);
		} else {
			mIcon.setImageResource(R.drawable.headicon);
		}
		DisplayImageOptions opImageOptions = imageOptions(R.drawable.logo,
				R.drawable.logo);
		// With one photo, only the first view is shown. With two or more, only the first two are
		// loaded. A true hasPhoto flag with an empty list leaves both views as the last wish left
		// them.
		if (wishBen.isHasPhoto()) {
			if (wishBen.getPhotos().size() == 1) {
				mImageView1.setVisibility(View.VISIBLE);
				imageloader.displayImage(WishConfig.BASE_URL
						+ wishBen.getPhotos().get(0).getSuoUrl(), mImageView1,
						opImageOptions);
				mImageView2.setVisibility(View.GONE);
			} else if (wishBen.getPhotos().size() > 1) {
				mImageView1.setVisibility(View.VISIBLE);
				mImageView2.setVisibility(View.VISIBLE);
				imageloader.displayImage(WishConfig.BASE_URL
						+ wishBen.getPhotos().get(0).getSuoUrl(), mImageView1,
						opImageOptions);
				imageloader.displayImage(WishConfig.BASE_URL
						+ wishBen.getPhotos().get(1).getSuoUrl(), mImageView2,
						opImageOptions);
			}
		} else {
			mImageView1.setVisibility(View.GONE);
			mImageView2.setVisibility(View.GONE);
		}

		// Null or empty content hides the text view.
		if (wishBen.getContent() != null && !wishBen.getContent().equals("")) {
			mRockinfo.setVisibility(View.VISIBLE);
			mRockinfo.setText(wishBen.getContent());
		} else {
			mRockinfo.setVisibility(View.GONE);
		}

		// The listener is replaced on each good reply, so a tap opens the latest wish. The wish is
		// passed under the key tran_wish_bean, which needs WishBean to be Serializable.
		mLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RockingActivity.this,
						WishDetailActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("tran_wish_bean", wishBen);
				intent.putExtras(bundle);
				// The card is hidden before the detail screen opens, so it is not showing on
				// return.
				mLayout.setVisibility(View.GONE);
				startActivity(intent);

			}
		});
	}

	/**
	 * @Title: imageOptions
	 * @Description: 加载图片格式
	 */
	private DisplayImageOptions imageOptions(int showImage, int failImage) {
		// Both callers pass the same drawable for an empty URI and for a failure. Images are
		// cached on disc, scaled exactly to the view, decoded as RGB_565 (2 bytes per pixel) and
		// faded in over 300 ms.
		return new DisplayImageOptions.Builder()
				.showImageForEmptyUri(showImage)
				.showImageOnFail(failImage)
				.resetViewBeforeLoading(true)
				.cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new FadeInBitmapDisplayer(300)).build();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Repeat count 0 means holding Back finishes only once. Other keys get the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Intent intent = new Intent(this, WishListActivity.class);
			this.setResult(RESULT_OK, intent);
			this.finish();
		}
		// Back is reported as consumed even on repeats, so the system never runs its own Back
		// handling on this screen.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// The player is released before the activity is torn down.
		mediaPlayer.release();
		super.onDestroy();
	}
}
