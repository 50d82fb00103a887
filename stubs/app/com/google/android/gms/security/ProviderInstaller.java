// Stand-in for Google Play services (outside code): Play services is a service on the phone that is not here, and
// its client library cannot deliver anything without it. Only the members the project calls.
package com.google.android.gms.security;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Play services would update the security (TLS) provider. Here the platform's provider is the
 * one in use, so there is nothing to install: it reports installed.
 */
public final class ProviderInstaller {
    private ProviderInstaller() {
    }

    public interface ProviderInstallListener {
        void onProviderInstalled();

        void onProviderInstallFailed(int errorCode, Intent recoveryIntent);
    }

    /** Reports onProviderInstalled on the main thread, later. */
    public static void installIfNeededAsync(Context context, ProviderInstallListener listener) {
        if (context == null || listener == null) {
            throw new IllegalArgumentException("context and listener are required");
        }
        new Handler(Looper.getMainLooper()).post(listener::onProviderInstalled);
    }
}
