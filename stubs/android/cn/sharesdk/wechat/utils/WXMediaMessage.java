/*
 * Stand-in for the share SDK's WeChat media message (the SDK is not served to this build),
 * written for this project with only the members the app uses.
 */
package cn.sharesdk.wechat.utils;

/**
 * A message from the chat app, carrying one media object.
 */
public class WXMediaMessage {
	public IMediaObject mediaObject;

	/** The type of every media object a message can carry. */
	public static interface IMediaObject {
	}
}
