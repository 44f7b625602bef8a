/*
 * Lets the user write a comment on a wish, received as a serialized WishBean in the intent, attach
 * pictures and send it through WishManager.postComment. The list photoFiles backs the grid adapter
 * and holds image paths plus a "select" marker entry. Tapping the marker opens a bottom popup
 * whose buttons start the camera or the system gallery, and tapping a picture opens
 * PhotoSwitcherActivity. onActivityResult re-encodes returned images into the app image folder,
 * edits photoFiles and refreshes the adapter. On a successful post the returned CommentBean is
 * stored in WishManager and handed back with RESULT_OK before the activity finishes.
 */
package com.dalnonor.wish.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.dalnonor.web.bean.ActionResult;
import com.dalnonor.web.bean.CommentBean;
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

@SuppressWarnings("unused")
public class CommentActivity extends Activity implements OnClickListener {
	
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult, so the three
	 * values must stay distinct.
	 */
	private final int REQ_PICTURE = 2;    /* 选取图片标识符 */ 
	private final int REQ_CAMERA = 1;     /* 获取照相机图片标识符 */
	private int REQ_DELETE = 3;           /* 进入图片浏览管理标识符 */
	
	private View popView;                 /* 进入图片选择蒙版 */
	private PopupWindow popupWindow;      /* 图片选择蒙版窗口 */
	
	private ImageView mBack,mPublish;          /* 返回按钮,发布按钮 */
	private GridView mGridview;                //显示图片Grid
	private TextView mTitle;                   //标题
	private EditText mWishinfo;                //内容
	private Button mPhotoalbum;                //菜单:从相册选择
	private Button mPhotograph;                //菜单:拍照
	private Button mCancel;                    //菜单:取消
	
	private LoadingDialog mDialog;             //自定义加载动画
	
	private ImageFactory imageFactory;         
	/**
	 * Image paths in grid order, where the literal "select" entry is the add-picture tile and is
	 * never sent. It starts as ["select"]. A first image is inserted before it, giving [a.jpg,
	 * "select"], and a second overwrites the marker, giving [a.jpg, b.jpg] with no add tile.
	 */
	private List<String> photoFiles;           //自定义处理后的图片文件
	private PublishGridViewAdapter mAdapter;   //自定义Adapter
	private WishManager wm;
	private WishBean wishbean;          
	
