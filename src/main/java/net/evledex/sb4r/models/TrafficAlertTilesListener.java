package net.evledex.sb4r.models;

import java.util.HashSet;

public interface TrafficAlertTilesListener {
	/** prevAlerts is null on the first update. */
	void trafficAlertTilesUpdated(TrafficAlertTilesCollection col, int sizeOfTrafficData, HashSet<Integer> prevAlerts, HashSet<Integer> newAlerts, HashSet<Integer> trulyNewAlerts);
}
