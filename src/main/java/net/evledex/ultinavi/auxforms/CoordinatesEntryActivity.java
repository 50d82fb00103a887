/*
 * Lets the user enter a position as degrees, minutes and seconds, with a hemisphere switch, for
 * latitude and for longitude. The sliders start from the decimal coordinates passed in the intent.
 * Whenever a slider or switch changes, refreshFooters shows the position in both formats in the
 * section subtitles. Pressing OK turns the choice back into decimal degrees and returns it as the
 * "latitude" and "longitude" extras.
 */
package net.evledex.ultinavi.auxforms;

import android.content.Intent;
import android.os.Bundle;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.datamodels.GroupedTableData;
import net.evledex.ultinavi.datamodels.GroupedTableDataItem;
import net.evledex.ultinavi.datamodels.GroupedTableDataSection;
import net.evledex.ultinavi.datamodels.stMapPoint;

public class CoordinatesEntryActivity extends TableViewActivity {

	private GroupedTableDataSection secLatitude;
	private GroupedTableDataSection secLongitude;
	private GroupedTableDataItem itemLatDeg;
	private GroupedTableDataItem itemLatMin;
	private GroupedTableDataItem itemLatSec;
	private GroupedTableDataItem itemLatNS;
	private GroupedTableDataItem itemLonDeg;
	private GroupedTableDataItem itemLonMin;
	private GroupedTableDataItem itemLonSec;
	private GroupedTableDataItem itemLonEW;


	
	// =====================================================================
	// INIT
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
    	// super
        super.onCreate(savedInstanceState);

