/*
 * Tracks progress along a RouteSegment of RouteEdges and drives spoken turn and destination
 * guidance from road-matched positions. Callers set route and delegate, switch the state with
 * setState, then pass each fix to feedPosition. That method finds the current edge and road
 * segment, updates distanceToEdgeEnd and the distance travelled, and queues AudioPlayer clips at
 * the 300, 100 and 20 m marks. It also asks the delegate to reroute after a spell off the route.
 * Positions are tracked in every state but Idle, while announcements and rerouting happen only in
 * Running, and the distance and time getters read what the last feedPosition call left behind.
 */
package net.evledex.ultinavi.classes;

import android.os.Handler;

import java.util.Date;

import net.evledex.ultinavi.datamodels.JMapPoint;
import net.evledex.ultinavi.datamodels.RouteEdge;
import net.evledex.ultinavi.datamodels.RouteSegment;
import net.evledex.ultinavi.datamodels.VoiceConfig;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.datamodels.stMapPoint;

public class NavAssistant
{
    /**
     * Route being followed; feedPosition does nothing while it is null.
     */
    public RouteSegment route = null;

    /**
     * Edge indices into route; -1 means no edge was matched. The prev values hold the previous
     * feedPosition result, and a change of curEdgeIdx is what marks entry into a new edge.
     */
    public int prevEdgeIdx;
    public int curEdgeIdx;
    public RouteEdge prevEdge = null;
    public RouteEdge curEdge = null;
    /**
     * Edge after curEdge, or curEdge itself on the last edge; null when no edge is matched.
     */
    public RouteEdge nextEdge = null;

    /**
     * Start points of the road segments matched now and on the previous call; a null curPoint is
     * what counts as being off route.
     */
    public JMapPoint prevPoint = null;
    public JMapPoint curPoint = null;

    /**
     * Indices in curEdge.points of those segment start points, -1 when none.
     */
    public int prevPointIdx;
    public int curPointIdx;

    /**
     * Sum of distances between consecutive valid fixes since the last entry into Running; fixes
     * with zero speed add nothing.
     */
    public double distanceTravelled = 0;
    /**
     * Metres from the position to the end of curEdge, or to its middle point when that point
     * closes the edge. It is set only when a segment is matched, so it keeps its last value while
     * off route.
     */
    private double distanceToEdgeEnd = 0;

    /**
     * True once that announcement has been made on the current edge, or when the edge is too short
     * for it; reset on entering a new edge or Running.
     */
    private boolean flagAnnounced20m = false;
    private boolean flagAnnounced100m = false;
    private boolean flagAnnounced300m = false;

    /**
     * Seconds off route before feedPosition forces a reroute.
     */
    private static final double REROUTE_DELAY_SECONDS = 15.0;

    /**
     * Receives state changes, announcements, distances and reroute requests; every call is
     * guarded, so it may be null.
     */
    public NavAssistantListener delegate = null;

    /**
     * new Handler() binds to the Looper of the thread that builds this object, so the delayed stop
     * runs on that thread and a NavAssistant must be created on a thread that has a Looper.
     */
    private final Handler handler = new Handler();
    /**
     * Posted one second after the final destination announcement so the clip can finish before the
     * state drops to Idle.
     */
    private Runnable executeStopRunning = new Runnable()
    {
        @Override
        public void run()
        {
            stopRunning();
        }
    };

    /**
     * None carries no instruction and is sent to clear any announcement shown by the delegate.
     */
    public enum NavAssistantAnnouncementType
    {
        NavAssistantAnnouncementNone,
        NavAssistantAnnouncementTurn,
        NavAssistantAnnouncementDestination
    }

    public enum NavAssistantState
    {
        NavAssistantStateIdle,
        NavAssistantStatePaused,
        NavAssistantStateRunning,
        NavAssistantStateRestartPending,        // Calcolo rotta in corso dopo essere usciti dalla strada.
        NavAssistantStateFinished               // Destinazione raggiunta. Si attende arresto naturale o reset in stato Idle
    }

