/*
 * Checks WXEntryActivity's two callbacks for ShareSDK WeChat messages. A message request starts
 * LoadingActivity. A message to show becomes a toast of its extInfo, but only when its media
 * object is a WXAppExtendObject.
 */
package com.dalnonor.wish.android.wxapi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dalnonor.wish.android.ui.LoadingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.sharesdk.wechat.utils.WXAppExtendObject;
import cn.sharesdk.wechat.utils.WXMediaMessage;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

	@Test
	public void launchesTheAppAndShowsAnAppExtendMessage() {
		// After setup the callbacks are called directly, with no intent from the chat app.
		WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class).setup().get();

		// A message request from the chat app: this app's launch activity starts.
		activity.onGetMessageFromWXReq(new WXMediaMessage());
		Intent launch = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoadingActivity.class.getName(), launch.getComponent().getClassName());

		// A message to show: only an app-extend one is shown, as a toast of its extInfo.
		WXMediaMessage other = new WXMediaMessage();
		// An anonymous IMediaObject of no known kind, for which no toast may appear.
		other.mediaObject = new WXMediaMessage.IMediaObject() {
		};
		activity.onShowMessageFromWXReq(other);
		assertEquals(0, ShadowToast.shownToastCount());
		WXMediaMessage message = new WXMediaMessage();
		WXAppExtendObject extend = new WXAppExtendObject();
		extend.extInfo = "a shared wish";
		message.mediaObject = extend;
		activity.onShowMessageFromWXReq(message);
		assertEquals("a shared wish", ShadowToast.getTextOfLatestToast());
	}
}
