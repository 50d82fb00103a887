// Stand-in for Google Play services (outside code): Play services is a service on the phone that is not here, and
// its client library cannot deliver anything without it. Only the members the project calls.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Checks the device's location settings: the stand-in needs the GPS provider on. */
public final class SettingsClient {
    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    /** Succeeds when the GPS provider is enabled, else fails with a ResolvableApiException. */
    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        if (request == null || request.getRequests().isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("no location request to check"));
        }
        LocationManager manager = context.getSystemService(LocationManager.class);
        if (manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return Tasks.forResult(new LocationSettingsResponse());
        }
        return Tasks.forException(new ResolvableApiException("The GPS location provider is off"));
    }
}
