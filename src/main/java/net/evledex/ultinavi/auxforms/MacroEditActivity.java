/*
 * Edits one UserMacro that the caller stores in ParametersPasser under
 * "MacroEditActivity.macroItem". onCreate builds a working copy, editedItem, either from the saved
 * bundle or by copying the passed macro, then builds table sections whose controls start from that
 * copy. Control callbacks write each change into editedItem as it happens, while the name text is
 * also pulled by copyFromControls before state is saved or a button is handled. Save copies the
 * working values into the passed macro only when isDirty finds a difference, and Cancel asks for
 * confirmation when there is one.
 */
package net.evledex.ultinavi.auxforms;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.ParametersPasser;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.datamodels.AlertDialogDelegate;
import net.evledex.ultinavi.datamodels.GroupedTableData;
import net.evledex.ultinavi.datamodels.GroupedTableDataItem;
import net.evledex.ultinavi.datamodels.GroupedTableDataSection;
import net.evledex.ultinavi.datamodels.UserMacro;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

/**
 * Implements AlertDialogDelegate so the discard confirmation, shown with alert ID 100, reports
 * back through alertDialogFinished.
 */
public class MacroEditActivity extends TableViewActivity implements AlertDialogDelegate {

	/**
	 * Object read from ParametersPasser; it stays untouched during editing and doSaveChanges is
	 * the only place here that writes into it.
	 */
	UserMacro macroItem = null;
	/**
	 * Working copy that every control change lands in, so isDirty can compare it field by field
	 * against macroItem.
	 */
	UserMacro editedItem = null;

	private GroupedTableDataSection secName;
	private GroupedTableDataSection secLocation;
	private GroupedTableDataSection secLocationType;
	private GroupedTableDataSection secTracking;
	private GroupedTableDataSection secTilt;
	private GroupedTableDataSection secZoom;
	private GroupedTableDataSection secRotation;

	private GroupedTableDataItem itemName;
	private GroupedTableDataItem itemTrackingEnabled;
	private GroupedTableDataItem itemTrackingValue;

	private GroupedTableDataItem itemTiltEnabled;
	private GroupedTableDataItem itemZoomEnabled;
	private GroupedTableDataItem itemRotationEnabled;
	private GroupedTableDataItem itemTiltValue;
	private GroupedTableDataItem itemZoomValue;
	private GroupedTableDataItem itemRotationValue;
	/**
	 * Reused holder for rows that are never referenced again (location rows and radio options);
	 * only the last assignment is kept.
	 */
	private GroupedTableDataItem item;

	/**
	 * Taken from the "newmode" extra; when true the slide-in transition and slide-out animation
	 * are not set.
	 */
	private boolean mNewMode = false;
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent currIntent = getIntent();
		mNewMode = currIntent.getBooleanExtra("newmode", false);
		// Echoes the mode into the result so the caller can tell which mode finished.
		resultData.putExtra("newmode", mNewMode);

		// Precondition: the caller must store the macro under this key before starting the
		// activity, because copyFrom and isDirty both read it.
		macroItem = (UserMacro)ParametersPasser.globalInstance().get("MacroEditActivity.macroItem"); 

		if (!mNewMode) {
			this.overridePendingTransition(R.anim.pull_in_from_right,R.anim.hold);
			outAnimation = R.anim.push_out_to_right;
		}

		editedItem = new UserMacro();

		// After recreation the working copy comes from the bundle rather than macroItem, so
		// unsaved edits survive; the keys must match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			editedItem.name = savedInstanceState.getString("editedItem.name");
			editedItem.locationLat = savedInstanceState.getDouble("editedItem.locationLat");
			editedItem.locationLon = savedInstanceState.getDouble("editedItem.locationLon");
			// The location mode is stored as its ordinal and turned back into the enum by fromInt.
			editedItem.locationMode = UserMacro.MacroItemLocationMode.fromInt(savedInstanceState.getInt("editedItem.locationMode"));
			
