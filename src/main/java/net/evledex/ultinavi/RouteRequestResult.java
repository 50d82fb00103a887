package net.evledex.ultinavi;

/** The outcome of a {@link RouteRequestJob}. */
public class RouteRequestResult {
	public int fromNodeID, toNodeID;
	public boolean success = false;
	public boolean currentLocationNotAvailable = false;
	public boolean noRoadNearCurrentLocation = false;
	public int numOfUnreachableDestinations;
}
