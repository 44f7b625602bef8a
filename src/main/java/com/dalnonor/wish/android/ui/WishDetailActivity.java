/*
 * Shows one wish, passed in through the "tran_wish_bean" extra, with a header for its author,
 * text, expiry state and photos, and a list of its comments below. Comments come first from the
 * local cache through WishManager and then from the server; scrolling to the end pages in more,
 * and the refresh icon reloads the first page. The cbeans list backs the adapter, and startIndex,
 * cachedSize and rollState carry paging state between scroll events and the async callbacks. The
 * like and comment buttons update the wish, and leaving hands the updated wish back to the caller
 * as the result.
 */
package com.dalnonor.wish.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.dalnonor.web.bean.ActionResult;
import com.dalnonor.web.bean.CommentBean;
import com.dalnonor.web.bean.PhotoBean;
import com.dalnonor.web.bean.WishBean;
import com.dalnonor.wish.adapter.PhotoViewAdapter;
import com.dalnonor.wish.adapter.WishDetailsAdapter;
import com.dalnonor.wish.android.R;
import com.dalnonor.wish.android.ui.widget.CircularImage;
import com.dalnonor.wish.app.WishApplication;
import com.dalnonor.wish.http.ParamsException;
import com.dalnonor.wish.http.WishManager;
import com.dalnonor.wish.util.DisplayUtil;
import com.dalnonor.wish.util.NetWorkUtil;
import com.dalnonor.wish.util.TimeFormat;
import com.dalnonor.wish.app.WishConfig;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;

/**
 * Acts as the click listener for the back, like, comment and refresh views and as the scroll
 * listener that triggers paging.
 */
