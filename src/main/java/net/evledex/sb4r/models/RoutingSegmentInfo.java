/*
 * Holds one road segment's traffic state for routing in both directions: the JSON constructor
 * fills it from short keys, and speedFactor maps a load index to a speed multiplier.
 */
package net.evledex.sb4r.models;

import org.json.JSONException;
import org.json.JSONObject;

public class RoutingSegmentInfo {
	public int ID;
	public int TrafficLoadIndex;
	public int ReverseTrafficLoadIndex;
	public double AverageSpeed;
	public double ReverseAverageSpeed;
	
	private void reset()
	{
		ID = 0;
		TrafficLoadIndex = -1;
		ReverseTrafficLoadIndex = -1;
		AverageSpeed = 0.1;
		ReverseAverageSpeed = 0.1;
	}
	
	public RoutingSegmentInfo() {
		reset();
	}
	
	public RoutingSegmentInfo(JSONObject jSeg)
	{
		reset();
		try {
			// getInt throws when "ID" is missing or not a number, and the catch then resets every
			// field, so a failed parse leaves only defaults.
			ID = jSeg.getInt("ID");
			TrafficLoadIndex = jSeg.optInt("tli", -1);
			ReverseTrafficLoadIndex = jSeg.optInt("rtli", -1);
			AverageSpeed = jSeg.optDouble("as", 0.1);
			ReverseAverageSpeed = jSeg.optDouble("ras", 0.1);
		} catch (JSONException e) {
			reset();
		}
	}
	
	// Speed multiplier for a traffic load index; unknown indices give 1.0.
	public static double speedFactor(int TrafficLoadIndex) {
		switch (TrafficLoadIndex) {
		case 0:
			return 1.0;
		case 1:
			return 0.65;
		case 2:
			return 0.45;
		case 3:
			return 0.25;
		case 4:
			return 0.1;
		default:
			return 1.0;
		}
	}
}
