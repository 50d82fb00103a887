/*
 * Holds the user's map, routing, audio, display and survey preferences as static fields of one
 * class, backed by a private SharedPreferences file that is read when the class is first used. The
 * static block runs initDefaults, which picks fallback values that partly depend on the app
 * flavor, and then loadSettings, which reads each key or uses those fallbacks. Callers change
 * settings through static setters, which raise a shared dirty flag; saveSettings writes everything
 * back in one commit and clears the flag. Enum-typed settings are stored by ordinal, and the
 * nested enums also supply labels, icon resources and cyclic Next() steps. Some accessors have
 * side effects: the voice and map ID getters activate a fallback config, and the LDA setters
 * notify LDAsourcesCollection.
 */
package net.evledex.ultinavi.datamodels;

import android.content.Context;
import android.content.SharedPreferences;

import net.evledex.lda.LDAsourcesCollection;
import net.evledex.ultinavi.R;

public class UserSettings {

	/**
	 * Also gates the getters of the demo, zoom-redraw, map-statistics, debug-information and
	 * inertial-gesture settings: while it is false they return fixed values whatever was loaded.
	 */
	public static final Boolean DEBUGGING_MODE = false; // Activates debugging options

    /**
     * Raised by the setters and cleared at the end of loadSettings and saveSettings. It only says
     * that the in-memory values may differ from the stored ones, not which setting changed.
     */
    static Boolean settingsDirtyFlag = false;
    static Boolean settingsIsTablet  = false;
    static MapColorsMode settingsMapColorsMode;
    /**
     * Each ...Default field stays null until initDefaults fills it. loadSettings passes it to
     * SharedPreferences as the fallback for an absent key.
     */
    static MapColorsMode settingsMapColorsModeDefault;
    static VehicleTypes settingsVehicleType;
    static VehicleTypes settingsVehicleTypeDefault;
    public static final String PREFS_NAME = "settingsFile";
    private static Boolean settingsHaveBeenRunAtLeastOneTime = DEBUGGING_MODE;
    private static Boolean settingsSnapToRoad;
    private static Boolean settingsSnapToRoadDefault; 
    /**
     * This starting value, like those of the next two settings and settingsEnableLDA, is replaced
     * by loadSettings when the static block runs.
     */
    private static Boolean settingsStayAlwaysOn = DEBUGGING_MODE;
    private static Boolean settingsStayAlwaysOnDefault; 
    private static Boolean settingsStartupRouteRecording = DEBUGGING_MODE;
    private static Boolean settingsStartupRouteRecordingDefault; 
    private static Boolean settingsRepeatRouteReplay = DEBUGGING_MODE; // if set, then repeat route replay in loops
    private static Boolean settingsRepeatRouteReplayDefault; 
    static LabelsDisplayModes settingsLabelsDisplayMode;
    static LabelsDisplayModes settingsLabelsDisplayModeDefault;
    static int settingsSimulationSpeedUpFactor;
    static int settingsSimulationSpeedUpFactorDefault;
    static WeatherConditions settingsWeatherConditions;
    private static Boolean settingsDemoMode;
    private static Boolean settingsSkipZoomRedraw;
    private static Boolean settingsShowMapStatistics;
    private static Boolean settingsShowDebugInformation;
    private static Boolean settingsEnableInertialGestures;
    static LangageCodes settingsLangageCode;
    private static String settingsSelectedVoiceID;
    private static String settingsSelectedMapID;
    /**
     * Number of volume steps. Indexes run 0..4, with 0 muted and 4 the loudest; 4 is also the
     * value loadSettings falls back to.
     */
    public static final int AUDIO_VOLUME_INDEXES = 5;
    static final float settingsAudioVolumeStep = 0.25f;
    static int settingsAudioVolumeIndex; // 0 = MUTE
    static int settingsSearchFormModeIndex;
    static int settingsSearchFormModeInMapIndex;
    private static Boolean settingsEnableSb4R;
    private static Boolean settingsEnableSb4RDefault;
    private static Boolean settingsAutoMapSwitch;
    private static Boolean settingsAutoMapSwitchDefault; 
    private static Boolean settingsNotifyForUpdates;
    private static Boolean settingsSearchOnlyInVisibleArea;
    private static Boolean settingsSearchOnlyInVisibleAreaDefault; 
    static DijkstraSearchMode settingsDijkstraSearchMode;
    static DijkstraSearchMode settingsDijkstraSearchModeDefault;
    static DijkstraDirectedTurnsPenaltyMode settingsDijkstraDirectedTurnsPenaltyMode;
    static DijkstraDirectedTurnsPenaltyMode settingsDijkstraDirectedTurnsPenaltyModeDefault;
    static UIMagnificationFactor settingsLayoutMagnificationFactor;
    static UIMagnificationFactor settingsLayoutMagnificationFactorDefault;
    static UIMagnificationFactor settingsLabelsMagnificationFactor;
    static UIMagnificationFactor settingsLabelsMagnificationFactorDefault;
    /**
     * One shared mutable point. loadSettings and setLastEntryCoordinate write into this object
     * instead of replacing it, and lastEntryCoordinate hands out this same instance.
     */
    private static stMapPoint settingsLastEntryCoordinate = new stMapPoint();
    
    /**
     * Static initializers run in textual order, so these dictionaries exist before the static
     * block further down calls loadFromSettings on them. Each is built with the key it is stored
     * under.
     */
    public static UserSettingsDictionary settingsMetpexUPAnswers       = new UserSettingsDictionary("settingsMetpexUPAnswersKey");
    public static UserSettingsDictionary settingsMetpexSelectedServers = new UserSettingsDictionary("settingsMetpexSelectedServersKey");
    
    static Boolean settingsMetpexUseEvledexCredentials;
    public static String settingsMetpexCountry,
    		 			 settingsMetpexCampaignID,
    		 			 settingsMetpexInterviewerID;
    static Boolean settingsMetpexConsentAge, settingsMetpexConsentAgree;
    public static String settingsMetpexConsentAgreeKey = "settingsMetpexConsentAgreeKey";
    
    private static Boolean settingsEnableLDA = DEBUGGING_MODE;
    private static int     settingsLdaLayerTransparency = 50; 
    private static String  settingsActiveLdaSourceID = "";

    // ------------------------------------------------
    // -- Settings Enums
    /** What a map search looks for; the values are bits, added together into the search mask. */
    public enum MapSearchTypes {
    	/**
    	 * Each constant is one bit, so a mask for Roads and POIs together is 1+2 = 3.
    	 */
    	None(0), Roads(1), POIs(2), Buildings(4), Localities(8);

    	private final int value;

    	MapSearchTypes(int value) { this.value = value; }

    	public int ToInt() { return value; }

    	/**
    	 * Matches exact values only. A single bit returns its constant, but a combined mask such
    	 * as 3 matches nothing and returns None, as 0 does.
    	 */
    	public static MapSearchTypes FromInt(int i) {
    		for (MapSearchTypes t : values()) {
    			if (t.value == i) return t;
    		}
    		return None;
    	}

