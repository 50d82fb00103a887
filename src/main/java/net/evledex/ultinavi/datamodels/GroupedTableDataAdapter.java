/*
 * Flattens a GroupedTableData model of sections into one ListView sequence and binds each position
 * to an inflated row, header or footer view. mapDataSections builds dataMap as a list of header,
 * row and footer entries, and writes each entry's list index back into its section and item.
 * getView reads dataMap by position, picks a layout, and sets the text, backgrounds, a right-hand
 * check or arrow image and at most one inline editor (text field, slider or on/off toggle).
 * Listeners made in getView write user changes back into the items and call the data object's
 * callbacks. After any change that alters rows or visible sections, mapDataSections must run
 * before notifyDataSetChanged so positions stay in step; data.selectedListIndex is shared state
 * that the click and delete handlers write and getView reads.
 */
package net.evledex.ultinavi.datamodels;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.datamodels.GroupedTableData.GroupedTableDataItemKind;
import net.evledex.ultinavi.datamodels.GroupedTableData.GroupedTableDataSectionKind;

// Adapter used by Grouped Table Data
public class GroupedTableDataAdapter extends BaseAdapter implements View.OnClickListener 
{
    
	/**
	 * Supplies the inflater service, is the owner of the delete confirmation dialog, and runs
	 * focus requests on the UI thread.
	 */
	private Activity activity;
    /**
     * One entry per ListView position in display order, so the list position is the index into
     * this list; only mapDataSections fills it.
     */
    private ArrayList<DataItemInfo> dataMap = new ArrayList<DataItemInfo>();
    
    /**
     * Created from this adapter's activity.
     */
    private LayoutInflater inflater= null;	
    
    public Resources res;
	
    private ListView mListView;
    
	private GroupedTableData data;
	
	/**
	 * Lets anonymous listener classes reach the adapter's notifyDataSetChanged, since inside them
	 * "this" is the listener.
	 */
	private GroupedTableDataAdapter self = this;

    /**
     * Header and Footer entries share the header layout in getView; only Row entries use the
     * settings row layout.
     */
    public enum DataItemType {
    	Header,
    	Footer,
    	Row,
    	
    };
    
    /**
     * section indexes the data's visible sections; row indexes that section's mItemsList and is -1
     * for header and footer entries.
     */
    public class DataItemInfo {
    	public DataItemType type;
    	public int section;
    	public int row;
    	
    	public DataItemInfo(DataItemType t, int section, int row) {
    		this.type = t;
    		this.section = section;
    		this.row = row;
    	}
    	
    };
    
