/*
 * Shows picked photo paths in a grid, reusing recycled cells. Each getView either shows the add
 * tile or reads the file at that path through ImageFactory. The list is held by reference and read
 * on every call.
 */
package com.dalnonor.wish.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dalnonor.wish.android.R;
import com.dalnonor.wish.app.WishConfig;
import com.dalnonor.wish.util.ImageFactory;

import java.io.FileNotFoundException;
import java.util.List;

/**
 * Grid adapter for the photos chosen for a wish or a comment. The "select" entry is shown as
 * the add-photo tile, every other entry is a file path shown as a small decoded image.
 */
public class PublishGridViewAdapter extends BaseAdapter {
	private List<String> data;
	private LayoutInflater mInflater;

	public PublishGridViewAdapter(List<String> data, Context context) {
		super();
		this.data = data;
		mInflater = LayoutInflater.from(context);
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
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.publish_image_add_item, null);
		}
		ImageView imageView = (ImageView)convertView.findViewById(R.id.addimageview);
		// The entry is compared by equals against WishConfig.ADDIMAGE_BG, so the marker entry can
		// sit anywhere in the list.
		if(data.get(position).equals(WishConfig.ADDIMAGE_BG)){
			imageView.setImageResource(R.drawable.btn_add_image_selector);
		}else{
			try {
				// The file is read again on every bind, with 100 and 100 passed as readBitmap's
				// size arguments.
				imageView.setImageBitmap(ImageFactory.getInstance().readBitmap(data.get(position), 100, 100));
			} catch (FileNotFoundException e) {
				// Clearing the image stops a recycled cell from showing the previous path's photo
				// when this file is gone.
				imageView.setImageDrawable(null);
				e.printStackTrace();
			}
		}
		return convertView;
	}
}
