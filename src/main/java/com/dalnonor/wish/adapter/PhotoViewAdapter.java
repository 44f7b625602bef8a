/*
 * Feeds a grid with one thumbnail per PhotoBean, reusing recycled cells, while Universal Image
 * Loader fetches each image, caches it in memory and on disk, and fades it in. The list is held by
 * reference, so changes to it appear once the grid is told its data changed.
 */
package com.dalnonor.wish.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dalnonor.web.bean.PhotoBean;
import com.dalnonor.wish.android.R;
import com.dalnonor.wish.app.WishConfig;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.List;

/**
 * Grid adapter for the photos of a wish or a comment: one thumbnail per photo, loaded from the
 * photo host.
 */
public class PhotoViewAdapter extends BaseAdapter {
	private List<PhotoBean> data;
	private LayoutInflater mInflater;
	private ImageLoader imageloader;
	private DisplayImageOptions options;

	public PhotoViewAdapter(Context context, List<PhotoBean> data) {
		super();
		this.data = data;
		mInflater = LayoutInflater.from(context);
		imageloader = ImageLoader.getInstance();
		// One options set serves every cell. EXACTLY decodes each bitmap down to the target view's
		// size, RGB_565 uses half the memory per pixel of ARGB_8888, and resetViewBeforeLoading
		// clears a recycled cell so it does not briefly show the previous photo.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.loading_image) //加载图片时的图片
		.showImageForEmptyUri(R.drawable.btn_back) //没有图片资源时的默认图片
		.showImageOnFail(R.drawable.loading_image_faill) //加载失败时的图片
		.resetViewBeforeLoading(true)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.displayer(new FadeInBitmapDisplayer(300)) //图片加载好后渐入的动画时间
		.build();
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
		// Positions double as ids, so an id does not follow its photo when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.list_gridview_imageview_item, null);
		}
		ImageView imageView = (ImageView)convertView.findViewById(R.id.list_gridview_imageview);
		// Thumbnails use suoUrl, the small copy, placed after the host prefix.
		imageloader.displayImage(WishConfig.PHOTO_URL+data.get(position).getSuoUrl(), imageView, options);
		return convertView;
	}
}
