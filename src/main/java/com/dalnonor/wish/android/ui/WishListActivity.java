/*
 * Shows the user's wishes in a pull-to-refresh list that first fills from the local cache kept by
 * WishManager and then merges pages fetched from the server. A pull refresh runs updateData for
 * the first page, and reaching the last row runs rollUpdateData for the next page. Both read the
 * shared startIndex, cachedSize and useTimeStampUpdated fields and reset them after each merge.
 * setRollState drives the footer through the ROLL_* states, and ROLL_COMPLETE stops further
 * paging. Buttons start the camera, gallery, publish, detail, rocking and settings screens, and
 * onActivityResult folds their results back into wishBeans.
 */
package com.dalnonor.wish.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dalnonor.web.bean.ActionResult;
import com.dalnonor.web.bean.WishBean;
import com.dalnonor.wish.adapter.WishlistAdapter;
import com.dalnonor.wish.android.R;
import com.dalnonor.wish.android.ui.widget.LoadingDialog;
import com.dalnonor.wish.app.WishApplication;
import com.dalnonor.wish.http.ParamsException;
import com.dalnonor.wish.http.WishManager;
import com.dalnonor.wish.util.DisplayUtil;
import com.dalnonor.wish.util.ImageFactory;
import com.dalnonor.wish.util.NetWorkUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;

public class WishListActivity extends Activity implements View.OnClickListener  {
	private PullToRefreshListView mWishlist;
	private ImageView mTorocking;
	private ImageView mTosetting;
	private ImageView mComment;
	private LinearLayout layout;
	private Button mPhotoalbum;
	private Button mPhotograph;
	private Button mWordpublish;
	private RelativeLayout mNetworkHeader;
	private RelativeLayout mRollFooter;
	private ProgressBar mRollProgress;

	private TextView mRollText;

	private View mView; 
	private LoadingDialog mDialog;
	private WishlistAdapter mAdapter;
	private ImageFactory imageFactory;
	private WishApplication app;

	private WishManager mManager;
	/**
	 * Paging states passed to setRollState; rollState holds the current one, and onLastItemVisible
	 * only starts a load when it is neither REFRESHING nor COMPLETE.
	 */
	private int ROLL_REFRESHING=1;
	private int ROLL_PREPARED=2;
	private int ROLL_FINISHED=3;
	private int ROLL_COMPLETE=4;
	/**
	 * True while the publish panel in layout is hidden; the comment button flips it and onResume
	 * resets it to true.
	 */
	private boolean isExpand=true;
	private final int REQ_PICTURE = 2; //从相册返回标识
	private final int REQ_CAMERA = 1; //拍照返回标识
	private final int REQ_PUBLISH=3;//发布愿望返回标识
	private final int REQ_DELETE=4;//删除愿望返回标识
	private final int REQ_REFRESH=5;//刷新界面
	private int rollState;
	/**
	 * Offset for the next page request, kept equal to wishBeans.size() after every merge so the
	 * next cache or server read starts after the rows already shown.
	 */
	private int startIndex=0;
	/**
	 * Count of rows added by the latest cache read; rollUpdateData uses it to find where that
	 * block starts so the server page can be placed before it or replace it.
	 */
	private int cachedSize;
	/**
	 * Page size for every cache and server read; a server page shorter than this is treated as the
	 * end of new data.
	 */
	private final int numResults=20;
	/**
	 * Passed as the third argument to listWish; cleared once a server page comes back short, after
	 * which paging asks the server only when the cache runs short.
	 */
	private boolean useTimeStampUpdated=true;//是否按服务器时间戳更新列表

