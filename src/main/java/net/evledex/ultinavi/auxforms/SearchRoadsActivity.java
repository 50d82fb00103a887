/*
 * Drives a search screen that looks things up either in the loaded map (by street/place text or by
 * a latitude/longitude pair) or in the saved favourites list, and returns the user's choice to the
 * calling activity. Map searches run on an AsyncTask that calls JNIBridge native search functions;
 * the results, the typed texts and the category checkboxes are kept in the static
 * sbNaviApplication.LastSearchState, so they outlive each instance of this screen. Every mode
 * change, search completion, clear, delete or edit ends in refreshResultItems, which rebuilds the
 * single result section from that shared state or from sbNaviApplication.favourites. A choice is
 * returned by filling resultData with a "result" verb and an "index" (a row index, -1 or -2) and
 * then calling the base right-button handler through superRightButtonPressed.
 */
package net.evledex.ultinavi.auxforms;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.ParametersPasser;
import net.evledex.ultinavi.classes.RightDrawableOnTouchListener;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.SelectionListItem;
import net.evledex.ultinavi.datamodels.FavouriteItem;
import net.evledex.ultinavi.datamodels.GroupedTableData;
import net.evledex.ultinavi.datamodels.GroupedTableDataItem;
import net.evledex.ultinavi.datamodels.GroupedTableDataSection;
import net.evledex.ultinavi.datamodels.POIType;
import net.evledex.ultinavi.datamodels.POITypes;
import net.evledex.ultinavi.datamodels.RoadResultItem;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.datamodels.stMapPoint;
import net.evledex.ultinavi.util.JNIBridge;

public class SearchRoadsActivity extends TableViewActivity {

    /**
     * Anonymous listeners and the inner AsyncTask use this reference to reach the activity's
     * members; it means the same as SearchRoadsActivity.this.
     */
    private SearchRoadsActivity self = this;
    /**
     * These position and view values are read from the launching intent in onCreate, with 99999
     * used when an extra is absent, and are passed unchanged to every native search call.
     */
    double curGPSlon = 99999, curGPSlat = 99999;
    double curMapCenterLon = 99999, curMapCenterLat = 99999;
    int curMapZoom = 99999;

    /**
     * Progress dialog shown by startSearch while a map search runs and dismissed in
     * onSearchFinished; it cannot be cancelled, so the screen stays blocked until the task posts
     * its result.
     */
    private ProgressDialog HUD = null;
    /**
     * The running search task and its parameters; startSearch sets both and onSearchFinished
     * clears both.
     */
    private SearchRequest searchJob = null;
    private SearchRequestParams searchParams = null;

    RadioGroup mModeSearchRadioGroup;
    RadioButton mRadioSearchMap;
    RadioButton mRadioSearchFavourites;
    RadioGroup mModeSearchInMapRadioGroup;
    RadioButton mRadioSearchInMapStreetRegion;
    RadioButton mRadioSearchInMapLatLon;
    EditText mTextSearchTerm;
    Button mButtonSearchTypesAll;
    CheckBox mCheckSearchTypesRoads;
    CheckBox mCheckSearchTypesBuildings;
    CheckBox mCheckSearchTypesLocalities;
    CheckBox mCheckSearchTypesPOIs;
    Spinner mSpinnerPOItypes;
    Button mButtonCoordinates;
    Button mButtonSearch;
    ImageButton mButtonClearPins;
    ImageButton mButtonAddPins;
    ImageButton mButtonAddWaypoints;
    ImageButton mButtonCheck;
    LinearLayout mLayoutSearchRoads;
    FrameLayout mMainToolbar;
    RelativeLayout mLayoutBottom;
    RelativeLayout mLayoutSearchTypes;
    RelativeLayout mLayoutSearchPOITypes;

    /**
     * The "show all" entry that populatePOIsTypesSpinner puts at spinner position 0; getPOIType
     * reports position 0 as type 0.
     */
    SelectionListItem mSelectPOITypeItem;
    /**
     * Term and optional area split out of the input by startSearch. The area stays null when the
     * input has no comma or nothing usable after it.
     */
    String lastSearchTerm = "";
    String lastSearchArea = null;
    
    // 0 = search in map, 1 = favourites
    private int mSearchMode = -1;
    // 0 = streets/places, 1 = lat/lon
    private int mSearchInMapMode = -1;
    /**
     * Only matters in favourites mode: it switches rows from checkable to deletable and makes a
     * row click open the favourite editor.
     */
    private boolean mInEditMode = false;
    
    /**
     * The only table section on this screen; refreshResultItems empties and refills it on every
     * change.
     */
    GroupedTableDataSection secResults;
    
    /**
     * Screen state kept between visits through the static sbNaviApplication.LastSearchState. Each
     * search mode keeps its own text (street text, coordinates text, favourites filter), so
     * switching modes brings each one back.
     */
    public static class SearchState
    {
    	public String SearchText = "";
    	public String CoordinatesText = "";
    	/**
    	 * Null when no search has run, after the clear icon is tapped, or when the native call
    	 * failed; an empty array means the search ran and found nothing. refreshResultItems titles
    	 * both cases "no results".
    	 */
    	public RoadResultItem[] searchResults = null;
    	
    	/**
    	 * Filter for the favourites list: a favourite is shown when its normalized name or region
    	 * contains this text.
    	 */
    	public String FavSearchText = "";

    	public boolean SearchTypesRoads = true;
    	public boolean SearchTypesBuildings = true;
    	public boolean SearchTypesLocalities = true;
    	public boolean SearchTypesPOIs = true;
    	/**
    	 * Spinner position, not a POI type code; position 0 is the "show all" entry.
    	 */
    	public int SearchTypesPOIsSpinnerPosition = 0;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        // The header layout holds the mode radios, the search field and the category controls, so
        // every findViewById below assumes both header and footer are already inflated.
        mLayoutSearchRoads = (LinearLayout) setHeader(R.layout.activity_search_roads_header);
        setFooter(R.layout.activity_search_roads_footer);
        
        curGPSlon = getIntent().getDoubleExtra("curGPSlon", 99999);
        curGPSlat = getIntent().getDoubleExtra("curGPSlat", 99999);
        curMapCenterLon = getIntent().getDoubleExtra("curMapCenterLon", 99999);
        curMapCenterLat = getIntent().getDoubleExtra("curMapCenterLat", 99999);
        curMapZoom = getIntent().getIntExtra("curMapZoom", 99999);
        
        mModeSearchRadioGroup = (RadioGroup) findViewById(R.id.radiogroup_mode_search);
        mRadioSearchMap = (RadioButton) findViewById(R.id.radio_search_map);
        mRadioSearchFavourites = (RadioButton) findViewById(R.id.radio_search_favourites);

        mModeSearchInMapRadioGroup = (RadioGroup) findViewById(R.id.radiogroup_mode_search_map);
        mRadioSearchInMapStreetRegion = (RadioButton) findViewById(R.id.radio_search_map_streetplace);
        mRadioSearchInMapLatLon = (RadioButton) findViewById(R.id.radio_search_map_latlon);
        
