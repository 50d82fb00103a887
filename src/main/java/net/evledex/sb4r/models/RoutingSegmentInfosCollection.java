package net.evledex.sb4r.models;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** The traffic of the road segments around a route, by segment ID, as SB4R:GETTRAFFIC sends it. */
public class RoutingSegmentInfosCollection extends HashMap<Integer, RoutingSegmentInfo> {
	private static final long serialVersionUID = 1L;

	/** Replaces the contents with the segments of {"segments":[{"ID":…,"tli":…,"rtli":…,"as":…,"ras":…},…]}. */
	public void loadFromJson(JSONObject json) {
		clear();
		JSONArray segments = json.optJSONArray("segments");
		if (segments == null) return;
		for (int i = 0; i < segments.length(); i++) {
			JSONObject jSeg = segments.optJSONObject(i);
			if (jSeg == null || !jSeg.has("ID")) continue;
			RoutingSegmentInfo info = new RoutingSegmentInfo(jSeg);
			put(info.ID, info);
		}
	}
}
