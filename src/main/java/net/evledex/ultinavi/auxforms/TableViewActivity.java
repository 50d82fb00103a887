/*
 * A base screen that shows a GroupedTableData model in a list, with a title and a left and right
 * button, and exposes protected members and empty hooks for subclasses. onCreate applies the DPI
 * and language settings, inflates the layout, binds the views, attaches the adapter to the list
 * and registers the activity as the model's listener. onStart then remaps the adapter each time
 * the screen becomes visible. The left button and the back key close with RESULT_CANCELED. The
 * right button first copies user edits into tableData and closes with RESULT_OK. Both return
 * resultData.
 */
package net.evledex.ultinavi.auxforms;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.datamodels.GroupedTableData;
import net.evledex.ultinavi.datamodels.GroupedTableDataAdapter;
import net.evledex.ultinavi.datamodels.GroupedTableDataItem;
import net.evledex.ultinavi.datamodels.GroupedTableDataSection;
import net.evledex.ultinavi.datamodels.OnGroupedTableDataListener;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

public class TableViewActivity extends Activity implements OnGroupedTableDataListener
{
    public Boolean getButtonLeftVisible()
    {
        // Depends on findAllViewsById having run in onCreate; before that the button fields are
        // null.
        return buttonLeft.getVisibility() == View.VISIBLE;
    }

    public void setButtonLeftVisible(Boolean bValue)
    {
        // Hiding uses INVISIBLE rather than GONE, so the button keeps its space in the layout.
        if (bValue) {
            buttonLeft.setVisibility(View.VISIBLE);
        } else {
            buttonLeft.setVisibility(View.INVISIBLE);
        }
    }

    public CharSequence getButtonLeftText()
    {
        return buttonLeft.getText();
    }

    public void setButtonLeftText(int resId)
    {
        buttonLeft.setText(resId);
    }

    public void setButtonLeftText(CharSequence sequence)
    {
        buttonLeft.setText(sequence);
    }

    public Boolean getButtonRightVisible()
    {
        return buttonRight.getVisibility() == View.VISIBLE;
    }

    public void setButtonRightVisible(Boolean bValue)
    {
        if (bValue) {
            buttonRight.setVisibility(View.VISIBLE);
        } else {
            buttonRight.setVisibility(View.INVISIBLE);
        }
    }

    public CharSequence getButtonRightText()
    {
        return buttonRight.getText();
    }

    public void setButtonRightText(int resId)
    {
        buttonRight.setText(resId);
    }

    public void setButtonRightText(CharSequence sequence)
    {
        buttonRight.setText(sequence);
    }

    public CharSequence getMainTitle()
    {
        return textTitle.getText();
    }

    public void setMainTitle(int resId)
    {
        textTitle.setText(resId);
    }

    public void setMainTitle(CharSequence sequence)
    {
        textTitle.setText(sequence);
    }

    /**
     * Bound by findAllViewsById after setContentView; null until onCreate reaches that point.
     */
    protected Button     buttonLeft;
    protected Button     buttonRight;
    protected TextView   textTitle;
    protected ListView   mListView;

