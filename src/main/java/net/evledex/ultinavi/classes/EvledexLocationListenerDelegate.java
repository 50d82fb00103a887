/*
 * Receives location fixes with fix time, newness flag and time frame, and GPS enable changes.
 */
package net.evledex.ultinavi.classes;

import android.location.Location;

import java.util.Date;

public interface EvledexLocationListenerDelegate {
    void locationUpdate(Location loc, Date fixDate, boolean isLocationNew, double timeFrame);

    void GPSEnableChanged(Boolean enable);
}
