/*
 * Registers a new account with phone number and password, offering email signup and a country
 * picker as alternatives. The area code box and the country label are kept in step:
 * CountryActivity returns a name and a code through onActivityResult, and a TextWatcher and focus
 * listeners receive the activity itself. register validates the number and password, then hands
 * area code plus number to AccountManager.register with a RegisterCallback. Code outside the class
 * works with the form, the managers and the wait dialog through the static accessors and uses
 * launchWishActivity to move on.
 */
package com.dalnonor.wish.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnonor.wish.android.R;
import com.dalnonor.wish.http.ParamsException;

import java.util.HashMap;

import unnamed.AccountManager;
import unnamed.UserManager;
import unnamed.RegisterPhoneTextWatcher;
import unnamed.AreaCodeFocusListener;
import unnamed.PhoneFocusListener;
import unnamed.RegisterCallback;
import unnamed.WaitDialog;
import unnamed.NetworkUtils;
import unnamed.ValidationUtils;

public class RegisterActivity extends ActionBarActivity implements
		View.OnClickListener {

	private Button loginButton;// 登录按钮
	private EditText areaCodeText;// 区号
	private EditText phoneText;// 电话
	private EditText passwordText;// 密码
	private TextView emailText;// Email注册
	private TextView protocolText;// 许愿协议
	private RelativeLayout countryLayout;// 国家所在布局
	private TextView countryText;// 国家
	private AccountManager registerManager;// 注册
	private UserManager userManager;
	private HashMap<String, String> countryCodes;
	private WaitDialog waitDialog;

	/**
	 * Request code shared by startActivityForResult and onActivityResult; being public and
	 * non-final, a change elsewhere alters both.
	 */
	public static int countryRequestCode = 1;

	public static HashMap getCountryCodes(RegisterActivity activity) {
		return activity.countryCodes;
	}

	public static WaitDialog getWaitDialog(RegisterActivity activity) {
		return activity.waitDialog;
	}

	public static UserManager getUserManager(RegisterActivity activity) {
		return activity.userManager;
	}

	public static AccountManager getRegisterManager(RegisterActivity activity) {
		return activity.registerManager;
	}

	public static TextView getCountryText(RegisterActivity activity) {
		return activity.countryText;
	}

	public static EditText getPhoneText(RegisterActivity activity) {
		return activity.phoneText;
	}

	public static EditText getAreaCodeText(RegisterActivity activity) {
		return activity.areaCodeText;
	}

	// 初始化View
	private void initViews() {
		loginButton = (Button) findViewById(R.id.register_btn_login);
		areaCodeText = (EditText) findViewById(R.id.register_area_code);
		phoneText = (EditText) findViewById(R.id.register_phone_number);
		// The phone box takes focus while the area code box is drawn with the activated
		// background.
		phoneText.requestFocus();
		areaCodeText
				.setBackgroundResource(R.drawable.apptheme_textfield_activated_holo_light);
		passwordText = (EditText) findViewById(R.id.register_password);
		emailText = (TextView) findViewById(R.id.register_email);
		countryText = (TextView) findViewById(R.id.register_country_text);
		protocolText = (TextView) findViewById(R.id.register_auto_linke);
		// Html.fromHtml turns the anchor into a link span, and LinkMovementMethod makes it respond
		// to taps.
		String htmlString = "<a href=\"http://api.appsite.example/html/protocal.html\"><u>"
				+ getResources().getString(R.string.wish_protocal) + "</u></a>";
		protocolText.setText(Html.fromHtml(htmlString));
		protocolText.setMovementMethod(LinkMovementMethod.getInstance());
		countryLayout = (RelativeLayout) findViewById(R.id.register_country_layout);

		// China and "+86" are the defaults; the text is set before the TextWatcher is attached, so
		// this assignment does not fire it.
		countryText
				.setText(getResources()
						.getString(R.string.tip_default_county_china));
		areaCodeText.setText("+86");

		// 初始化国家代码与地区映射表
		String[] countryList = getResources().getStringArray(
				R.array.countrylist);
		String[] areaCodeList = getResources().getStringArray(
				R.array.counry_code_list);
		// The two arrays are parallel: entry i of each names the same country, and the code array
		// must be at least as long as the country list. A repeated area code keeps the last
		// country put.
		for (int i = 0; i < countryList.length; i++) {
			countryCodes.put(areaCodeList[i], countryList[i]);
		}

		// 监听区号输入框
		areaCodeText.addTextChangedListener(new RegisterPhoneTextWatcher(this));
		// 监听区号获得焦点
		areaCodeText
				.setOnFocusChangeListener(new AreaCodeFocusListener(this));
		// 监听电话获得焦点
		phoneText.setOnFocusChangeListener(new PhoneFocusListener(this));

		countryLayout.setOnClickListener(this);
		emailText.setOnClickListener(this);
		loginButton.setOnClickListener(this);
	}

	// 注册
	private void register() {
		String phoneNumber = phoneText.getText().toString().trim();
		String password = passwordText.getText().toString().trim();
		String areaCode = areaCodeText.getText().toString().trim();
		// The area code text already carries its "+", e.g. "+86" and "13800000000" give
		// "+8613800000000".
		String completeNumber = areaCode + phoneNumber;
		final String IMSI = NetworkUtils.getIMSI(RegisterActivity.this);// SIM卡IMSI
		// Only the bare number is validated; the area code is not checked here.
		if (!ValidationUtils.isPhoneNumberValid(phoneNumber)) {
			Toast.makeText(this, getString(R.string.phone_number_error),
					Toast.LENGTH_LONG).show();
		}

		else if (password.length() >= 6 && password.length() <= 20
				&& ValidationUtils.isPassword(password)) {
			try {
				// Phone registration passes null for the two other identity arguments; a
				// ParamsException is only printed.
				registerManager.register(completeNumber, null, null, password,
						IMSI, new RegisterCallback(RegisterActivity.this,
								completeNumber, password));
			} catch (ParamsException e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(this, getString(R.string.password_error),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 进入WishActivity
	 */
	public static void launchWishActivity(RegisterActivity activity) {
		// Static entry point so code holding the activity can open WishActivity through the
		// private method below.
		activity.startWishActivity();
	}

	// 实际启动WishActivity
	private void startWishActivity() {
		Intent intent = new Intent();
		intent.setClass(RegisterActivity.this, WishActivity.class);
		// With CLEAR_TOP plus SINGLE_TOP, an existing WishActivity in the task has everything
		// above it finished and gets the Intent through onNewIntent rather than being recreated.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.register_btn_login:
			// 检查网络
			if (NetworkUtils.networkConnection(RegisterActivity.this)) {
				register();
			}
			break;
		case R.id.register_email:
			startActivity(new Intent(RegisterActivity.this,
					RegisterEmailActivity.class));
			break;
		case R.id.register_country_layout:
			Intent intent = new Intent(RegisterActivity.this,
					CountryActivity.class);
			// The picked country comes back to onActivityResult under this request code.
			startActivityForResult(intent, countryRequestCode);
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		registerManager = AccountManager.getInstance(getApplicationContext());
		userManager = UserManager.getInstance(getApplicationContext());
		// Must exist before initViews, which fills it.
		countryCodes = new HashMap<String, String>();
		initViews();

		waitDialog = new WaitDialog(RegisterActivity.this,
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Only the first Back event finishes; repeats from a held key go to the default
			// handling.
			if (event.getRepeatCount() == 0) {
				finish();
				handled = true;
			}
			break;
		}

		if (!handled) {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Both the result code and the request code must match; a cancelled picker leaves the
		// fields unchanged.
		if (resultCode == RESULT_OK) {
			if (requestCode == countryRequestCode) {
				String countryName = data.getStringExtra("countryname");
				String countryCode = data.getStringExtra("countryCode");

				countryText.setText(countryName);
				// A returned code such as "44" becomes "+44", and the cursor then moves to the end
				// so typing continues after it.
				areaCodeText.setText("+" + countryCode);
				areaCodeText.setSelection(areaCodeText.getText().length());// 区号光标定位到最后面
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// The Up arrow enabled in the action bar closes the screen like Back.
		case android.R.id.home:
			finish();
			handled = true;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
}
