/*
 * Builds one PhotoView page per bitmap in the shared list, adding the page to the pager when it is
 * instantiated and removing it when it is destroyed.
 */
package com.dalnonor.wish.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.dalnonor.wish.photoview.PhotoView;

import java.util.List;

/**
 * Pager adapter with one zoomable PhotoView page per bitmap. The list is held by reference; after
 * a removal notifyDataSetChanged rebuilds every page.
 */
public class PhotoViewPagerAdapter extends PagerAdapter {
	private Context context;
	private List<Bitmap> images;

	public PhotoViewPagerAdapter(Context context, List<Bitmap> images) {
		this.context = context;
		this.images = images;
	}

	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// A fresh page is made on each call, and the bitmap itself is handed over, so the list's
		// bitmaps must stay usable while they are shown.
		PhotoView photoView = new PhotoView(context);
		photoView.setImageBitmap(images.get(position));
		container.addView(photoView);
		return photoView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	/**
	 * The key returned by instantiateItem is the page view itself, so identity comparison finds
	 * the page.
	 */
	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == arg1;
	}
}
