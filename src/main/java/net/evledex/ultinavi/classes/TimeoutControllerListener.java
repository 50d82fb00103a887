/*
 * Told when a TimeoutController times out and when it is reset.
 */
package net.evledex.ultinavi.classes;

public interface TimeoutControllerListener {
    void timeoutControllerHasTimedOut(TimeoutController controller);

    void timeoutControllerHasBeenReset(TimeoutController controller);
}