        mTextSearchTerm = (EditText) findViewById(R.id.text_search_term);
        
        mButtonSearch = (Button) findViewById(R.id.button_search);
        mButtonSearchTypesAll = (Button) findViewById(R.id.button_search_types_all);
        
        mCheckSearchTypesRoads = (CheckBox) findViewById(R.id.checkBox_roads);
        mCheckSearchTypesBuildings = (CheckBox) findViewById(R.id.checkBox_buildings);
        mCheckSearchTypesLocalities = (CheckBox) findViewById(R.id.checkBox_localities);
        mCheckSearchTypesPOIs = (CheckBox) findViewById(R.id.checkBox_pois);
        mSpinnerPOItypes = (Spinner) findViewById(R.id.spinnerPOItypes);
        mButtonCoordinates = (Button) findViewById(R.id.button_coordinates);
        mButtonClearPins = (ImageButton) findViewById(R.id.button_clearpins);
        mButtonAddPins = (ImageButton) findViewById(R.id.button_addpins);
        mButtonAddWaypoints = (ImageButton) findViewById(R.id.button_addwaypoints);
        mButtonCheck = (ImageButton) findViewById(R.id.button_check);
        mMainToolbar = (FrameLayout) findViewById(R.id.main_toolbar);
        mLayoutBottom = (RelativeLayout) findViewById(R.id.relLayoutBottom);
        mLayoutSearchTypes = (RelativeLayout) findViewById(R.id.relLayoutSearchTypes);
        mLayoutSearchPOITypes = (RelativeLayout) findViewById(R.id.relLayoutSearchPOITypes);

        mCheckSearchTypesRoads.setChecked(sbNaviApplication.LastSearchState.SearchTypesRoads);
        mCheckSearchTypesBuildings.setChecked(sbNaviApplication.LastSearchState.SearchTypesBuildings);
        mCheckSearchTypesLocalities.setChecked(sbNaviApplication.LastSearchState.SearchTypesLocalities);
        mCheckSearchTypesPOIs.setChecked(sbNaviApplication.LastSearchState.SearchTypesPOIs);
                
