/*
 * Models one row of a grouped table: its display settings, its checked, text and integer values,
 * and an optional cascaded section that the owning GroupedTableData follows when the first section
 * is cascading. addToContainer builds a SettingsRowLayout, adds it to a TableLayout and keeps it.
 * After that, the setters that touch the row push their new values to it as well as storing them.
 * The row reports clicks, check changes and deletes back to this item, which hands them to its
 * parent section. The notifyParent methods pass value changes up the same way, and the slider
 * methods translate between the stored integer value and slider positions.
 */
package net.evledex.ultinavi.datamodels;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.TableLayout;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.datamodels.GroupedTableData.GroupedTableDataItemKind;
import net.evledex.ultinavi.datamodels.GroupedTableData.GroupedTableDataSectionKind;
import net.evledex.ultinavi.layout.OnSettingsRowEventListener;
import net.evledex.ultinavi.layout.SettingsRowLayout;

public class GroupedTableDataItem implements OnSettingsRowEventListener {
	public CharSequence					mTitle;
	public int							mTitleColor;
	public int							mTypeface;
	public int							mGravity;
	public CharSequence					mSubtitle;
	public int							mSubtitleColor;
	public int							mSubTypeface;
	public int							mPaddingTop;
	public int							mPaddingBottom;
	public int							mTextMaxLines;
	public Boolean						mTextSingleLine;
	public Boolean						mShowRightArrow;
	public Boolean						mSubtitleOnTheLeft = false;

	public String						mOnOffItemOnText = null;
	public String						mOnOffItemOffText = null;
	
	public int							mFeatureImageId;
	public int							mRightButtonImageId = 0;
	/**
	 * For radio items, addToContainer overwrites this from the parent section's selected index.
	 */
	public Boolean						mChecked = false;
	public Boolean						mCanDelete;
	public Boolean						mKeepSelection;
	public Boolean						mCanBeChecked;
	public Boolean						mCanBeCheckedByRow;
	public Boolean						mCanMove;
	public Boolean						mCanEdit;
	public Boolean						mCanBeClicked = true;
	
	public GroupedTableDataItemKind		mKind = GroupedTableData.GroupedTableDataItemKind.GroupedTableDataItemKindSimple;
	public Object						userData = null;

	private String						mTextValue = null;
	/**
	 * For survey sliders, -1 means unanswered and 0 means the don't-know/not-answered choice.
	 */
	private int							mIntValue = -1;
	
	/**
	 * Set to true by the constructor; in this mode the slider positions are shifted relative to
	 * the stored value so that -1 and 0 get their own positions.
	 */
	public	Boolean						mSliderIsForSurveys;
	public	int							mSliderMaxValue;
	public	int							mSliderOffsetValue;
	public  String						mSliderPreText;
	public  String						mSliderPostText;
	/**
	 * When true in survey mode, the don't-know/not-answered position is dropped from the slider.
	 */
	public Boolean						mSuppressDKNA;
	
	public Object						tag = null;
	
	private GroupedTableDataSection		mParentSection;
	private GroupedTableDataSection		mCascadedSection;

	public EditText						textEdit;
	
	public int							listViewIndex = -1;
	public int							rowIndex = -1;
	
	public int							rightImageRes = R.drawable.right_arrow_grey;
	
	private boolean mRightButtonCanBeClicked = false;
	
	/**
	 * Holds the row built by the last addToContainer call and stays null until then; row events
	 * are acted on only when they come from this row.
	 */
	private SettingsRowLayout 			mTableRow = null;
	
	
	public GroupedTableDataSection cascadedSection() { return mCascadedSection; }
	public GroupedTableDataSection parentSection() { return mParentSection; }
	
	public boolean rightButtonCanBeClicked() {
		return mRightButtonCanBeClicked;
	}
	public void setRightButtonCanBeClicked(boolean newValue) {
		this.mRightButtonCanBeClicked = newValue;
	}
	
	public Boolean CanBeChecked() { return mCanBeChecked; }
	public void setCanBeChecked(Boolean value) { mCanBeChecked = value; }

	public Boolean CanBeCheckedByRow() { return mCanBeCheckedByRow; }
	public void setCanBeCheckedByRow(Boolean value) { mCanBeCheckedByRow = value; }

