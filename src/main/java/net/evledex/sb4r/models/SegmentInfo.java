/*
 * Holds a segment's alert flag and per-direction traffic load index, read from a JSON object whose
 * "id" is required and whose other keys fall back to defaults.
 */
package net.evledex.sb4r.models;

import org.json.JSONException;
import org.json.JSONObject;

public class SegmentInfo {
	public int ID;
	public boolean RaiseAlertFlag;
	public int TrafficLoadIndex;
	public int ReverseTrafficLoadIndex;
	public int LabelID;
	public String Label;
	
	private void reset()
	{
		ID = 0;
		TrafficLoadIndex = -1;
		ReverseTrafficLoadIndex = -1;
		RaiseAlertFlag = false;
		LabelID = 0;
		Label = null;
	}
	
	public SegmentInfo() {
		reset();
	}
	
	// Reads "id", "al", "tli" and the reverse direction's "rev"."tli".
	public SegmentInfo(JSONObject jSeg)
	{
		reset();
		try {
			ID = jSeg.getInt("id");
			RaiseAlertFlag = jSeg.optBoolean("al", false);
			TrafficLoadIndex = jSeg.optInt("tli", -1);
			JSONObject jRev = jSeg.optJSONObject("rev");
			// With no "rev" object, the reverse index stays at the -1 set by reset.
			if (jRev != null) {
				ReverseTrafficLoadIndex = jRev.optInt("tli", -1);
			}
		} catch (JSONException e) {
			reset();
		}
	}
}
