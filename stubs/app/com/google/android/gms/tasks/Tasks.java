// Stand-in for Google Play services (outside code): Play services is a service on the phone that is not here, and
// its client library cannot deliver anything without it. Only the members the project calls.
package com.google.android.gms.tasks;

/** Makes finished tasks, for the stand-in clients that answer at once. */
public final class Tasks {
    private Tasks() {
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> forException(Exception e) {
        if (e == null) {
            throw new IllegalArgumentException("exception is null");
        }
        return new Task<>(null, e);
    }
}
