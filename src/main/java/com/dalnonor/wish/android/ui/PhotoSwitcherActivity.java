/*
 * Shows local photo files full-screen in a swipeable pager so the user can review and delete them,
 * then hands the remaining paths back to the caller. initView reads the path list and start index
 * from the launch extras, decodes each path into a bitmap, and passes that bitmap list to the
 * pager adapter. images and photoFiles are kept index-aligned, so page N always matches path N.
 * The delete confirmation removes the same index from both lists and republishes the path list as
 * the result. Leaving through the back button recycles every loaded bitmap before finishing.
 */
package com.dalnonor.wish.android.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnonor.wish.adapter.PhotoViewPagerAdapter;
import com.dalnonor.wish.android.R;
import com.dalnonor.wish.photoview.HackyViewPager;
import com.dalnonor.wish.util.DisplayUtil;
import com.dalnonor.wish.util.ImageFactory;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * 此类主要验证和编辑Wish图片
 * 
 */
public class PhotoSwitcherActivity extends Activity implements
		View.OnClickListener {

	private HackyViewPager mViewPager;
	/**
	 * Paths received from the caller; after deletions the reduced list goes back under the same
	 * "photo_files" key.
	 */
	private ArrayList<String> photoFiles;
	private ImageView mBack;
	private TextView mSelected, mCount;
	private int mCurrentItem;// 当前显示图片下标
	/**
	 * One entry per path, in the same order; an entry is null where the file could not be opened.
	 */
	private List<Bitmap> images;
	private PhotoViewPagerAdapter mPagerAdapter;
	private ImageView mDelete;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_switcher);
		initView();
	}

	// 初始化控件和数据
	private void initView() {
		mSelected = (TextView) findViewById(R.id.publish_check_photo_selected);// 显示当前索引值
		mCount = (TextView) findViewById(R.id.publish_check_photo_count);// 显示总共的Wish图片数量
		mBack = (ImageView) findViewById(R.id.publish_check_to_back);
		mDelete = (ImageView) findViewById(R.id.publish_check_delete);
		mBack.setOnClickListener(this);
		mDelete.setOnClickListener(this);
		mViewPager = (HackyViewPager) findViewById(R.id.photosdetail_viewpager);// 图片展示器
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		photoFiles = bundle.getStringArrayList("photo_files");
		// List.remove(Object) drops only the first "select" entry, so that entry is neither shown
		// as a page nor counted in the total.
		photoFiles.remove("select");
		// Bundle.getInt yields 0 when the extra is absent, so the first page is shown by default.
		mCurrentItem = bundle.getInt("current_item");// 获取当前显示图片的下标
		images = new ArrayList<Bitmap>();
		// Each path is read into a full bitmap up front, one page per bitmap, in list order. A file
		// that can't be read keeps its page with no bitmap, so pages and paths stay in step.
		for (int i = 0; i < photoFiles.size(); i++) {
			Bitmap bitmap;
			try {
				bitmap = ImageFactory.getInstance().readBitmap(
						photoFiles.get(i), -1, -1);
				images.add(bitmap);
			} catch (FileNotFoundException e) {
				images.add(null);
				e.printStackTrace();
			}
		}
		mCount.setText(images.size() + "");
		// The label is one-based, so index 0 shows as "1".
		mSelected.setText((mCurrentItem + 1) + "");
		mPagerAdapter = new PhotoViewPagerAdapter(this, images);
		mViewPager.setAdapter(mPagerAdapter);
		// Called after setAdapter so the pager already has pages to jump to.
		mViewPager.setCurrentItem(mCurrentItem);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				mSelected.setText((arg0 + 1) + "");
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	@SuppressLint({ "NewApi" })
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.publish_check_to_back) {
			// This is the only place bitmaps are recycled; the pages must not be drawn again
			// afterwards, which is why finish follows in the same branch.
			for (Bitmap b : images) {
				if (b != null) {
					b.recycle();
				}
			}
			Intent intent = new Intent();
			Bundle bunle = new Bundle();
			bunle.putStringArrayList("photo_files", photoFiles);
			intent.putExtras(bunle);
			setResult(RESULT_OK, intent);
			finish();
		} else if (v.getId() == R.id.publish_check_delete) {
			final Dialog dialog = new Dialog(PhotoSwitcherActivity.this,
					R.style.ConfirmDialogStyle);
			View view = LayoutInflater.from(PhotoSwitcherActivity.this)
					.inflate(R.layout.dialog_confirm, null);
			TextView mContent = (TextView) view
					.findViewById(R.id.dialog_confirm_content);
			mContent.setText(getString(R.string.photo_dialog_content));
			TextView mTitle = (TextView) view
					.findViewById(R.id.dialog_confirm_title);
			mTitle.setText(getString(R.string.photo_dialog_title));
			Button mDelete = (Button) view
					.findViewById(R.id.dialog_btn_confirm);
			Button mCancle = (Button) view.findViewById(R.id.dialog_btn_cancel);
			mDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 要删除图片的索引值
					int index = mViewPager.getCurrentItem();
					Bitmap b = images.get(index);
					if (b != null) {
						b.recycle();
					}
					// Both lists shrink at the same index, which keeps pages and paths aligned.
					images.remove(index);
					photoFiles.remove(index);
					mCount.setText(String.valueOf(images.size()));// 总共的数量
					// Clamps the label to the new last page: deleting index 2 of 3 leaves 2 items
					// and shows min(2,1)+1 = 2, while deleting index 0 of 3 shows 1.
					mSelected.setText(String.valueOf(Math.min(index,
							images.size() - 1) + 1));// 当前索引
					// The result is reset on every deletion, so the caller gets the reduced list
					// even when the activity closes just below because no photos remain.
					Intent intent = new Intent();
					intent.putStringArrayListExtra("photo_files", photoFiles);
					PhotoSwitcherActivity.this.setResult(RESULT_OK, intent);
					mPagerAdapter.notifyDataSetChanged();
					// Once the last photo is deleted the screen closes, and the result it returns
					// is an empty list.
					if (photoFiles.size() <= 0) {
						PhotoSwitcherActivity.this.finish();
					}
					dialog.cancel();
				}
			});
			mCancle.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			});
			dialog.setContentView(view);
			dialog.show();
			DisplayMetrics metric = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metric);
			int width = metric.widthPixels; // 屏幕宽度（像素）
			int heightPixels = metric.heightPixels;
			WindowManager.LayoutParams params = dialog.getWindow()
					.getAttributes();
			// Applied after show(). The width is the screen width minus 40dp in total, and the
			// height is fixed at 260dp; DisplayUtil.dip2px converts both to pixels.
			params.width = width - DisplayUtil.dip2px(this, 40.0F);
			params.height = DisplayUtil.dip2px(this, 260.0F);
			dialog.getWindow().setAttributes(params);
		}

	}

}
