/*
 * Shows another user's profile: it reads a UserBean from the launching Intent and fills in
 * nickname, title, location, signature, gender icon and avatar. When the device is online it also
 * asks WishService for that user's recent wishes through a RecentWishCallback. onCreate must fetch
 * the three manager singletons before initViews, because initViews consults friendManager and
 * showUser calls wishManager. The static accessors give any code that holds this activity, such as
 * the listeners and callback built with this, access to its fields, and setWishAdapter lets that
 * code install the grid's adapter.
 */
package com.dalnonor.wish.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnonor.bean.UserBean;
import com.dalnonor.wish.android.R;
import com.dalnonor.wish.ui.widget.CircularImage;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import unnamed.FriendManager;
import unnamed.UserManager;
import unnamed.WishService;
import unnamed.SendMessageClickListener;
import unnamed.RecentWishCallback;
import unnamed.ProfileClickListener;
import unnamed.WishAdapter;
import unnamed.NetworkUtils;

@SuppressLint("NewApi")
public class PersonalCenterActivity extends ActionBarActivity {

	private UserBean user;// 用户
	private TextView locationText;// 位置
	private CircularImage headImage;// 头像
	private TextView signText;// 签名
	private ImageView genderIcon;// 性别标识
	private TextView nicknameText;// 用户昵称
	private Button sendMessageButton;// 发送消息
	private GridView wishGridView;// 许愿GridView
	private TextView noWishText;// 没有许愿时
	private WishService wishManager;// 许愿服务
	private UserManager userManager;// 用户服务
	private FriendManager friendManager;// 好友管理服务
	/**
	 * Keeps -1 unless the Intent carries a personal_flag other than -1, meaning the page was
	 * opened from a wish in a list.
	 */
	private long wishId = -1;// 经过许愿列表点击头像进入的许愿人详情，传过来的wishId
	private WishAdapter wishAdapter;

	public static UserBean getUser(PersonalCenterActivity activity) {
		return activity.user;
	}

	public static UserManager getUserManager(PersonalCenterActivity activity) {
		return activity.userManager;
	}

	public static long getWishId(PersonalCenterActivity activity) {
		return activity.wishId;
	}

	public static GridView getWishGridView(PersonalCenterActivity activity) {
		return activity.wishGridView;
	}

	public static TextView getNoWishText(PersonalCenterActivity activity) {
		return activity.noWishText;
	}

	public static WishAdapter getWishAdapter(PersonalCenterActivity activity) {
		return activity.wishAdapter;
	}

	public static void setWishAdapter(PersonalCenterActivity activity, WishAdapter wishAdapter) {
		activity.wishAdapter = wishAdapter;
	}

	/**
	 * 加载头像
	 * 
	 * @param url
	 * @param imageView
	 */
	private void loadHeadImage(String url, CircularImage imageView) {
		// 通用的ImageLoaderAUIL
		ImageLoader.getInstance().displayImage(
				url,
				imageView,
				new DisplayImageOptions.Builder()
						.showImageForEmptyUri(R.drawable.default_head_icon)
						.showImageOnFail(R.drawable.default_head_icon)
						.resetViewBeforeLoading(true).cacheOnDisk(true)
						.imageScaleType(ImageScaleType.EXACTLY)
						.bitmapConfig(Bitmap.Config.RGB_565)
						.displayer(new FadeInBitmapDisplayer(300)).build());
	}

	// 初始化View
	private void initViews() {
		wishGridView = (GridView) findViewById(R.id.personal_gridview);// GridView
		headImage = (CircularImage) findViewById(R.id.persional_head_image);// 头像
		nicknameText = (TextView) findViewById(R.id.personal_user_name);// 昵称
		signText = (TextView) findViewById(R.id.personal_sinagle);// 签名
		genderIcon = (ImageView) findViewById(R.id.personal_gender_icon);// 性别标志
		locationText = (TextView) findViewById(R.id.personal_location);// 位置
		sendMessageButton = (Button) findViewById(R.id.btn_personal_send_message);// 发送消息
		noWishText = (TextView) findViewById(R.id.personal_no_wish);// 没有许愿

		Intent intent = this.getIntent();
		
		// May be null when the extra is absent; showUser runs only for a non-null user.
		user = (UserBean) intent
				.getSerializableExtra("pass_user_bean");

		// getIntExtra returns -1 when the extra is missing, so -1 means "no flag passed".
		int flag = intent.getIntExtra("personal_flag", -1);

		if (flag != -1) {
			wishId = intent.getLongExtra("pass_wish_id", -1);
		}

		// The && short-circuits, so getFriend is only consulted when no flag was passed; with any
		// flag (e.g. 0) the button is shown even for non-friends.
		if (flag == -1 && friendManager.getFriend(user.getId()) == null) {
			sendMessageButton.setVisibility(View.GONE);
		} else {
			sendMessageButton.setVisibility(View.VISIBLE);
		}

		// The listener gets the activity itself and can reach user and the managers through the
		// static accessors above.
		sendMessageButton.setOnClickListener(new SendMessageClickListener(this));
		
		if (user != null) {
			showUser(user);
		}
	}

	/**
	 * 将传过来的user显示在UI上
	 * 
	 * @param user
	 */

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showUser(UserBean user) {

		nicknameText.setText(user.getNickname());

		// Strictly greater: on HONEYCOMB itself the support action bar is used; only later levels
		// use the framework one.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setTitle(user.getNickname());
		} else {
			getSupportActionBar().setTitle(user.getNickname());
		}
		
		// A null district or signature falls back to a string resource instead of leaving the view
		// blank.
		if (user.getDistrict() != null) {
			locationText.setText(user.getDistrict());
		} else {
			locationText.setText(getResources().getString(R.string.tip_location_error));
		}

		if (user.getSign() != null) {
			signText.setText(user.getSign());
		} else {
			signText.setText(getString(R.string.wish_setting_text_default));
		}

		// Null hides the icon; only the exact string "female" picks the female icon, and any other
		// non-null value, e.g. "unknown", shows the male icon.
		if (user.getGender() == null) {
			genderIcon.setVisibility(View.GONE);
		} else if (user.getGender().equals("female")) {
			genderIcon.setImageResource(R.drawable.icon_female);
		} else {
			genderIcon.setImageResource(R.drawable.icon_male);
		}

		if (user.getProfilePhoto() != null) {
			// The stored photo path is appended to a fixed image host, so getSuoUrl() is expected
			// to start with a slash.
			String headImgUrl = "http://img.appsite.example"
					+ user.getProfilePhoto().getSuoUrl();
			// loadHeadImage shows the default icon for an empty URI or a failed load, caches on
			// disk, decodes as RGB_565 (2 bytes per pixel instead of 4 for ARGB_8888) and fades in
			// over 300 ms.
			loadHeadImage(headImgUrl, headImage);
		} else {
			headImage.setImageResource(R.drawable.default_head_icon);
		}

		// When offline no request is made and nothing is shown about it.
		if (NetworkUtils.networkConnection(this)) {
			wishManager.recentWish(user.getId(), new RecentWishCallback(this));
		}

		headImage.setOnClickListener(new ProfileClickListener(this, user));
		
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_center);

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		} else {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// 管理初始化
		wishManager = WishService.getInstance(getApplicationContext());
		userManager = UserManager.getInstance(getApplicationContext());
		friendManager = FriendManager.getInstance(getApplicationContext());
		// Runs last because it reads friendManager and, through showUser, wishManager.
		initViews();// 控件初始化
	}
}
