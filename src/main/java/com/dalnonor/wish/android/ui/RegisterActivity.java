/*
 * Registers a user by nickname and IMSI, then stores the returned user id, session id and user
 * bean before opening the wish list. A TextWatcher filters certain characters from the nickname
 * and caps its weighted length at 16, where ASCII counts 1 and other characters count 2. The
 * regFlag field keeps more than one registration request from being in flight.
 */
package com.dalnonor.wish.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.dalnonor.web.bean.ActionResult;
import com.dalnonor.web.bean.UserBean;
import com.dalnonor.wish.android.R;
import com.dalnonor.wish.android.ui.widget.LoadingDialog;
import com.dalnonor.wish.app.WishApplication;
import com.dalnonor.wish.http.AccountManager;
import com.dalnonor.wish.http.UserManager;
import com.dalnonor.wish.util.ParameterTool;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class RegisterActivity extends Activity {

	private EditText mNickname;
	private TextView mRegister_btn;

	private AccountManager am;
	private LoadingDialog mDialog;
	private UserManager um;

	/**
	 * True while no registration request is pending; cleared when one starts and set again on any
	 * failure.
	 */
	private boolean regFlag = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wish_register);
		initView();
	}

	private void initView() {
		mDialog = new LoadingDialog(this, R.style.MyDialogStyle);
		mRegister_btn = (TextView) findViewById(R.id.wish_register_button);
		mNickname = (EditText) findViewById(R.id.wishregister_edittext);
		mNickname.addTextChangedListener(mTextWatcher);

		am = new AccountManager(this);
		um = new UserManager(this);

		mRegister_btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						/* 输入框有字符，并且当前没有正在进行的注册 */
						if (!(mNickname.getText() == null || mNickname.getText().toString().trim().length() == 0) && regFlag) {
							// Cleared before the request so further taps do nothing until it fails
							// or the screen closes.
							regFlag = false;
							am.register(mNickname.getText().toString(), ParameterTool.getIMSI(RegisterActivity.this),new AsyncHttpResponseHandler() {

										@Override
										public void onStart() {
											mDialog.show();
										}

										@Override
										public void onSuccess(String content) {
											ActionResult<UserBean> ar = JSON.parseObject(content,new TypeReference<ActionResult<UserBean>>() {});
											if (ar.isStatus()) {
												/* 消息中":"之后为sessionId */
												String msg = ar.getMessage();
												// The session id is the text after the first colon:
												// "ok:abc" yields "abc". With no colon indexOf is
												// -1, so the whole message is kept.
												int index = msg.indexOf(":");
												String sessionId = msg.substring(index + 1);
												am.writeFirst(String.valueOf(ar.getData().getId()), sessionId);
												// The user is kept in UserManager and in
												// WishApplication as well as through AccountManager.
												um.setUserBean(ar.getData());
												((WishApplication) getApplication()).setUser(ar.getData());
												Intent intent = new Intent(RegisterActivity.this, WishListActivity.class);
												startActivity(intent);
												mDialog.dismiss();
												// The register screen closes after opening the list,
												// so going back does not return to it.
												RegisterActivity.this.finish();
											} else {
												/* 操作失败 */
												regFlag = true;
												// The server's own message is not shown here; any
												// refusal shows the generic server error.
												Toast.makeText(RegisterActivity.this, getString(R.string.tip_server_exception), Toast.LENGTH_LONG).show();
												mDialog.dismiss();
											}
										}

										@Override
										public void onFailure(Throwable error,
												String content) {
											regFlag = true;
											Toast.makeText(RegisterActivity.this, getString(R.string.tip_server_exception), Toast.LENGTH_LONG).show();
											mDialog.dismiss();
										}

									});
						}else if (mNickname.getText() == null || mNickname.getText().toString().trim().length() == 0) {
							// Blank or all-space input only shows a hint; with input present but a
							// request pending, a tap does nothing.
							Toast.makeText(RegisterActivity.this, R.string.tip_nickname_please_input,Toast.LENGTH_LONG).show();
							mDialog.dismiss();
						}
					}
				});
	}

	/**
	 * ASCII字符计1，其他字符计2
	 */
	private int calculateLength(CharSequence c) {
		// Each char below 127 other than 0 adds 1 and every other char adds 2: "ab中" gives 4. The
		// sum is always whole, so the rounding changes nothing.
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
	 * 输入框实时监听：限制8个汉字或16个字符,过滤特殊字符
	 */

	private TextWatcher mTextWatcher = new TextWatcher() {
		// Limit in calculateLength units: 16 ASCII characters or 8 two-unit ones.
		private int maxLength = 16;

		@Override
		public void afterTextChanged(Editable edt) {
			// Deleting text would call this watcher again, so it is detached during the trim and
			// reattached afterwards.
			mNickname.removeTextChangedListener(mTextWatcher);
			int i = mNickname.getSelectionStart();
			int j = mNickname.getSelectionEnd();
			// Characters before the cursor are removed one at a time until the text fits. For
			// example, 8 CJK characters plus one more is 18 units, so the ninth is dropped.
			// The view's own text is cut: when onTextChanged filtered it, setText replaced edt.
			while (calculateLength(mNickname.getText().toString()) > maxLength) {
				mNickname.getText().delete(i - 1, j);
				i--;
				j--;
			}
			mNickname.addTextChangedListener(mTextWatcher);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String str = null;
			// The view's current text is filtered, not just the changed range.
			String editable = mNickname.getText().toString();
			str = stringFilter(editable);
			if (!editable.equals(str)) {
				// The watcher is detached so setText does not re-enter it. Only text that actually
				// changed is replaced, and the cursor is then moved to the end.
				mNickname.removeTextChangedListener(mTextWatcher);
				mNickname.setText(str);// 设置过滤后的字符
				mNickname.addTextChangedListener(mTextWatcher);
				mNickname.setSelection(mNickname.getText().length());
			}
		}
	};

	/**
	 * 使用正则表达式过滤掉非法字符
	 */
	private String stringFilter(String str) throws PatternSyntaxException {
		// Removes / : * ? < > | double quote, newline and tab; the backslash only escapes the
		// colon and is itself kept, so "a:b" becomes "ab".
		String regEx = "[/\\:*?<>|\"\n\t]"; // 可能用到的非法字符
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(str);
		return m.replaceAll("");
	}

}
