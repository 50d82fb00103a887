/*
 * Holds the feature limits of one app edition and checks requested amounts against them. A
 * constructor passes the edition to setLimitsForAppVersion, which fills every limit field in one
 * switch, and the setters can then override single values. Each allowedXxx check and onlyForXxx
 * gate reads those fields or the stored edition. When asked, it raises a warning box through
 * sbNaviApplication.showAlertBox with the given Context. The static formatters turn a limit into
 * display text, and featuresTextForVersion combines them into a bullet list for any edition; a
 * negative limit throughout means no limit.
 */
package net.evledex.ultinavi.classes;

import android.content.Context;

import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.inapp.InAppProduct.AppVersionType;

public class FeaturesLimits {

	/**
	 * Edition whose limits are loaded; the validation alerts and the onlyForXxx gates read it
	 * through version().
	 */
	private AppVersionType mVersion;
	/**
	 * Count limits: a negative value means unlimited, and zero rejects any positive count.
	 */
	private int mMaxNumOfMacros, mMaxNumOfWayPoints;
	/**
	 * Replay limit in seconds, kept as a double so it can be compared with fractional durations;
	 * negative means unlimited.
	 */
	private double mMaxSecondsOfTraceReplay;
	private int mMaxNumOfMaps;
	private int mMaxNumOfVoices;
	private int mMaxNumOfFavourites;
	private boolean mSoundGuidanceEnable;
	
	public AppVersionType version() { return mVersion; }
	/**
	 * Only stores the edition, and the limit fields keep their values, so call
	 * setLimitsForAppVersion to load the matching limits.
	 */
	public void setVersion(AppVersionType appVersion) 	{ mVersion = appVersion; }
	
	public int maxNumOfMacros() { return mMaxNumOfMacros; }
	public void setMaxNumOfMacros(int max) { mMaxNumOfMacros = max; }
	
	public int maxNumOfWayPoints() { return mMaxNumOfWayPoints; }
	public void setMaxNumOfWayPoints(int max) { mMaxNumOfWayPoints = max; }
	
	public double maxSecondsOfTraceReplay() { return mMaxSecondsOfTraceReplay; }
	public void setMaxSecondsOfTraceReplay(double seconds) { mMaxSecondsOfTraceReplay = seconds; }
	
	public int maxNumOfMaps() { return mMaxNumOfMaps; }
	public void setMaxNumOfMaps(int max) { mMaxNumOfMaps = max; }
	
	public int maxNumOfVoices() { return mMaxNumOfVoices; }
	public void setMaxNumOfVoices(int max) { mMaxNumOfVoices = max; }
	
	public int maxNumOfFavourites() { return mMaxNumOfFavourites; }
	public void setMaxNumOfFavourites(int max) { mMaxNumOfFavourites = max; }
	
	public boolean soundGuidanceEnable() { return mSoundGuidanceEnable; }
	public void setSoundGuidanceEnable(boolean sg) { mSoundGuidanceEnable = sg; }
	
	//---------------------------------------------------------------
	// init
	//---------------------------------------------------------------
	public FeaturesLimits() {
		// The no-argument constructor starts with the Free edition limits.
		setLimitsForAppVersion(AppVersionType.Free);
	}	
	public FeaturesLimits(AppVersionType appVersion) {
		setLimitsForAppVersion(appVersion);
	}
	
	//---------------------------------------------------------------
	// static methods
	//---------------------------------------------------------------
	public static String limitStringForInteger(int limit) {
		// Any negative limit, such as the -1 used for Platinum, is shown as unlimited, while 0
		// prints as 0.
		if (limit < 0) return("unlimited");
		else return(String.format("%d", limit));
	}
	public static String limitTimeForSeconds(double seconds) {
		if (seconds < 0) return("unlimited");
		// Under a minute prints whole seconds, e.g. 20 gives 20sec; otherwise it prints whole
		// minutes, e.g. 120 gives 2min, 600 gives 10min, and 90 gives 2min because 1.5 rounds half
		// up.
		if (seconds < 60) return(String.format("%.0fsec", seconds));
		else return(String.format("%.0fmin", seconds/60));
	}
	public static String limitForBoolean(boolean value) {
		if (value == true) return("Enabled");
		else return("Disabled");
	}
	
