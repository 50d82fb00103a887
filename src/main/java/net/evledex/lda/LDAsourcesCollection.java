/*
 * Keeps one shared list of data-layer sources, remembers which one is active, and raises flags
 * that callers poll and then clear. sharedInstance fills the list on first use through add, which
 * links each source back to this collection, then restores the active source from UserSettings.
 * Change reports from sources set flags only when they come from the active source. Loading the
 * class runs the static block that creates the LDA storage directory, so ldaDir is set before any
 * instance exists.
 */
package net.evledex.lda;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

public class LDAsourcesCollection extends ArrayList<LDAsource> {
	private static final long serialVersionUID = 5734174394183453946L;
	public LDAsourcesCollectionListener delegate = null;
	/**
	 * Pull-style flags: setters and change reports raise them, and callers read and reset them.
	 */
	private Boolean mShouldNotifyLayerChanged = false;
	private Boolean mShouldNotifyLayerChannelChanged = false;
	private Boolean mShouldNotifyLayerTransparencyChanged = false;
	private LDAsource mActiveSource = null;
	private static File mLdaDir;
	private static LDAsourcesCollection mSharedInstance = null;
	
	
	/**
	 * The path is fixed only once, on first call; the mkdirs result is only logged, and no
	 * exception is raised if creation fails.
	 */
	private static void createLdaDirsIfNotExist() {
		if (mLdaDir==null) mLdaDir = new File(sbNaviApplication.getStorageDirFile(),"LDA");
		
		if (!mLdaDir.exists()){
			boolean letsTry = mLdaDir.mkdirs();
			Log.d("sbNavi/LDA", "OK: " + Boolean.valueOf(letsTry).toString());
		}
	}
	
	public static File ldaDir() { return mLdaDir; }
	
    static { createLdaDirsIfNotExist(); }
    
	// Shared instance statics
	public static LDAsourcesCollection sharedInstance() {
		// The list is built on the first call only, and later calls return the same object.
		if (mSharedInstance==null) {
			mSharedInstance = new LDAsourcesCollection();
			// Arguments follow the add parameter order: this one has 72 channels, starting hour 6,
			// hour step 1, no custom steps, values from 0.0 to 40.0, and -1.0 as days to obsolete.
			LDAsource source = mSharedInstance.add("TM", "GR",
					"ATH",
					"lda-data.example",
					"atmospheric/temperature",
					"LDA_USERNAME",
					"LDA_PASSWORD",
					"Temperature", 
					"3 days temperature prediction", 
					72, 
					6, 1,
					null,
					LDAsource.LDASourcePalette.LDASourcePaletteHot,
					0.0, 40.0, -1.0);
			// -273.15 is the Kelvin-to-Celsius difference, which matches the oC unit set below.
			source.valueOffset = -273.15;
			source.unitSymbol = "oC";
			source.unitName = "Degrees Celcius";
			
			source = mSharedInstance.add("OZ",
								"GR",
								"ATH",
								"lda-data.example",
								"atmospheric/cnc_O3",
								"LDA_USERNAME",
								"LDA_PASSWORD",
								"Ozone",
								"3 days Ozone (O3) prediction",
								72, 
								6, 1,
								null,
								LDAsource.LDASourcePalette.LDASourcePaletteIntensity,
								0.0, 240.0, -1);
			source.unitSymbol = "\u03bcg/m3";
			source.unitName = "\u03bcg/m3";
			
			source = mSharedInstance.add("PM10",
					"GR",
					"ATH",
					"lda-data.example",
					"atmospheric/cnc_PM10",
					"LDA_USERNAME",
					"LDA_PASSWORD",
					"PM10",
					"3 days PM10 prediction",
					72, 
					6, 1,
					null,
					LDAsource.LDASourcePalette.LDASourcePaletteIntensity,
					0.0, 100.0, -1);
			source.unitSymbol = "\u03bcg/m3";
			source.unitName = "\u03bcg/m3";
			
			source = mSharedInstance.add("PM2_5",
					"GR",
					"ATH",
					"lda-data.example",
					"atmospheric/cnc_PM2_5",
					"LDA_USERNAME",
					"LDA_PASSWORD",
					"PM2.5",
					"3 days PM2.5 prediction",
					72, 
					6, 1,
					null,
					LDAsource.LDASourcePalette.LDASourcePaletteIntensity,
					0.0, 50.0, -1);
			source.unitSymbol = "\u03bcg/m3";
			source.unitName = "\u03bcg/m3";
			
			// Unlike the others, this source has one channel, a starting hour of -1 and 30 days to
			// obsolete.
			source = mSharedInstance.add("FIRE",
					"GR",
					"ATH",
					"lda-data.example",
					"fire",
					"LDA_USERNAME",
					"LDA_PASSWORD",
					"Fires",
					"Fires active spots",
					1,
					-1,
					1,
					null,
					LDAsource.LDASourcePalette.LDASourcePaletteHot,
					0.0, 100.0, 30);
			source.unitSymbol = "%";
			source.unitName = "Probability of Fire";
			source.valueFactor = 10;
			source.valueThresholdMin = 0.0;
			
			// Passed as aCustomHourSteps; the ArrayList keeps both 2.5 entries.
			ArrayList<Double> uvIndexSteps = new ArrayList<Double>();
			uvIndexSteps.add(2.5);
			uvIndexSteps.add(2.5);
			uvIndexSteps.add(19.0);
			
			source = mSharedInstance.add("UV",
					"GR",
					"ATH",
					"lda-data.example",
					"meteorological/UV",
					"LDA_USERNAME",
					"LDA_PASSWORD",
					"UV Index",
					"3 days UV Index prediction",
					12,
					8,
					0,
					uvIndexSteps,
					LDAsource.LDASourcePalette.LDASourcePaletteIntensity,
					0.0, 12.0, -1);
			source.unitSymbol = "";
			source.unitName = "UV Index";
			
			// If the saved ID matches nothing, itemWithID returns null and no source is active; a
			// saved "OZ" makes Ozone active and raises the layer flag, since the previous value
			// was null.
			mSharedInstance.setActiveSourceWithID(UserSettings.activeLdaSourceID());
		}
		return mSharedInstance;
	}
	
