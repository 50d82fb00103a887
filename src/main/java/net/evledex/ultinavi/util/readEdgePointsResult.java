package net.evledex.ultinavi.util;

/** What the map engine tells of a road edge besides its points. */
public class readEdgePointsResult {
	public int edgeNodeFrom, edgeNodeTo, edgeWayID, edgeWeight, edgeID, labelId;
	public byte edgeFlags, edgeRoutingClass;
	/** The edge's length in metres. */
	public double totalDistance;
	public String label;
}
