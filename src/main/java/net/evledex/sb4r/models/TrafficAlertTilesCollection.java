/*
 * Indexes tiles by their "x:y" key and lets callers add tiles and refresh each tile's segments.
 * consolidateTrafficData then merges all tiles into one segment map, passes it to native code, and
 * tells the delegate which segments carry alerts and which alerts are new.
 */
package net.evledex.sb4r.models;

import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;

import net.evledex.ultinavi.util.JNIBridge;

public class TrafficAlertTilesCollection extends HashMap<String, TrafficAlertTile> {
	public HashMap<Integer, SegmentInfo> Segments = new HashMap<Integer, SegmentInfo>();
	public HashSet<Integer> IDsAdded = null;
	public HashSet<Integer> IDsAlerts = null;
	private static final String TAG = "Sb4R.Tiles";
	
	public TrafficAlertTilesListener delegate = null; 

	public TrafficAlertTilesCollection()
	{
		super();
	}

	public TrafficAlertTilesCollection(TrafficAlertTilesListener del)
	{
		super();
		this.delegate = del;
		
	}

	/**
	 * Returns the new tile, or null when the key is already present, so only a non-null result
	 * marks a tile added by this call.
	 */
	public TrafficAlertTile addTileIfNotAlready(int tile_x, int tile_y)
	{
		TrafficAlertTile tl = new TrafficAlertTile(tile_x, tile_y);
		String key = tl.toKey();
		if (! this.containsKey(key)) {
			this.put(key, tl);
			return tl;
		}
		return null;
	}
	
	public void updateSegments(int tile_x, int tile_y, HashMap<Integer,SegmentInfo> segments)
	{
		String key = TrafficAlertTile.getKey(tile_x, tile_y);
		if (this.containsKey(key)) {
			this.get(key).updateSegments(segments);
		}
	}

	public void consolidateTrafficData()
	{
		HashMap<Integer, SegmentInfo> _Segments = new HashMap<Integer, SegmentInfo>();
		HashSet<Integer> _IDsAdded = new HashSet<Integer>();
		for (TrafficAlertTile t : this.values()) {
			// An ID found in several tiles keeps the entry from whichever tile comes last in the
			// map's unordered iteration.
			_Segments.putAll( t.Segments );
			for (SegmentInfo si : t.Segments.values()) {
				// ID 0 is the value reset leaves after a failed parse.
				if (si.ID == 0) {
					Log.i(TAG, "000000000000");
				}
				_IDsAdded.add( si.ID );
			}
		}
		this.Segments = _Segments;
		this.IDsAdded = _IDsAdded;
		JNIBridge.updateLocalTrafficData(_Segments);

		HashSet<Integer> _OldIDsAlerts = this.IDsAlerts;
		
		HashSet<Integer> _IDsAlerts = new HashSet<Integer>();
		for (Integer id : this.Segments.keySet()) {
			if (this.Segments.get(id).RaiseAlertFlag)
				_IDsAlerts.add(id);
		}
		this.IDsAlerts = _IDsAlerts;

		if (this.delegate != null)
		{
			int NumSegments = this.Segments.size();
			HashSet<Integer> IDsAddedAlerts = new HashSet<Integer>(this.IDsAlerts);
			// On the first call there is no earlier set, so every current alert counts as newly
			// added and the delegate receives null as the old set.
			if (_OldIDsAlerts != null) {
				IDsAddedAlerts.removeAll(_OldIDsAlerts);
			}
			delegate.trafficAlertTilesUpdated(this, NumSegments, _OldIDsAlerts, this.IDsAlerts, IDsAddedAlerts);
		}
	}
}
