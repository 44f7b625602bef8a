/*
 * Runs the settings screen. It shows the nickname and profile photo from the application's shared
 * user bean, opens the nickname, terms, about and feedback screens, and lets the user replace the
 * profile photo. A photo change passes through a chain of results in onActivityResult. First,
 * camera or gallery output is re-encoded by ImageFactory and sent to ClippingActivity. The clipped
 * file's path then comes back and is uploaded through UserManager. Only a successful server status
 * updates the user bean and the icon.
 */
package com.dalnonor.wish.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.dalnonor.web.bean.ActionResult;
import com.dalnonor.web.bean.PhotoBean;
import com.dalnonor.wish.android.R;
import com.dalnonor.wish.android.ui.widget.CircularImage;
import com.dalnonor.wish.app.WishApplication;
import com.dalnonor.wish.http.ParamsException;
import com.dalnonor.wish.http.UserManager;
import com.dalnonor.wish.util.ImageFactory;
import com.dalnonor.wish.app.WishConfig;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.File;
import java.io.FileNotFoundException;

public class SettingActivity extends Activity implements OnClickListener {

	private ImageView mBack;
	private RelativeLayout mHeadicon;
	private RelativeLayout mUsername;
	private RelativeLayout mUseprovision;
	private RelativeLayout mAboutwish;
	private Button mAdvisefeedback;
	/**
	 * Photo-source popup. It is built once in initPopup, shown by the head icon row and dismissed
	 * by every popup button.
	 */
	private PopupWindow popupWindow;
	private View popView;
	private Button mPhotoalbum;// 相册
	private Button mPhotograph;// 相机
	private Button mCancel;// 取消
	/**
	 * These request codes tell apart the four results onActivityResult handles, so they must stay
	 * distinct.
	 */
	private final int REQ_PICTURE = 2;// 相册返回码
	private final int REQ_CAMERA = 1;// 相机返回码
	private final int REQ_CLIPPING = 3;
	private final int REQ_SET_NICKNAME = 4;
	private CircularImage mProfileIcon;
	private ImageFactory imageFactory;
	private WishApplication app;
	private TextView mNameText;

