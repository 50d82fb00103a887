/*
 * A map-view macro record: a name, a location mode with coordinates, and tracking, tilt, zoom and
 * rotation settings, each kept as a flag beside its value. The constructor calls reset so every
 * field starts at a known default. toXmlBuilder writes the twelve fields after the base class's
 * own fields, storing locationMode as its ordinal, which fromInt turns back into a constant.
 * copyFrom and equalsUserMacro walk the same twelve fields.
 */
package net.evledex.ultinavi.datamodels;

import net.evledex.ultinavi.classes.SBXmlBuilder;

public class UserMacro extends SbCollectionItem {
	
	public enum MacroItemLocationMode {
		None,
		Current,
		UserDefined;
		
		/**
		 * Maps 0, 1 and 2 in declaration order, so it inverts the ordinal written by toXmlBuilder;
		 * any other number, such as 7 or -1, gives None.
		 */
		public static MacroItemLocationMode fromInt(int mode) {
			switch (mode) {
			case 0:
				return None;
			case 1:
				return Current;
			case 2:
				return UserDefined;
			}
			
			return None;
		}
	}
	
	public double locationLat, locationLon;
	public double tiltValue, zoomValue, rotationValue;
	public String name;
	public MacroItemLocationMode locationMode;
	/**
	 * Each flag is stored and copied apart from its value, so a value such as tiltValue is kept
	 * even while its flag is false.
	 */
	public boolean trackFlag, trackValue, tiltFlag, zoomFlag, rotationFlag;
	
	public void reset()
	{
		name = null;
	    locationMode = MacroItemLocationMode.None;
	    locationLat = 0;
	    locationLon = 0;
	    trackFlag = false;
	    trackValue = false;
	    tiltFlag = false;
	    tiltValue = 0;
	    zoomFlag = false;
	    zoomValue = 0;
	    rotationFlag = false;
	    rotationValue = 0;
	}

	
	public UserMacro()
	{
		super();
		reset();
	}
	
	public String locationToString() {
		// Rounds to three decimals, e.g. 38.34425 and 22.980601 give "[38.344, 22.981]";
		// String.format uses the default locale, so the decimal separator can differ.
		return String.format("[%.3f, %.3f]", locationLat, locationLon);
	}
		
	/**
	 * Returns false at the first differing field; doubles are compared exactly with !=, so 17.0
	 * and 17.0000001 differ. Base-class state is not compared.
	 */
	public boolean equalsUserMacro(UserMacro cmpItem)
	{
	    if (!this.name.equals(cmpItem.name))
	        return false;
	    
	    if (this.locationMode != cmpItem.locationMode)
	       return false;
	        
	    if (this.locationLat != cmpItem.locationLat)
	       return false;

	    if (this.locationLon != cmpItem.locationLon)
	       return false;
	    
	    if (this.trackFlag != cmpItem.trackFlag)
	       return false;

	    if (this.trackValue != cmpItem.trackValue)
	       return false;

	    if (this.tiltFlag != cmpItem.tiltFlag)
	       return false;

	    if (this.tiltValue != cmpItem.tiltValue)
	       return false;

	    if (this.zoomFlag != cmpItem.zoomFlag)
	       return false;

	    if (this.zoomValue != cmpItem.zoomValue)
	       return false;

	    if (this.rotationFlag != cmpItem.rotationFlag)
	       return false;

	    if (this.rotationValue != cmpItem.rotationValue)
	       return false;

	    return true;
	}
	
	@Override
	public void toXmlBuilder(SBXmlBuilder xb) {
		super.toXmlBuilder(xb);
		
		xb.addText(this.name, "name");
		// The ordinal ties stored files to the enum's constant order, so reordering the constants
		// changes how saved macros read back.
		xb.addInteger(this.locationMode.ordinal(), "locationMode");
		xb.addDouble(this.locationLat, "locationLat");
		xb.addDouble(this.locationLon, "locationLon");
		xb.addBoolean(this.trackFlag, "trackFlag");
		xb.addBoolean(this.trackValue, "trackValue");
		xb.addBoolean(this.tiltFlag, "tiltFlag");
		xb.addDouble(this.tiltValue, "tiltValue");
		xb.addBoolean(this.zoomFlag, "zoomFlag");
		xb.addDouble(this.zoomValue, "zoomValue");
		xb.addBoolean(this.rotationFlag, "rotationFlag");
		xb.addDouble(this.rotationValue, "rotationValue");
	}	
	
	public void copyFrom(UserMacro srcItem)
	{
		// A null source leaves this macro unchanged.
		if (srcItem != null) {
			UserMacro.copyFrom(srcItem, this);
		}
	}
	
	public static void copyFrom(UserMacro srcItem, UserMacro destItem)
	{
	    // Does nothing if either side is null; the name reference is shared, and base-class state
	    // is not copied.
	    if (srcItem != null && destItem != null) {
	    	destItem.name = srcItem.name;
	        destItem.locationMode = srcItem.locationMode;
	        destItem.locationLat = srcItem.locationLat;
	        destItem.locationLon = srcItem.locationLon;
	        destItem.trackFlag = srcItem.trackFlag;
	        destItem.trackValue = srcItem.trackValue;
	        destItem.tiltFlag = srcItem.tiltFlag;
	        destItem.tiltValue = srcItem.tiltValue;
	        destItem.zoomFlag = srcItem.zoomFlag;
	        destItem.zoomValue = srcItem.zoomValue;
	        destItem.rotationFlag = srcItem.rotationFlag;
	        destItem.rotationValue = srcItem.rotationValue;
	    }
	}
	

};
