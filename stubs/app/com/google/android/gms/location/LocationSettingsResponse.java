// Stand-in for Google Play services (outside code): Play services is a service on the phone that is not here, and
// its client library cannot deliver anything without it. Only the members the project calls.
package com.google.android.gms.location;

/** The answer of a successful SettingsClient.checkLocationSettings. */
public final class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