    /*********** Constructor ***********/
    public GroupedTableDataAdapter(Activity a, GroupedTableData data, ListView lv, Resources resLocal) 
    {
        
    	/********** Copy parameters **********/
        activity = a;
        this.data = data;
        this.mListView = lv;
        
        this.res = resLocal;
        
        // dataMap is filled here, before the adapter is handed to a list, so the first getView
        // calls find their entries.
        mapDataSections();

        /*********** Layout inflator to call external xml layout () ***********/
        if (inflater==null) {
        	// getView uses this inflater for every view it cannot recycle.
        	inflater =  (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

    }
    
    /**
     * Returns null for an index outside the map, such as -1 or dataMap.size(), instead of
     * throwing.
     */
    public DataItemInfo getItemFromListViewIndex(int listViewIndex) {
    	if (listViewIndex >= 0 && listViewIndex < dataMap.size()) {
    		return dataMap.get(listViewIndex);
    	}
    	return null;
    }
    
    /**
     * Worked example: section 0 with a title, two items and a subtitle maps to positions 0 header,
     * 1 row 0, 2 row 1, 3 footer; a following section 1 with no title, one item and no subtitle
     * adds only position 4 as row 0. The list is cleared first, so calling again after a data
     * change rebuilds it completely.
     */
    public void mapDataSections() {
        dataMap.clear();
        // Sections at or past getNumOfSectionToView are left out, so they have no positions and
        // keep whatever indexes they last had.
        int visibleSections = data.getNumOfSectionToView();
        for (int i = 0; i < visibleSections; i++) {
        	GroupedTableDataSection section = this.data.getSectionAtIndex(i);
        	
        	// The radio selection is re-read from the data on every rebuild, so the radio check in getView shows the
        	// current choice.
        	if(section.mKind == GroupedTableDataSectionKind.GroupedTableDataSectionKindRadioSelection) {
        		section.mSelectedIndex = data.OnGetValueForRadioSelection(section);
        	}
        	
        	// A null title means no header entry, and -1 marks the section as having no header
        	// position.
        	if(section.mTitle != null) {
        		section.listViewHeaderIndex = dataMap.size();
        		dataMap.add(new DataItemInfo(DataItemType.Header, i, -1));
        	}
        	else {
        		section.listViewHeaderIndex = -1;
        	}
        	
        	int r = 0;
        	for( GroupedTableDataItem item : section.mItemsList ) {
        		// listViewIndex is the item's absolute list position; rowIndex is its place inside
        		// the section, matching the row stored in the entry.
        		item.listViewIndex = dataMap.size();
        		item.rowIndex = r;
        		dataMap.add(new DataItemInfo(DataItemType.Row, i, r));
        		r++;		
        	}
        	
            // A footer entry exists only when the section has a subtitle; otherwise -1 is stored.
            if(section.mSubtitle != null) {
        		section.listViewFooterIndex = dataMap.size();
        		dataMap.add(new DataItemInfo(DataItemType.Footer, i, -1));
            }
            else {
        		section.listViewFooterIndex = -1;
            }
        }    	
    }
    
    /********* Number of rows reported by the table data ************/
    public int getCount() {
        
        // Must equal dataMap.size(), because getView indexes dataMap directly by position; a
        // larger count throws when the list asks for the extra positions in getView.
        return data.getCount();
    }
    
    /********* The item of a row is its position *********/
    public Object getItem(int position) {        
        // Returns the boxed position rather than a model object; getItemFromListViewIndex gives
        // the mapped entry.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }
       
    /******** Define a ViewHolder for the data model for better performance ********/
    public static class ListItemViewHolder {
        public TextView textView_Title;
        public TextView textView_Subtitle;
        public TextView textView_Subtitle_Left;
        public ImageView imageFeature;
        public ImageView imageRightButton;
        public EditText textItem;
        public SeekBar sliderItem;
        public ToggleButton toggleItem;
        public LinearLayout tableHeader_wrapper;
        public FrameLayout tableRow_wrapper;
        public FrameLayout tableRow_container;
        public View contentView;
    }
    
    public void onClick(View v) 
    {
        // Only writes a verbose log line; row clicks are handled by the OnItemClickListener
        // instances attached in getView.
        Log.v("CustomAdapter", "=====Row button clicked=====");
    }
    
    /****** Depends upon data size called for each row , Create each ListView row *****/
    /* getView method is called for each item of ListView */
    public View getView(int position, View convertView, ViewGroup parent) 
    {
    	View view = convertView;
        ListItemViewHolder viewHolder;
        
        mListView.getSelectedItemPosition();
        mListView.getSelectedItem();
        
        if(position >= dataMap.size()) {
        	Log.i("asdf", String.format("%d", 123));
        }
        
        DataItemInfo dataItem = dataMap.get(position);
        GroupedTableDataSection section = data.getSectionAtIndex(dataItem.section);
        
        // Reuse depends on the exact class of convertView: FrameLayout for rows, LinearLayout for
        // header and footer entries. A null view or one of the other class is replaced by a fresh
        // inflation, so a header view is never bound as a row.
        Boolean canRecycleView = false;
        Boolean isItemRow = (dataItem.type == DataItemType.Row);
        if (convertView != null) {
        	if(isItemRow) {
            	if(convertView.getClass() == FrameLayout.class) canRecycleView = true;

        	}
        	else { // Header
            	if(convertView.getClass() == LinearLayout.class) canRecycleView = true;
        	}
        }
        
        if( canRecycleView ) // Recycled View
        {
            // The holder comes from the tag set when this view was first inflated below.
            viewHolder = (ListItemViewHolder) view.getTag();
        }
        else {
            // inflate the layout
        	viewHolder = new ListItemViewHolder();
        	
        	// Holds the convertView that was passed in, which at this point is null or a view that
        	// did not fit this entry.
        	viewHolder.contentView = convertView;
        	
        	if(isItemRow) {
	            // Inflated without a parent and not attached; the ListView attaches the returned
	            // view itself.
	            view = inflater.inflate(R.layout.layout_settingsrow, null, false);


	            viewHolder.tableRow_wrapper = (FrameLayout)view.findViewById(R.id.tableRow_wrapper); 
	            
	            viewHolder.tableRow_container = (FrameLayout)view.findViewById(R.id.tableRow_container); 

	            viewHolder.tableHeader_wrapper = null;
	            
	            viewHolder.imageFeature = (ImageView)view.findViewById(R.id.imageFeature); 

		        viewHolder.textView_Title = (TextView)view.findViewById(R.id.textView_Title);  
		        viewHolder.textView_Subtitle = (TextView)view.findViewById(R.id.textView_Subtitle);
		        viewHolder.textView_Subtitle_Left = (TextView)view.findViewById(R.id.textView_Subtitle_Left);
		        
		        viewHolder.imageRightButton = (ImageView)view.findViewById(R.id.imageRightButton); 

		        viewHolder.textItem = (EditText)view.findViewById(R.id.text_item); 
		        viewHolder.sliderItem = (SeekBar)view.findViewById(R.id.slider_item);	        
		        viewHolder.toggleItem = (ToggleButton)view.findViewById(R.id.toggle_item);

        	}
        	else { // Header
                view = inflater.inflate(R.layout.layout_header_row, null, false);

                viewHolder.tableRow_wrapper = null;
                
                viewHolder.tableRow_container = null;
                
                viewHolder.tableHeader_wrapper = (LinearLayout)view.findViewById(R.id.tableHeader_wrapper);

                viewHolder.imageFeature = null;
                
                viewHolder.textView_Title = (TextView)view.findViewById(R.id.header_text);
                
		        viewHolder.textView_Subtitle = null;
		        viewHolder.textView_Subtitle_Left = null;
		        
		        viewHolder.imageRightButton = null;

		        viewHolder.textItem = null; 
		        viewHolder.sliderItem = null;	        
		        viewHolder.toggleItem = null;
        	}
            
            // Recycled views get this holder back through getTag above.
            view.setTag(viewHolder);
        }
        
        // The flag enables or disables the root view; the text field and slider below also combine
        // it with the item's mCanEdit.
        Boolean enableViews = !data.getDisableUserInteraction();
        view.setEnabled(enableViews);
                    
        switch(dataItem.type) {
        case Header:

            // Setting Header   
        	
            viewHolder.textView_Title.setText(section.mTitle);
            viewHolder.textView_Title.setTextSize(GroupedTableDataSection.fontSizeHeader);
            // Padding is scaled by font density and truncated by the int cast: with scaledDensity
            // 2.0 this gives 20, 40, 20 and 0 pixels.
            viewHolder.textView_Title.setPadding(
            		(int)(10 * GroupedTableDataSection.resDisplayMetrics.scaledDensity), 
            		(int)(20 * GroupedTableDataSection.resDisplayMetrics.scaledDensity), 
            		(int)(10 * GroupedTableDataSection.resDisplayMetrics.scaledDensity), 
            		(int)(0 * GroupedTableDataSection.resDisplayMetrics.scaledDensity));

            viewHolder.textView_Title.setGravity(Gravity.LEFT);
            viewHolder.textView_Title.setTypeface(Typeface.create(viewHolder.textView_Title.getTypeface(), section.mTitleTypefaceStyle));
            viewHolder.textView_Title.setTextColor(section.mTitleColor);

            // With groups shown the wrapper is inset 10 scaled units on each side; otherwise it
            // runs edge to edge.
            if(data.mShowGroups) {
                viewHolder.tableHeader_wrapper.setPadding(
                		(int)(10 * GroupedTableDataSection.resDisplayMetrics.scaledDensity), 
                		(int)(0 * GroupedTableDataSection.resDisplayMetrics.scaledDensity), 
                		(int)(10 * GroupedTableDataSection.resDisplayMetrics.scaledDensity), 
                		(int)(0 * GroupedTableDataSection.resDisplayMetrics.scaledDensity));
            }
            else {
                viewHolder.tableHeader_wrapper.setPadding(0,0,0,0);
            }
            
            // A recycled view may still hold a row's listener, so it is cleared for a
            // non-clickable header.
            view.setOnClickListener(null);
        	break;
        	
        case Footer:
            // Setting Footer   
        	
            viewHolder.textView_Title.setText(section.mSubtitle);
            viewHolder.textView_Title.setTextSize(GroupedTableDataSection.fontSizeFooter);
            // The bottom padding of 10 is raw pixels, unlike the other three sides, which are
            // scaled.
            viewHolder.textView_Title.setPadding(
            		(int)(10 * GroupedTableDataSection.resDisplayMetrics.scaledDensity), 
            		(int)(5 * GroupedTableDataSection.resDisplayMetrics.scaledDensity), 
            		(int)(10 * GroupedTableDataSection.resDisplayMetrics.scaledDensity), 
            		10);

            // Footers are centred, while headers are left-aligned above.
            viewHolder.textView_Title.setGravity(Gravity.CENTER);
            viewHolder.textView_Title.setTypeface(Typeface.create(viewHolder.textView_Title.getTypeface(), section.mSubtitleTypefaceStyle));
            viewHolder.textView_Title.setTextColor(section.mSubtitleColor);

            if(data.mShowGroups) {
                viewHolder.tableHeader_wrapper.setPadding(
                		(int)(10 * GroupedTableDataSection.resDisplayMetrics.scaledDensity), 
                		(int)(0 * GroupedTableDataSection.resDisplayMetrics.scaledDensity), 
                		(int)(10 * GroupedTableDataSection.resDisplayMetrics.scaledDensity), 
                		(int)(0 * GroupedTableDataSection.resDisplayMetrics.scaledDensity));
            }
            else {
                viewHolder.tableHeader_wrapper.setPadding(0,0,0,0);
            }
            
            view.setOnClickListener(null);
        	break;
        	
        case Row:
            // Set model values
            GroupedTableDataItem rowWrap = section.mItemsList.get(dataItem.row);
            
            // A recycled view may have belonged to another item, so the editor reference is
            // dropped here and set again only in the text-field branch below.
            rowWrap.textEdit = null;
            
        	// Fresh listeners are built on each bind so that a recycled container reports the
        	// position, section and row of the entry it now shows.
        	viewHolder.tableRow_container.setOnClickListener(new OnItemClickListener( position, dataItem.section, dataItem.row ));       
        	viewHolder.tableRow_container.setOnLongClickListener(new OnItemLongClickListener( position, dataItem.section, dataItem.row ));
        	
        	if(data.mShowGroups) {
            	viewHolder.tableRow_wrapper.setPadding(
            			(int)(10 * GroupedTableDataSection.resDisplayMetrics.scaledDensity), 
            			(int)(rowWrap.mPaddingTop * GroupedTableDataSection.resDisplayMetrics.scaledDensity), 
            			(int)(10 * GroupedTableDataSection.resDisplayMetrics.scaledDensity), 
            			(int)(rowWrap.mPaddingBottom * GroupedTableDataSection.resDisplayMetrics.scaledDensity));
        	}
        	else {
            	viewHolder.tableRow_wrapper.setPadding(
            			0,
            			(int)(rowWrap.mPaddingTop * GroupedTableDataSection.resDisplayMetrics.scaledDensity), 
            			0, 
            			(int)(rowWrap.mPaddingBottom * GroupedTableDataSection.resDisplayMetrics.scaledDensity));
        	}

            
            // Background shape follows the row's place in its section: a one-row section uses the
            // "only" drawable; in a three-row section row 0 uses "first", row 2 "last" and row 1
            // "middle". The selected variant is used when this position equals
            // data.selectedListIndex.
            if(rowWrap.mCanBeClicked) {
            	if(data.mShowGroups) {
                	if(section.count() == 1) {
                		// One row only
                		if(position == data.selectedListIndex) {
                			viewHolder.tableRow_container.setBackgroundResource(R.drawable.settings_row_only_selected);
                		}
                		else {
                			viewHolder.tableRow_container.setBackgroundResource(R.drawable.settings_row_only_selector);
                		}
                	}
                	else if(dataItem.row == 0) {
                		// First row
                		if(position == data.selectedListIndex) {
                			viewHolder.tableRow_container.setBackgroundResource(R.drawable.settings_row_first_selected);
                		}
                		else {
                			viewHolder.tableRow_container.setBackgroundResource(R.drawable.settings_row_first_selector);
                		}                	
                	}
                	else if(dataItem.row == section.count()-1) {
                		// Last row
                		if(position == data.selectedListIndex) {
                			viewHolder.tableRow_container.setBackgroundResource(R.drawable.settings_row_last_selected);
                		}
                		else {
                			viewHolder.tableRow_container.setBackgroundResource(R.drawable.settings_row_last_selector);
                		}
                	}
                	else {
	                	// Mid row
                		if(position == data.selectedListIndex) {
                			viewHolder.tableRow_container.setBackgroundResource(R.drawable.settings_row_middle_selected);
                		}
                		else {
                			viewHolder.tableRow_container.setBackgroundResource(R.drawable.settings_row_middle_selector);
                		}
                	}
            	}
            	else {
            		// No groups
            		if(position == data.selectedListIndex) {
            			viewHolder.tableRow_container.setBackgroundResource(R.drawable.settings_row_middle_selected);
            		}
            		else {
            			viewHolder.tableRow_container.setBackgroundResource(R.drawable.settings_row_middle_selector);
            		}
            	}
            	
            }
            else {
            	// Cannot be clicked
    			viewHolder.tableRow_container.setBackgroundResource(0);
    			
            }
            
            // Title text, colour, typeface style and gravity are set on every bind, so nothing
            // carries over from a recycled item.
            viewHolder.textView_Title.setText(rowWrap.mTitle);
		    viewHolder.textView_Title.setTextColor(rowWrap.mTitleColor);
            viewHolder.textView_Title.setTypeface(Typeface.create(viewHolder.textView_Title.getTypeface(), rowWrap.mTypeface));

		    viewHolder.textView_Title.setGravity(rowWrap.mGravity);
		    
		    // Both subtitle views get the same text; the visibility logic below shows at most one
		    // of them.
		    viewHolder.textView_Subtitle.setText(rowWrap.mSubtitle);  
		    viewHolder.textView_Subtitle_Left.setText(rowWrap.mSubtitle);  
		    
		    viewHolder.textView_Subtitle.setTextColor(rowWrap.mSubtitleColor);
		    viewHolder.textView_Subtitle_Left.setTextColor(rowWrap.mSubtitleColor);
		    
            // The subtitle typefaces derive from the title's current typeface, with the item's
            // mSubTypeface style applied.
            viewHolder.textView_Subtitle.setTypeface(Typeface.create(viewHolder.textView_Title.getTypeface(), rowWrap.mSubTypeface));
            viewHolder.textView_Subtitle_Left.setTypeface(Typeface.create(viewHolder.textView_Title.getTypeface(), rowWrap.mSubTypeface));
		    
		    // Without a subtitle, the title gets 10 px (unscaled) top and bottom margins to centre
		    // it in the row, and both subtitle views are removed from layout. With a subtitle, the
		    // margins return to 0. The cast requires the title's parent to be a LinearLayout.
		    if(rowWrap.mSubtitle == null) {
		    	LinearLayout.LayoutParams p = (LinearLayout.LayoutParams)viewHolder.textView_Title.getLayoutParams();
		    	p.bottomMargin = 0 + (10);
		    	p.topMargin = 0 + (10);
		    	viewHolder.textView_Title.setLayoutParams(p);

		        viewHolder.textView_Subtitle.setVisibility(View.GONE);
		        viewHolder.textView_Subtitle_Left.setVisibility(View.GONE);
		    }
		    else {
		    	LinearLayout.LayoutParams p = (LinearLayout.LayoutParams)viewHolder.textView_Title.getLayoutParams();
		    	p.bottomMargin = 0;
		    	p.topMargin = 0;
		    	viewHolder.textView_Title.setLayoutParams(p);
		    	
		    	if(rowWrap.mSubtitleOnTheLeft) {
			        viewHolder.textView_Subtitle.setVisibility(View.GONE);
			        viewHolder.textView_Subtitle_Left.setVisibility(View.VISIBLE);
		    	}
		    	else {
			        viewHolder.textView_Subtitle_Left.setVisibility(View.GONE);
			        viewHolder.textView_Subtitle.setVisibility(View.VISIBLE);
		    	}
		    }
		    
		    // An 8 px right gap is added only when there is an image; an id of 0 passed to
		    // setImageResource clears the image.
		    if(rowWrap.mFeatureImageId != 0) {
		    	viewHolder.imageFeature.setPadding(0,0,8,0);
		    }
		    else {
		    	viewHolder.imageFeature.setPadding(0,0,0,0);
		    }
		    viewHolder.imageFeature.setImageResource(rowWrap.mFeatureImageId);
		    
		    // The right image is shown for toggle items, radio items and checkable items as check
		    // marks, or as an arrow when mShowRightArrow is set.
		    boolean hasRadioOrCheckButtons = ((rowWrap.mKind == GroupedTableDataItemKind.GroupedTableDataItemKindToggle) 
		    		|| (rowWrap.mKind == GroupedTableDataItemKind.GroupedTableDataItemKindRadioSelection) 
		    		|| rowWrap.CanBeChecked());
		    boolean hasRightControlButtons = rowWrap.mShowRightArrow || hasRadioOrCheckButtons;
		    
		    // Listener, clickability and tag are reset first because the image may still carry
		    // state from the item this view showed before.
		    viewHolder.imageRightButton.setOnClickListener(null);
		    viewHolder.imageRightButton.setClickable(false);
		    viewHolder.imageRightButton.setTag(null);
		    if(hasRightControlButtons==false) {
		    	// No right buttons
		    	viewHolder.imageRightButton.setVisibility(View.INVISIBLE);
		    }
		    else {
		    	// Has right button
		    	
		    	if(hasRadioOrCheckButtons) {
		    		// Toggle and checkable items show their own mChecked flag. Radio items compare
		    		// their row with the section's selected index, which mapDataSections refreshes
		    		// from the data.
		    		Boolean selected = false;
		    		if ((rowWrap.mKind == GroupedTableDataItemKind.GroupedTableDataItemKindToggle) || rowWrap.CanBeChecked()) {
		    			selected = rowWrap.mChecked;
		    		}
		    		else if (rowWrap.mKind == GroupedTableDataItemKind.GroupedTableDataItemKindRadioSelection) {
		    			selected = (dataItem.row == section.getSelectedIndex());
		    		}
			    	
			    	if(selected) {
			    		viewHolder.imageRightButton.setImageResource(R.drawable.check_on);
			    	}
			    	else {
				    	viewHolder.imageRightButton.setImageResource(R.drawable.check_off);
			    	}
			    	
			    	// Only checkable items get a listener on the image itself; toggle and radio
			    	// rows change state through the row click handler.
			    	if(rowWrap.CanBeChecked()) {
		    			viewHolder.imageRightButton.setTag(rowWrap);
				    	viewHolder.imageRightButton.setOnClickListener(new View.OnClickListener() {
				            @Override
				            public void onClick(View v) {
				    			// The tag was set to the item just above, so the class check
				    			// confirms that the item is still attached before it is used.
				    			if(v.getTag().getClass().equals(GroupedTableDataItem.class))
				    			{
				        			GroupedTableDataItem wrap=(GroupedTableDataItem)v.getTag();
				        			// The flag is flipped and the list redrawn before the data
				        			// object is told, so the callback runs with the new value
				        			// already shown.
				        			wrap.mChecked = !wrap.mChecked;    			
				                    self.notifyDataSetChanged();
				                    data.OnSectionCheckedChanged(wrap.parentSection(), wrap);
				        		}
				            }
		
				     });
			    	}
		    	} else {
			    	// Arrow-style rows show the item's own image resource and get a listener only
			    	// if rightButtonCanBeClicked allows it.
			    	viewHolder.imageRightButton.setImageResource(rowWrap.rightImageRes);
			    	
			    	if(rowWrap.rightButtonCanBeClicked()) {
						viewHolder.imageRightButton.setTag(rowWrap);
				    	viewHolder.imageRightButton.setOnClickListener(new View.OnClickListener() {
				            @Override
				            public void onClick(View v) {
				    			if(v.getTag().getClass().equals(GroupedTableDataItem.class))
				    			{
				        			GroupedTableDataItem wrap=(GroupedTableDataItem)v.getTag();
		    		        		data.OnSectionItemRightButtonClick(wrap.parentSection(), wrap);
				        		}
				            }
		
				     });
			    	}
		    	}
		    	viewHolder.imageRightButton.setVisibility(View.VISIBLE);
		    }
		    
	    	// Text-field rows show the editor with the item's value and hide the slider and
	    	// toggle.
	    	if(rowWrap.mKind == GroupedTableDataItemKind.GroupedTableDataItemKindTextField) {
			    viewHolder.textItem.setText(rowWrap.getTextValue());
			    viewHolder.textItem.setVisibility(View.VISIBLE);
			    
		        viewHolder.textItem.setTag(rowWrap);
		        viewHolder.textItem.setEnabled(enableViews && rowWrap.mCanEdit);
		        viewHolder.textItem.setSingleLine(rowWrap.mTextSingleLine);
		        viewHolder.textItem.setMaxLines(rowWrap.mTextMaxLines);
		        
		        // Row clicks use this reference to move focus into the editor; it stays null for
		        // any row not bound as a text field.
		        rowWrap.textEdit = viewHolder.textItem; // Save a reference
		        
		        // When focus changes, set wrap to be notified when it changes
		        viewHolder.textItem.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						
						// Typed text reaches the item only when the field loses focus: the text is
						// copied into the item and then the parent is notified.
						if (hasFocus == false) { 
				    		EditText textView = (EditText) v;
				            GroupedTableDataItem wrapper= (GroupedTableDataItem) v.getTag();
				            wrapper.setTextValue(textView.getText().toString());
				            wrapper.notifyParentForTextFieldSetValue();
						}
						
					}
		        });
		        
		        // Editor actions are left to the default handling
	        	viewHolder.textItem.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        	    @Override
	        	    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	        	        // Returning false leaves every editor action to the default handling.
	        	        return false;
	        	    }
				});

