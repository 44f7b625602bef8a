/*
 * Stand-in for the share SDK's WeChat callback activity (the SDK is not served to this build),
 * written for this project with only the members the app uses.
 */
package cn.sharesdk.wechat.utils;

import android.app.Activity;

/**
 * The activity the chat app calls back; the SDK hands a message request to
 * onGetMessageFromWXReq and a show-message request to onShowMessageFromWXReq.
 */
public class WechatHandlerActivity extends Activity {

	public void onGetMessageFromWXReq(WXMediaMessage msg) {
	}

	public void onShowMessageFromWXReq(WXMediaMessage msg) {
	}
}
