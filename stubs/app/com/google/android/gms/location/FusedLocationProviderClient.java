// Stand-in for Google Play services (outside code): Play services is a service on the phone that is not here, and
// its client library cannot deliver anything without it. Only the members the project calls.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Forwards Android's LocationManager GPS_PROVIDER fixes to a LocationCallback, each fix as a
 * LocationResult, at the request's interval, on the given looper.
 */
public final class FusedLocationProviderClient {
    private final LocationManager manager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        manager = context.getSystemService(LocationManager.class);
    }

    /** Registering a callback again replaces its earlier registration. Needs a location permission. */
    public void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }
        };
        synchronized (listeners) {
            LocationListener old = listeners.put(callback, listener);
            if (old != null) {
                manager.removeUpdates(old);
            }
        }
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f, listener,
                looper != null ? looper : Looper.getMainLooper());
    }

    public void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener;
        synchronized (listeners) {
            listener = listeners.remove(callback);
        }
        if (listener != null) {
            manager.removeUpdates(listener);
        }
    }
}