        // Checks all four categories; each box that actually changes fires its own listener, which
        // updates the POI type row.
        mButtonSearchTypesAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	mCheckSearchTypesRoads.setChecked(true);
            	mCheckSearchTypesPOIs.setChecked(true);
            	mCheckSearchTypesBuildings.setChecked(true);
            	mCheckSearchTypesLocalities.setChecked(true);
            }
        }); 

        // Every category checkbox re-runs fixSearchTypeCheckboxes so the POI type spinner row
        // appears or disappears together with the POI checkbox.
        mCheckSearchTypesRoads.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
            	fixSearchTypeCheckboxes();
            }
        });     
        mCheckSearchTypesBuildings.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
            	fixSearchTypeCheckboxes();
            }
        });     
        mCheckSearchTypesLocalities.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
            	fixSearchTypeCheckboxes();
            }
        });     
        mCheckSearchTypesPOIs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
            	fixSearchTypeCheckboxes();
            }
        });     
        
        // mSearchMode is still -1 here, so this call hides the POI type row; setSearchMode later
        // calls it again with the real mode.
        fixSearchTypeCheckboxes();
        
        // The spinner must get its adapter before the saved position can be selected on the next
        // line.
        populatePOIsTypesSpinner();
        
        mSpinnerPOItypes.setSelection(sbNaviApplication.LastSearchState.SearchTypesPOIsSpinnerPosition);
        
        // Radio ids map to search modes: the map radio gives mode 0 and the favourites radio gives
        // mode 1. setSearchMode ignores a value equal to the current one.
        mModeSearchRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup arg0, int checkedId) {

				switch (checkedId)
				{
				case R.id.radio_search_map :
					self.setSearchMode(0);
					break;

				case R.id.radio_search_favourites :
					self.setSearchMode(1);
					break;
				}				
			}
        });
        
        mModeSearchInMapRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup arg0, int checkedId) {
				switch (checkedId)
				{
				case R.id.radio_search_map_streetplace :
					self.setSearchInMapMode(0);
					break;

				case R.id.radio_search_map_latlon :
					self.setSearchInMapMode(1);
					break;					
				}				
			}
        });
        
        // Search, Done and Next keyboard actions all trigger a search. In map mode the event is
        // consumed (returns true) even when the length check fails; in favourites mode the filter
        // is applied but false is returned, so the keyboard still handles the action.
        this.mTextSearchTerm.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE ||
		        		actionId == EditorInfo.IME_ACTION_NEXT) {
					String searchTerm = new String(mTextSearchTerm.getText().toString()); 
					if (self.searchMode() == 0)
					{
						boolean startSearching = false;
						// Street/place searches need at least 3 characters ("ab" is refused, "abc"
						// passes). Lat/lon mode passes any length, including empty, and leaves the
						// checks to startSearch.
						if (searchTerm.length() > 2 || (self.searchInMapMode() == 1))
							startSearching = true;
						else
						{
							sbNaviApplication.showAlertBox(SearchRoadsActivity.this,
				        			"Please type at least 3 characters ...", "Warning", "OK");
						}

				        if (startSearching)
				        {
				        	startSearch(searchTerm);
		        		}
				        return true;
					}
					else
					{
						sbNaviApplication.LastSearchState.FavSearchText = searchTerm;
						self.refreshResultItems();
					}
		        }
				return false;
			}
        });
        
        // The clear icon is drawn at half its natural size; the bounds must be set before
        // setCompoundDrawables, or the drawable would not show.
        Drawable clearIcon = getResources().getDrawable(R.drawable.clear_x);
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth()/2, clearIcon.getIntrinsicHeight()/2);
        mTextSearchTerm.setCompoundDrawables(null, null, clearIcon, null);
        mTextSearchTerm.setCompoundDrawablePadding(10);
        
        // Tapping the right-hand icon empties the field and saves the empty text into the slot for
        // the current mode. It also drops the stored map results in either mode, then rebuilds the
        // list.
        mTextSearchTerm.setOnTouchListener(new RightDrawableOnTouchListener(mTextSearchTerm) {
            @Override
            public boolean onDrawableTouch(final MotionEvent event) {
                mTextSearchTerm.setText(null);
                if (self.searchMode() == 0)
                {
                	if (self.searchInMapMode() == 0)
                    	sbNaviApplication.LastSearchState.SearchText = mTextSearchTerm.getText().toString();
                    else
                    	sbNaviApplication.LastSearchState.CoordinatesText = mTextSearchTerm.getText().toString();
                }
                else
                {
                	sbNaviApplication.LastSearchState.FavSearchText = mTextSearchTerm.getText().toString();
                }
            	sbNaviApplication.LastSearchState.searchResults = null;
                self.refreshResultItems();
                return false;
            }
        });
        
        // Same rules as the keyboard action: in map mode a search starts only after the length
        // check, and in favourites mode the text simply becomes the list filter.
        mButtonSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String searchTerm = new String(mTextSearchTerm.getText().toString()); 
				if (self.mSearchMode == 0)
				{
					boolean startSearching = false;

					if (searchTerm.length() > 2 || (self.searchInMapMode() == 1))
						startSearching = true;
					else
					{
						sbNaviApplication.showAlertBox(SearchRoadsActivity.this,
			        			"Please type at least 3 characters ...", "Warning", "OK");
					}
		        	if (startSearching)
		        	{
		        		startSearch(searchTerm);
		        	}
				}
				else
				{
					sbNaviApplication.LastSearchState.FavSearchText = searchTerm;
					self.refreshResultItems();
				}
			}
		});
		
        
        mButtonCheck.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Toggles the check marks: if any item is unchecked, all are checked; if all are
				// checked, all are cleared. For example, 3 of 5 checked gives checkAllItems(true)
				// and 5 of 5 gives false. With no items, 0 equals 0, so false is passed.
				self.checkAllItems(self.numOfChecked() != self.numOfItems());
			}
		});
        mButtonCoordinates.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				self.coordinatesEntry();
			}
		});
        
        // Index -1 together with "ClearPins" tells the caller to remove pins rather than add
        // anything.
        mButtonClearPins.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                self.resultData.putExtra("index", -1);
                self.resultData.putExtra("result", "ClearPins");                
                self.superRightButtonPressed();
            }
        });
        mButtonAddPins.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                self.addPins();
            }
        });
        mButtonAddWaypoints.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	self.addWaypoints();
            }
        });
        
		// The right button is hidden here; setSearchMode shows it only in favourites mode, where
		// it toggles edit mode.
		setButtonLeftText("Back");
		setButtonRightText(null);
		setButtonRightVisible(false);
        setMainTitle("Search in Map");
        // Favourites are loaded before any mode is set, because setSearchMode(1) lists them right
        // away.
        sbNaviApplication.favourites.loadFromDefaultFile();
        tableData.setShowGroups(true);
        
        // The section must exist before setSearchInMapMode and setSearchMode run, since both end
        // up calling refreshResultItems, which writes into secResults.
        secResults = tableData.addSection("no results", null, GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
        
        // Clamps the saved index to 0 or 1: a stored 5 becomes 1 and a stored -3 becomes 0.
        int searchEngineModeInMapIndex = Math.max(Math.min(UserSettings.searchFormModeInMapIndex(), 1), 0);
        // The in-map mode is set before the search mode, so setSearchMode(0) restores the text
        // that belongs to the chosen in-map mode. Checking a radio below fires the group listener,
        // but the mode already matches, so the setter does nothing.
        this.setSearchInMapMode(searchEngineModeInMapIndex);
        switch (searchEngineModeInMapIndex)
        {
        case 0 :
            mRadioSearchInMapStreetRegion.setChecked(true);
            mRadioSearchInMapLatLon.setChecked(false);
            break;
        case 1 :
            mRadioSearchInMapStreetRegion.setChecked(false);
            mRadioSearchInMapLatLon.setChecked(true);
        	break;
        }
        
        // Same clamping as above for the map-or-favourites mode. Setting it also saves the
        // settings and fills the list once.
        int searchEngineModeIndex = Math.max(Math.min(UserSettings.searchFormModeIndex(), 1), 0);
        this.setSearchMode(searchEngineModeIndex);        
        switch (searchEngineModeIndex)
        {
        case 0 :
            mRadioSearchFavourites.setChecked(false);
            mRadioSearchMap.setChecked(true);
            break;
        case 1 :
            mRadioSearchFavourites.setChecked(true);
            mRadioSearchMap.setChecked(false);
        	break;
        }
        

        // Sets the right button label to "Edit" and rebuilds the list in normal mode.
        this.setInEditMode(false);
    }

    
    /**
     * Builds the POI type choices from POITypes, sorted by name. The "show all" entry is inserted
     * at index 0 only after sorting, so it always stays first whatever its text. getPOIType reads
     * the selected item's tag as an Integer.
     */
    private void populatePOIsTypesSpinner() {
        final ArrayList<SelectionListItem> items = new ArrayList<SelectionListItem>();
        for (Map.Entry<Integer, POIType> type : POITypes.SharedInstance().entrySet()) {
            POIType t = type.getValue();
            items.add(new SelectionListItem(t.Name, t.Icon, t.Code));
        }
        Collections.sort(items, new Comparator<SelectionListItem>() {
            @Override
            public int compare(SelectionListItem lhs, SelectionListItem rhs) {
                return lhs.text.compareTo(rhs.text);
            }
        });
        mSelectPOITypeItem = new SelectionListItem(String.format("(show all P.O.I. types)"), 0, 0);
        mSelectPOITypeItem.textColor = 0xFF123DDF;
        items.add(0, mSelectPOITypeItem);
        SpinnerAdapter adapter = SelectionListItem.getSpinnerAdapter(this, items);
        mSpinnerPOItypes.setAdapter(adapter);
    }
    
    private void fixSearchTypeCheckboxes()
    {
    	if (!mCheckSearchTypesRoads.isChecked() && !mCheckSearchTypesPOIs.isChecked() &&
    			!mCheckSearchTypesBuildings.isChecked())
        	mCheckSearchTypesLocalities.isChecked();

    	// The POI type picker only matters for map searches with POIs included, so the row is
    	// shown only in mode 0 while the POI box is checked.
    	if (mCheckSearchTypesPOIs.isChecked() && this.mSearchMode == 0)
    		mLayoutSearchPOITypes.setVisibility(View.VISIBLE);
    	else
    		mLayoutSearchPOITypes.setVisibility(View.GONE);
    }

    /**
     * Adds the values of the checked categories, starting from None. startSearch treats a result
     * of 0 as "nothing checked" and refuses to search.
     */
    private int getMapSearchTypes()
    {
    	int searchTypes = UserSettings.MapSearchTypes.None.ToInt();
    	
    	if (mCheckSearchTypesRoads.isChecked())
    		searchTypes += UserSettings.MapSearchTypes.Roads.ToInt();
    	if (mCheckSearchTypesPOIs.isChecked())
    		searchTypes += UserSettings.MapSearchTypes.POIs.ToInt();
    	if (mCheckSearchTypesBuildings.isChecked())
    		searchTypes += UserSettings.MapSearchTypes.Buildings.ToInt();
    	if (mCheckSearchTypesLocalities.isChecked())
    		searchTypes += UserSettings.MapSearchTypes.Localities.ToInt();
    	
    	return searchTypes;
    }
    
    /**
     * Spinner position 0 is the "show all" entry and gives 0; any other position gives the
     * selected item's tag unboxed from Integer.
     */
    private int getPOIType()
    {
    	if (mSpinnerPOItypes.getSelectedItemPosition() == 0)
    		return 0;
    	SelectionListItem item = (SelectionListItem) mSpinnerPOItypes.getSelectedItem();
    	return (Integer)item.tag;
    }
    
    private boolean inEditMode()
    {
    	return mInEditMode;
    }

    /**
     * Switches the right button label and rebuilds the rows, because edit mode changes each
     * favourite row's icon, checkability and delete option.
     */
    private void setInEditMode(boolean mode)
    {
    	mInEditMode = mode;
    	if (mInEditMode)
    	{
    		this.setButtonRightText("Done");
    	}
    	else
    	{
    		this.setButtonRightText("Edit");
    	}
    	this.refreshResultItems();
    }
    private void toggleInEditMode()
    {
    	this.setInEditMode( (! this.inEditMode()) );
    }
    
    private int searchMode()
    {
    	return mSearchMode;
    }
    
    /**
     * Acts only when the mode changes. Mode 0 uses the green colour, shows the bottom action bar
     * and the categories, restores the text for the current in-map mode and resets the hint. Mode
     * 1 uses the orange colour, hides both and restores the favourites filter. Either way the POI
     * row is re-evaluated, the Edit button is shown only for favourites, the mode is saved to
     * settings and the list is rebuilt.
     */
    private void setSearchMode(int searchMode)
    {
    	if (mSearchMode != searchMode)
    	{
    		mSearchMode = searchMode;
            switch (mSearchMode)
            {
            case 0 :
        		mMainToolbar.setBackgroundColor(getResources().getColor(R.color.green_background));
        		mLayoutSearchRoads.setBackgroundColor(getResources().getColor(R.color.green_background));
        		mLayoutBottom.setVisibility(View.VISIBLE);
        		mLayoutSearchTypes.setVisibility(View.VISIBLE);
        		mTextSearchTerm.setText(null);
        		if (this.searchInMapMode() == 0)
        			mTextSearchTerm.append(sbNaviApplication.LastSearchState.SearchText);
        		else
        			mTextSearchTerm.append(sbNaviApplication.LastSearchState.CoordinatesText);
        		this.setMainTitle("Search in Map");
        		// Puts back the street or coordinates hint that favourites mode had replaced, and
        		// saves the in-map mode again.
        		this.updateSearchInMapMode();
            	break;
            case 1 :
        		mMainToolbar.setBackgroundColor(getResources().getColor(R.color.orange_background));
        		mLayoutSearchRoads.setBackgroundColor(getResources().getColor(R.color.orange_background));
        		mLayoutBottom.setVisibility(View.GONE);
        		mLayoutSearchTypes.setVisibility(View.GONE);
        		mTextSearchTerm.setText(null);
        		mTextSearchTerm.append(sbNaviApplication.LastSearchState.FavSearchText);
        		this.setMainTitle("Favourites");
        		mTextSearchTerm.setHint("whole or partial words");
            	break;
            }
            this.fixSearchTypeCheckboxes();
        	this.setButtonRightVisible( this.searchMode() == 1 ? true : false );
        	UserSettings.setSearchFormModeIndex(mSearchMode);
        	UserSettings.saveSettings();
        	this.refreshResultItems();
    	}
    }

    private int searchInMapMode()
    {
    	return mSearchInMapMode;
    }
    
    /**
     * Like setSearchMode, a repeated value is ignored, so checking radios programmatically does
     * not trigger extra saves or text resets.
     */
    private void setSearchInMapMode(int searchMode)
    {
    	if (mSearchInMapMode != searchMode)
    	{
    		mSearchInMapMode = searchMode;
    		this.updateSearchInMapMode();
    	}
    }
    
    /**
     * Sets the hint and restores the saved text for the active in-map mode, then saves that mode
     * to settings. Besides the setter, setSearchMode(0) calls it, which is how the hint returns
     * after favourites mode.
     */
    public void updateSearchInMapMode()
    {
		if (this.mSearchInMapMode == 0)
    	{
    		mTextSearchTerm.setHint("eg: Baker Street, London");
    		mTextSearchTerm.setText(null);
    		mTextSearchTerm.append(sbNaviApplication.LastSearchState.SearchText);;
    	}
    	else if (this.mSearchInMapMode == 1)
    	{
    		mTextSearchTerm.setHint("lat, lon or empty for current map view");
    		mTextSearchTerm.setText(null);
    		mTextSearchTerm.append(sbNaviApplication.LastSearchState.CoordinatesText);    		
    	}
		UserSettings.setSearchFormModeInMapIndex(this.mSearchInMapMode);
		UserSettings.saveSettings();
    }
    
    
    /**
     * rightButtonPressed is overridden here to toggle edit mode, so this wrapper is the only way
     * left to reach the base right-button behaviour that returns resultData.
     */
    public void superRightButtonPressed()
    {
    	super.rightButtonPressed();
    }
    
	/**
	 * The right button is visible only in favourites mode, where it acts as Edit/Done.
	 */
	@Override
	public void rightButtonPressed() {
		this.toggleInEditMode();
	}

    @Override
    public int OnGetValueForRadioSelection(GroupedTableDataSection section) {
        return -1;
    }
    
    /**
     * Counts map results in mode 0 (0 while none are stored) or all favourites in mode 1, whether
     * or not the filter hides some.
     */
    private int numOfItems() 
    {
        int ret = 0;
        switch (this.mSearchMode)
        {
        case 0 :
        	ret = (sbNaviApplication.LastSearchState.searchResults != null ? sbNaviApplication.LastSearchState.searchResults.length : 0);
            break;
        case 1 :
        	ret = sbNaviApplication.favourites.count();
            break;
        }
        return ret;
    }


    /**
     * Counts the model items' checked flags, not the rows. In favourites mode this includes
     * favourites hidden by the filter that are still checked.
     */
    private int numOfChecked() 
    {
        int ret = 0;
        switch (this.mSearchMode)
        {
        case 0 :
        	if (sbNaviApplication.LastSearchState.searchResults != null) {
		    	for(RoadResultItem item : sbNaviApplication.LastSearchState.searchResults) {
		    		if(item.checked) {
		    			ret++;
		    		}
		    	}
        	}
            break;
        case 1 :
	    	for(FavouriteItem item : sbNaviApplication.favourites) {
	    		if(item.checked) {
	    			ret++;
	    		}
	    	}
            break;
        }
        return ret;
    }
    /**
     * Only items bound to a row (userControl set) are changed, so an item without a row keeps its
     * checked flag. The row and the model flag are both set, and notifyDataSetChanged redraws the
     * list.
     */
    private void checkAllItems(Boolean allChecked) 
    {
        switch (this.mSearchMode)
        {
        case 0 :
        	if (sbNaviApplication.LastSearchState.searchResults != null) {
		    	for(RoadResultItem item : sbNaviApplication.LastSearchState.searchResults) {
		    		if (item.userControl != null)
		    		{
		    			((GroupedTableDataItem)item.userControl).setChecked(allChecked);
		    			item.checked = allChecked;
		    		}
		    	}
        	}
            break;
        case 1 :
	    	for(FavouriteItem item : sbNaviApplication.favourites) {
	    		if (item.userControl != null)
	    		{
	    			((GroupedTableDataItem)item.userControl).setChecked(allChecked);
	    			item.checked = allChecked;
	    		}
	    	}
            break;
        }
        
        this.notifyDataSetChanged();
    }
    
    
    /**
     * Keeps the base class's menu and returns true so that menu is displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        return true;
    }
    
    /**
     * Lookup table built on the first call to removeAccents and reused afterwards.
     */
    private static HashMap<Character, Character> MAP_NORM;
    /**
     * Replaces each character that has an entry in MAP_NORM and leaves the others unchanged, so
     * the length never changes. Search input and favourite names both go through it before
     * upper-casing, which makes comparisons ignore these accents. A null input gives an empty
     * string.
     */
    public static String removeAccents(String text) {

        if (MAP_NORM == null || MAP_NORM.size() == 0) {
            MAP_NORM = new HashMap<Character, Character>();
            // A
              MAP_NORM.put('\u00C0', 'A');
              MAP_NORM.put('\u00C1', 'A');
              MAP_NORM.put('\u00C2', 'A');
              MAP_NORM.put('\u00C3', 'A');
              MAP_NORM.put('\u00C4', 'A');
            // E
              MAP_NORM.put('\u00C8', 'E');
              MAP_NORM.put('\u00C9', 'E');
              MAP_NORM.put('\u00CA', 'E');
              MAP_NORM.put('\u00CB', 'E');
            // I
              MAP_NORM.put('\u00CD', 'I');
              MAP_NORM.put('\u00CC', 'I');
              MAP_NORM.put('\u00CE', 'I');
              MAP_NORM.put('\u00CF', 'I');
            // U
              MAP_NORM.put('\u00D9', 'U');
              MAP_NORM.put('\u00DA', 'U');
              MAP_NORM.put('\u00DB', 'U');
              MAP_NORM.put('\u00DC', 'U');
            // O
              MAP_NORM.put('\u00D2', 'O');
              MAP_NORM.put('\u00D3', 'O');
              MAP_NORM.put('\u00D4', 'O');
              MAP_NORM.put('\u00D5', 'O');
              MAP_NORM.put('\u00D6', 'O');
            // N
              MAP_NORM.put('\u00D1', 'N');
              //C
              MAP_NORM.put('\u00C7', 'C');
              // Others
              MAP_NORM.put('\u00AA', 'A');
              MAP_NORM.put('\u00BA', 'O');
              MAP_NORM.put('\u00A7', 'S');
              MAP_NORM.put('\u00B3', '3');
              MAP_NORM.put('\u00B2', '2');
              MAP_NORM.put('\u00B9', '1');
              
              
            // a
              MAP_NORM.put('\u00E0', 'a');
              MAP_NORM.put('\u00E1', 'a');
              MAP_NORM.put('\u00E2', 'a');
              MAP_NORM.put('\u00E3', 'a');
              MAP_NORM.put('\u00E4', 'a');
            // e
              MAP_NORM.put('\u00E8', 'e');
              MAP_NORM.put('\u00E9', 'e');
              MAP_NORM.put('\u00EA', 'e');
              MAP_NORM.put('\u00EB', 'e');
            // i
              MAP_NORM.put('\u00ED', 'i');
              MAP_NORM.put('\u00EC', 'i');
              MAP_NORM.put('\u00EE', 'i');
              MAP_NORM.put('\u00EF', 'i');
            // u
              MAP_NORM.put('\u00F9', 'u');
              MAP_NORM.put('\u00FA', 'u');
              MAP_NORM.put('\u00FB', 'u');
              MAP_NORM.put('\u00FC', 'u');
            // o
              MAP_NORM.put('\u00F2', 'o');
              MAP_NORM.put('\u00F3', 'o');
              MAP_NORM.put('\u00F4', 'o');
              MAP_NORM.put('\u00F5', 'o');
              MAP_NORM.put('\u00F6', 'o');
            // n
              MAP_NORM.put('\u00F1', 'n');
              //C
              MAP_NORM.put('\u00E7', 'c');

              // Greek
              MAP_NORM.put('\u03AC', '\u03B1');
              MAP_NORM.put('\u03AD', '\u03B5');
              MAP_NORM.put('\u03AF', '\u03B9');
              MAP_NORM.put('\u03CC', '\u03BF');
              MAP_NORM.put('\u03CD', '\u03C5');
              MAP_NORM.put('\u03AE', '\u03B7');
              MAP_NORM.put('\u03C2', '\u03C3');
              MAP_NORM.put('\u03CE', '\u03C9');
              MAP_NORM.put('\u0386', '\u03B1');
              MAP_NORM.put('\u0388', '\u03B5');
              MAP_NORM.put('\u038A', '\u03B9');
              MAP_NORM.put('\u038C', '\u03BF');
              MAP_NORM.put('\u038E', '\u03C5');
              MAP_NORM.put('\u0389', '\u03B7');
              MAP_NORM.put('\u038F', '\u03C9');
              
        }

        
        // Checked after the table is built, so the first call builds the table even when its input
        // is null.
        if (text == null)
        {
        	return "";
        }
        
        StringBuilder sb = new StringBuilder(text);
        // The builder starts as a copy of text, so both have the same length and index i is valid
        // in both.
        for(int i = 0; i < text.length(); i++) {
            Character c = MAP_NORM.get(sb.charAt(i));
            if (c != null) {
                sb.setCharAt(i, c.charValue());
            }
        }
        return sb.toString();
    }

    /**
     * Inputs for one map search: searchTerm and searchArea come from the comma split in
     * startSearch, and searchMode carries the in-map mode.
     */
    public class SearchRequestParams
    {
    	String searchTerm;
    	String searchArea;
    	int searchMode = 0;
    }
    
    /**
     * items keeps whatever array the native call returned, and stays null if that call threw.
     */
    public class SearchRequestResult
    {
    	public RoadResultItem[] items = null;
    }
    
    public class SearchRequestProgress
    {
    	
    }
    

    /**
     * Runs the native map search in the background. onPostExecute then hands the result to
     * onSearchFinished on the main thread, which stores it and removes the progress dialog.
     */
    public class SearchRequest extends AsyncTask<SearchRequestParams, SearchRequestProgress, SearchRequestResult> {

        @Override
        protected SearchRequestResult doInBackground(SearchRequestParams... params) {

        	SearchRequestResult result = new SearchRequestResult(); 
        	
        	try
        	{
				Log.i("AsyncTask", "doInBackground 1");
	        	// Only the first parameter object is used; startSearch always passes exactly one.
	        	SearchRequestParams requestParams = params[0];
            	Log.i("AsyncTask", String.format("doInBackground 2: %s", requestParams.searchTerm));
	        	
	        	String searchTerm = requestParams.searchTerm !=null ? new String(requestParams.searchTerm) : null;  
	    		String searchArea = requestParams.searchArea != null ? new String(requestParams.searchArea) : null;
	    		
            	Log.i("AsyncTask", String.format("doInBackground 3: %s", searchTerm));
	    		
	            // searchMode holds the in-map mode: 0 = streets/places, 1 = lat/lon
	            switch (requestParams.searchMode)
	            {
	            case 0 :
	            	// Street/place search: the term, plus the optional area (null when none was
	            	// typed), is matched around the given GPS and map-view state using the checked
	            	// categories and the POI type filter.
	            	result.items = JNIBridge.searchMapRoads(searchTerm,
	            			searchArea, UserSettings.getSearchOnlyInVisibleArea(),
	            			curGPSlon, curGPSlat,
	            			curMapCenterLon, curMapCenterLat, curMapZoom,
	            			getMapSearchTypes(), getPOIType()
	            			);
	            	break;
	            // Lat/lon search defaults to the current map centre. When both parts are
	            // non-empty, the term is read as latitude and the area as longitude, with 0.0 if
	            // parsing fails. For example, "37.98, -23.72" gives lat 37.98 and lon -23.72,
	            // while an empty input keeps the map centre.
	            case 1 :
				double lat = self.curMapCenterLat;
				double lon = self.curMapCenterLon;
				if (searchTerm != null && searchArea != null && searchTerm.length() > 0 && searchArea.length() > 0)
				{
					lat = SbUtils.parseDouble(searchTerm, 0.0);
					lon = SbUtils.parseDouble(searchArea, 0.0);
				}        	            	
				boolean onlyInVisibleArea = UserSettings.getSearchOnlyInVisibleArea();
					result.items = JNIBridge.searchMapRoadsInLatLon(
	            			lat, lon, onlyInVisibleArea,
	            			curGPSlon, curGPSlat,
	            			curMapCenterLon, curMapCenterLat, curMapZoom,
	            			getMapSearchTypes(), getPOIType()
	            			);
					break;
	            }
        	
	            Log.i("AsyncTask", "doInBackground 4");
        	}
        	catch (Exception ex)
        	{
        		ex.printStackTrace();
        	}
        	
            return result;
        }

        @Override
        protected void onPostExecute(SearchRequestResult result) {
            super.onPostExecute(result);
            
            self.onSearchFinished(result);
        }


    }

    /**
     * Validates the input, saves the typed text and category choices into LastSearchState, hides
     * the keyboard, normalizes and splits the term, checks coordinates in lat/lon mode, then shows
     * the progress dialog and starts SearchRequest.
     */
    private void startSearch(String searchTerm) 
    {
        if (self.searchMode() == 0)
        {
        	// Returns before anything is saved, so a refused search leaves the stored state as it
        	// was.
        	if (getMapSearchTypes() == 0)
        	{
        		Toast.makeText(SearchRoadsActivity.this, "Please check one or more cateogories first", Toast.LENGTH_LONG).show();
    			return;
        	}
            if (this.searchInMapMode() == 0)
            	sbNaviApplication.LastSearchState.SearchText = mTextSearchTerm.getText().toString();
            else
            	sbNaviApplication.LastSearchState.CoordinatesText = mTextSearchTerm.getText().toString();
        }
        else
        {
        	sbNaviApplication.LastSearchState.FavSearchText = mTextSearchTerm.getText().toString();
        }

    	// Saving the checkboxes and spinner position here is what lets the next onCreate restore
    	// them.
    	sbNaviApplication.LastSearchState.SearchTypesRoads = mCheckSearchTypesRoads.isChecked();
    	sbNaviApplication.LastSearchState.SearchTypesBuildings = mCheckSearchTypesBuildings.isChecked();
    	sbNaviApplication.LastSearchState.SearchTypesLocalities = mCheckSearchTypesLocalities.isChecked();
    	sbNaviApplication.LastSearchState.SearchTypesPOIs = mCheckSearchTypesPOIs.isChecked();
    	sbNaviApplication.LastSearchState.SearchTypesPOIsSpinnerPosition = mSpinnerPOItypes.getSelectedItemPosition();
        
		InputMethodManager imm = (InputMethodManager)sbNaviApplication.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mTextSearchTerm.getWindowToken(), 0);
        
		// Example: "Baker Street, London" becomes "BAKER STREET, LONDON", giving term "BAKER
		// STREET" and area "LONDON". Only the first two parts are used, so "A, B, C" gives area
		// "B". "BAKER," splits to one part because trailing empty strings are dropped, and "BAKER,
		// " gives an area that trims to empty and so becomes null.
		searchTerm = removeAccents(searchTerm.trim()).toUpperCase();
		String[] searchArr = searchTerm.split(",");
		if (searchArr.length > 1) {
			lastSearchTerm = searchArr[0].trim();
			lastSearchArea = searchArr[1].trim();
			if (lastSearchArea.length() == 0)
				lastSearchArea = null;
		} else {
			lastSearchTerm = searchArr[0].trim();
			lastSearchArea = null;
		}

		boolean startSearching = true;
		// In lat/lon mode, input that is empty after trimming is accepted and searches around the
		// current map centre. Otherwise both parts must match an optional minus sign, digits with an
		// optional dot and more digits, for example "37.98, -23.72". Anything else raises the "Invalid Coordinates" alert
		// and no search starts.
		if (self.searchMode() == 0 
				&& (self.searchInMapMode() == 1))
		{
			// an empty term searches around the current map view
			if (
		    	searchTerm.length() != 0  
					&&  
				(lastSearchTerm == null || lastSearchArea == null 
				|| lastSearchTerm.length() <= 0 || lastSearchArea.length() <= 0
				|| ! lastSearchTerm.matches("-?\\d+(?:\\.\\d+)?") || ! lastSearchArea.matches("-?\\d+(?:\\.\\d+)?"))
					)
			{
				startSearching = false;
			}
			
		}
		
		if (!startSearching)
		{
			sbNaviApplication.showAlertBox(SearchRoadsActivity.this, "Invalid Coordinates", "Warning", "OK");
			return;
		}
		
		
		Log.i("SearchTerm", String.format("%s, %s", lastSearchTerm, lastSearchArea));

		// A new dialog is made for each search; onSearchFinished dismisses the one held in HUD.
		HUD = null;
		HUD = new ProgressDialog(self);
        HUD.setTitle("searching ...");
        HUD.setIndeterminate(true);
        HUD.setCancelable(false);
        HUD.setCanceledOnTouchOutside(false);
        HUD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        HUD.show();   
        
		searchJob = null;
		searchJob = new SearchRequest();
		searchParams = null;
		searchParams = new SearchRequestParams();
		searchParams.searchTerm = lastSearchTerm;
		searchParams.searchArea = lastSearchArea;
		// The in-map mode is read once here, when the search starts; doInBackground switches on
		// this stored value.
		searchParams.searchMode = this.mSearchInMapMode;
		searchJob.execute(searchParams);
    	
        
        
    }
    
	/**
	 * Rebuilds the single section from scratch and ends with reloadData. In mode 0 the rows come
	 * from the stored map results. In mode 1 they come from the favourites that match the filter,
	 * with edit mode deciding each row's icon, check box and delete option.
	 */
	private void refreshResultItems() 
    {
    	this.secResults.empty();
    	
        switch (this.mSearchMode)
        {
        case 0 :
        	if (sbNaviApplication.LastSearchState.searchResults != null) {
            	int count = sbNaviApplication.LastSearchState.searchResults.length;
            	if (count > 0) {
	            	// The subtitle depends on the visible-area setting, so the same results are
	            	// described differently once that setting changes.
	            	this.secResults.mTitle = String.format("%d results", count);
	            	if (UserSettings.getSearchOnlyInVisibleArea()) {
	            		this.secResults.mSubtitle = "the results are within the currently visible map area";
	            	}
	            	else {
	            		this.secResults.mSubtitle = null;
	            	}
            	} else {
	            	this.secResults.mTitle = "no results";
	            	if (UserSettings.getSearchOnlyInVisibleArea()) {
	            		this.secResults.mSubtitle = "searches within the currently visible map area";
	            	}
	            	else {
	            		this.secResults.mSubtitle = null;
	            	}
            	}
            	for (int i=0; i<count; i++)
            	{
            		RoadResultItem roadItem = sbNaviApplication.LastSearchState.searchResults[i];
            		// Rows show the icon for their category; a POI with a positive subtype uses
            		// that subtype's own icon instead.
            		int imgIconSrc = roadItem.mapSearchType.toImageResId();
            		if(roadItem.poiSubtype > 0) {
            			imgIconSrc = POIType.getIconByTypeHashed(roadItem.poiSubtype);
            		}
        			// Subtitle layout is "[distance angle] region", built from the result item's
        			// own formatting methods.
        			GroupedTableDataItem elem = 
        					this.secResults.addSimpeItem(
        							roadItem.title,
        							String.format("[%s %s] %s", roadItem.getDistanceString(), roadItem.getAngleString(), roadItem.getNearestRegion())
        							, imgIconSrc, false);
        			elem.setCanBeChecked(true);
        			elem.mChecked = roadItem.checked;
        			elem.userData = roadItem;
        			// Linking row and item both ways lets checkAllItems reach the row from the
        			// item, and lets the click and check callbacks reach the item from the row.
        			roadItem.userControl = elem;
        			// The array index is the value sent back as "index" when a single result is
        			// tapped.
        			roadItem.displayIndex = i;
            	}
        	}
        	else
        	{
            	this.secResults.mTitle = "no results";
            	if (UserSettings.getSearchOnlyInVisibleArea()) {
            		this.secResults.mSubtitle = "searches within the currently visible map area";
            	}
            	else {
            		this.secResults.mSubtitle = null;
        		}
        	}
            break;
        case 1 :
        	boolean addData = false;
    		int count = sbNaviApplication.favourites.count();
    		int shownCount = 0;
    		int image = 0;
    		// In edit mode every favourite row shows the edit icon; otherwise the image id stays
    		// 0.
    		if (this.inEditMode())
    			image = R.drawable.icon_edit;
        	for (int i=0; i<count; i++)
        	{
    			FavouriteItem favItem = sbNaviApplication.favourites.get(i);
        		addData = false;
        		// The filter is a substring test on the normalized, upper-cased name and region.
        		// For example, the filter "lon" becomes "LON" and matches a favourite whose region
        		// is "London". An empty or null filter shows every favourite.
        		if ((sbNaviApplication.LastSearchState.FavSearchText != null && sbNaviApplication.LastSearchState.FavSearchText.length() > 0))
    			{
        			String t = removeAccents(sbNaviApplication.LastSearchState.FavSearchText.trim()).toUpperCase();
        			String n = removeAccents(favItem.name.trim()).toUpperCase();
        			String r = removeAccents(favItem.region.trim()).toUpperCase();
    				if (n.indexOf(t) >= 0 || r.indexOf(t) >= 0)
    				{
    					addData = true;
    				}
    			}
        		else
        		{
        			addData = true;
        		}

        		if (addData)
        		{
        			shownCount++;
	        		GroupedTableDataItem elem = 
	        				this.secResults.addSimpeItem(
	        						favItem.name, 
	        						favItem.region, image, false);
	        		// Edit mode swaps the check box for the delete option, so a row can be deleted
	        		// or checked but never both.
	        		elem.setCanBeChecked(! this.inEditMode());
	        		elem.mChecked = favItem.checked;
	        		elem.setCanDelete(this.inEditMode());
	        		elem.userData = favItem;
	        		favItem.userControl = elem;
	        		// Stores the index in the full favourites list, not the row position. If only
	        		// the 2nd and 5th favourites match, their indices are 1 and 4.
	        		favItem.displayIndex = i;
        		}
            }
        	// The title counts the shown rows only, so a filter lowers the number even when more
        	// favourites exist.
        	if (shownCount > 0) {
            	this.secResults.mTitle = String.format("%d favourites", shownCount);
            	this.secResults.mSubtitle = "";
        	} else {
            	this.secResults.mTitle = "no favourites";
            	this.secResults.mSubtitle = "";
        	}
            break;
        }
        this.reloadData();
    	
    }

    /**
     * items may be null after a failed search; it is stored as is, and refreshResultItems shows
     * "no results". The dialog is dismissed after the list has been rebuilt.
     */
    private void onSearchFinished(SearchRequestResult searchResultItems)
    {
    	sbNaviApplication.LastSearchState.searchResults = searchResultItems.items;
    	this.refreshResultItems();
        
        HUD.dismiss();
		searchJob = null;
		searchParams = null;
    }

	/**
	 * Copies the row's new check state back into the model item. The exact-class test skips any
	 * row whose userData is some other type.
	 */
	@Override
	public void OnGroupedTableDataSectionItemCheckedChanged(
			GroupedTableDataSection section, GroupedTableDataItem changedItem) {
		super.OnGroupedTableDataSectionItemCheckedChanged(section, changedItem);
		
		if (changedItem.userData != null)
		{
	        switch (this.mSearchMode)
	        {
	        case 0 :
	        	if (changedItem.userData.getClass().equals(RoadResultItem.class)) {
	        		RoadResultItem roadItem = (RoadResultItem)changedItem.userData;
	        		roadItem.checked = changedItem.getChecked();
	        	}        	
	            break;
	        case 1 :
	        	if (changedItem.userData.getClass().equals(FavouriteItem.class)) {
	        		FavouriteItem favItem = (FavouriteItem)changedItem.userData;
	        		favItem.checked = changedItem.getChecked();
	        	}
	            break;
	        }
		}
	}
	

	/**
	 * In map mode a tap returns that one result at once with "AddPins". In favourites mode a tap
	 * either opens the editor (in edit mode) or returns that favourite with "AddFavourites".
	 */
	@Override
	public void OnGroupedTableDataSectionItemClick(
			GroupedTableDataSection section, GroupedTableDataItem item) {
		super.OnGroupedTableDataSectionItemClick(section, item);
		
		if (item.userData != null)
		{
	        switch (this.mSearchMode)
	        {
	        case 0 :
	        	if (item.userData.getClass().equals(RoadResultItem.class)) {
	        		RoadResultItem roadItem = (RoadResultItem)item.userData;

	                self.resultData.putExtra("index", roadItem.displayIndex);
	        		self.resultData.putExtra("result", "AddPins");
	        		superRightButtonPressed();
	        	}        	
	            break;
	        case 1 :
	        	if (item.userData.getClass().equals(FavouriteItem.class)) {
	        		FavouriteItem favItem = (FavouriteItem)item.userData;
	        		if (this.inEditMode())
	        		{
			            Intent intent = new Intent(this, FavouriteEditActivity.class);
			            // The favourite goes to the editor through the shared ParametersPasser
			            // rather than through the intent, so the editor works on the same object.
			            ParametersPasser.globalInstance().put("FavouriteEditActivity.favItem", favItem);
			            // The request code comes from the editor class's hash; onActivityResult
			            // uses the same expression to recognise this result.
			            startActivityForResult(intent, Math.abs(FavouriteEditActivity.class.hashCode()));
	        		}
	        		else
	        		{
		                self.resultData.putExtra("index", favItem.displayIndex);
		        		self.resultData.putExtra("result", "AddFavourites");
		        		superRightButtonPressed();
	        		}
	        	}
	            break;
	        }
		}
	}
	

	/**
	 * Deletion is accepted only for favourites in edit mode; the list file is saved before the
	 * rows are rebuilt.
	 */
	@Override
	public void OnGroupedTableDataSectionItemDelete(
			GroupedTableDataSection section, GroupedTableDataItem item) 
	{
		super.OnGroupedTableDataSectionItemDelete(section, item);
		
		if (item.userData != null)
		{
	        switch (this.mSearchMode)
	        {
	        case 0 :
	        	break;
	        case 1 :
	        	if (item.userData.getClass().equals(FavouriteItem.class) && this.inEditMode()) {
	        		FavouriteItem favItem = (FavouriteItem)item.userData;
	        		sbNaviApplication.favourites.remove(favItem);
	    			sbNaviApplication.favourites.saveToDefaultFile();
	    			refreshResultItems();                    
	        	}
	            break;
	        }
		}
	}
	

	/**
	 * Handles two kinds of result: an edited favourite, and coordinates entered by hand that are
	 * snapped to the nearest road.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    if (requestCode == Math.abs(FavouriteEditActivity.class.hashCode())) 
	    {
	        // Make sure the request was successful
	        if (resultCode == RESULT_OK) 
	        {
	        	// Leaving edit mode already rebuilds the list; the favourites are then saved and
	        	// the list rebuilt again.
	        	this.setInEditMode(false);
	        	sbNaviApplication.favourites.saveToDefaultFile();
				this.refreshResultItems();                    
	        }
	    }
	    else if (requestCode == Math.abs(CoordinatesEntryActivity.class.hashCode())) 
	    {
	        // Make sure the request was successful
	        if (resultCode == RESULT_OK) 
	        {
	        	if (data == null)
	        		return;

	        	// Missing extras read as 0.
	        	double pointLat = data.getDoubleExtra("latitude", 0);
	        	double pointLon = data.getDoubleExtra("longitude", 0);
	        	
	        	// The coordinate is stored before the bounds check, so the next entry form is
	        	// pre-filled with it even when it lies outside the map.
	        	UserSettings.setLastEntryCoordinate(pointLon, pointLat);
	        	UserSettings.saveSettings();
	        	
	        	// A return value of 0 is treated as outside the map: a toast is shown and nothing
	        	// is returned to the caller.
	        	if (JNIBridge.checkPointBelongsToMap(pointLat, pointLon) == 0)
	        	{
	        		Toast.makeText(getApplicationContext(), 
	           			 String.format("The point you selected is not inside the bounds of this map!"), 
	           			 Toast.LENGTH_LONG).show();
	        		return;
	        	}

	        	// This call takes longitude before latitude, while checkPointBelongsToMap above
	        	// takes latitude first.
	        	RoadResultItem[] res = JNIBridge.searchClosestRoad(pointLon, pointLat, curGPSlon, curGPSlat);
	        	
	        	if (res == null || res.length <= 0)
	        	{
	        		Toast.makeText(getApplicationContext(), 
	           			 String.format("No roads found on your selected coordinates!"), 
	           			 Toast.LENGTH_LONG).show();
	        		return;
	        	}
	        	
	        	// Only the first road returned is used for the pin.
	        	RoadResultItem item = res[0];
	        	
	            resultData.putExtra("result", "AddPinFromCoordinates");
	            
                resultData.putExtra("midPointLat", item.midPointLat);
	            resultData.putExtra("midPointLon", item.midPointLon);
	            resultData.putExtra("titleForPin", item.getTitleForPin());
	            // A road without a title is sent as "(anonymous road)".
	            resultData.putExtra("title", (item.title != null ? item.title : "(anonymous road)" ));
	            resultData.putExtra("nearestRegion", item.getNearestRegion());
	            resultData.putExtra("closestNode_nodeID", item.closestNode_nodeID);
	            resultData.putExtra("closestNode_edgeID", item.closestNode_edgeID);
	            
                superRightButtonPressed();        
                
	        }
	    }
	}
    
    /**
     * Sends back every checked item as pins, or every checked favourite in favourites mode. With
     * nothing checked, a toast is shown and the screen stays open.
     */
    private void addPins() {
        // an index of -2 refers to all checked items
        if (self.numOfChecked() > 0) {
        	
            switch (this.mSearchMode)
            {
            case 0 :
                self.resultData.putExtra("index", -2);
                self.resultData.putExtra("result", "AddPins");
            	break;
            case 1 :
                self.resultData.putExtra("index", -2);
                self.resultData.putExtra("result", "AddFavourites");
            	break;
            }
            
            superRightButtonPressed();            
        }
        else {
            Toast.makeText(getApplicationContext(), 
                           String.format("please select one or more items first"), 
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same as addPins, but the checked items or favourites are returned as waypoints.
     */
    private void addWaypoints() {
    	// an index of -2 refers to all checked items
        if (self.numOfChecked() > 0) 
        {
        	
            switch (this.mSearchMode)
            {
            case 0 :
                self.resultData.putExtra("index", -2);
                self.resultData.putExtra("result", "AddWaypoints");
            	break;
            case 1 :
                self.resultData.putExtra("index", -2);
                self.resultData.putExtra("result", "AddFavouritesToWaypoints");
            	break;
            }
            
            superRightButtonPressed();            
            
        } else {
            Toast.makeText(getApplicationContext(), 
                           String.format("please select one or more items first"), 
                           Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Opens the coordinate entry form pre-filled with the last stored coordinate, where x is sent
     * as longitude and y as latitude. onActivityResult handles the answer using the same
     * hash-based request code.
     */
    private void coordinatesEntry()
    {
        Intent intent = new Intent(this, CoordinatesEntryActivity.class);
        stMapPoint lastCoordinate = UserSettings.lastEntryCoordinate();
        
        intent.putExtra("lastCoordinates.lon", lastCoordinate.x);
        intent.putExtra("lastCoordinates.lat", lastCoordinate.y);
        
        startActivityForResult(intent, Math.abs(CoordinatesEntryActivity.class.hashCode()));
    }

}
