/*
 * A settings-screen table row that inflates a title, subtitle, leading image and right-hand button
 * into itself and reports taps to registered listeners. A short tap on a toggle row flips the
 * check image and reports a check change. On other rows it reports a plain row click. A long press
 * on a deletable row opens a confirmation alert, and only a positive answer to the alert with id
 * 100 reports a delete. Appearance comes from XML attributes when the row is inflated from a
 * layout, or from the setters otherwise, and refreshRightButton keeps the right button in step
 * with the toggle and detail settings.
 */
package net.evledex.ultinavi.layout;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.datamodels.AlertDialogDelegate;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

public class SettingsRowLayout extends TableRow implements View.OnClickListener, View.OnLongClickListener, AlertDialogDelegate
{
	/* ---------------- RowType ------------------ */	

	public enum RowType
	{
		 FIRST,
		 MIDDLE,
		 LAST,
		 ONLY
	}

	/* ---------------- Properties ------------------ */	
	
	final ArrayList<OnSettingsRowEventListener> mListeners = new ArrayList<OnSettingsRowEventListener>();
	 
	/**
	 * Listeners are notified in registration order, and a listener added twice is notified twice.
	 */
	public void addEventListener(OnSettingsRowEventListener eventListener) {
	  mListeners.add(eventListener);
	}

	private void notifyListenersCheckChanged()
	{
		for (OnSettingsRowEventListener listener : mListeners)
		  listener.OnSettingsRowCheckChanged(this);
	}
	
	private void notifyListenersRowClick()
	{
		for (OnSettingsRowEventListener listener : mListeners)
		  listener.OnSettingsRowClick(this);
	}
	
	private void notifyListenersRowDelete()
	{
		for (OnSettingsRowEventListener listener : mListeners)
		  listener.OnSettingsRowDelete(this);
	}
	
	/**
	 * Starts as false, so a long press opens no dialog until deleting is enabled.
	 */
	private Boolean mCanDelete = false;
	public Boolean CanDelete() { return mCanDelete; }
	public void setCanDelete(Boolean canDelete)
	{
		if (mCanDelete != canDelete)
		{
			mCanDelete = canDelete;
			if (canDelete)
			{
			}
		}
	}
	
	/**
	 * Starts as null, but init sets it to false before any toggle logic negates it.
	 */
	private Boolean mChecked;
	public Boolean Checked() { return mChecked; }
	/**
	 * Redraws the right button only when the value differs from the current one, so repeating the
	 * same value leaves the image alone.
	 */
	public void setChecked(Boolean checked)
	{
		if (mChecked != checked)
		{
			mChecked = checked;
			if (checked)
				mImageRightButton.setImageResource(R.drawable.check_on);
			else
				mImageRightButton.setImageResource(R.drawable.check_off);
		}
	}

	public void setRightButtonImageResource(int resid)
	{
		mImageRightButton.setImageResource(resid);
	}

	private Drawable 	mRowBackground;
	/**
	 * Is public and can be written directly, but only setIsToggleRow also refreshes the right
	 * button.
	 */
	public Boolean		mIsToggleRow;
    
    private Drawable 	mFeatureImageDrawable;
    private CharSequence	mTitle;
    private CharSequence	mSubtitle;
    
    /**
     * Is assigned only from XML attributes or setShowDetailButton, and refreshRightButton unboxes
     * it on non-toggle rows.
     */
    private Boolean	mShowDetailButton;
    
	/* ---------------- Layout pointers ------------------ */	

    private ImageView	mFeatureImage;
    private TextView	mTextTitle;
    private TextView	mTextSubtitle;
    private ImageView	mImageRightButton;
    private TableRow	mTableRow_container;

    /* ---------------- Context ------------------ */

    private Context mContext;
    
    /* ---------------- Constructor ------------------ */	

    public SettingsRowLayout(Context context) {
        super(context);
        init(context, null, 0);
    }

    public SettingsRowLayout(Context context, int rowIndex, int numOfRows) {
        super(context);
        init(context, null, 0);
        
    }
    
