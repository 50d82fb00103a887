package net.evledex.ultinavi;

/** What a {@link RouteRequestJob} routes: the way-points' nodes and the current GPS fix. */
public class RouteRequestParams {
	/** A toNodeID of 0 or more asks for a single route from the current location to that node. */
	public int fromNodeID, toNodeID;
	/** True only when there is a fix; the cur* values below then hold it (99999 otherwise). */
	public boolean isGPSvalid = false;
	public double curLon, curLat, curCourse, curSpeed;
	/** Time of the fix in tenths of a second since the epoch. */
	public long curDSecDate;
}