    	/**
    	 * None has no case of its own and takes the default magnifying-glass icon.
    	 */
    	public int toImageResId() {
    		switch (this) {
    			case Roads: return R.drawable.icon_route;
    			case POIs: return R.drawable.icon_info;
    			case Buildings: return R.drawable.icon_map;
    			case Localities: return R.drawable.icon_location_green;
    			default: return R.drawable.icon_magninfyingglass;
    		}
    	}
    }

    /**
     * Stored by ordinal under settingsMapColorsModeKey, as are the other setting enums below.
     * Reordering or inserting constants changes what saved ints mean, and removing one can make
     * FromInt throw for an old saved value.
     */
    public enum MapColorsMode {
    	Auto,
    	Day,
    	Night;
    	
    	public static int count() { return MapColorsMode.values().length; }
    	public int ToInt() { return ordinal(); }
    	/**
    	 * There is no range check: an index outside 0..2 throws ArrayIndexOutOfBoundsException,
    	 * and loadSettings passes the saved int straight in.
    	 */
    	public static MapColorsMode FromInt(int i){ return MapColorsMode.values()[i]; }
    	/**
    	 * Cycles in declaration order and wraps. Night is ordinal 2, and (2+1)%3 = 0, so it
    	 * returns Auto.
    	 */
    	public MapColorsMode Next() { return MapColorsMode.values()[(this.ToInt()+1)%MapColorsMode.count()]; }
    	public String toName() { String AName;
    							 switch (this) 
    							 {
    							 case Day:   AName = "Daylight"; break;
    							 case Night: AName = "Night";    break;
    							 case Auto:  AName = "Automatic Day/Night Selection"; break;
    							 default:    AName = "???";      break;
    							 }
    							 return AName;
    						   }
    	/**
    	 * Returns a boxed Integer. The default branch yields 0, and no current constant reaches
    	 * it.
    	 */
    	public Integer toImageResId() { int ResID = 0;
						 			 switch (this) 
						 			 {
						 			 case Day:   ResID = (R.drawable.icon_sun);    	break;
						 			 case Night: ResID = (R.drawable.icon_moon);   	break;
						 			 case Auto:  ResID = (R.drawable.icon_clock_red); 	break;
						 			 default:    ResID = 0;  						  	break;
						 			 }
						 			 return ResID; 
					   			  	}
    };
    /**
     * CarSlow, ordinal 3, is the fallback that initDefaults chooses for this setting.
     */
    public enum VehicleTypes {
    	Pedestrian,
    	MotorBikeSlow,
        MotorBikeFast,
        CarSlow,
        CarFast,
        Bus,
        Truck,
        SpeedLimit;
    	
    	public static int count() { return VehicleTypes.values().length; }
    	public int ToInt() { return ordinal(); }
    	public static VehicleTypes FromInt(int i){ return VehicleTypes.values()[i]; }
    	/**
    	 * Wraps after the last constant: SpeedLimit (7) gives (7+1)%8 = 0, which is Pedestrian.
    	 */
    	public VehicleTypes Next() { return VehicleTypes.values()[(this.ToInt()+1)%VehicleTypes.count()]; }
    	public String toName() { return getVehicleTypeName(this); }
    	public int toImageResId() { return getVehicleTypeImageId(this); }

    	/**
    	 * Returns a fixed English label. The "???" branch is reached only by a constant that has
    	 * no case here.
    	 */
    	public static String getVehicleTypeName(VehicleTypes aVehicleType) {
			String AName;
			switch (aVehicleType) 
			{
			case Pedestrian:     AName = "Pedestrian";   		break;
			case MotorBikeSlow:  AName = "Motorbike - normal";  break;
			case MotorBikeFast:  AName = "Motorbike - fast"; 	break;
			case CarSlow:        AName = "Car - normal";    	break;
			case CarFast:        AName = "Car - fast";    		break;
			case Bus:            AName = "Bus";       			break;
			case Truck:          AName = "Truck";     			break;
			case SpeedLimit:     AName = "Speed Limit";     	break;
			default: 			 AName = "???";            		break;
			} 
			return AName;
    	}
    	
    	/**
    	 * Yields 0, not a drawable id, for a constant without its own case; every current constant
    	 * has one.
    	 */
    	public static int getVehicleTypeImageId(VehicleTypes aVehicleType) {
			int idImage;
			switch (aVehicleType) 
			{
			case Pedestrian:     idImage = R.drawable.icon_vehicle_pedestrian;   break;
			case MotorBikeSlow:  idImage = R.drawable.icon_vehicle_scooter;      break;
			case MotorBikeFast:  idImage = R.drawable.icon_vehicle_motorcycle; 	 break;
			case CarSlow:        idImage = R.drawable.icon_vehicle_car;    		 break;
			case CarFast:        idImage = R.drawable.icon_vehicle_supercar;     break;
			case Bus:            idImage = R.drawable.icon_vehicle_bus;       	 break;
			case Truck:          idImage = R.drawable.icon_vehicle_truck;     	 break;
			case SpeedLimit:     idImage = R.drawable.icon_vehicle_speedlimit;    break;
			default:             idImage = 0;                          			 break;
			} 	
			return idImage;
		}
    };
    /**
     * Saved under settingsLabelsDisplayModeKey with Mode3D as the fallback. Next walks Mode3D,
     * ModeHybrid, Mode2D and then back to Mode3D.
     */
    public enum LabelsDisplayModes {
    	Mode3D, 
    	ModeHybrid, 
    	Mode2D;

    	public int ToInt() { return ordinal(); }
    	public static LabelsDisplayModes FromInt(int i){ return LabelsDisplayModes.values()[i]; }
    	public LabelsDisplayModes Next() { return LabelsDisplayModes.values()[(this.ToInt()+1)%LabelsDisplayModes.values().length]; }
    };
    /**
     * loadSettings falls back to Sunshine when nothing is stored. Next cycles through the four
     * constants and wraps from Dangerous to Sunshine.
     */
    public enum WeatherConditions{
    	Sunshine, 
    	Rain, 
    	Snow, 
    	Dangerous;
    	
    	public int ToInt() { return ordinal(); }
    	public static WeatherConditions FromInt(int i){ return WeatherConditions.values()[i]; }
    	public WeatherConditions Next() { return WeatherConditions.values()[(this.ToInt()+1)%WeatherConditions.values().length]; }
    };
    /**
     * Saved under settingsLangageCodeKey with English as the fallback. Its ordinal accessor is
     * spelled toInt here, not ToInt as in the other enums.
     */
    public enum LangageCodes {
    	English,
    	French,
    	German,
    	Greek,
    	Italian,
    	Lithuanian,
    	Polish,
    	Romanian,
    	Spanish,
    	Swedish;
    	
