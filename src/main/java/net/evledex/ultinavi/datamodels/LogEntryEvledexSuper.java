/*
 * Holds one log entry: a type, main and sub info and direction codes, longitude, latitude, a date
 * stored as a double, and text. The constructor fills every field, and all fields stay public.
 */
package net.evledex.ultinavi.datamodels;

//------------------------------------------------------------------------------
// Class LogEntryEvledexSuper
//------------------------------------------------------------------------------
public class LogEntryEvledexSuper {
	public LogEntryEvledexSuper(int aEntryType,
			int aMainInfo,
			int aSubInfo,
			int aDirection,
			double aLon, double aLat, double aDate, String aText) {
		entryType = aEntryType;
		mainInfo = aMainInfo;
		subInfo = aSubInfo;
		direction = aDirection;
		lon = aLon;
		lat = aLat;
		date = aDate;
		text = aText;
	}

	public int entryType;
	public int mainInfo;
	public int subInfo;
	public int direction;
	public double lon;
	public double lat;
	public double date;
	public String text;
}
