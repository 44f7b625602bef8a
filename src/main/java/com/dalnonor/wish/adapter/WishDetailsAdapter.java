/*
 * Binds a list of comments to rows that each show the commenter's avatar, a "nickname: content"
 * line with the nickname styled, a time relative to the server clock, and an optional grid of
 * attached photos. getView reuses rows through ViewHolder tags and rebinds every part on each
 * call, so nothing from a recycled row carries over. The image options come from getOptons.
 * Tapping a grid cell opens PictureBrowsingActivity with the comment's whole photo list and the
 * tapped index.
 */
package com.dalnonor.wish.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalnonor.web.bean.CommentBean;
import com.dalnonor.web.bean.PhotoBean;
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

public class WishDetailsAdapter extends BaseAdapter {
	/**
	 * Kept by reference and read on every getCount, getItem and getView call, so edits the owner
	 * makes to this list appear once the list view redraws.
	 */
	private List<CommentBean> data; //评论的数据
	private LayoutInflater mInflater;
	private ImageLoader imageloader ;
	private Context context;
	/**
	 * Colour for the nickname prefix of each comment line.
	 */
	private String colorString = "#b7b7b9";
	private WishApplication app; //全局变量
	
	public WishDetailsAdapter(Context context,List<CommentBean> cbeans) {
		super();
		this.context = context;
		// Used only to read the server clock when formatting comment times.
		app = (WishApplication)context.getApplicationContext();
		this.data = cbeans;
		mInflater = LayoutInflater.from(context);
		imageloader= ImageLoader.getInstance();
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
		// A fresh row is inflated only when there is no recycled row to reuse. Its views are
		// looked up once and kept in the tag, so recycled rows skip findViewById.
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.details_comment_item, null);
			viewHolder = new ViewHolder();
			viewHolder.mProfileIcon = (CircularImage)convertView.findViewById(R.id.details_comment_profile_icon);
			viewHolder.mCommentContent = (TextView)convertView.findViewById(R.id.details_conmment_info);
			viewHolder.mPublisTime = (TextView)convertView.findViewById(R.id.details_comment_publish_time);
			viewHolder.mGridview = (NoScrollGridView)convertView.findViewById(R.id.details_conment_gridview);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		
		DisplayImageOptions options = getOptons(R.drawable.headicon,R.drawable.headicon,R.drawable.headicon);
		
		PhotoBean pb = data.get(position).getUserBean().getProfilePhoto();
		// With no profile photo, a null URI is passed so the loader shows the empty-URI image
		// (headicon), which also replaces any avatar a recycled row still holds.
		if(pb != null){
			imageloader.displayImage(WishConfig.PHOTO_URL+ pb.getSuoUrl(), viewHolder.mProfileIcon,options);
		}else{
			imageloader.displayImage(null, viewHolder.mProfileIcon,options);
		}
		// The span end of nameLenth + 1 covers the nickname and its colon: for "Ann: hi" the
		// length is 3, so characters 0 to 4 ("Ann:") get the colour and size.
		int nameLenth = data.get(position).getUserBean().getNickname().length();
		
		String commentText = "";
		String userContent = "";
		
		// Null content becomes an empty string, so the line ends right after ": ".
		if(data.get(position).getContent() != null){
			userContent = data.get(position).getContent();
		}
		commentText = data.get(position).getUserBean().getNickname()
				+": "+userContent;
		SpannableString spannableString = new SpannableString(commentText);
		spannableString.setSpan(new ForegroundColorSpan(Color.parseColor(colorString)), 0, nameLenth+1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);  
		// The true flag makes the size 12 in dip rather than pixels.
		spannableString.setSpan(new AbsoluteSizeSpan(12,true), 0, nameLenth+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );;  
		viewHolder.mCommentContent.setText(spannableString);
		
		Date ct = new Date();
		// A value of -1 leaves ct at the device's current time; any other value replaces it with
		// the server's time.
		long sct = app.getServerCurrentTime();
		if(sct != -1L){
			ct.setTime(sct);
		}
		viewHolder.mPublisTime.setText(TimeFormat.formatToString(ct,data.get(position).getDateCreated()));
		final List<PhotoBean> photos = data.get(position).getPhotos();
		
		final NoScrollGridView mGridview = viewHolder.mGridview;
		
		// The width is 70 per column: 1 photo gives 70 and 1 column, 2 give 140 and 2 columns, 3
		// or more give 210 and 3 columns, so a fourth photo wraps to a new row.
		if(photos != null && photos.size() > 0){
			if(photos.size() == 1){
				ViewGroup.LayoutParams lp = mGridview.getLayoutParams();
				lp.width = DisplayUtil.dip2px(context, 70);
				mGridview.setLayoutParams(lp);//设置宽度
				mGridview.setNumColumns(1);
				mGridview.setVisibility(View.VISIBLE);
			}else if(photos.size() == 2){
				ViewGroup.LayoutParams lp = mGridview.getLayoutParams();
				lp.width = DisplayUtil.dip2px(context, 140);
				mGridview.setLayoutParams(lp);//设置宽度
				mGridview.setNumColumns(2);
				mGridview.setVisibility(View.VISIBLE);
			}else{
				ViewGroup.LayoutParams lp = mGridview.getLayoutParams();
				lp.width = DisplayUtil.dip2px(context, 210);
				mGridview.setLayoutParams(lp);//设置宽度
				mGridview.setNumColumns(3);
				mGridview.setVisibility(View.VISIBLE);
			}
			PhotoViewAdapter pva = new PhotoViewAdapter(context,photos);
			mGridview.setAdapter(pva);
		}else{
			mGridview.setVisibility(View.GONE);
		}
		
		
		// The listener reads the photos from data at click time and sends the tapped cell index as
		// "mCurrentIndex". It is set even when the grid is hidden.
		mGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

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
	
		
		return convertView;
	}
	
	/**
	 * All three avatar states come from the arguments. The loading placeholder takes
	 * showImageOnFail's resource. Bitmaps are cached in memory and on disc, decoded as RGB_565 and
	 * faded in over 300 ms.
	 */
	private DisplayImageOptions getOptons(int showImageForEmptyUri, int showImageOnFail, int showStubImage){
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showImageOnLoading(showImageOnFail) //加载图片时的图片
		.showImageForEmptyUri(showImageForEmptyUri) //没有图片资源时的默认图片
		.showImageOnFail(showImageOnFail) //加载失败时的图片
		.resetViewBeforeLoading(true)
		.cacheOnDisc(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.cacheInMemory(true)
		.resetViewBeforeLoading(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.displayer(new FadeInBitmapDisplayer(300)) //图片加载好后渐入的动画时间
		.build(); //创建配置过得DisplayImageOption对象
		return options;
	}
	
	/**
	 * Holds one row's looked-up views so recycled rows can be rebound without searching the layout
	 * again.
	 */
	static class ViewHolder{
		CircularImage mProfileIcon;
		TextView mCommentContent;
		TextView mPublisTime;
		NoScrollGridView mGridview;
	}

}
