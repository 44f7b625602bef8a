/*
 * Displays a list of remote photos full-screen in a swipeable pager, starting at an index chosen
 * by the caller. initView takes a serialized PhotoBean list and a start index from the launch
 * extras and builds the inner adapter over that list. Each page is inflated on demand, and its
 * image is fetched with Universal Image Loader from WishConfig.PHOTO_URL joined to the bean's file
 * URL. A progress bar on each page stays visible until that page's load completes or fails. A
 * page-change listener keeps the one-based current and total labels in step, and the back button
 * stops pending loads before finishing.
 */
package com.dalnonor.wish.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnonor.web.bean.PhotoBean;
import com.dalnonor.wish.android.R;
import com.dalnonor.wish.photoview.HackyViewPager;
import com.dalnonor.wish.photoview.PhotoView;
import com.dalnonor.wish.app.WishConfig;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.List;

/**
 * 大图浏览类，供其他页面调用（查看Wish大图）
 * 
 */
public class PictureBrowsingActivity extends Activity {

	private HackyViewPager mViewPager;// 图片展示器
	private ImageView mBack;// 返回按钮
	/**
	 * Taken straight from the "photos" extra; the adapter holds this same list reference.
	 */
	private List<PhotoBean> data;// 照片信息集合
	private PictureBrowsingAdapter adapter;// 自定义适配器
	private TextView mCount,mSelected;// 总数、当前图片索引值
	private ImageLoader imageLoader;// 图片加载类

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picture_browsing);
		initView();
	}
	
	/**
	 * 初始化布局，实例化控件
	 */
	@SuppressWarnings("unchecked")
	private void initView() {
		imageLoader = ImageLoader.getInstance();
		mBack = (ImageView) findViewById(R.id.picture_browsing_to_back);
		mViewPager = (HackyViewPager) findViewById(R.id.picture_browsing_viewpager);
		mSelected=(TextView) findViewById(R.id.picture_browsing_photo_selected);
		mCount=(TextView) findViewById(R.id.picture_browsing_photo_count);
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The cast is unchecked: the "photos" extra must be present and be a serializable List
		// whose elements are PhotoBean, and the element type is not verified here.
		data = (List<PhotoBean>) bundle.getSerializable("photos");
		mCount.setText(data.size()+"");
		// Bundle.getInt yields 0 when the extra is absent, so the first photo is shown by default.
		int CurrentItem = bundle.getInt("mCurrentIndex");// 当前图片显示的索引值
		adapter = new PictureBrowsingAdapter(data);
		mViewPager.setAdapter(adapter);
		mSelected.setText((CurrentItem+1)+"");//设置当前图片索引值
		mViewPager.setCurrentItem(CurrentItem);// 设置当前显示图片的索引值
		
		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ImageLoader is a singleton, so stop() halts running and queued tasks for every
				// user of the shared instance, not only this screen.
				imageLoader.stop();
				finish();
			}
		});
		
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int arg0) {
				//切换显示的图片时，改变索引值
				mSelected.setText((arg0+1)+"");
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});

	}

	/**
	 * picturebrowsing_item适配器，用来加载网络数据
	 * 
	 */
	class PictureBrowsingAdapter extends PagerAdapter {

		private List<PhotoBean> data;
		private LayoutInflater mInflater;

		public PictureBrowsingAdapter(List<PhotoBean> data) {
			this.data = data;
			mInflater = LayoutInflater.from(PictureBrowsingActivity.this);
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// attachToRoot is false because the view is attached by the explicit addView call
			// below.
			View view = mInflater.inflate(R.layout.picturebrowsing_item,
					container, false);
			final PhotoView photoView = ((PhotoView) view
					.findViewById(R.id.image));
			final ProgressBar mPBar = ((ProgressBar) view
					.findViewById(R.id.loading));
			// Options are built per page. An empty URI shows btn_back, a failed load shows
			// loading_image_faill, and the view is cleared before loading. Results are cached in
			// memory and on disk, scaled exactly, decoded as RGB_565 (2 bytes per pixel), and
			// faded in over 300 ms.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageForEmptyUri(R.drawable.btn_back)
					.showImageOnFail(R.drawable.loading_image_faill)
					.resetViewBeforeLoading(true).cacheInMemory(true)
					.cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.displayer(new FadeInBitmapDisplayer(300)).build();
			// Plain concatenation with no separator, so PHOTO_URL and each file URL must join
			// directly into a valid address.
			imageLoader.displayImage(WishConfig.PHOTO_URL
					+ data.get(position).getFileUrl(), photoView, options,
					new SimpleImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {
							mPBar.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							// One toast per failed page; pages the pager builds ahead of the
							// visible one can each raise their own toast.
							Toast.makeText(PictureBrowsingActivity.this,
									getString(R.string.tip_photo_load_failed),
									Toast.LENGTH_LONG).show();
							mPBar.setVisibility(View.GONE);
							super.onLoadingFailed(imageUri, view, failReason);
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							mPBar.setVisibility(View.GONE);
							super.onLoadingComplete(imageUri, view, loadedImage);
						}
					});
			((HackyViewPager) container).addView(view, 0);
			// The inflated view itself serves as the page key, which isViewFromObject compares by
			// identity.
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE reports every page as changed, so any notifyDataSetChanged destroys
			// and rebuilds all live pages, reloading their images from cache where present.
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

	}

}
