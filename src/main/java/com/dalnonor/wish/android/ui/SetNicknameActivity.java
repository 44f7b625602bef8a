/*
 * Edits the user's nickname. The field starts with the application's current user's name. A text
 * watcher removes a fixed set of forbidden characters and trims the text to 16 length units, where
 * a non-ASCII character counts double. The publish button sends the name through
 * UserManager.modifyUser. On success the returned user is stored on both the manager and the
 * application, and the typed name goes back to the caller. Any failure shows a toast and keeps the
 * screen open.
 */
package com.dalnonor.wish.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.dalnonor.web.bean.ActionResult;
import com.dalnonor.web.bean.UserBean;
import com.dalnonor.wish.android.R;
import com.dalnonor.wish.app.WishApplication;
import com.dalnonor.wish.http.UserManager;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.http.Header;

public class SetNicknameActivity extends Activity implements View.OnClickListener {

	private ImageView mBack;
	private ImageView mSetting;
	private EditText mNick;
	private UserManager um;
	private WishApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_nickname);
		initView();
	}

	private void initView() {
		um = new UserManager(this);
		app = (WishApplication) getApplication();
		mBack = (ImageView) findViewById(R.id.wish_nickname_to_exit);
		mSetting = (ImageView) findViewById(R.id.wish_nickname_publish);
		mNick = (EditText) findViewById(R.id.wish_nickname_accounts);
		// The application must already hold a user bean here, or this line throws.
		mNick.setText(app.getUserBean().getNickname());
		mBack.setOnClickListener(this);
		mSetting.setOnClickListener(this);
		mNick.addTextChangedListener(mTextWatcher);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.wish_nickname_to_exit) {
			finish();
		} else if (v.getId() == R.id.wish_nickname_publish) {
			setNickname();
		}
	}

	private TextWatcher mTextWatcher = new TextWatcher() {
		// The limit is in calculateLength units, not characters: 16 ASCII characters or 8 others.
		int maxLength = 16;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Reads the view's full text rather than s, so a forbidden character is dropped
			// wherever it sits, including in pasted text.
			String editable = mNick.getText().toString();
			String str = stringFilter(editable);
			if (!editable.equals(str)) {
				// The watcher is detached so setText does not run it again. The cursor is then
				// moved to the end, since setText does not keep it.
				mNick.removeTextChangedListener(mTextWatcher);
				mNick.setText(str);
				mNick.addTextChangedListener(mTextWatcher);
				mNick.setSelection(mNick.getText().length());
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Detached so that the deletions below do not call this watcher again.
			mNick.removeTextChangedListener(mTextWatcher);
			int editStart = mNick.getSelectionStart();
			int selectionEnd = mNick.getSelectionEnd();
			// Drop the character before the cursor until the text fits. For example, a ninth
			// Chinese character typed at the end brings 18 down to 16.
			// The view's own text is cut: when onTextChanged filtered it, setText replaced s.
			while (calculateLength(mNick.getText().toString()) > maxLength) {
				// Each pass removes the character just before the cursor and moves both cursor
				// ends back by one.
				mNick.getText().delete(editStart - 1, selectionEnd);
				editStart--;
				selectionEnd--;
			}
			mNick.addTextChangedListener(mTextWatcher);

		}
	};

	/**
	 * @Title: calculateLength
	 * @Description: 计算输入框中的子符获取长度 中文字符长度为2
	 */
	private int calculateLength(CharSequence c) {
		// Characters 1 to 126 count 1, and every other char counts 2. For example, "ab你" gives
		// 1+1+2=4, and an emoji stored as two chars gives 4.
		float len = 0;
		for (int i = 0; i < c.length(); i++) {
			int tmp = (int) c.charAt(i);
			if (tmp > 0 && tmp < 127) {
				len += 1;
			} else {
				len += 2;
			}
		}
		return Math.round(len);
	}

	/**
	 * @Title: stringFilter
	 * @Description: 去除特殊字符
	 */
	private String stringFilter(String str) throws PatternSyntaxException {
		// Inside the character class the backslash escapes the colon, so the set removed is / : *
		// ? < > | double quote, newline and tab.
		String regEx = "[/\\:*?<>|\"\n\t]";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(str);
		return m.replaceAll("");
	}

	/**
	 * @Title: setNickname
	 * @Description: 昵称
	 */
	private void setNickname() {
		final String nickname = mNick.getText().toString();
		// Only an empty field is refused here; the length limit is applied while typing.
		if (nickname.length() == 0) {
			Toast.makeText(this, getString(R.string.tip_nickname_please_input),
					Toast.LENGTH_LONG).show();
		} else {
			um.modifyUser(nickname, null, null, null,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(String content) {
							ActionResult<UserBean> ar = JSON.parseObject(
									content,
									new TypeReference<ActionResult<UserBean>>() {
									});
							// On success the returned user replaces the copy on both the manager
							// and the application. The caller receives the field's text under
							// pass_nickname.
							if (ar.isStatus()) {
								um.setUserBean(ar.getData());
								app.setUser(ar.getData());
								Intent intent = new Intent();
								Bundle bunle = new Bundle();
								bunle.putString("pass_nickname", mNick
										.getText().toString());
								intent.putExtras(bunle);
								setResult(Activity.RESULT_OK, intent);
								Toast.makeText(
										SetNicknameActivity.this,
										getString(R.string.tip_set_nickname_success),
										Toast.LENGTH_LONG).show();
								finish();
							} else {
								Toast.makeText(
										SetNicknameActivity.this,
										getString(R.string.tip_server_exception),
										Toast.LENGTH_LONG).show();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							// The base handler runs first. Then the same server-error toast as for
							// a false status is shown, and the screen stays open for another try.
							super.onFailure(statusCode, headers, responseBody,
									error);
							Toast.makeText(
									SetNicknameActivity.this,
									getString(R.string.tip_server_exception),
									Toast.LENGTH_LONG).show();

						}

					});
		}
	}
}