    	public static int count() { return LangageCodes.values().length; }
    	public int toInt() { return ordinal(); }
    	/**
    	 * The default label shares English's branch, so any value without its own case yields
    	 * "en". Romanian returns the region form "ro-RO", while every other entry is a two-letter
    	 * code.
    	 */
    	public String toCode(){ String ACodeStr;
								 switch (this) 
	    						 {
	    						 default:	    	 
	    						 case English:    ACodeStr = "en"; break;
	    						 case French:     ACodeStr = "fr"; break;
	    						 case German:     ACodeStr = "de"; break;
	    						 case Greek:      ACodeStr = "el"; break;
	    						 case Italian:    ACodeStr = "it"; break;
	    						 case Lithuanian: ACodeStr = "lt"; break;
	    						 case Polish:     ACodeStr = "pl"; break;
	    						 case Romanian:   ACodeStr = "ro-RO"; break;
	    						 case Spanish:    ACodeStr = "es"; break;
	    						 case Swedish:    ACodeStr = "sv"; break;
	    						 }
	    						 return ACodeStr;
    						   }
    	/**
    	 * As in toCode, default falls into the English branch, so the fallback flag is country_gb.
    	 */
    	public int toFlagResId(){ int FlagID;
			 					  switch (this) 
	    						  {
	    						  default:	    	 
	    						  case English:    FlagID = R.drawable.country_gb; break;
	    						  case French:     FlagID = R.drawable.country_fr; break;
	    						  case German:     FlagID = R.drawable.country_de; break;
	    						  case Greek:      FlagID = R.drawable.country_gr; break;
	    						  case Italian:    FlagID = R.drawable.country_it; break;
	    						  case Lithuanian: FlagID = R.drawable.country_lt; break;
	    						  case Polish:     FlagID = R.drawable.country_pl; break;
	    						  case Romanian:   FlagID = R.drawable.country_ro; break;
	    						  case Spanish:    FlagID = R.drawable.country_es; break;
	    						  case Swedish:    FlagID = R.drawable.country_se; break;
	    						  }
	    						  return FlagID;
						 	  }
    	/**
    	 * Each name is written in its own language, with English again as the fallback.
    	 */
    	public String toName(){ String ANameStr;
			 					 switch (this) 
			 					 {
			 					 default:	    	 
			 					 case English:    ANameStr = "English"; break;
			 					 case French:     ANameStr = "Français"; break;
			 					 case German:     ANameStr = "Deutsch"; break;
			 					 case Greek:      ANameStr = "Ελληνικά"; break;
			 					 case Italian:    ANameStr = "Italiano"; break;
			 					 case Lithuanian: ANameStr = "Lietuvos"; break;
			 					 case Polish:     ANameStr = "Polska"; break;
			 					 case Romanian:   ANameStr = "Român"; break;
			 					 case Spanish:    ANameStr = "Español"; break;
			 					 case Swedish:    ANameStr = "Svenska"; break;
			 					 }
			 					 return ANameStr;
			 			     }

    	/**
    	 * Valid indexes are 0..9; a larger saved value throws.
    	 */
    	public static LangageCodes FromInt(int i){ return LangageCodes.values()[i]; }
    };
    /**
     * Fastest is the fallback from initDefaults. Next toggles between the two constants, since
     * (1+1)%2 = 0.
     */
    public enum DijkstraSearchMode{
    	Fastest, 
    	Shortest;
    	
    	public static int count() { return DijkstraSearchMode.values().length; }
    	public int ToInt() { return ordinal(); }
    	public static DijkstraSearchMode FromInt(int i){ return DijkstraSearchMode.values()[i]; }
    	public DijkstraSearchMode Next() { return DijkstraSearchMode.values()[ (this.ToInt()+1) % DijkstraSearchMode.count() ]; }
    	public String toName(){ String ANameStr;
    							 switch (this) 
    							 {
    							 case Fastest:    ANameStr = "Fastest route (in time)"; break;
    							 case Shortest:   ANameStr = "Shortest route (in distance)"; break;
    							 default:		  ANameStr = "???"; break;
    							 }
    							 return ANameStr;
    						   }
    	public int toImageResId(){ int ResID;
    							 switch (this) 
    							 {
    							 case Fastest:    ResID = (R.drawable.icon_routemode_fastest);   	break;
    							 case Shortest:   ResID = (R.drawable.icon_routemode_shortest);	break;
    							 // An unmatched value shows the Fastest icon rather than none.
    							 default:		  ResID = (R.drawable.icon_routemode_fastest);   	break;
    							 }
    							 return ResID;
    						   }
    } 
    /**
     * None is the fallback loadSettings uses. Next wraps from AvoidTurnsAndNoRights back to None.
     */
    public enum DijkstraDirectedTurnsPenaltyMode{
    	None, 
    	AvoidTurns,
    	AvoidTurnsAndNoLefts,
    	AvoidTurnsAndNoRights;
    	
    	public static int count() { return DijkstraDirectedTurnsPenaltyMode.values().length; }
    	public int ToInt() { return ordinal(); }
    	public static DijkstraDirectedTurnsPenaltyMode FromInt(int i){ return DijkstraDirectedTurnsPenaltyMode.values()[i]; }
    	public DijkstraDirectedTurnsPenaltyMode Next() { return DijkstraDirectedTurnsPenaltyMode.values()[ (this.ToInt()+1) % DijkstraDirectedTurnsPenaltyMode.count() ]; }
    	public String toName(){ String ANameStr;
    							 switch (this) 
    							 {
    							 case None:                  ANameStr = "Do not avoid turns"; break;
    							 case AvoidTurns:   	     ANameStr = "Avoid turns"; break;
    							 case AvoidTurnsAndNoLefts:  ANameStr = "Avoid turns and especially left turns"; break;
    							 case AvoidTurnsAndNoRights: ANameStr = "Avoid turns and especially right turns"; break;
    							 default:                    ANameStr = "???"; break;
    							 }
    							 return ANameStr;
    						   }
    	public int toImageResId(){ int ResID;
    							 switch (this) 
    							 {
    							 case None:                  ResID = (R.drawable.icon_avoid_turns_off);   		break;
    							 case AvoidTurns:			 ResID = (R.drawable.icon_avoid_turns_on);			break;
    							 case AvoidTurnsAndNoLefts:  ResID = (R.drawable.icon_avoid_turns_on_nolefts);	break;
    							 case AvoidTurnsAndNoRights: ResID = (R.drawable.icon_avoid_turns_on_norights);	break;
    							 default:                    ResID = (R.drawable.icon_avoid_turns_off);   		break;
    							 }
    							 return ResID;
    						   }
    };
    /**
     * Ordered from smallest to largest factor and saved by ordinal. Adding a size anywhere but at
     * the end shifts the meaning of saved values.
     */
    public enum UIMagnificationFactor {
    	Small50,
    	Small66,
    	Small75,
    	Normal,
    	Large125,
    	Large133,
    	Large150, 
    	Large175, 
    	Large200;
    	
    	public static int count() { return UIMagnificationFactor.values().length; }
    	public int ToInt() { return ordinal(); }
    	public static UIMagnificationFactor FromInt(int i){ return UIMagnificationFactor.values()[i]; }
    	public UIMagnificationFactor Next() { return UIMagnificationFactor.values()[ (this.ToInt()+1) % UIMagnificationFactor.count() ]; }
    	/**
    	 * Default shares Normal's branch, so an unmatched value gives 1.0.
    	 */
    	public double toFactor(){ double Factor;
			 					  switch (this) 
			 					  {
			 					  case Small50:   Factor = 0.50;   	break;
			 					  case Small66:   Factor = 0.66;   	break;
			 					  case Small75:   Factor = 0.75;   	break;
			 					  default:		  
			 					  case Normal:    Factor = 1.0;    	break;
			 					  case Large125:  Factor = 1.25;  	break;
			 					  case Large133:  Factor = 1.33;  	break;
			 					  case Large150:  Factor = 1.50;   	break;
			 					  case Large175:  Factor = 1.75;   	break;
			 					  case Large200:  Factor = 2.00;   	break;
			 					  }
			 					  return Factor;
				   			   }
    	/**
    	 * Shows the factor as a whole percentage. Large133 gives 1.33*100 = 133, formatted as
    	 * "133%", and Small66 gives "66%".
    	 */
    	@Override 
    	public String toString(){ double Factor = this.toFactor();
    							  return String.format("%.0f%%", Factor*100); 
    	}
    };