    /**
     * Writing _state directly skips the resets and the delegate notification done in setState.
     */
    public NavAssistantState _state = NavAssistantState.NavAssistantStateIdle;
    public NavAssistantState getState()
    {
        return _state;
    }
    /**
     * Setting the current state again is a no-op with no notification. Entering Running clears all
     * edge, point and announcement tracking and the travelled distance; any real change then
     * notifies the delegate with the old and new states.
     */
    public void setState(NavAssistantState new_state)
    {
        NavAssistantState prev_state = _state;
        if (prev_state == new_state)
            // Niente da fare
            return;

        _state = new_state;

        switch (_state)
        {
            case NavAssistantStateRunning:
            {
                startedTime = new Date();
                distanceTravelled = 0;

                nextEdge = null;
                prevEdge = null;
                curEdge = null;

                prevEdgeIdx = -1;
                curEdgeIdx = -1;

                prevPoint = null;
                curPoint = null;

                prevPointIdx = -1;
                curPointIdx = -1;

                flagAnnounced20m = false;
                flagAnnounced100m = false;
                flagAnnounced300m = false;

                // Resuming from Paused keeps the off-route timer, so time spent off route before
                // the pause still counts toward REROUTE_DELAY_SECONDS; any other start gives a
                // fresh grace period.
                if (prev_state != NavAssistantState.NavAssistantStatePaused)
                    lastTimeOnRoute = new Date();

                // Clears any instruction left over from the previous run.
                if (null != delegate)
                    delegate.navAssistantAnnouncement(this, NavAssistantAnnouncementType.NavAssistantAnnouncementNone, 0.0, JMapPoint.RoadTurnDirection.RoadTurnDirectionStraight, JMapPoint.RoadTurnIntensity.RoadTurnIntensityNormal);
            }
            // The Running block falls through to here; other states change only _state.
            default:
                break;
        }

        if (null != delegate)
            delegate.navAssistantChangedState(this, _state, prev_state);
    }

    /**
     * Passes through Finished on the way to Idle so the delegate sees both transitions, then
     * clears the announcement.
     */
    private void stopRunning()
    {
        setState(NavAssistantState.NavAssistantStateFinished);
        setState(NavAssistantState.NavAssistantStateIdle);

        if (null != delegate)
            delegate.navAssistantAnnouncement(this, NavAssistantAnnouncementType.NavAssistantAnnouncementNone, 0.0, JMapPoint.RoadTurnDirection.RoadTurnDirectionStraight, JMapPoint.RoadTurnIntensity.RoadTurnIntensityNormal);
    }

    /**
     * startedTime is reset on each entry into Running; lastTimeOnRoute is refreshed whenever a
     * segment is matched and is the base of the off-route timer.
     */
    public Date startedTime = null;
    public Date lastTimeOnRoute = null;
    /**
     * When true, feedPosition never asks for a reroute however long the position stays off route.
     */
    public boolean disableForceReroute = false;

    /**
     * The last two accepted fixes. prevFixedPos starts as an empty RoadMatchResult, so whether the
     * first fix adds distance depends on its default fixType.
     */
    public RoadMatchResult lastFixedPos = new RoadMatchResult();
    public RoadMatchResult prevFixedPos = new RoadMatchResult();

