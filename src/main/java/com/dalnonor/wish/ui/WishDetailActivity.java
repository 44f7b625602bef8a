/*
 * Shows one wish in detail (author, photo, text, timing, like and comment counts) with a paged
 * comment list, and lets the user comment, like, share, report or delete it. onCreate runs
 * initViews to find views and wire listeners, then loadInitialData to take the wish from the
 * intent or the service cache, bind it, and request a fresh copy. Network work goes through
 * WishService with callback objects that receive this activity, and loadState gates comment paging
 * from the scroll listener. Push messages arrive only between onResume and onPause and pass
 * through the handler, and sharing shows a loading dialog that the platform callbacks dismiss.
 */
package com.dalnonor.wish.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.dalnonor.bean.CommentBean;
import com.dalnonor.bean.MessageBean;
import com.dalnonor.bean.PhotoBean;
import com.dalnonor.bean.WishBean;
import com.dalnonor.wish.android.R;
import com.dalnonor.wish.entity.ShareBean;
import com.dalnonor.wish.http.ParamsException;
import com.dalnonor.wish.receiver.MyPushMessageReceiver;
import com.dalnonor.wish.ui.widget.CircularImage;
import com.dalnonor.wish.ui.widget.DCImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import unnamed.ShareAdapter;
import unnamed.ShareContent;
import unnamed.ShareDialogCancelListener;
import unnamed.ShareDialogConfirmListener;
import unnamed.ShareItemClickListener;
import unnamed.ShareWishMenuListener;
import unnamed.ReportWishMenuListener;
import unnamed.DeleteWishMenuListener;
import unnamed.CommentAdapter;
import unnamed.CommentPostCallback;
import unnamed.CommentItemClickListener;
import unnamed.CommentListCallback;
import unnamed.CommentTextWatcher;
import unnamed.ChatClickListener;
import unnamed.UserInfoClickListener;
import unnamed.DeleteCommentClickListener;
import unnamed.DeleteCommentCallback;
import unnamed.DeleteWishCallback;
import unnamed.DoubleClickListener;
import unnamed.HeadIconClickListener;
import unnamed.LikeAnimationListener;
import unnamed.LikeWishCallback;
import unnamed.LoadingDialog2;
import unnamed.MessageListener;
import unnamed.PornReportListener;
import unnamed.ViolenceReportListener;
import unnamed.AdReportListener;
import unnamed.IllegalReportListener;
import unnamed.ReportWishCallback;
import unnamed.WishLoadCallback;
import unnamed.WishHandler;
import unnamed.UserManager;
import unnamed.WishService;
import unnamed.DialogUtils;
import unnamed.NetworkUtils;
import unnamed.IdEncoder;
import unnamed.TimeFormatter;

