package net.evledex.ultinavi.util;

/** Timings of one map load, in milliseconds; flag > 0 when the engine measured them. */
public class MapPerformanceResult {
	public int flag;
	public double timeTotal, timeFetchObj, timeSortObj, timeFetchPoints, timePolyClipping, timePolyGeneralization,
			timeProjection, timePolygon, timeTriangulization, timePointSelection, timeLabels, timeMisc;
}