    // ------------------------------------------------
    // -- Settings Access Methods

    public static Boolean 				getDirtyFlag() { return settingsDirtyFlag; }
    
    public static Boolean 				getIsTablet() { return settingsIsTablet; }

    public static MapColorsMode 		getMapColorsMode() { return settingsMapColorsMode; }
    /**
     * Like each plain setter below, this only stores the value and raises the dirty flag. Nothing
     * reaches storage until saveSettings runs.
     */
    public static void 					setMapColorsMode(MapColorsMode aMode) { settingsDirtyFlag = true; settingsMapColorsMode = aMode; }

    public static LangageCodes 			getLangageCode() { return settingsLangageCode; }
    public static void 					setLangageCode(LangageCodes aLangageCode) { settingsDirtyFlag = true; settingsLangageCode = aLangageCode; }
    /**
     * Both helpers dereference the loaded language, so they rely on loadSettings having run; the
     * static block does that before any access.
     */
    public static String 				langageCodeString() { return settingsLangageCode.toCode(); }
    public static String 				langageNameString() { return settingsLangageCode.toName(); }

    public static VehicleTypes 			getVehicleType() { return settingsVehicleType; }
    public static void 					setVehicleType(VehicleTypes aVehicleType) { settingsDirtyFlag = true; settingsVehicleType = aVehicleType; }

    public static Boolean 				getSnapToRoad() { return settingsSnapToRoad; }
    public static void 					setSnapToRoad(Boolean AValue) { settingsDirtyFlag = true; settingsSnapToRoad = AValue; }
 
    public static Boolean 				getStayAlwaysOn() { return settingsStayAlwaysOn; }
    public static void 					setStayAlwaysOn(Boolean AValue) { settingsDirtyFlag = true; settingsStayAlwaysOn = AValue; }

    public static Boolean 				getStartupRouteRecording() { return settingsStartupRouteRecording; }
    public static void 					setStartupRouteRecording(Boolean AValue) { settingsDirtyFlag = true; settingsStartupRouteRecording = AValue; }

    public static Boolean 				getRepeatRouteReplay() { return settingsRepeatRouteReplay; }
    public static void 					setRepeatRouteReplay(Boolean AValue) { settingsDirtyFlag = true; settingsRepeatRouteReplay = AValue; }
    
    public static LabelsDisplayModes 	getLabelsDisplayMode() { return settingsLabelsDisplayMode; }
    public static void 					setLabelsDisplayMode(LabelsDisplayModes AValue) { settingsDirtyFlag = true; settingsLabelsDisplayMode = AValue; }

    public static int 					getSimulationSpeedUpFactor() { return settingsSimulationSpeedUpFactor; }
    public static void 					setSimulationSpeedUpFactor(int AValue) { settingsDirtyFlag = true; settingsSimulationSpeedUpFactor = AValue; }

    public static WeatherConditions 	getWeatherConditions() { return settingsWeatherConditions; }
    public static void 					setWeatherConditions(WeatherConditions AValue) { settingsDirtyFlag = true; settingsWeatherConditions = AValue; }

    /**
     * With DEBUGGING_MODE false, this getter and the next three return false regardless of the
     * stored value. Their setters still store and persist whatever they are given.
     */
    public static Boolean 				getDemoMode() { return DEBUGGING_MODE ? settingsDemoMode : false; }
    public static void 					setDemoMode(Boolean AValue) { settingsDirtyFlag = true; settingsDemoMode = AValue; }

    public static Boolean 				getSkipZoomRedraw() { return DEBUGGING_MODE ? settingsSkipZoomRedraw : false; }
    public static void 					setSkipZoomRedraw(Boolean AValue) { settingsDirtyFlag = true; settingsSkipZoomRedraw = AValue; }

    public static Boolean 				getShowMapStatistics() { return DEBUGGING_MODE ? settingsShowMapStatistics : false; }
    public static void 					setShowMapStatistics(Boolean AValue) { settingsDirtyFlag = true; settingsShowMapStatistics = AValue; }

    public static Boolean 				getShowDebugInformation() { return DEBUGGING_MODE ? settingsShowDebugInformation : false; }
    public static void 					setShowDebugInformation(Boolean AValue) { settingsDirtyFlag = true; settingsShowDebugInformation = AValue; }

    /**
     * Here the fixed value is true, so inertial gestures stay enabled unless debugging mode is on.
     */
    public static Boolean 				getEnableInertialGestures() { return DEBUGGING_MODE ? settingsEnableInertialGestures : true; }
    public static void 					setEnableInertialGestures(Boolean AValue) { settingsDirtyFlag = true; settingsEnableInertialGestures = AValue; }
    
    /**
     * Repairs the selection lazily. When itemWithID finds no config for the stored ID and the
     * collection is not empty, the first config becomes the selection and is activated. This
     * repair does not raise the dirty flag, so the new ID is written only by a later saveSettings.
     * With an empty collection the stored ID, possibly null, is returned unchanged.
     */
    public static String 				getSelectedVoiceID() { VoiceConfigsCollection Configs = sbNaviApplication.voiceConfigs;
            													 if ((Configs.itemWithID(settingsSelectedVoiceID) == null) && (Configs.count()>0)){
            														 settingsSelectedVoiceID = Configs.itemAt(0).configID;
            														 sbNaviApplication.voiceConfigs.setActiveConfig(settingsSelectedVoiceID);
            													 }
            													 return settingsSelectedVoiceID;
                                                                 }
    /**
     * Activates the config at once, in addition to storing the ID for the next save.
     */
    public static void 					setSelectedVoiceID(String AConfigID) { settingsDirtyFlag = true; settingsSelectedVoiceID = AConfigID;
    																			   sbNaviApplication.voiceConfigs.setActiveConfig(settingsSelectedVoiceID);	}

    /**
     * Same lazy repair as getSelectedVoiceID, but the replacement comes from getFirstNonWorldMap
     * rather than the first item.
     */
    public static String 				getSelectedMapID() { MapConfigsCollection Configs = sbNaviApplication.mapConfigs;
                        						  		 if ((Configs.itemWithID(settingsSelectedMapID) == null) && (Configs.count()>0)){
	    														 settingsSelectedMapID = Configs.getFirstNonWorldMap().configID;
	    														 sbNaviApplication.mapConfigs.setActiveConfig(settingsSelectedMapID);
														 }
														 return settingsSelectedMapID;
                                                         }
    public static void 					setSelectedMapID(String AConfigID) { settingsDirtyFlag = true; settingsSelectedMapID = AConfigID;
    																		 sbNaviApplication.mapConfigs.setActiveConfig(settingsSelectedMapID); }

