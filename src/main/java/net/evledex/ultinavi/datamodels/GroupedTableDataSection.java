/*
 * Models one titled section of a grouped settings-style table and turns it into Android views.
 * Items are added through the add methods, which build each item with this section as its owner
 * and append it in order. Item events come back through the On... methods, which pass them on to
 * the parent GroupedTableData with this section attached. addToContainer appends an optional
 * header TextView, a TableLayout filled by the items themselves, and an optional footer TextView
 * to the given LinearLayout. For radio-selection sections, mSelectedIndex holds the chosen row, is
 * refreshed from the parent before items are drawn, and setSelectedIndex syncs the items' checked
 * state.
 */
package net.evledex.ultinavi.datamodels;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.datamodels.GroupedTableData.GroupedTableDataItemKind;
import net.evledex.ultinavi.datamodels.GroupedTableData.GroupedTableDataSectionKind;

/*! @class GroupedTableDataSection
 @abstract Represents a section of items in a table
 */
public class GroupedTableDataSection {
	public  	CharSequence mTitle; //!< The title of the section
	public  	CharSequence mSubtitle; //!< The subtitle of the section
    public final ArrayList<GroupedTableDataItem>	mItemsList = new ArrayList<GroupedTableDataItem>(); //!< Array of items
    /**
     * Chooses behaviour: only GroupedTableDataSectionKindRadioSelection makes setSelectedIndex
     * update item check marks and makes addToContainer ask the parent for the selection.
     */
    public  	GroupedTableDataSectionKind mKind;
    public 		int mTitleTypefaceStyle = Typeface.NORMAL; //!< The title font style (standard default: normal)
    public 		int mTitleColor = Color.BLACK; //!< The title color (standard default: black)
    public 		int mSubtitleTypefaceStyle = Typeface.ITALIC; //!< The subtitle font style (standard default: italic)
    public 		int mSubtitleColor = Color.DKGRAY; //!< The subtitle color (standard default: dark gray)
    public GroupedTableData 	mParentData = null; //!< The parent {@link GroupedTableData}
    /**
     * -1 means no row selected; it is also the value indexOf yields for an item not in this
     * section.
     */
    public 		int mSelectedIndex = -1; // for radio selection sections
    public 		Object userData = null;
    public		int listViewHeaderIndex = -1;
    public		int listViewFooterIndex = -1;
    private boolean		mIsCascading = false;
    private boolean 	mIsFromCascade = false;
    private boolean		mPreventCollapsingWhenSelected = false;
    
    /**
     * Shared by all sections; the values here are only fallbacks until the static initializer
     * below replaces them.
     */
    static float fontSizeHeader = 10;
    static float fontSizeFooter = 10;
    static Context ctx;
    static DisplayMetrics resDisplayMetrics;
    
    static {
        // Runs once on first use of the class, so the application context must already exist.
        // getDimension returns pixels and setTextSize(float) expects sp, so the pixels are divided
        // by scaledDensity; for example, a 30px dimension at scaledDensity 2.0 gives 15.
        ctx = sbNaviApplication.getAppContext();
		Resources res = ctx.getResources();
		resDisplayMetrics = res.getDisplayMetrics();
		fontSizeHeader = res.getDimension(R.dimen.font_size_table_header) / resDisplayMetrics.scaledDensity;
		fontSizeFooter = res.getDimension(R.dimen.font_size_table_footer) / resDisplayMetrics.scaledDensity;
    }
    
    /**
     * The parent receives every forwarded event, so a null parent makes the On... methods throw
     * NullPointerException.
     */
    public GroupedTableDataSection(GroupedTableData theparent, CharSequence aTitle, CharSequence aSubtitle, GroupedTableDataSectionKind theKind) {
        super();
		mTitle = aTitle;
		mSubtitle = aSubtitle;
		mKind = theKind;
		mParentData = theparent;
    }
    
	public boolean isCascading() {
		return mIsCascading;
	}
	public void setIsCascading(boolean isCascading) {
		this.mIsCascading = isCascading;
	}
	
	public boolean isFromCascade() {
		return mIsFromCascade;
	}
	public void setIsFromCascade(boolean isFromCascade) {
		this.mIsFromCascade = isFromCascade;
	}
	public boolean preventCollapsingWhenSelected() {
		return mPreventCollapsingWhenSelected;
	}
	
	public void setPreventCollapsingWhenSelected(boolean preventCollapsingWhenSelected) {
		mPreventCollapsingWhenSelected = preventCollapsingWhenSelected;
	}
    /**
     * Leaves mParentData null, so a parent must be assigned before any event is forwarded or a
     * radio section is added to a container.
     */
    public GroupedTableDataSection() {
        super();
        mTitle = null;
        mSubtitle = null;
        mKind = null;
    }
     
