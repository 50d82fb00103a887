// Stand-in for Google Play services (outside code): Play services is a service on the phone that is not here, and
// its client library cannot deliver anything without it. Only the members the project calls.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * A finished operation (the stand-in clients answer at once): a result or an exception.
 * Listeners are called on the main thread, later, never inside the add call; a listener
 * scoped to an activity is skipped once that activity is destroyed.
 */
public final class Task<T> {
    private final T result;
    private final Exception exception;

    Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public Task<T> addOnSuccessListener(Activity activity, OnSuccessListener<? super T> listener) {
        if (exception == null) {
            onMainThread(() -> {
                if (!activity.isDestroyed()) {
                    listener.onSuccess(result);
                }
            });
        }
        return this;
    }

    public Task<T> addOnFailureListener(Activity activity, OnFailureListener listener) {
        if (exception != null) {
            onMainThread(() -> {
                if (!activity.isDestroyed()) {
                    listener.onFailure(exception);
                }
            });
        }
        return this;
    }

    private static void onMainThread(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
