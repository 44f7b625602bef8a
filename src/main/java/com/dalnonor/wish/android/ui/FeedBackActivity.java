/*
 * Collects feedback text and an optional contact entry and sends both through
 * UserManager.feedback. The back image closes the screen, and the feedback button triggers the
 * send.
 */
package com.dalnonor.wish.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.dalnonor.web.bean.ActionResult;
import com.dalnonor.wish.android.R;
import com.dalnonor.wish.http.UserManager;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

@SuppressWarnings("unused")
public class FeedBackActivity extends Activity implements OnClickListener{
	
	private ImageView mBack;
	private Button mFeedBack;
	private EditText mIdea;
	private EditText mContact_way;
	
	private UserManager um;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		initView();
	}
	
	private void initView(){
		um = new UserManager(this);
		mBack = (ImageView)findViewById(R.id.wish_feedback_to_exit);
		mFeedBack = (Button)findViewById(R.id.wish_feedback);
		mIdea = (EditText)findViewById(R.id.wish_feedback_idea);
		mContact_way = (EditText)findViewById(R.id.wish_feedback_contact_way);
	
		mBack.setOnClickListener(this);
		mFeedBack.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.wish_feedback_to_exit){
			finish();
		}else if(v.getId() == R.id.wish_feedback){
			feedBack();
		}
	}
	
	/**
	 * Only an empty feedback box is refused with a tip; the contact field may be blank and is sent
	 * as typed.
	 */
	private void feedBack(){
		String content = mIdea.getText().toString();
		String email = mContact_way.getText().toString();
		if(mIdea!=null&&mIdea.length()!=0){
			um.feedback(content, email, new AsyncHttpResponseHandler(){
				@Override
				public void onSuccess(String arg1) {
					
					// The reply is parsed as ActionResult<String>. A true status thanks the user
					// and closes the screen. A false status shows the server-exception tip and
					// keeps the input, as a transport failure does below.
					ActionResult<String> ar = JSON.parseObject(arg1, new TypeReference<ActionResult<String>>(){});
					if(ar.isStatus()){
						Toast.makeText(FeedBackActivity.this, getString(R.string.tip_feedback_success), Toast.LENGTH_LONG).show();
						finish();
					}else{
						Toast.makeText(FeedBackActivity.this, getString(R.string.tip_server_exception), Toast.LENGTH_LONG).show();
					}
				}
				
				@Override
				public void onFailure(int arg0, Header[] arg1, byte[] arg2,
						Throwable arg3) {
					super.onFailure(arg0, arg1, arg2, arg3);
					Toast.makeText(FeedBackActivity.this, getString(R.string.tip_server_exception), Toast.LENGTH_LONG).show();
				}
			});
		}else{
			Toast.makeText(this, getString(R.string.tip_feedback_isnull),Toast.LENGTH_LONG).show();
		}
	}
	
}