	private ImageLoader imageloader;
	/**
	 * Posts the new photo and also receives the updated user bean after a successful upload.
	 */
	private UserManager um;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_wish_setting);
		initView();
		initPopup();
	}

	private void initView() {
		this.app = (WishApplication) this.getApplication();
		mBack = (ImageView) this.findViewById(R.id.wish_setting_bc_button);
		mHeadicon = (RelativeLayout) this
				.findViewById(R.id.wish_setting_head_icon);
		mUsername = (RelativeLayout) this
				.findViewById(R.id.wish_setting_username);
		mUseprovision = (RelativeLayout) this
				.findViewById(R.id.wish_setting_use_provision);
		mAboutwish = (RelativeLayout) this
				.findViewById(R.id.wish_setting_about_wish);
		mAdvisefeedback = (Button) this
				.findViewById(R.id.wish_setting_advise_feedback);
		mProfileIcon = (CircularImage) this.findViewById(R.id.user_photo);
		mNameText = (TextView) this.findViewById(R.id.setting_username);
		// Shown once at creation; later it changes only when a REQ_SET_NICKNAME result arrives.
		mNameText.setText(app.getUserBean().getNickname());

		imageFactory = ImageFactory.getInstance();
		um = new UserManager(this);
		mBack.setOnClickListener(this);
		mHeadicon.setOnClickListener(this);
		mUsername.setOnClickListener(this);
		mUseprovision.setOnClickListener(this);
		mAboutwish.setOnClickListener(this);
		mAdvisefeedback.setOnClickListener(this);

		imageloader = ImageLoader.getInstance();
		// While loading, loading_image is shown. An empty URI or a failed load falls back to the
		// headicon drawable. RGB_565 uses two bytes per pixel, and the image fades in over 300 ms.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.loading_image)
				.showImageForEmptyUri(R.drawable.headicon)
				.showImageOnFail(R.drawable.headicon).resetViewBeforeLoading(true)
				.cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new FadeInBitmapDisplayer(300)).build();
		// The URL is PHOTO_URL followed by the photo's getSuoUrl path. With no photo bean, the
		// default drawable is set directly without the loader.
		if(app.getUserBean().getProfilePhoto()!=null){
			imageloader.displayImage(WishConfig.PHOTO_URL+app.getUserBean()
					.getProfilePhoto().getSuoUrl(), mProfileIcon, options);
		}else{
			mProfileIcon.setImageResource(R.drawable.headicon);
		}
	}

	private void initPopup() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// It is inflated with no parent, so the popup's width and height are set explicitly below:
		// full width and content height.
		popView = inflater.inflate(R.layout.publish_choose_photo, null);
		popupWindow = new PopupWindow(popView);
		// Focusable, so the popup takes key and touch focus while it is shown.
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);

		popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		popupWindow.setWidth(LayoutParams.FILL_PARENT);

		mPhotoalbum = (Button) popView.findViewById(R.id.publish_photoalbum);
		mPhotograph = (Button) popView.findViewById(R.id.publish_photograph);
		mCancel = (Button) popView.findViewById(R.id.publish_photo_exit);
		mPhotoalbum.setOnClickListener(this);
		mPhotograph.setOnClickListener(this);
		mCancel.setOnClickListener(this);
		// A tap on the popup's root view outside its buttons closes it.
		popView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});

	}

	@Override
	public void onClick(View v) {
		// Both the screen's rows and the popup's three buttons register this method, so it
		// dispatches on the view id.
		if (v.getId() == R.id.wish_setting_bc_button) {
			Intent intent = new Intent(SettingActivity.this,
					WishListActivity.class);
			// The same result the back key returns.
			this.setResult(RESULT_OK, intent);
			this.finish();
		} else if (v.getId() == R.id.wish_setting_head_icon) {
			// Anchored to the main_setting root at the bottom, centered horizontally, with no
			// offset.
			popupWindow
					.showAtLocation((View) findViewById(R.id.main_setting), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		} else if (v.getId() == R.id.wish_setting_username) {
			Intent intent = new Intent(SettingActivity.this,
					SetNicknameActivity.class);
			// The returned nickname is read in onActivityResult under the key pass_nickname.
			startActivityForResult(intent, REQ_SET_NICKNAME);
		} else if (v.getId() == R.id.wish_setting_use_provision) {
			Intent intent = new Intent(SettingActivity.this,
					UsageTermsActivity.class);
			startActivity(intent);
		} else if (v.getId() == R.id.wish_setting_about_wish) {
			Intent intent = new Intent(SettingActivity.this,
					AboutWishActivity.class);
			startActivity(intent);
		} else if (v.getId() == R.id.wish_setting_advise_feedback) {
			Intent intent = new Intent(SettingActivity.this,
					FeedBackActivity.class);
			startActivity(intent);
		} else if (v.getId() == R.id.publish_photoalbum) {
			// The publish_photoalbum button starts camera capture. It needs mounted external
			// storage; otherwise only a toast is shown. The popup is closed either way.
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				Toast.makeText(this, getString(R.string.tip_no_sdcard),
						Toast.LENGTH_LONG).show();
			} else {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.Images.ImageColumns.ORIENTATION, 0);
				// EXTRA_OUTPUT makes the camera write the image to ImageFactory's temp file. The
				// REQ_CAMERA branch therefore reads that file and not the result intent.
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(imageFactory.getTempPhotoFile()));
				startActivityForResult(intent, REQ_CAMERA);
			}
			popupWindow.dismiss();
		} else if (v.getId() == R.id.publish_photograph) {
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				Toast.makeText(this, getString(R.string.tip_no_sdcard),
						Toast.LENGTH_LONG).show();
			} else {
				// The publish_photograph button opens a chooser for any image in external media.
				// Its result arrives as REQ_PICTURE carrying a content URI.
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						"image/*");
				startActivityForResult(
						Intent.createChooser(intent,
								getString(R.string.tip_choose_image)),
						REQ_PICTURE);
			}
			popupWindow.dismiss();
		} else if (v.getId() == R.id.publish_photo_exit) {
			popupWindow.dismiss();
		}else{
			popupWindow.dismiss();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Canceled results of any request are ignored.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQ_CAMERA) {
				try {
					// The temp capture is re-encoded with 540 and 960 as size arguments into a new
					// jpg name from createFileName in the image directory. The returned name goes
					// to ClippingActivity as photo_name.
					String fileName = imageFactory.encodeImage(imageFactory
							.getTempPhotoFile().getAbsolutePath(),
							540, 960,
							imageFactory.getImagePath()
									+ imageFactory.createFileName("jpg"));
					Intent intent = new Intent(SettingActivity.this,
							ClippingActivity.class);
					intent.putExtra("photo_name", fileName);
					startActivityForResult(intent, REQ_CLIPPING);
				} catch (FileNotFoundException e) {
					Toast.makeText(this,
							getString(R.string.tip_file_not_found),
							Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}

			} else if (requestCode == REQ_PICTURE) {

				// Assumes the picker returned data with a URI. A picture with no local file (no row,
				// no DATA column or a null path) is not used.
				Uri u = data.getData();
				String picturePath = imageFactory.getPicturePath(this, u);
				if (picturePath == null) {
					Toast.makeText(this,
							getString(R.string.tip_file_not_found),
							Toast.LENGTH_SHORT).show();
					return;
				}
				File copyFile = new File(picturePath);
				// The encoded copy keeps the picked file's name. For example, a picked
				// /x/IMG_1.jpg targets the image path plus IMG_1.jpg, so picking the same picture
				// twice reuses the same target path.
				String fileName = imageFactory.getImagePath()
						+ copyFile.getName();
				try {
					fileName = imageFactory.encodeImage(picturePath,
							540, 960,
							fileName);
					Intent intent = new Intent(SettingActivity.this,
							ClippingActivity.class);
					intent.putExtra("photo_name", fileName);
					startActivityForResult(intent, REQ_CLIPPING);
				} catch (FileNotFoundException e) {
					Toast.makeText(this,
							getString(R.string.tip_file_not_found),
							Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			} else if (requestCode == REQ_CLIPPING) {
				if (data != null) {
					// ClippingActivity returns the clipped file's path under the key path.
					String path = data.getStringExtra("path");
					try {
						// Decoding with 200 and 200 as size arguments does two jobs. It checks
						// that the clipped file is readable, and a null result skips the upload
						// with no message. It also yields the bitmap shown once the server accepts
						// the photo.
						final Bitmap b = imageFactory.readBitmap(path, 200, 200);
						if (b != null) {
							um.postProfilePhoto(new File(path),
									new AsyncHttpResponseHandler() {
										@Override
										public void onSuccess(String content) {
											Log.i("SettingPhoto----->>>>>>>",
													content);
											// The response body must parse as an ActionResult
											// wrapping a PhotoBean; its status decides success.
											ActionResult<PhotoBean> ar = JSON
													.parseObject(
															content,
															new TypeReference<ActionResult<PhotoBean>>() {
															});
											// Only a true status changes state. The returned
											// PhotoBean replaces the bean's profile photo, the
											// bean is handed to UserManager, and the
											// already-decoded bitmap is shown instead of reloading
											// from the URL.
											if (ar.isStatus()) {
												app.getUserBean().setProfilePhoto(
														ar.getData());
												um.setUserBean(app.getUserBean());
												mProfileIcon.setImageBitmap(b);
												Toast.makeText(
														SettingActivity.this,
														getString(R.string.tip_setting_headicon),
														Toast.LENGTH_LONG).show();
											} else {
												Toast.makeText(
														SettingActivity.this,
														getString(R.string.tip_server_exception),
														Toast.LENGTH_SHORT)
														.show();
											}
										}

										@Override
										public void onFailure(Throwable error,
												String content) {
											// A network or HTTP failure shows the same
											// server-error toast as a false status.
											Toast.makeText(
													SettingActivity.this,
													getString(R.string.tip_server_exception),
													Toast.LENGTH_LONG).show();
										}
									});
						}
					} catch (FileNotFoundException e) {
						// A missing clipped file is only logged; no toast is shown.
						e.printStackTrace();
					} catch (ParamsException e) {
						// A ParamsException thrown while starting the upload is reported with the
						// server-error toast.
						e.printStackTrace();
						Toast.makeText(this,
								getString(R.string.tip_server_exception), Toast.LENGTH_LONG)
								.show();
					}
				}
			} else if (requestCode == REQ_SET_NICKNAME) {
				// Only the label is updated here; the shared user bean is not touched by this
				// branch.
				Bundle b = data.getExtras();
				String nickname = b.getString("pass_nickname");
				mNameText.setText(nickname);
			}
		}
	}

	/**
	 * Keys other than back get the default handling. Only a first back press, with repeat count 0,
	 * finishes the screen; held-back repeats are swallowed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			Intent intent = new Intent(SettingActivity.this,
					WishListActivity.class);
			this.setResult(RESULT_OK, intent);
			this.finish();
			}
		// Every back event returns true, repeats included. The default back handling therefore
		// never runs, and the result and finish happen only in the branch above.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

}
