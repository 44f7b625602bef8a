/*
 * Collects a nickname and gender to finish a user's profile and sends them, with the city from the
 * app's location provider, to UserManager.modifyUser through a ModifyUserCallback. The male and
 * female layouts act as a two-way choice: each tap updates both checkboxes and the gender string
 * that is submitted. The wait dialog is created only when showWaitDialog is called, so
 * getWaitDialog returns null until then. Leaving by Back or Up reports RESULT_OK to the caller.
 */
package com.dalnonor.wish.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dalnonor.wish.android.R;
import com.dalnonor.wish.app.WishApplication;

import unnamed.UserManager;
import unnamed.ModifyUserCallback;
import unnamed.WaitDialog;
import unnamed.NetworkUtils;

public class RegisterUserActivity extends ActionBarActivity implements
		View.OnClickListener {
	private Button enterButton;// 确定按钮
	private EditText nicknameText;// 昵称
	private CheckBox maleCheckBox;// 男性Checkbox
	private CheckBox femaleCheckBox;// 女性Checkbox
	private LinearLayout maleLayout;// 男性layout
	private LinearLayout femaleLayout;// 女性layout
	/**
	 * Submitted as "female" unless the male layout is tapped.
	 */
	private String gender = "female";
	private UserManager userManager;
	private WishApplication app;
	private WaitDialog waitDialog;

	public static UserManager getUserManager(RegisterUserActivity activity) {
		return activity.userManager;
	}

	public static WaitDialog getWaitDialog(RegisterUserActivity activity) {
		return activity.waitDialog;
	}

	/**
	 * Each call builds and shows a fresh dialog, replacing the field's earlier reference.
	 */
	public static void showWaitDialog(RegisterUserActivity activity) {
		activity.createWaitDialog();
	}

	// 初始化View
	private void initViews() {
		nicknameText = (EditText) findViewById(R.id.update__user_nickname_text);
		enterButton = (Button) findViewById(R.id.update_user_btn_enter);
		femaleCheckBox = (CheckBox) findViewById(R.id.update_user_femalecheckbox);
		maleCheckBox = (CheckBox) findViewById(R.id.update_user_malecheckbox);
		maleLayout = (LinearLayout) findViewById(R.id.update_user_maleLayout);
		femaleLayout = (LinearLayout) findViewById(R.id.update_user_femalLayout);

		enterButton.setOnClickListener(this);
		// The layouts take the taps and set both checkboxes by hand, so after any tap exactly one
		// is checked.
		maleLayout.setOnClickListener(this);
		femaleLayout.setOnClickListener(this);
	}

	private void submitUser() {
		String nickname = nicknameText.getText().toString().trim();
		if (NetworkUtils.networkConnection(RegisterUserActivity.this)) {
			// The district is the city name of the location the application's provider currently
			// holds.
			String district = app.getLocationProvider().getLocation()
					.getCityName();
			// Nickname, gender and district are sent; the third argument is null.
			userManager.modifyUser(nickname, this.gender, null, district,
					new ModifyUserCallback(RegisterUserActivity.this));
		}
	}

	private void createWaitDialog() {
		waitDialog = new WaitDialog(RegisterUserActivity.this,
				R.style.WaitDialogStyle, getString(R.string.wish_setting_waitdialog));
		waitDialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.update_user_btn_enter:
			// A blank or whitespace-only nickname, e.g. "   " which trims to "", shows a prompt
			// instead of submitting.
			if (nicknameText.getText().toString().trim() == null
					|| nicknameText.getText().toString().trim().length() == 0) {
				Toast.makeText(
						RegisterUserActivity.this,
						getResources().getString(
								R.string.register_please_create_username),
						Toast.LENGTH_SHORT).show();
			} else {
				submitUser();
			}
			break;
		case R.id.update_user_maleLayout:
			maleCheckBox.setChecked(true);
			femaleCheckBox.setChecked(false);
			this.gender = "male";
			break;
		case R.id.update_user_femalLayout:
			maleCheckBox.setChecked(false);
			femaleCheckBox.setChecked(true);
			this.gender = "female";
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_user);

		// Both userManager and app must be set before submitUser runs, since it uses each of them.
		userManager = UserManager.getInstance(getApplicationContext());
		app = (WishApplication) getApplication();
		initViews();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back reports RESULT_OK before finishing, whether or not a nickname was submitted. Back is
		// always consumed; other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			setResult(RESULT_OK);
			this.finish();
		}
		// A repeated Back event (repeat count above zero) is still consumed, but the activity does
		// not finish.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up also reports RESULT_OK, and the item is then still passed to the default
			// handling.
			setResult(RESULT_OK);
			this.finish();
		}
		return super.onOptionsItemSelected(item);
	}

}
