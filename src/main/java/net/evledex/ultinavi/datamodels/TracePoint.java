/*
 * One recorded GPS fix in a trace, with the running distance and elapsed time from the trace
 * start. The constructor reads the collection's last point and updates the collection totals, so
 * the point must be built before it is appended, as TracePointsCollection.addLocation does.
 */
package net.evledex.ultinavi.datamodels;

import android.location.Location;

import java.util.Date;

import net.evledex.ultinavi.classes.SbGeometry;

public class TracePoint {

	public TracePointsCollection points = null;
	
	public Location			loc = null;
	
	public stMapPoint 		wgsPoint = null;
	public stMapPoint 		mtPoint  = null;
	
	public double 			distanceFromStart = 0.0;
	public double 			timeFromStart 	  = 0.0;


	public TracePoint(TracePointsCollection col, Location theLocation) {
		points = col;
		
		loc = theLocation;
		
		// x holds longitude and y latitude.
		wgsPoint = new stMapPoint();
		wgsPoint.x = loc.getLongitude();
		wgsPoint.y = loc.getLatitude();
		
		// mtPoint is allocated but keeps its default coordinates here.
		mtPoint = new stMapPoint();

		

		
		double	meters = 0.0;
		double	previousDistance = 0.0;
		// Only the distance from the last point is added; e.g. a previous total of 100 m plus a 25
		// m step gives distanceFromStart 125.
		if (points.count() > 0) {
			TracePoint lastTp = points.itemAt(points.count()-1);
			previousDistance = lastTp.distanceFromStart;
			
			meters = SbGeometry.DegreesToMeters(lastTp.wgsPoint.x, lastTp.wgsPoint.y, wgsPoint.x, wgsPoint.y);
			
		} else {
			// First point in the collection
			points.startTime = new Date(loc.getTime());
		}

		// Elapsed time comes from the fix timestamps in milliseconds; e.g. 90000 ms after the
		// first fix gives timeFromStart 90.0 seconds.
		points.arrivalTime = new Date(loc.getTime());
		double	mSecs = points.arrivalTime.getTime() - points.startTime.getTime();
		timeFromStart = mSecs/1000.0;

		points.totalTime = timeFromStart;

		distanceFromStart = previousDistance + meters;
		points.totalDistance = distanceFromStart;
	}
	
	

	
	
}
