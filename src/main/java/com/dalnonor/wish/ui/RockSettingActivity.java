/*
 * Lets the user set the rocking gender, the location switch and a list of tags, all kept by
 * UserManager, and saves changed tags when leaving with back. onCreate binds views first, then
 * loadSettings fills the gender label and location switch from stored values, shows cached tags or
 * asks the server for them, and always requests a page of hot tags. Server replies and listener
 * events are handled by separate callback and listener classes. Those classes reach this
 * activity's private views, lists and page number through the static helpers at the end. In this
 * class's own code, selectedTags keeps the same order as the tag views at the front of tagLayout,
 * with a plus view after them while fewer than maxTagCount tags are held.
 */
package com.dalnonor.wish.ui;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dalnonor.wish.android.R;
import com.dalnonor.wish.ui.widget.FlowLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.DialogUtils;
import unnamed.FlowLayoutParams;
import unnamed.GetTagsCallback;
import unnamed.HotTagClickListener;
import unnamed.HotTagsCallback;
import unnamed.LocationSwitchListener;
import unnamed.NetworkUtils;
import unnamed.PostTagsCallback;
import unnamed.SelectedTagClickListener;
import unnamed.TagTextWatcher;
import unnamed.UserManager;
import unnamed.ValidationUtils;

public class RockSettingActivity extends ActionBarActivity implements
		OnClickListener {

	private RelativeLayout genderLayout;
	private TextView genderText;
	private Dialog genderDialog;

	private CheckBox femaleCheckBox;
	private CheckBox maleCheckBox;
	private CheckBox anyCheckBox;

	private EditText tagEdit;
	private Button submitButton;
	private TextView changeTagButton;

	private FlowLayout tagLayout;
	private FlowLayout hotTagLayout;
	private ToggleButton locationSwitch;

	/**
	 * Tags the user has chosen, in display order; compared with the cached string in isTagsChanged
	 * and posted by saveTags.
	 */
	private List<String> selectedTags;
	/**
	 * Tags on the hot-tag page now shown, refilled on each showHotTags call.
	 */
	private List<String> hotTags;

	/**
	 * Page index sent with every hot-tag request; this class changes it only through
	 * setHotTagPage.
	 */
	private int hotTagPage = 0;
	/**
	 * Cap on selected tags, and also the index of the plus view once nine tags are held.
	 */
	private final int maxTagCount = 10;
	private UserManager settings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rock_setting);

		settings = UserManager.getInstance(getApplicationContext());

		// Views must be bound before loadSettings writes to them.
		bindViews();
		loadSettings();
	}

	private void loadSettings() {
		// Both lists exist before any tag view is built, since createHotTagView reads
		// selectedTags.
		hotTags = new ArrayList<>();
		selectedTags = new ArrayList<>();

		String gender = settings.getRockingGender();
		// A missing value is shown as any gender; a value matching none of the three tokens leaves
		// the label as laid out.
		if (gender == null || gender.equals("any")) {
			genderText.setText(getString(R.string.wish_setting_any_gender));
		} else if (gender.equals("male")) {
			genderText.setText(getString(R.string.wish_setting_male));
		} else if (gender.equals("female")) {
			genderText.setText(getString(R.string.wish_setting_female));
		}

		boolean useLocation = settings.useLocation();
		locationSwitch.setChecked(useLocation);
		if (useLocation) {
			locationSwitch.setBackgroundResource(R.drawable.icon_tongcheng_on);
		} else {
			locationSwitch.setBackgroundResource(R.drawable.icon_tongcheng_off);
		}
		// A null cache leads to a server request, while an empty string means the user has no tags
		// and only the plus view is shown.
		String tags = settings.getCacheTags();
		if (tags == null) {// 没有缓存的标签，从服务器加载
			loadTags();
		} else {
			showCachedTags(tags);
		}
		// Hot tags are requested whether or not cached tags were found.
		loadHotTags();
	}

	private void showCachedTags(String tags) {
		if (!tags.equals("")) {
			String[] _tags = tags.split(";");
			for (String tag : _tags) {
				TextView view = createSelectedTagView(tag);
				tagLayout.addView(view);
				selectedTags.add(tag);
			}

			// Cache "a;b" gives two tag views and then the plus view; ten or more cached tags get
			// no plus view.
			if (_tags.length < maxTagCount) {
				TextView view = createSelectedTagView(null);
				tagLayout.addView(view);
			}
		}

		if (tags.equals("")) {// 没有一个标签，显示加号
			TextView view = createSelectedTagView(null);
			tagLayout.addView(view);
		}
	}

	private void showHotTags(String _tags) {
		// Replaces the previous page: both the list and the views are cleared before refilling.
		String[] tags = _tags.split(";");
		hotTags.clear();
		hotTagLayout.removeAllViews();
		for (String tag : tags) {
			hotTags.add(tag);
			TextView view = createHotTagView(tag);
			hotTagLayout.addView(view);
		}
	}

	private void loadTags() {
		// With no connection nothing is requested and no message is shown.
		if (NetworkUtils.networkConnection(this)) {
			settings.getTags(new GetTagsCallback(this));
		}
	}

	private void loadHotTags() {
		if (NetworkUtils.networkConnection(this)) {
			settings.hotTags(hotTagPage, new HotTagsCallback(this));
		}
	}

	private OnClickListener hotTagClickListener = new HotTagClickListener(this);

	private void showGenderDialog(String genderStr) {
		// A new dialog and new checkbox views are made on every call; the three option branches in
		// onClick use these fields, so they work only after this method has run.
		genderDialog = new Dialog(this, R.style.WaitDialogStyle);
		View contentView = LayoutInflater.from(this).inflate(
				R.layout.dialog_rock_setting_gender, null);
		femaleCheckBox = (CheckBox) contentView
				.findViewById(R.id.rock_wish_setting_femalecheckbox);
		maleCheckBox = (CheckBox) contentView
				.findViewById(R.id.rock_wish_setting_malecheckbox);
		anyCheckBox = (CheckBox) contentView
				.findViewById(R.id.rock_wish_setting_buxiancheckbox);
		RelativeLayout femaleLayout = (RelativeLayout) contentView
				.findViewById(R.id.rock_wish_setting_femaleLayout);
		RelativeLayout maleLayout = (RelativeLayout) contentView
				.findViewById(R.id.rock_wish_setting_maleLayout);
		RelativeLayout buxianLayout = (RelativeLayout) contentView
				.findViewById(R.id.rock_wish_setting_buxianLayout);
		genderDialog.setCanceledOnTouchOutside(true);
		maleLayout.setOnClickListener(this);
		femaleLayout.setOnClickListener(this);
		buxianLayout.setOnClickListener(this);
		// The label text picks which box starts checked; text matching none of the three leaves
		// the boxes as inflated.
		if (genderStr.equals(getResources().getString(
				R.string.wish_setting_male))) {
			maleCheckBox.setChecked(true);
			femaleCheckBox.setChecked(false);
			anyCheckBox.setChecked(false);
		} else if (genderStr
				.endsWith(getResources().getString(R.string.wish_setting_female))) {
			femaleCheckBox.setChecked(true);
			maleCheckBox.setChecked(false);
			anyCheckBox.setChecked(false);
		} else if (genderStr
				.equals(getResources().getString(R.string.wish_rock_gender_buxian))) {
			femaleCheckBox.setChecked(false);
			maleCheckBox.setChecked(false);
			anyCheckBox.setChecked(true);
		}
		genderDialog.setContentView(contentView);
		genderDialog.show();
		DialogUtils.setDialogLayout(this, genderDialog, 50);
	}

	private void saveTags(List<String> tags) {
		if (NetworkUtils.networkConnection(this)) {
			// Posts only when connected and the list differs from the cache; otherwise nothing is
			// sent.
			if (isTagsChanged()) {
				settings.postTags(tags, new PostTagsCallback(this));
			}
		}
	}

	/**
	 *
	 * @return true:tags改变<br/>
	 *         false：tags未改变或selectedTags为null
	 */
	private boolean isTagsChanged() {
		// Order matters: cache "a;b" against selected [b, a] fails deepEquals and counts as
		// changed.
		boolean changed = false;
		if (selectedTags != null) {
			String tags = settings.getCacheTags();
			if (tags == null) {// 没有缓存的标签
				changed = true;
			} else {
				String[] _tags = tags.split(";");
				if (!Arrays.deepEquals(_tags, selectedTags.toArray())) {
					changed = true;
				}
			}
		}

		return changed;
	}

	private TextView createSelectedTagView(String tag) {
		TextView tagView = new TextView(this);
		// A null tag builds the plus view, which gets no view tag and no click listener.
		if (tag != null) {
			tagView.setText(tag);
			tagView.setTag(tag);
			tagView.setBackgroundResource(R.drawable.icon_biaoqian_unpress);
			tagView.setPadding(20, 10, 20, 10);
			tagView.setMinimumHeight(0);
			tagView.setGravity(Gravity.CENTER);
			tagView.setTextColor(Color.WHITE);
			tagView.setTextSize(16);
			FlowLayoutParams lp = new FlowLayoutParams(
					15,
					15);
			tagView.setLayoutParams(lp);
			tagView.setOnClickListener(selectedTagClickListener);
		} else
		{
			tagView.setBackgroundResource(R.drawable.icon_wish_rock_add_biaoqian);
			tagView.setPadding(20, 10, 20, 10);
			tagView.setMinimumHeight(0);
			tagView.setGravity(Gravity.CENTER);
			tagView.setTextColor(Color.WHITE);
			tagView.setTextSize(16);
			tagView.setText(R.string.rock_tag_new_tag);
			FlowLayoutParams lp = new FlowLayoutParams(
					15,
					15);
			tagView.setLayoutParams(lp);
		}
		return tagView;
	}

	private TextView createHotTagView(String tag) {
		TextView tagView = new TextView(this);
		tagView.setText(tag);
		tagView.setTag(tag);
		// Hot tags already chosen get the pressed background.
		if (selectedTags.contains(tag)) {
			tagView.setBackgroundResource(R.drawable.icon_biaoqian_press);
		} else
		{
			tagView.setBackgroundResource(R.drawable.icon_biaoqian_unpress);
		}
		tagView.setPadding(20, 10, 20, 10);
		tagView.setMinimumHeight(0);
		tagView.setGravity(Gravity.CENTER);
		tagView.setTextColor(Color.WHITE);
		tagView.setTextSize(16);
		FlowLayoutParams lp = new FlowLayoutParams(
				15,
				15);
		tagView.setLayoutParams(lp);
		tagView.setOnClickListener(hotTagClickListener);
		return tagView;
	}

	private OnClickListener selectedTagClickListener = new SelectedTagClickListener(this);

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.wish_rock_setting_gender_layout) {
			// The dialog's first check state comes from the label text, not from the stored
			// setting.
			showGenderDialog(genderText.getText().toString().trim());
		} else if (view.getId() == R.id.rock_wish_setting_femaleLayout) {
			maleCheckBox.setChecked(false);
			femaleCheckBox.setChecked(true);
			anyCheckBox.setChecked(false);
			genderText.setText(getResources().getString(
					R.string.wish_setting_female));
			genderDialog.dismiss();
			// Stored as the same token that loadSettings maps back to a label.
			settings.setRockingGender("female");
		} else if (view.getId() == R.id.rock_wish_setting_maleLayout) {
			maleCheckBox.setChecked(true);
			femaleCheckBox.setChecked(false);
			anyCheckBox.setChecked(false);
			genderText.setText(getResources().getString(
					R.string.wish_setting_male));
			genderDialog.dismiss();
			settings.setRockingGender("male");
		} else if (view.getId() == R.id.rock_wish_setting_buxianLayout) {
			maleCheckBox.setChecked(false);
			femaleCheckBox.setChecked(false);
			anyCheckBox.setChecked(true);
			genderText.setText(getResources().getString(
					R.string.wish_rock_gender_buxian));
			genderDialog.dismiss();
			settings.setRockingGender("any");
		} else if (view.getId() == R.id.wish_rock_setting_tieshang) {
			final String _tag = tagEdit.getText().toString().trim();
			if (ValidationUtils.isBiaoqian(_tag) && _tag != null
					&& !_tag.equals("")) {
				if (!selectedTags.contains(_tag)) {
					// With three tags the plus view sits at index 3, so the new view goes in at 3
					// and pushes it to 4. With nine tags the plus view at index 9 is removed and
					// the tenth tag appended, leaving no plus view.
					if (selectedTags.size() < maxTagCount)
					{
						TextView child = createSelectedTagView(_tag);
						if (selectedTags.size() == maxTagCount - 1) {
							tagLayout.removeViewAt(maxTagCount - 1);
							tagLayout.addView(child);
						} else
						{
							tagLayout.addView(child, selectedTags.size());
						}
						// Added after the view is placed, so the size checks above see the old
						// count.
						selectedTags.add(_tag);
					} else
					{
						Toast.makeText(
								this,
								getResources().getString(
										R.string.wish_rock_tip_biaoqian_yiman),
								Toast.LENGTH_LONG).show();
					}
					// The input is cleared when the tag was added or the list was full, but kept
					// when the tag was a duplicate.
					tagEdit.setText(null);
				} else
				{
					Toast.makeText(
							this,
							getResources().getString(
									R.string.wish_rock_tip_biaoqian_there),
							Toast.LENGTH_SHORT).show();
				}
			} else
			{
				Toast.makeText(
						this,
						getResources()
								.getString(R.string.wish_rock_tip_biaoqian),
						Toast.LENGTH_SHORT).show();
			}
		} else if (view.getId() == R.id.btn_change_biaoqian) {
			// Requests the page held in hotTagPage.
			loadHotTags();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event of a press saves and finishes; repeats from holding the key
		// are skipped, and every key event is reported as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			saveTags(selectedTags);
			finish();
		}
		return true;
	}

	private void bindViews() {
		genderLayout = (RelativeLayout) findViewById(R.id.wish_rock_setting_gender_layout);
		genderText = (TextView) findViewById(R.id.wish_rock_setting_gender_text);
		changeTagButton = (TextView) findViewById(R.id.btn_change_biaoqian);
		tagEdit = (EditText) findViewById(R.id.wish_rock_setting_biaoqian_edit);
		submitButton = (Button) findViewById(R.id.wish_rock_setting_tieshang);
		tagLayout = (FlowLayout) findViewById(R.id.wish_rock_setting_flowLayout);
		hotTagLayout = (FlowLayout) findViewById(R.id.wish_rock_setting_remen_flowLayout);
		locationSwitch = (ToggleButton) findViewById(R.id.wish_rock_setting_switch);

		genderLayout.setOnClickListener(this);
		// tagTextWatcher and the other listener fields are set by field initializers at
		// construction, so they exist by the time this runs.
		tagEdit.addTextChangedListener(tagTextWatcher);
		submitButton.setOnClickListener(this);
		changeTagButton.setOnClickListener(this);

		locationSwitch
				.setOnCheckedChangeListener(new LocationSwitchListener(this));
	}

	private TextWatcher tagTextWatcher = new TagTextWatcher(this);

	private int measureTagLength(CharSequence text) {
		float size = 0;
		for (int i = 0; i < text.length(); i += 1) {
			char c = text.charAt(i);
			// Characters 1 to 126 count as one unit and all others, including 0 and 127, count as
			// three; "ab" plus one CJK character measures 1 + 1 + 3 = 5.
			if (c > 0 && c < 127) {
				size += 1;
			} else
			{
				// 非ASCII字符计为3
				size += 3;
			}
		}

		// The sum only ever gains whole numbers, so rounding returns it unchanged.
		return Math.round(size);
	}

	// 以下供监听器类访问
	public static int measureLength(RockSettingActivity activity,
			CharSequence sequence) {
		return activity.measureTagLength(sequence);
	}

	public static EditText getTagEdit(RockSettingActivity activity) {
		return activity.tagEdit;
	}

	public static TextView newSelectedTagView(RockSettingActivity activity,
			String tag) {
		return activity.createSelectedTagView(tag);
	}

	public static void setHotTagPage(RockSettingActivity activity, int page) {
		activity.hotTagPage = page;
	}

	public static TextWatcher getTagTextWatcher(RockSettingActivity activity) {
		return activity.tagTextWatcher;
	}

	public static TextView newHotTagView(RockSettingActivity activity,
			String tag) {
		return activity.createHotTagView(tag);
	}

	/**
	 * Returns the activity's own list, so changes made by callers are what saveTags later posts.
	 */
	public static List getSelectedTags(RockSettingActivity activity) {
		return activity.selectedTags;
	}

	/**
	 * tags must not be null, since showCachedTags calls equals on it.
	 */
	public static void applyCachedTags(RockSettingActivity activity,
			String tags) {
		activity.showCachedTags(tags);
	}

	public static FlowLayout getTagLayout(RockSettingActivity activity) {
		return activity.tagLayout;
	}

	/**
	 * Clears the current hot-tag list and views before showing the new ones.
	 */
	public static void applyHotTags(RockSettingActivity activity, String tags) {
		activity.showHotTags(tags);
	}

	public static List getHotTags(RockSettingActivity activity) {
		return activity.hotTags;
	}

	public static FlowLayout getHotTagLayout(RockSettingActivity activity) {
		return activity.hotTagLayout;
	}

	public static ToggleButton getLocationSwitch(RockSettingActivity activity) {
		return activity.locationSwitch;
	}

	public static UserManager getSettings(RockSettingActivity activity) {
		return activity.settings;
	}

	public static int getHotTagPage(RockSettingActivity activity) {
		return activity.hotTagPage;
	}

}