	public Boolean CanEdit() { return mCanEdit; }
	public void setCanEdit(Boolean value) { mCanEdit = value; }

	public Boolean CanMove() { return mCanMove; }
	public void setCanMove(Boolean value) { mCanMove = value; }

	public Boolean KeepSelection() { return mKeepSelection; }
	public void setKeepSelection(Boolean keepSelection) { 
		if (mKeepSelection != keepSelection) {
			mKeepSelection = keepSelection;
		}		
	}
	
	public Boolean CanDelete() { return mCanDelete; }
	public void setCanDelete(Boolean canDelete) { 
		if (mCanDelete != canDelete) {
			mCanDelete = canDelete;
			if (mTableRow != null) {
				mTableRow.setCanDelete(canDelete);
			}
		}
	}
	
	public Boolean getChecked() { return mChecked; }
	/**
	 * The row is updated only when the value changes, and only once addToContainer has attached
	 * one; before that the value is just stored and applied when the row is built.
	 */
	public void setChecked(Boolean checked) { 
		if (mChecked != checked) {
			mChecked = checked;
			if (mTableRow != null) {
				mTableRow.setChecked(checked);
			}
		}
	}
	
	public int getIntValue() { return mIntValue; }
	public void setIntValue(int value) {
		mIntValue = value;
	}
	
	/**
	 * getTextValue returns only what was last stored, so text typed into the EditText is seen only
	 * after this copies it; without an EditText the stored value is kept.
	 */
	public void retrieveTextValue() {
		if (textEdit != null) {
			mTextValue = textEdit.getText().toString();
		}
	}
	public String getTextValue() { return mTextValue; }
	public void setTextValue(String text) {
		mTextValue = text;
	}
	
	/**
	 * In survey mode an extra position is added for the don't-know/not-answered value unless it is
	 * suppressed. With the default maximum of 5 this gives 6; non-survey or suppressed sliders
	 * return 5.
	 */
	public int getSliderMaxValue() {
		int maxValue = mSliderMaxValue;
		if (mSliderIsForSurveys && (!mSuppressDKNA)) {
			maxValue ++;
		}
		return maxValue;
	}
	public int getSliderOffsetValue() { return mSliderOffsetValue; }
	/**
	 * Survey mode shifts the stored value up by one, so unanswered -1 lands on position 0, 0
	 * becomes 1, and 3 becomes 4. With DKNA suppressed, positions above 1 move back down, so 3
	 * stays 3 and both 0 and 1 map to position 1. Non-survey values pass through unchanged.
	 */
	public int getSliderValue() { 
		int slider = getIntValue(); 
		if (mSliderIsForSurveys) {
			slider ++;
			if (mSuppressDKNA) {
				if (slider > 1) {
					slider --;
				}
			}
		}
		return slider;
	}
	
	/**
	 * Reverses getSliderValue: position 0 stores -1 and position 4 stores 3. With DKNA suppressed,
	 * every position from 1 up is stored as itself, so 0 is never produced, while position 0 still
	 * stores -1.
	 */
	public void setIntValueFromSliderValue(int slider) {
		if (mSliderIsForSurveys) {
			slider --;
			if (mSuppressDKNA) {
				if (slider >= 0) {
					slider ++;
				}
			}
		}
		setIntValue(slider);
	}
	
	/**
	 * For survey sliders, -1 shows "...", 0 shows the owning data's dontKnowNotAnswer text (null
	 * if that was never set), and any other value shows the number. Otherwise the pre and post
	 * texts wrap the value, with null treated as empty; for example, post text " km" and value 12
	 * give "12 km".
	 */
	public String getSliderLabel() {
		String sliderLabel = null;
		
		int value = getIntValue();
		if (mSliderIsForSurveys) {
			if (value == -1) {
				sliderLabel = "...";
			} else if (value == 0) {
				sliderLabel = mParentSection.mParentData.dontKnowNotAnswer;
			} else {
				sliderLabel = String.format("%d", value);
			}
		} else {
			sliderLabel = String.format("%s%d%s", 
					(mSliderPreText == null ? "" : mSliderPreText),
					value,
					(mSliderPostText == null ? "" : mSliderPostText)
					);
		}
		
		return sliderLabel;
	}
	