public class WishDetailActivity extends Activity implements OnClickListener,
		OnScrollListener {

	/**
	 * Text colour for an already liked wish, loaded from resources in initView.
	 */
	private ColorStateList csl;
	private Resources resource;
	private ImageView mBack;
	private Button mCoButton;
	private TextView mCommentCount;
	private TextView mExpired;
	private GridView mGridView;
	private TextView mPublishTime;
	private ImageView mFirstPhoto;
	private TextView mSupport;
	private ListView mDetailListview;
	private TextView mUserinfo;
	private TextView mUsername;
	private CircularImage mHeadphoto;
	private ImageView mExpriedicon;
	private TextView mTitle;
	private List<CommentBean> cbeans;
	private WishBean wishbean;
	/**
	 * Offset of the next comment page; every path that changes cbeans resets it to cbeans.size().
	 */
	private int startIndex;
	/**
	 * Page size for both cache reads and server requests.
	 */
	private final int numResults;
	/**
	 * Passed to listComment; it stays true until the first short server page arrives while paging.
	 */
	private boolean useTimeStampUpdated;
	private WishManager wm;
	private WishDetailsAdapter commentAdapter;
	/**
	 * Request code for CommentActivity, matched in onActivityResult.
	 */
	private final int REQ_COMMENT;
	private RelativeLayout mRollFooter;
	/**
	 * Holds one of the four ROLL_ values; it drives the footer and blocks a second load while one
	 * is running.
	 */
	private int rollState;
	private int ROLL_REFRESHING;
	private int ROLL_PREPARED;
	private int ROLL_FINISHED;
	private int ROLL_COMPLETE;
	private ProgressBar mRollProgress;
	private TextView mRollText;
	/**
	 * Set to true by the first ACTION_MOVE and not set back in this class, so paging waits only
	 * for the first drag.
	 */
	private boolean moveUp;
	private ImageView mRefresh;
	private ProgressBar mRefreshBar;
	private WishApplication app;
	/**
	 * Number of entries the latest cache read added, used to splice server results over them.
	 */
	private int cachedSize;

	/**
	 * The constants are assigned here rather than at their declarations; numResults and
	 * REQ_COMMENT are final, so this is their only assignment.
	 */
	public WishDetailActivity() {
		startIndex = 0;
		numResults = 20;
		useTimeStampUpdated = true;
		REQ_COMMENT = 5;
		ROLL_REFRESHING = 1;
		ROLL_PREPARED = 2;
		ROLL_FINISHED = 3;
		ROLL_COMPLETE = 4;
		moveUp = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wish_details);
		initView();
	}

	@SuppressWarnings("deprecation")
	private void initView() {
		resource = this.getBaseContext().getResources();
		csl = resource
				.getColorStateList(R.color.wishDetails_support_color);

		mBack = (ImageView) this.findViewById(R.id.wish_details_bc_button);
		mRefresh = (ImageView) this.findViewById(R.id.wishdetails_refresh);
		mRefreshBar = (ProgressBar) this.findViewById(R.id.wishdetail_progressbar);
		mSupport = (TextView) this.findViewById(R.id.wish_details_support);
		mCoButton = (Button) this.findViewById(R.id.wish_details_comment);
		mDetailListview = (ListView) this
				.findViewById(R.id.wish_details_listview);

		// The header takes list position 0, so comment i sits at position i + 1;
		// onScrollStateChanged depends on this.
		mDetailListview.addHeaderView(LayoutInflater.from(this).inflate(
				R.layout.details_headbar, null), null, false);
		// 设置listview内容到达末端的标识条
		mRollFooter = (RelativeLayout) LayoutInflater.from(this).inflate(
				R.layout.xlistview_footer, null);

		// The footer is wrapped in a LinearLayout, so mRollFooter gets layout params whose height
		// setRollState can change.
		LinearLayout footer = new LinearLayout(this);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		footer.addView(mRollFooter, lp);
		mDetailListview.addFooterView(footer, null, false);

		mRollProgress = (ProgressBar) mRollFooter
				.findViewById(R.id.footer_progressbar);
		mRollText = (TextView) mRollFooter
				.findViewById(R.id.footer_hint_textview);
		// Starts collapsed to 2dp, with no spinner.
		rollState = ROLL_PREPARED;
		setRollState(rollState);

		mHeadphoto = (CircularImage) findViewById(R.id.details_profile_icon);
		mUserinfo = (TextView) findViewById(R.id.wishdetails_info);
		mUsername = (TextView) findViewById(R.id.wishdetails_name);
		mExpired = (TextView) findViewById(R.id.details_expired_time);
		mPublishTime = (TextView) findViewById(R.id.details_comment_time);
		mExpriedicon = (ImageView) findViewById(R.id.details_icon_expired_time);
		mGridView = (GridView) findViewById(R.id.wishdetails_gridview);
		mFirstPhoto = (ImageView) findViewById(R.id.wishdetails_first_photos);
		mCommentCount = (TextView) findViewById(R.id.details_comment_count);
		mTitle = (TextView) findViewById(R.id.wish_details_title_name);
		mBack.setOnClickListener(this);
		mCoButton.setOnClickListener(this);
		mDetailListview.setOnScrollListener(this);
		mRefresh.setOnClickListener(this);
		mSupport.setOnClickListener(this);
		// Returns false so the list still scrolls; it only records that the user has dragged.
		mDetailListview.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					moveUp = true;
				}
				return false;
			}
		});

		// Must be set before updateWishBeanView below, which reads the server time from it.
		app = (WishApplication) getApplication();

		wm = new WishManager(this);
		wishbean = (WishBean) getIntent().getSerializableExtra(
				"tran_wish_bean");
		// Clears the new-comment flag and saves the wish through wm, so the stored copy no longer
		// carries it.
		if (wishbean.isHasNewComment()) {
			wishbean.setHasNewComment(false);
			wm.setWishBean(wishbean);
		}
		updateWishBeanView(wishbean);
		// Header and footer were added before setAdapter, which older Android versions require.
		cbeans = new ArrayList<CommentBean>();
		commentAdapter = new WishDetailsAdapter(this, cbeans);
		mDetailListview.setAdapter(commentAdapter);
		// Shows the cached first page, then asks the server for the wish and its comments.
		updateWishBean();

	}

	/**
	 * Fills the header from the given bean; it runs on create, after a server refresh and after a
	 * new comment.
	 */
	private void updateWishBeanView(WishBean wishbean) {
		mUsername.setText(wishbean.getUser().getNickname());
		if (wishbean.getContent() == null
				|| wishbean.getContent().length() == 0) {
			mUserinfo.setVisibility(View.GONE);
		} else {
			mUserinfo.setText(wishbean.getContent());
			mUserinfo.setVisibility(View.VISIBLE);
		}
		// Uses the server clock when the application has one (-1 means none) and the device clock
		// otherwise, so the expiry state is judged against server time.
		Date ct = new Date();
		long sct = app.getServerCurrentTime();
		if (sct != -1) {
			ct.setTime(sct);
		}
		// A value of 1 or 2 picks its own icon and any other value picks the third; -1 also hides
		// the like and comment buttons.
		int hasExpired = TimeFormat.hasExpried(ct, wishbean);
		if (hasExpired == 1) {
			mExpriedicon.setImageResource(R.drawable.list_expired_time);
		} else if (hasExpired == 2) {
			mExpriedicon.setImageResource(R.drawable.list_soon_expired_time);
		} else {
			mExpriedicon.setImageResource(R.drawable.list_alerady_expried_time);
		}
		mExpired.setText(TimeFormat.getExpiredText(ct, wishbean));
		mPublishTime.setText(TimeFormat.formatToString(ct,
				wishbean.getDateCreated()));
		if (hasExpired == -1) {
			mSupport.setVisibility(View.GONE);
			mCoButton.setVisibility(View.GONE);
		} else {
			mSupport.setVisibility(View.VISIBLE);
			mCoButton.setVisibility(View.VISIBLE);
		}
		// For example, 12 comments gives "12" followed by the unit string.
		mCommentCount.setText(new StringBuilder().append(
				wishbean.getCommentCount()).append(
				getString(R.string.details_comment_unit)));
		mSupport.setText(new StringBuilder().append(wishbean.getLikeCount()));
		// Only the liked case changes the colour and clickability here.
		if (wishbean.isLiked()) {
			mSupport.setTextColor(this.csl);
			mSupport.setClickable(false);
		}
		mTitle.setText(wishbean.getUser().getNickname());
		// The avatar URL is BASE_URL plus the thumbnail path; with no profile photo the default
		// icon is shown.
		if (wishbean.getUser().getProfilePhoto() != null) {
			getHeadicon(WishConfig.BASE_URL
					+ wishbean.getUser().getProfilePhoto().getSuoUrl(),
					mHeadphoto);
		} else {
			mHeadphoto.setImageResource(R.drawable.headicon);
		}
		// With no photos, the grid and the single-photo view keep their state from the layout.
		if (wishbean.getPhotos().size() != 0) {
			getPhotos(wishbean.getPhotos());
		}
	}

	private void updateWishBean() {
		// The newest cached page, also on a refresh, when startIndex is past the first page.
		List<CommentBean> cacheData = wm.listCacheComment(wishbean.getId(),
				0, numResults);
		// removeAll before addAll(0, ...) moves the cached first page to the front without
		// duplicates, going by CommentBean equality. Example: 45 shown, 20 of them in the cache,
		// gives 25 and then 45 again with the cache first.
		cbeans.removeAll(cacheData);
		cbeans.addAll(0, cacheData);
		startIndex = cbeans.size();
		cachedSize = cacheData.size();
		commentAdapter.notifyDataSetChanged();
		// Offline, only the cached entries are shown.
		if (NetWorkUtil.netWorkConnection(this)) {
			try {
				wm.getWish(wishbean.getId(), new AsyncHttpResponseHandler() {

					// Swaps the refresh icon for the progress bar while the request runs.
					@Override
					public void onStart() {
						mRefreshBar.setVisibility(View.VISIBLE);
						mRefresh.setVisibility(View.GONE);
						super.onStart();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						super.onSuccess(statusCode, headers, responseBody);
						try {
							String content = new String(responseBody);
							ActionResult<WishBean> ar = JSON
									.parseObject(
											content,
											new TypeReference<ActionResult<WishBean>>() {
											});
							if (ar.isStatus()) {
								WishBean wbean = ar.getData();
								// The comments are detached before the wish is stored, and the
								// wish is stored only when its last-commented time changed.
								List<CommentBean> newData = wbean.getComments();
								wbean.setComments(null);
								if (!wishbean.getDateCommented().equals(
										wbean.getDateCommented()))
									wm.setWishBean(wbean);
								updateWishBeanView(wbean);
								// Later likes, comments and the result intent use the server copy.
								wishbean = wbean;
								for (CommentBean cb : newData) {
									wm.setCommentBean(cb);
								}
								// Replaces the whole list with the server's first page, dropping
								// any pages loaded by scrolling, so paging restarts from that
								// page's size.
								cbeans.clear();
								cbeans.addAll(0, newData);
								startIndex = cbeans.size();
								commentAdapter.notifyDataSetChanged();
								mRefreshBar.setVisibility(View.GONE);
								mRefresh.setVisibility(View.VISIBLE);
							} else {
								mRefreshBar.setVisibility(View.GONE);
								mRefresh.setVisibility(View.VISIBLE);
							}

						} catch (Exception e) {
							// Parse errors are only logged; onFinish still restores the refresh
							// icon.
							e.printStackTrace();
						}
					}

					// Runs after success and after failure, so the icon comes back on every path,
					// including a caught exception.
					@Override
					public void onFinish() {
						mRefreshBar.setVisibility(View.GONE);
						mRefresh.setVisibility(View.VISIBLE);
						super.onFinish();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						super.onFailure(statusCode, headers, responseBody,
								error);
						Toast.makeText(
								WishDetailActivity.this,
								getString(R.string.tip_server_exception),
								Toast.LENGTH_LONG).show();
						mRefreshBar.setVisibility(View.GONE);
						mRefresh.setVisibility(View.VISIBLE);
					}

				});
			} catch (ParamsException e) {
				// A ParamsException means no request is sent; the cached list stays as shown.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Appends the next cached page at startIndex, then asks the server for the same range when
	 * needed and lets its answer replace those cached entries.
	 */
	private void rollUpdateData() {
		final List<CommentBean> cacheList = wm.listCacheComment(
				wishbean.getId(), startIndex, numResults);
		boolean updateFlag = false;
		cbeans.addAll(cacheList);
		commentAdapter.notifyDataSetChanged();
		cachedSize = cacheList.size();
		// A full cache page with timestamp mode off skips the server. Example: 20 cached and the
		// flag false goes straight to rollCacheUpdated.
		if (cacheList.size() < numResults || useTimeStampUpdated) {
			updateFlag = true;
		}
		if (NetWorkUtil.netWorkConnection(this) && updateFlag) {
			wm.listComment(wishbean.getId(), startIndex, numResults,
					useTimeStampUpdated, new AsyncHttpResponseHandler() {
						// Uses the handler's onSuccess(int, String) signature, which receives the
						// body as text.
						@Override
						public void onSuccess(int statusCode, String content) {
							ActionResult<List<CommentBean>> ar = JSON
									.parseObject(
											content,
											new TypeReference<ActionResult<List<CommentBean>>>() {
											});
							if (ar.isStatus()) {
								List<CommentBean> newData = ar.getData();
								// A short page is the last one. Each new comment is removed from
								// cbeans by equality and cached, then the batch goes before this
								// round's cached entries. Example: 40 old + 5 cached = 45; none
								// matched, so esize 45 > 40 and they go in at 40; if all 5
								// matched, esize 40 is not > 40 and they go at the end.
								if (newData.size() < numResults) {
									int ssize = cbeans.size();
									for (CommentBean cb : newData) {
										cbeans.remove(cb);
										wm.setCommentBean(cb);
									}
									int esize = cbeans.size();
									if (esize > ssize - cachedSize) {
										cbeans.addAll(ssize - cachedSize,
												newData);
									} else {
										cbeans.addAll(esize, newData);
									}
									commentAdapter.notifyDataSetChanged();
									// Outside timestamp mode the footer shows the complete text
									// and paging stops. Otherwise the mode is switched off and
									// paging stays open.
									if (!useTimeStampUpdated) {
										rollState = ROLL_COMPLETE;
										setRollState(rollState);
									} else {
										useTimeStampUpdated = false;
										rollState = ROLL_FINISHED;
										setRollState(rollState);
									}
								} else {
									for (CommentBean cb : newData) {
										wm.setCommentBean(cb);
									}
									// For a full page, the new comments go in before this round's
									// cached entries, and that many trailing entries are dropped.
									// Example: 40 old + 5 cached + 20 new = 65. Insert at 40, then
									// keep items 0..60, in the list the adapter shows.
									cbeans.addAll(cbeans.size() - cachedSize,
											newData);
									cbeans.subList(cbeans.size() - cachedSize,
											cbeans.size()).clear();
									commentAdapter.notifyDataSetChanged();
									rollState = ROLL_FINISHED;
									setRollState(rollState);
								}
								// Both branches end here, so the next page starts after everything
								// now shown.
								startIndex = cbeans.size();
							} else {
								// With a false status, the server message is shown and the cached
								// entries stay as loaded.
								Toast.makeText(
										WishDetailActivity.this,
										getString(R.string.tip_server_exception)
												+ ar.getMessage(),
										Toast.LENGTH_LONG).show();
								rollCacheUpdated(cacheList);
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							super.onFailure(statusCode, headers, responseBody,
									error);
							// A failed request ends as a cache-only load would.
							rollCacheUpdated(cacheList);
						}
					});
		} else {
			// 本地数据加载
			rollCacheUpdated(cacheList);
		}
	}

	/**
	 * Ends a load from cache alone; setting the state to FINISHED lets the next scroll try again.
	 */
	private void rollCacheUpdated(List<CommentBean> cacheList) {
		startIndex = cbeans.size(); // 更新开始索引
		// The adapter is refreshed only when the cache read added entries.
		if (cachedSize != 0) {
			commentAdapter.notifyDataSetChanged();
		}
		rollState = ROLL_FINISHED;
		setRollState(rollState);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		boolean endFlag = false;
		// With 20 comments, the header is at 0, the comments at 1..20 and the footer at 21, so the
		// test holds once the footer is visible.
		if (view.getLastVisiblePosition() >= cbeans.size() + 1) { // 跟listheader和listfooter有关
			endFlag = true;
		}
		// A page loads only when no load is running, paging isn't complete, the user has dragged,
		// the footer is visible and scrolling has stopped.
		if (rollState != ROLL_REFRESHING && rollState != ROLL_COMPLETE
				&& moveUp && endFlag) // 不能连续读取
		{
			if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
				rollState = ROLL_REFRESHING;
				setRollState(rollState);
				rollUpdateData();
			}
		}

	}

	/**
	 * Two or more photos go in a 140dp-wide two-column grid; exactly one goes to the single image
	 * view.
	 */
	private void getPhotos(final List<PhotoBean> photos) {
		if (photos.size() != 1) {
			LayoutParams lp = mGridView.getLayoutParams();
			lp.width = DisplayUtil.dip2px(this, 140.0F);
			mGridView.setLayoutParams(lp);
			mGridView.setNumColumns(2);
			PhotoViewAdapter pva = new PhotoViewAdapter(this, photos);
			mGridView.setAdapter(pva);
			mGridView.setVisibility(View.VISIBLE);
			mFirstPhoto.setVisibility(View.GONE);
		} else {
			mGridView.setVisibility(View.GONE);
			int photoWidth = photos.get(0).getWidth();
			int photoHeight = photos.get(0).getHeight();
			String fileUrl = photos.get(0).getFileUrl();
			getFistPhoto(photoWidth, photoHeight, photos, fileUrl);
		}
		// Set in both cases, but it only fires while the grid is visible; it opens the browser at
		// the tapped index, using the current wish's photos.
		mGridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(WishDetailActivity.this,
						PictureBrowsingActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("photos",
						(java.io.Serializable) wishbean.getPhotos());
				bundle.putInt("mCurrentIndex", position);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}

	/**
	 * A landscape photo gets a 140dp-wide view; a portrait or square one gets 120dp.
	 */
	private void getFistPhoto(int photoWidth, int photoHeight,
			final List<PhotoBean> data, String fileUrl) {

		ImageLoader imageloader = ImageLoader.getInstance();
		LayoutParams lp = mFirstPhoto.getLayoutParams();

		if (photoWidth > photoHeight) {
			lp.width = DisplayUtil.dip2px(this, 140.0F);
			mFirstPhoto.setLayoutParams(lp);
		} else if (photoHeight > photoWidth) {
			lp.width = DisplayUtil.dip2px(this, 120.0F);
			mFirstPhoto.setLayoutParams(lp);
		} else if (photoHeight == photoWidth) {
			lp.width = DisplayUtil.dip2px(this, 120.0F);
		}
		mFirstPhoto.setVisibility(View.VISIBLE);

		// Loading shows a stub image, and failure shows its own image; the result is kept in
		// memory and on disk, decoded as RGB_565 and faded in over 300ms.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.loading_image) // 加载等待时主显示的图片
				.showImageForEmptyUri(R.drawable.btn_back) // url为空时显示的图片
				.showImageOnFail(R.drawable.loading_image_faill) // 加载图片失败时显示的图片
				.resetViewBeforeLoading(true).cacheInMemory(true)
				.cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new FadeInBitmapDisplayer(300))
				.build();

		// The memory-cache key is the same URL displayImage uses, so a hit is drawn at once
		// without a new load.
		Bitmap bitmap = imageloader.getMemoryCache().get(
				WishConfig.BASE_URL + fileUrl);
		if (bitmap != null) {
			mFirstPhoto.setImageBitmap(bitmap);
		} else {
			imageloader.displayImage(WishConfig.BASE_URL + fileUrl,
					mFirstPhoto, options);
		}
		mFirstPhoto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WishDetailActivity.this,
						PictureBrowsingActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("photos",
						(java.io.Serializable) data);
				// A single photo always opens at index 0.
				bundle.putInt("mCurrentIndex", 0);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

	}

	/**
	 * Shows the default avatar while loading, for an empty URI and on failure; it caches on disk
	 * only.
	 */
	private void getHeadicon(String uri, CircularImage imageView) {
		ImageLoader imageloader = ImageLoader.getInstance();

		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.headicon) // 加载等待时主显示的图片
				.showImageForEmptyUri(R.drawable.headicon) // url为空时显示的图片
				.showImageOnFail(R.drawable.headicon).resetViewBeforeLoading(true)
				.cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY) // 缩放方式
				.bitmapConfig(Bitmap.Config.RGB_565) // 解码方式
				.displayer(new FadeInBitmapDisplayer(300))
				.build();

		imageloader.displayImage(uri, imageView, options);
	}

	/**
	 * PREPARED collapses the footer to 2dp; REFRESHING grows it to 70dp with a spinner; FINISHED
	 * hides the spinner and text but keeps the height; COMPLETE shows the complete text. The
	 * parameter shadows the field of the same name.
	 */
	private void setRollState(int rollState) {
		if (rollState == ROLL_PREPARED) {
			ViewGroup.LayoutParams params = mRollFooter.getLayoutParams();
			params.height = DisplayUtil.dip2px(this, 2.0F);
			mRollFooter.setLayoutParams(params);
			mRollProgress.setVisibility(View.GONE);
		} else if (rollState == ROLL_REFRESHING) {
			ViewGroup.LayoutParams params = mRollFooter.getLayoutParams();
			params.height = DisplayUtil.dip2px(this, 70.0F);
			mRollFooter.setLayoutParams(params);
			mRollProgress.setVisibility(View.VISIBLE);
			mRollText.setText(R.string.roll_loading);
			mRollText.setVisibility(View.GONE);
		} else if (rollState == ROLL_FINISHED) {
			mRollProgress.setVisibility(View.GONE);
			mRollText.setVisibility(View.GONE);
		} else if (rollState == ROLL_COMPLETE) {
			mRollProgress.setVisibility(View.GONE);
			mRollText.setText(R.string.roll_loading_complete);
			mRollText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The shown count and colour change before the request, so the display changes at once; the
	 * wish's count and liked flag are updated and cached when the server accepts the like. The
	 * failure paths restore the shown count, clickability and colour, so the like can be tried
	 * again. The count text must be numeric; it is always set from getLikeCount.
	 */
	private void toPraise() {
		mSupport.setText(new StringBuilder().append(
				Integer.valueOf(mSupport.getText().toString()) + 1)
				.toString());
		mSupport.setClickable(false);
		mSupport.setTextColor(csl);
		try {
			wm.likeWish(wishbean.getId(), new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, String content) {
					try {
						ActionResult<String> ar = JSON.parseObject(content,
								new TypeReference<ActionResult<String>>() {
								});
						if (ar.isStatus()) {
							// The count is raised from the bean's value rather than from the shown
							// text before the wish is saved through wm.
							wishbean.setLikeCount(wishbean.getLikeCount() + 1L);
							wishbean.setLiked(true);
							wm.setWishBean(wishbean);
							mSupport.setTextColor(csl);
						} else {
							mSupport.setText(new StringBuilder().append(wishbean.getLikeCount()));
							mSupport.setClickable(true);
							mSupport.setTextColor(Color.WHITE);
						}
					} catch (Exception e) {
						e.printStackTrace();
						mSupport.setText(new StringBuilder().append(wishbean.getLikeCount()));
						mSupport.setClickable(true);
						mSupport.setTextColor(Color.WHITE);
					}
				}

				@Override
				public void onFailure(Throwable error, String content) {
					mSupport.setText(new StringBuilder().append(wishbean.getLikeCount()));
					mSupport.setClickable(true);
					mSupport.setTextColor(Color.WHITE);
					Toast.makeText(WishDetailActivity.this,
							getString(R.string.tip_server_exception),
							Toast.LENGTH_LONG).show();
				}
			});
		} catch (ParamsException e) {
			e.printStackTrace();
			mSupport.setText(new StringBuilder().append(wishbean.getLikeCount()));
			mSupport.setClickable(true);
			mSupport.setTextColor(Color.WHITE);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.wish_details_bc_button) {
			Intent intent = new Intent(this, WishListActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("tran_wish_bean", wishbean);
			intent.putExtras(bundle);
			// The caller receives the possibly updated wish, with like and comment counts.
			this.setResult(RESULT_OK, intent);
			this.finish();
		} else if (v.getId() == R.id.wish_details_support) {
			// A liked wish is skipped here as well as by its clickable flag.
			if (!wishbean.isLiked()) {
				toPraise();
			}
		} else if (v.getId() == R.id.wish_details_comment) {
			Intent intent = new Intent(this, CommentActivity.class);
			intent.putExtra("tran_wish_bean", wishbean);
			// The result comes back in onActivityResult under REQ_COMMENT.
			startActivityForResult(intent, REQ_COMMENT);
		} else if (v.getId() == R.id.wishdetails_refresh) {
			// Reloads the first page from cache and then from the server.
			updateWishBean();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// When the result is RESULT_OK, data is expected to carry the "pass_comment_bean" extra.
		if (resultCode == RESULT_OK && requestCode == REQ_COMMENT) {
			CommentBean cbean = (CommentBean) data.getExtras().getSerializable(
					"pass_comment_bean");
			// The new comment goes to the top unless an equal one is already listed.
			if (!cbeans.contains(cbean))
				cbeans.add(0, cbean);
			startIndex = cbeans.size();
			// The count is raised locally and saved, and the header is redrawn, which also
			// rebuilds the photo views.
			wishbean.setCommentCount(wishbean.getCommentCount() + 1L);
			wm.setWishBean(wishbean);
			updateWishBeanView(wishbean);
			commentAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key returns the same result as the back button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(this, WishListActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("tran_wish_bean", wishbean);
			intent.putExtras(bundle);
			this.setResult(RESULT_OK, intent);
			finish();
		}
		// Returns false for every key, including after finishing on back.
		return false;
	}

}