	/**
	 * Builds a new instance for the requested edition, so the text reflects the switch values and
	 * not any overrides made on another instance.
	 */
	public static String featuresTextForVersion(AppVersionType aVersion) {
		FeaturesLimits limits = new FeaturesLimits(aVersion);
		// The arguments follow the order of the lines, so voice guidance comes before number of
		// voices; reordering one side without the other mislabels the values.
		String txt = String.format(
		"* Number of Macros: %s\n" +
        "* Number of Way-Points: %s\n" +
        "* Allowed route replay time: %s\n" +
        "* Number of Maps: %s\n" +
        "* Number of Favourites: %s\n" +
        "* Voice Guidance: %s\n" +
        "* Number of Voices: %s"
        , FeaturesLimits.limitStringForInteger(limits.maxNumOfMacros())
        , FeaturesLimits.limitStringForInteger(limits.maxNumOfWayPoints())
        , FeaturesLimits.limitTimeForSeconds(limits.maxSecondsOfTraceReplay())
        , FeaturesLimits.limitStringForInteger(limits.maxNumOfMaps())
        , FeaturesLimits.limitStringForInteger(limits.maxNumOfFavourites())
        , FeaturesLimits.limitForBoolean(limits.soundGuidanceEnable())
        , FeaturesLimits.limitStringForInteger(limits.maxNumOfVoices())
		);
        
        return(txt);
	}
	
	//---------------------------------------------------------------
	// Properties
	//---------------------------------------------------------------
	
	public void setLimitsForAppVersion(AppVersionType appVersion) {
		// The edition is stored before the switch, so an edition without a case still becomes the
		// current version while the limits stay as they were.
		mVersion = appVersion;
		
		// A null edition throws NullPointerException here, since switching on an enum reads its
		// ordinal.
		switch (mVersion) {
		  case Free:
			  mMaxNumOfMacros = 1;
   		      mMaxNumOfWayPoints = 3;
   		      mMaxSecondsOfTraceReplay = 20;
   		      mMaxNumOfMaps = 1;
   		      mMaxNumOfVoices = 0;
   		      mMaxNumOfFavourites = 5;
   		      mSoundGuidanceEnable = false;
 		      break;
		  case Silver:
			  mMaxNumOfMacros = 5;
   		      mMaxNumOfWayPoints = 10;
   		      mMaxSecondsOfTraceReplay = 120;
   		      mMaxNumOfMaps = 3;
   		      mMaxNumOfVoices = 0;
   		      mMaxNumOfFavourites = 20;
   		      mSoundGuidanceEnable = false;
			  break;
		  case Gold:
			  mMaxNumOfMacros = 20;
   		      mMaxNumOfWayPoints = 50;
   		      mMaxSecondsOfTraceReplay = 10*60;
   		      mMaxNumOfMaps = 10;
   		      mMaxNumOfVoices = 2;
   		      mMaxNumOfFavourites = 50;
   		      mSoundGuidanceEnable = true;
 		      break;
		  case Platinum:
			  // Platinum uses -1 for every count and for the replay time, which the checks and
			  // formatters read as unlimited.
			  mMaxNumOfMacros = -1;
   		      mMaxNumOfWayPoints = -1;
   		      mMaxSecondsOfTraceReplay = -1;
   		      mMaxNumOfMaps = -1;
   		      mMaxNumOfVoices = -1;
   		      mMaxNumOfFavourites = -1;
   		      mSoundGuidanceEnable = true;
 		      break;
  	   	// Unlisted editions change no limit; on a fresh instance the fields then stay at Java's
  	   	// defaults of 0 and false, which reject any positive count.
  	   	default:
  	   		break;
		}
	}
	
	
	//---------------------------------------------------------------
	// Validation methods
	//---------------------------------------------------------------
	
	public boolean allowedNumOfMacros(int number, boolean doAlert, Context activity) {
		boolean r=true;
		// Rejects only counts above the limit: the limit itself is allowed, and a negative limit
		// allows anything. With the Free limit of 1, a count of 1 passes and 2 fails.
		if ((number > mMaxNumOfMacros) && (mMaxNumOfMacros >= 0)) r=false;
		// The alert appears only when the check fails and the caller asks for it; the result is
		// returned either way, so callers can check silently.
		if ( (r==false) && doAlert ) {
			String edition = version().getVersionString();
	   		sbNaviApplication.showAlertBox(activity, String.format("You are only allowed %d macros in the %s edition. Please upgrade to a higher edition for more.",
	   				mMaxNumOfMacros, edition), "Warning", "OK");
		}
		return(r);	
	}
	public boolean allowedNumOfWayPoints(int number, boolean doAlert, Context activity) {
		boolean r=true;
		// Same rule as the macro check: with the Silver limit of 10, 10 way-points pass and 11
		// fail.
		if ((number > mMaxNumOfWayPoints) && (mMaxNumOfWayPoints >= 0)) {
			r=false;
		}
		if ( (r==false) && doAlert ) {
			String edition = version().getVersionString();
   		sbNaviApplication.showAlertBox(activity, String.format("You are only allowed %d Way-Points in the %s edition. Please upgrade to a higher edition for more.",
   				mMaxNumOfWayPoints, edition), "Warning", "OK");
		}
		return(r);	
	}
	
