/*
 * Consumes push broadcasts. A registration result binds the device token to the account. A text
 * message is parsed from JSON and routed by its type: chat messages (types 1 and 2) are stored
 * through the friend store and raise the sender's unread count, and comment notices (type 3)
 * update the cached wish. While the user is logged in, registered MessageListeners receive each
 * message; if none are registered, a system notification is posted instead. Static fields keep the
 * unread total, chat senders, listeners and retry count from one broadcast to the next.
 */
package com.dalnonor.wish.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.dalnonor.bean.FriendBean;
import com.dalnonor.bean.MessageBean;
import com.dalnonor.bean.UserBean;
import com.dalnonor.bean.WishBean;
import com.dalnonor.wish.android.R;
import com.dalnonor.wish.app.WishApplication;
import com.dalnonor.wish.http.ParamsException;
import com.dalnonor.wish.ui.WishActivity;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import unnamed.AccountManager;
import unnamed.FriendManager;
import unnamed.UserManager;
import unnamed.WishService;
import unnamed.MessageListener;
import unnamed.UserFetchCallback;
import unnamed.BindCallback;

/**
 * Push reciever and callback to consume push message and device token.
 */
public class MyPushMessageReceiver extends XGPushBaseReceiver
{
	public static final String TAG = MyPushMessageReceiver.class.getSimpleName();

	private WishService wishCache;

	private AccountManager accountManager;

	private FriendManager messageStore;

	private WishApplication app;

	private UserManager userManager;

	/**
	 * Running total of notified chat messages, shown as the notification's content info and in the
	 * summary text for several senders.
	 */
	public static int unreadCount = 0;

	/**
	 * Distinct sender ids behind the current chat notification; the list size chooses between the
	 * single-chat layout and the summary layout.
	 */
	public static List<Long> chatUserIds = new ArrayList<Long>();

	/**
	 * Screens that want messages live; while this list is non-empty, they receive messages instead
	 * of a system notification.
	 */
	public static ArrayList<MessageListener> listeners = new ArrayList<MessageListener>();

	@Override
	public void onDeleteTagResult(Context context, int errorCode, String tagName)
	{

	}

	@Override
	public void onNotifactionClickedResult(Context context,
			XGPushClickedResult result)
	{

	}

	@Override
	public void onNotifactionShowedResult(Context context, XGPushShowedResult result)
	{

	}

	@Override
	public void onRegisterResult(Context context, int errorCode,
			XGPushRegisterResult result)
	{
		if (context == null)
		{
			return;
		}
		accountManager = AccountManager.getInstance(context
				.getApplicationContext());
		if (errorCode == 0)
		{
			// A success resets the shared retry budget, so a later failure gets three fresh
			// attempts.
			retryCount = 0;
			// Binds only while the account is not yet marked as bound, passing the token and a
			// BindCallback that refers to this receiver.
			if (accountManager.getBindFlag() == false
					&& (accountManager.getBindFlag() == false || accountManager
							.getXgToken() == null))
			{
				try
				{
					accountManager.bindXg(result.getToken(),
							new BindCallback(this));
				} catch (ParamsException e)
				{
					e.printStackTrace();
				}
			}
		} else
		{
			Log.w(TAG, errorCode + "," + "register failure, try again.");
			// Re-registers at most three times in a row; after three failures retryCount is 3, and
			// any further failure is only logged.
			if (retryCount < 3)
			{
				XGPushManager.registerPush(context.getApplicationContext());
				retryCount++;
			}
		}
	}

	private static int retryCount = 0;

	@Override
	public void onSetTagResult(Context context, int errorCode, String tagName)
	{

	}