	public Boolean shouldNotifyLayerChanged() {
		return mShouldNotifyLayerChanged;
	}
	
	/**
	 * Resetting the layer flag also resets the channel and transparency flags, so one call clears
	 * all three.
	 */
	public void clearShouldNotifyLayerChanged() {
		mShouldNotifyLayerChanged = false;
		clearShouldNotifyLayerChannelChanged();
		clearShouldNotifyLayerTransparencyChanged();
	}
	
	public void setShouldNotifyLayerChanged() {
		mShouldNotifyLayerChanged = true;
	}
	
	public Boolean shouldNotifyLayerChannelChanged() {
		return mShouldNotifyLayerChannelChanged;
	}
	
	public void clearShouldNotifyLayerChannelChanged() {
		mShouldNotifyLayerChannelChanged = false;
	}
	
	public void setShouldNotifyLayerChannelChanged() {
		mShouldNotifyLayerChannelChanged = true;
	}
	
	public Boolean shouldNotifyLayerTransparencyChanged() {
		return mShouldNotifyLayerTransparencyChanged;
	}

	public void clearShouldNotifyLayerTransparencyChanged() {
		mShouldNotifyLayerTransparencyChanged = false;
	}
	
	public void setShouldNotifyLayerTransparencyChanged() {
		mShouldNotifyLayerTransparencyChanged = true;
	}

	public LDAsource activeSource() {
		return mActiveSource;
	}
	
	public void setActiveSource(LDAsource value) {
		// Compares references, so choosing the current source again raises no flag.
		if (mActiveSource!=value) {
			mActiveSource = value;
			mShouldNotifyLayerChanged = true;
		}
	}
	
	public void empty() {
		this.clear();
	}
	
	public int count() {
		return this.size();
	}
	
	/**
	 * Out-of-range indexes, negative ones included, give null rather than throwing.
	 */
	public LDAsource itemAt(int aIndex) {
		if (aIndex>=0 && aIndex<this.size())
			return this.get(aIndex);
		else
			return null;
	}
	
	/**
	 * Linear scan that returns the first match, so with duplicate IDs the source added earlier
	 * wins; a null aID matches nothing.
	 */
	public LDAsource itemWithID(String aID) {
		for (LDAsource p: this) {
			if (p.ID.equals(aID))
				return p;
		}
		return null;
	}
	
	public LDAsource add(
			String aID,
			String aCountryID,
			String aCityID,
			String aUrlBase,
			String aUrlFolder,
			String aUsername,
			String aPassword,
			String aName,
			String aSummary,
			int aNumOfChannels,
			int aHourStart,
			int aHourStep,
			ArrayList<Double> aCustomHourSteps,
			LDAsource.LDASourcePalette aPalette,
			double aMinValue, double aMaxValue, double aDaysToObsolete) {
		LDAsource p = new LDAsource(aID,
								aCountryID,
								aCityID,
								aUrlBase,
								aUrlFolder,
								aUsername,
								aPassword,
								aName,
								aSummary,
								aNumOfChannels,
								aHourStart,
								aHourStep,
								aCustomHourSteps,
								aPalette,
								aMinValue, aMaxValue, aDaysToObsolete);
	    // Gives each source a reference to the collection that holds it.
	    p.collection = this;
	    // Resolves to ArrayList.add(E), not to this overload.
	    this.add(p);
	    return p;
	}
	
	public LDAsource setActiveSourceWithID(String aID) {
		this.setActiveSource(this.itemWithID(aID));
		// Null when no source has the given ID.
		return mActiveSource;
	}
	
	public void refresh() {
		for (LDAsource source: this)
			source.refresh();
	}
	
	public Boolean isReceivingAny() {
		// Stops at the first source that is receiving.
		for (LDAsource source: this)
			if (source.isReceiving())
				return true;
		return false;
	}
	
	public void onSourceFileChanged(LDAsource aSource, String aFileName) {
		// Reports from sources that are not active change no flag.
		if (aSource.equals(mActiveSource)) {
			mShouldNotifyLayerChanged = true;
		}
	}
	
	public void onSourceActiveChannelChanged(LDAsource aSource, int aChannelIndex) {
		if (aSource.equals(mActiveSource)) {
			mShouldNotifyLayerChannelChanged = true;
		}
	}
}
