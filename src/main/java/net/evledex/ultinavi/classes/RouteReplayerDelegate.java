/*
 * Receives a route replayer's state changes and each replayed location together with a seconds
 * value.
 */
package net.evledex.ultinavi.classes;

import android.location.Location;

public interface RouteReplayerDelegate {
    void routeReplayerChangedState(RouteReplayer replayer, RouteReplayer.RouteReplayerStateTypes state);

    void routeReplayerLocationUpate(RouteReplayer replayer, Location location, double seconds);
}
