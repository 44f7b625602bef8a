/*
 * Binds a list of wishes to rows that show the author's avatar and name, the wish text, a comment
 * count with a new-comment marker, expiry text and icon, the last comment time, and the wish's
 * photos. getView picks the photo layout and then calls bindView for everything else. Both read
 * the WishBean at the same position. A lone photo goes to displayOnePhoto, which sizes one
 * ImageView by the photo's shape; any other photo count fills a grid. Tapping a photo opens
 * PictureBrowsingActivity with the wish's full photo list and the tapped index.
 */
package com.dalnonor.wish.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnonor.web.bean.PhotoBean;
import com.dalnonor.web.bean.WishBean;
import com.dalnonor.wish.android.R;
import com.dalnonor.wish.android.ui.PictureBrowsingActivity;
import com.dalnonor.wish.android.ui.widget.CircularImage;
import com.dalnonor.wish.android.ui.widget.NoScrollGridView;
import com.dalnonor.wish.app.WishApplication;
import com.dalnonor.wish.util.DisplayUtil;
import com.dalnonor.wish.util.TimeFormat;
import com.dalnonor.wish.app.WishConfig;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class WishlistAdapter extends BaseAdapter {
	/**
	 * Read by reference on every call; edits made by the owner show up when the list redraws.
	 */
	private List<WishBean> data; //心愿实体列表数据
	private LayoutInflater mInflater;
	private Context context;
	private ImageLoader imageloader ;
	/**
	 * Supplies the server clock that bindView measures expiry and comment times against.
	 */
	private WishApplication app; //全局变量

	public WishlistAdapter(Context context,List<WishBean> data) {
		super();
		this.context = context;
		app = (WishApplication)context.getApplicationContext();
		this.data = data;
		mInflater = LayoutInflater.from(context);
		imageloader = ImageLoader.getInstance();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// Views are looked up once per inflated row and kept in the tag for recycled rows.
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.wishlist_item, null);
			viewHolder = new ViewHolder();
			viewHolder.mExpriedicon = (ImageView)convertView.findViewById(R.id.icon_list_expired_time);
			viewHolder.mNotice = (ImageView)convertView.findViewById(R.id.coummnnotice);
			viewHolder.mCommentCount = (TextView)convertView.findViewById(R.id.wishlist_comment_count);
			viewHolder.mExpired = (TextView)convertView.findViewById(R.id.wishlist_expired_time);
			viewHolder.mHeadicon = (CircularImage)convertView.findViewById(R.id.wishlist_headicon);
			viewHolder.mWishContent = (TextView)convertView.findViewById(R.id.wishlist_info);
			viewHolder.mUsername = (TextView)convertView.findViewById(R.id.wishlist_name);
			viewHolder.mCommentTime = (TextView)convertView.findViewById(R.id.wishlist_comment_time);
			viewHolder.mFooterView = mInflater.inflate(R.layout.list_gridview_imageview_item, null);
			viewHolder.mGridview = (NoScrollGridView)convertView.findViewById(R.id.wishlist_gridview);
			viewHolder.mFiImageView = (ImageView)convertView.findViewById(R.id.wishlist_first_photos);
			convertView.setTag(viewHolder);
			
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final NoScrollGridView mGridView = viewHolder.mGridview;
		ImageView mFiImageView = viewHolder.mFiImageView;

		//判断是否有图片信息
		if(data.get(position).isHasPhoto()){
			final List<PhotoBean> photos = data.get(position).getPhotos();
			// Any count other than one, including zero, uses the grid. 4 photos get 2 columns at
			// width 140, making a 2x2 block; 2 photos get 2 columns at 140; 3, 5 or more get 3
			// columns at 210.
			if(photos.size() != 1){
				mFiImageView.setVisibility(View.GONE);
				mGridView.setVisibility(View.VISIBLE);
				if(photos.size() == 4){
					ViewGroup.LayoutParams lp = mGridView.getLayoutParams();
					lp.width = DisplayUtil.dip2px(context, 140);
					mGridView.setLayoutParams(lp);//设置宽度
					mGridView.setNumColumns(2);
				}else if(photos.size() == 2){
					ViewGroup.LayoutParams lp = mGridView.getLayoutParams();
					lp.width = DisplayUtil.dip2px(context, 140);
					mGridView.setLayoutParams(lp);//设置宽度
					mGridView.setNumColumns(2);
				}else{
					ViewGroup.LayoutParams lp = mGridView.getLayoutParams();
					lp.width = DisplayUtil.dip2px(context, 210);
					mGridView.setLayoutParams(lp);//设置宽度
					mGridView.setNumColumns(3);
				}
				// A new grid adapter is built on every bind, so the grid always reflects this
				// wish's photos.
				PhotoViewAdapter pva = new PhotoViewAdapter(context,photos);
				mGridView.setAdapter(pva);
			}else{
				// A single photo uses its own ImageView, sized from the photo's stored width and
				// height.
				if(photos.size() == 1){
					mGridView.setVisibility(View.GONE);
					mFiImageView.setVisibility(View.VISIBLE);
					int photoWidth = photos.get(0).getWidth();
					int photoHeight = photos.get(0).getHeight();
					displayOnePhoto(photos.get(0).getFileUrl(),convertView, mFiImageView,photoWidth, photoHeight,photos);
				}
				
				
			}
		}else{
			// With no photos, both the grid and the single image are hidden.
			mGridView.setVisibility(View.GONE);
			mFiImageView.setVisibility(View.GONE);
		}
		
		// The listener looks up the photos again at click time and passes the tapped cell index
		// with the list.
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				
				List<PhotoBean> photoBen = data.get(position).getPhotos();
				Intent intent = new Intent(context, PictureBrowsingActivity.class);
				
				Bundle bundle = new Bundle();
				bundle.putSerializable("photos", (Serializable)photoBen);
				bundle.putInt("mCurrentIndex", arg2);
				
				intent.putExtras(bundle);
				context.startActivity(intent);
			}
		});
		
		
		// Must run after the photo section; it fills the text, icons and avatar for the same
		// position.
		bindView(position, convertView,viewHolder);
		return convertView;
	}
	
	/**
	 * 图像控件绑定数据
	 * @param position
	 * @param view
	 * @param viewHolder
	 */
	private void bindView(int position, View view, ViewHolder viewHolder){
		    
			// The notice icon shows only while the wish has a new comment.
			if(data.get(position).isHasNewComment()){
				viewHolder.mNotice.setVisibility(View.VISIBLE);
			}else{
				viewHolder.mNotice.setVisibility(View.GONE);
			}
			// The count is joined directly to the unit string resource, e.g. 5 and the unit give
			// "5" followed by the unit.
			viewHolder.mCommentCount.setText(data.get(position).getCommentCount()+context.getString(R.string.details_comment_unit));

			
			// Null or empty content hides the text view, so the row collapses instead of showing a
			// blank line.
			if(data.get(position).getContent() == null || data.get(position).getContent().length() == 0){
				viewHolder.mWishContent.setVisibility(View.GONE);
			}else {
				viewHolder.mWishContent.setVisibility(View.VISIBLE);
				viewHolder.mWishContent.setText(data.get(position).getContent());
			}
			viewHolder.mUsername.setText(data.get(position).getUser().getNickname());
			
			Date ct = new Date();
			// A value of -1 leaves ct at the device time; otherwise the server time is used for
			// every time shown in this row.
			long sct = app.getServerCurrentTime();
			if(sct != -1L){
				ct.setTime(sct);
			}
			viewHolder.mExpired.setText(TimeFormat.getExpiredText(ct,data.get(position)));
			
			viewHolder.mCommentTime.setText(TimeFormat.formatToString(ct,data.get(position).getDateCommented()));
			// 1 selects the expired-time icon, 2 the soon-expired icon, and any other value the
			// third icon.
			int hasExpired = TimeFormat.hasExpried(ct,data.get(position));
			
			//设置倒计时的样式
			if(hasExpired == 1){
				viewHolder.mExpriedicon.setImageResource(R.drawable.list_expired_time);
			}else if(hasExpired == 2){
				viewHolder.mExpriedicon.setImageResource(R.drawable.list_soon_expired_time);
			}else{
				viewHolder.mExpriedicon.setImageResource(R.drawable.list_alerady_expried_time);
			}	
			
			//设置加载图片信息
			DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.headicon) //加载图片时的图片
			.showImageForEmptyUri(R.drawable.headicon) //没有图片资源时的默认图片
			.showImageOnFail(R.drawable.headicon) //加载失败时的图片
			.resetViewBeforeLoading(true)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.displayer(new FadeInBitmapDisplayer(300)) //图片加载好后渐入的动画时间
			.build(); //创建配置过得DisplayImageOption对象
			
			
			// A missing profile photo passes a null URI, so the headicon placeholder replaces any
			// avatar left in a recycled row.
			PhotoBean pb = data.get(position).getUser().getProfilePhoto();
			if(pb == null){
				imageloader.displayImage(null, viewHolder.mHeadicon,options);
			}else{
				 imageloader.displayImage(WishConfig.PHOTO_URL+pb.getSuoUrl(),viewHolder.mHeadicon, options);
			}
	}
	
	/** 显示一张图片设置*/
	private void displayOnePhoto(String fileUrl,View view, final ImageView mFiImageView, int photoWidth, int photoHeight,final List<PhotoBean> photos) {
		
		// Landscape photos get width 140; portrait or square ones get 120. For example, 400x300
		// gives 140, while 300x400 and 300x300 give 120. The height stays as the layout sets it.
		ViewGroup.LayoutParams lp = mFiImageView.getLayoutParams();
		if(photoWidth >photoHeight){
			lp.width = DisplayUtil.dip2px(context, 140);
			mFiImageView.setLayoutParams(lp);//设置宽度
		}else if(photoWidth < photoHeight)
		{
			lp.width = DisplayUtil.dip2px(context, 120);
			mFiImageView.setLayoutParams(lp);//设置宽度
		}else if(photoWidth == photoHeight){
			lp.width = DisplayUtil.dip2px(context, 120);
			mFiImageView.setLayoutParams(lp);//设置宽度
		}
		
		 // Placeholders: loading_image while loading, btn_back for an empty URI,
		 // loading_image_faill on failure.
		 DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.loading_image) //加载图片时的图片
		.showImageForEmptyUri(R.drawable.btn_back) //没有图片资源时的默认图片
		.showImageOnFail(R.drawable.loading_image_faill) //加载失败时的图片
		.resetViewBeforeLoading(true)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.displayer(new FadeInBitmapDisplayer(300)) //图片加载好后渐入的动画时间
		.build(); //创建配置过得DisplayImageOption对象
		
		 
		// The memory cache is checked under the full URL. On a hit, the bitmap is set directly and
		// the loader is not called.
		final Bitmap bitmap = imageloader.getMemoryCache().get(WishConfig.PHOTO_URL+fileUrl);
		
	        if (bitmap != null) {  
	            mFiImageView.setImageBitmap(bitmap);  
	        } else {  
	            imageloader.displayImage(WishConfig.PHOTO_URL+fileUrl,mFiImageView,options);
	        }  
		
		// The listener opens the browser at index 0 with the wish's photo list.
		mFiImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(context, PictureBrowsingActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("photos", (Serializable)photos);
				bundle.putInt("mCurrentIndex", 0);
				intent.putExtras(bundle);
				context.startActivity(intent);
			}
		});

	}
	
	
	/**
	 * Holds one row's looked-up views so recycled rows can be rebound without searching the layout
	 * again.
	 */
	static class ViewHolder{
		ImageView mExpriedicon;
		TextView mExpired;
		View mFooterView;
		NoScrollGridView mGridview;
		CircularImage mHeadicon;
		TextView mWishContent;
		ImageView mFiImageView;
		TextView mUsername;
		TextView mCommentTime;
		ImageView mNotice;
		TextView mCommentCount;
	}
}
