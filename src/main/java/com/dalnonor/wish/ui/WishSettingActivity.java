/*
 * Runs the account settings screen: it shows the signed-in user's name, signature, gender, avatar,
 * app version and email or phone, taken from UserManager and AccountManager, and routes taps to
 * editing screens or dialogs. onCreate gets both managers and the image loader before bindViews
 * and bindUserInfo, because bindUserInfo reads the managers and writes into the bound views. Edits
 * made in other activities come back through onActivityResult by request code. An avatar image
 * path goes to ClippingActivity, and the cropped result is shown and then uploaded. The static
 * getters let callback and listener classes reach this activity's private managers, gender label
 * and wait dialog.
 */
package com.dalnonor.wish.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnonor.wish.android.R;
import com.dalnonor.wish.http.ParamsException;
import com.dalnonor.wish.ui.widget.CircularImage;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.File;
import java.io.FileNotFoundException;

import unnamed.AccountManager;
import unnamed.BitmapUtil;
import unnamed.DialogUtils;
import unnamed.ExitCancelClickListener;
import unnamed.ExitConfirmClickListener;
import unnamed.GenderModifyCallback;
import unnamed.LoadingDialog;
import unnamed.ProfilePhotoCallback;
import unnamed.UserManager;
import unnamed.WaitDialog;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class WishSettingActivity extends ActionBarActivity implements View.OnClickListener {
	private RelativeLayout headLayout, nameLayout, signLayout, genderLayout;
	private LinearLayout exitLoginLayout,phoneNumberLayout;
	private CircularImage headIcon;
	private TextView nameText, signText,versionText, genderText, phoneNumberText,emailText,emailLabel;
	/**
	 * Request code for ClippingActivity; onActivityResult matches the crop result against this
	 * same field, so changing it changes both sides.
	 */
	private int cropRequestCode = 3;
	private UserManager userManager;
	private AccountManager accountManager;
	private ImageLoader imageLoader;
	private WaitDialog waitDialog;
	private Dialog genderDialog;
	private CheckBox maleCheckBox, femaleCheckBox;


	/**
	 * Must run after setContentView, since every lookup reads the inflated layout. It registers
	 * this activity as the click listener for the editable rows, the exit row and the avatar, and
	 * onClick tells them apart by view id.
	 */
	private void bindViews() {
		headLayout = (RelativeLayout) findViewById(R.id.wish_setting_head_layout);
		nameLayout = (RelativeLayout) findViewById(R.id.wish_setting_name_layout);
		signLayout = (RelativeLayout) findViewById(R.id.wish_setting_sign_layout);
		genderLayout = (RelativeLayout) findViewById(R.id.wish_setting_gender_layout);
		phoneNumberLayout=(LinearLayout) findViewById(R.id.wish_setting_phonenumber_layout);
		exitLoginLayout = (LinearLayout) findViewById(R.id.wish_setting_exit_login_layout);
		headIcon = (CircularImage) findViewById(R.id.wishsetting_headicon);
		nameText = (TextView) findViewById(R.id.wish_setting_name_text);
		signText = (TextView) findViewById(R.id.wish_setting_sign_text);
		genderText = (TextView) findViewById(R.id.wish_setting_gender_text);
		emailText=(TextView) findViewById(R.id.wish_setting_email_text);
		versionText = (TextView) findViewById(R.id.wish_setting_version_code);
		emailLabel=(TextView) findViewById(R.id.wish_setting_email);
		phoneNumberText = (TextView) findViewById(R.id.wish_setting_phonenumber_text);
		genderLayout.setOnClickListener(this);
		headLayout.setOnClickListener(this);
		nameLayout.setOnClickListener(this);
		signLayout.setOnClickListener(this);
		exitLoginLayout.setOnClickListener(this);
		headIcon.setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful results are handled; a cancelled result for any code leaves the screen
		// as it is.
		if (resultCode == RESULT_OK) {
			// Codes 1 and 2 both end by passing an absolute image path to ClippingActivity under
			// "photo_name". Code 1 uses the temp photo file from BitmapUtil rather than anything
			// in the returned intent.
			if (requestCode == 1) {
				File f = BitmapUtil.getTempPhotoFile("jpg");
				String path = f.getAbsolutePath();
				Intent intent = new Intent(this, ClippingActivity.class);
				intent.putExtra("photo_name", path);
				startActivityForResult(intent, cropRequestCode);
			} else if (requestCode == 2) {
				// Code 2 resolves the picked image's URI to a file path through the MediaStore
				// DATA column and uses the first row. A picture with no local file (no row, no DATA
				// column or a null path) is ignored.
				Uri originalUri = data.getData();// 获得图片的uri
				String[] projection = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(originalUri,
						projection, null, null, null);
				String filePath = null;
				if (cursor != null && cursor.moveToFirst()) {
					int columnIndex = cursor.getColumnIndex(projection[0]);
					filePath = columnIndex < 0 ? null : cursor.getString(columnIndex);// 获取路径
				}
				if (cursor != null) {
					cursor.close();
				}
				if (filePath == null) {
					return;
				}
				File f = new File(filePath);
				String path = f.getAbsolutePath();
				Intent intent = new Intent(this, ClippingActivity.class);
				intent.putExtra("photo_name", path);
				startActivityForResult(intent, cropRequestCode);
			} else if (requestCode == cropRequestCode) {
				if (data != null) {
					String path = data.getStringExtra("pass_temp_img");
					try {
						// Decoded with 200 by 200 passed as its size arguments, so the avatar
						// preview is not built from the full-size file.
						Bitmap bitmap = BitmapUtil.readBitmap(path, 200, 200);
						headIcon.setImageBitmap(bitmap);
						userManager.postProfilePhoto(new File(path),new ProfilePhotoCallback(this));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (ParamsException e) {
						e.printStackTrace();
					}
				}
			} else if (requestCode == 4) {
				// Codes 4 and 5 read getExtras() without a null check, so the edit screens must
				// return an intent that carries extras.
				String nickname = data.getExtras().getString("pass_nickname");
				nameText.setText(nickname);
			} else if (requestCode == 5) {
				String user_signature = data.getExtras().getString(
						"pass_user_signature_bean");
				signText.setText(user_signature);
			}
		}
	}

	/**
	 * Only shows a LoadingDialog and sizes it; the dialog itself decides which avatar source is
	 * used.
	 */
	private void showHeadPicker() {
		LoadingDialog dialog = new LoadingDialog(this, R.style.WaitDialogStyle, 1);
		dialog.show();
		DialogUtils.setDialogLayout(WishSettingActivity.this, dialog, 50);
	}

	/**
	 * Fills every label from the current user and account. Null nickname, signature or gender
	 * falls back to the shared default text, which onClick and showGenderDialog later read back
	 * from the labels.
	 */
	private void bindUserInfo() {
		String nickname = userManager.getCurrentUser().getNickname();
		String user_signature = userManager.getCurrentUser().getSign();
		String gender = userManager.getCurrentUser().getGender();
		String versionName=getString(R.string.app_name)+" V"+accountManager.getVersionName();
		String email=accountManager.getEmail();
		String phoneNumber=accountManager.getPhoneNumber();
		versionText.setText(versionName);
		// With only an email or only a phone, both go in the shared row: emailLabel takes the
		// caption and emailText takes the address or number. With both, the phone gets its own
		// row, which is made visible. With neither, no contact row is changed.
		if(email!=null&&phoneNumber==null){
			emailLabel.setText(getResources().getString(R.string.wish_setting_email));
			emailText.setText(email);
		}else if(email==null&&phoneNumber!=null){
			emailLabel.setText(getResources().getString(R.string.wish_setting_phonenumber));
			emailText.setText(phoneNumber);
		}else if(email!=null&&phoneNumber!=null){
			phoneNumberText.setText(phoneNumber);
			phoneNumberLayout.setVisibility(View.VISIBLE);
		}
		if (nickname != null) {
			nameText.setText(nickname);
		} else {
			nameText.setText(getString(R.string.wish_setting_text_default));
		}
		if (user_signature != null) {
			signText.setText(user_signature);
		} else {
			signText.setText(getString(R.string.wish_setting_text_default));
		}
		// Only the exact value "male" shows as male. Any other non-null value, such as "Male" or
		// "unknown", is shown as female.
		if (gender != null) {
			if (gender.equals("male")) {
				genderText.setText(getString(R.string.wish_setting_male));
			} else {
				genderText.setText(getString(R.string.wish_setting_female));
			}
		} else {
			genderText.setText(getString(R.string.wish_setting_text_default));
		}
		// The default head icon stands in while loading, for an empty URI and on failure. Images
		// are cached on disk, scaled exactly, decoded as RGB_565 and faded in over 300 ms.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.default_head_icon)
		.showImageForEmptyUri(R.drawable.default_head_icon)
		.showImageOnFail(R.drawable.default_head_icon)
		.resetViewBeforeLoading(true).cacheOnDisk(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.displayer(new FadeInBitmapDisplayer(300)).build();
		if (userManager.getCurrentUser().getProfilePhoto() != null) {
			// The avatar URL is a fixed host prefix joined with the photo's getSuoUrl path, so
			// that value must begin with the path separator.
			imageLoader.displayImage("http://img.sample-host.example"+userManager.getCurrentUser().getProfilePhoto().getSuoUrl(), headIcon,options);
		} else {
			headIcon.setImageResource(R.drawable.default_head_icon);
		}
	}

	/**
	 * Builds the logout confirmation from exit_edit_dialog. Both buttons get this activity and the
	 * dialog, so the listeners can close it. Touches outside the dialog do not dismiss it, and the
	 * layout is sized only after show().
	 */
	private void showExitDialog() {
		final Dialog dialog = new Dialog(this, R.style.WaitDialogStyle);
		View dialogView = LayoutInflater.from(this).inflate(R.layout.exit_edit_dialog, null);
		TextView textView=(TextView) dialogView.findViewById(R.id.exit_edit_dialog_content);
		textView.setText(getResources().getText(R.string.tip_exit_login));
		TextView cancelTextView = (TextView) dialogView.findViewById(R.id.exit_edit_dialog_cancel);
		TextView okTextView = (TextView) dialogView.findViewById(R.id.exit_edit_dialog_sure);
		cancelTextView.setOnClickListener(new ExitCancelClickListener(this,dialog));
		okTextView.setOnClickListener(new ExitConfirmClickListener(this,dialog));
		dialog.setContentView(dialogView);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		DialogUtils.setDialogLayout(this, dialog, 60);
	}

	/**
	 * Stores the dialog and both check boxes in fields, because the male and female rows send
	 * their clicks to this activity's onClick, which checks the boxes and passes genderDialog on
	 * to updateGender.
	 */
	private void showGenderDialog(String gender) {
		genderDialog = new Dialog(this, R.style.WaitDialogStyle);
		View view = LayoutInflater.from(this).inflate(R.layout.setting_gender_dialog, null);
		femaleCheckBox = (CheckBox) view.findViewById(R.id.wish_setting_femalecheckbox);
		maleCheckBox = (CheckBox) view.findViewById(R.id.wish_setting_malecheckbox);
		RelativeLayout felamlLayout = (RelativeLayout) view. findViewById(R.id.wish_setting_felamlLayout);
		RelativeLayout maleLayout = (RelativeLayout) view. findViewById(R.id.wish_setting_maleLayout);
		genderDialog.setCanceledOnTouchOutside(true);
		maleLayout.setOnClickListener(this);
		felamlLayout.setOnClickListener(this);
		// Compares the displayed label, not the stored value. Male matches exactly and female
		// matches as a suffix. The default placeholder text matches neither, so both boxes keep
		// their layout state.
		if(gender.equals(getResources().getString(R.string.wish_setting_male))){
			maleCheckBox.setChecked(true);
			femaleCheckBox.setChecked(false);
		}else if(gender.endsWith(getResources().getString(R.string.wish_setting_female))){
			femaleCheckBox.setChecked(true);
			maleCheckBox.setChecked(false);
		}
		genderDialog.setContentView(view);
		genderDialog.show();
		DialogUtils.setDialogLayout(WishSettingActivity.this,genderDialog, 50);
	}

	@Override
	public void onClick(View v) {
		// Each branch checks one view id. Row clicks from the settings layout and from the gender
		// dialog both arrive here.
		if (v.getId() == R.id.wish_setting_name_layout) {
			Intent intent = new Intent(WishSettingActivity.this,ChangeNameActivity.class);
			// Sends the trimmed label text. When no nickname is set, that is the default
			// placeholder string rather than an empty value.
			intent.putExtra("nickname", nameText.getText().toString().trim());
			startActivityForResult(intent, 4);
		} else if (v.getId() == R.id.wish_setting_sign_layout) {
			Intent intent = new Intent(WishSettingActivity.this,ChangeSignActivity.class);
			// The extra key "singale" must match the key ChangeSignActivity reads. Request code 5
			// ties the reply to the signature branch of onActivityResult.
			intent.putExtra("singale", signText.getText().toString().trim());
			startActivityForResult(intent, 5);
		} else if (v.getId() == R.id.wish_setting_gender_layout) {
			showGenderDialog(genderText.getText().toString());
		} else if (v.getId() == R.id.wish_setting_head_layout) {
			showHeadPicker();
		} else if (v.getId() == R.id.wish_setting_felamlLayout) {
			femaleCheckBox.setChecked(true);
			maleCheckBox.setChecked(false);
			updateGender("female",genderDialog);
		} else if (v.getId() == R.id.wish_setting_maleLayout) {
			maleCheckBox.setChecked(true);
			femaleCheckBox.setChecked(false);
			updateGender("male",genderDialog);
		} else if (v.getId() == R.id.wish_setting_exit_login_layout) {
			showExitDialog();
		}else if (v.getId() == R.id.wishsetting_headicon) {
			if(userManager.getCurrentUser().getProfilePhoto()!=null){
				String headbase_url=userManager.getCurrentUser().getProfilePhoto().getFileUrl();
				Intent intent = new Intent(WishSettingActivity.this,ShowBigHeadActivity.class);
				intent.putExtra("headbase_url", headbase_url);
				startActivity(intent);
			}
		}
	}


	/**
	 * Sends only the gender to modifyUser, with null for the other fields. The callback gets the
	 * activity, the dialog and the chosen gender for its handling of the reply.
	 */
	private void updateGender(final String gender, final Dialog dialog) {
		userManager.modifyUser(null, gender, null, null,new GenderModifyCallback(WishSettingActivity.this,dialog,gender));
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wish_settings);
		// Devices strictly above HONEYCOMB use the framework action bar. HONEYCOMB itself and
		// lower go through the support action bar.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		} else {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		// Created once here and reached by callbacks through getWaitDialog; it is not shown at
		// this point.
		waitDialog = new WaitDialog(WishSettingActivity.this,R.style.WaitDialogStyle, getString(R.string.wish_setting_waitdialog));
		userManager = UserManager.getInstance(getApplicationContext());
		accountManager = AccountManager.getInstance(getApplicationContext());
		imageLoader = ImageLoader.getInstance();
		bindViews();
		bindUserInfo();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * These four static getters read private fields from a given instance, so they return null if
	 * called before that instance's onCreate has run.
	 */
	public static UserManager getUserManager(WishSettingActivity wishSettingActivity){
		return wishSettingActivity.userManager;
	}

	public static TextView getGenderText(
			WishSettingActivity wishSettingActivity) {
		return wishSettingActivity.genderText;
	}

	public static WaitDialog getWaitDialog(
			WishSettingActivity wishSettingActivity) {
		return wishSettingActivity.waitDialog;
	}

	public static AccountManager getAccountManager(
			WishSettingActivity wishSettingActivity) {
		return wishSettingActivity.accountManager;
	}
}
