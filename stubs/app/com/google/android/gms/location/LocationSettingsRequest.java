// Stand-in for Google Play services (outside code): Play services is a service on the phone that is not here, and
// its client library cannot deliver anything without it. Only the members the project calls.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The requests whose settings SettingsClient.checkLocationSettings checks. */
public final class LocationSettingsRequest {
    private final List<LocationRequest> requests;

    private LocationSettingsRequest(List<LocationRequest> requests) {
        this.requests = Collections.unmodifiableList(new ArrayList<>(requests));
    }

    List<LocationRequest> getRequests() {
        return requests;
    }

    public static final class Builder {
        private final List<LocationRequest> requests = new ArrayList<>();

        public Builder addLocationRequest(LocationRequest request) {
            if (request == null) {
                throw new IllegalArgumentException("request is null");
            }
            requests.add(request);
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest(requests);
        }
    }
}