        // set vars
        overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);
        outAnimation = R.anim.push_out_to_right;
        
        // params
        setButtonLeftText("Cancel");
        setButtonRightText("OK");
        setMainTitle("Coordinates Entry");
        
        
        Intent intent = getIntent();
        stMapPoint lastCoordinates = new stMapPoint();
        // A missing extra defaults to 0.0.
        lastCoordinates.x = intent.getDoubleExtra("lastCoordinates.lon", 0.0);
        lastCoordinates.y = intent.getDoubleExtra("lastCoordinates.lat",0.0);
        // Going by how the arrays are read below, index 0 is tested for sign and indexes 1 to 3
        // hold degrees, minutes and seconds.
        double[] lon = SbUtils.decimalCoor2DegreesArray(lastCoordinates.x);
        double[] lat = SbUtils.decimalCoor2DegreesArray(lastCoordinates.y);
        
        
        // sections
        this.secLatitude = this.tableData.addSection("Latitude (\u03C6)", "", GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
        this.itemLatDeg = this.secLatitude.addSlider("Degrees", null, 0);
        this.itemLatDeg.mSliderIsForSurveys = false;
        // Slider limits are 90 degrees for latitude, 180 for longitude, and 59 for every minutes
        // and seconds slider.
        this.itemLatDeg.mSliderMaxValue = 90;
        this.itemLatDeg.mSliderPostText = "o";
        this.itemLatDeg.setIntValue((int)lat[1]);
        this.itemLatMin = this.secLatitude.addSlider("Minutes", null, 0);
        this.itemLatMin.mSliderIsForSurveys = false;
        this.itemLatMin.mSliderMaxValue = 59;
        this.itemLatMin.mSliderPostText = String.format("%c", '\'');
        this.itemLatMin.setIntValue((int)lat[2]);
        this.itemLatSec = this.secLatitude.addSlider("Seconds", null, 0);
        this.itemLatSec.mSliderIsForSurveys = false;
        this.itemLatSec.mSliderMaxValue = 59;
        this.itemLatSec.mSliderPostText = String.format("%c", '\"');
        // Degrees and minutes are truncated by the int cast, while seconds are rounded to the
        // nearest whole second.
        this.itemLatSec.setIntValue((int)Math.round(lat[3]));
        this.itemLatNS = this.secLatitude.addOnOffItem("North or South", null, 0);
        this.itemLatNS.mOnOffItemOnText = "North";
        this.itemLatNS.mOnOffItemOffText = "South";
        // The switch is on (North) only for a strictly positive value, so a latitude of exactly 0
        // starts on South; the magnitude is 0, so the value it gives back is still 0.
        this.itemLatNS.setChecked((lat[0] > 0.0));

        this.secLongitude = this.tableData.addSection("Longitude (\u03BB)", "", GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
        this.itemLonDeg = this.secLongitude.addSlider("Degrees", null, 0);
        this.itemLonDeg.mSliderIsForSurveys = false;
        this.itemLonDeg.mSliderMaxValue = 180;
        this.itemLonDeg.mSliderPostText = "o";
        this.itemLonDeg.setIntValue((int)lon[1]);
        this.itemLonMin = this.secLongitude.addSlider("Minutes", null, 0);
        this.itemLonMin.mSliderIsForSurveys = false;
        this.itemLonMin.mSliderMaxValue = 59;
        this.itemLonMin.mSliderPostText = String.format("%c", '\'');
        this.itemLonMin.setIntValue((int)lon[2]);
        this.itemLonSec = this.secLongitude.addSlider("Seconds", null, 0);
        this.itemLonSec.mSliderIsForSurveys = false;
        this.itemLonSec.mSliderMaxValue = 59;
        this.itemLonSec.mSliderPostText = String.format("%c", '\"');
        this.itemLonSec.setIntValue((int)Math.round(lon[3]));
        this.itemLonEW = this.secLongitude.addOnOffItem("East or West", null, 0);
        this.itemLonEW.mOnOffItemOnText = "East";
        this.itemLonEW.mOnOffItemOffText = "West";
        // As with latitude, a longitude of exactly 0 starts on West.
        this.itemLonEW.setChecked((lon[0] > 0.0));
        
        
        refreshFooters();
    }
	
    
	
	
	
	
    
    @Override
	public void rightButtonPressed() {

    	// coordinates
    	int iLatDeg = this.itemLatDeg.getIntValue();
    	int iLatMin = this.itemLatMin.getIntValue();
    	int iLatSec = this.itemLatSec.getIntValue();
    	int iLatSign = (this.itemLatNS.getChecked() ? 1 : -1);
    	int iLonDeg = this.itemLonDeg.getIntValue();
    	int iLonMin = this.itemLonMin.getIntValue();
    	int iLonSec = this.itemLonSec.getIntValue();
    	int iLonSign = (this.itemLonEW.getChecked() ? 1 : -1);
    	
    	// convert
    	double dLatitude = (double)iLatSign * ((double)iLatDeg + (double)iLatMin/60.0f + (double)iLatSec/3600.0f);
    	double dLongitude = (double)iLonSign * ((double)iLonDeg + (double)iLonMin/60.0f + (double)iLonSec/3600.0f);
    	
    	// set result
    	this.resultData.putExtra("latitude", dLatitude);
    	// The extras are stored before the base handler runs, so they are in resultData when it
    	// handles OK.
    	this.resultData.putExtra("longitude", dLongitude);

    	// super
		super.rightButtonPressed();
	}
	
	
	
	/**
	 * Repeats the conversion from rightButtonPressed, so a change to one formula must go into the
	 * other as well, or the footer and the returned value will differ.
	 */
	private void refreshFooters() {

    	int iLatDeg = this.itemLatDeg.getIntValue();
    	int iLatMin = this.itemLatMin.getIntValue();
    	int iLatSec = this.itemLatSec.getIntValue();
    	boolean isLatNorth = this.itemLatNS.getChecked();
    	int iLatSign = (this.itemLatNS.getChecked() ? 1 : -1);
    	double dLatitude = (double)iLatSign * ((double)iLatDeg + (double)iLatMin/60.0f + (double)iLatSec/3600.0f);
    	
    	// Shows the input and the decimal result to five places, e.g. "37o 58' 30" N [37.97500]".
    	this.secLatitude.mSubtitle = String.format("%do %d' %d\" %s [%.5f]", iLatDeg, iLatMin, iLatSec, (isLatNorth ? "N" : "S"), dLatitude);

    	int iLonDeg = this.itemLonDeg.getIntValue();
    	int iLonMin = this.itemLonMin.getIntValue();
    	int iLonSec = this.itemLonSec.getIntValue();
    	boolean isLonEast = this.itemLonEW.getChecked();
    	int iLonSign = (this.itemLonEW.getChecked() ? 1 : -1);
    	double dLongitude = (double)iLonSign * ((double)iLonDeg + (double)iLonMin/60.0f + (double)iLonSec/3600.0f);
    	
    	this.secLongitude.mSubtitle = String.format("%do %d' %d\" %s [%.5f]", iLonDeg, iLonMin, iLonSec, (isLonEast ? "E" : "W"), dLongitude);
    	
    	// Only the two footer rows are redrawn, at the indexes each section keeps for its footer.
    	updateItemAtPosition(this.secLatitude.listViewFooterIndex);
    	updateItemAtPosition(this.secLongitude.listViewFooterIndex);
	}
	

    @Override
	public void OnGroupedTableDataSectionItemCheckedChanged(GroupedTableDataSection section, GroupedTableDataItem item) {
		// The base handler runs first, so the footers read the values after it has updated them.
		super.OnGroupedTableDataSectionItemCheckedChanged(section, item);
		refreshFooters();
	}

    @Override
	public void OnGroupedTableDataSliderValueChanged(GroupedTableDataSection section, GroupedTableDataItem item) {
		super.OnGroupedTableDataSliderValueChanged(section, item);
		refreshFooters();
	}
	
	
	
}
