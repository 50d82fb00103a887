/*
 * Plain holder for a position record: coordinates, time, speed, heading, altitude and pDOP, plus
 * integer codes and optional text for a logged entry.
 */
package net.evledex.ultinavi.datamodels;

public class TracePos {
	
	public double lat = 0;
	public double lon = 0;
	
	public double date = 0;
	
	public int speed 	= 0;
	public int orient 	= 0;
	public int Alt 	= 0;
	
	public double pDOP = 0.0;	
	
	public int 		vehType 		= 0;
	public int 		roadCondition	= 0;
	public int 		entryType 		= 0;
	public int 		mainType 		= 0;
	public int 		subType 		= 0;
	public int 		direction 		= 0;
	public String	infoText		= null;	
	
	/**
	 * Sets only the position fields; the entry codes stay 0 and infoText stays null until
	 * assigned.
	 */
	public TracePos(double aLat, double aLon, double aDate, int aSpeed, int aOrient, int aAlt, double aPDOP) {
		lat 	= aLat;
		lon 	= aLon;
		date 	= aDate;
		speed 	= aSpeed;
		orient 	= aOrient;
		Alt 	= aAlt;
		pDOP 	= aPDOP;
	}
	
}
