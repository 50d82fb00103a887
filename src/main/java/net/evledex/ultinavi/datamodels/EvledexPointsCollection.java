/*
 * Ordered list of EvledexPoint entries with bounds-checked index access and a factory add.
 */
package net.evledex.ultinavi.datamodels;

import android.location.Location;

import java.util.ArrayList;

public class EvledexPointsCollection extends ArrayList<EvledexPoint> {
	private static final long serialVersionUID = -3763490578392022837L;


	public int count() {
		return this.size();
	}
	
	public void empty() {
		this.clear();
	}
	
	/**
	 * Any index outside 0..count()-1 gives null.
	 */
	public EvledexPoint itemAt(int theIndex) {
		if ((theIndex<0) || (theIndex >= this.count())) {
			return null;
		}
		return this.get(theIndex);
	}

	
	/**
	 * The point copies loc, so the caller can reuse its Location object.
	 */
	public EvledexPoint add(Location loc, int theMainInfo, int theSubInfo, EvledexPoint.EvledexPointDirection theDirection) {
		EvledexPoint	wp;

		wp = new EvledexPoint(loc, theMainInfo, theSubInfo, theDirection);
		this.add(wp);
		
		return wp;
	}	
	
	
}
