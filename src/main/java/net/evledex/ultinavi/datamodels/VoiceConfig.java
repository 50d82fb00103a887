/*
 * Describes one voice-prompt pack: its id, name, language, country, version, folder, and a map
 * from each prompt sound to a file name. loadFromXmlString fills it from a config XML holding one
 * soundconfig element and a list of sound elements, whose text ids are matched to enum constants
 * through a parallel tag table. isValid then checks that every sound except Unknown has a file,
 * and pathForSound joins the folder with a mapped file. extractVoiceFromAssets uses this to unpack
 * a zipped asset pack into a folder named by its id, then asks the app-wide collection to rescan.
 */
package net.evledex.ultinavi.datamodels;

import java.io.File;
import java.util.HashMap;

import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class VoiceConfig {

	public enum SoundConfigSound {
		SoundConfigSoundUnknown,
		SoundConfigSoundAfter,
		SoundConfigSound100,
		SoundConfigSound300,
		SoundConfigSoundMeters,
		SoundConfigSoundKilometers,
		SoundConfigSoundGoStraightAhead,
		SoundConfigSoundTurnLeft,
		SoundConfigSoundTurnRight,
		SoundConfigSoundTurnSlightlyLeft,
		SoundConfigSoundTurnSlightlyRight,
		SoundConfigSoundTurnSharplyLeft,
		SoundConfigSoundTurnSharplyRight,
		SoundConfigSoundWillReachDestination,
		SoundConfigSoundHaveReachedDestination,
		SoundConfigSoundRouteCalculation;
	}
	
	/**
	 * Index i holds the tag for the constant with ordinal i, so this table and the enum must keep
	 * the same order and length.
	 */
	private static String[] SoundConfigSoundStrings = 
        {
			"UNKNOWN",
			"AFTER",
			"100",
			"300",
			"METERS",
			"KILOMETERS",
			"GOSTRAIGHTAHEAD",
			"TURNLEFT",
			"TURNRIGHT",
			"TURNSLIGHTLYLEFT",
			"TURNSLIGHTLYRIGHT",
			"TURNSHARPLYLEFT",
			"TURNSHARPLYRIGHT",
			"WILLREACHDESTINATION",
			"HAVEREACHEDDESTINATION",
			"ROUTECALCULATION"
        };
		
	
	public static String soundToTag(SoundConfigSound sound) {
		return SoundConfigSoundStrings[sound.ordinal()];
	}
	
	/**
	 * Linear, case-sensitive search: "TURNLEFT" matches index 7 and gives
	 * SoundConfigSoundTurnLeft, while "turnleft" or "LEFT" gives Unknown.
	 */
	public static SoundConfigSound tagToSound(String tag) {
		SoundConfigSound result = SoundConfigSound.SoundConfigSoundUnknown;
		int i = 0;
		
		for (SoundConfigSound sound: SoundConfigSound.values()) {
			if (tag.equals(SoundConfigSoundStrings[i])) {
				result = sound;
				break;
			}
			i++;
		}
		
		return result;
	}
	

	public static void extractVoiceFromAssets(String assetFileName, boolean forceOverwite) 
	{
		// Only config.xml is read first, so the id and completeness are known before anything is
		// written to storage.
		String xml = SbUtils.unzipAssetsFileToString(assetFileName, "config.xml");
		
		if (xml == null) {
			return;
		}
		
		VoiceConfig voiceConfig = new VoiceConfig();
		
		voiceConfig.loadFromXmlString(xml);
		
		if (voiceConfig.isValid() == false) {
			return;
		}
		
		File configDir = new File(sbNaviApplication.getStorageVoicesDirFile(), voiceConfig.configID);
		
		// An installed pack is kept unless overwriting is forced.
		if ((configDir.exists() == true) && (forceOverwite == false)) {
			return;
		}
		
		if (configDir.exists() == false) {
			configDir.mkdirs();
		} else {
			// When overwriting, the old files are removed first so nothing from the previous pack
			// is left beside the new one.
			SbUtils.deleteAllFilesInDirectory(configDir.getAbsolutePath());
		}
		
		SbUtils.unzipAssetsFileToDirectory(assetFileName, configDir);
		// Rescans the voices directory so the new pack appears in the app's list.
		sbNaviApplication.voiceConfigs.readAvailableConfigs();
	}
	
	
	/**
	 * One file per sound; a later entry for the same sound replaces the earlier one.
	 */
	HashMap<SoundConfigSound, String> config = new HashMap<SoundConfigSound, String>();
	/**
	 * Set by the caller, not by loading; pathForSound prefixes every file with it.
	 */
	public String directory = null;
	public String configID  = null;
	public String name      = null;
	public String language  = null;
	public String country   = null;
	public Integer version  = 0;
	
	public VoiceConfig() {
		reset();
	}

	/**
	 * Sets only the descriptive fields: the sound map starts empty and directory stays null, so
	 * such a config is not valid until sounds are added.
	 */
	public VoiceConfig(String aID, String aName, String aLanguage, String aCountry, Integer aVersion)
	{
		this.configID = aID;
		this.name = aName;
		this.language = aLanguage;
		this.country = aCountry;
	    this.version = aVersion;
	}
	
	
	public void addSoundFile(String soundFile, SoundConfigSound configSound) {
		config.put(configSound, soundFile);
	}
	
	public String pathForSound(SoundConfigSound configSound) {
		// Returns null when the sound has no file; otherwise e.g. directory "/v/en" and file
		// "a.ogg" give "/v/en/a.ogg".
		String file = config.containsKey(configSound) ? config.get(configSound) : null;	
		return (file != null) ? directory + "/" + file : null;
	}
	
	public void reset() {
		// Directory and version are left as they are.
		config.clear();
		configID = null;
		name = null;
		language = null;
		country = null;
	}
	
	/**
	 * Valid when the map holds one entry per sound except Unknown: 16 constants give 15 entries.
	 * Tags that map to Unknown still take a slot in the map but are not counted.
	 */
	public Boolean isValid() {
		int num = SoundConfigSound.values().length - 1;
		int count = this.config.size() - (this.config.containsKey(SoundConfigSound.SoundConfigSoundUnknown) ? 1 : 0);
		return (count == num );
	}
	
	public void loadFromXmlFile(String xmlFileName) {
		// The file is read whole, then parsed like any XML string.
		String xmlStr = SbUtils.readFileToString(xmlFileName);
		loadFromXmlString(xmlStr);
	}
	
	public void loadFromXmlString(String xmlStr) {
		Document doc = XmlUtils.getDomElement(xmlStr);
		
		// Unparsable XML leaves every field as it was.
		if (doc == null) {
			return;
		}
		
		//Read from ConfigItems
		NodeList configItemsNl = doc.getElementsByTagName("soundconfig");
		// Zero or several soundconfig elements leave the config untouched.
		if (configItemsNl.getLength() == 1) {
			Element configItemsEl = (Element)configItemsNl.item(0);
			
			this.configID        = XmlUtils.getValue(configItemsEl, "id");
	        this.name            = XmlUtils.getValue(configItemsEl, "name");
	        this.language        = XmlUtils.getValue(configItemsEl, "language");
	        this.country         = XmlUtils.getValue(configItemsEl, "country");
	        // A non-numeric version makes Integer.parseInt throw NumberFormatException out of this
	        // method.
	        this.version         = Integer.parseInt(XmlUtils.getValue(configItemsEl, "version"));
	    
			//Read from Items
			NodeList nodeList = doc.getElementsByTagName("sound");
		    for(int i=0; i < nodeList.getLength(); i++)
		    {
		    	String sound =  XmlUtils.getValue((Element)(nodeList.item(i)), "id");
		        String value  = XmlUtils.getValue((Element)(nodeList.item(i)), "file");
		        // Unrecognised ids all land under the Unknown key, each replacing the last, and
		        // isValid does not count them.
		        SoundConfigSound soundConfig = VoiceConfig.tagToSound(sound);
		        addSoundFile(value, soundConfig);
		    }
		}
	}
	

	
}
