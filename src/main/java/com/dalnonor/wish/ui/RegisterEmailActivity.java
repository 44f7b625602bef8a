/*
 * Registers an account with an email address and a password and shows the same tappable protocol
 * link as phone signup. Once online, register validates the email, then the password length and
 * then its format, each failure ending in a toast. A valid form goes to AccountManager.register,
 * with a null phone number, and a RegisterEmailCallback that is given the email and password. Code
 * outside the class works with the wait dialog and managers through the static accessors and calls
 * launchWishActivity to go on.
 */
package com.dalnonor.wish.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnonor.wish.android.R;
import com.dalnonor.wish.http.ParamsException;

import unnamed.AccountManager;
import unnamed.UserManager;
import unnamed.RegisterEmailCallback;
import unnamed.WaitDialog;
import unnamed.NetworkUtils;
import unnamed.ValidationUtils;

public class RegisterEmailActivity extends ActionBarActivity implements
		View.OnClickListener {

	private EditText emailText;// 邮箱
	private EditText passwordText;// 密码
	private Button registerButton;// 注册按钮
	private TextView protocolText;// 许愿协议
	private AccountManager registerManager;// 注册管理
	private UserManager userManager;
	private WaitDialog waitDialog;

	public static WaitDialog getWaitDialog(RegisterEmailActivity activity) {
		return activity.waitDialog;
	}

	public static UserManager getUserManager(RegisterEmailActivity activity) {
		return activity.userManager;
	}

	public static AccountManager getRegisterManager(RegisterEmailActivity activity) {
		return activity.registerManager;
	}

	// 初始化View
	private void initViews() {
		emailText = (EditText) findViewById(R.id.register__email_email_text);
		passwordText = (EditText) findViewById(R.id.register_email_email_password);
		registerButton = (Button) findViewById(R.id.register_btn_email_register);
		protocolText = (TextView) findViewById(R.id.register_email_auto_linke);

		String htmlString = "<a href=\"http://api.appsite.example/html/protocal.html\"><u>"
				+ getResources().getString(R.string.wish_protocal) + "</u></a>";
		// LinkMovementMethod is what makes the HTML anchor respond to taps.
		protocolText.setText(Html.fromHtml(htmlString));
		protocolText.setMovementMethod(LinkMovementMethod.getInstance());
		registerButton.setOnClickListener(this);
	}

	// 注册
	private void register() {
		String email = emailText.getText().toString().trim();
		String password = passwordText.getText().toString().trim();
		final String IMSI = NetworkUtils.getIMSI(RegisterEmailActivity.this);// SIM卡IMSI
		if (!ValidationUtils.isEmail(email)) {
			Toast.makeText(this, getString(R.string.phone_number_error),
					Toast.LENGTH_LONG).show();
		} else if (password.length() >= 6 && password.length() <= 20) {

			if (!ValidationUtils.isPassword(password)) {
				Toast.makeText(this, getString(R.string.password_error),
						Toast.LENGTH_LONG).show();
			} else {
				try {
					// The phone and third identity arguments are null for email signup; a
					// ParamsException is only printed.
					registerManager.register(null, email, null, password, IMSI,
							new RegisterEmailCallback(RegisterEmailActivity.this,
									email,password));
				} catch (ParamsException e) {
					e.printStackTrace();
				}
			}
		} else {
			Toast.makeText(this, getString(R.string.password_error),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 进入WishActivity
	 */
	public static void launchWishActivity(RegisterEmailActivity activity) {
		activity.startWishActivity();
	}

	// 实际启动WishActivity
	private void startWishActivity() {
		Intent intent = new Intent();
		intent.setClass(RegisterEmailActivity.this, WishActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// CLEAR_TOP with SINGLE_TOP reuses an existing WishActivity in the task and finishes
		// everything above it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_btn_email_register:
			// Registration is attempted only when a network connection is reported.
			if (NetworkUtils.networkConnection(RegisterEmailActivity.this)) {
				register();
			}
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_email);
		registerManager = AccountManager.getInstance(getApplicationContext());
		userManager = UserManager.getInstance(getApplicationContext());
		initViews();
		// Built after the views; callbacks reach it through getWaitDialog.
		waitDialog = new WaitDialog(RegisterEmailActivity.this,
				R.style.WaitDialogStyle, getString(R.string.registerWaitDialog));// 初始化WaitDialog
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