	/**
	 * Sets defaults first: not deletable, editable, movable, black normal text, at most four lines
	 * on a single line, and a survey slider with maximum 5. The arguments are applied afterwards,
	 * and the item is not added to parentSection's item list here.
	 */
	public GroupedTableDataItem(GroupedTableDataSection parentSection, 
								CharSequence title, CharSequence subtitle, 
								int featureImage, Boolean showRightArrow, 
								GroupedTableDataItemKind kind) 
	{
		int defaultPadding = 0;
		
		this.mCanDelete = false;
		this.mKeepSelection = false;
		this.mCanBeChecked = false;
		this.mCanBeCheckedByRow = false;
		this.mCanEdit = true;
		this.mCanMove = true;
		this.mCanBeClicked = true;
		this.mTableRow = null;
		this.mParentSection = null;
		this.mCascadedSection = null;
		
		this.mTitleColor = Color.BLACK;
		this.mTypeface = Typeface.NORMAL;
		this.mGravity = Gravity.LEFT;
		
		this.mSubtitleColor = Color.BLACK;
		this.mSubTypeface = Typeface.NORMAL;
		
		this.mPaddingTop = defaultPadding;
		this.mPaddingBottom = defaultPadding;
		
		this.mTextMaxLines = 4;
		this.mTextSingleLine = true;
		
		this.mSuppressDKNA = false;
		this.mSliderIsForSurveys = true;
		this.mSliderMaxValue = 5;
		this.mSliderOffsetValue = 0;
		this.mSliderPreText = null;
		this.mSliderPostText = null;
		
		this.tag = null;
		this.textEdit = null;
		this.userData = null;
		
		this.mTitle = title;
		this.mSubtitle = subtitle;
		this.mFeatureImageId = featureImage;
		this.mKind = kind;
		this.mShowRightArrow = showRightArrow;
		
		this.mParentSection = parentSection;

		this.rightImageRes = R.drawable.right_arrow_grey;
		
	}

	/**
	 * Creates a section owned by the same GroupedTableData as the parent section, flags it as
	 * coming from a cascade, and replaces any earlier cascaded section. The parent section must
	 * already be set.
	 */
	public GroupedTableDataSection addCascadedSection(String footer, String optionName, GroupedTableDataSectionKind sectionKind) {
		mCascadedSection = new GroupedTableDataSection(mParentSection.mParentData, footer, optionName, sectionKind);
		mCascadedSection.setIsFromCascade(true);
		return mCascadedSection;
	}
	
	public void setTitle(CharSequence title) {
		this.mTitle = title;
		if (mTableRow != null){
			mTableRow.setTitle(title);
		}
	}
	
	public void setSubtitle(CharSequence subtitle) {
		this.mSubtitle = subtitle;
		if (mTableRow != null){
			mTableRow.setSubtitle(subtitle);
		}
	}

	public void setTitleColor(int newColor) {
		this.mTitleColor = newColor;
		if (mTableRow != null){
			mTableRow.setTitleColor(newColor);
		}
	}
	
	public void setFeatureImageId(int imageId) {
		this.mFeatureImageId = imageId;
		if (mTableRow != null){
			mTableRow.setFeatureImage(imageId);
		}
	}
	
	public void setRightButtonImageResource(int iconId) {
		this.mRightButtonImageId = iconId;
		if (mTableRow != null){
			mTableRow.setRightButtonImageResource(iconId);
		}
	}
	
	/**
	 * Unlike the other setters, this changes only an attached row. mShowRightArrow keeps its
	 * value, so a row built later by addToContainer uses the constructor's setting.
	 */
	public void setShowDetailButton(Boolean showRightArrow) {
		if (mTableRow != null){
			mTableRow.setShowDetailButton(showRightArrow);
		}
	}
	