    /**
     * Reduces modulo 5 on read as well as on write, so a saved value of 7 reads as 2.
     */
    public static int 					getAudioVolumeIndex() { return (settingsAudioVolumeIndex % AUDIO_VOLUME_INDEXES); }
    /**
     * Wraps non-negative input into 0..4: 5 becomes 0, so stepping past the loudest level mutes.
     */
    public static void 					setAudioVolumeIndex(int AIndex) { settingsDirtyFlag = true; settingsAudioVolumeIndex = (AIndex % AUDIO_VOLUME_INDEXES); }
    /**
     * Steps one level up and wraps. From 4, the loudest, it sets 5 % 5 = 0, which is mute; from 0
     * it sets 1.
     */
    public static void 					selectNextAudioVolumeIndex() { int AIndex = settingsAudioVolumeIndex;
    						 					                       setAudioVolumeIndex(++AIndex); }
    /**
     * Index 0 gives silence. Otherwise the index is shifted down by 5: index 4 becomes -1, the
     * exponent (−1+1)/2 = 0 and the volume 1.0. Index 3 gives 10^-0.5 ≈ 0.316, index 2 gives 0.1
     * and index 1 gives 10^-1.5 ≈ 0.032.
     */
    public static float 				getAudioVolumeValue() { float AVolume; 
    															int Index = settingsAudioVolumeIndex;
    															if (Index>0) { Index -= AUDIO_VOLUME_INDEXES;
    																	   AVolume = (float) Math.pow(10.0, (Index+1)/2.0); // highest index = 1.0, each step lower divides by sqrt(10)
    															} else AVolume = 0; 	return AVolume; 
    														   }
    
    /**
     * Both search-form indexes are stored and returned as given, with no range check.
     */
    public static int 					searchFormModeIndex() { return settingsSearchFormModeIndex; }
    public static void 					setSearchFormModeIndex(int aIndex) { settingsDirtyFlag = true; settingsSearchFormModeIndex = aIndex; }

    public static int 					searchFormModeInMapIndex() { return settingsSearchFormModeInMapIndex; }
    public static void 					setSearchFormModeInMapIndex(int aIndex) { settingsDirtyFlag = true; settingsSearchFormModeInMapIndex = aIndex; }
	
    public static Boolean 				getEnableSb4R() { return settingsEnableSb4R; }
    public static void 					setEnableSb4R(Boolean AValue) { settingsDirtyFlag = true; settingsEnableSb4R = AValue; }

    public static Boolean 				getAutoMapSwitch() { return settingsAutoMapSwitch; }
    public static void 					setAutoMapSwitch(Boolean AValue) { settingsDirtyFlag = true; settingsAutoMapSwitch = AValue; }
    
    public static Boolean 				getNotifyForUpdates() { return settingsNotifyForUpdates; }
    public static void 					setNotifyForUpdates(Boolean AValue) { settingsDirtyFlag = true; settingsNotifyForUpdates = AValue; }
   
    public static Boolean 				getSearchOnlyInVisibleArea() { return settingsSearchOnlyInVisibleArea; }
    public static void 					setSearchOnlyInVisibleArea(Boolean AValue) { settingsDirtyFlag = true; settingsSearchOnlyInVisibleArea = AValue; }
    
    public static DijkstraSearchMode 	getDijkstraSearchMode() { return settingsDijkstraSearchMode; }
    public static void 					setDijkstraSearchMode(DijkstraSearchMode AValue) { settingsDirtyFlag = true; settingsDijkstraSearchMode = AValue; }
	
    public static DijkstraDirectedTurnsPenaltyMode getDijkstraDirectedTurnsPenaltyMode() { return settingsDijkstraDirectedTurnsPenaltyMode; }
    public static void     						   setDijkstraDirectedTurnsPenaltyMode(DijkstraDirectedTurnsPenaltyMode AValue) { settingsDirtyFlag = true; settingsDijkstraDirectedTurnsPenaltyMode = AValue; }
	
    public static UIMagnificationFactor getLayoutMagnificationFactor() { return settingsLayoutMagnificationFactor; }
    public static void 					setLayoutMagnificationFactor(UIMagnificationFactor aValue) {  settingsDirtyFlag = true; settingsLayoutMagnificationFactor = aValue; }
	
    public static UIMagnificationFactor getLabelsMagnificationFactor() { return settingsLabelsMagnificationFactor; }
    public static void 					setLabelsMagnificationFactor(UIMagnificationFactor aValue) {  settingsDirtyFlag = true; settingsLabelsMagnificationFactor = aValue; }

    /**
     * Replaces NaN coordinates with 0 in the shared object itself before returning it. The caller
     * gets the field, not a copy, so changing it changes the setting without raising the dirty
     * flag.
     */
    public static stMapPoint            lastEntryCoordinate() { if (Double.isNaN(settingsLastEntryCoordinate.x)) settingsLastEntryCoordinate.x = 0.0;
    																   if (Double.isNaN(settingsLastEntryCoordinate.y)) settingsLastEntryCoordinate.y = 0.0;
    																   return settingsLastEntryCoordinate; }
    /**
     * The coordinates are kept as doubles in memory but saved as floats, so a stored coordinate
     * keeps only about seven significant digits.
     */
    public static void 					setLastEntryCoordinate(double aX, double aY) { settingsDirtyFlag = true; settingsLastEntryCoordinate.x = aX; settingsLastEntryCoordinate.y = aY; }
    
    public static UserSettingsDictionary metpexUPAnswers() { return settingsMetpexUPAnswers; }
    public static UserSettingsDictionary metpexSelectedServers() { return settingsMetpexSelectedServers; }
    
    /**
     * Replaces the whole dictionary, and saveSettings writes whichever object the field holds at
     * that moment.
     */
    public static void 					setMetpexSelectedServers(UserSettingsDictionary AValue) { settingsDirtyFlag = true; settingsMetpexSelectedServers = AValue; }
    public static void 					clearMetpexSelectedServers() { settingsDirtyFlag = true; settingsMetpexSelectedServers.clear(); }
    /**
     * An absent key reads as false. A present value is cast to Boolean, so it must have been
     * stored as one, as setMetpexSelectedServer does.
     */
    public static Boolean 				getMetpexSelectedServer(String aKey) { Boolean Checked = false; Object Value = settingsMetpexSelectedServers.get(aKey); if (Value!=null) Checked = (Boolean) Value; return Checked; }
    public static void 					setMetpexSelectedServer(Boolean aChecked, String aKey) { settingsDirtyFlag = true; 
    														  								 settingsMetpexSelectedServers.putBoolean(aKey, aChecked); }

    public static Boolean 		  		metpexUseEvledexCredentials() { return settingsMetpexUseEvledexCredentials; }
    public static void 			  		setMetpexUseEvledexCredentials(Boolean aValue) { settingsDirtyFlag = true; settingsMetpexUseEvledexCredentials = aValue; }
    
    public static String 		  		metpexCountry() { return settingsMetpexCountry; }
    public static void 			  		setMetpexCountry(String aValue) { settingsDirtyFlag = true; settingsMetpexCountry = aValue; }
    
    /**
     * Never null to callers: an unset campaign ID reads as an empty string.
     */
    public static String  		  		metpexCampaignID() { return settingsMetpexCampaignID != null ? settingsMetpexCampaignID : ""; }
    public static void 			  		setMetpexCampaignID(String aValue) { settingsDirtyFlag = true; settingsMetpexCampaignID = aValue; }
    