    public SettingsRowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }
    
	/* ---------------- init ------------------ */	

    private void init(Context context, AttributeSet attrs, int defStyle) {
        
    	mContext = context;
    	
        // Inflate the view from the layout resource
        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing this as the root makes the inflated views children of this row, so the
        // findViewById lookups below search inside it.
        inflater.inflate(R.layout.layout_settingsrow, this);

        mTableRow_container = (TableRow) findViewById(R.id.tableRow_container);
        mFeatureImage = (ImageView) findViewById(R.id.imageFeature);
        mTextTitle = (TextView) findViewById(R.id.textView_Title);
        mTextSubtitle = (TextView) findViewById(R.id.textView_Subtitle);
        mImageRightButton = (ImageView) findViewById(R.id.imageRightButton);
        
        // Listens on the inner container rather than on the row itself, so onClick below can call
        // performClick without re-entering this handler.
        mTableRow_container.setOnClickListener(this);
        mTableRow_container.setOnLongClickListener(this);

        // Both flags start false so that refreshRightButton and setChecked have a value to negate.
        mChecked = mIsToggleRow = false;

        TypedArray a = null;
        
        // Read the styled attributes only when inflated from XML
        if (attrs != null)
        {
	        a = getContext().obtainStyledAttributes(attrs, net.evledex.ultinavi.R.styleable.SettingsRow, defStyle, 0);
	
	        // Update from attributes
	        mRowBackground = a.getDrawable(R.styleable.SettingsRow_evledexRowBackground);
	        mTableRow_container.setBackgroundDrawable(mRowBackground);
	        
	        mFeatureImageDrawable = a.getDrawable(R.styleable.SettingsRow_featureImage);
	        // Adds an 8-pixel right gap only when an image exists, so an empty image takes no
	        // extra space.
	        if (mFeatureImageDrawable != null)
	        	mFeatureImage.setPadding(0, 0, 8, 0);
	        mFeatureImage.setImageDrawable(mFeatureImageDrawable);

	        mTitle = a.getString(R.styleable.SettingsRow_titleText);
	        mSubtitle = a.getString(R.styleable.SettingsRow_subTitleText);
	        // Shows the detail button unless the attribute turns it off.
	        mShowDetailButton = a.getBoolean(R.styleable.SettingsRow_showDetailButton, true);
	        mIsToggleRow = a.getBoolean(R.styleable.SettingsRow_isToggleRow, false);

	        mTextTitle.setText(mTitle);
	        mTextSubtitle.setText(mSubtitle);
	        
	        refreshRightButton();
        }

	    // Recycling returns the TypedArray for reuse, as the styled-attribute API requires once
	    // reading is done.
	    if (a != null)
	        a.recycle();
    }
 
	/* ---------------- refreshRightButton ------------------ */	
    
    private void refreshRightButton()
    {
        if (mIsToggleRow)
        {
            mImageRightButton.setVisibility(View.VISIBLE);
            // Toggle twice to force the check image to be refreshed
            setChecked(!mChecked);
            // Because setChecked draws only on a change, flipping twice draws each time and ends
            // on the original value. For example, false becomes true and shows check_on, then
            // becomes false again and shows check_off.
            setChecked(!mChecked);
        }
        else
        {
            // INVISIBLE hides the button but keeps its space, so the text layout does not shift.
            if (mShowDetailButton)
                mImageRightButton.setVisibility(View.VISIBLE);
            else
                mImageRightButton.setVisibility(View.INVISIBLE);
        }
    }
    
    public void setIsToggleRow(Boolean isToggleRow)
    {
        mIsToggleRow = isToggleRow;
        refreshRightButton();
    }
    
    public void setShowDetailButton(Boolean showDetailButton)
    {
        mShowDetailButton = showDetailButton;
        refreshRightButton();
    }
    
    public void setTitle(CharSequence title)
    {
        mTitle = title;
        mTextTitle.setText(title);
    }
    
    public void setSubtitle(CharSequence subtitle)
    {
        mSubtitle = subtitle;
        mTextSubtitle.setText(subtitle);
        
        // Without a subtitle, the title gets 10-unit top and bottom margins and the subtitle is
        // removed from layout. A later non-null subtitle does not undo either change.
        if (mSubtitle == null)
        {
            // The cast requires the title's parent in layout_settingsrow to be a LinearLayout.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mTextTitle.getLayoutParams();
            lp.bottomMargin = 10;
            lp.topMargin = 10;
            mTextTitle.setLayoutParams(lp);
            
            lp = (LinearLayout.LayoutParams)mTextSubtitle.getLayoutParams();
            mTextSubtitle.setLayoutParams(lp);
            mTextSubtitle.setVisibility(View.GONE);
        }
    }
    
    public void setRowBackgroundResource(int resid)
    {
        mTableRow_container.setBackgroundResource(resid);
    }
    
    public void setRowBackground(Drawable rowBackground)
    {
        mRowBackground = rowBackground;
        mTableRow_container.setBackgroundDrawable(rowBackground);
    }
    
    public void setFeatureImage(int featureImageId)
    {
        // Resource id 0 clears the image and skips the padding.
        if (featureImageId != 0)
        	mFeatureImage.setPadding(0, 0, 8, 0);
        	
        mFeatureImage.setImageResource(featureImageId);
    }
    
    public void setTitleColor(int color)
    {
    	mTextTitle.setTextColor(color);
    }
    
	/* ---------------- OnClick ------------------ */	

	@Override
	public void onClick(View v)
	{
		// Runs the row's own click handling first, then acts by row kind: toggle rows flip state
		// before listeners see it, so listeners read the new Checked value.
		performClick();
		if (mIsToggleRow)
		{
			setChecked(!mChecked);
			notifyListenersCheckChanged();
		}
		else
			notifyListenersRowClick();
	}

	/* ---------------- OnLongClick ------------------ */	
	
	@Override
	public boolean onLongClick(View v)
	{
        // Fires the row's own long-click handling before deciding whether to offer deletion.
        performLongClick();

        if (mCanDelete)
        {
        	// Passes this row as the alert delegate with id 100, which alertDialogFinished matches
        	// to recognise this confirmation.
        	sbNaviApplication.showAlertBox(mContext, "Delete this?", "Confirmation", "Delete", null, "Cancel", 
        			false, null, this, 100);
        	// Returning true consumes the long press so the view does not go on to treat it as a
        	// click.
        	return true;
        }

		// Non-deletable rows return false, leaving the long press unconsumed.
		return false;
	}
    
	/* ---------------- alertDialogFinished ------------------ */	

    @Override
    public void alertDialogFinished(DialogInterface alert, int alertID, Boolean PositiveButtonPressed, Boolean NeutralButtonPressed, String userText)
    {
        // Ignores other alert ids and any button but the positive one, so cancelling reports
        // nothing.
        if (alertID == 100)
        	if (PositiveButtonPressed)
        	{
        		notifyListenersRowDelete();
        	}
    }

}
