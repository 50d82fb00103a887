package net.evledex.nmea;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The receiver's satellite state: the satellites in view (GSV) and those used in the fix (GSA).
 */
public class GnssStatus {

	public enum FixMode {
		NoFix, Fix2D, Fix3D
	}

	FixMode fixMode = FixMode.NoFix;
	double pdop = Double.NaN, hdop = Double.NaN, vdop = Double.NaN;

	/** Satellites in view, by system, each keyed by its PRN. */
	final HashMap<GnssSatellite.SatelliteSystem, LinkedHashMap<Integer, GnssSatellite>> visible = new HashMap<>();
	/** Satellites used in the fix, by system. */
	final HashMap<GnssSatellite.SatelliteSystem, ArrayList<Integer>> tracked = new HashMap<>();

	public FixMode getFixMode() {
		return fixMode;
	}

	/** The PRNs of the satellites used in the fix, of all systems. */
	public ArrayList<Integer> getTrackedSatellites() {
		ArrayList<Integer> all = new ArrayList<>();
		for (ArrayList<Integer> prns : tracked.values())
			all.addAll(prns);
		return all;
	}

	/** The satellites in view, grouped by system and ordered by PRN inside each system. */
	public ArrayList<GnssSatellite> getSatellitesListSorted() {
		ArrayList<GnssSatellite> all = new ArrayList<>();
		for (LinkedHashMap<Integer, GnssSatellite> satellites : visible.values())
			all.addAll(satellites.values());
		Collections.sort(all);
		return all;
	}

	public int countTracked(GnssSatellite.SatelliteSystem system) {
		ArrayList<Integer> prns = tracked.get(system);
		return prns == null ? 0 : prns.size();
	}

	public int countVisible(GnssSatellite.SatelliteSystem system) {
		LinkedHashMap<Integer, GnssSatellite> satellites = visible.get(system);
		return satellites == null ? 0 : satellites.size();
	}
}
