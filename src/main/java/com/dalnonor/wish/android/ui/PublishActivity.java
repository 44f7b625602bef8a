/*
 * Screen for composing a wish from text, an expiry choice and up to two photos, then posting it
 * through WishManager. The list photoFiles is shared with the grid adapter: it holds photo paths
 * plus a trailing "select" marker that opens the photo popup, and it drops that marker once two
 * photos are held. Camera, gallery and the photo viewer all return through onActivityResult, which
 * edits the list and refreshes the grid. A successful post hands the created WishBean back to the
 * caller as the activity result.
 */
package com.dalnonor.wish.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.dalnonor.web.bean.ActionResult;
import com.dalnonor.web.bean.WishBean;
import com.dalnonor.wish.adapter.PublishGridViewAdapter;
import com.dalnonor.wish.android.R;
import com.dalnonor.wish.android.ui.widget.LoadingDialog;
import com.dalnonor.wish.http.ParamsException;
import com.dalnonor.wish.http.WishManager;
import com.dalnonor.wish.util.DisplayUtil;
import com.dalnonor.wish.util.ImageFactory;
import com.dalnonor.wish.util.NetWorkUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class PublishActivity extends Activity implements View.OnClickListener {

	private ImageView mBack, mPublish;
	private GridView mGridview;
	private EditText mWishinfo;
	private RadioButton mRButton, mRButton2, mRButton3, mRButton4;
	private RadioGroup mRgroup;
	private Button mCancel, mPhotoalbum, mPhotograph;

	private View popView;
	private PopupWindow popupWindow;

	private PublishGridViewAdapter mAdapter;
	private WishManager wm;
	private LoadingDialog mDialog;
	private ImageFactory imageFactory;

	/**
	 * Request codes tell onActivityResult which flow returned: camera capture, gallery pick, or
	 * the photo viewer (REQ_DELETE, which is public).
	 */
	private final int REQ_PICTURE = 2;
	private final int REQ_CAMERA = 1;

	public static final int REQ_DELETE = 3;

	/* 选择的照片 */
	private List<String> photoFiles;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publishwish);
		initView();
		initPopup();
	}

	private void initView() {
		mBack = (ImageView) findViewById(R.id.wish_publis_to_back);
		mPublish = (ImageView) findViewById(R.id.wish_publis_to_publis);
		mGridview = (GridView) findViewById(R.id.gridview);
		mWishinfo = (EditText) findViewById(R.id.wrintingwish_content);
		mRgroup = (RadioGroup) findViewById(R.id.pubhish_radioGroup);
		mRButton = (RadioButton) findViewById(R.id.wrintingwish_30minute);
		mRButton2 = (RadioButton) findViewById(R.id.wrintingwish_24hour);
		mRButton3 = (RadioButton) findViewById(R.id.wrintingwish_1week);
		mRButton4 = (RadioButton) findViewById(R.id.wrintingwish_1mounth);

		mDialog = new LoadingDialog(this, R.style.MyDialogStyle);
		mBack.setOnClickListener(this);
		mPublish.setOnClickListener(this);

		imageFactory = ImageFactory.getInstance();
		wm = new WishManager(this);

		// The same list instance is given to the adapter below, so every later change to it must
		// be followed by notifyDataSetChanged.
		photoFiles = new ArrayList<String>();

		// 来自主界面选择的图片
		String photoPath = getIntent().getStringExtra("photo_name");
		if (photoPath != null && photoPath.length() != 0) {
			// A photo path passed in by the launching screen becomes the first grid entry.
			photoFiles.add(photoPath);
		}

		// The "select" marker always sits last while present, so the picker tile shows after the
		// photos.
		photoFiles.add("select");
		mGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (photoFiles.get(position).equals("select")) {
					/* 如果选择的是"选择图片"，则直接调用插入图片的方法 */
					InputMethodManager imm = (InputMethodManager) getApplicationContext()
							.getSystemService(INPUT_METHOD_SERVICE);
					// The keyboard is hidden first so the bottom popup is not shown behind it.
					imm.hideSoftInputFromWindow(
							mWishinfo.getWindowToken(), 0); // 强制隐藏键盘

					/* 弹出选择对话框 */
					popupWindow.showAtLocation(
							(View) findViewById(R.id.main_publish), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
							0, 0);
				} else {
					/* 否则放大显示之并swith viewer */
					Intent intent = new Intent(PublishActivity.this,
							PhotoSwitcherActivity.class);
					Bundle bundle = new Bundle();

					/* 传递当前Item位置 */
					bundle.putInt("current_item", position);
					/* 传递所有Item */
					bundle.putStringArrayList("photo_files",
							(ArrayList<String>) photoFiles);

					intent.putExtras(bundle);
					// The viewer returns the possibly shortened list, which replaces photoFiles in
					// onActivityResult.
					startActivityForResult(intent, REQ_DELETE);
				}
			}
		});

		mWishinfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getApplicationContext()
						.getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mWishinfo.getWindowToken(),
						InputMethodManager.HIDE_IMPLICIT_ONLY); // 隐藏键盘
			}
		});

		mAdapter = new PublishGridViewAdapter(photoFiles, this);
		mGridview.setAdapter(mAdapter);

		mRgroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// The checked button gets white text and the other three get the
						// publish_radiobutton_text_color state list; each branch sets all four
						// buttons so no stale white text remains.
						if (group.getCheckedRadioButtonId() == R.id.wrintingwish_30minute) {
							mRButton.setTextColor(Color.WHITE);
							Resources resource = getBaseContext()
									.getResources();
							ColorStateList csl = resource
									.getColorStateList(R.color.publish_radiobutton_text_color);
							mRButton2.setTextColor(csl);
							mRButton3.setTextColor(csl);
							mRButton4.setTextColor(csl);
						} else if (group.getCheckedRadioButtonId() == R.id.wrintingwish_24hour) {
							Resources resource = getBaseContext()
									.getResources();
							ColorStateList csl = resource
									.getColorStateList(R.color.publish_radiobutton_text_color);
							mRButton.setTextColor(csl);
							mRButton2.setTextColor(Color.WHITE);
							mRButton3.setTextColor(csl);
							mRButton4.setTextColor(csl);
						} else if (group.getCheckedRadioButtonId() == R.id.wrintingwish_1week) {
							Resources resource = getBaseContext()
									.getResources();
							ColorStateList csl = resource
									.getColorStateList(R.color.publish_radiobutton_text_color);
							mRButton.setTextColor(csl);
							mRButton2.setTextColor(csl);
							mRButton3.setTextColor(Color.WHITE);
							mRButton4.setTextColor(csl);
						} else if (group.getCheckedRadioButtonId() == R.id.wrintingwish_1mounth) {
							mRButton4.setTextColor(Color.WHITE);
							Resources resource = getBaseContext()
									.getResources();
							ColorStateList csl = resource
									.getColorStateList(R.color.publish_radiobutton_text_color);
							mRButton.setTextColor(csl);
							mRButton2.setTextColor(csl);
							mRButton3.setTextColor(csl);
						}
					}
				});
	}

	/**
	 * 初始化弹出选择图片
	 */
	private void initPopup() {
		popView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.publish_choose_photo, null);
		// Focusable and outside-touchable are set so the popup takes input and can be closed by
		// touches outside it.
		popupWindow = new PopupWindow(popView);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		mPhotoalbum = (Button) popView.findViewById(R.id.publish_photoalbum);
		mPhotograph = (Button) popView.findViewById(R.id.publish_photograph);
		mCancel = (Button) popView.findViewById(R.id.publish_photo_exit);
		mPhotoalbum.setOnClickListener(this);
		mPhotograph.setOnClickListener(this);
		mCancel.setOnClickListener(this);

		// 点击弹出层时关闭popupWindow
		popView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap on the popup's own background, outside its buttons, closes it.
				popupWindow.dismiss();
			}
		});
	}

	@Override
	public void onClick(View v) {
		// The count is above 1 when at least one photo is held, either alongside the marker or as
		// two photos with the marker dropped; then leaving asks for confirmation.
		if (v.getId() == R.id.wish_publis_to_back) {
			/* 图片或内容不为空的情况下 */
			if (photoFiles.size() > 1 || mWishinfo.getText().length() != 0
					&& mWishinfo.getText() != null) {
				confirmDialog();
			} else {
				finish();
			}
		} else if (v.getId() == R.id.wish_publis_to_publis) {
			publishWish();
		} else if (v.getId() == R.id.publish_photo_exit) {
			popupWindow.dismiss();
		} else if (v.getId() == R.id.publish_photoalbum) {
			if (!Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED))
				Toast.makeText(this, getString(R.string.tip_no_sdcard),
						Toast.LENGTH_LONG).show();
			else {
				// Camera capture writes its image into the temp file from getTempPhotoFile, which
				// the REQ_CAMERA branch of onActivityResult reads back.
				Intent intent = new Intent(
						android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra("orientation", 0);
				// 拍照结果写入临时文件
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri
						.fromFile(imageFactory.getTempPhotoFile()));
				startActivityForResult(intent, REQ_CAMERA);
			}
			// The popup is closed whether or not storage was mounted.
			popupWindow.dismiss();
		} else if (v.getId() == R.id.publish_photograph) {
			if (!Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED))
				Toast.makeText(this, getString(R.string.tip_no_sdcard),
						Toast.LENGTH_LONG).show();
			else {
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*"); // 选择图片
				// Picks from the external image store through a chooser; the chosen Uri is turned
				// into a file path in onActivityResult.
				startActivityForResult(Intent.createChooser(intent, getString(R.string.tip_choose_image)), REQ_PICTURE);
			}
			popupWindow.dismiss();
		} else {
			popupWindow.dismiss();
		}
	}

	private void publishWish() {
		try {
			// Stays -1 when no expiry option is checked.
			Long shelfLife = -1L;
			if (mRgroup.getCheckedRadioButtonId() == R.id.wrintingwish_30minute){
				// Expiry is in milliseconds: 30 minutes is 1,800,000.
				shelfLife = 1000L * 60 * 30L;
			}
			else if (mRgroup.getCheckedRadioButtonId() == R.id.wrintingwish_24hour){
				shelfLife = 1000L * 60 * 60 * 24L;
			}
			else if (mRgroup.getCheckedRadioButtonId() == R.id.wrintingwish_1week){
				shelfLife = 1000L * 60 * 60 * 24* 7L;
			}
			else if (mRgroup.getCheckedRadioButtonId() == R.id.wrintingwish_1mounth){
				// 30 days is 2,592,000,000 ms, larger than an int can hold, so the long operands
				// keep the product exact.
				shelfLife = 1000L * 60 * 60 * 24* 30L;
			}

			List<File> files = new ArrayList<File>();

			/*
			 * photoFiles中包含'选择'字符，需要过滤
			 */
			for (String s : photoFiles) {
				// The marker is not a file and must not be uploaded.
				if (!s.equals("select")) {
					files.add(new File(s));
				}
			}

			String info = mWishinfo.getText().toString();

			// Text alone or a photo alone is enough; only both empty are refused.
			if ((info == null || info.equals("")) && (files == null || files.size() == 0)) {
				Toast.makeText(this, getString(R.string.tip_publish_null), Toast.LENGTH_SHORT).show();
				return;
			}

			// The network check comes after the content check, so empty input gets the
			// empty-content message even when offline.
			if(!NetWorkUtil.netWorkConnection(this)){
				Toast.makeText(this, getString(R.string.list_no_network), Toast.LENGTH_SHORT).show();
				return;
			}

			// The callback methods below update the UI; the loading dialog opened in onStart is
			// dismissed on every outcome.
			wm.postWish(info, null, null, null, false, null, shelfLife, files, new AsyncHttpResponseHandler() {
				@Override
				public void onStart() {
					mDialog.show();
					super.onStart();
				}

				@Override
				public void onSuccess(String content) {
					try {
						// The response body is JSON for an ActionResult wrapping the created
						// WishBean.
						ActionResult<WishBean> ar = JSON.parseObject(content,
								new TypeReference<ActionResult<WishBean>>() {
								});
						if (ar.isStatus()) {
							/* 发布成功 */
							WishBean wishBean = ar.getData();
							wm.setWishBean(wishBean);
							Intent intent = new Intent(PublishActivity.this,
									WishListActivity.class);
							Bundle bunle = new Bundle();
							bunle.putSerializable("tran_wish_bean", wishBean);
							intent.putExtras(bunle);
							// setResult only delivers this intent to the caller; naming
							// WishListActivity in it does not start that screen.
							setResult(RESULT_OK, intent);
							mDialog.dismiss();
							PublishActivity.this.finish();

						} else {
							/* 操作失败 */
							Toast.makeText(PublishActivity.this, ar.getMessage(), Toast.LENGTH_LONG).show();
							mDialog.dismiss();
						}
					} catch (Exception e) {
						// A body that fails to parse reports a server error instead of crashing.
						Toast.makeText(PublishActivity.this, getString(R.string.tip_server_exception), Toast.LENGTH_LONG).show();
						mDialog.dismiss();
						e.printStackTrace();
					}
				}

				@Override
				public void onProgress(int bytesWritten, int totalSize) {
					super.onProgress(bytesWritten, totalSize);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					super.onFailure(statusCode, headers, responseBody, error);
					// HTTP-level failures share the server-error message with parse failures.
					Toast.makeText(PublishActivity.this, getString(R.string.tip_server_exception), Toast.LENGTH_LONG).show();
					mDialog.dismiss();
				}

			});

		} catch (FileNotFoundException e) {
			// postWish can throw these; ParamsException reports the same empty-content message as
			// the check above.
			Toast.makeText(this, getString(R.string.tip_file_not_found), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		} catch (ParamsException e) {
			Toast.makeText(this, getString(R.string.tip_publish_null), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Repeated key events from a held key are ignored, so one press opens at most one dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			/* 图片或内容不为空的情况下 */
			if (photoFiles.size() > 1 || mWishinfo.getText().length() != 0
					&& mWishinfo.getText() != null) {
				confirmDialog();
			} else {
				finish();
			}
			// Returning true consumes the key, so the default back action never finishes the
			// screen here.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 返回之前询问是否取消当前操作
	 */
	private void confirmDialog() {
		// Confirm closes the dialog and leaves the screen; cancel only closes the dialog.
		final Dialog dialog = new Dialog(PublishActivity.this, R.style.ConfirmDialogStyle);

		View view = LayoutInflater.from(PublishActivity.this).inflate(R.layout.dialog_confirm, null);

		TextView mContent = (TextView) view.findViewById(R.id.dialog_confirm_content);
		mContent.setText(getString(R.string.publish_dialog_content));

		TextView mTitle = (TextView) view.findViewById(R.id.dialog_confirm_title);
		mTitle.setText(getString(R.string.publish_dialog_title));

		Button mConfirm = (Button) view.findViewById(R.id.dialog_btn_confirm);
		Button mCancle = (Button) view.findViewById(R.id.dialog_btn_cancel);

		mConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
				PublishActivity.this.finish();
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
		int height = metric.heightPixels; // 屏幕高度（像素）

		// Size is set after show: the width is the screen width less the pixel value
		// DisplayUtil.dip2px gives for 40 dp, and the height is its value for 260 dp. If dip2px
		// gave 120 for 40 dp, a 1080-pixel-wide screen would get 960.
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.width = width - DisplayUtil.dip2px(PublishActivity.this, 40);
		params.height = DisplayUtil.dip2px(PublishActivity.this, 260);
		dialog.getWindow().setAttributes(params);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed results are ignored, so the list stays as it was.
		if (resultCode == Activity.RESULT_OK) {
			/* 拍照的情况 */
			if (requestCode == REQ_CAMERA) {
				try {
					// The raw temp photo is re-encoded with 540 and 960 into a new jpg name under
					// getImagePath(), and the returned path is the one kept.
					String tempFile = imageFactory.encodeImage(
							imageFactory.getTempPhotoFile().getAbsolutePath(),
							540, 960, imageFactory.getImagePath()
									+ imageFactory.createFileName("jpg")); // 对图片进行大小等的处理

					/* 已经保存了一张 -> 替换 */
					if (photoFiles.size() == 2) {
						// With one photo plus the marker, the new photo takes the marker's slot:
						// the list becomes two photos and the picker tile disappears.
						photoFiles.set(1, tempFile);
					} else {
						// Otherwise only the marker is present, and the camera photo goes in front
						// of it.
						photoFiles.add(0, tempFile);
					}

					mAdapter.notifyDataSetChanged();
				} catch (FileNotFoundException e) {
					Toast.makeText(this,
							getString(R.string.tip_file_not_found),
							Toast.LENGTH_SHORT).show();
					e.printStackTrace();

				}
			} else if (requestCode == REQ_PICTURE) {
				/* 选择图片的情况 */
				Uri u = data.getData();
				String picturePath = imageFactory.getPicturePath(this, u);
				// A picture with no local file (no row, no DATA column or a null path) is not added.
				if (picturePath == null) {
					Toast.makeText(this, getString(R.string.tip_file_not_found), Toast.LENGTH_SHORT).show();
					return;
				}

				File file = new File(picturePath);
				// The encoded copy keeps the picked file's name inside the app's image directory.
				String toFilename = imageFactory.getImagePath() + file.getName();

				try {
					toFilename = imageFactory.encodeImage(picturePath, 540, 960, toFilename); // 对图片进行大小等的处理
					// Decoding a 200 by 200 bitmap is only a check that the file is an image; the
					// bitmap is recycled right after.
					Bitmap bitmap = imageFactory.readBitmap(toFilename, 200, 200);

					/* 判断是否可以转换成位图；防止上传非图片文件 */
					if (bitmap != null) {
						if (photoFiles.size() == 2) {
							/* 已经保存了一张 -> 替换 */
							photoFiles.set(1, toFilename);
						} else {
							// Inserting at size - 1 keeps the marker last: ["select"] becomes
							// [path, "select"].
							photoFiles.add(photoFiles.size() - 1, toFilename);
						}
						bitmap.recycle();
					} else {
						Toast.makeText(this, R.string.Parsing_errors,
								Toast.LENGTH_LONG).show();
					}
					// The grid is refreshed even when nothing was added.
					mAdapter.notifyDataSetChanged();
				} catch (FileNotFoundException e) {
					Toast.makeText(this,
							getString(R.string.tip_file_not_found),
							Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			} else if (requestCode == REQ_DELETE) {
				Bundle bundle = data.getExtras();
				// The viewer's list replaces the current one; it is cleared and refilled in place
				// because the adapter holds this same instance.
				photoFiles.clear();
				photoFiles.addAll(bundle
						.getStringArrayList("photo_files"));

				// Below two entries the marker is restored; exactly two entries are treated as two
				// photos, matching the cap set when photos are added.
				if (photoFiles.size() != 2) {
					photoFiles.add("select");
				}
				mAdapter.notifyDataSetChanged();
			}
		}
	}
}
