/*
 * Lets the user draw over a square background image whose path arrives in the "pass_temp_img"
 * intent extra, then renders the canvas to a temporary JPEG and returns that path to the caller.
 * onCreate hides the action bar and calls initViews to bind buttons and listeners, then initData,
 * which sizes the canvas, picks a random start colour and enters pen mode. The pen, marker, brush
 * and eraser setters each reset the Paint taken from TuyaView and pass it a draw type and size;
 * switchDrawType picks among them. Listener classes elsewhere reach private state through the
 * static accessors at the end, and TuyaView reports each finished stroke to onDrawFinished, which
 * updates undo, redo and save.
 */
package com.dalnonor.wish.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.dalnonor.wish.android.R;
import com.dalnonor.wish.ui.widget.PaintSizeView;
import com.dalnonor.wish.ui.widget.TuyaView;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import unnamed.BgImageAdapter;
import unnamed.BgItemClickListener;
import unnamed.BgPopupDismissListener;
import unnamed.BitmapUtil;
import unnamed.ColorItemClickListener;
import unnamed.ColorPopupClickListener;
import unnamed.ColorPopupDismissListener;
import unnamed.DisplayUtil;
import unnamed.DrawListener;
import unnamed.PaintSizeChangeListener;
import unnamed.StyleAdapter;
import unnamed.StyleItemClickListener;
import unnamed.StylePopupClickListener;
import unnamed.TuyaTouchListener;

/**
 * Tuya mode.
 * 
 * 涂鸦模式
 * 
 */
@SuppressLint("NewApi")
public class TuyaActivity extends ActionBarActivity implements View.OnClickListener, DrawListener {

	/** 1:pen 2:marker 3:brush 4:eraser */
	private int drawType = 1;

	/**
	 * Canvas view; each mode setter takes its Paint with getmPaint, resets it and reconfigures it
	 * before drawing continues.
	 */
	private TuyaView tuyaView;
	/**
	 * Paint last fetched from tuyaView by a mode setter, exposed to listener classes through
	 * getPaint.
	 */
	private Paint paint;
	/**
	 * Resolved ARGB colour value, not a resource id; pen, marker and brush modes apply it, and
	 * ColorItemClickListener can replace it through setPaintColor.
	 */
	private int paintColor;
	/**
	 * Stroke width in pixels, first 6dp converted in initData; PaintSizeChangeListener can change
	 * it through setPaintSize, and the next mode switch applies it.
	 */
	private float paintSize;// default:6dp
	/**
	 * Screen size in pixels from initData; the width also sets both sides of the square canvas.
	 */
	private int screenWidth;
	private int screenHeight;

	private View editLayout;
	private ImageButton btnCancel;
	private ImageButton btnUndo;
	private ImageButton btnRedo;
	private ImageButton btnSave;
	private ImageButton btnTuya;
	private ImageButton btnBorder;

	private ImageButton btnPaintColor;
	private ImageButton btnPaintStyle;
	private ImageButton btnEraser;
	private PaintSizeView paintSizeView;
	/**
	 * True while the eraser is active; drawType keeps the last non-eraser type so turning the
	 * eraser off restores it.
	 */
	private boolean eraserOn = false;

	private SeekBar seekBar;

	private BgImageAdapter colorAdapter;
	private List<Integer> colorList;

	private List<Integer> styleList;

	private GridView bgGridView;

	/**
	 * Held in a field, unlike the colour and border popups, so other classes can reach it through
	 * getStylePopup.
	 */
	private PopupWindow stylePopup;

	/**
	 * Colour resource ids: initData resolves one with getColor for the start colour and also uses
	 * the same id as the colour button's image.
	 */
	private int[] colorIds = new int[] { R.color.tuya_paint_color_1,
			R.color.tuya_paint_color_2, R.color.tuya_paint_color_3,
			R.color.tuya_paint_color_4, R.color.tuya_paint_color_5,
			R.color.tuya_paint_color_6, R.color.tuya_paint_color_7,
			R.color.tuya_paint_color_8, R.color.tuya_paint_color_9,
			R.color.tuya_paint_color_10, R.color.tuya_paint_color_11,
			R.color.tuya_paint_color_12 };