    /**
     * Unlike the campaign ID, an unset interviewer ID stays null. A set one is returned trimmed,
     * while the stored value keeps its spaces.
     */
    public static String  		  		metpexInterviewerID() { return settingsMetpexInterviewerID != null ? settingsMetpexInterviewerID.trim() : null; }
    public static void 			  		setMetpexInterviewerID(String aValue) { settingsDirtyFlag = true; settingsMetpexInterviewerID = aValue; }
    
    public static Boolean 		  		metpexConsentAge() { return settingsMetpexConsentAge; }
    public static void 			  		setMetpexConsentAge(Boolean aValue) { settingsDirtyFlag = true; settingsMetpexConsentAge = aValue; }
    
    public static Boolean 		  		metpexConsentAgree() { return settingsMetpexConsentAgree; }
    public static void 			  		setMetpexConsentAgree(Boolean aValue) { settingsDirtyFlag = true; settingsMetpexConsentAgree = aValue; }
    
    /**
     * Both flags are unboxed, so both must be non-null. loadSettings gives each of them false when
     * nothing is stored, and the result is true only when both were set true.
     */
    public static Boolean 		  		metpexConsentIsOK() { return settingsMetpexConsentAge && settingsMetpexConsentAgree; }
    
    /**
     * Always false, whatever settingsEnableLDA holds after loading.
     */
    public static Boolean               enableLDA() { return false; } 
    // LDA is kept disabled: the requested value is ignored and the setting is forced off
    public static void                  setEnableLDA(Boolean aValue) { Boolean Disabled = false;
    																	 // Only a stored true changes anything: it becomes
    																	 // false, the dirty flag is raised and
    																	 // setShouldNotifyLayerChanged is called. A stored
    																	 // false makes the call a no-op.
    																	 if (settingsEnableLDA != Disabled) {settingsDirtyFlag = true; settingsEnableLDA = Disabled;
    																	 LDAsourcesCollection.sharedInstance().setShouldNotifyLayerChanged();
    																   }
    															     }
    
    public static int                   ldaLayerTransparency() { return settingsLdaLayerTransparency; }
    /**
     * Marks dirty and notifies only on an actual change, so repeating the current value triggers
     * no transparency notification.
     */
    public static void                  setLdaLayerTransparency(int aValue) { if (settingsLdaLayerTransparency != aValue) {settingsDirtyFlag = true; settingsLdaLayerTransparency = aValue; 
    																		  LDAsourcesCollection.sharedInstance().setShouldNotifyLayerTransparencyChanged(); } 
    					                                                     }
    
    public static String                activeLdaSourceID() { return settingsActiveLdaSourceID; }
    /**
     * Unlike the two LDA setters above, this one raises the dirty flag even when the value is
     * unchanged, and it sends no notification.
     */
    public static void                  setActiveLdaSourceID(String aValue) { settingsDirtyFlag = true; settingsActiveLdaSourceID = aValue; } 
    
    /**
     * Calls getSelectedMapID, so it may select and activate a fallback map as a side effect. The
     * result is true only for the map ID "GR".
     */
    public static Boolean               shouldLdaBeEnabledInCurrentMap()	{ String CurrentMapID = getSelectedMapID(); if (CurrentMapID == null) return false; else return CurrentMapID.equals("GR"); }
    /**
     * enableLDA always returns false, so this is false too. shouldLdaBeEnabledInCurrentMap still
     * runs first, with its possible side effect.
     */
    public static Boolean               isLdaReallyEnabled()				{ return shouldLdaBeEnabledInCurrentMap() && enableLDA(); }
    
    /**
     * These strings are the SharedPreferences keys. Renaming one leaves the value under the old
     * key unread, so that setting falls back to its default on the next load.
     */
    public static final String settingsHaveBeenRunAtLeastOneTimeKey = "settingsHaveBeenRunAtLeastOneTime",
			   				   settingsMapColorsModeKey = "settingsMapColorsMode",
			   				   settingsVehicleTypeKey = "settingsVehicleType",
			   				   settingsLangageCodeKey = "settingsLangageCode",
							   settingsSelectedVoiceIDKey = "settingsSelectedVoiceIDKey",
							   settingsSelectedMapIDKey = "settingsSelectedMapIDKey",
			   				   settingsSnapToRoadKey = "settingsSnapToRoad",
			   				   settingsStayAlwaysOnKey = "settingsStayAlwaysOn",
			   				   settingsStartupRouteRecordingKey = "settingsStartupRouteRecording",
			   				   settingsRepeatRouteReplayKey = "settingsRepeatRouteReplay",
			   				   settingsLabelsDisplayModeKey = "settingsLabelsDisplayMode",
			   				   settingsSimulationSpeedUpFactorKey = "settingsSimulationSpeedUpFactor",
			   				   settingsWeatherConditionsKey = "settingsWeatherConditions",
			   				   settingsDemoModeKey = "DemoMode",
			   				   settingsSkipZoomRedrawKey = "settingsSkipZoomRedraw",
			   				   settingsShowMapStatisticsKey = "settingsShowMapStatistics",
			   				   settingsShowDebugInformationKey = "settingsShowDebugInformation",
			   				   settingsEnableInertialGesturesKey = "settingsEnableInertialGestures",
			   				   settingsAudioVolumeIndexKey = "settingsAudioVolumeIndex",
			   				   settingsSearchFormModeIndexKey = "settingsSearchFormModeIndex",
			   				   settingsSearchFormModeInMapIndexKey = "settingsSearchFormModeInMapIndex";
    
    /**
     * Keys for the remaining settings; settingsMetpexConsentAgreeKey is declared with the fields
     * near the top.
     */
    public static final String settingsEnableSb4RKey = "settingsEnableSb4R",	
    		                   settingsAutoMapSwitchKey = "settingsAutoMapSwitch",
    		                   settingsNotifyForUpdatesKey = "settingsNotifyForUpdates",
    		                   settingsSearchOnlyInVisibleAreaKey = "settingsSearchOnlyInVisibleArea",
				               settingsDijkstraSearchModeKey = "settingsDijkstraSearchMode",
				               settingsDijkstraDirectedTurnsPenaltyModeKey = "settingsDijkstraDirectedTurnsPenaltyMode",
				               settingsLayoutMagnificationFactorKey = "settingsLayoutMagnificationFactor",
						       settingsLabelsMagnificationFactorKey = "settingsLabelsMagnificationFactor",
						       settingsLastMapPositionKeyX = "settingsLastMapPosition.x",
						       settingsLastMapPositionKeyY = "settingsLastMapPosition.y",
								
						       settingsMetpexUPAnswersKey = "settingsMetpexUPAnswersKey",
						       settingsMetpexSelectedServersKey = "settingsMetpexSelectedServersKey",
						       settingsMetpexUseEvledexCredentialsKey = "settingsMetpexUseEvledexCredentialsKey",
						       settingsMetpexCountryKey = "settingsMetpexCountryKey",
						       settingsMetpexCampaignIDKey = "settingsMetpexCampaignIDKey",
						       settingsMetpexInterviewerIDKey = "settingsMetpexInterviewerIDKey",
						       settingsMetpexConsentAgeKey = "settingsMetpexConsentAgeKey",
						       