	/**
	 * Static reference set to the current instance in initView and overwritten each time the
	 * activity is created.
	 */
	public static CommentActivity instense;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);
		initView();
		initPoup();
	}
	@SuppressWarnings("unchecked")
	private void initView(){
		instense = this;
		mBack = (ImageView) findViewById(R.id.wish_comment_to_back);
		mTitle = (TextView)findViewById(R.id.wish_comment_title_title);
		mPublish = (ImageView) findViewById(R.id.wish_comment_to_publis);
		mGridview = (GridView) findViewById(R.id.comment_gridview);
		mWishinfo = (EditText) findViewById(R.id.wrinting_comment_content);
		
		mDialog = new LoadingDialog(CommentActivity.this,R.style.MyDialogStyle);
		mBack.setOnClickListener(this);
		mPublish.setOnClickListener(this);
		imageFactory = ImageFactory.getInstance();		
		wm=new WishManager(this);
		photoFiles = new ArrayList<String>();
		// Seeding the marker makes the grid show the add tile before any picture exists; the back
		// checks treat a size of 1 as "no pictures".
		photoFiles.add("select");
		mAdapter = new PublishGridViewAdapter(photoFiles, this);
		mGridview.setAdapter(mAdapter);
		
		Intent getintent = getIntent(); //获取传送过来的WishBean
		if(getintent != null){
			// wishbean stays null when the extra is absent, yet it is read for the title below and
			// for the id in toComment.
			wishbean = (WishBean)getintent.getSerializableExtra("tran_wish_bean");
		}
	
		mGridview.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The marker tile hides the keyboard and shows the picker popup at the bottom
				// centre of main_comment. Any other tile opens PhotoSwitcherActivity at that
				// position with the whole list, marker included, and the edited list returns under
				// REQ_DELETE.
				if(photoFiles.get(position).equals("select")){
					InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);   
					imm.hideSoftInputFromWindow(mWishinfo.getWindowToken(), 0);
					popupWindow.showAtLocation((View) findViewById(R.id.main_comment), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				}else{
					Intent intent = new Intent(CommentActivity.this,PhotoSwitcherActivity.class);	
					Bundle bundle = new Bundle();
					bundle.putInt("current_item", position);
					// The cast holds because photoFiles was created as an ArrayList in this
					// method.
					bundle.putStringArrayList("photo_files", (ArrayList<String>) photoFiles);
					intent.putExtras(bundle);
					startActivityForResult(intent, REQ_DELETE);
				}
			}
		});
		
		// The title is the comment string followed by the nickname of the wish's user.
		mTitle.setText(getString(R.string.comment)+wishbean.getUser().getNickname());
		
		mWishinfo.setOnClickListener(new OnClickListener(){
			//点击输入框时手动收回软键盘
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);   
				// HIDE_IMPLICIT_ONLY leaves a keyboard the user opened explicitly in place.
				imm.hideSoftInputFromWindow(mWishinfo.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
			}
		});
	}
	
	private void initPoup(){
		popView = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.publish_choose_photo, null);
		// The popup spans the full width and wraps its content height. Its three buttons route to
		// this activity's onClick, and a tap on the popup's own background dismisses it.
		popupWindow = new PopupWindow(popView);
		popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		popupWindow.setWidth(LayoutParams.MATCH_PARENT);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		mPhotoalbum = (Button)popView.findViewById(R.id.publish_photoalbum);
		mPhotograph = (Button)popView.findViewById(R.id.publish_photograph);
		mCancel = (Button)popView.findViewById(R.id.publish_photo_exit);
		
		mPhotoalbum.setOnClickListener(this);
		mPhotograph.setOnClickListener(this);
		mCancel.setOnClickListener(this);
		popView.setOnClickListener(new OnClickListener(){
			//点击蒙版时关闭
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
	}
	
	/**
	 * Drops the "select" entry, then refuses to send when both the text and the photo list are
	 * empty. With no network it only shows a toast. FileNotFoundException and ParamsException from
	 * postComment are printed to the stack trace and shown to the user as a toast.
	 */
	private void toComment(){
		String content = mWishinfo.getText().toString();
		List<File> files = new ArrayList<File>();
		// Every entry ending in "select" is skipped, so the marker never becomes a File; for
		// example, [a.jpg, "select"] yields one file.
		for(int i = 0;i<photoFiles.size();i++){
			if(!photoFiles.get(i).endsWith("select")){
				files.add(new File(photoFiles.get(i)));
			}
		}
		// A comment needs text or at least one picture, so an empty box with only the marker is
		// rejected before the network check.
		if((content == null || content.equals("")) && (files == null || files.size()==0)){
			Toast.makeText(this,getString(R.string.tip_publish_null),Toast.LENGTH_SHORT).show();
			return;
		}
		if(!NetWorkUtil.netWorkConnection(this)){
			Toast.makeText(this,getString(R.string.list_no_network),Toast.LENGTH_SHORT).show();
		}else{	
			try {      
				// The request runs asynchronously. The loading dialog is shown in onStart,
				// dismissed in each outcome and dismissed again in onFinish.
				wm.postComment(content, wishbean.getId(), files, new AsyncHttpResponseHandler(){
				@Override
		        public void onStart() {
					mDialog.show();
		            super.onStart();
		            }
					@Override
					public void onSuccess(int arg0, String arg1) {
						// The reply body is parsed as ActionResult<CommentBean>. When the status
						// is false, the server's message is shown and the draft stays in place.
						ActionResult<CommentBean> ar = JSON.parseObject(arg1, new TypeReference<ActionResult<CommentBean>>(){});
						if(ar.isStatus()){
							mDialog.dismiss();
							CommentBean cbean = ar.getData();
							wm.setCommentBean(cbean);
							Intent intent = new Intent(CommentActivity.this,WishListActivity.class);
							Bundle bunle = new Bundle();
							// The new comment travels back to the caller in the result intent
							// under pass_comment_bean; the class set on this intent starts
							// nothing, because the intent only goes to setResult.
							bunle.putSerializable("pass_comment_bean",cbean);
							intent.putExtras(bunle);
							setResult(RESULT_OK,intent);
							finish();
						}else{
							mDialog.dismiss();
							Toast.makeText(CommentActivity.this, ar.getMessage(), Toast.LENGTH_LONG).show();
						}
					}
					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2,
							Throwable arg3) {
						mDialog.dismiss();
						Toast.makeText(CommentActivity.this, getString(R.string.tip_server_exception), Toast.LENGTH_LONG).show();
					}
					@Override
					public void onFinish() {
						mDialog.dismiss();
					}
				});
			} catch (FileNotFoundException e) {
				Toast.makeText(this,getString(R.string.tip_file_not_found),Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			} catch (ParamsException e) {
				Toast.makeText(this,getString(R.string.tip_publish_null),Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		}
		
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.wish_comment_to_back){			
			// Back leaves at once when only the marker is left and no text is typed; otherwise
			// confirmDialog asks first. onKeyDown applies the same test to the hardware key.
			if(photoFiles.size() <=1 && (mWishinfo.getText().length()==0 || mWishinfo.getText() ==null)){
				finish();
			}else{
				confirmDialog();
			}
		}else if(v.getId()==R.id.wish_comment_to_publis){
			toComment();
		}else if(v.getId()==R.id.publish_photoalbum){
			// The publish_photoalbum button starts camera capture, writing the photo to the
			// ImageFactory temp file that the REQ_CAMERA result reads back. The popup is dismissed
			// whether or not storage is mounted.
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				Toast.makeText(CommentActivity.this, getString(R.string.tip_no_sdcard), Toast.LENGTH_LONG).show();
			} else {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra("orientation", 0);
	            //将拍的照片保存到临时文件
				intent.putExtra(MediaStore.EXTRA_OUTPUT, 
				Uri.fromFile(imageFactory.getTempPhotoFile()));
				startActivityForResult(intent,REQ_CAMERA);
			}
			
			popupWindow.dismiss();
		}else if(v.getId()==R.id.publish_photograph){
			// The publish_photograph button opens a chooser for a gallery image, whose Uri comes
			// back under REQ_PICTURE.
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				Toast.makeText(CommentActivity.this, getString(R.string.tip_no_sdcard), Toast.LENGTH_LONG).show();
			} else {
			    //使用系统图库进行照片选择
				Intent intent = new Intent(Intent.ACTION_PICK,null);
				intent.setDataAndType
				(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				startActivityForResult(Intent.createChooser(intent,getString(R.string.tip_choose_image)),REQ_PICTURE);
			}
			popupWindow.dismiss();
		}else if(v.getId()==R.id.publish_photo_exit){
			popupWindow.dismiss();
		}else{
			popupWindow.dismiss();
		}
	}
	
	/**
	 * Only the first back event reacts; held-key repeats are ignored. Other keys get the default
	 * handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
			if(photoFiles.size() <=1 && (mWishinfo.getText().length()==0 || mWishinfo.getText() ==null)){
				finish();
			}else{
				confirmDialog();
			}
		}
		// Back is always reported as handled, so the system does not close the activity itself and
		// the branch above decides.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	//返回键进行确认对话框提示
	private void confirmDialog(){
		// Confirm cancels the dialog and finishes, discarding the draft; cancel only closes the
		// dialog.
		final Dialog dialog = new Dialog(this,R.style.ConfirmDialogStyle);
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_confirm, null);
		TextView mContent = (TextView)view.findViewById(R.id.dialog_confirm_content);
		mContent.setText(getString(R.string.comment_dialog_content));
		TextView mTitle = (TextView)view.findViewById(R.id.dialog_confirm_title);
		mTitle.setText(getString(R.string.comment_dialog_title));
		Button mConfirm = (Button)view.findViewById(R.id.dialog_btn_confirm);
		Button mCancle = (Button)view.findViewById(R.id.dialog_btn_cancel);
		mConfirm.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.cancel();
				finish();
			}
		});
		mCancle.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
			
		});
		dialog.setContentView(view);
		dialog.show();
		//获取window的宽高
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels;//宽
		int heightPixels = metric.heightPixels;//高
		
		// The size is applied after show: the width is the screen width less dip2px(40), and the
		// height is dip2px(260).
		LayoutParams params=dialog.getWindow().getAttributes();
		params.width=width-DisplayUtil.dip2px(this, 40);
		params.height=DisplayUtil.dip2px(this, 260);
		
		dialog.getWindow().setAttributes(params);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled, so cancelled picks and viewer exits leave the list unchanged.
		if(resultCode == CommentActivity.RESULT_OK){
			if(requestCode == REQ_CAMERA){
				try {
					// The camera image is re-encoded from the temp file into a new jpg in the app
					// image folder, with 540 and 960 passed as bounds. With two or more entries
					// present the second is overwritten; otherwise the path goes in front of the
					// marker.
					String tempFile = imageFactory.encodeImage(imageFactory.getTempPhotoFile().getAbsolutePath(), 540, 960, imageFactory.getImagePath()+imageFactory.createFileName("jpg"));
					if(photoFiles.size() >= 2){
						photoFiles.set(1, tempFile);
					}else{
						photoFiles.add(0, tempFile);
					}
					mAdapter.notifyDataSetChanged();
				} catch (FileNotFoundException e) {
					Toast.makeText(CommentActivity.this, getString(R.string.tip_file_not_found), Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}else if(requestCode == REQ_PICTURE){
        	   //处理图库返回的照片,编码后保存到本地
        	   Uri u = data.getData();
        	   Log.i("uri", "uri = "+u);
        	   String picturePath = imageFactory.getPicturePath(this, u);
        	   // A picture with no local file (no row, no DATA column or a null path) is not added.
        	   if (picturePath == null) {
        		   Toast.makeText(CommentActivity.this, getString(R.string.tip_file_not_found), Toast.LENGTH_SHORT).show();
        		   return;
        	   }

        	   File file = new File(picturePath);
        	   
        	   // The copy keeps the source file name inside the image folder, so a pick of
        	   // IMG_1.jpg is written to getImagePath() + "IMG_1.jpg".
        	   String toFilename = imageFactory.getImagePath()+file.getName();
			try {
				toFilename = imageFactory.encodeImage(picturePath, 540, 960, toFilename);
				// A 200 by 200 decode checks the encoded file, and a null bitmap shows a parse
				// error without changing the list. Here only a list of exactly two entries has its
				// second entry overwritten.
				Bitmap bm = imageFactory.readBitmap(toFilename, 200, 200);
				if(bm!=null){
					if (photoFiles.size() == 2) {
						photoFiles.set(1, toFilename);
					}else{
						photoFiles.add(0, toFilename);
					}
				}else{
					Toast.makeText(this, R.string.Parsing_errors, Toast.LENGTH_LONG).show();
				}
				mAdapter.notifyDataSetChanged();
			} catch (FileNotFoundException e) {
				Toast.makeText(CommentActivity.this, getString(R.string.tip_file_not_found), Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
           }else if(requestCode == REQ_DELETE){
        	   // The edited list replaces photoFiles in place, so the adapter keeps the same list
        	   // object. The marker is added back unless exactly two entries came back.
        	   Bundle bundle = data.getExtras();
        	   photoFiles.clear();
        	   photoFiles.addAll(bundle.getStringArrayList("photo_files"));
        	   if(photoFiles.size()!=2){
        		   photoFiles.add("select");
        	   }
        	   mAdapter.notifyDataSetChanged();
		}
		}
	}
}