			editedItem.trackFlag = savedInstanceState.getBoolean("editedItem.trackFlag");
			editedItem.trackValue = savedInstanceState.getBoolean("editedItem.trackValue");
			editedItem.tiltFlag = savedInstanceState.getBoolean("editedItem.tiltFlag");
			editedItem.tiltValue = savedInstanceState.getDouble("editedItem.tiltValue");
			editedItem.zoomFlag = savedInstanceState.getBoolean("editedItem.zoomFlag");
			editedItem.zoomValue = savedInstanceState.getDouble("editedItem.zoomValue");
			editedItem.rotationFlag = savedInstanceState.getBoolean("editedItem.rotationFlag");
			editedItem.rotationValue = savedInstanceState.getDouble("editedItem.rotationValue");
		}
		else {
			// On a fresh start the working copy is filled from macroItem, so edits do not touch
			// the original until Save.
			editedItem.copyFrom(macroItem);
		}

		setButtonLeftText("Cancel");
		setButtonRightText("Save");
		// The title is set once from the starting name and is not changed here as the name is
		// edited.
		setMainTitle(editedItem.name);

		secName = tableData.addSection("Name", "", GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
		itemName = secName.addTextField("Name", null, 0);
		itemName.setTextValue(editedItem.name);
			
		secLocation = tableData.addSection("Location", "", GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
		// Latitude and longitude are shown as formatted text only; nothing in this class writes
		// them back, so they pass through unchanged.
		item = secLocation.addSimpeItem(SbUtils.decimalCoor2Degrees(editedItem.locationLat), "Latitude", 0, false);
		item = secLocation.addSimpeItem(SbUtils.decimalCoor2Degrees(editedItem.locationLon), "Langitude", 0, false);
		
		// Option order must match the MacroItemLocationMode ordinals, since setSelectedIndex uses
		// ordinal() and the radio handler uses fromInt on the index; for example index 2 selects
		// the third constant, shown as "User Defined".
		secLocationType = tableData.addSection("Location Fix Type", "", GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindRadioSelection);
		item = secLocationType.addRadioSelection("None", "do not apply location", 0);
		item = secLocationType.addRadioSelection("Current", "go to current GPS location", 0);
		item = secLocationType.addRadioSelection("User Defined", "go to defined macro location", 0);
		secLocationType.setSelectedIndex(editedItem.locationMode.ordinal());
		
		secTracking = tableData.addSection("Tracking", "", GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
		itemTrackingEnabled = secTracking.addOnOffItem("Enabled", null, 0);
		itemTrackingEnabled.setChecked(editedItem.trackFlag);
		itemTrackingValue = secTracking.addOnOffItem("Value", null, 0);
		itemTrackingValue.setChecked(editedItem.trackValue);

		secTilt = tableData.addSection("Map Tilt", "", GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
		itemTiltEnabled = secTilt.addOnOffItem("Enabled", null, 0);
		itemTiltEnabled.setChecked(editedItem.tiltFlag);
		// The stored double is cast to int for the slider, so 45.7 shows as 45; the slider
		// callback later stores whole numbers back as doubles.
		itemTiltValue = secTilt.addSlider("Value", null, 0);
		itemTiltValue.mSliderIsForSurveys = false;
		itemTiltValue.mSliderMaxValue = 60;
		itemTiltValue.setIntValue((int)editedItem.tiltValue);

		secZoom = tableData.addSection("Map Zoom", "", GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
		itemZoomEnabled = secZoom.addOnOffItem("Enabled", null, 0);
		itemZoomEnabled.setChecked(editedItem.zoomFlag);
		itemZoomValue = secZoom.addSlider("Value", null, 0);
		itemZoomValue.mSliderIsForSurveys = false;
		// Zoom uses an offset of 5 and a maximum of 16, both interpreted by the slider item
		// itself.
		itemZoomValue.mSliderOffsetValue = 5;
		itemZoomValue.mSliderMaxValue = 16;
		itemZoomValue.setIntValue((int)editedItem.zoomValue);

		secRotation = tableData.addSection("Map Rotation", "", GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
		itemRotationEnabled = secRotation.addOnOffItem("Enabled", null, 0);
		itemRotationEnabled.setChecked(editedItem.rotationFlag);
		itemRotationValue = secRotation.addSlider("Value", null, 0);
		itemRotationValue.mSliderIsForSurveys = false;
		itemRotationValue.mSliderMaxValue = 359;
		itemRotationValue.setIntValue((int)editedItem.rotationValue);
	}

	/**
	 * Flushes the controls and pulls the name first, so the bundle holds the latest typed text;
	 * all other fields are already current through the callbacks.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		tableData.updateUserValues();
		copyFromControls();

		outState.putString("editedItem.name", editedItem.name);
		outState.putDouble("editedItem.locationLat", editedItem.locationLat);
		outState.putDouble("editedItem.locationLon", editedItem.locationLon);
		outState.putInt("editedItem.locationMode", editedItem.locationMode.ordinal());

		outState.putBoolean("editedItem.trackFlag", editedItem.trackFlag);
		outState.putBoolean("editedItem.trackValue", editedItem.trackValue);
		outState.putBoolean("editedItem.tiltFlag", editedItem.tiltFlag);
		outState.putDouble("editedItem.tiltValue", editedItem.tiltValue);
		outState.putBoolean("editedItem.zoomFlag", editedItem.zoomFlag);
		outState.putDouble("editedItem.zoomValue", editedItem.zoomValue);
		outState.putBoolean("editedItem.rotationFlag", editedItem.rotationFlag);
		outState.putDouble("editedItem.rotationValue", editedItem.rotationValue);
	}

	/**
	 * Only the name is pulled here, since toggles, radios and sliders push their values through
	 * callbacks; callers run tableData.updateUserValues() first.
	 */
	private void copyFromControls() {
		editedItem.name = itemName.getTextValue();
	}

	/**
	 * Matches the clicked item by reference against the stored rows; only the four flags and the
	 * tracking value are copied, and any other row is ignored.
	 */
	@Override
	public void OnGroupedTableDataSectionItemCheckedChanged(GroupedTableDataSection section,
			GroupedTableDataItem clickedItem) {
		super.OnGroupedTableDataSectionItemCheckedChanged(section, clickedItem);
		if (clickedItem == itemTrackingEnabled) {
			editedItem.trackFlag = clickedItem.getChecked();
		}
		else if (clickedItem == itemTrackingValue) {
			editedItem.trackValue = clickedItem.getChecked();
		}
		else if (clickedItem == itemTiltEnabled) {
			editedItem.tiltFlag = clickedItem.getChecked();
		}
		else if (clickedItem == itemZoomEnabled) {
			editedItem.zoomFlag = clickedItem.getChecked();
		}
		else if (clickedItem == itemRotationEnabled) {
			editedItem.rotationFlag = clickedItem.getChecked();
		}
	}

	/**
	 * Reads the selection from the section itself rather than the selIndex argument and converts
	 * it with fromInt.
	 */
	@Override
	public void OnGroupedTableDataSectionRadioChanged(GroupedTableDataSection sectionData,
			GroupedTableDataItem selItem, int selIndex) {
		super.OnGroupedTableDataSectionRadioChanged(sectionData, selItem, selIndex);
		if (sectionData == secLocationType) {
			editedItem.locationMode = UserMacro.MacroItemLocationMode.fromInt(sectionData.getSelectedIndex()); 
		}
	}

	/**
	 * Slider values arrive as ints and are stored as doubles on the working copy.
	 */
	@Override
	public void OnGroupedTableDataSliderValueChanged(GroupedTableDataSection section,
			GroupedTableDataItem slideritem) {
		super.OnGroupedTableDataSliderValueChanged(section, slideritem);
		if (slideritem == itemTiltValue) {
			editedItem.tiltValue = (double)slideritem.getIntValue();
		}
		else if (slideritem == itemZoomValue) {
			editedItem.zoomValue = (double)slideritem.getIntValue();
		}
		else if (slideritem == itemRotationValue) {
			editedItem.rotationValue = (double)slideritem.getIntValue();
		}
	}

	/**
	 * Commits a finished name edit into the working copy; text fields other than itemName are
	 * ignored.
	 */
	@Override
	public void OnGroupedTableDataForTextFieldSetValue(GroupedTableDataSection section,
			GroupedTableDataItem item, String newValue) {
		super.OnGroupedTableDataForTextFieldSetValue(section, item, newValue);
		if (item == this.itemName) {
			editedItem.name = itemName.getTextValue();
		}
	}

	//*************************************************************************
	//		Buttons Handling
	//*************************************************************************
	
	private boolean isDirty() {
		// Compares the name with SbUtils.stringsAreEqual and every other edited field with !=;
		// latitude and longitude are not compared, because nothing here edits them.
		if (!SbUtils.stringsAreEqual(editedItem.name, macroItem.name)) {return true;}
		if (editedItem.locationMode != macroItem.locationMode) {return true;}
		if (editedItem.trackFlag != macroItem.trackFlag) {return true;}
		if (editedItem.trackValue != macroItem.trackValue) {return true;}
		if (editedItem.tiltFlag != macroItem.tiltFlag) {return true;}
		if (editedItem.tiltValue != macroItem.tiltValue) {return true;}
		if (editedItem.zoomFlag != macroItem.zoomFlag) {return true;}
		if (editedItem.zoomValue != macroItem.zoomValue) {return true;}
		if (editedItem.rotationFlag != macroItem.rotationFlag) {return true;}
		if (editedItem.rotationValue != macroItem.rotationValue) {return true;}
		return false;
	}

	/**
	 * Flushes the controls so a name typed but not committed counts as a change, then either asks
	 * for confirmation (alert ID 100) or closes straight away through the base class.
	 */
	@Override
	public void leftButtonPressed() {
		tableData.updateUserValues();
		copyFromControls();
		if (isDirty()) {
			sbNaviApplication.showAlertBox(this,
				"Are you sure you want to discard changes?", "Confirmation",
				"Discard Changes", "Cancel", null, false, null, this, 100);
		}
		else {
			super.leftButtonPressed();
		}
	}
	
	@Override
	public void alertDialogFinished(DialogInterface alert, int alertID, Boolean PositiveButtonPressed, Boolean NeutralButtonPressed, String userText) {
		// A positive press ("Discard Changes") closes through the base class, skipping this
		// class's override so no second prompt appears; any other answer keeps the editor open.
		if (alertID == 100) {
			if (PositiveButtonPressed) {
				super.leftButtonPressed();
			}
		}
	}

	/**
	 * Writes into macroItem and sets "didSaveChanges" only when something differs, which
	 * MacrosListActivity uses to mark itself dirty; the working values are returned as extras in
	 * either case.
	 */
	@Override
	public void rightButtonPressed() {
		tableData.updateUserValues();
		copyFromControls();
		if (isDirty()) {
			doSaveChanges();
			resultData.putExtra("didSaveChanges", true);
		}
		
		resultData.putExtra("editedItem.name", editedItem.name);
		resultData.putExtra("editedItem.locationLat", editedItem.locationLat);
		resultData.putExtra("editedItem.locationLon", editedItem.locationLon);
		resultData.putExtra("editedItem.locationMode", editedItem.locationMode.ordinal());
		resultData.putExtra("editedItem.trackFlag", editedItem.trackFlag);
		resultData.putExtra("editedItem.trackValue", editedItem.trackValue);
		resultData.putExtra("editedItem.tiltFlag", editedItem.tiltFlag);
		resultData.putExtra("editedItem.tiltValue", editedItem.tiltValue);
		resultData.putExtra("editedItem.zoomFlag", editedItem.zoomFlag);
		resultData.putExtra("editedItem.zoomValue", editedItem.zoomValue);
		resultData.putExtra("editedItem.rotationFlag", editedItem.rotationFlag);
		resultData.putExtra("editedItem.rotationValue", editedItem.rotationValue);

		super.rightButtonPressed();
	}
	
	/**
	 * Copies the working values into the passed macro; MacrosListActivity refreshes its rows from
	 * the collection after such a save.
	 */
	private void doSaveChanges() {
		macroItem.copyFrom(editedItem);
	}

}
