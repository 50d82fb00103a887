/*
 * The user's macros, persisted as XML in macros.xml under the app storage directory, with root
 * element "macros" and one "item" per macro. The constructor seeds the file with one default macro
 * when it does not yet exist, then always loads from it, so the list in memory comes from disk.
 * newItemFromXmlElement is the per-item hook used when loading; it refuses to build a macro once
 * the feature limits deny another one. The static helpers build preset macros and do not touch any
 * collection.
 */
package net.evledex.ultinavi.datamodels;

import java.io.File;
import java.util.ArrayList;

import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.XmlUtils;
import net.evledex.ultinavi.datamodels.UserMacro.MacroItemLocationMode;

import org.w3c.dom.Element;

public class UserMacrosCollection extends SbCollection<UserMacro> 
{
	private static final long serialVersionUID = -166953722271981040L;
	
	private File defaultFile = null;
	
	public UserMacrosCollection() {
		super();
		
		// The file location is fixed here, so every later load and save uses the same path.
		this.defaultFile = new File(sbNaviApplication.getStorageDirFile(), "macros.xml");
		// On a first run the default macro is added and written out, so the following load reads a
		// file that exists just as later runs do.
		if (!this.defaultFile.exists()) {
			add(UserMacrosCollection.getStandardCruiseLowMacro());
			saveToDefaultFile();
		}
		loadFromDefaultFile();
	}
	
	public void loadFromDefaultFile() {
		this.loadFromFile(defaultFile.getAbsolutePath());
	}
	
	public void saveToDefaultFile() {
		this.saveToFile(defaultFile.getAbsolutePath());
	}

	@Override
	protected String xmlRootElementName() {
		return "macros";
	}
	
	@Override
	protected String xmlItemElementName() {
		return "item";
	}
	
	@Override
	protected UserMacro newItemFromXmlElement(Element el) {
		// Asks whether one more macro than is already held is allowed, e.g. with 4 loaded it asks
		// about 5; when refused, no macro is built and null is returned.
		if (sbNaviApplication.featureLimits.allowedNumOfMacros(this.size() + 1, false, sbNaviApplication.getAppContext()) == false) {
			return null;
		}
		
		UserMacro aUserMacro = new UserMacro();
		aUserMacro.name = XmlUtils.getValue(el, "name");
		// The mode is read as an integer and passed through fromInt, matching the ordinal
		// UserMacro writes; an unknown number becomes None.
		aUserMacro.locationMode = MacroItemLocationMode.fromInt(SbUtils.parseInteger(XmlUtils.getValue(el, "locationMode"), 0));
		aUserMacro.locationLat = SbUtils.parseDouble(XmlUtils.getValue(el, "locationLat"), 0.0);
		aUserMacro.locationLon = SbUtils.parseDouble(XmlUtils.getValue(el, "locationLon"), 0.0);
		// Booleans are read from integer text; each parse helper is given its fallback value
		// beside the text.
		aUserMacro.trackFlag = SbUtils.parseBooleanFromInteger(XmlUtils.getValue(el, "trackFlag"), false);
		aUserMacro.trackValue = SbUtils.parseBooleanFromInteger(XmlUtils.getValue(el, "trackValue"), false);
		aUserMacro.tiltFlag = SbUtils.parseBooleanFromInteger(XmlUtils.getValue(el, "tiltFlag"), false);
		aUserMacro.tiltValue = SbUtils.parseDouble(XmlUtils.getValue(el, "tiltValue"), 0.0);
		aUserMacro.zoomFlag = SbUtils.parseBooleanFromInteger(XmlUtils.getValue(el, "zoomFlag"), false);
		aUserMacro.zoomValue = SbUtils.parseDouble(XmlUtils.getValue(el, "zoomValue"), 0.0);
		aUserMacro.rotationFlag = SbUtils.parseBooleanFromInteger(XmlUtils.getValue(el, "rotationFlag"), false);
		aUserMacro.rotationValue = SbUtils.parseDouble(XmlUtils.getValue(el, "rotationValue"), 0.0);
		
		return aUserMacro;
	}
	
	/**
	 * Returns a new macro each call: current location, tracking on, tilt 43, zoom 17, rotation
	 * flag off.
	 */
	public static UserMacro getStandardCruiseLowMacro()
	{
        UserMacro aItem = new UserMacro();
        
        aItem.name = "Cruise Low";
        aItem.locationMode = MacroItemLocationMode.Current;
        aItem.locationLat = 0;
        aItem.locationLon = 0;
        aItem.trackFlag = true;
        aItem.trackValue = true;
        aItem.tiltFlag = true;
        aItem.tiltValue = 43.0;
        aItem.zoomFlag = true;
        aItem.zoomValue = 17.0;
        aItem.rotationFlag = false;
        aItem.rotationValue = 0.0;

        return aItem;
    }


	/**
	 * Builds a fresh two-item list: the first uses the current location with tilt 32 and zoom 17;
	 * the second uses fixed user-defined coordinates, zoom 7, tracking flag set with value false,
	 * and rotation flag set with value 0.
	 */
	public static ArrayList<UserMacro> getStandardStartupCollection()
	{
        ArrayList<UserMacro> aList = new ArrayList<UserMacro>();
        UserMacro aItem = new UserMacro();
        aItem.name = "Cruise Low";
        aItem.locationMode = MacroItemLocationMode.Current;
        aItem.locationLat = 0;
        aItem.locationLon = 0;
        aItem.trackFlag = true;
        aItem.trackValue = true;
        aItem.tiltFlag = true;
        aItem.tiltValue = 32.0;
        aItem.zoomFlag = true;
        aItem.zoomValue = 17.0;
        aItem.rotationFlag = false;
        aItem.rotationValue = 0.0;
        aList.add(aItem);
        aItem = new UserMacro();
        aItem.name = "Greece View";
        aItem.locationMode = MacroItemLocationMode.UserDefined;
        aItem.locationLat = 38.34425;
        aItem.locationLon = 22.980601;
        aItem.trackFlag = true;
        aItem.trackValue = false;
        aItem.tiltFlag = true;
        aItem.tiltValue = 0.0;
        aItem.zoomFlag = true;
        aItem.zoomValue = 7.0;
        aItem.rotationFlag = true;
        aItem.rotationValue = 0.0;
        aList.add(aItem);
		return aList;
    }

	
}
