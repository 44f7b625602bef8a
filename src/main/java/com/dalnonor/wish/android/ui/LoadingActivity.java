/*
 * Splash screen that decides on a background thread whether to open the wish list or the welcome
 * screen, trying an IMSI login when the device reports one and the network is up. Each outcome
 * sets what on a single Message and passes it to sendMsg. sendMsg holds the splash for at least
 * one second, then hands the Message to jumpHandler, which starts the chosen activity and finishes
 * this one. A successful login stores the session and user through saveUser.
 */
package com.dalnonor.wish.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.dalnonor.web.bean.ActionResult;
import com.dalnonor.web.bean.UserBean;
import com.dalnonor.wish.android.R;
import com.dalnonor.wish.app.WishApplication;
import com.dalnonor.wish.http.AccountManager;
import com.dalnonor.wish.http.UserManager;
import com.dalnonor.wish.util.NetWorkUtil;
import com.dalnonor.wish.util.ParameterTool;
import com.loopj.android.http.AsyncHttpResponseHandler;

@SuppressWarnings("unused")
public class LoadingActivity extends Activity {
	
	private AccountManager am;
	private UserManager um;
	
	private long start;
	private Message cacheMessage;
	/**
	 * Values for Message.what; jumpHandler acts on TO_REGISTER and TO_WISHLIST only.
	 */
	private final int TO_REGISTER=0,TO_WISHLIST=1,TO_LOGIN=2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		am = new AccountManager(this);
		um = new UserManager(this);
		new Thread(cacheThread).start();
		
	}

	/**
	 * Sleeps for whatever remains of 1000 ms since start, then sends. For example, 300 ms elapsed
	 * gives a 700 ms sleep, while 1500 ms elapsed sends at once. The sleep blocks whichever thread
	 * calls this method.
	 */
	private void sendMsg(long start, Message cacheMessage){
		long end = System.currentTimeMillis();
		long internal = 1000;
		Log.i("login internal",String.valueOf(end-start));
		if((internal-(end-start))>0){
			try {
				Thread.sleep(internal-(end-start));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		jumpHandler.sendMessage(cacheMessage);
	}
	
	/**
	 * Created as a field while the activity is constructed, so it binds to that thread's looper,
	 * and the activity switch runs there rather than on the worker thread.
	 */
	Handler jumpHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == TO_REGISTER) {	
				Intent intent = new Intent();
				intent.setClass(LoadingActivity.this, WelcomeWishActivity.class);
				startActivity(intent);
				LoadingActivity.this.finish();
			}else if(msg.what == TO_WISHLIST){
				Intent intent = new Intent(LoadingActivity.this, WishListActivity.class);
				startActivity(intent);
				LoadingActivity.this.finish();
			}
		}
	};
	
	/**
	 * Any stored session id counts as a cached user, including one written on an earlier run.
	 */
	private boolean hasUser(){
		return am.getSessionId()!=null;
	}
	//UserBean为登陆后得到数据,需要相应进行存储
	private void saveUser(String message,UserBean ub){
		// The session id is the text after the first colon of the server message, so "ok:ab12"
		// yields "ab12". A message without a colon is kept whole, because indexOf returns -1 and
		// substring(0) follows.
		int index = message.indexOf(":");
		String sessionId = message.substring(index+1);
		am.writeFirst(String.valueOf(
				ub.getId()), sessionId);
		um.setUserBean(ub);
		((WishApplication)getApplication()).setUser(ub);
	}
	
	/**
	 * One Message is obtained per run and sent once on each path. An exception thrown by am.login
	 * sends the jump that a failed login would.
	 */
	Runnable cacheThread = new Runnable(){
		@SuppressWarnings("deprecation")
		@Override
		public void run() {
			start = System.currentTimeMillis();
			cacheMessage = jumpHandler.obtainMessage();
			// With a cached user, every outcome leads to the wish list except a login the server
			// answers with a false status: no network, no IMSI, a transport failure and an
			// exception all go there.
			if(hasUser()){
				//有缓存的用户界面，采用IMSI登陆
				if(ParameterTool.hasIMSI(LoadingActivity.this)&&NetWorkUtil.netWorkConnection(LoadingActivity.this)){
					String imsi = ParameterTool.getIMSI(LoadingActivity.this);
					try {
						am.login(null, null, null, imsi, new AsyncHttpResponseHandler(){
							@Override
							public void onSuccess(String content) {
								ActionResult<UserBean> ar = JSON.parseObject(content, new TypeReference<ActionResult<UserBean>>(){});
								if(ar.isStatus()){
									Log.i("login-in", ar.getData().toString());
									saveUser(ar.getMessage(), ar.getData());
									cacheMessage.what=TO_WISHLIST;
									sendMsg(start,cacheMessage);
								}else{
									cacheMessage.what=TO_REGISTER;
									sendMsg(start,cacheMessage);
								}
							}
							@Override
							public void onFailure(Throwable error, String content) {
								cacheMessage.what=TO_WISHLIST;
								sendMsg(start,cacheMessage);
							}
						});
					} catch (Exception e) {
						cacheMessage.what=TO_WISHLIST;
						sendMsg(start,cacheMessage);
					}
				}else{
					cacheMessage.what=TO_WISHLIST;
					sendMsg(start,cacheMessage);
				}
			}else{
				//无缓存用户界面，采用IMSI登陆
				if (!NetWorkUtil.netWorkConnection(LoadingActivity.this)) {
					cacheMessage.what = TO_REGISTER;
					sendMsg(start,cacheMessage);
				} else {
						if(ParameterTool.hasIMSI(LoadingActivity.this)){
							String imsi = ParameterTool.getIMSI(LoadingActivity.this);
							try {
								am.login(null, null, null, imsi, new AsyncHttpResponseHandler(){
									@Override
									public void onSuccess(String content) {
										ActionResult<UserBean> ar = JSON.parseObject(content, new TypeReference<ActionResult<UserBean>>(){});
										if(ar.isStatus()){
											Log.i("login-in", ar.getData().toString());
											saveUser(ar.getMessage(), ar.getData());
											cacheMessage.what=TO_WISHLIST;
											sendMsg(start,cacheMessage);
										}else{
											cacheMessage.what=TO_REGISTER;
											sendMsg(start,cacheMessage);
										}
									}
									@Override
									public void onFailure(Throwable error, String content) {
										cacheMessage.what=TO_REGISTER;
										sendMsg(start,cacheMessage);
									}
								});
							} catch (Exception e) {
								cacheMessage.what=TO_REGISTER;
								sendMsg(start,cacheMessage);
							}
						}else{
							cacheMessage.what = TO_REGISTER;
							sendMsg(start,cacheMessage);
					}
				}
			}
		}
	}; 
}
