/*
 * Receives a navigation assistant's announcements with their distance, turn direction and
 * intensity, its state changes with the new and old state, the distance to the next announcement,
 * and requests to reroute.
 */
package net.evledex.ultinavi.classes;

import net.evledex.ultinavi.datamodels.JMapPoint;

public interface NavAssistantListener {
    void navAssistantAnnouncement(NavAssistant assistant, NavAssistant.NavAssistantAnnouncementType type, double distance, JMapPoint.RoadTurnDirection direction, JMapPoint.RoadTurnIntensity intensity);

    void navAssistantChangedState(NavAssistant assistant, NavAssistant.NavAssistantState newState, NavAssistant.NavAssistantState oldState);

    void navAssistantDistanceToNextAnnouncement(NavAssistant assistant, double distance);

    void navAssistantForceReroute(NavAssistant assistant);
}
