// Stand-in for Google Play services (outside code): Play services is a service on the phone that is not here, and
// its client library cannot deliver anything without it. Only the members the project calls.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;
import android.provider.Settings;

/** A settings check failed in a way the user can fix: here, by turning location on. */
public class ResolvableApiException extends Exception {
    private static final long serialVersionUID = 1L;

    public ResolvableApiException(String message) {
        super(message);
    }

    /**
     * Opens the system's location settings screen for a result with requestCode (the stand-in's
     * fix for a location provider that is off).
     */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        try {
            activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
        } catch (ActivityNotFoundException e) {
            throw new IntentSender.SendIntentException(e);
        }
    }
}