		        // Hide other controls
			    viewHolder.sliderItem.setEnabled(false);
			    // Hidden controls are also disabled.
			    viewHolder.sliderItem.setVisibility(View.GONE);
			    viewHolder.toggleItem.setEnabled(false);
			    viewHolder.toggleItem.setVisibility(View.GONE);
	    	}
	    	else if(rowWrap.mKind == GroupedTableDataItemKind.GroupedTableDataItemKindSlider) {
		        viewHolder.textItem.setEnabled(false);
		        viewHolder.textItem.setVisibility(View.GONE);
		        
		        viewHolder.toggleItem.setEnabled(false);
		        viewHolder.toggleItem.setVisibility(View.GONE);
		        
		        viewHolder.sliderItem.setVisibility(View.VISIBLE);
		        viewHolder.sliderItem.setEnabled(enableViews && rowWrap.mCanEdit);
		        viewHolder.sliderItem.setMax(rowWrap.getSliderMaxValue());     	        
		        // SeekBar progress starts at 0, so the value is shifted by the offset. With offset
		        // -10 and value 5, progress is 15, and onProgressChanged reverses this: 15 + (-10) = 5.
		        // setMax comes first so the progress is not clamped to a maximum left over from an
		        // earlier bind.
		        viewHolder.sliderItem.setProgress((rowWrap.getSliderValue()) - rowWrap.getSliderOffsetValue());
		        
	        	viewHolder.sliderItem.setTag(rowWrap);
	        	// The item keeps the holder of the view that now shows it.
	        	rowWrap.tag = viewHolder;
		        
		        // For sliders the title line shows the slider label, replacing the mTitle set
		        // above.
		        viewHolder.textView_Title.setText(rowWrap.getSliderLabel());
		        
			    // Register SeekBar event handler
		        viewHolder.sliderItem.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

		            @Override
		            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

		                // setProgress in getView also fires this callback with fromUser false, so
		                // only user drags are written back to the item.
		                if (fromUser) {
		        			Object tag = seekBar.getTag();
		        			if(tag != null && tag.getClass().equals(GroupedTableDataItem.class))
		        			{
		        				GroupedTableDataItem w = (GroupedTableDataItem) tag; 
		        				
		        				// The parent is searched so that the label in the same row can be
		        				// updated live while the user drags, without a full redraw.
		        				View parentView = (View)seekBar.getParent();
		        				if(parentView != null)
		        				{
		        					// This undoes the offset applied when progress was set:
		        					// progress 15 with offset -10 gives 5.
		        					int seekValue = progress + w.getSliderOffsetValue();
		        					w.setIntValueFromSliderValue(seekValue);
		        					
		        			        TextView t = (TextView)parentView.findViewById(R.id.textView_Title);
		        					t.setText(w.getSliderLabel());
		        					
		        					w.notifyParentSliderValueChanged();		        					
		        				}
		        			}
		                }
		            }

		            @Override
		            public void onStartTrackingTouch(SeekBar arg0) {
		                // No need to handle
		            }

		            @Override
		            public void onStopTrackingTouch(SeekBar arg0) {
		                // No need to handle
		            }

		        });
	    	}
	    	else if(rowWrap.mKind == GroupedTableDataItemKind.GroupedTableDataItemKindOnOffButton) {
		        viewHolder.textItem.setEnabled(false);
		        viewHolder.textItem.setVisibility(View.GONE);
		        
		        viewHolder.sliderItem.setEnabled(false);
		        viewHolder.sliderItem.setVisibility(View.GONE);

		        // The toggle follows only the global interaction flag; mCanEdit is not consulted
		        // for this kind.
		        viewHolder.toggleItem.setEnabled(enableViews);
		        viewHolder.toggleItem.setVisibility(View.VISIBLE);
		        
		        // A null text leaves the button's current on or off label unchanged.
		        if(rowWrap.mOnOffItemOnText != null) viewHolder.toggleItem.setTextOn(rowWrap.mOnOffItemOnText);
		        if(rowWrap.mOnOffItemOffText != null) viewHolder.toggleItem.setTextOff(rowWrap.mOnOffItemOffText);
		        
	        	viewHolder.toggleItem.setTag(rowWrap);
	        	rowWrap.tag = viewHolder;
		        
		        // The tag is set before setChecked, so any listener from an earlier bind that
		        // fires on this change reads this item from the tag.
		        viewHolder.toggleItem.setChecked(rowWrap.mChecked);

			    // Register OnOff event handler
		        viewHolder.toggleItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

		            @Override
		            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        			// The item is found through the tag, so the listener acts on whatever item
	        			// the button was last bound to.
	        			Object tag = buttonView.getTag();
	        			if(tag != null && tag.getClass().equals(GroupedTableDataItem.class))
	        			{
	        				GroupedTableDataItem w = (GroupedTableDataItem) tag; 
        					w.setChecked(isChecked);
        					
		        			w.notifyParentCheckedChanged();
	        			}
		            }
		        });
	    	}
	    	else {
		        // Any other item kind shows no inline editor, and all three are hidden and
		        // disabled.
		        viewHolder.textItem.setEnabled(false);
		        viewHolder.textItem.setVisibility(View.GONE);
		        
		        viewHolder.sliderItem.setEnabled(false);
		        viewHolder.sliderItem.setVisibility(View.GONE);
		        
		        viewHolder.toggleItem.setEnabled(false);
		        viewHolder.toggleItem.setVisibility(View.GONE);
	    	}
        }
    	return view;
    }

    private void onMainThreadSetFocus(EditText textEdit)
    {
    	// Clearing focus first fires the focus-loss listener set in getView, which stores the current
    	// text before focus is taken again.
    	textEdit.clearFocus();
    	// Focus is taken back so the field is focused again once the stored value is up to date.
    	textEdit.requestFocus();
    }
    
    /**
     * Posted through runOnUiThread by the row click handler so the focus change runs on the UI
     * thread.
     */
    public class MainThreadSetFocus implements Runnable
    {
        EditText textEdit;

        public MainThreadSetFocus(EditText e)
        {
            this.textEdit = e;
        }
        public void run()
        {
            GroupedTableDataAdapter.this.onMainThreadSetFocus(this.textEdit);
        }
    }
    
    /**
     * Offers deletion on long press for items with mCanDelete. The same object receives the dialog
     * result, and the alert id 100 ties that result back to this request.
     */
    private class OnItemLongClickListener implements View.OnLongClickListener, AlertDialogDelegate {
	    private int mPosition;
	    private int mSection;
	    private int mRow;
	    
	    OnItemLongClickListener(int position, int section, int row)
	    {
	        mPosition = position;
	        mSection = section;
	        mRow = row;
	    }
		
		@Override
		public boolean onLongClick(View v) {
			
			// Returning false leaves the long press unconsumed while interaction is disabled.
			if(data.getDisableUserInteraction()) {
				return false;
			}
			
			GroupedTableDataSection section = data.getSectionAtIndex(mSection);
			GroupedTableDataItem item = section.mItemsList.get(mRow);
			
			if(item.mCanDelete) {
				// The dialog result arrives later in alertDialogFinished with id 100.
				sbNaviApplication.showAlertBox(GroupedTableDataAdapter.this.activity, "Delete this?", "Confirmation", "Delete", null, "Cancel", false, null, this, 100);

				return true;
			}
			else {
				// Cannot delete, but allow wrapper to handle it
				return false;
			}
		}

		@Override
		public void alertDialogFinished(DialogInterface alert, int alertID, Boolean PositiveButtonPressed, Boolean NeutralButtonPressed, String userText) 
		{
			// Only the positive button on dialog 100 deletes; Cancel or any other id does nothing.
			if(alertID == 100 && PositiveButtonPressed) 
			{
				// Delete!
		        data.selectedListIndex = -1;
				
				// Section and item are fetched again from the stored indexes at the moment of
				// confirmation.
				GroupedTableDataSection section = data.getSectionAtIndex(mSection);
				GroupedTableDataItem item = section.mItemsList.get(mRow);
				
				// The selection is cleared because deletion shifts positions. The map must be
				// rebuilt after the delete and before notifying, or getView would read stale
				// entries.
				section.OnItemDelete(item);
				mapDataSections();
				
			    self.notifyDataSetChanged();
			}
		}
    }
    
    /*********** Handles clicks on a row ***********/

    private class OnItemClickListener  implements View.OnClickListener {           
	    private int mPosition;
	    private int mSection;
	    private int mRow;
	    
	    OnItemClickListener(int position, int section, int row)
	    {
	        mPosition = position;
	        mSection = section;
	        mRow = row;
	    }
	    
	    /**
	     * A section counts as part of a cascade if it cascades itself or was produced by one.
	     */
	    private boolean isPartOfCascade(GroupedTableDataSection sec, GroupedTableDataItem item)
	    {
	    	if(sec.isCascading()) return true;
	    	if(sec.isFromCascade()) return true;
	    	return false;
	    }
	    
	    @Override
	    public void onClick(View arg0) {
	    	
			// Clicks are ignored entirely while user interaction is disabled.
			if(data.getDisableUserInteraction()) {
				return;
			}
	    	
			GroupedTableDataSection section = data.getSectionAtIndex(mSection);
			GroupedTableDataItem item = section.mItemsList.get(mRow);
			
			// Rows marked not clickable get no background selector in getView and no action here.
			if(!item.mCanBeClicked) {
				// No action for this view
				return;
			}
	    	
	    	// Check if it has radio or check button
	    	Boolean hasRadioOrCheckButtons = (item.mKind == GroupedTableDataItemKind.GroupedTableDataItemKindToggle) || (item.mKind == GroupedTableDataItemKind.GroupedTableDataItemKindRadioSelection) || (item.CanBeChecked() && item.CanBeCheckedByRow());
	    	
	    	// Unlike getView, a checkable item counts here only if CanBeCheckedByRow also allows
	    	// it; otherwise its row click is treated as a plain click and its check changes only
	    	// through the right image.
	    	if(hasRadioOrCheckButtons) {
	    		
	    		// In a radio section the clicked item is checked, every other item in the section
	    		// is unchecked, and the section is then told of the change.
	    		if(section.mKind == GroupedTableDataSectionKind.GroupedTableDataSectionKindRadioSelection) {
	    			// Only one row can be selected - deselect others
	    			item.setChecked(true);
	        		for( GroupedTableDataItem i : section.mItemsList ) {
	        			if(i != item) {
	        				// Deselect others
	        				i.setChecked(false);
	        			}
	        		}
	        		section.OnRadioChanged(item);
	        		
		        	// Check if a cascade, then will need to redraw
	        		if(this.isPartOfCascade(section, item)) {
		        		// A cascade can change which sections are visible, so the map is rebuilt
		        		// before the redraw, and OnCascadeChanged runs only after the redraw.
		        		mapDataSections();
		        	}

	                self.notifyDataSetChanged();

	                if(this.isPartOfCascade(section, item)) {
		        		section.OnCascadeChanged(item);
		        	}
	        		
	    		}
	    		else if (   (item.mKind == GroupedTableDataItemKind.GroupedTableDataItemKindToggle)
	    				 || (item.CanBeChecked() && item.CanBeCheckedByRow())) 
	    		{
    	    		// Multiple Checks allowed - toggle this one
	    			item.mChecked = !item.mChecked;
	    			
	                // The flag is already flipped, so the redraw shows the new state before the
	                // data callback runs.
	                self.notifyDataSetChanged();
	    			data.OnSectionCheckedChanged(section, item); 
	    		}
	    		
	    	}
            else  // No toggle or radio button
            {
            	// For items that keep a selection, the clicked position becomes
            	// data.selectedListIndex and getView draws it with the selected background.
            	// Clicking position 4 sets the index to 4, and the row that was selected before
            	// gets its plain selector again.
            	if (item.KeepSelection()) { 
            		// Alter selection
            		data.selectedListIndex = mPosition; 

					self.notifyDataSetChanged();
		        	
				}
            	else {
            		// Reset selection if there is one
					if (data.selectedListIndex >= 0) { // Reset previous selection
						// Any earlier selection is cleared and the list redrawn only when one
						// exists, which avoids a needless redraw.
						data.selectedListIndex = -1;
						self.notifyDataSetChanged();
		        		
					}
            	}
        		
	    		// Plain rows report the click to the data object after the selection has been
	    		// updated.
	    		data.OnSectionItemClick(section, item);
            }
	    	
	    	// Text-field rows also pull focus into their editor. The request is posted so it runs
	    	// after this click handling finishes, and it is skipped while the item has no bound
	    	// editor.
	    	if(item.mKind == GroupedTableDataItemKind.GroupedTableDataItemKindTextField && item.textEdit != null) {
	    		// Focus maybe to be set on main thread
	    		activity.runOnUiThread(new MainThreadSetFocus(item.textEdit));   		
	    	}

	    }  
	}
}
