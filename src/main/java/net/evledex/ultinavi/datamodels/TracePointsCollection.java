/*
 * List of TracePoint entries that also keeps the trace totals, start time and latest arrival time.
 * Each new TracePoint updates these fields as it is built.
 */
package net.evledex.ultinavi.datamodels;

import android.location.Location;

import java.util.ArrayList;
import java.util.Date;

public class TracePointsCollection extends ArrayList<TracePoint> {
	private static final long serialVersionUID = -4416669115835007728L;

	
	public double totalDistance = 0.0;
	public double totalTime 	= 0.0;
	public Date startTime = null;
	public Date arrivalTime = null;
	

	public TracePointsCollection() {
		super();
	}


	/**
	 * Resets the totals along with the list; startTime and arrivalTime are left as they were.
	 */
	public void empty() {
		this.clear();
		this.totalDistance = 0.0;
		this.totalTime 	   = 0.0;
	}
	
	public int count() {
		return this.size();
	}
	
	public TracePoint itemAt(int theIndex) {
		return this.get(theIndex);
	}

	/**
	 * The point is built before it is appended, so its constructor sees the earlier last point as
	 * the previous fix.
	 */
	public TracePoint addLocation(Location loc) {
		TracePoint	tp = new TracePoint(this, loc);
		
		this.add(tp);

		return tp;
	}

	
}