    /**
     * Called once per road-matched fix. The edge must be found before the segment and the segment
     * before distanceToEdgeEnd, and lastTimeOnRoute is refreshed before the Running check, so
     * tracking continues in Paused, RestartPending and Finished.
     */
    public void feedPosition(RoadMatchResult fixPos)
    {
        // Returning here also leaves lastFixedPos untouched, so no distance is measured across
        // Idle.
        if (getState() == NavAssistantState.NavAssistantStateIdle)
            return;

        if (null == route)
            return;

        prevFixedPos = lastFixedPos;
        lastFixedPos = fixPos.clone();

        // Update distance traversed
        double minStep = lastFixedPos.currentSpeed * 1000 * 5 / 3600;
        // Distance accumulates only between two fixes with non-negative fixType, and only while
        // moving.
        if (lastFixedPos.fixType >= 0)
        {
            if (prevFixedPos.fixType >= 0 && lastFixedPos.currentSpeed > 0)
            {
                distanceTravelled += SbGeometry.DegreesToMeters(lastFixedPos.fixedPointLon, lastFixedPos.fixedPointLat, prevFixedPos.fixedPointLon, prevFixedPos.fixedPointLat);
            }
        }

        // Shifts the current edge into the prev fields before searching; if no edge matches,
        // curEdgeIdx stays -1 and the next call searches from index 0.
        prevEdgeIdx = curEdgeIdx;
        prevEdge = curEdge;
        curEdgeIdx = -1;
        curEdge = null;
        nextEdge = null;
        // Examines every edge, starting at the last matched edge and wrapping with the modulo.
        // With count 5 and prevEdgeIdx 2 it tries 2, 3, 4, 0, 1. The sign of startEdge is
        // ignored.
        for (int idx = 0; idx < route.count(); idx++)
        {
            int edge_idx = (Math.max(prevEdgeIdx, 0) + idx) % route.count();
            RouteEdge edge  = route.itemAt(edge_idx);
            if (edge.matchedEdgeID(Math.abs(fixPos.startEdge)))
            {
                curEdge = edge;
                curEdgeIdx = edge_idx;
                break;
            }
        }

        // Segment tracking shifts the same way; curPoint stays null unless a segment of curEdge is
        // chosen below.
        prevPointIdx = curPointIdx;
        prevPoint = curPoint;
        curPointIdx = -1;
        curPoint = null;

        int startIdx = 0;
        int endIdx = 0;

        stMapPoint currPos = fixPos.toStMapPoint();

        // Trova il segmento in cui si trova questo punto
        if (curEdge != null)
        {
            // On the last edge nextEdge repeats curEdge rather than being null.
            if (curEdgeIdx < route.count() - 1)
                nextEdge = route.itemAt(curEdgeIdx + 1);
            else
                nextEdge = curEdge;

            // Also true when coming back to the route after an unmatched fix, since curEdgeIdx was
            // -1 then.
            if (curEdgeIdx != prevEdgeIdx)
            {
                // Entrato in un nuovo edge.
                // Si resettano le variabili relative agli annunci
                prevPoint = null;
                prevPointIdx = -1;

                // Marks as done the announcements an edge is too short for: a 40 m edge gets only
                // the 20 m one, a 200 m edge the 20 and 100 m ones, and an edge of 25 m or less
                // gets none.
                flagAnnounced20m = curEdge.totalDistance <= 25;
                flagAnnounced100m = curEdge.totalDistance <= 50;
                flagAnnounced300m = curEdge.totalDistance <= 250;

                // Clears the previous edge's announcement on the delegate.
                if (null != delegate)
                    delegate.navAssistantAnnouncement(this, NavAssistantAnnouncementType.NavAssistantAnnouncementNone, 0.0, JMapPoint.RoadTurnDirection.RoadTurnDirectionStraight, JMapPoint.RoadTurnIntensity.RoadTurnIntensityNormal);
            }

            // find the road point precedent the position timestamp
            endIdx = curEdge.points.count() - 1;
            startIdx = 0;
            // With a middle point only half the edge is searched: from the middle point to the end
            // when it belongs to the start, and from the start up to it when it belongs to the
            // end.
            if (curEdge.hasMiddlePoint)
            {
                if (!curEdge.middlePointToEnd)
                    // Middle point belongs to the start
                    startIdx = curEdge.middlePointIndex;
                else
                    // Middle point belongs to the end
                    endIdx = curEdge.middlePointIndex;
            }

            // Tracks the segment whose start point is nearest the position; it is used only if no
            // segment passes the on-line test.
            double minDist = 0;
            int minDistIdx = -1;

            // Each segment runs from point idx to idx+1, so idx stops at endIdx-1; if startIdx is
            // not below endIdx, no segment is tried and curPoint stays null.
            for (int idx = startIdx; idx <= endIdx - 1; idx ++)
            {
                JMapPoint roadPoint1 = curEdge.points.itemAt(idx);
                JMapPoint roadPoint2 = curEdge.points.itemAt(idx + 1);

                stMapPoint point1 = roadPoint1.point;
                stMapPoint point2 = roadPoint2.point;

                double dist = SbGeometry.DegreesToMeters(currPos.x, currPos.y, point1.x, point1.y);

                if (minDistIdx < 0 || dist < minDist)
                {
                    minDistIdx = idx;
                    minDist = dist;
                }

                // The first segment the position lies on wins, even if a later one is closer.
                if (!currPos.BelongsToLineWithConfidence(point1, point2, 0.00000001))
                    continue;

                curPointIdx = idx;
                curPoint = roadPoint1;

                double segmentDist = SbGeometry.DegreesToMeters(currPos.x, currPos.y, point2.x, point2.y);
                // Distance to the edge end is the stored remaining distance at the segment's end
                // point plus the straight distance to that point, e.g. 120 m stored plus 30 m
                // gives 150 m.
                distanceToEdgeEnd = roadPoint2.distanceToEnd + segmentDist;
                if (curEdge.hasMiddlePoint && curEdge.middlePointToEnd)
                    // Nel caso di intersezioni con i punti intermedi al termine di un edge,
                    // occorre sottrarre al distanceToEnd memorizzato, la distanza alla fine
                    // del punto intermedio
                    distanceToEdgeEnd -= curEdge.points.itemAt(curEdge.middlePointIndex).distanceToEnd;
                break;
            }

            // Fallback: the segment with the nearest start point is used, so a matched edge with
            // at least one segment always yields a curPoint.
            if ((curPoint == null) && (minDistIdx >= 0))
            {
                JMapPoint roadPoint1 = curEdge.points.itemAt(minDistIdx);
                JMapPoint roadPoint2 = curEdge.points.itemAt(minDistIdx + 1);

                stMapPoint point1 = roadPoint1.point;
                stMapPoint point2 = roadPoint2.point;

                // Lo assegna a questo tratto.
                curPointIdx = minDistIdx;
                curPoint = roadPoint1;

                double segmentDist = SbGeometry.DegreesToMeters(currPos.x, currPos.y, point2.x, point2.y);
                distanceToEdgeEnd = roadPoint2.distanceToEnd + segmentDist;
                if (curEdge.hasMiddlePoint && curEdge.middlePointToEnd)
                    // Nel caso di intersezioni con i punti intermedi al termine di un edge,
                    // occorre sottrarre al distanceToEnd memorizzato, la distanza alla fine
                    // del punto intermedio
                    distanceToEdgeEnd -= curEdge.points.itemAt(curEdge.middlePointIndex).distanceToEnd;
            }
        }

        // Tiene aggiornato il punto in cui ci si è trovati l'ultima volta on-route
        if (null != curPoint)
            lastTimeOnRoute = new Date();

        // What to do next depends on the current route state
        if (getState() != NavAssistantState.NavAssistantStateRunning)
            return;

        // A matched segment leads to guidance; no segment leads to the off-route branch.
        if (curPoint != null)
        {
            boolean needAnnouncement = false;
            VoiceConfig activeConfig = sbNaviApplication.voiceConfigs.activeConfig;
            // The turn direction and intensity come from the last point of the current edge.
            JMapPoint mapPoint2 = curEdge.getLastPoint();
            NavAssistantAnnouncementType announcementType = NavAssistantAnnouncementType.NavAssistantAnnouncementNone;
            String announcementSound = null;
            int announceMeters = 0;

            // minStep widens each threshold by currentSpeed*1000*5/3600, so at a speed of 36 the
            // 100 m check fires at 150. The checks run in order 20, 100, 300 and each sets its own
            // flag, so one fix can use up several while announceMeters keeps the smallest; a first
            // fix at 80 m fires both 100 and 300, announces 100, and 300 is never heard.
            if (!flagAnnounced20m && (distanceToEdgeEnd <= 20.0 + minStep))
            {
                // Any edge before the last gets a turn announcement; the last edge gets a
                // destination one.
                if (curEdgeIdx < route.count() - 1)
                {
                    needAnnouncement = true;
                    announcementType = NavAssistantAnnouncementType.NavAssistantAnnouncementTurn;
                }
                else
                {
                    // Destinazione ormai a portata di mano
                    needAnnouncement = true;
                    announcementType = NavAssistantAnnouncementType.NavAssistantAnnouncementDestination;
                }

                flagAnnounced20m = true;
                announceMeters = 20;
            }

            if (!flagAnnounced100m && (distanceToEdgeEnd <= 100.0 + minStep))
            {
                if (curEdgeIdx < route.count() - 1)
                {
                    needAnnouncement = true;
                    announcementType = NavAssistantAnnouncementType.NavAssistantAnnouncementTurn;
                }
                else
                {
                    // Destinazione ormai a portata di mano
                    needAnnouncement = true;
                    announcementType = NavAssistantAnnouncementType.NavAssistantAnnouncementDestination;
                }

                flagAnnounced100m = true;
                // Keeps the smaller distance if the 20 m check already fired.
                announceMeters = (announceMeters > 0) ? announceMeters : 100;
            }

            if (!flagAnnounced300m && (distanceToEdgeEnd <= 300.0 + minStep))
            {
                if (curEdgeIdx < route.count() - 1)
                {
                    needAnnouncement = true;
                    announcementType = NavAssistantAnnouncementType.NavAssistantAnnouncementTurn;
                }
                else
                {
                    // Destinazione ormai a portata di mano
                    needAnnouncement = true;
                    announcementType = NavAssistantAnnouncementType.NavAssistantAnnouncementDestination;
                }

                flagAnnounced300m = true;
                announceMeters = (announceMeters > 0) ? announceMeters : 300;
            }

            if (needAnnouncement)
            {
                // Cleared when a turn has no clip, which plays nothing but still notifies the
                // delegate.
                Boolean playAnnouncement = true;

                // find announcement
                switch(announceMeters)
                {
                    // Only 100 and 300 have number clips; the 20 m case is spoken by the
                    // instruction clip alone.
                    case 100:
                        announcementSound = (activeConfig != null) ? activeConfig.pathForSound(VoiceConfig.SoundConfigSound.SoundConfigSound100) : null;
                        break;
                    case 300:
                        announcementSound = (activeConfig != null) ? activeConfig.pathForSound(VoiceConfig.SoundConfigSound.SoundConfigSound300) : null;
                        break;
                    case 20:
                    default:
                        break;
                }

                // Drops anything still queued from an earlier announcement so clips are not mixed.
                AudioPlayer.emptyQueue();

                // add numbers => "after"
                if (announceMeters > 20 && activeConfig != null)
                {
                    // Queue order gives the phrase: after, number, meters, followed by the
                    // instruction added below.
                    AudioPlayer.addToQueue(activeConfig.pathForSound(VoiceConfig.SoundConfigSound.SoundConfigSoundAfter));
                    AudioPlayer.addToQueue(announcementSound);
                    AudioPlayer.addToQueue(activeConfig.pathForSound(VoiceConfig.SoundConfigSound.SoundConfigSoundMeters));
                }

                // add announcements for destination/turns
                switch (announcementType)
                {
                    // Farther than 20 m announces the coming arrival; at the 20 m mark it
                    // announces arrival.
                    case NavAssistantAnnouncementDestination:
                    {
                        if (announceMeters > 20)
                        {
                            // "destinazione ormai a xxxxx"
                            if (activeConfig != null)
                                AudioPlayer.addToQueue(activeConfig.pathForSound(VoiceConfig.SoundConfigSound.SoundConfigSoundWillReachDestination));
                        }
                        else
                        {
                            // "destinazione ormai a portata di mano"
                            if (activeConfig != null)
                                AudioPlayer.addToQueue(activeConfig.pathForSound(VoiceConfig.SoundConfigSound.SoundConfigSoundHaveReachedDestination));
                        }
                    }
                    break;

                    case NavAssistantAnnouncementTurn:
                    {
                        // Stays Unknown for directions other than left and right, such as
                        // straight, so those turns are silent.
                        VoiceConfig.SoundConfigSound announcementIndex = VoiceConfig.SoundConfigSound.SoundConfigSoundUnknown;

                        // find soundfile to play for this turn
                        switch (mapPoint2.turnDirection)
                        {
                            case RoadTurnDirectionLeft:
                            {
                                switch (mapPoint2.turnIntensity)
                                {
                                    case RoadTurnIntensitySoft:
                                        // Soft turn left. "Leggermente a sinistra"
                                        announcementIndex = VoiceConfig.SoundConfigSound.SoundConfigSoundTurnSlightlyLeft;
                                        break;
                                    case RoadTurnIntensityHard:
                                        // Hard turn left. "Bruscamente a sinistra"
                                        announcementIndex = VoiceConfig.SoundConfigSound.SoundConfigSoundTurnSharplyLeft;
                                        break;
                                    case RoadTurnIntensityNormal:
                                        // Standard turn left. "A sinistra"
                                        announcementIndex = VoiceConfig.SoundConfigSound.SoundConfigSoundTurnLeft;
                                        break;
                                }
                            }
                            break;

                            case RoadTurnDirectionRight:
                            {
                                switch (mapPoint2.turnIntensity)
                                {
                                    case RoadTurnIntensitySoft:
                                        // Soft turn right. "Leggermente a destra"
                                        announcementIndex = VoiceConfig.SoundConfigSound.SoundConfigSoundTurnSlightlyRight;
                                        break;
                                    case RoadTurnIntensityHard:
                                        // Hard turn right. "Bruscamente a destra"
                                        announcementIndex = VoiceConfig.SoundConfigSound.SoundConfigSoundTurnSharplyRight;
                                        break;
                                    case RoadTurnIntensityNormal:
                                        // Standard turn right. "A destra"
                                        announcementIndex = VoiceConfig.SoundConfigSound.SoundConfigSoundTurnRight;
                                        break;
                                }
                            }
                            break;
                        }

                        // Add soundfile for this turn to audio queue
                        if (announcementIndex != VoiceConfig.SoundConfigSound.SoundConfigSoundUnknown)
                        {
                            if (activeConfig != null)
                                AudioPlayer.addToQueue(activeConfig.pathForSound(announcementIndex));
                        }
                        else
                            playAnnouncement = false;
                    }
                    break;

                    default:
                        break;
                }

                // Sound also needs the guidance feature enabled; otherwise the built queue is
                // discarded.
                playAnnouncement = playAnnouncement && sbNaviApplication.featureLimits.soundGuidanceEnable();
                if (playAnnouncement)
                    AudioPlayer.playQueue();
                else
                    AudioPlayer.emptyQueue();

                // check we have finished
                if ((announcementType == NavAssistantAnnouncementType.NavAssistantAnnouncementDestination) && (announceMeters <= 20))
                {
                    // La riproduzione avviene con thread locale che richiama il metodo stopRunning:
                    // ritardo di un secondo per dare modo di completare l'annuncio.
                    handler.postDelayed(executeStopRunning, 1000);
                }

                // The delegate gets every announcement, silent ones included, with the distance
                // and the turn at the edge's last point.
                if (null != delegate)
                    delegate.navAssistantAnnouncement(this, announcementType, distanceToEdgeEnd, mapPoint2.turnDirection, mapPoint2.turnIntensity);
            }
            else
            {
                // Between announcements the delegate only gets the remaining distance.
                if (null != delegate)
                    delegate.navAssistantDistanceToNextAnnouncement(this, distanceToEdgeEnd);
            }
        }
        else
        {
            // Serve ricalcolare la rotta?
            boolean needReroute = false;

            // Ricalcolo solo se si è fuori rotta da almeno REROUTE_DELAY_SECONDS secondi e non è disabilitato
            if (!needReroute && (lastTimeOnRoute != null))
            {
                // Off-route time runs from the last fix that matched a segment; 16 s gives 16 >=
                // 15 and a reroute. With lastTimeOnRoute null no reroute is requested.
                Date currentTime = new Date();
                needReroute = ((currentTime.getTime() - lastTimeOnRoute.getTime()) / 1000.0) >= REROUTE_DELAY_SECONDS;
            }

            needReroute &= !disableForceReroute;

            if (needReroute)
            {
                // Leaving Running stops further reroute requests and announcements until the state
                // is set to Running again, which also resets all tracking.
                setState(NavAssistantState.NavAssistantStateRestartPending);

                if (null != delegate)
                    delegate.navAssistantForceReroute(this);
            }
        }
    }