    private void findAllViewsById()
    {
   	 	buttonLeft = (Button)findViewById(R.id.button_left);
   	 	buttonRight = (Button)findViewById(R.id.button_right);
   	 	textTitle = (TextView)findViewById(R.id.text_title);
        mListView = (ListView) findViewById(R.id.list_view);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    protected Intent                     callingIntent = null;
    /**
     * Built when the activity object is constructed, before onCreate, so the model holds this
     * activity from the start.
     */
    protected final GroupedTableData     tableData = new GroupedTableData(this);
    /**
     * Stays 0 until onCreate stores the exit animation; onPause passes it to
     * overridePendingTransition.
     */
    protected int                        outAnimation = 0;

    /**
     * Returned with both RESULT_CANCELED and RESULT_OK, so extras put here before a button press
     * reach the caller either way.
     */
    public Intent                         resultData = new Intent();

    @Override
    public void onBackPressed()
    {
        // Back is routed to the cancel path, and super is not called, so the activity is not
        // finished a second time.
        leftButtonPressed();
    }

    public void leftButtonPressed()
    {
        // setResult must come before finish for the caller to receive it; onFinished runs after
        // finish has only been requested, while the activity still exists.
        this.setResult(RESULT_CANCELED, resultData);
    	finish();
        onFinished();
    }

    public void rightButtonPressed()
    {
        this.setResult(RESULT_OK, resultData);
        finish();
        onFinished();
    }

    public void onFinished()
    {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	// Density and locale are applied before super.onCreate and setContentView, so the inflated
    	// layout and strings use them.
    	sbNaviApplication.applyDpiMagnification();
        
        callingIntent = getIntent();
        
        Configuration conf = getApplicationContext().getResources().getConfiguration();
        // This changes the application context's resources, so the chosen language also applies to
        // screens created later.
        conf.locale = new Locale(UserSettings.langageCodeString());
        getApplicationContext().getResources().updateConfiguration(conf, getApplicationContext().getResources().getDisplayMetrics());
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        	
        
        super.onCreate(savedInstanceState);

        // The enter animation is applied here; the matching exit animation is saved and applied in
        // onPause.
        overridePendingTransition(R.anim.pull_in_from_bottom, R.anim.hold);
        outAnimation = R.anim.push_out_to_bottom;
    	
        setContentView(R.layout.activity_table_view);

    	// The model is emptied before the adapter is built, so the list starts blank until
    	// reloadData in onStart maps the sections.
    	tableData.empty();
	
    	tableData.setShowGroups(false);
	
        // Must follow setContentView, since the ids are looked up in the inflated layout.
        findAllViewsById();
	
		Resources resources = getResources();
	
		adapter = new GroupedTableDataAdapter(this, tableData,mListView, resources);
	
	    mListView.setAdapter(adapter);
	
		buttonLeft.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		        // Takes focus from whichever view holds it and moves it to the button before
		        // closing.
		        View focusView = TableViewActivity.this.getCurrentFocus();
		        if (focusView != null) {
		            focusView.clearFocus();
		        }
		
		        // clear focus then move it to the button
		        buttonLeft.setFocusable(true);
		        buttonLeft.requestFocus();
		
		        getCurrentFocus();
		
		        // Set the result and finish this activity
		        leftButtonPressed();
		    }
		});
		
		buttonRight.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		
		        // Edits are copied into the model before focus moves and the result is set; the
		        // left button skips this step, so cancelling discards edits.
		        TableViewActivity.this.tableData.updateUserValues();
		
		        View focusView = TableViewActivity.this.getCurrentFocus();
		        if (focusView != null) {
		            focusView.clearFocus();
		        }
		
		        // clear focus then move it to the button
		        buttonRight.setFocusable(true);
		        buttonRight.requestFocus();
		
		        getCurrentFocus();
		
		        // Set the result and finish this activity
		        rightButtonPressed();
		    }
		});
		
		textTitle.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		        // Tapping the title jumps the list to its first row.
		        TableViewActivity.this.scrollToTop();
		    }
		});
	
	    // Registration is the last step, so the callbacks below start receiving model events from
	    // here.
	    this.tableData.addEventListener(this);
	    
	}



    private GroupedTableDataAdapter       adapter;

    /**
     * Both buttons request focus in turn, and the right button's request is made last.
     */
    public void forceClearFocus()
    {
        View focusView = getCurrentFocus();
        if (focusView != null) {
            focusView.clearFocus();
        }
    
        // clear focus then move it to the buttons
        buttonLeft.setFocusable(true);
        buttonLeft.requestFocus();
    
        buttonRight.setFocusable(true);
        buttonRight.requestFocus();
    
        getCurrentFocus();
    }
    
    public void updateUserValues()
    {
    	// Focus is cleared first, then the model reads the user values.
    	forceClearFocus();
    	this.tableData.updateUserValues();
    }

    public GroupedTableDataItem getSelectedItem()
    {
    	GroupedTableDataItem item = null;
    	
        // Returns null when no list index is selected (negative) or when the mapped row is
        // negative; otherwise the item is looked up by section and then by row.
        if (this.tableData.selectedListIndex >= 0) {
        	GroupedTableDataAdapter.DataItemInfo dataItemInfo =  this.adapter.getItemFromListViewIndex(this.tableData.selectedListIndex);
        	
        	if (dataItemInfo.row >= 0) {
        		
        		item = this.tableData.getItemAt(dataItemInfo.section).itemAt(dataItemInfo.row);
        	}
        }

        return item;
    }

     /**
      * By default the radio selection is the section's own selected index; subclasses can override
      * this to supply another value.
      */
     public int OnGetValueForRadioSelection(GroupedTableDataSection tableSection)
     {
		return tableSection.getSelectedIndex();
     }

    public void reloadData()
    {
    	// Sections are remapped before notifying, so the adapter's count and positions match the
    	// model when the list redraws.
    	adapter.mapDataSections();

    	adapter.notifyDataSetChanged();
    }
    
    public void notifyDataSetChanged()
    {
    	this.adapter.notifyDataSetChanged();
    }

    public void updateItemAtPosition(int itemPosition)
    {
    	
	    // Child indexes count from the first visible row. For example, item 12 with first visible
	    // 10 is child 2. Off-screen items give a null child and are skipped.
	    int visiblePosition = mListView.getFirstVisiblePosition();
	    View tableCell = mListView.getChildAt(itemPosition - visiblePosition);
	    if (tableCell != null) {
	        // getView rebinds the existing cell view in place; the returned view is not used.
	        this.adapter.getView(itemPosition, tableCell, mListView);
	    }
    }

    
    
    public void scrollToTop()
    {
    	mListView.setSelection(0);
    }
    
    public void scrollToBottom()
    {
    	// The last row is count minus one, e.g. 5 rows selects position 4.
    	int position = adapter.getCount();
    	mListView.setSelection(position-1);
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        
        // Remapping on every start means changes made to tableData while the screen was stopped
        // show up.
        reloadData();
    }

    protected void setBackgroundColor(int colorValue) 
    {
    	ViewGroup layoutTop = (ViewGroup)findViewById(android.R.id.content);
    	
        // The first child of the content frame is the root of the inflated layout, so the color
        // covers the whole screen.
        layoutTop.getChildAt(0).setBackgroundColor(colorValue);
    }
    
    protected View setHeader(int layoutResId)
    {
        // A ViewStub can inflate only once and then leaves the hierarchy, so this and the two
        // methods below work once per screen.
        ViewStub stubView = (ViewStub)findViewById(R.id.table_header_stub_id);
        stubView.setLayoutResource(layoutResId);
        
        View inflated = stubView.inflate();
    	inflated.setVisibility(View.VISIBLE);
    	
    	return inflated;
    }
    
    protected View setMainContent(int layoutResId)
    {
        ViewStub stubView = (ViewStub)findViewById(R.id.table_container_stub_id);
        stubView.setLayoutResource(layoutResId);
        
        View inflated = stubView.inflate();
        inflated.setVisibility(View.VISIBLE);
        
        return inflated;
    }
    
    protected View setFooter(int layoutResId)
    {
        ViewStub stubView = (ViewStub)findViewById(R.id.table_footer_stub_id);
        stubView.setLayoutResource(layoutResId);
        
        View inflated = stubView.inflate();
        inflated.setVisibility(View.VISIBLE);
        
        return inflated;
    }
    
    /**
     * Set by onPause and onResume and not read in this class.
     */
    Boolean inBackground = false;
    
    @Override
    protected void onPause()
    {
        // Sets the exit transition to the animation stored in onCreate.
        overridePendingTransition(R.anim.hold, this.outAnimation);
        
        super.onPause();
        
    	inBackground = true;

        sbNaviApplication.activityPaused();

		// The keep-screen-on flag is dropped while paused; onResume lets SbUtils.updateAlwaysOn
		// decide whether to set it again.
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    

    @Override
    protected void onResume()
    {
        super.onResume();
    	inBackground = false;
        sbNaviApplication.activityResumed();

		SbUtils.updateAlwaysOn(this);
    }

	/*
	 ***************************************************************
	  TableDataListener implementation  
	 ***************************************************************	 
	 */
	
	@Override
	public int OnGroupedTableDataGetValueForRadioSelection(
			GroupedTableDataSection tableSection) {
		// Delegates to the overridable method so subclasses override one method instead of the
		// interface callback.
		return OnGetValueForRadioSelection(tableSection);
	}

	/**
	 * This and the listener callbacks below do nothing here; subclasses override the ones they
	 * need.
	 */
	@Override
	public void OnGroupedTableDataCascadeChanged(
			GroupedTableDataSection tableSection,
			GroupedTableDataItem tableItem, int selectedIndex) {
	}

	@Override
	public void OnGroupedTableDataForTextFieldSetValue(
			GroupedTableDataSection tableSection,
			GroupedTableDataItem tableItem, String fieldValue) {
	}

	@Override
	public void OnGroupedTableDataSectionItemCheckedChanged(
			GroupedTableDataSection tableSection,
			GroupedTableDataItem tableItem) {
	}

	@Override
	public void OnGroupedTableDataSectionItemClick(
			GroupedTableDataSection tableSection,
			GroupedTableDataItem tableItem) {
	}

	@Override
	public void OnGroupedTableDataSectionItemDelete(
			GroupedTableDataSection tableSection,
			GroupedTableDataItem tableItem) {
	}

	@Override
	public void OnGroupedTableDataSectionItemRightButtonClick(
			GroupedTableDataSection tableSection,
			GroupedTableDataItem tableItem) {
	}

	@Override
	public void OnGroupedTableDataSectionRadioChanged(
			GroupedTableDataSection tableSection,
			GroupedTableDataItem tableItem, int selectedIndex) {
	}

	@Override
	public void OnGroupedTableDataSliderValueChanged(
			GroupedTableDataSection tableSection,
			GroupedTableDataItem tableItem) {
	}

    /**
     * A non-static inner class, so run reaches this activity's onMainThreadTagged, passing the tag
     * and params captured at construction.
     */
    public class MainThreadTaggedRunnable implements Runnable
    {
    	int mTag = 0;
    	Object[] mParams;
    	
    	public MainThreadTaggedRunnable(int tag, Object... params)
    	{
    		mTag = tag;
    		mParams = params;    		
    	}
    	
	    public void run()
	    {
	    	onMainThreadTagged(mTag, mParams);
	    }
	}
	
    /**
     * Does nothing by default; subclasses override it and branch on the tag to run work on the UI
     * thread.
     */
    public void onMainThreadTagged(int tag, Object... params)
	{
    	
	}
	
	
    public void runOnUiThread(int tag)
    {
    	// The cast makes params itself null, rather than an array holding one null element.
    	runOnUiThread(tag, (Object[])null);
    }    	
	
    public void runOnUiThread(int tag, Object... params)
    {
    	Runnable r = new MainThreadTaggedRunnable(tag, params);
    	// Activity.runOnUiThread runs the task at once when called on the UI thread and otherwise
    	// posts it to that thread.
    	runOnUiThread(r);
    }    
    
}