						       settingsEnableLDAKey            = "settingsEnableLDAKey",
						       settingsLdaLayerTransparencyKey = "settingsLdaLayerTransparencyKey",
		                       settingsActiveLdaSourceIDKey = "settingsActiveLdaSourceIDKey";
    
    public static final String settingsLastMapZoomKey = "settingsLastMapZoom";
    
    /**
     * The entry coordinate is saved under these keys, x under the Lon key and y under the Lat key.
     */
    private static final String settingsLastEntryCoordinateKeyLat = "settingsLastEntryCoordinateLat",
			  					settingsLastEntryCoordinateKeyLon = "settingsLastEntryCoordinateLon";
    
    static int                 settingsLastMapZoom = 0;

    // -------------------------------------------
    // -- Settings Init and Load/Save Access Methods
    private static SharedPreferences mSettings = sbNaviApplication.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    
    static {
    	// Runs once, when the class is first used, and needs sbNaviApplication.getAppContext() to
    	// supply the context that mSettings comes from. initDefaults must run before loadSettings,
    	// because loadSettings calls ToInt on the Default fields, which are null until
    	// initDefaults fills them.
    	initDefaults();
    	loadSettings();
    }
        
    /**
     * Defaults depend on the app flavor. For the Car flavor the screen stays on, the layout is
     * magnified to 133% and labels shrink to 75%; other flavors leave stay-on off and both
     * magnifications at 100%.
     */
    private static void initDefaults() { sbNaviApplication.AppFlavor AppFlavor = sbNaviApplication.appFlavor;
	 									 settingsMapColorsModeDefault = MapColorsMode.Auto;
	 									 settingsVehicleTypeDefault = VehicleTypes.CarSlow;
	    								 settingsSnapToRoadDefault = true; 
	    								 settingsStayAlwaysOnDefault = (AppFlavor == sbNaviApplication.AppFlavor.Car);
	    								 settingsStartupRouteRecordingDefault = true;
	    								 settingsRepeatRouteReplayDefault = false;
	    								 settingsEnableSb4RDefault = true;
	    								 settingsAutoMapSwitchDefault = true;
	    								 settingsSearchOnlyInVisibleAreaDefault = false;
	    								 settingsDijkstraSearchModeDefault = DijkstraSearchMode.Fastest;
	    								 settingsDijkstraDirectedTurnsPenaltyModeDefault = DijkstraDirectedTurnsPenaltyMode.None;
	    								 settingsLabelsDisplayModeDefault = LabelsDisplayModes.Mode3D;
	    								 settingsSimulationSpeedUpFactorDefault = 1;
    									 settingsLayoutMagnificationFactorDefault = (AppFlavor == sbNaviApplication.AppFlavor.Car) ? UIMagnificationFactor.Large133 : UIMagnificationFactor.Normal;
    									 settingsLabelsMagnificationFactorDefault = (AppFlavor == sbNaviApplication.AppFlavor.Car) ? UIMagnificationFactor.Small75  : UIMagnificationFactor.Normal;
									   }
    
    /**
     * Re-reads every field from storage, so calling it after startup discards unsaved changes.
     * Each enum is read as an int, with the default's ordinal as the fallback, and converted by
     * FromInt, which throws on an out-of-range stored int.
     */
    public static void loadSettings() {
    	settingsMapColorsMode = MapColorsMode.FromInt(mSettings.getInt(settingsMapColorsModeKey, settingsMapColorsModeDefault.ToInt()));
    	settingsVehicleType = VehicleTypes.FromInt(mSettings.getInt(settingsVehicleTypeKey, settingsVehicleTypeDefault.ToInt()));
    	settingsLangageCode = LangageCodes.FromInt(mSettings.getInt(settingsLangageCodeKey, LangageCodes.English.toInt()));
    	settingsSnapToRoad = mSettings.getBoolean(settingsSnapToRoadKey, settingsSnapToRoadDefault);
    	settingsStayAlwaysOn = mSettings.getBoolean(settingsStayAlwaysOnKey, settingsStayAlwaysOnDefault);
    	settingsStartupRouteRecording = mSettings.getBoolean(settingsStartupRouteRecordingKey, settingsStartupRouteRecordingDefault);
    	settingsRepeatRouteReplay = mSettings.getBoolean(settingsRepeatRouteReplayKey, settingsRepeatRouteReplayDefault);
    	settingsLabelsDisplayMode = LabelsDisplayModes.FromInt(mSettings.getInt(settingsLabelsDisplayModeKey, settingsLabelsDisplayModeDefault.ToInt()));
    	settingsSimulationSpeedUpFactor = mSettings.getInt(settingsSimulationSpeedUpFactorKey, settingsSimulationSpeedUpFactorDefault);
    	settingsWeatherConditions = WeatherConditions.FromInt(mSettings.getInt(settingsWeatherConditionsKey, WeatherConditions.Sunshine.ToInt()));
    	settingsDemoMode = mSettings.getBoolean(settingsDemoModeKey, false);
    	settingsSkipZoomRedraw = mSettings.getBoolean(settingsSkipZoomRedrawKey, false);
    	settingsShowMapStatistics = mSettings.getBoolean(settingsShowMapStatisticsKey, false);
    	settingsShowDebugInformation = mSettings.getBoolean(settingsShowDebugInformationKey, false);
    	settingsEnableInertialGestures = mSettings.getBoolean(settingsEnableInertialGesturesKey, true);
    	// A null voice or map ID means none has been chosen; the matching getter then falls back
    	// to an available config.
    	settingsSelectedVoiceID = mSettings.getString(settingsSelectedVoiceIDKey, null); //<-- null = default

    	settingsSelectedMapID = mSettings.getString(settingsSelectedMapIDKey, null); //<-- null = default
    	// Falls back to AUDIO_VOLUME_INDEXES-1 = 4, the loudest step.
    	settingsAudioVolumeIndex = mSettings.getInt(settingsAudioVolumeIndexKey, (AUDIO_VOLUME_INDEXES-1));
    	settingsSearchFormModeIndex = mSettings.getInt(settingsSearchFormModeIndexKey, 0);
    	settingsSearchFormModeInMapIndex = mSettings.getInt(settingsSearchFormModeInMapIndexKey, 0);
    	settingsEnableSb4R = mSettings.getBoolean(settingsEnableSb4RKey, settingsEnableSb4RDefault);
    	settingsAutoMapSwitch = mSettings.getBoolean(settingsAutoMapSwitchKey, settingsAutoMapSwitchDefault);
    	settingsNotifyForUpdates = mSettings.getBoolean(settingsNotifyForUpdatesKey, true);
    	settingsSearchOnlyInVisibleArea = mSettings.getBoolean(settingsSearchOnlyInVisibleAreaKey, settingsSearchOnlyInVisibleAreaDefault);
    	settingsDijkstraSearchMode = DijkstraSearchMode.FromInt(mSettings.getInt(settingsDijkstraSearchModeKey, settingsDijkstraSearchModeDefault.ToInt()));
    	settingsDijkstraDirectedTurnsPenaltyMode = DijkstraDirectedTurnsPenaltyMode.FromInt(mSettings.getInt(settingsDijkstraDirectedTurnsPenaltyModeKey, settingsDijkstraDirectedTurnsPenaltyModeDefault.ToInt()));
    	settingsLayoutMagnificationFactor = UIMagnificationFactor.FromInt(mSettings.getInt(settingsLayoutMagnificationFactorKey, settingsLayoutMagnificationFactorDefault.ToInt()));
    	settingsLabelsMagnificationFactor = UIMagnificationFactor.FromInt(mSettings.getInt(settingsLabelsMagnificationFactorKey, settingsLabelsMagnificationFactorDefault.ToInt()));

    	// Read as floats and widened back to double; the Lon key feeds x and the Lat key feeds y,
    	// matching saveSettings.
    	settingsLastEntryCoordinate.x = mSettings.getFloat(settingsLastEntryCoordinateKeyLon, (float) (0.0));
    	settingsLastEntryCoordinate.y = mSettings.getFloat(settingsLastEntryCoordinateKeyLat, (float) (0.0));
    	
    	// Each dictionary reads its own entries from the same preferences file.
    	settingsMetpexUPAnswers.loadFromSettings(mSettings);
    	settingsMetpexSelectedServers.loadFromSettings(mSettings);
    	settingsMetpexUseEvledexCredentials = mSettings.getBoolean(settingsMetpexUseEvledexCredentialsKey, false);
    	settingsMetpexCountry = mSettings.getString(settingsMetpexCountryKey, null);
    	settingsMetpexCampaignID = mSettings.getString(settingsMetpexCampaignIDKey, null);
    	settingsMetpexInterviewerID = mSettings.getString(settingsMetpexInterviewerIDKey, null);
    	settingsMetpexConsentAge = mSettings.getBoolean(settingsMetpexConsentAgeKey, false);
    	settingsMetpexConsentAgree = mSettings.getBoolean(settingsMetpexConsentAgreeKey, false);
    	
    	// The stored flag is still loaded, although enableLDA ignores it; setEnableLDA compares
    	// against it to decide whether to reset it and notify.
    	settingsEnableLDA = mSettings.getBoolean(settingsEnableLDAKey, false);
    	settingsLdaLayerTransparency = mSettings.getInt(settingsLdaLayerTransparencyKey, 50);
    	settingsActiveLdaSourceID = mSettings.getString(settingsActiveLdaSourceIDKey, "");
    	
    	// Cleared last, so the assignments above leave no pending change.
    	settingsDirtyFlag = false;
    }

