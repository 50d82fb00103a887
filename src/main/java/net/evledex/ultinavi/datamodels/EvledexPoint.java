/*
 * A logged point: a copied Android Location, main and sub info codes, a left/right direction,
 * optional text and a checked flag. Two enums turn stored integers back into the entry type and
 * the direction.
 */
package net.evledex.ultinavi.datamodels;

import android.location.Location;

public class EvledexPoint {
	
	public enum EvledexLogEntryType {
		Location, POI, Info;

        /**
         * 0, 1 and 2 map in declaration order; any other value, e.g. 5 or -1, falls back to
         * Location.
         */
        public static EvledexLogEntryType fromInt(int value) {
            switch (value) {
                case 0:	return Location;
                case 1:	return POI;
                case 2:	return Info;
                default: return Location;
            }
        }
	}
	
	public enum EvledexPointDirection {
		Left, Right;

        /**
         * Any value other than 0 or 1 falls back to Left.
         */
        public static EvledexPointDirection fromInt(int value) {
            switch (value) {
                case 0:	return Left;
                case 1:	return Right;
                default: return Left;
            }
        }

	}
	
	
	public Location					location;
	public EvledexLogEntryType		entryType;
	public int						mainInfo;
	public int						subInfo;
	public EvledexPointDirection		direction;
	public String					text			= null;
	public boolean					checked;
	
	
	
	/**
	 * Copies loc so later changes to the caller's object do not alter the point; entryType stays
	 * null, text null and checked false.
	 */
	public EvledexPoint(Location loc, int theMainInfo, int theSubInfo, EvledexPointDirection theDirection) {
		location 	= new Location(loc);
		mainInfo 	= theMainInfo;
		subInfo 	= theSubInfo;
		direction 	= theDirection;
	}
	

	
	
	
	
}