	/**
	 * Backing list shared with the adapter; every change here must be followed by
	 * notifyDataSetChanged.
	 */
	List<WishBean> wishBeans = new ArrayList<WishBean>();; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wish_list);

		initView();

	}
	private void initView() {
		imageFactory = ImageFactory.getInstance();
		mManager=new WishManager(this);
		app = (WishApplication) getApplication();
		mDialog=new LoadingDialog(this, R.style.dialog);
		mTorocking = (ImageView) findViewById(R.id.wish_list_to_rocking);
		mTosetting = (ImageView) findViewById(R.id.wish_list_to_setting);
		mComment = (ImageView) findViewById(R.id.wish_list_add_comment);
		layout = (LinearLayout) findViewById(R.id.list_layoutinclude);
		mNetworkHeader = (RelativeLayout) findViewById(R.id.wish_list_net_work_layout);
		mWishlist = (PullToRefreshListView) findViewById(R.id.wish_list_listview);
		// Inflated with no parent, so the footer has no LayoutParams of its own yet.
		mRollFooter=(RelativeLayout) LayoutInflater.from(this).inflate(R.layout.xlistview_footer, null);

		// Wrapping the footer in a LinearLayout with explicit params gives it LayoutParams, which
		// setRollState reads and changes; without this getLayoutParams would return null.
		LinearLayout footer=new LinearLayout(this);
		ViewGroup.LayoutParams lp=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		footer.addView(mRollFooter, lp);
		mWishlist.getRefreshableView().addFooterView(footer);
		mRollProgress=(ProgressBar) mRollFooter.findViewById(R.id.footer_progressbar);

		mRollText=(TextView) mRollFooter.findViewById(R.id.footer_hint_textview);

		// The footer views must be looked up before this call because setRollState changes them.
		rollState=ROLL_PREPARED;
		setRollState(rollState);
		mDialog.setCancelable(false);

		mTorocking.setOnClickListener(this);
		mTosetting.setOnClickListener(this);
		mComment.setOnClickListener(this);

		mPhotoalbum = (Button) layout.findViewById(R.id.list_photoalbum);
		mPhotograph = (Button) layout.findViewById(R.id.list_photograph);
		mWordpublish = (Button) layout.findViewById(R.id.list_wordchoose);
		mPhotoalbum.setOnClickListener(this);
		mPhotograph.setOnClickListener(this);
		mWordpublish.setOnClickListener(this);

		setListListener();

		// The adapter must exist before cacheData, which calls notifyDataSetChanged on it.
		mAdapter = new WishlistAdapter(this,wishBeans);

		cacheData();
		mWishlist.getRefreshableView().setAdapter(mAdapter);

	}

	/**
	 * Puts the first cached page at the top of the list, dropping rows that equal a cached one so
	 * nothing shows twice, and then asks the server for fresh data. Example: 30 rows shown and 20
	 * cached rows, 20 of them equal to shown rows, gives 20 cached rows followed by the other 10,
	 * and startIndex 30.
	 */
	private void cacheData(){
		List<WishBean> cacheData=mManager.listCachedWish(0,numResults);
		wishBeans.removeAll(cacheData);
		wishBeans.addAll(0,cacheData);
		startIndex=wishBeans.size();
		cachedSize=cacheData.size();
		mAdapter.notifyDataSetChanged();
		updateData();
	}
	/**
	 * Offline, it shows the network header and ends the pull indicator straight away; online, it
	 * fetches the first page and merges it.
	 */
	private void updateData() {
		if (!NetWorkUtil.netWorkConnection(this)) {
			mNetworkHeader.setVisibility(View.VISIBLE);
			mWishlist.onRefreshComplete();
		} else {
			mNetworkHeader.setVisibility(View.GONE);
			mManager.listWish(0,numResults,true, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode,String content) {

					try {
						ActionResult<List<WishBean>> ar=JSON.parseObject(content,new TypeReference<ActionResult<List<WishBean>>>(){});
						if (ar.isStatus()) {

							// A successful reply carries the server's current time in its message;
							// a non-numeric message throws here and the reply is dropped in the
							// catch.
							long lastTimestamp=Long.valueOf(ar.getMessage()).longValue();
							app.setServerCurrentTime(lastTimestamp);

							List<WishBean> newData=ar.getData();

							// A short page holds only new or changed wishes: each one replaces any
							// equal row and goes into the cache, and the page is put at the top. A
							// full page replaces the whole list.
							if (newData.size() < numResults) {

								useTimeStampUpdated=false;
								for(WishBean wb:newData){
									wishBeans.remove(wb);//从wishBeans删除已经存在的相同数据(可能已被修改)
									mManager.setWishBean(wb);
								}
								wishBeans.addAll(0,newData);
								mAdapter.notifyDataSetChanged();
							}
							else{
								for(WishBean wb:newData){
									mManager.setWishBean(wb);
								}

								wishBeans.clear();
								wishBeans.addAll(newData);
								mAdapter.notifyDataSetChanged();
							} 
							// Resetting the offset here makes the next roll load continue after
							// whatever the merge left.
							startIndex = wishBeans.size();

						}else {

							Toast.makeText(WishListActivity.this, getString(R.string.tip_server_exception)+ar.getMessage(), Toast.LENGTH_LONG).show();

						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				@Override
				public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {

					Toast.makeText(WishListActivity.this,getString(R.string.tip_server_exception), Toast.LENGTH_LONG).show();
				}

				// Runs after both success and failure, so the pull indicator always stops.
				@Override
				public void onFinish() {
					super.onFinish();
					mWishlist.onRefreshComplete();
				}
			});



		}
	}

	/**
	 * Appends the next cached page at once so the user sees rows while the server request runs. It
	 * asks the server only when online and either the cache page is short or timestamp updates are
	 * still on; otherwise it just ends the load through rollCacheUpdated.
	 */
	private void rollUpdateData(){
		final List<WishBean> cacheList=mManager.listCachedWish(startIndex,numResults);
		wishBeans.addAll(cacheList);
		mAdapter.notifyDataSetChanged();
		cachedSize=cacheList.size();

		boolean updateFlag=false;

		if(cacheList.size()<numResults||useTimeStampUpdated){

			updateFlag=true;
		}
		if (NetWorkUtil.netWorkConnection(this)&&updateFlag) {
			mManager.listWish(startIndex,numResults,useTimeStampUpdated,new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
					try {

						ActionResult<List<WishBean>> ar=JSON.parseObject(new String(responseBody),new TypeReference<ActionResult<List<WishBean>>>(){});
						if (ar.isStatus()) {

							long lastTimestamp=Long.valueOf(ar.getMessage()).longValue();
							app.setServerCurrentTime(lastTimestamp);

							List<WishBean> newData=ar.getData();

							// Short page: duplicates are removed and the page is put before the
							// cache block just appended, at ssize-cachedSize. Example: 40 rows
							// plus 20 cached gives ssize 60; 5 new rows with no duplicates leave
							// esize 60, which is above 40, so they go in at index 40. If removals
							// shrink the list to 40 or fewer, that index could lie past the end,
							// so the page is appended at esize instead.
							if (newData.size() < numResults) {

								int ssize=wishBeans.size();
								for(WishBean wb:newData){
									wishBeans.remove(wb);
									mManager.setWishBean(wb);
								}

								int esize=wishBeans.size();
								if(esize>ssize-cachedSize){
									wishBeans.addAll(ssize-cachedSize,newData);
								}else{
									wishBeans.addAll(esize,newData);
								}

								mAdapter.notifyDataSetChanged();

								// A second short page, met after timestamp updates were already
								// off, marks the list complete and stops further roll loads.
								if (useTimeStampUpdated==false) {
									rollState=ROLL_COMPLETE;
									setRollState(rollState);
								}else{
									useTimeStampUpdated=false;
									rollState=ROLL_FINISHED;
									setRollState(rollState);
								}
							}
							else{
								for(WishBean wb:newData){
									mManager.setWishBean(wb);
								}

								// Full page: the server rows go in before the cache block, and
								// then that block, now the last cachedSize rows, is cut off.
								// Example: 60 rows with cachedSize 20 grow to 80, and rows 60 to
								// 79 are removed, leaving 60.
								wishBeans.addAll(wishBeans.size()-cachedSize,newData);
								wishBeans.subList(wishBeans.size()-cachedSize, wishBeans.size()).clear();
								mAdapter.notifyDataSetChanged();

								rollState=ROLL_FINISHED;
								setRollState(rollState);
							}
							startIndex=wishBeans.size();
						}
						else
						{
							Toast.makeText(WishListActivity.this, getString(R.string.tip_server_exception)+ar.getMessage(), Toast.LENGTH_LONG).show();
							// On a server error, parse failure or network failure the appended
							// cache rows stay and the load ends as finished, so paging can be
							// tried again.
							rollCacheUpdated(cacheList);
						}
					} catch (Exception e) {
						Toast.makeText(WishListActivity.this,getString(R.string.tip_server_exception), Toast.LENGTH_LONG).show();
						rollCacheUpdated(cacheList);
						e.printStackTrace();
					}

				}

				@Override
				public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {

					Toast.makeText(WishListActivity.this,getString(R.string.tip_server_exception), Toast.LENGTH_LONG).show();
					rollCacheUpdated(cacheList);
					super.onFailure(statusCode, headers, responseBody, error);
				}

				// Left empty without calling super, so nothing more happens when the request ends.
				@Override
				public void onFinish() {

				}
			});
		}else{
			rollCacheUpdated(cacheList);
		}

	}

	/**
	 * Ends a roll load that has only cache data: resets the offset to the list size and puts the
	 * footer in the finished state.
	 */
	private void rollCacheUpdated(List<WishBean> cacheList){
		startIndex=wishBeans.size();
		if(cachedSize!=0){
			mAdapter.notifyDataSetChanged();
		}

		rollState=ROLL_FINISHED;
		setRollState(rollState);
	}
	private void setListListener() {
		mWishlist.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				updateData();

			}
		});

		mWishlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// List positions are one ahead of wishBeans indexes, so position 0 and positions
				// past the data, such as the footer, open nothing.
				if (position >= 1 && position <= wishBeans.size()) {

					Intent intent = new Intent(WishListActivity.this,WishDetailActivity.class);
					// Kept so that a delete result from the detail screen can animate this row
					// out.
					mView = view;
					WishBean wishBean = wishBeans.get(position - 1);

					Bundle bundle = new Bundle();
					bundle.putSerializable("tran_wish_bean", wishBean);
					intent.putExtras(bundle);
					startActivityForResult(intent, REQ_DELETE);
				} 
			}
		});

		mWishlist.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				// This guard stops overlapping loads while one runs and stops all loads after the
				// list is complete.
				if (rollState!=ROLL_REFRESHING&&rollState!=ROLL_COMPLETE) {
					rollState=ROLL_REFRESHING;
					setRollState(rollState);
					rollUpdateData();

				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.wish_list_to_rocking) {
			Intent intent = new Intent(WishListActivity.this,RockingActivity.class);
			startActivityForResult(intent, REQ_REFRESH);

		} else if (v.getId() == R.id.wish_list_to_setting) {
			Intent intent=new Intent(WishListActivity.this,SettingActivity.class);
			startActivityForResult(intent, REQ_REFRESH);

		} else if (v.getId() == R.id.wish_list_add_comment) {
			// Toggles the publish panel and swaps the comment icon to match.
			if (isExpand) {
				layout.setVisibility(View.VISIBLE);
				isExpand = false;
				mComment.setImageResource(R.drawable.btn_to_comment_un);
			} else {
				isExpand = true;
				layout.setVisibility(View.GONE);
				mComment.setImageResource(R.drawable.btn_to_comment_press);
			}

		} else if (v.getId() == R.id.list_photoalbum) {
			// The list_photoalbum button takes a photo with the camera into the temp file from
			// ImageFactory; it needs external storage mounted.
			if(!Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){
				Toast.makeText(this, getString(R.string.tip_no_sdcard), Toast.LENGTH_LONG).show();
			}else{

				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra("orientation", 0);
				intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(imageFactory.getTempPhotoFile()));
				startActivityForResult(intent, REQ_CAMERA);
			}

			// Camera and gallery clicks reset the icon and flag but leave the panel visible;
			// onResume hides it when the activity returns.
			mComment.setImageResource(R.drawable.btn_to_comment_press);
			isExpand = true;
		} else if (v.getId() == R.id.list_photograph) {

			// The list_photograph button opens the gallery picker for any image type.
			if(!Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){
				Toast.makeText(this, getString(R.string.tip_no_sdcard), Toast.LENGTH_LONG).show();
			}else{	
				Intent getImage = new Intent(Intent.ACTION_PICK, null);
				getImage.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*");
				startActivityForResult(getImage, REQ_PICTURE);
			} 
			mComment.setImageResource(R.drawable.btn_to_comment_press);
			isExpand = true;
		} else if (v.getId() == R.id.list_wordchoose) {
			Intent intent = new Intent(WishListActivity.this,PublishActivity.class);
			startActivityForResult(intent, REQ_PUBLISH);

		} else {
			mComment.setImageResource(R.drawable.btn_to_comment_press);
			isExpand = true;
			layout.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored for every request code.
		if(resultCode==RESULT_OK){
			if (requestCode == REQ_CAMERA) {

				try {
					// Scales the camera's temp photo with 540 and 960 into a new jpg in the image
					// folder and passes the resulting path to the publish screen.
					String tempFile=imageFactory.encodeImage(imageFactory.getTempPhotoFile().getAbsolutePath(),540, 960,imageFactory.getImagePath()+imageFactory.createFileName("jpg"));

					Intent intent=new Intent(WishListActivity.this, PublishActivity.class);
					intent.putExtra("photo_name", tempFile);
					startActivityForResult(intent,REQ_PUBLISH);

				} catch (FileNotFoundException e) {
					Toast.makeText(this, getString(R.string.tip_file_not_found), Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
			else if(requestCode==REQ_PICTURE){

				Uri u = data.getData();

				String picturePath = imageFactory.getPicturePath(this, u);
				// A picture with no local file (no row, no DATA column or a null path) is not used.
				if (picturePath == null) {
					Toast.makeText(this, getString(R.string.tip_file_not_found), Toast.LENGTH_SHORT).show();
					return;
				}

				File file=new File(picturePath);
				String toFileName=imageFactory.getImagePath()+file.getName();
				try {
					// Gallery images are scaled with 600 and 960 and written to the image folder
					// under their original file name.
					toFileName=imageFactory.encodeImage(picturePath, 600,960,toFileName);

					Intent intent=new Intent(WishListActivity.this, PublishActivity.class);
					intent.putExtra("photo_name", toFileName);
					startActivityForResult(intent,REQ_PUBLISH);


				} catch (FileNotFoundException e) {
					Toast.makeText(this, getString(R.string.tip_file_not_found), Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}


			}else if(requestCode==REQ_PUBLISH){
				Bundle bundelData=data.getExtras();
				WishBean wishBean=(WishBean)bundelData.getSerializable("tran_wish_bean");


				// Adds the published wish at the top unless an equal one is already listed, then
				// moves the paging offset.
				if(!wishBeans.contains(wishBean)){
					wishBeans.add(0, wishBean);
				}
				startIndex=wishBeans.size();
				mAdapter.notifyDataSetChanged();
			}
			else if(requestCode==REQ_DELETE){
				long sct;
				Bundle bundelData=data.getExtras();
				WishBean wb = (WishBean)bundelData.getSerializable("tran_wish_bean");
				// Uses the server time saved from the last reply, or the device clock when it is
				// -1, and compares it with the creation time plus the shelf value. A later time
				// animates the tapped row out; otherwise the list is reloaded from cache and
				// server.
				sct=app.getServerCurrentTime();
				if(sct==-1)
					sct=new Date().getTime();
				if(sct>wb.getDateCreated().getTime()+wb.getShelf()){
					removeListItem(mView, wb);
				}else{
					cacheData();
				}

			}else if (requestCode==REQ_REFRESH) {
				cacheData();
			}

		}

	}

	/**
	 * PREPARED shrinks the footer to 2dp with no spinner. REFRESHING grows it to 70dp and shows
	 * the spinner. FINISHED hides the spinner and text but keeps the height. COMPLETE shows the
	 * completion text.
	 */
	private void setRollState(int rollState){
		if(rollState==ROLL_PREPARED){

			ViewGroup.LayoutParams params=mRollFooter.getLayoutParams();
			params.height=DisplayUtil.dip2px(this, 2);
			mRollFooter.setLayoutParams(params);

			mRollProgress.setVisibility(View.GONE);

		}

		else if(rollState==ROLL_REFRESHING){

			ViewGroup.LayoutParams params=mRollFooter.getLayoutParams();
			params.height=DisplayUtil.dip2px(this, 70);
			mRollFooter.setLayoutParams(params);

			mRollProgress.setVisibility(View.VISIBLE);

			mRollText.setText(R.string.roll_loading);

			mRollText.setVisibility(View.GONE);

		}
		else if(rollState==ROLL_FINISHED){

			mRollProgress.setVisibility(View.GONE);

			mRollText.setVisibility(View.GONE);

		}
		else if (rollState==ROLL_COMPLETE) {
			mRollProgress.setVisibility(View.GONE);

			mRollText.setText(R.string.roll_loading_complete);

			mRollText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Plays the removal animation on the row, and only when it ends drops the wish from the list
	 * and the cache by id and sends the server delete. The animation end handles a wish that is no
	 * longer listed by skipping the local removal.
	 */
	protected void removeListItem(View rowView, final WishBean wishbean) {

		Animation animation = AnimationUtils.loadAnimation(rowView.getContext(),R.anim.item_anim);
		rowView.startAnimation(animation);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				int i=wishBeans.indexOf(wishbean);
				if(i>=0){
					mManager.removeCache(wishBeans.get(i).getId());
					wishBeans.remove(i);
				}

				try {
					mManager.remove(wishbean.getId(), new AsyncHttpResponseHandler() {

						@Override
						public void onStart() {

						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
							// A server reply with a false status shows an error toast; network
							// failures show nothing.
							ActionResult<String> ar=JSON.parseObject(new String(responseBody),new TypeReference<ActionResult<String>>(){});
							if (!ar.isStatus()) {
								Toast.makeText(WishListActivity.this, getString(R.string.tip_server_exception), Toast.LENGTH_LONG).show();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {

						}

						@Override
						public void onFinish() {

						}
					});
				} catch (ParamsException e) {
					e.printStackTrace();
				}
				// The adapter is refreshed after the local removal, whether or not the server
				// request could be built.
				mAdapter.notifyDataSetChanged();
				animation.cancel();

			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every return to the list shows it with the publish panel hidden and the comment icon
		// reset.
		mComment.setImageResource(R.drawable.btn_to_comment_press);
		layout.setVisibility(View.GONE);
		isExpand = true;

	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {

		}

		return super.onKeyDown(keyCode, event);

	}

}
