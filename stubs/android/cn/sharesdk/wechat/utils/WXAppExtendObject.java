/*
 * Stand-in for the share SDK's WeChat app-extend object (the SDK is not served to this build),
 * written for this project with only the members the app uses.
 */
package cn.sharesdk.wechat.utils;

/**
 * A media object carrying app-defined text.
 */
public class WXAppExtendObject implements WXMediaMessage.IMediaObject {
	public String extInfo;
}