	@Override
	public void onTextMessage(Context context, XGPushTextMessage message)
	{
		// Fields start null on a new receiver, so each service singleton is fetched lazily from
		// the application context before use.
		if (accountManager == null)
		{
			accountManager = AccountManager.getInstance(context
					.getApplicationContext());
		}
		if (wishCache == null)
		{
			wishCache = WishService.getInstance(context.getApplicationContext());
		}
		if (messageStore == null)
		{
			messageStore = FriendManager.getInstance(context
					.getApplicationContext());
		}
		if (app == null)
		{
			app = (WishApplication) context.getApplicationContext();
		}
		if (userManager == null)
		{
			userManager = UserManager.getInstance(context
					.getApplicationContext());
		}
		// Custom content is only logged; routing uses the message body alone.
		if (message.getCustomContent() != null)
		{
			Log.w(TAG, message.getCustomContent());
		}
		handleRawMessage(context, message.getContent());
	}

	@Override
	public void onUnregisterResult(Context context, int errorCode)
	{

	}

	private void handleMessage(Context context, MessageBean message,
			UserBean sender)
	{
		Date now = new Date();
		boolean isNew = false;
		// Example: a message sent 2 minutes ago differs by 120000 ms, which is below 300000, so
		// dateSent becomes now; a message 10 minutes off keeps its original time.
		if (Math.abs(now.getTime() - message.getDateSent().getTime()) < 5 * 60 * 1000)
		{// if dateSent is within 5 mins of now, set now as dateSent
			message.setDateSent(now);
		}
		// For a wish-linked message (wishId set and not -1) with no stored wish chat for this
		// sender, a type-4 copy is stored before the chat message itself.
		if (message.getWishId() != null
				&& !message.getWishId().equals(-1l)
				&& !messageStore.hasWishChat(message.getWishId(),
						message.getFromUserId()))
		{
			MessageBean messageWish = new MessageBean(
					message.getFromUserId(), message.getToUserId(),
					message.getGroupTag(), message.getContent(),
					Integer.valueOf(4), message.getDateSent());
			messageWish.setContentUrl(message.getContentUrl());
			messageWish.setTitle(message.getTitle());
			messageWish.setId(message.getId());
			messageWish.setWishId(message.getWishId());
			messageStore.putMessage(message.getFromUserId(), messageWish);
			isNew = true;
		}
		messageStore.putMessage(message.getFromUserId(), message);
		FriendBean friendCache = messageStore.getFriend(message.getFromUserId());
		// Each stored message raises the sender's unread count by one, which is written back
		// through putFriend.
		friendCache.setNewNum(friendCache.getNewNum() + 1);
		messageStore.putFriend(friendCache);
		// Marks the delivered message as type 4 only after it is stored, so listeners receive the
		// wish-start type.
		if (isNew)
		{
			message.setType(4);
		}
		if (accountManager.isLogged())
		{
			if (listeners.size() > 0)
			{
				for (int i = 0; i < listeners.size(); i++)
				{
					listeners.get(i).onMessage(message);
				}
			} else
			{
				showMessageNotify(context, message,sender);			}
		}
	}

	private void handleRawMessage(Context context, String content)
	{
		// Any exception, including a parse failure, silently ends handling of this message.
		try
		{
			MessageBean message = JSON.parseObject(content,
					new TypeReference<MessageBean>() {});
			
			// Messages addressed to another user are dropped; when there is no current user, every
			// message passes.
			if (userManager.getCurrentUser() != null && !message.getToUserId().equals(userManager.getCurrentUser().getId())) {
				// not sent to myself,ignore
				return;
			}
			
			// Types 1 and 2 are chat and type 3 is a wish comment; any other type is ignored.
			if (message.getType().intValue() == 1
					|| message.getType().intValue() == 2)
			{
				UserBean sender = userManager.getUserBean(message.getFromUserId());
				if (sender != null)
				{
					// cached.
					handleMessage(context, message, sender);
				} else
				{
					// For an unknown sender, the profile is fetched and handling passes to
					// UserFetchCallback with this context and message, so this call returns
					// without storing anything.
					try
					{
						userManager.getUser(
								message.getFromUserId(),
								new UserFetchCallback(this, context, message));
					} catch (ParamsException e)
					{
						e.printStackTrace();
					}
					return;// for it acts asynchronously
				}
			} else if (message.getType().intValue() == 3)
			{
				// Updates the cached wish only if one exists: it flags a new comment, adds one to
				// the count and records the send time as the last comment time.
				WishBean cached = wishCache.getWishBean(message.getWishId());
				if (cached != null)
				{
					cached.setNewComment(true);
					cached.setCommentCount(cached.getCommentCount() + 1);
					cached.setDateCommented(message.getDateSent());
					wishCache.setCacheWish(cached);
				}
				if (accountManager.isLogged())
				{
					if (listeners.size() > 0)
					{
						for (int i = 0; i < listeners.size(); i++)
						{
							listeners.get(i).onMessage(message);
						}
					} else
					{
						showWishNotify(context, message);
					}
				}
			}
		} catch (Exception e)
		{
		}
	}