	/**
	 * rowCounter is 1-based within the section, and totalRows is the section's row count. With
	 * three rows, row 1 gets the first background and a top margin of 10, row 2 gets the middle
	 * background, and row 3 gets the last background; a single row gets the only background.
	 * Calling this again builds a new row and replaces mTableRow, so events from the earlier row
	 * are then ignored.
	 */
	public void addToContainer(TableLayout container, Context context, int rowCounter, int totalRows) {
		SettingsRowLayout row = new SettingsRowLayout(context);

		// Retrieve settings from data source
		row.setTitle(mTitle);
		row.setTitleColor(mTitleColor);
		row.setSubtitle(mSubtitle);
		row.setFeatureImage(mFeatureImageId);
		row.setShowDetailButton(mShowRightArrow);
		row.setCanDelete(mCanDelete);
		if (mRightButtonImageId > 0) {
			row.setRightButtonImageResource(mRightButtonImageId);
		}
		
		if (mKind == GroupedTableData.GroupedTableDataItemKind.GroupedTableDataItemKindToggle) {
			row.setIsToggleRow(true);
			row.setChecked(mChecked);
		} else if (mKind == GroupedTableData.GroupedTableDataItemKind.GroupedTableDataItemKindRadioSelection) {
			// Radio items take their checked state from the parent's selected index, compared
			// against the 0-based position rowCounter-1, so whatever mChecked held before is
			// overwritten.
			row.setIsToggleRow(true);
			int selectedIndex = mParentSection.getSelectedIndex(); 
			mChecked = ((rowCounter-1) == selectedIndex);
			row.setChecked(mChecked);
		}
		
		TableLayout.LayoutParams params = new TableLayout.LayoutParams(
				TableLayout.LayoutParams.FILL_PARENT,
				TableLayout.LayoutParams.WRAP_CONTENT);
		if (mParentSection.mParentData.mShowGroups) {
			params.setMargins(10, 0, 10, 0);
			if (rowCounter == 1) {
				params.setMargins(10, 10, 10, 0);
			}
		}
		row.setLayoutParams(params);

		// Set row background
		if (mParentSection.mParentData.mShowGroups) {
			if (totalRows == 1) {
				row.setRowBackgroundResource(R.drawable.settings_row_only_selector);
			} else if (rowCounter == 1) {
				row.setRowBackgroundResource(R.drawable.settings_row_first_selector);
			} else if (rowCounter == totalRows) {
				row.setRowBackgroundResource(R.drawable.settings_row_last_selector);
			} else {
				row.setRowBackgroundResource(R.drawable.settings_row_middle_selector);
			}
		} else {
			row.setRowBackgroundResource(R.drawable.settings_row_middle_selector);
		}
		
		// Attach event listener for interesting events
		row.addEventListener(this);
		
		// Finally, add the new row as the last content in the layout
		container.addView(row);
		
		// Stored only after the row is added, so setters called earlier touch no row; from here on
		// they update this row.
		mTableRow = row;
	}
	
	/**
	 * The parent section's kind, not this item's kind, decides radio behaviour. In a radio section
	 * this item is forced on and all siblings off before the section is told, so a checked radio
	 * row cannot be unchecked: if the row reported false, setChecked(true) pushes true back to it.
	 * In other sections, the state read from the row is passed on unchanged.
	 */
	public void OnSettingsRowCheckChanged(SettingsRowLayout row) {
		if (this.mTableRow == row) {
			mChecked = row.Checked();
			if (mParentSection.mKind == GroupedTableDataSectionKind.GroupedTableDataSectionKindRadioSelection) {
				setChecked(true);
				for (GroupedTableDataItem item : mParentSection.mItemsList) {
					if (item != this) {
						item.setChecked(false);
					}
				}
				mParentSection.OnRadioChanged(this);
			} else {
				mParentSection.OnCheckedChanged(this);
			}
		}
	}
	
	public void OnSettingsRowClick(SettingsRowLayout row) {
		if (this.mTableRow == row) {
			mParentSection.OnItemClick(this);
		}
	}

	public void OnSettingsRowDelete(SettingsRowLayout row) {
		if (this.mTableRow == row) {
			mParentSection.OnItemDelete(this);
		}
	}

	/**
	 * This class does not call these notifyParent methods itself; each one forwards the item to
	 * the matching parent-section handler.
	 */
	public void notifyParentForTextFieldSetValue() {
		mParentSection.OnItemForTextFieldSetValue(this);
	}
	
	public void notifyParentSliderValueChanged() {
		mParentSection.OnItemSliderValueChanged(this);
	}

	public void notifyParentCheckedChanged() {
		mParentSection.OnItemCheckedChanged(this);
	}
}
