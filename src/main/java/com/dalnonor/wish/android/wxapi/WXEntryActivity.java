/*
 * Handles requests passed on from WeChat through the ShareSDK handler base class. A request for
 * content brings this app's launch activity to the front. A show request that carries an
 * app-extend object displays that object's extInfo in a short toast.
 */
package com.dalnonor.wish.android.wxapi;

import android.content.Intent;
import android.widget.Toast;

import cn.sharesdk.wechat.utils.WXAppExtendObject;
import cn.sharesdk.wechat.utils.WXMediaMessage;
import cn.sharesdk.wechat.utils.WechatHandlerActivity;

public class WXEntryActivity extends WechatHandlerActivity
{

	@Override
	public void onGetMessageFromWXReq(WXMediaMessage msg)
	{
		Intent iLaunchMyself = getPackageManager().getLaunchIntentForPackage(
				getPackageName());
		startActivity(iLaunchMyself);
	}

	@Override
	public void onShowMessageFromWXReq(WXMediaMessage msg)
	{
		if (msg != null && msg.mediaObject != null
				&& (msg.mediaObject instanceof WXAppExtendObject))
		{
			WXAppExtendObject obj = (WXAppExtendObject) msg.mediaObject;
			Toast.makeText(this, obj.extInfo, Toast.LENGTH_SHORT).show();
		}
	}

}