    /**
     * Changes only the start time; travelled distance and tracking are kept.
     */
    public void resetStartTimeToNow()
    {
        startedTime = new Date();
    }

    /**
     * Seconds since startedTime, or 0 before the first start.
     */
    public double getTimeTraveled()
    {
        Date currentTime = new Date();
        if (startedTime != null)
            return (currentTime.getTime() - startedTime.getTime()) / 1000.0;
        else
            return 0;
    }

    /**
     * Remaining time is the current edge's estimatedTime scaled by the share still ahead, plus the
     * estimatedTime of every later edge; 50 of 200 m left on an edge of 40 gives 10 plus the rest.
     * Returns -1 with no matched edge and skips the scaling for a zero-length edge.
     */
    public double getTimeToDestination()
    {
        if (curEdge == null)
            return -1;

        double timeto = 0;

        if (curEdge.totalDistance > 0)
            timeto += (distanceToEdgeEnd / curEdge.totalDistance) * curEdge.estimatedTime;

        for (int idx = curEdgeIdx + 1; idx < route.count(); idx++)
        {
            RouteEdge edge = route.itemAt(idx);
            timeto += edge.estimatedTime;
        }

        return timeto;
    }

    /**
     * Remaining distance is distanceToEdgeEnd plus the totalDistance of every later edge; -1 when
     * no edge is matched.
     */
    public double getDistanceToDestination()
    {
        if (curEdge == null)
            return -1;

        double kmto = 0;

        kmto += distanceToEdgeEnd;

        for (int idx = curEdgeIdx + 1; idx < route.count(); idx++)
        {
            RouteEdge edge = route.itemAt(idx);
            kmto += edge.totalDistance;
        }

        return kmto;
    }

    /**
     * Requires the same two conditions feedPosition needs to do any work.
     */
    public boolean hasActiveRoute()
    {
        return (getState() != NavAssistantState.NavAssistantStateIdle) && (null != route);
    }

}
