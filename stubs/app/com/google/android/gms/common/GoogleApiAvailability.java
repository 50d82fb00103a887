// Stand-in for Google Play services (outside code): Play services is a service on the phone that is not here, and
// its client library cannot deliver anything without it. Only the members the project calls.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Play services cannot be installed, updated or enabled here, so no error of it is one the
 * user can resolve, and there is no dialog to show.
 */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    /** Shows nothing and returns false. */
    public boolean showErrorDialogFragment(Activity activity, int errorCode, int requestCode,
            DialogInterface.OnCancelListener cancelListener) {
        return false;
    }
}