	/**
	 * Background thumbnails that the border popup grid shows in this order.
	 */
	private int[] bgIds = new int[] { R.drawable.icon_tuya_bk_one,
			R.drawable.icon_tuya_bk_two, R.drawable.icon_tuya_bk_three,
			R.drawable.icon_tuya_bk_four, R.drawable.icon_tuya_bk_five,
			R.drawable.icon_tuya_bk_six, R.drawable.icon_tuya_bk_seven,
			R.drawable.icon_tuya_bk_eight, R.drawable.icon_tuya_bk_nine,
			R.drawable.icon_tuya_bk_ten };

	/**
	 * Stroke style icons that the style popup grid shows in this order.
	 */
	private int[] styleIds = new int[] { R.drawable.icon_tuya_huabi_putong,
			R.drawable.icon_tuya_huabi_yuan, R.drawable.icon_tuya_huabi_splat };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tuya);

		// initViews must come before initData, because initData reads tuyaView and btnPaintColor,
		// which initViews binds.
		getSupportActionBar().hide();
		this.initViews();
		this.initData();
	}

	/**
	 * init all views
	 * 
	 * 初始化控件实例
	 */
	private void initViews() {
		btnCancel = (ImageButton) findViewById(R.id.tuya_btn_quxiao);
		btnUndo = (ImageButton) findViewById(R.id.tuya_btn_chexiao);
		btnRedo = (ImageButton) findViewById(R.id.tuya_btn_xiangqian);
		btnSave = (ImageButton) findViewById(R.id.tuya_btn_save);
		btnTuya = (ImageButton) findViewById(R.id.tuya_btn_tuya);
		// The doodle tab starts selected, and the style button starts pressed because pen mode is
		// active.
		btnTuya.setImageResource(R.drawable.btn_tuya_press);
		btnBorder = (ImageButton) findViewById(R.id.tuya_btn_biankuang);
		btnPaintColor = (ImageButton) findViewById(R.id.tuya_btn_paint_color);
		btnPaintStyle = (ImageButton) findViewById(R.id.tuya_btn_paint_style);
		btnPaintStyle.setBackgroundResource(R.drawable.bg_tuya_press);
		btnEraser = (ImageButton) findViewById(R.id.tuya_btn_xiangpi);
		seekBar = (SeekBar) findViewById(R.id.tuya_paint_seekbar);
		tuyaView = (TuyaView) findViewById(R.id.view_tuya_huabu);
		paintSizeView = (PaintSizeView) findViewById(R.id.paint_size_view);
		editLayout = findViewById(R.id.tuya_bianjilayout);

		// Nothing is drawn yet, so undo, redo and save start disabled with their pressed-look
		// backgrounds until onDrawFinished changes them.
		btnUndo.setEnabled(false);
		btnRedo.setEnabled(false);
		btnSave.setEnabled(false);

		btnSave.setBackgroundResource(R.drawable.btn_tuya_save_press);
		btnRedo.setBackgroundResource(R.drawable.btn_tuya_xiangqian_press);
		btnUndo.setBackgroundResource(R.drawable.btn_tuya_chexiao_press);

		btnCancel.setOnClickListener(this);
		btnUndo.setOnClickListener(this);
		btnRedo.setOnClickListener(this);
		btnSave.setOnClickListener(this);
		btnTuya.setOnClickListener(this);
		btnBorder.setOnClickListener(this);
		btnPaintColor.setOnClickListener(this);
		btnPaintStyle.setOnClickListener(this);
		btnEraser.setOnClickListener(this);

		// Touches on the canvas go to TuyaTouchListener and seek bar moves go to
		// PaintSizeChangeListener; both get this activity so they can use the static accessors.
		tuyaView.setOnTouchListener(new TuyaTouchListener(this));
		seekBar.setOnSeekBarChangeListener(new PaintSizeChangeListener(this));
		tuyaView.setDrawListener(this);
	}

	private void initData() {
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		screenWidth = metric.widthPixels; // 屏幕宽度（像素）
		screenHeight = metric.heightPixels; // 屏幕高度（像素）

		// Makes the canvas a square whose side is the screen width; for example, a 1080x1920
		// screen gives a 1080x1080 canvas.
		ViewGroup.LayoutParams tuyaParams = tuyaView.getLayoutParams();
		tuyaParams.height = screenWidth;
		tuyaParams.width = screenWidth;
		tuyaView.setLayoutParams(tuyaParams);

		Random rand = new Random();
		// nextInt(12) returns 0 to 11, so any of the twelve colours can be the start colour.
		int colorIndex = rand.nextInt(colorIds.length);
		paintColor = getResources().getColor(colorIds[colorIndex]);
		// DisplayUtil converts 6dp to pixels; at density 3 this gives 18.
		paintSize = DisplayUtil.dip2px(this, 6);

		btnPaintColor.setImageResource(colorIds[colorIndex]);
		// set init drawType to pen
		setPenMode();

		// The background is read scaled to a screenWidth square; if the file is not found, the
		// stack trace is printed and the canvas gets no background.
		String imgPath = getIntent().getStringExtra("pass_temp_img");
		try {
			Bitmap bgBitmap = BitmapUtil.readBitmap(imgPath, screenWidth,
					screenWidth);
			tuyaView.setBgBitmap(bgBitmap);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * to start eraser mode
	 * 
	 * 橡皮模式
	 */
	private void setEraserMode() {
		// The eraser uses CLEAR transfer mode and sets no colour. It passes type 4 straight to the
		// view and leaves drawType unchanged, so the previous type can be restored.
		paint = tuyaView.getmPaint();
		// reset drops the previous mode's colour, style and transfer mode, so each setter starts
		// from default Paint settings.
		paint.reset();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setAlpha(128);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(paintSize);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		tuyaView.setmPaint(paint);
		tuyaView.setDrawingType(4);
		tuyaView.setDrawingSize(paintSize);
	}

	/**
	 * start paint pen
	 * 
	 * 钢笔模式
	 */
	private void setPenMode() {
		// Records type 1 in drawType, so a later eraser toggle or popup click returns to pen.
		drawType = 1;
		paint = tuyaView.getmPaint();
		paint.reset();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setColor(paintColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(paintSize);
		tuyaView.setDrawingType(drawType);
		tuyaView.setDrawingSize(paintSize);
	}

	/**
	 * start paint marker
	 * 
	 * 记号笔模式
	 */
	private void setMarkerMode() {
		// Marker mode sets no stroke style or stroke width on the Paint; only setDrawingSize
		// receives paintSize.
		drawType = 2;
		paint = tuyaView.getmPaint();
		paint.reset();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setColor(paintColor);
		tuyaView.setmPaint(paint);
		tuyaView.setDrawingType(drawType);
		tuyaView.setDrawingSize(paintSize);
	}

	/**
	 * start paint brush
	 * 
	 * 画笔模式
	 */
	private void setBrushMode() {
		// Brush mode sets a stroke width but keeps the default fill style, unlike pen.
		drawType = 3;
		paint = tuyaView.getmPaint();
		paint.reset();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setColor(paintColor);
		paint.setStrokeWidth(paintSize);
		tuyaView.setmPaint(paint);
		tuyaView.setDrawingType(drawType);
		tuyaView.setDrawingSize(paintSize);
	}

	@Override
	public void onClick(View v) {
		// Opening the colour popup turns the eraser off and reapplies the remembered drawType, so
		// the new colour takes effect in a drawing mode.
		if (v.getId() == R.id.tuya_btn_paint_color) {
			showColorPopup(editLayout);
			btnEraser.setBackgroundResource(R.drawable.bg_tuya_unpress);
			btnEraser.setImageResource(R.drawable.icon_xiangpi_unpress);
			btnPaintColor.setBackgroundResource(R.drawable.bg_tuya_press);
			btnPaintStyle.setBackgroundResource(R.drawable.bg_tuya_press);
			eraserOn = false;
			switchDrawType(drawType);
		} else if (v.getId() == R.id.tuya_btn_paint_style) {
			btnPaintStyle.setBackgroundResource(R.drawable.bg_tuya_press);
			showStylePopup(editLayout);
			btnEraser.setBackgroundResource(R.drawable.bg_tuya_unpress);
			btnEraser.setImageResource(R.drawable.icon_xiangpi_unpress);
			eraserOn = false;
			switchDrawType(drawType);
		} else if (v.getId() == R.id.tuya_btn_xiangpi) {
			// Toggle: the first press switches to the eraser (type 4), and the next press goes
			// back to drawType.
			if (!eraserOn) {
				btnEraser.setBackgroundResource(R.drawable.bg_tuya_press);
				btnEraser.setImageResource(R.drawable.icon_xiangpi_press);
				btnPaintStyle.setBackgroundResource(R.drawable.bg_tuya_unpress);
				switchDrawType(4);
			} else {
				btnEraser.setBackgroundResource(R.drawable.bg_tuya_unpress);
				btnEraser.setImageResource(R.drawable.icon_xiangpi_unpress);
				btnPaintStyle.setBackgroundResource(R.drawable.bg_tuya_press);
				switchDrawType(drawType);
			}
			// Flipped after the branch, so the test above reads the state from before the press.
			eraserOn = !eraserOn;
		} else if (v.getId() == R.id.tuya_btn_save) {
			// Saving only happens when something is drawn. It renders the view to a bitmap, writes
			// it to a temporary .jpg file and returns the path under the same "pass_temp_img" key
			// used for input.
			if (tuyaView.hasDrawed()) {
				Intent intent = new Intent(this, WishPublishActivity.class);
				Bitmap tuyaBitmap = BitmapUtil.loadBitmapFromView(tuyaView,
						true);
				String imgFileName = BitmapUtil.getTempPhotoFile("jpg")
						.getAbsolutePath();
				BitmapUtil.saveBitmap(tuyaBitmap, imgFileName);
				intent.putExtra("pass_temp_img", imgFileName);
				setResult(RESULT_OK, intent);
				finish();
			}
		} else if (v.getId() == R.id.tuya_btn_xiangqian) {
			// Redo and undo run only when the view reports something to redo or undo;
			// onDrawFinished keeps the buttons' enabled state in line with this.
			if (tuyaView.hasRedo()) {
				tuyaView.redo();
			}
		} else if (v.getId() == R.id.tuya_btn_chexiao) {
			if (tuyaView.hasDrawed()) {
				tuyaView.undo();
			}
		} else if (v.getId() == R.id.tuya_btn_quxiao) {
			// Cancel finishes without calling setResult.
			finish();
		} else if (v.getId() == R.id.tuya_btn_tuya) {

		} else if (v.getId() == R.id.tuya_btn_biankuang) {
			// Marks the border tab selected and the doodle tab unselected, then opens the
			// background picker above the function bar layout.
			btnBorder.setImageResource(R.drawable.btn_biankuang_press);
			btnTuya.setImageResource(R.drawable.btn_tuya_un_press);
			showBgPopup(findViewById(R.id.tuya_gongnenglayout));
		}
	}

	/**
	 * 切换画笔类型
	 * 
	 * @param drawType
	 */
	private void switchDrawType(int drawType) {
		// Codes: 1 pen, 2 marker, 3 brush, 4 eraser; any other value leaves the Paint unchanged.
		if (drawType == 1) {
			setPenMode();
		} else if (drawType == 2) {
			setMarkerMode();
		} else if (drawType == 3) {
			setBrushMode();
		} else if (drawType == 4) {
			setEraserMode();
		}
	}

	/**
	 * 显示样式的popwindow
	 */
	private void showStylePopup(View parent) {
		// Each call inflates a new popup and replaces the one held in stylePopup.
		LayoutInflater inflater = (LayoutInflater) TuyaActivity.this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popView = inflater
				.inflate(R.layout.pop_tuya_paint_style, null);
		stylePopup = new PopupWindow(popView);
		styleList = new ArrayList<Integer>();
		for (int i = 0; i < styleIds.length; i++) {
			styleList.add(styleIds[i]);
		}

		DisplayMetrics displayMetrics = new DisplayMetrics();
		TuyaActivity.this.getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);

		// 150dp wide, height wraps its content.
		int width = DisplayUtil.dip2px(TuyaActivity.this, 150);
		stylePopup.setHeight(android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		stylePopup.setWidth(width);
		stylePopup.setOutsideTouchable(false);
		stylePopup.setFocusable(true);
		stylePopup.setBackgroundDrawable(new BitmapDrawable());

		GridView gridView = (GridView) popView
				.findViewById(R.id.tuya_paint_style_gridview);
		StyleAdapter adapter = new StyleAdapter(TuyaActivity.this, styleList);
		gridView.setAdapter(adapter);
		popView.setOnClickListener(new StylePopupClickListener(this));
		gridView.setOnItemClickListener(new StyleItemClickListener(this));
		// NO_GRAVITY with getLocationOnScreen places the popup 64dp above the parent's top; for
		// example, top 1500 at density 3 gives y 1308.
		int[] location = new int[2];
		parent.getLocationOnScreen(location);

		// NO_GRAVITY makes x and y absolute screen coordinates, matching getLocationOnScreen.
		stylePopup.showAtLocation(parent, Gravity.NO_GRAVITY, location[0], location[1]
				- DisplayUtil.dip2px(TuyaActivity.this, 64));
	}

	/**
	 * 显示颜色的popwindow
	 */
	private void showColorPopup(View parent) {
		LayoutInflater inflater = (LayoutInflater) TuyaActivity.this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popView = inflater.inflate(
				R.layout.pop_tuya_color, null);
		PopupWindow colorPopup = new PopupWindow(popView);
		colorList = new ArrayList<Integer>();
		for (int i = 0; i < colorIds.length; i++) {
			colorList.add(colorIds[i]);
		}

		DisplayMetrics displayMetrics = new DisplayMetrics();
		TuyaActivity.this.getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);

		// 45dp tall. The x is the parent's left plus 10dp, and the y is the parent's top minus
		// this height, so the popup's bottom edge meets the parent's top.
		int height = DisplayUtil.dip2px(TuyaActivity.this, 45);
		colorPopup.setHeight(height);
		colorPopup
				.setWidth(android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		colorPopup.setOutsideTouchable(true);
		colorPopup.setFocusable(true);
		colorPopup.setBackgroundDrawable(new BitmapDrawable());

		GridView gridView = (GridView) popView
				.findViewById(R.id.tuya_color_gridview);
		colorAdapter = new BgImageAdapter(TuyaActivity.this, colorList);
		gridView.setAdapter(colorAdapter);
		popView.setOnClickListener(new ColorPopupClickListener(this,
				colorPopup));
		colorPopup.setOnDismissListener(new ColorPopupDismissListener(this));
		gridView.setOnItemClickListener(new ColorItemClickListener(this,
				colorPopup));
		// 设置popwindow显示位置
		int[] location = new int[2];
		parent.getLocationOnScreen(location);
		colorPopup.showAtLocation(parent, Gravity.NO_GRAVITY, location[0]
				+ DisplayUtil.dip2px(TuyaActivity.this, 10), location[1]
				- colorPopup.getHeight());
	}

	/**
	 * 显示边框的popwindow
	 */
	private void showBgPopup(View parent) {
		LayoutInflater inflater = (LayoutInflater) TuyaActivity.this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popView = inflater.inflate(
				R.layout.publish_bgchange_viewpager_item, null);
		// Declared final because BgItemClickListener gets this popup along with the activity.
		final PopupWindow popupWindow = new PopupWindow(popView);
		bgGridView = (GridView) popView
				.findViewById(R.id.changebg_viewpager_item_gridview);

		List<Integer> bgList = new ArrayList<Integer>();
		List<GridView> bgView = new ArrayList<GridView>();
		for (int i = 0; i < bgIds.length; i++) {
			bgList.add(bgIds[i]);
		}
		BgImageAdapter adapter = new BgImageAdapter(TuyaActivity.this, bgList);
		bgGridView.setAdapter(adapter);
		bgGridView.setBackgroundColor(getResources().getColor(
				R.color.wish_tuya_bg_color));
		bgGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		bgView.add(bgGridView);

		DisplayMetrics displayMetrics = new DisplayMetrics();
		TuyaActivity.this.getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);

		// Full screen width, height wraps the grid, placed 152dp above the parent's top.
		popupWindow
				.setHeight(android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow
				.setWidth(android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setOutsideTouchable(false);
		popupWindow.setFocusable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());

		bgGridView.setOnItemClickListener(new BgItemClickListener(this,
				popupWindow));
		popupWindow.setOnDismissListener(new BgPopupDismissListener(this));

		int[] location = new int[2];
		parent.getLocationOnScreen(location);

		popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, location[0], location[1]
				- DisplayUtil.dip2px(TuyaActivity.this, 152));
	}

	@Override
	public void onDrawFinished() {
		// hasDrawed controls undo and save together, and hasRedo controls redo; each branch sets
		// both the enabled state and the matching background.
		if (tuyaView.hasDrawed()) {
			btnUndo.setEnabled(true);
			btnSave.setEnabled(true);
			btnSave.setBackgroundResource(R.drawable.btn_tuya_save);
			btnUndo.setBackgroundResource(R.drawable.btn_tuya_chexiao_unpress);
		} else {
			btnUndo.setEnabled(false);
			btnSave.setEnabled(false);
			btnSave.setBackgroundResource(R.drawable.btn_tuya_save_press);
			btnUndo.setBackgroundResource(R.drawable.btn_tuya_chexiao_press);
		}
		if (tuyaView.hasRedo()) {
			btnRedo.setEnabled(true);
			btnRedo.setBackgroundResource(R.drawable.btn_tuya_xiangqian_unpress);
		} else {
			btnRedo.setBackgroundResource(R.drawable.btn_tuya_xiangqian_press);
			btnRedo.setEnabled(false);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes without setting a result, like cancel. The method returns true for every
		// key, so no key reaches the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
		}
		return true;
	}

	/**
	 * These static accessors let the listener classes read and change this activity's private
	 * fields and modes.
	 */
	public static PaintSizeView getPaintSizeView(TuyaActivity tuyaActivity) {
		return tuyaActivity.paintSizeView;
	}

	public static void setPaintSize(TuyaActivity tuyaActivity, float paintSize) {
		tuyaActivity.paintSize = paintSize;
	}

	public static int getScreenWidth(TuyaActivity tuyaActivity) {
		return tuyaActivity.screenWidth;
	}

	public static void setPaintColor(TuyaActivity tuyaActivity, int paintColor) {
		tuyaActivity.paintColor = paintColor;
	}

	public static TuyaView getTuyaView(TuyaActivity tuyaActivity) {
		return tuyaActivity.tuyaView;
	}

	public static int getScreenHeight(TuyaActivity tuyaActivity) {
		return tuyaActivity.screenHeight;
	}

	public static float getPaintSize(TuyaActivity tuyaActivity) {
		return tuyaActivity.paintSize;
	}

	public static int getPaintColorValue(TuyaActivity tuyaActivity) {
		return tuyaActivity.paintColor;
	}

	public static ImageButton getPaintColorButton(TuyaActivity tuyaActivity) {
		return tuyaActivity.btnPaintColor;
	}

	public static ImageButton getPaintStyleButton(TuyaActivity tuyaActivity) {
		return tuyaActivity.btnPaintStyle;
	}

	public static PopupWindow getStylePopup(TuyaActivity tuyaActivity) {
		return tuyaActivity.stylePopup;
	}

	public static Paint getPaint(TuyaActivity tuyaActivity) {
		return tuyaActivity.paint;
	}

	public static int[] getStyleIds(TuyaActivity tuyaActivity) {
		return tuyaActivity.styleIds;
	}

	public static int[] getColorIds(TuyaActivity tuyaActivity) {
		return tuyaActivity.colorIds;
	}

	public static ImageButton getTuyaButton(TuyaActivity tuyaActivity) {
		return tuyaActivity.btnTuya;
	}

	public static ImageButton getBorderButton(TuyaActivity tuyaActivity) {
		return tuyaActivity.btnBorder;
	}

	public static int[] getBgIds(TuyaActivity tuyaActivity) {
		return tuyaActivity.bgIds;
	}

	/**
	 * Each invoke method calls a mode setter that also records drawType, so a later eraser toggle
	 * returns to this mode.
	 */
	public static void invokeBrushMode(TuyaActivity tuyaActivity) {
		tuyaActivity.setBrushMode();
	}

	public static void invokeMarkerMode(TuyaActivity tuyaActivity) {
		tuyaActivity.setMarkerMode();
	}

	public static void invokePenMode(TuyaActivity tuyaActivity) {
		tuyaActivity.setPenMode();
	}

}