public class WishDetailActivity extends ActionBarActivity implements OnClickListener, OnScrollListener, PlatformActionListener,
		MessageListener {

	private CircularImage headIcon;
	private TextView nicknameView, signView, expiredView, commentCountView,
			likeCountView, locationView;
	private EditText commentEdit;
	private DCImageView wishImage;
	private TextView contentView;
	private Button commentButton;
	private ImageButton likeButton, othersButton;
	private ImageView detailLikeIcon, wishLikeIcon;
	private ListView commentList;
	private RelativeLayout commentLayout;
	private Handler handler;
	private CommentAdapter commentAdapter;
	private View footerView;
	private List<CommentBean> comments;
	private LoadingDialog2 loadingDialog;
	/**
	 * Paging state for the comment list: loadState holds one of the four constants declared
	 * alongside it, and commentPage is passed to listComment as its page argument.
	 */
	private int loadState, commentPage, stateIdle = 1, stateLoading = 2, stateNoMore = 3, stateEnd = 4;
	private WishBean wish;
	private long wishId;
	/**
	 * Passed to listComment as the number of comments to request per page.
	 */
	private final int pageSize = 20;

	private final int typeDelete = 1, typeReport = 2;
	private WishService wishService;
	private LinearLayout footerLayout;
	private UserManager userSession;
	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;
	ScaleAnimation likeAnimation;
	/**
	 * Sizes shareNames; shareIcons also has five entries, and showShareDialog pairs the two arrays
	 * by index.
	 */
	private final int shareLimit = 5;
	/**
	 * Icon order must match the name order filled in loadInitialData: index 0 with index 0, and so
	 * on up to index 4.
	 */
	private int[] shareIcons = { R.drawable.logo_wechat, R.drawable.logo_wechatmoments, R.drawable.logo_qq,
			R.drawable.logo_qzone, R.drawable.logo_shortmssage };
	private String[] shareNames = new String[shareLimit];
	private List<ShareBean> shareItems;
	private ShareAdapter shareAdapter;

	/**
	 * Must run before loadInitialData, which sets the list adapter and binds the wish into the
	 * views found here.
	 */
	private void initViews() {
		wishService = WishService.getInstance(getApplicationContext());
		userSession = UserManager.getInstance(getApplicationContext());
		// WishHandler receives this activity; onMessage posts push messages to it, and onDestroy
		// clears its queue.
		handler = new WishHandler(this);

		headIcon = (CircularImage) findViewById(R.id.detail_headicon);
		nicknameView = (TextView) findViewById(R.id.detail_nickname);
		signView = (TextView) findViewById(R.id.detail_sign);
		commentEdit = (EditText) findViewById(R.id.detail_comment_edittext);

		expiredView = (TextView) findViewById(R.id.detail_time_expired);
		commentList = (ListView) findViewById(R.id.detail_comment_list);
		// The header and footer are added before loadInitialData calls setAdapter, the order
		// ListView requires on older Android versions. The header is not selectable, so it takes
		// list position 0 and the comments start at position 1.
		commentList.addHeaderView(
				LayoutInflater.from(this).inflate(R.layout.detail_head_bar, null), null, false);
		footerView = LayoutInflater
				.from(this)
				.inflate(R.layout.detail_listview_footer, null);
		commentList.addFooterView(footerView, null, true);
		commentLayout = (RelativeLayout) findViewById(R.id.detail_comment_layout);

		wishImage = (DCImageView) findViewById(R.id.detail_image_icon);
		contentView = (TextView) findViewById(R.id.detail_wish_content);
		commentCountView = (TextView) findViewById(R.id.detail_head_bar_comment_count);
		detailLikeIcon = (ImageView) findViewById(R.id.details_like_icon);
		likeCountView = (TextView) findViewById(R.id.detail_like_count);
		commentButton = (Button) findViewById(R.id.detail_btn_comment);
		likeButton = (ImageButton) findViewById(R.id.detail_btn_like);
		footerLayout = (LinearLayout) findViewById(R.id.details_listview_footer_layout);
		othersButton = (ImageButton) findViewById(R.id.detail_btn_head_bar_others);
		locationView = (TextView) findViewById(R.id.detail_location_count);
		wishLikeIcon = (ImageView) findViewById(R.id.detail_wish_like_icon);
		// Scales from half size to 1.4 times size around the view's centre over 600 ms, and
		// LikeAnimationListener is told about the animation's stages.
		likeAnimation = new ScaleAnimation(0.5f, 1.4f, 0.5f, 1.4f, Animation.RELATIVE_TO_SELF, .5f,
				Animation.RELATIVE_TO_SELF, .5f);
		likeAnimation.setDuration(600);
		likeAnimation.setAnimationListener(new LikeAnimationListener(this));

		commentList.setOnScrollListener(this);
		commentButton.setOnClickListener(this);
		likeButton.setOnClickListener(this);
		othersButton.setOnClickListener(this);

		imageLoader = ImageLoader.getInstance();
		// Disk caching matters beyond display: share reads the wish photo's cached file path from
		// this loader's disk cache. RGB_565 uses 2 bytes per pixel, so a 1080 by 1080 photo takes
		// about 2.3 MB rather than 4.7 MB in ARGB_8888.
		displayOptions = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new FadeInBitmapDisplayer(300)).build();

		// 图片双击监听事件
		wishImage.setDoubleClickListener(new GestureDetector(this, new DoubleClickListener(this)));
	}

	/**
	 * 删除评论
	 * @param commentId
	 * @param pos
	 */
	private void deleteComment(long commentId, int pos) {
		// When offline, nothing is sent and no callback runs, so the row at pos stays in the list.
		// pos is handed to the callback with the request.
		if (NetworkUtils.networkConnection(this)) {
			wishService.deleteComment(wishId, commentId, new DeleteCommentCallback(this, pos));
		}
	}

	/**
	 * 更新心愿信息
	 * @param wishId
	 */
	private void loadWish(Long wishId) {
		// On a ParamsException or with no network, no WishLoadCallback will ever run, so the
		// footer layout is hidden here instead.
		if (NetworkUtils.networkConnection(this)) {
			try {
				wishService.getWish(wishId, new WishLoadCallback(this));
			} catch (ParamsException e) {
				e.printStackTrace();
				footerLayout.setVisibility(View.GONE);
			}
		} else {
			footerLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * 显示删除心愿对话框
	 */
	private void showDeleteDialog(String tip) {
		// tip is both the confirm button's text and what ShareDialogConfirmListener receives, so
		// the same dialog serves delete and report, chosen by onClick.
		final Dialog dialog = new Dialog(this, R.style.WaitDialogStyle);
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_delete_wish, null);
		TextView deleteBt = (TextView) view.findViewById(R.id.btn_dialog_delete_wish);
		TextView cancelBt = (TextView) view.findViewById(R.id.detail_wish_share);
		deleteBt.setText(tip);

		deleteBt.setOnClickListener(new ShareDialogConfirmListener(this, dialog, tip));
		cancelBt.setOnClickListener(new ShareDialogCancelListener(this, dialog));

		dialog.setContentView(view);
		dialog.show();
		// Applied after show so that the dialog's window exists when DialogUtils changes its
		// layout.
		DialogUtils.setDialogLayout(this, dialog, 50);
	}

	/**
	 * 初始数据
	 */
	private void loadInitialData() {
		shareNames[0] = getResources().getString(R.string.wechat);
		shareNames[1] = getResources().getString(R.string.wechatmoments);
		shareNames[2] = getResources().getString(R.string.qq);
		shareNames[3] = getResources().getString(R.string.qzone);
		shareNames[4] = getResources().getString(R.string.shortmessage);

		// A missing extra gives id 0. The intent's serialized wish is preferred; only if it is
		// absent does the service cache supply one, which may also be null.
		wishId = getIntent().getLongExtra("pass_wish_id", 0);
		wish = (WishBean) getIntent()
				.getSerializableExtra("pass_wish_bean");
		if (wish == null) {
			wish = wishService.getWishBean(wishId);
		}
		// The adapter must exist before bindWish, which calls commentAdapter.setWishUserId.
		comments = new ArrayList<CommentBean>();
		commentAdapter = new CommentAdapter(this, comments);
		commentList.setAdapter(commentAdapter);

		// With no wish yet, binding waits for the WishLoadCallback reply, and onScrollStateChanged
		// will not page until wish is set.
		if (wish != null) {
			bindWish();
		}
		// Setting stateLoading before the request puts loadState in a value that lets
		// onScrollStateChanged request a comment page.
		loadState = stateLoading;
		loadWish(wishId);

		// 评论输入监听
		commentEdit.addTextChangedListener(new CommentTextWatcher(this));
		// 评论列表点击
		commentList.setOnItemClickListener(new CommentItemClickListener(this));
	}

	/**
	 * 删除心愿
	 * @param actionType
	 */
	private void deleteWish(int actionType) {
		if (NetworkUtils.networkConnection(this)) {
			try {
				// The cache entry is removed before the server request, so it is gone even if the
				// request later fails or throws.
				wishService.removeCacheWish(wish);
				wishService.remove(wish.getId(), new DeleteWishCallback(this, actionType));
			} catch (ParamsException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 显示评论对话框
	 * @param commentId
	 * @param pos
	 */
	private void showCommentDialog(long commentId, int pos) {
		final Dialog dialog = new Dialog(this, R.style.WaitDialogStyle);
		View view = LayoutInflater.from(this).inflate(
				R.layout.dialog_detail_comment_delete, null);
		TextView chatTextView = (TextView) view
				.findViewById(R.id.detail_wish_chat);
		TextView reportTextView = (TextView) view
				.findViewById(R.id.detail_wish_user_info);
		TextView deleteTextView = (TextView) view
				.findViewById(R.id.btn_dialog_delete_wish_comment);
		View viewChat = view.findViewById(R.id.detail_wish_chat_view);
		View viewReport = view.findViewById(R.id.detail_wish_user_info_view);

		// The delete entry appears when the current user wrote the comment or owns the wish. The
		// chat entry appears only when the current user owns the wish and someone else wrote the
		// comment.
		if (comments.get(pos).getUserId().equals(userSession.getCurrentUser().getId())
				|| wish.getUserId().equals(userSession.getCurrentUser().getId())) {
			deleteTextView.setVisibility(View.VISIBLE);
		} else {
			deleteTextView.setVisibility(View.GONE);
		}
		if (wish.getUserId().equals(userSession.getCurrentUser().getId())
				&& !comments.get(pos).getUser().getId()
						.equals(userSession.getCurrentUser().getId())) {
			chatTextView.setVisibility(View.VISIBLE);
			viewChat.setVisibility(View.VISIBLE);
		} else {
			chatTextView.setVisibility(View.GONE);
			viewChat.setVisibility(View.GONE);
		}

		// viewReport is hidden only when both the chat and delete entries are hidden.
		if (chatTextView.getVisibility() == View.GONE
				&& deleteTextView.getVisibility() == View.GONE) {
			viewReport.setVisibility(View.GONE);
		} else {
			viewReport.setVisibility(View.VISIBLE);
		}

		chatTextView.setOnClickListener(new ChatClickListener(this, dialog, pos));
		reportTextView.setOnClickListener(new UserInfoClickListener(this, dialog, pos));
		deleteTextView.setOnClickListener(new DeleteCommentClickListener(this, dialog, commentId, pos));

		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		DialogUtils.setDialogLayout(this, dialog, 50);
	}

	/**
	 * 分享
	 * @param name
	 * @throws UnsupportedEncodingException
	 */
	private void share(final String name) throws UnsupportedEncodingException {
		// The loading dialog stays up until onComplete, onError or onCancel dismisses it, or until
		// one of the early dismiss calls below runs.
		loadingDialog = new LoadingDialog2(this, R.style.WaitDialogStyle);
		loadingDialog.show(); // 显示加载Dialog

		// 分享内容
		ShareContent content = new ShareContent();
		// For every target except the short-message one, the title, text (photo text before plain
		// content), image URL and local cached image path are filled. getDiskCache().get returns
		// the cached file for the photo URL that bindWish displayed.
		if (!name.equals(getResources().getString(R.string.shortmessage))) {
			content.setTitle(getString(R.string.share_title));
			if (wish.getPhotoContent() != null) {
				content.setText(wish.getPhotoContent());
			} else if (wish.getContent() != null) {
				content.setText(wish.getContent());
			}
			content.setImageUrl("http://img.wishapp.example" + wish.getPhoto().getFileUrl());
			content.setImagePath(imageLoader.getDiskCache().get("http://img.wishapp.example" + wish.getPhoto().getFileUrl()).toString());
			content.setShareType(4);
		}
		// This platform is the default; if name matches none of the branches below, the share goes
		// to it.
		Platform plat = ShareSDK.getPlatform(this, SinaWeibo.NAME);
		// 编码心愿ID
		String url = "http://wishapp.example/wishort/view/" + URLEncoder.encode(IdEncoder.encodeLong(wish.getId()), "utf-8");
		if (name.equals(getResources().getString(R.string.qq))) {
			content.setTitleUrl(url + "?share=QQ");
			plat = ShareSDK.getPlatform(this, QQ.NAME);
		} else if (name.equals(getResources().getString(R.string.wechat))) {
			content.setShareType(4);
			content.setUrl(url + "?share=Wechat");
			plat = ShareSDK.getPlatform(Wechat.NAME);
		} else if (name.equals(getResources().getString(R.string.wechatmoments))) {
			content.setUrl(url + "?share=WechatMoments");
			plat = ShareSDK.getPlatform(WechatMoments.NAME);
		} else if (name.equals(getResources().getString(R.string.qzone))) {
			content.setSiteUrl(url + "?share=QZone");
			content.setSite(getResources().getString(R.string.app_name));
			content.setTitleUrl(url + "?share=QZone");
			plat = ShareSDK.getPlatform(this, QZone.NAME);
		} else if (name.equals(getResources().getString(R.string.shortmessage))) {
			// The short-message path dismisses the loading dialog at once and puts the prefix
			// text, wish text and link into one message body. With neither photo text nor content,
			// only the null-content prefix and the link are sent.
			loadingDialog.dismiss();
			if (wish.getPhotoContent() != null) {
				content.setText(getResources().getString(R.string.share_shortmssage_content) + wish.getPhotoContent()
						+ url + "?share=ShortMessage");
			} else if (wish.getContent() != null) {
				content.setText(getResources().getString(R.string.share_shortmssage_content) + wish.getContent()
						+ url + "?share=ShortMessage");
			} else {
				content.setText(getResources().getString(R.string.share_shortmssage_null_content) + url
						+ "?share=ShortMessage");
			}
			plat = ShareSDK.getPlatform(this, ShortMessage.NAME);
		}

		// 只有当应用安装了，才去分享，不然造成不必要的麻烦
		if (ShareContent.isUseClientToShare(plat.getName())) {
			// This activity receives the outcome, and each of its three callbacks dismisses
			// loadingDialog.
			plat.setPlatformActionListener(this);
			content.share(plat);
		} else {
			loadingDialog.dismiss();
			Toast.makeText(this, getResources().getString(R.string.tip_share_null_instal_apk1) + name
					+ getResources().getString(R.string.tip_share_null_instal_apk2), Toast.LENGTH_SHORT).show();
		}
	}

	private void loadComments() {
		if (NetworkUtils.networkConnection(this)) {
			// When offline, nothing is requested, and loadState stays as onScrollStateChanged left
			// it.
			wishService.listComment(wish.getId(), commentPage,
					pageSize, new CommentListCallback(this));
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The header takes list position 0, so comments occupy positions 1 to comments.size().
		// With 20 comments, a last visible position of 20 or more means the last comment, or the
		// footer after it, is on screen.
		boolean isLastRow = view.getLastVisiblePosition() >= comments.size();
		// A page is requested only once the wish is known and when loadState is neither stateIdle
		// nor stateEnd. Setting it to stateIdle before the request blocks further requests until
		// loadState is changed again.
		if (wish != null && loadState != stateIdle && loadState != stateEnd && isLastRow
				&& scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			loadState = stateIdle;
			loadComments();
		}
	}

	/**
	 * 举报心愿
	 * @param type
	 */
	private void reportWish(String type) {
		if (NetworkUtils.networkConnection(this)) {
			try {
				// type comes from the report listeners and is passed unchanged to the service.
				wishService.reportWish(wish.getId(), type, new ReportWishCallback(this));
			} catch (ParamsException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 显示更多对话框（删除、举报或分享）
	 */
	private void showMoreDialog() {
		final Dialog dialog = new Dialog(this, R.style.WaitDialogStyle);
		View view = LayoutInflater.from(this).inflate(R.layout.detail_head_dialog, null);
		TextView delete = (TextView) view.findViewById(R.id.detail_wish_remove);
		TextView report = (TextView) view.findViewById(R.id.detail_wish_report);
		TextView shareBtn = (TextView) view.findViewById(R.id.detail_wish_share);

		// Each menu listener receives the dialog along with this activity.
		delete.setOnClickListener(new DeleteWishMenuListener(this, dialog));
		report.setOnClickListener(new ReportWishMenuListener(this, dialog));
		shareBtn.setOnClickListener(new ShareWishMenuListener(this, dialog));

		dialog.setContentView(view);
		dialog.show();
		DialogUtils.setDialogLayout(this, dialog, 50);
	}

	/**
	 * 分享操作
	 */
	private void showShareDialog() {
		final Dialog dialog = new Dialog(this, R.style.WaitDialogStyle);
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_show_share, null);
		GridView gridView = (GridView) view.findViewById(R.id.dialog_show_share_gridview);
		// The share items are rebuilt on every call, pairing shareNames[i] with shareIcons[i] for
		// all five targets.
		shareItems = new ArrayList<ShareBean>();
		// 初始化分享内容
		for (int i = 0; i < shareNames.length; i++) {
			ShareBean item = new ShareBean(shareNames[i], shareIcons[i]);
			shareItems.add(item);
		}
		shareAdapter = new ShareAdapter(this, shareItems);
		gridView.setAdapter(shareAdapter);
		gridView.setOnItemClickListener(new ShareItemClickListener(this, dialog));

		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(view);
		dialog.show();
		DialogUtils.setDialogLayout(this, dialog, 50);
	}

	/**
	 * 绑定愿望
	 */
	private void bindWish() {
		// 设置评论用户ID、显示更多
		commentAdapter.setWishUserId(wish.getUserId());
		// The more button appears only once a wish is bound.
		othersButton.setVisibility(View.VISIBLE);
		// -1 from the service means the server time is unknown, so the device clock is used
		// instead.
		long currTime = wishService.getServerCurrentTime();
		if (currTime == -1) {
			currTime = new Date().getTime();
		}
		// 过期时，没有评论框
		if (currTime > wish.getDateCreated().getTime() + wish.getShelf()) {
			commentLayout.setVisibility(View.GONE);
		} else {
			commentLayout.setVisibility(View.VISIBLE);
		}
		// 清除新评论标记
		if (wish.isNewComment()) {
			wish.setNewComment(false);
			wishService.setCacheWish(wish);
		}
		nicknameView.setText(wish.getUser().getNickname());
		if (wish.getLocation() != null) {
			locationView.setText(wish.getLocation());
		} else {
			locationView.setText(getResources().getString(R.string.tip_location_error));
		}
		// 愿望图片
		ViewGroup.LayoutParams params = wishImage.getLayoutParams();
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		params.width = metric.widthPixels;
		params.height = metric.widthPixels;
		wishImage.setLayoutParams(params);
		imageLoader.displayImage("http://img.wishapp.example" + wish.getPhoto().getFileUrl(), wishImage, displayOptions);
		// 头像
		PhotoBean headImage = wish.getUser().getProfilePhoto();
		// Without a profile photo, the bundled default icon is shown. Otherwise the photo's
		// thumbnail URL, read with getSuoUrl, is loaded with the same options as the wish photo.
		if (headImage == null) {
			headIcon.setImageResource(R.drawable.default_head_icon);
		} else {
			imageLoader.displayImage("http://img.wishapp.example" + headImage.getSuoUrl(), headIcon, displayOptions);
		}
		// 设置用户头像点击监听
		headIcon.setOnClickListener(new HeadIconClickListener(this));
		refreshWishInfo();
	}

	/**
	 * 更新愿望信息
	 */
	private void refreshWishInfo() {
		// When content is null the view's visibility is left unchanged, so text from an earlier
		// bind stays visible.
		if (wish.getContent() != null) {
			contentView.setVisibility(View.VISIBLE);
			contentView.setText(wish.getContent());
		}
		Date now = new Date();
		// Both timestamps shown use server time when known, so elapsed and remaining times match
		// the server's clock.
		long currTime = wishService.getServerCurrentTime();
		if (currTime != -1) {
			now.setTime(currTime);
		}
		signView.setText(TimeFormatter.formatToString(this, now, wish.getDateCreated()));
		expiredView.setText(TimeFormatter.getExpiredText(this, now, wish));
		commentCountView.setText(wish.getCommentCount() + "");
		likeCountView.setText(wish.getLikeCount() + "");

		// 是否喜欢
		if (wish.isLiked()) {
			likeButton.setImageResource(R.drawable.icon_praise_press);
			likeButton.setEnabled(false);
			detailLikeIcon.setImageResource(R.drawable.icon_praise_press);
		} else {
			likeButton.setImageResource(R.drawable.icon_praise_un);
			detailLikeIcon.setImageResource(R.drawable.icon_praise_count);
			likeButton.setEnabled(true);
		}
	}

	/**
	 * 评论
	 */
	private void sendComment() {
		// 隐藏输入法
		InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden before the input is read and cleared.
		imm.hideSoftInputFromWindow(commentEdit.getWindowToken(), 0);
		String content = commentEdit.getText().toString().trim();
		// One timestamp is used for both the local comment and the post request, so both carry the
		// same creation time. -1 means the server time is unknown, so the device clock is used, as
		// in bindWish.
		long currTime = wishService.getServerCurrentTime();
		if (currTime == -1) {
			currTime = new Date().getTime();
		}
		CommentBean comment = new CommentBean();
		comment.setContent(content);
		comment.setDateCreated(new Date(currTime));
		comment.setType(CommentBean.TYPE_COMMENT);
		comment.setUser(wishService.getCurrentUser());
		comment.setUserId(wishService.getCurrentUser().getId());
		comment.setWishId(wish.getId());

		// The duplicate check depends on CommentBean's equals. The new comment goes to index 0 so
		// that it shows at the top of the list.
		if (!comments.contains(comment)) {
			comments.add(0, comment);
		}
		// The count, last-comment time and cache are all updated before the network check, so the
		// local list and counts change even when no request is sent.
		wish.setCommentCount(wish.getCommentCount() + 1);
		wish.setDateCommented(comment.getDateCreated());
		wishService.setCacheWish(wish);

		// commentPage becomes the number of comments now held, new one included, and the next
		// listComment call uses it.
		commentPage = comments.size();
		refreshWishInfo();
		commentEdit.setText("");
		commentAdapter.notifyDataSetChanged();

		if (NetworkUtils.networkConnection(this)) {
			try {
				wishService.postComment(content, wish.getId(),
						currTime, new CommentPostCallback(this));
			} catch (ParamsException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 赞操作
	 */
	private void likeWish() {
		// Nothing happens for an already liked wish or when offline. The animation starts only
		// when a request is about to be sent.
		if (!wish.isLiked()) {
			if (NetworkUtils.networkConnection(this)) {
				wishLikeIcon.setVisibility(View.VISIBLE);
				wishLikeIcon.startAnimation(likeAnimation);
				try {
					wishService.likeWish(wish.getId(), new LikeWishCallback(this));
				} catch (ParamsException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 举报选择对话框
	 */
	private void showReportDialog() {
		final Dialog dialog = new Dialog(this, R.style.WaitDialogStyle);
		// 加载布局文件
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_repeort, null);
		// 指定控件
		RelativeLayout pornographic_layout = (RelativeLayout) view.findViewById(R.id.dialog_repeort_pronographiclayout);
		RelativeLayout violence_layout = (RelativeLayout) view.findViewById(R.id.dialog_repeort_violencelayout);
		RelativeLayout advertisement_layout = (RelativeLayout) view.findViewById(R.id.dialog_repeort_advertisementlayout);
		RelativeLayout illegal_Layout = (RelativeLayout) view.findViewById(R.id.dialog_repeort_illegalLayout);

		TextView pornographic_button = (TextView) view.findViewById(R.id.dialog_repeort_pronographic_text);
		TextView violence_button = (TextView) view.findViewById(R.id.dialog_repeort_violence_text);
		TextView advertisement_button = (TextView) view.findViewById(R.id.dialog_repeort_advertisement_text);
		TextView illegal_button = (TextView) view.findViewById(R.id.dialog_repeort_illegal_text);

		// Each row's layout is what takes the click. Its text view is passed to the listener
		// alongside the dialog.
		pornographic_layout.setOnClickListener(new PornReportListener(this, dialog, pornographic_button));
		violence_layout.setOnClickListener(new ViolenceReportListener(this, dialog, violence_button));
		advertisement_layout.setOnClickListener(new AdReportListener(this, dialog, advertisement_button));
		illegal_Layout.setOnClickListener(new IllegalReportListener(this, dialog, illegal_button));

		dialog.setContentView(view);
		dialog.show();
		DialogUtils.setDialogLayout(this, dialog, 50);

	}

	@Override
	public void onCancel(Platform arg0, int arg1) {
		// This callback and the two other platform callbacks all dismiss the dialog that share
		// created, so share must have run first.
		loadingDialog.dismiss();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.detail_btn_comment) {
			sendComment();
		} else if (v.getId() == R.id.detail_btn_like) {
			likeWish();
		} else if (v.getId() == R.id.detail_btn_head_bar_others) {
			// 本地存在这个wish时
			if (wishService.getWishBean(wishId) != null) {
				// 是自己发布的心愿
				if (userSession.getCurrentUser().getId().equals(wish.getUserId())) {
					showDeleteDialog(getResources().getString(R.string.wish_delete));
				} else {
					// 举报别人的心愿（分享、举报）
					showMoreDialog();
				}
			} else {
				showDeleteDialog(getResources().getString(R.string.wish_report));
			}
		} else {
			// 隐藏输入法
			InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			// Any other view routed here only hides the soft keyboard.
			imm.hideSoftInputFromWindow(commentEdit.getWindowToken(), 0);
		}
	}

	@Override
	public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
		loadingDialog.dismiss();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail);
		// The keyboard stays hidden on entry, even though the comment box can take focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		getSupportActionBar().hide();

		initViews();
		loadInitialData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing all callbacks and messages stops pushed messages queued by onMessage from being
		// handled after the activity is destroyed.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onError(Platform arg0, int arg1, Throwable arg2) {
		loadingDialog.dismiss(); // 隐藏加载Dialog
	}

	/**
	 * 按下返回键时，清除新评论标记，然后结束
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back clears the new-comment flag on a cached wish before finishing. Back is always
		// consumed; other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (wish != null && wishService.getWishBean(wish.getId()) != null) {
				wish.setNewComment(false);
				wishService.setCacheWish(wish);
			}
			finish();
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	/**
	 * 消息通知
	 */
	@Override
	public void onMessage(MessageBean message) {
		// The message goes to the handler as what 1 with the MessageBean attached, so WishHandler
		// handles it instead of the caller of onMessage.
		Message msg = handler.obtainMessage(1);
		msg.obj = message;
		handler.sendMessage(msg);
	}

	@Override
	public void onNetChange(boolean isNetConnect) {
	}

	@Override
	public void onNotify(String title, String time) {
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Removing this activity from the receiver's static listener list ends push delivery while
		// paused and keeps the list from holding it afterwards.
		MyPushMessageReceiver.listeners.remove(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registration pairs with the removal in onPause, so this activity is in the list only
		// while it is in the foreground.
		MyPushMessageReceiver.listeners.add(this);
	}
}
