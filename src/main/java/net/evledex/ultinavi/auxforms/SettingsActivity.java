/*
 * Shows the app's settings as a grouped table and keeps the static UserSettings in step with it.
 * onCreate builds the sections and loads the stored settings. It then records baselines for the
 * selected map, the labels magnification and the Evledex4Real toggle, and fills every row from
 * UserSettings. Most toggles, radio groups and picker dialogs write into UserSettings as soon as
 * the user edits them, but Evledex4Real is applied only in rightButtonPressed. Save persists the
 * settings when the dirty flag is set and returns change flags in the result intent, while Cancel
 * offers to discard and reloads the stored values.
 */
package net.evledex.ultinavi.auxforms;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import java.util.ArrayList;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.CloudVersionInfo;
import net.evledex.ultinavi.classes.LoginCredentials;
import net.evledex.ultinavi.classes.SelectionListItem;
import net.evledex.ultinavi.datamodels.GroupedTableData.GroupedTableDataSectionKind;
import net.evledex.ultinavi.datamodels.GroupedTableDataItem;
import net.evledex.ultinavi.datamodels.GroupedTableDataSection;
import net.evledex.ultinavi.datamodels.MapConfig;
import net.evledex.ultinavi.datamodels.MapConfigsCollection;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.UserSettings.DijkstraDirectedTurnsPenaltyMode;
import net.evledex.ultinavi.datamodels.UserSettings.DijkstraSearchMode;
import net.evledex.ultinavi.datamodels.UserSettings.LabelsDisplayModes;
import net.evledex.ultinavi.datamodels.UserSettings.LangageCodes;
import net.evledex.ultinavi.datamodels.UserSettings.MapColorsMode;
import net.evledex.ultinavi.datamodels.UserSettings.UIMagnificationFactor;
import net.evledex.ultinavi.datamodels.UserSettings.VehicleTypes;
import net.evledex.ultinavi.datamodels.VoiceConfig;
import net.evledex.ultinavi.datamodels.VoiceConfigsCollection;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.datamodels.sbNaviApplication.AppFlavor;

/**
 * Builds on TableViewActivity, which supplies tableData, the left and right buttons and the item,
 * toggle and radio callbacks overridden below.
 */
public class SettingsActivity extends TableViewActivity {

	/**
	 * Main setting sections
	 */	
	
	GroupedTableDataSection secSystem;	
	GroupedTableDataSection secGeneral;
	GroupedTableDataSection secRoadLabels;
	GroupedTableDataSection secSimSpeed; 
	/**
	 * Created only when UserSettings.DEBUGGING_MODE is true in onCreate, like the five debug item
	 * fields; otherwise they stay null, and every later use is guarded by the same flag.
	 */
	GroupedTableDataSection secDebug;
	 
	
	/**
	 * System section items 
	 */	
	GroupedTableDataItem itemSysInfo;
	/**
	 * Read through null checks in onCreate and in the toggle handler, so the row can be left out
	 * without breaking those paths.
	 */
	GroupedTableDataItem itemNotifyForUpdates;  
	GroupedTableDataItem itemSysMapsList;
	
	/**
	 * General section items 
	 */	
	GroupedTableDataItem itemUserAccount;
	GroupedTableDataItem itemAppVersion;
	GroupedTableDataItem itemLanguage;
	GroupedTableDataItem itemVoice;
	GroupedTableDataItem itemMacros;
	GroupedTableDataItem itemMapColorsMode;
	GroupedTableDataItem itemVehicleType;
	GroupedTableDataItem itemMap;
	GroupedTableDataItem itemEnableSb4R;
	GroupedTableDataItem itemSnapToRoad;
	GroupedTableDataItem itemStayAlwaysOn;
	GroupedTableDataItem itemStartupRouteRecording;
	GroupedTableDataItem itemRepeatRouteReplay;
	GroupedTableDataItem itemAutoMapSwitch;
	GroupedTableDataItem itemSearchInVisibleArea;
	GroupedTableDataItem itemDijkstraSearchMode;
	GroupedTableDataItem itemDijkstraDirectedTurnsPenaltyMode;
	GroupedTableDataItem itemLayoutMagnificationFactor;
	GroupedTableDataItem itemLabelsMagnificationFactor;
		
	/**
	 * Debugging section items 
	 */	
	GroupedTableDataItem itemDebugDemo;
	GroupedTableDataItem itemDebugSkipZoom;
	GroupedTableDataItem itemDebugInfo;
	GroupedTableDataItem itemShowMapStatistics;
	GroupedTableDataItem itemInertialGestures;
	 
	/**
	 * Aux stuff 
	 */	
	GroupedTableDataItem item;
	/**
	 * Each selected...Index field holds the row last tapped in its picker dialog. Its show method
	 * resets it to -1, so pressing OK without tapping a row leaves the setting unchanged.
	 */
	private int selectedLanguageIndex;
	private int selectedVoiceIndex;
	private int selectedMapIndex;
	/**
	 * Integer form of the labels magnification factor captured in onCreate;
	 * fontMagnificationWasChanged compares against it when the screen is saved.
	 */
	private int oldFontMagnificationID;
	private int selectedMapColorsModeIndex;
	private int selectedVehicleTypeIndex;
	private int selectedDijkstraSearchModeIndex;
	private int selectedDijkstraDirectedTurnsPenaltyModeIndex;
	private int selectedLayoutMagnificationFactorIndex;
	private int selectedLabelsMagnificationFactorIndex;
	private boolean oldEnableSb4R;
	/**
	 * Map ID captured in onCreate and possibly null; mapWasChanged handles the null case
	 * explicitly.
	 */
	private String oldMapID;
	
	
	/**
	 * Null means no stored login, and the account row then shows "not logged-in" instead of an
	 * address.
	 */
	private String evledexUserEmailAddress = null;
	 