	/**
	 * Each item callback hands the event to the parent with this section in front, so the parent
	 * can tell which section the item belongs to.
	 */
	public void OnItemClick(GroupedTableDataItem sender) {
		mParentData.OnSectionItemClick(this, sender);
	}

	public void OnItemForTextFieldSetValue(GroupedTableDataItem sender) {
		mParentData.OnSectionForTextFieldSetValue(this,sender);
	}

	public void OnItemSliderValueChanged(GroupedTableDataItem sender) {
		mParentData.OnSectionSliderValueChanged(this,sender);
	}
	
	public void OnItemCheckedChanged(GroupedTableDataItem sender) {
		mParentData.OnSectionCheckedChanged(this,sender);
	}

	public void OnItemDelete(GroupedTableDataItem sender) {
		mParentData.OnSectionItemDelete(this,sender);
	}

	/**
	 * Goes to the same parent handler as OnItemCheckedChanged.
	 */
	public void OnCheckedChanged(GroupedTableDataItem sender) {
		mParentData.OnSectionCheckedChanged(this,sender);
	}

	public void OnRadioChanged(GroupedTableDataItem sender) {
		// The index is stored before the parent is told, so a parent calling getSelectedIndex
		// during the callback already sees the new row.
		mSelectedIndex = mItemsList.indexOf(sender);
		mParentData.OnSectionRadioChanged(this, sender, mSelectedIndex);
 	}
	
	public void OnCascadeChanged(GroupedTableDataItem sender) {
		// Passes the stored selection, not the position of sender.
		mParentData.OnCascadeChanged(this, sender, mSelectedIndex);
	}

	public int getSelectedIndex() {
		return mSelectedIndex; 
	}
	/**
	 * In a radio section exactly the matching row is checked; for instance, index 2 with four
	 * items checks item 2 and unchecks 0, 1 and 3, while -1 or an out-of-range index unchecks all.
	 * Other kinds only store the value.
	 */
	public void setSelectedIndex(int selIndex) {
		mSelectedIndex = selIndex; 
		
		if (mKind == GroupedTableDataSectionKind.GroupedTableDataSectionKindRadioSelection) {
			int i =0;
			for (GroupedTableDataItem item : mItemsList) {
				item.setChecked(i==mSelectedIndex);
				i++;
			}
		}
	}

	public void empty() {
		mItemsList.clear();
	}
	
	public int count() {
		return mItemsList.size();
	}
	
	public GroupedTableDataItem itemAt(int index) {
		// Out-of-range indexes return null instead of throwing.
		if ((index >= 0) && (index < mItemsList.size()))
			return mItemsList.get(index);
			
		return null;
	}

	
	/**
	 * A resource id of zero or below gives a null text rather than a string lookup.
	 */
	public GroupedTableDataItem addSimpeItem(int nameid, int descid, int imageIndex, Boolean showDisclosureSign) {
		return addSimpeItem(
				(nameid > 0) ? sbNaviApplication.getAppContext().getString(nameid) : null,
				(descid > 0) ? sbNaviApplication.getAppContext().getString(descid) : null, 
				imageIndex, showDisclosureSign);
	}

	/**
	 * The new item is appended at the end and returned so the caller can configure it further.
	 */
	public GroupedTableDataItem addSimpeItem(CharSequence name, CharSequence description, int imageIndex, Boolean showDisclosureSign) {
		GroupedTableDataItem item = new GroupedTableDataItem(this, name, description, imageIndex, showDisclosureSign, GroupedTableDataItemKind.GroupedTableDataItemKindSimple);
		mItemsList.add(item);
	    return item;
	}
	
	public GroupedTableDataItem addToggleItem(int nameid, int descid, int imageIndex) {
		return addToggleItem(
				(nameid > 0) ? sbNaviApplication.getAppContext().getString(nameid) : null,
				(descid > 0) ? sbNaviApplication.getAppContext().getString(descid) : null, 
				imageIndex);
	}

	public GroupedTableDataItem addToggleItem(CharSequence name, CharSequence description, int imageIndex) {
		GroupedTableDataItem item = new GroupedTableDataItem(this, name, description, imageIndex, false, GroupedTableDataItemKind.GroupedTableDataItemKindToggle);
		mItemsList.add(item);
	    return item;
	}
	
	public GroupedTableDataItem addOnOffItem(CharSequence name, CharSequence description, int imageIndex) {
		GroupedTableDataItem item = new GroupedTableDataItem(this, name, description, imageIndex, false, GroupedTableDataItemKind.GroupedTableDataItemKindOnOffButton);
		mItemsList.add(item);
	    return item;
	}

	public GroupedTableDataItem addTextField(int nameid, int descid, int imageIndex) {
		return addTextField(
				(nameid > 0) ? sbNaviApplication.getAppContext().getString(nameid) : null,
				(descid > 0) ? sbNaviApplication.getAppContext().getString(descid) : null, 
				imageIndex);
	}
	