	public static void showMessageNotify(Context applicationContext,
			MessageBean message, UserBean actor)
	{
		// Each sender id is recorded once, so the list size counts distinct senders while
		// unreadCount counts every message.
		if (!chatUserIds.contains(actor.getId()))
		{
			chatUserIds.add(actor.getId());
		}
		unreadCount += 1;
		Intent mainIntent = new Intent();
		mainIntent.setClass(applicationContext, WishActivity.class);
		mainIntent.setAction(Intent.ACTION_MAIN);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		// One sender means flag 2 and several mean flag 3; pass_user_id always names the latest
		// sender.
		if (chatUserIds.size() == 1)
		{
			// 显示聊天通知
			mainIntent.putExtra("pass_notification_flag", 2);
		} else
		{
			// 显示通知列表
			mainIntent.putExtra("pass_notification_flag", 3);
		}
		mainIntent.putExtra("pass_user_id", message.getFromUserId());

		// The request code is the sender id, and FLAG_UPDATE_CURRENT refreshes the extras of a
		// matching existing PendingIntent.
		PendingIntent mainPendingIntent = PendingIntent.getActivity(
				applicationContext, message.getFromUserId().intValue(),
				mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
				applicationContext).setSmallIcon(R.drawable.logo)
				.setTicker(message.getContent())
				.setContentInfo(String.valueOf(unreadCount))
				.setContentIntent(mainPendingIntent).setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_ALL);
		// Example: 2 senders and 5 messages give the app name as title and the text "2 <pre> 5
		// <end>", built from the string resources.
		if (chatUserIds.size() == 1)
		{
			notificationBuilder.setContentTitle(actor.getNickname())
					.setContentText(message.getContent());
		} else
		{
			notificationBuilder.setContentTitle(applicationContext
					.getString(R.string.app_name));
			notificationBuilder.setContentText(chatUserIds.size() + " "
					+ applicationContext
							.getString(R.string.notification_chat_content_pre)
					+ " "
					+ unreadCount
					+ " "
					+ applicationContext
							.getString(R.string.notification_chat_content_end));
		}
		NotificationManager notificationManager = (NotificationManager) applicationContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 257 makes each chat notification replace the previous one instead of
		// stacking.
		notificationManager.notify(257,
				notificationBuilder.build());
	}

	public static void showWishNotify(Context applicationContext,
			MessageBean message)
	{
		Intent notificationIntent = new Intent(applicationContext,
				WishActivity.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		notificationIntent.putExtra("pass_notification_flag", 1);
		notificationIntent.putExtra("pass_wish_id",
				message.getWishId());
		PendingIntent contentIntent = PendingIntent.getActivity(
				applicationContext, message.getFromUserId().intValue(),
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new NotificationCompat.Builder(
				applicationContext).setSmallIcon(R.drawable.logo)
				.setTicker(message.getContent())
				.setContentTitle(applicationContext.getString(R.string.app_name))
				.setContentText(applicationContext.getString(R.string.notification_wish_title))
				.setContentIntent(contentIntent).setAutoCancel(true).build();
		NotificationManager notificationManager = (NotificationManager) applicationContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Id 256 keeps wish notices apart from the chat notification at 257, and each one replaces
		// its own predecessor.
		notificationManager.notify(256, notification);
	}
}