	/**
	 * Fills a fresh LoginCredentials from the application's store and keeps only its email. It is
	 * called before the account row is built and again when LoginActivity returns.
	 */
	private void readLoginEmail() { 
		LoginCredentials c = new LoginCredentials();
		sbNaviApplication.loadEvledexCredentials(c);
		evledexUserEmailAddress = c.email;
	}
	
	@Override       
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setButtonLeftText("Cancel");
    	setButtonRightText("Save");
    	setMainTitle("Settings");
    	 
    	readLoginEmail();
    	 
    	sbNaviApplication.loadAppVersionInfo(); 
     	
    
		// Stays 0 unless a newer build is known, in which case the System Info row shows the
		// download icon.
		int resID = 0;

        CloudVersionInfo ver = new CloudVersionInfo();
        sbNaviApplication.loadCloudVersionInfo(ver);
        // Example: a valid cloud record with version 42 against an installed versionCode of 40
        // selects icon_download; 40 against 40 leaves resID at 0.
        if (ver.isValid()) {
        	if (ver.version>sbNaviApplication.packageInfo.versionCode) {
        		resID = R.drawable.icon_download;
        	} 
        }
        
        secSystem = tableData.addSection(R.string.settings_list_system_header, 0, GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
        itemSysInfo = secSystem.addSimpeItem(R.string.settings_list_system_info_title , R.string.settings_list_system_info_desc, resID, true);
        
        itemNotifyForUpdates = null;
        // The toggle starts unchecked here and is set from UserSettings.getNotifyForUpdates
        // further down.
        itemNotifyForUpdates = secSystem.addToggleItem("Updates Notifications", "remind the user for new updates", 0);
        
        itemSysMapsList = secSystem.addSimpeItem(R.string.settings_list_system_maps_title , R.string.settings_list_system_maps_desc, 0, true);
 
        // The same AppFlavor.Car test decides in OnGroupedTableDataSectionItemClick whether this
        // row opens CarActivationActivity or AppVersionActivity.
        String appEditionCaption = sbNaviApplication.appFlavor == AppFlavor.Car ? "App Activation" : "App Edition and Upgrades";
        secGeneral = tableData.addSection("GENERAL SETTINGS", null , GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);     
        String userAccountCaption = evledexUserEmailAddress==null ? "not logged-in" : evledexUserEmailAddress; 
        itemUserAccount = secGeneral.addSimpeItem("User Account", userAccountCaption, R.drawable.icon_access, true);
        // The subtitle is rebuilt with the same format in onActivityResult after the edition
        // screen returns, so both places must stay in step.
        itemAppVersion = secGeneral.addSimpeItem(appEditionCaption, String.format("current edition: %s", sbNaviApplication.appVersion().getVersionString()), R.drawable.icon_unlock, true);
        // These titles and icons are overwritten by the update...FromSettings calls later in
        // onCreate, so the stored settings decide what is shown.
        itemLanguage = secGeneral.addSimpeItem("English", "select your preferred langauge", R.drawable.flag_en, false);     
        itemVoice = secGeneral.addSimpeItem("Kate, English, USA", "select you preferred voice", R.drawable.icon_voice , false);     
        itemMacros = secGeneral.addSimpeItem("User Macros", "user defined map views", R.drawable.icon_user , true);     
        itemMapColorsMode = secGeneral.addSimpeItem("Daylight", "daylight or night settings", R.drawable.icon_sun , false);     
        itemVehicleType  = secGeneral.addSimpeItem("Car - normal", "select your vehicle type", R.drawable.icon_vehicle_car, false);     
    	itemMap = secGeneral.addSimpeItem("Greece - Greece 20140130", "", R.drawable.icon_map , false);    	
    	itemEnableSb4R = secGeneral.addToggleItem("Evledex4Real", "real time traffic updates", R.drawable.icon_sb4r_alt);
    	itemSnapToRoad = secGeneral.addToggleItem("Snap to Road", "fix GPS position to nearest road",R.drawable.icon_snap_to_road);  
    	itemStayAlwaysOn = secGeneral.addToggleItem("Stay Always On", "always prevent device from entering sleep-mode",R.drawable.lightbulb_icon); 
    	itemStartupRouteRecording = secGeneral.addToggleItem("Startup Route Recording", "start route recording on startup", R.drawable.button_record);
    	itemRepeatRouteReplay = secGeneral.addToggleItem("Repeat Route Simulation", "repeat route or trace replay", R.drawable.button_redo_icon);        	
    	itemAutoMapSwitch = secGeneral.addToggleItem("Auto-Map Switch", "automatically switch to and from World Map", R.drawable.icon_refresh);
    	itemSearchInVisibleArea = secGeneral.addToggleItem("Search In Visible Map Area", "only search withing the current visible map area", R.drawable.icon_radar);
    	// Empty titles are filled by updateDijkstra...FromSettings and the magnification update
    	// methods before the screen is shown.
    	itemDijkstraSearchMode = secGeneral.addSimpeItem("", "select how routing is done" , R.drawable.icon_routemode_fastest, false);
    	itemDijkstraDirectedTurnsPenaltyMode = secGeneral.addSimpeItem("", "select which turns to avoid ..." , R.drawable.icon_poi_arrow_both, false);
    	itemLayoutMagnificationFactor = secGeneral.addSimpeItem("", "Layout scaling (needs app restart)" , R.drawable.icon_magninfyingglass, false);
    	itemLabelsMagnificationFactor = secGeneral.addSimpeItem("", "Map labels font size", R.drawable.icon_font_size, false);        	
    	
    	
    	 // ROAD LABELS [ 3D, Hybrid, 2D]
    	secRoadLabels = tableData.addSection("ROAD LABELS", "select your preferred way of displaying road labels on the map", GroupedTableDataSectionKind.GroupedTableDataSectionKindRadioSelection);
    	// Radio rows are indexed in the order added: 0 is 3D, 1 is Hybrid and 2 is 2D. That index
    	// is what OnGetValueForRadioSelection returns and what
    	// OnGroupedTableDataSectionRadioChanged receives.
    	item = secRoadLabels.addRadioSelection("3D", "labels parallel to the road", 0);
    	item = secRoadLabels.addRadioSelection("Hybrid", "labels automatically adjusted with perspective", 0);
    	item = secRoadLabels.addRadioSelection("2D", "labels always horizontal", 0);
        
    	
    	//SIMULATION SPEED-UP FACTOR [ 1, 2, 4]
    	secSimSpeed = tableData.addSection("SIMULATION SPEED-UP FACTOR", "select the speed for the routing simulations", GroupedTableDataSectionKind.GroupedTableDataSectionKindRadioSelection);
    	// The stored value is the radio index 0, 1 or 2, not the multiplier, so picking "Fast
    	// speed (x4)" passes 2 to setSimulationSpeedUpFactor.
    	item = secSimSpeed.addRadioSelection("Natural speed (x1)", "simulation speed is real time", 0);
    	item = secSimSpeed.addRadioSelection("Accelerated speed (x2)", "simulation runs twice as fast", 0);
    	item = secSimSpeed.addRadioSelection("Fast speed (x4)", "simulation in fast mode", 0);
    	
    	// The debug rows exist only in debugging builds; the matching setChecked block and toggle
    	// handler use the same flag, so they never touch the null item fields.
    	if (UserSettings.DEBUGGING_MODE) {
    		//DEBUGGING : Dashboard Demo Mode, Skip Zoom Levels, Debug Information, Show Map Statistics, Inertial Gestures
    		secDebug = tableData.addSection("DEBUGGING", "settings for debugging purposes", GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
    		itemDebugDemo = secDebug.addToggleItem("Dashboard Demo Mode","enable demo mode for dashboard", 0);
    		itemDebugSkipZoom = secDebug.addToggleItem("Skip Zoom Levels","draw map every 3 zoom levels", 0);
    		itemDebugInfo = secDebug.addToggleItem("Debug Information","show debugging information", 0);
    		itemShowMapStatistics = secDebug.addToggleItem("Show Map Statistics","show detailed map draw statistics", 0);
    		itemInertialGestures = secDebug.addToggleItem("Inertial Gestures","enable inertial behaviour", 0);
    	}
    	
        // Add another empty section at the end
        tableData.addSection("", null , GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
        
       
    		    	
        // Update management controls from UserSettings 
        
        UserSettings.loadSettings();
        // Baselines for the result flags in rightButtonPressed are captured from the stored
        // settings when the screen opens.
        oldMapID = UserSettings.getSelectedMapID();
        // Only the labels factor gets a baseline; a change of layout magnification is not reported
        // in the result intent.
        oldFontMagnificationID = UserSettings.getLabelsMagnificationFactor().ToInt();
        
        // Each update method sets the row's title and icon from the current setting and calls
        // notifyDataSetChanged, so they can run in any order here.
        updateMapColorsModeFromSettings();
        updateVehicleTypeFromSettings();
        updateLanguageFromSettings();
        updateSelectedVoiceFromSettings();
        updateSelectedMapFromSettings();
        if (itemNotifyForUpdates!=null)
        	itemNotifyForUpdates.setChecked(UserSettings.getNotifyForUpdates());
    	itemEnableSb4R.setChecked(UserSettings.getEnableSb4R());
    	// Baseline for the deferred Evledex4Real change compared in rightButtonPressed.
    	oldEnableSb4R = UserSettings.getEnableSb4R();
    	
    	itemSnapToRoad.setChecked(UserSettings.getSnapToRoad()); 
    	itemStayAlwaysOn.setChecked(UserSettings.getStayAlwaysOn());
    	itemStartupRouteRecording.setChecked(UserSettings.getStartupRouteRecording());
    	itemRepeatRouteReplay.setChecked(UserSettings.getRepeatRouteReplay());
    	itemAutoMapSwitch.setChecked(UserSettings.getAutoMapSwitch());
    	itemSearchInVisibleArea.setChecked(UserSettings.getSearchOnlyInVisibleArea());
    	updateDijkstraSearchModeFromSettings();
    	updateDijkstraDirectedTurnsPenaltyModeFromSettings();
    	updateLayoutMagnificationFactorFromSettings();
    	updateLabelsMagnificationFactorFromSettings();
    	 
		// Must match the condition that created secDebug, because the debug item fields are null
		// otherwise.
		if (UserSettings.DEBUGGING_MODE) {
    		itemDebugDemo.setChecked(UserSettings.getDemoMode());
    		itemDebugSkipZoom.setChecked(UserSettings.getSkipZoomRedraw());
    		itemDebugInfo.setChecked(UserSettings.getShowDebugInformation());
    		itemShowMapStatistics.setChecked(UserSettings.getShowMapStatistics());
    		itemInertialGestures.setChecked(UserSettings.getEnableInertialGestures());
		}
    		
     	
 
	}
	
	
	  @Override
	  public boolean onCreateOptionsMenu(Menu menu) {
	    // Returning true lets the menu built by the base class be displayed; nothing is added
	    // here.
	    super.onCreateOptionsMenu(menu);        
	    
	    return true; 
	  }	
 	 
	  /**
	   * Reloads UserSettings from storage before closing, so edits already written through the
	   * setters are thrown away and no other screen sees them.
	   */
	  private void reallyCancelledSave() { 
		UserSettings.loadSettings();
		super.leftButtonPressed();     	      	  

	  }

	  @Override
	  public void leftButtonPressed() {
		// Stays true only when the dirty flag is clear, letting the screen close at once. When it
		// is set, closing waits for the Discard button.
		Boolean any_no_saved_changes = true;    	      	  
		// Check if there changes not saved
		if (UserSettings.getDirtyFlag()) {
			any_no_saved_changes = false;
			// The dialog is shown without blocking, so this method returns right away and
			// reallyCancelledSave runs later, only if Discard is pressed.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Warning");
			builder.setMessage("Do you want to discard unsaved changes?");
			builder.setPositiveButton("Discard", new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int whichButton) {
	        		reallyCancelledSave();
	        	}
	        });
			// Dismisses the warning and keeps the screen open with its unsaved edits still in
			// UserSettings.
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {    	      	        	        	                
				}
			});
			builder.show();  				
		}
		if (any_no_saved_changes) {
			super.leftButtonPressed();     	      	  
		}
	  }
	  
	  @Override
	  public void rightButtonPressed() {
		Intent intent = new Intent();  			  
		/// set result intent
		
		if (itemEnableSb4R.mChecked != oldEnableSb4R) {
			UserSettings.setEnableSb4R(itemEnableSb4R.mChecked);
			intent.putExtra("EnableSb4RWasChanged", true);
			// The action extra is 1 when the feature has just been turned on and 2 when it has
			// been turned off; it is set only together with EnableSb4RWasChanged.
			if (UserSettings.getEnableSb4R()) {
				intent.putExtra("EnableSb4RAction", 1);
			} else {
				intent.putExtra("EnableSb4RAction", 2);
			}
		}
		
		// Writes to storage only when some setter has marked the settings dirty; otherwise nothing
		// is saved.
		if (UserSettings.getDirtyFlag()) {
			UserSettings.saveSettings();
		}
		
		// Both flags compare current settings with the baselines captured in onCreate, so a change
		// that was made and then undone reports false.
		intent.putExtra("mapWasChanged", mapWasChanged());
		intent.putExtra("fontMagnificationWasChanged", fontMagnificationWasChanged());
		
		setResult(RESULT_OK,intent);
		finish();
		 
	  }
	  
	  /**
	   * Refreshes the map colours row from the stored mode; it is called in onCreate and again
	   * after the picker dialog's OK.
	   */
	  private void updateMapColorsModeFromSettings() { 
	    	MapColorsMode mode = UserSettings.getMapColorsMode();    		    	
	    	itemMapColorsMode.setFeatureImageId(mode.toImageResId());
	    	itemMapColorsMode.setTitle(mode.toName());
	    	notifyDataSetChanged();
	  }	  

	  private void updateVehicleTypeFromSettings() { 
	    	VehicleTypes mode = UserSettings.getVehicleType();    		    	
	    	itemVehicleType.setFeatureImageId(mode.toImageResId());
	    	itemVehicleType.setTitle(mode.toName());
	    	notifyDataSetChanged();
	  }	  
	  
	  
	  private void updateLanguageFromSettings() { 
	    	// Both the row's name and its flag icon come from the stored language code, and the
	    	// language picker calls this after saving a new choice.
	    	itemLanguage.setTitle(UserSettings.langageNameString());
	    	itemLanguage.setFeatureImageId(UserSettings.getLangageCode().toFlagResId());
	    	notifyDataSetChanged();
	  }	  

	  
	  /**
	   * Looks up the stored voice ID in the application's voice list. Example: a voice named Kate
	   * with country USA and version 2 gives "Kate - USA v.2"; an ID that is not in the list shows
	   * "(not selected)".
	   */
	  private void updateSelectedVoiceFromSettings() {
		String configID = UserSettings.getSelectedVoiceID();
		VoiceConfig config = sbNaviApplication.voiceConfigs.itemWithID(configID);
		if (config!=null) {
			String voiceName = config.name; 
			String countryName = config.country;
			itemVoice.setTitle(voiceName + " - " + countryName + " v." + config.version);
		} else {
			itemVoice.setTitle("(not selected)");
		}
		notifyDataSetChanged();
	  }	  

	  
	  private void updateSelectedMapFromSettings() {
		String configID = UserSettings.getSelectedMapID();
		// The available map list is re-read before the lookup, so maps added or removed elsewhere,
		// for example in MapsListActivity, are reflected in the title.
		sbNaviApplication.mapConfigs.readAvailableConfigs();
		MapConfig config = sbNaviApplication.mapConfigs.itemWithID(configID);
		
		if (config!=null) {
			String countryName = config.country;
			String desc = config.description;
			itemMap.setTitle(countryName + " - " + desc + " v." + config.version);
		} else {
			itemMap.setTitle("(not selected)");
		}
		
		notifyDataSetChanged();
	  }	
	  
	  
	  private void updateDijkstraSearchModeFromSettings() {
		  DijkstraSearchMode mode = UserSettings.getDijkstraSearchMode();
		  itemDijkstraSearchMode.setFeatureImageId(mode.toImageResId());
		  itemDijkstraSearchMode.setTitle(mode.toName());
		  notifyDataSetChanged();
	  }
	  
	  private void updateDijkstraDirectedTurnsPenaltyModeFromSettings() {
		  DijkstraDirectedTurnsPenaltyMode mode = UserSettings.getDijkstraDirectedTurnsPenaltyMode();
		  itemDijkstraDirectedTurnsPenaltyMode.setFeatureImageId(mode.toImageResId());
		  itemDijkstraDirectedTurnsPenaltyMode.setTitle(mode.toName());
		  notifyDataSetChanged();
	  }
	  private void updateLayoutMagnificationFactorFromSettings() {
		  UIMagnificationFactor factor = UserSettings.getLayoutMagnificationFactor();
		  // The title is the factor's toString text, the same text each row of the magnification
		  // picker shows.
		  itemLayoutMagnificationFactor.setTitle(String.format("%s",factor.toString()));
		  notifyDataSetChanged();
	  }
	  
	  private void updateLabelsMagnificationFactorFromSettings() {
		  UIMagnificationFactor factor = UserSettings.getLabelsMagnificationFactor();
		  itemLabelsMagnificationFactor.setTitle(String.format("%s",factor.toString()));
		  notifyDataSetChanged();
	  }
	  
	  @Override  
	  public void OnGroupedTableDataSectionItemCheckedChanged(GroupedTableDataSection section, GroupedTableDataItem item) {
	  	if (item==itemSnapToRoad) {
	  		UserSettings.setSnapToRoad(itemSnapToRoad.mChecked);
	  	} else if (item == itemEnableSb4R) {
	  		// applied on save
	  		;
	  	} else if (item == itemStayAlwaysOn) {
	  		UserSettings.setStayAlwaysOn(itemStayAlwaysOn.mChecked);
	  	} else if (item == itemStartupRouteRecording) {
	  		UserSettings.setStartupRouteRecording(itemStartupRouteRecording.mChecked);
	  	} else if (item == itemRepeatRouteReplay) {
	  		UserSettings.setRepeatRouteReplay(itemRepeatRouteReplay.mChecked);
	  	} else if (item == itemAutoMapSwitch) {
	  	  	UserSettings.setAutoMapSwitch(itemAutoMapSwitch.mChecked);
	  	} else if (item == itemSearchInVisibleArea) {
	  	  	UserSettings.setSearchOnlyInVisibleArea(itemSearchInVisibleArea.mChecked);
	  	} else if (item == itemNotifyForUpdates) {
	  		if (itemNotifyForUpdates!=null)
	  			UserSettings.setNotifyForUpdates(itemNotifyForUpdates.mChecked);
	  	}
		
	  	// The debug item fields are null outside debugging mode; this guard stops a null item from
	  	// being matched against them.
	  	if (UserSettings.DEBUGGING_MODE) {
	  		if (item == itemDebugDemo) {
	  			UserSettings.setDemoMode(itemDebugDemo.mChecked);
	  		} else if (item== itemDebugSkipZoom){
	  			UserSettings.setSkipZoomRedraw(itemDebugSkipZoom.mChecked);
	  		} else if (item== itemDebugInfo){
	  			UserSettings.setShowDebugInformation(itemDebugInfo.mChecked);
	  		} else if (item== itemShowMapStatistics){
	  			UserSettings.setShowMapStatistics(itemShowMapStatistics.mChecked);
	  		} else if (item== itemInertialGestures){
	  			UserSettings.setEnableInertialGestures(itemInertialGestures.mChecked);
	  		}
	  	}
	  }   
	  @Override
	  public int OnGetValueForRadioSelection(GroupedTableDataSection section) {
		if (section ==  secRoadLabels){
			return UserSettings.getLabelsDisplayMode().ordinal();
		} else if (section==secSimSpeed) {
			return UserSettings.getSimulationSpeedUpFactor();
		}
		return -1;
	  }
	  @Override 
	  public void OnGroupedTableDataSectionRadioChanged(GroupedTableDataSection section,GroupedTableDataItem selectedRadio,int idx){ 
	    // The base class handles the radio state first; then the new index is stored for the
	    // matching section.
	    super.OnGroupedTableDataSectionRadioChanged(section, selectedRadio, idx);
	    if (section == secRoadLabels) { 
	    	UserSettings.setLabelsDisplayMode(LabelsDisplayModes.FromInt(idx));
	    } else if (section == secSimSpeed) {
	    	UserSettings.setSimulationSpeedUpFactor(idx);
	    }
	  }
	
	  @Override
	  public void OnGroupedTableDataSectionItemClick(GroupedTableDataSection section, GroupedTableDataItem item) {
		super.OnGroupedTableDataSectionItemClick(section, item);
		
		// Stays null for rows handled by a picker dialog, so only rows that open another screen
		// start an activity.
		Intent newState = null;  
		if (item==itemSysInfo) {
			newState = new Intent(this, SystemInfoActivity.class);
		} else if (item == itemSysMapsList) {
			newState = new Intent(this, MapsListActivity.class);
		} else if (item == itemMapColorsMode) {    		
			showSelectMapColorsMode();
		} else if (item == itemVehicleType) {
			showSelectVehicleType();
		} else if (item == itemLanguage) {
			showSelectLanguage();
		} else if (item == itemVoice) {
			showSelectVoice();
    	} else if (item == itemMap) {
			showSelectMap();
    	} else if (item == itemUserAccount) {
			newState = new Intent(this, LoginActivity.class); 
		} else if (item == itemAppVersion) {
			if (sbNaviApplication.appFlavor==AppFlavor.Car) {
				newState = new Intent(this, CarActivationActivity.class); 
			} else {
				newState = new Intent(this, AppVersionActivity.class); 
			}
    	} else if (item == itemDijkstraSearchMode) {
    		showSelectDijkstraSearchMode();
    	} else if (item == itemDijkstraDirectedTurnsPenaltyMode) {
    		showSelectDijkstraDirectedTurnsPenaltyMode();
    	} else if (item == itemLayoutMagnificationFactor) {
    		showSelectLayoutMagnificationFactor();
    	} else if (item == itemLabelsMagnificationFactor) {
    		showSelectLabelsMagnificationFactor();
    	} else if (item == itemMacros) {
			newState = new Intent(this, MacrosListActivity.class); 
		}
		
		if (newState!=null){
			// The request code is derived from the item, and onActivityResult recomputes the same
			// value for each item to tell which screen returned.
			startActivityForResult(newState, Math.abs(item.hashCode()));
		}  
		
	  }
	  
	  @Override
	  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 super.onActivityResult(requestCode, resultCode, data);
		 // Only the account, maps list and app edition screens need handling on return; results
		 // from other screens are ignored.
		 if (requestCode==Math.abs(itemUserAccount.hashCode())){ 
			 readLoginEmail();
	    	 String userAccountCaption = evledexUserEmailAddress==null ? "not logged-in" : evledexUserEmailAddress;
	    	 itemUserAccount.setSubtitle(userAccountCaption);
	    	 reloadData();
	     } else if (requestCode==Math.abs(itemSysMapsList.hashCode())) {
	    	 updateSelectedMapFromSettings();
	    	 updateSelectedVoiceFromSettings();
	    	 notifyDataSetChanged();
	     } else if (requestCode==Math.abs(itemAppVersion.hashCode())) {
	    	 sbNaviApplication.loadAppVersionInfo();
	    	 // The subtitle field is set directly, so reloadData is needed afterwards for the new
	    	 // edition text to appear.
	    	 itemAppVersion.mSubtitle = String.format("current edition: %s", sbNaviApplication.appVersion().getVersionString());
	    	 
	    	 updateSelectedVoiceFromSettings();
	    	 reloadData();
	     }
	  }
	  
	  
	  /**
	   * Lists every UIMagnificationFactor from index 0 to count-1 in a single-choice dialog. The
	   * current factor is preselected, and only the OK button applies the last tapped row.
	   */
	  private void showSelectLayoutMagnificationFactor() {    		
			selectedLayoutMagnificationFactorIndex = -1; 
			
			final int factorsCount = UIMagnificationFactor.count();
	    	
			ArrayList<SelectionListItem> items = new ArrayList<SelectionListItem>();
			
			// Used as the dialog's checked row, which assumes ToInt returns the same index that
			// FromInt accepts in the loop below.
			int selectedIndex = UserSettings.getLayoutMagnificationFactor().ToInt();
			
			for(int i = 0 ; i < factorsCount ; i++) {
				UIMagnificationFactor uiMagnificationFactor = UIMagnificationFactor.FromInt(i);
				items.add(new SelectionListItem(uiMagnificationFactor.toString(), 0));				
			}		
			
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle("select a Layout Magnification");
	        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	// An index of -1 means no row was tapped after the dialog opened, so the
	            	// current factor is kept.
	            	if (selectedLayoutMagnificationFactorIndex >= 0) { 
	            		UserSettings.setLayoutMagnificationFactor(UIMagnificationFactor.FromInt(selectedLayoutMagnificationFactorIndex));
	            		updateLayoutMagnificationFactorFromSettings();
	            	}
	            }
	        });
	        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	               
	            }
	        });
	        // Taps only record the index; nothing is stored until OK is pressed.
	        builder.setSingleChoiceItems(SelectionListItem.getListAdapter(this,items) , selectedIndex, new DialogInterface.OnClickListener() {
		      	  @Override
		      	  public void onClick(DialogInterface dialog, int which) {
		      		selectedLayoutMagnificationFactorIndex = which;
		      	  }
	        });
	        
	        builder.create().show(); 
		  }	 
	  
	  /**
	   * Works like the layout picker but for the map labels factor; a change made here is reported
	   * by fontMagnificationWasChanged when the screen is saved.
	   */
	  private void showSelectLabelsMagnificationFactor() {    		
			selectedLabelsMagnificationFactorIndex = -1; 
			
			final int factorsCount = UIMagnificationFactor.count();
	    	
			ArrayList<SelectionListItem> items = new ArrayList<SelectionListItem>();
			
			int selectedIndex = UserSettings.getLabelsMagnificationFactor().ToInt();
			
			for(int i = 0 ; i < factorsCount ; i++) {
				UIMagnificationFactor uiMagnificationFactor = UIMagnificationFactor.FromInt(i);
				items.add(new SelectionListItem(uiMagnificationFactor.toString(), 0));				
			}		
			
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle("select a Labels Magnification");
	        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	if (selectedLabelsMagnificationFactorIndex >= 0) {
	            		UserSettings.setLabelsMagnificationFactor(UIMagnificationFactor.FromInt(selectedLabelsMagnificationFactorIndex));
	            		updateLabelsMagnificationFactorFromSettings();
	            	}
	            }
	        });
	        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	               
	            }
	        });
	        builder.setSingleChoiceItems(SelectionListItem.getListAdapter(this,items) , selectedIndex, new DialogInterface.OnClickListener() {
		      	  @Override
		      	  public void onClick(DialogInterface dialog, int which) {
		      		selectedLabelsMagnificationFactorIndex = which;
		      	  }
	        });
	        
	        builder.create().show(); 
		  }	 
	  
	  /**
	   * Offers every DijkstraSearchMode with its name and icon, preselects the stored mode, and
	   * stores the tapped mode on OK before refreshing its row.
	   */
	  private void showSelectDijkstraSearchMode() {    		
			selectedDijkstraSearchModeIndex = -1; 
			
			final int modesCount = DijkstraSearchMode.count();
	    	
			ArrayList<SelectionListItem> items = new ArrayList<SelectionListItem>();
			
			int selectedIndex = UserSettings.getDijkstraSearchMode().ToInt();
			
			for(int i = 0 ; i < modesCount ; i++) {
				DijkstraSearchMode mode = DijkstraSearchMode.FromInt(i);
				items.add(new SelectionListItem(mode.toName(), mode.toImageResId()));				
			}		
			
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle("select a routing mode");
	        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	if (selectedDijkstraSearchModeIndex >= 0) {
	            		UserSettings.setDijkstraSearchMode(DijkstraSearchMode.FromInt(selectedDijkstraSearchModeIndex));
	            		updateDijkstraSearchModeFromSettings();
	            	}
	            }
	        });
	        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	               
	            }
	        });
	        builder.setSingleChoiceItems(SelectionListItem.getListAdapter(this,items) , selectedIndex, new DialogInterface.OnClickListener() {
		      	  @Override
		      	  public void onClick(DialogInterface dialog, int which) {
		      		selectedDijkstraSearchModeIndex = which;
		      	  }
	        });
	        
	        builder.create().show(); 
		  }	 
 
	  /**
	   * Same flow as the routing mode picker, for the turn penalty mode; Cancel and OK without a
	   * tap both leave the stored mode as it was.
	   */
	  private void showSelectDijkstraDirectedTurnsPenaltyMode() {    		
			selectedDijkstraDirectedTurnsPenaltyModeIndex = -1; 
			
			final int modesCount = DijkstraDirectedTurnsPenaltyMode.count();
	    	
			ArrayList<SelectionListItem> items = new ArrayList<SelectionListItem>();
			
			int selectedIndex = UserSettings.getDijkstraDirectedTurnsPenaltyMode().ToInt();
			
			for(int i = 0 ; i < modesCount ; i++) {
				DijkstraDirectedTurnsPenaltyMode mode = DijkstraDirectedTurnsPenaltyMode.FromInt(i);
				items.add(new SelectionListItem(mode.toName(), mode.toImageResId()));				
			}		
			
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle("select a which turns to avoid most");
	        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	if (selectedDijkstraDirectedTurnsPenaltyModeIndex >= 0) {
	            		UserSettings.setDijkstraDirectedTurnsPenaltyMode(DijkstraDirectedTurnsPenaltyMode.FromInt(selectedDijkstraDirectedTurnsPenaltyModeIndex));
	            		updateDijkstraDirectedTurnsPenaltyModeFromSettings();
	            	}
	            }
	        });
	        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	               
	            }
	        });
	        builder.setSingleChoiceItems(SelectionListItem.getListAdapter(this,items) , selectedIndex, new DialogInterface.OnClickListener() {
		      	  @Override
		      	  public void onClick(DialogInterface dialog, int which) {
		      		selectedDijkstraDirectedTurnsPenaltyModeIndex = which;
		      	  }
	        });
	        
	        builder.create().show(); 
		  }	 
	  
	  /**
	   * Lists all map colour modes with their icons, preselects the current one, and on OK stores
	   * the chosen mode and refreshes the row's title and icon.
	   */
	  private void showSelectMapColorsMode() {    		
		selectedMapColorsModeIndex = -1; 
		
		final int modesCount = MapColorsMode.count();
    	
		ArrayList<SelectionListItem> items = new ArrayList<SelectionListItem>();
		
		int selectedIndex = UserSettings.getMapColorsMode().ToInt();
		
		for(int i = 0 ; i < modesCount ; i++) {
			MapColorsMode mode = MapColorsMode.FromInt(i);
			items.add(new SelectionListItem(mode.toName(), mode.toImageResId()));				
		}		
		
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("select a map colors mode");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	if (selectedMapColorsModeIndex >= 0) {
            		UserSettings.setMapColorsMode(MapColorsMode.FromInt(selectedMapColorsModeIndex));
            		updateMapColorsModeFromSettings();
            	}
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
               
            }
        });
        builder.setSingleChoiceItems(SelectionListItem.getListAdapter(this,items) , selectedIndex, new DialogInterface.OnClickListener() {
	      	  @Override
	      	  public void onClick(DialogInterface dialog, int which) {
	      		selectedMapColorsModeIndex = which;
	      	  }
        });
        
        builder.create().show(); 
	  }	 

	  
	  /**
	   * Same pattern for vehicle types: the index from the dialog is turned back into a
	   * VehicleTypes value with FromInt before it is stored.
	   */
	  private void showSelectVehicleType() {    		
			selectedVehicleTypeIndex = -1; 
			
			final int modesCount = VehicleTypes.count();
	    	
			ArrayList<SelectionListItem> items = new ArrayList<SelectionListItem>();
			
			int selectedIndex = UserSettings.getVehicleType().ToInt();
			
			for(int i = 0 ; i < modesCount ; i++) {
				VehicleTypes mode = VehicleTypes.FromInt(i);
				items.add(new SelectionListItem(mode.toName(), mode.toImageResId()));				
			}		
			
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle("select your vehicle type");
	        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	if (selectedVehicleTypeIndex >= 0) {
	            		UserSettings.setVehicleType(VehicleTypes.FromInt(selectedVehicleTypeIndex));
	            		updateVehicleTypeFromSettings();
	            	}
	            }
	        });
	        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	               
	            }
	        });
	        builder.setSingleChoiceItems(SelectionListItem.getListAdapter(this,items) , selectedIndex, new DialogInterface.OnClickListener() {
		      	  @Override
		      	  public void onClick(DialogInterface dialog, int which) {
		      		selectedVehicleTypeIndex = which;
		      	  }
	        });
	        
	        builder.create().show(); 
		  }	 
	  
	  
	  /**
	   * Lists every language with its flag, preselecting the stored code's index.
	   */
	  private void showSelectLanguage() {    		
			selectedLanguageIndex = -1; 
			
			final int langCodesCount = LangageCodes.count();
	    	
			ArrayList<SelectionListItem> items = new ArrayList<SelectionListItem>();
			
			int selectedIndex = UserSettings.getLangageCode().toInt();
			
			for(int i = 0 ; i < langCodesCount ; i++) {
				LangageCodes langCode = LangageCodes.FromInt(i);
				items.add(new SelectionListItem(langCode.toName(), langCode.toFlagResId()));				
			}		
			
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle("select a language");
	        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	if (selectedLanguageIndex >= 0) {
	            		UserSettings.setLangageCode(LangageCodes.FromInt(selectedLanguageIndex));
	            		updateLanguageFromSettings();
	            		// After a new language is stored, the app locale is updated and the whole
	            		// table is reloaded so its rows are redrawn.
	            		sbNaviApplication.updateAppLocale();
	            		reloadData();
	            	}
	            }
	        });
	        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	               
	            }
	        });
	        builder.setSingleChoiceItems(SelectionListItem.getListAdapter(this,items) , selectedIndex, new DialogInterface.OnClickListener() {
		      	  @Override
		      	  public void onClick(DialogInterface dialog, int which) {
		      		selectedLanguageIndex = which;
		      	  }
	        });
	        
	        builder.create().show(); 
		  }	 
	 
	  
	  /**
	   * Unlike the enum pickers, the rows come from the loaded voice list, and the current voice
	   * is found by comparing config IDs.
	   */
	  private void showSelectVoice() {    		
			selectedVoiceIndex = -1; 
			
			VoiceConfigsCollection voicesCollection = sbNaviApplication.voiceConfigs;
			
			int voicesCount = voicesCollection.count();
	    	
			String[] items = new String[voicesCount];
			// Remains -1 when the stored voice ID matches no loaded voice, and the dialog then
			// opens with no row checked.
			int selectedIndex = -1;
			
			String configID = UserSettings.getSelectedVoiceID();
			for(int i = 0; i < voicesCount; i++){
				VoiceConfig voiceConfig = voicesCollection.itemAt(i);
				String voiceName = voiceConfig.name; 
				String countryName = voiceConfig.country;
				items[i] = voiceName + " - " + countryName + " v." + voiceConfig.version;
				if (voiceConfig.configID.equals(configID)) {
					selectedIndex = i;
				}
			}
			
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle("select a voice");
	        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	if (selectedVoiceIndex >= 0) {
	            		// The index is looked up again in sbNaviApplication.voiceConfigs when OK
	            		// is pressed, so it refers to the same list the dialog was built from only
	            		// if that list has not changed meanwhile.
	            		UserSettings.setSelectedVoiceID(sbNaviApplication.voiceConfigs.itemAt(selectedVoiceIndex).configID);
	            		updateSelectedVoiceFromSettings();
	            	}
	            }
	        });
	        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	               
	            }
	        });
	        builder.setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener() {
		      	  @Override
		      	  public void onClick(DialogInterface dialog, int which) {
		      		selectedVoiceIndex = which;
		      	  }
	        });
	        
	        builder.create().show(); 
		  }	 
	  
	  
	  /**
	   * Builds the map choices from the loaded map configs in the same way as the voice picker,
	   * and marks the row whose ID equals the stored map ID.
	   */
	  private void showSelectMap() {    		
			selectedMapIndex = -1; 
			
			MapConfigsCollection mapsCollection = sbNaviApplication.mapConfigs;
			
			int mapsCount = mapsCollection.count();
	    	
			String[] items = new String[mapsCount];
			int selectedIndex = -1;
			
			String configID = UserSettings.getSelectedMapID();
			for(int i = 0; i < mapsCount; i++){
				MapConfig mapConfig = mapsCollection.itemAt(i);
				String countryName = mapConfig.country;
				String desc = mapConfig.description;
				items[i] = countryName + " - " + desc + " v." + mapConfig.version;
				if (mapConfig.configID.equals(configID)) {
					selectedIndex = i;
				}
			}
			
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle("select a map");
	        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	if (selectedMapIndex >= 0) {
	            		// Changing the map here is not reported to the caller directly;
	            		// rightButtonPressed reports it later through mapWasChanged by comparing
	            		// with oldMapID.
	            		UserSettings.setSelectedMapID(sbNaviApplication.mapConfigs.itemAt(selectedMapIndex).configID);
	            		updateSelectedMapFromSettings();
	            	}
	            }
	        });
	        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	               
	            }
	        });
	        builder.setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener() {
		      	  @Override
		      	  public void onClick(DialogInterface dialog, int which) {
		      		selectedMapIndex = which;
		      	  }
	        });
	        
	        builder.create().show(); 
		  }	  
  
	  /**
	   * Compares the current map ID with the baseline, treating null as a value. Example: baseline
	   * null and current "gr" gives true, both null gives false, and "gr" against "gr" gives
	   * false.
	   */
	  public Boolean mapWasChanged(){
		String currMapID = UserSettings.getSelectedMapID();
		String oldMapID = this.oldMapID;
		if (oldMapID!=null) {
			return !oldMapID.equals(currMapID); 
		} else {
			if (currMapID!=null) {
				return !currMapID.equals(oldMapID);
			} else {
				return false;
			}
		}
	  }	  
	  
	  /**
	   * True when the labels factor's integer form differs from the one captured in onCreate, for
	   * example 1 at start and 2 now.
	   */
	  public Boolean fontMagnificationWasChanged(){
		
		return UserSettings.getLabelsMagnificationFactor().ToInt() != oldFontMagnificationID; 
	  }
	  
	  private void updateLdaEnableFromSettings() {
		  return;
	  }
}
