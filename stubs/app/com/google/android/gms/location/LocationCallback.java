// Stand-in for Google Play services (outside code): Play services is a service on the phone that is not here, and
// its client library cannot deliver anything without it. Only the members the project calls.
package com.google.android.gms.location;

/** Receives the fixes of FusedLocationProviderClient.requestLocationUpdates; both methods do nothing unless overridden. */
public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }

    public void onLocationAvailability(LocationAvailability availability) {
    }
}