    /**
     * Writes every setting through one editor. Each Boolean and enum field is unboxed or
     * dereferenced here, so all must be non-null; loadSettings ensures that, but a setter given
     * null would make this throw. A null String, such as an unselected map ID, removes its key,
     * and the next load reads it as the null fallback again.
     */
    public static void saveSettings() {
    	SharedPreferences.Editor editor = mSettings.edit();

    	editor.putInt(settingsMapColorsModeKey, settingsMapColorsMode.ToInt());
    	editor.putInt(settingsVehicleTypeKey, settingsVehicleType.ToInt());
    	editor.putInt(settingsLangageCodeKey, settingsLangageCode.toInt());
    	editor.putBoolean(settingsSnapToRoadKey, settingsSnapToRoad);
    	editor.putBoolean(settingsStayAlwaysOnKey, settingsStayAlwaysOn);
    	editor.putBoolean(settingsStartupRouteRecordingKey, settingsStartupRouteRecording);
    	editor.putBoolean(settingsRepeatRouteReplayKey, settingsRepeatRouteReplay);
    	editor.putInt(settingsLabelsDisplayModeKey, settingsLabelsDisplayMode.ToInt());
    	editor.putInt(settingsSimulationSpeedUpFactorKey, settingsSimulationSpeedUpFactor);
    	editor.putInt(settingsWeatherConditionsKey, settingsWeatherConditions.ToInt());
    	editor.putBoolean(settingsDemoModeKey, settingsDemoMode);
    	editor.putBoolean(settingsSkipZoomRedrawKey, settingsSkipZoomRedraw);
    	editor.putBoolean(settingsShowMapStatisticsKey, settingsShowMapStatistics);
    	editor.putBoolean(settingsShowDebugInformationKey, settingsShowDebugInformation);
    	editor.putBoolean(settingsEnableInertialGesturesKey, settingsEnableInertialGestures);
    	editor.putString(settingsSelectedVoiceIDKey, settingsSelectedVoiceID);
    	editor.putString(settingsSelectedMapIDKey, settingsSelectedMapID);
    	editor.putInt(settingsAudioVolumeIndexKey, settingsAudioVolumeIndex);
    	editor.putInt(settingsSearchFormModeIndexKey, settingsSearchFormModeIndex);
    	editor.putInt(settingsSearchFormModeInMapIndexKey, settingsSearchFormModeInMapIndex);
    	editor.putBoolean(settingsEnableSb4RKey, settingsEnableSb4R);
    	editor.putBoolean(settingsAutoMapSwitchKey, settingsAutoMapSwitch);
    	editor.putBoolean(settingsNotifyForUpdatesKey, settingsNotifyForUpdates);
    	editor.putBoolean(settingsSearchOnlyInVisibleAreaKey, settingsSearchOnlyInVisibleArea);
    	editor.putInt(settingsDijkstraSearchModeKey, settingsDijkstraSearchMode.ToInt());
    	editor.putInt(settingsDijkstraDirectedTurnsPenaltyModeKey, settingsDijkstraDirectedTurnsPenaltyMode.ToInt());
    	editor.putInt(settingsLayoutMagnificationFactorKey, settingsLayoutMagnificationFactor.ToInt());
    	editor.putInt(settingsLabelsMagnificationFactorKey, settingsLabelsMagnificationFactor.ToInt());
    	
    	editor.putFloat(settingsLastEntryCoordinateKeyLon, (float) settingsLastEntryCoordinate.x);
    	editor.putFloat(settingsLastEntryCoordinateKeyLat, (float) settingsLastEntryCoordinate.y);
		
    	// The dictionaries add their entries to this same editor, so they are committed together
    	// with the other settings.
    	settingsMetpexUPAnswers.saveToSettingsEditor(editor);
    	settingsMetpexSelectedServers.saveToSettingsEditor(editor);
    	editor.putBoolean(settingsMetpexUseEvledexCredentialsKey, settingsMetpexUseEvledexCredentials);
    	editor.putString(settingsMetpexCountryKey, settingsMetpexCountry);
    	editor.putString(settingsMetpexCampaignIDKey, settingsMetpexCampaignID);
    	editor.putString(settingsMetpexInterviewerIDKey, settingsMetpexInterviewerID);
    	editor.putBoolean(settingsMetpexConsentAgeKey, settingsMetpexConsentAge);
    	editor.putBoolean(settingsMetpexConsentAgreeKey, settingsMetpexConsentAgree);
	
    	editor.putBoolean(settingsEnableLDAKey, settingsEnableLDA);
		editor.putInt(settingsLdaLayerTransparencyKey, settingsLdaLayerTransparency);
		editor.putString(settingsActiveLdaSourceIDKey, settingsActiveLdaSourceID);
		
		// commit writes synchronously and returns a success boolean, which is ignored here. The
		// dirty flag below is cleared either way.
		editor.commit();

    	settingsDirtyFlag = false;
    } 
}