	public GroupedTableDataItem addTextField(CharSequence name, CharSequence description, int imageIndex) {
		GroupedTableDataItem item = new GroupedTableDataItem(this, name, description, imageIndex, false, GroupedTableDataItemKind.GroupedTableDataItemKindTextField);
		mItemsList.add(item);
	    return item;
	}

	public GroupedTableDataItem addRadioSelection(CharSequence name, CharSequence description, int imageIndex) {
		GroupedTableDataItem item = new GroupedTableDataItem(this, name, description, imageIndex, false, GroupedTableDataItemKind.GroupedTableDataItemKindRadioSelection);
		mItemsList.add(item);
	    return item;
	}

	public GroupedTableDataItem addSlider(CharSequence name, CharSequence description, int imageIndex) {
		GroupedTableDataItem item = new GroupedTableDataItem(this, name, description, imageIndex, false, GroupedTableDataItemKind.GroupedTableDataItemKindSlider);
		mItemsList.add(item);
	    return item;
	}

	/**
	 * Builds the title label from the title fields and the shared header size, filling the width
	 * with a transparent background.
	 */
	private void addHeader(LinearLayout layout, Context context) {
		MarginLayoutParams mlp;
		TextView tv = new TextView(context);
		tv.setText(mTitle);
		tv.setTextColor(mTitleColor);
		tv.setTypeface(null, mTitleTypefaceStyle);
		tv.setTextSize(fontSizeHeader);
		tv.setId((int)System.currentTimeMillis());

		LayoutParams params = (LayoutParams) tv.getLayoutParams();
        if (params == null) {
            params = new LayoutParams (LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        } else {
            params.width = LayoutParams.FILL_PARENT;
            params.height = LayoutParams.WRAP_CONTENT;
        }
        
		// LinearLayout.LayoutParams extends MarginLayoutParams, so this cast lets the margins be
		// set directly; the values are raw pixels.
		mlp = (MarginLayoutParams)params;
		mlp.leftMargin = 10;
		mlp.rightMargin = 10;
		mlp.topMargin = 20;
		tv.setLayoutParams(mlp);
		tv.setBackgroundColor(0x00FFFFFF);

		layout.getChildCount();
    	layout.addView(tv);
		layout.getChildCount();
	}
 
	/**
	 * Builds the subtitle label in dark gray at the shared footer size, centred in both
	 * directions.
	 */
	private void addFooter(LinearLayout layout, Context context) {
		MarginLayoutParams mlp;
		TextView tv = new TextView(context);
		tv.setText(mSubtitle);
		tv.setTextColor(Color.DKGRAY);
		tv.setTextSize(fontSizeFooter);
		tv.setId((int)System.currentTimeMillis());

		LayoutParams params = (LayoutParams) tv.getLayoutParams();
        if (params == null) {
            params = new LayoutParams (LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        } else {
            params.width = LayoutParams.FILL_PARENT;
            params.height = LayoutParams.WRAP_CONTENT;
        }
        
		mlp = (MarginLayoutParams)params;
		mlp.setMargins(10, 5, 10, 10);
		tv.setLayoutParams(mlp);
		tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		tv.setBackgroundColor(0x00FFFFFF);

		layout.getChildCount();
    	layout.addView(tv);
		layout.getChildCount();
	}
	
    /**
     * Counts the rows plus one for each present title and subtitle; for example, three items with
     * a title and no subtitle give 4.
     */
    public int getCount() {
    	int count = mItemsList.size(); 
    	if (mTitle != null) count += 1;
    	if (mSubtitle != null) count += 1;
    	return count;
    }

	/**
	 * Views are appended in the order header, table, footer, which is also their on-screen order
	 * within the container.
	 */
	public void addToContainer(LinearLayout theContainer, Context context) {
		
		if( mTitle != null)
			addHeader(theContainer, context);

	  	TableLayout tl = new TableLayout(context);
		tl.setBackgroundColor(0x00FFFFFF);
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		tl.setLayoutParams(params);
		tl.setGravity(Gravity.TOP);
    	
    	// The selection is read back from the parent before the items are built, so it reflects
    	// the parent's current value.
    	if (mKind == GroupedTableDataSectionKind.GroupedTableDataSectionKindRadioSelection)
    		mSelectedIndex = mParentData.OnGetValueForRadioSelection(this);

    	int index = 0;
    	for (GroupedTableDataItem item : mItemsList) {
    		// Positions are 1-based and paired with the total; three items are added as (1,3),
    		// (2,3) and (3,3).
    		index += 1;
    		item.addToContainer(tl, context,index,mItemsList.size());
    	}
    	theContainer.addView(tl);
    	
    	if( mSubtitle != null)
    		addFooter(theContainer, context);
	}
}