	public boolean allowedSecondsOfTraceReplay(double seconds, boolean doAlert, Context activity) {
		boolean r=true;
		// Compared as doubles, so with the Free limit of 20 seconds, 20.0 passes and 20.5 fails.
		if ((seconds > mMaxSecondsOfTraceReplay) && (mMaxSecondsOfTraceReplay >= 0)) r=false;
		if ( (r==false) && doAlert ) {
			String edition = version().getVersionString();
   		// The limit is shown through limitTimeForSeconds, so Gold's 600 appears as 10min in the
   		// message.
   		sbNaviApplication.showAlertBox(activity, String.format("You are only allowed %s of replay in the %s edition. Please upgrade to a higher edition for more.",
   				limitTimeForSeconds(mMaxSecondsOfTraceReplay), edition), "Warning", "OK");
		}
		return(r);	
	}
	
	public boolean allowedNumOfMaps(int number, boolean doAlert, Context activity) {
		boolean r=true;
		if ((number > mMaxNumOfMaps) && (mMaxNumOfMaps >= 0)) r=false;
		if ( (r==false) && doAlert ) {
			String edition = version().getVersionString();
 		    sbNaviApplication.showAlertBox(activity, String.format("You are only allowed %d Maps in the %s edition. Please upgrade to a higher edition for more.",
 		    		mMaxNumOfMaps, edition), "Warning", "OK");
		}
		return(r);	
	}
	
	public boolean allowedNumOfVoices(int number, boolean doAlert, Context activity) {
		boolean r=true;
		// Free and Silver both have a limit of 0 here, so any positive voice count fails and only
		// 0 passes.
		if ((number > mMaxNumOfVoices) && (mMaxNumOfVoices >= 0)) r=false;
		if ( (r==false) && doAlert ) {
			String edition = version().getVersionString();
 		    sbNaviApplication.showAlertBox(activity, String.format("You are only allowed %d Voices in the %s edition. Please upgrade to a higher edition for more.",
 		    		mMaxNumOfVoices, edition), "Warning", "OK");
		}
		return(r);	
	}
	
	public boolean allowedNumOfFavourites(int number, boolean doAlert, Context activity) {
		boolean r=true;
		if ((number > mMaxNumOfFavourites) && (mMaxNumOfFavourites >= 0)) r=false;
		if ( (r==false) && doAlert ) {
			String edition = version().getVersionString();
 		    sbNaviApplication.showAlertBox(activity, String.format("You are only allowed %d Favourites in the %s edition. Please upgrade to a higher edition for more.",
 		    		mMaxNumOfFavourites, edition), "Warning", "OK");
		}
		return(r);	
	}
	
	public boolean allowedSoundGuidance(boolean doAlert, Context activity) {
		// The result is the stored flag itself; no count is involved.
		boolean r = mSoundGuidanceEnable;
		if ((r == false) && doAlert) {
 		    sbNaviApplication.showAlertBox(activity, String.format("Voice guidance is not available in the %s edition. Please upgrade to Gold or Platinum",
 		    		version().getVersionString()), "Warning", "OK");
		}
		return(r);
	}
	
	
	public boolean onlyForSilverOrHigher(boolean doAlert, Context activity) {
		boolean r = false;
		// Compares enum declaration positions, so the gate relies on the constants of
		// AppVersionType being declared from lowest to highest edition.
		boolean enabled = (version().ordinal() >= AppVersionType.Silver.ordinal()) ? true : false;
		
		if (!enabled) { 
			// The return value is the reverse of the allowedXxx checks: true means the edition is
			// too low and the feature is blocked, and false means it may be used.
			r=true;
			if (doAlert) {	
				sbNaviApplication.showAlertBox(activity, String.format("This feature is available only in %s edition or higher.",
						AppVersionType.Silver.getVersionString()), "Warning", "OK");
			}
		}
		
		return (r); 
	}
	
	public boolean onlyForGoldOrHigher(boolean doAlert, Context activity) {
		boolean r = false;
		boolean enabled = (version().ordinal() >= AppVersionType.Gold.ordinal()) ? true : false;
		
		if (!enabled) { 
			r=true;
			if (doAlert) {	
				sbNaviApplication.showAlertBox(activity, String.format("This feature is available only in %s edition or higher.",
						AppVersionType.Gold.getVersionString()), "Warning", "OK");
			}
		}
		
		return (r);
	}
	
	public boolean onlyForPlatinum(boolean doAlert, Context activity) {
		boolean r = false;
		// The >= test means only Platinum, or any constant declared after it, passes this gate.
		boolean enabled = (version().ordinal() >= AppVersionType.Platinum.ordinal()) ? true : false;
		
		if (!enabled) { 
			r=true;
			if (doAlert) {	
				sbNaviApplication.showAlertBox(activity, String.format("This feature is available only in %s edition.",
						AppVersionType.Platinum.getVersionString()), "Warning", "OK");
			}
		}
		
		return (r);
	}
}
