/*
 * Simulates a moving GPS position by replaying either the edges of a RouteSegment point by point
 * or the points of a recorded trace, one point per tick posted to an Android Handler. start()
 * resets the cursor state for the chosen source and schedules the first tick. Each onTick advances
 * one point, builds or takes a Location, hands it to the delegate together with a delay, and
 * schedules the next tick; in route mode it also plays voice prompts when sound guidance is on.
 * pause() and stop() clear posted ticks, and pause(), stop() and resume() change state and notify
 * the delegate; at the end of the data the replay stops, or restarts after one second if repeat is
 * set. The cursor fields written by onTick are read by the query methods, so those report the
 * replay's current position.
 */
package net.evledex.ultinavi.classes;

import android.location.Location;
import android.os.Handler;

import java.util.Date;

import net.evledex.ultinavi.datamodels.JMapPoint;
import net.evledex.ultinavi.datamodels.RouteEdge;
import net.evledex.ultinavi.datamodels.RouteSegment;
import net.evledex.ultinavi.datamodels.TracePoint;
import net.evledex.ultinavi.datamodels.TracePointsCollection;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.VoiceConfig;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.datamodels.stMapPoint;

public class RouteReplayer {
    /**
     * Converts km/h to m/s, since 1000 m / 3600 s = 0.2778; e.g. 120 km/h becomes 33.33 m/s.
     */
    private final static double KMPH_TO_METERSPERSECOND = 0.2777777777777777777778;

    /**
     * The anonymous Runnables posted to tickHandler call back through this reference, which the
     * constructor sets.
     */
    private RouteReplayer self;

    /**
     * Gives the first point index replayed on an edge. Only an edge with a middle point that does
     * not run to the end starts at that middle point; e.g. middlePointIndex 3 with
     * middlePointToEnd false starts at point 3, and every other edge starts at 0.
     */
    int getStartPointNumForEdge(RouteEdge edge)
    {
        if (edge.hasMiddlePoint)
        {
            if (edge.middlePointToEnd)
                return 0;
            else
                return edge.middlePointIndex;
        }
        else
            return 0;
    }

    /**
     * Gives an exclusive bound that onTick compares with "<". An edge whose middle point runs to
     * the end stops right after it; e.g. middlePointIndex 3 gives 4, so points 0 through 3 are
     * replayed. Every other edge replays up to points.count().
     */
    int getEndPointNumForEdge(RouteEdge edge)
    {
        if (edge.hasMiddlePoint)
        {
            if (edge.middlePointToEnd)
                return edge.middlePointIndex + 1;
            else
                return edge.points.count();
        }
        else
            return edge.points.count();
    }

    /**
     * Classes 1 through 22 index the speed table at class - 1, so class 5 reads index 4; any class
     * above 22 reads index 21, the same speed as class 22.
     */
    double getSpeedForRoutingClass(byte routingClass)
    {
        if (routingClass <= 22)
            return SbGeometry.dijkstra_SpeedsKMH[routingClass - 1];
        else
            return SbGeometry.dijkstra_SpeedsKMH[21];
    }

    /**
     * Every voice prompt in onTick checks this first.
     */
    Boolean isSoundGuidanceEnable() {
        return sbNaviApplication.featureLimits.soundGuidanceEnable();
    }

    public enum RouteReplayerSourceType {
        RouteReplayerSourceRouteSegment,
        RouteReplayerSourceTraceRecording
    }

    /**
     * onTick copies currentEdgeIndex into previousEdgeIndex before advancing, and
     * previousEdgeIndex into prePreviousEdgeIndex, so previousEdgeIndex names the edge of the
     * point reported on the current tick; -1 means nothing has been replayed yet.
     */
    int currentEdgeIndex = -1;
    int previousEdgeIndex = -1;
    int prePreviousEdgeIndex = -1;

    RouteEdge previousEdge = null;
    RouteEdge currentEdge = null;
    RouteEdge edgeOfPreviousPoint = null;
    /**
     * Set to currentEdge at the top of each route tick, before the cursor advances, so it is the
     * edge of the point being reported; getCurrentEdge returns it.
     */
    RouteEdge travelingEdge = null;
    RouteEdge previousTravelingEdge = null;

    /**
     * previousPointInEdge is the point emitted on a tick, and currentPointInEdge is the point one
     * step ahead that sets the heading and the segment length.
     */
    JMapPoint previousPointInEdge = null;
    JMapPoint currentPointInEdge = null;

    /**
     * In route mode this indexes currentEdge.points; in trace mode it indexes traceGPSPoints.
     */
    int currentPointInEdgeIndex;

    /**
     * currentPoint holds the emitted WGS position, with x as longitude and y as latitude; wgsPoint
     * is scratch input for wgs2mt; the mt points hold converted coordinates that are used for
     * vector lengths and headings.
     */
    stMapPoint currentPoint = new stMapPoint();
    stMapPoint wgsPoint = new stMapPoint();
    stMapPoint mtPrevPoint = new stMapPoint();
    stMapPoint mtCurrPoint = new stMapPoint();
    stMapPoint mtNextPoint = new stMapPoint();
    double currentCourse;
    double prevCourse;
    /**
     * Holds the delay that the next route tick both reports and schedules; each moving tick stores
     * its own pointDelay here for the tick after it.
     */
    double fireTime = 0;

    byte currentRoutingClass = 0;
    byte previousRoutingClass = 0;

    private TracePointsCollection traceGPSPoints = null;

    /**
     * A two-stage pipeline: each moving tick adds the prev values to the running totals, shifts
     * next into prev, then measures a new segment into next, so the totals lag two segments behind
     * the segment just measured.
     */
    double nextTravleTime = 0;
    double nextTravleDist = 0;
    double prevTravleTime = 0;
    double prevTravleDist = 0;

    /**
     * Fills each edge's estimatedTime and the route total used by getTimeToDestination. An edge
     * with several routing classes sums distance / speed over each class; otherwise its whole
     * distance uses the edge's class. For example, 500 m at 60 km/h (16.67 m/s) gives 30 s. The
     * total is zeroed first, so repeated calls do not accumulate.
     */
    void estimateRouteTime()
    {
        route.totalEstimatedTime = 0;
        for (RouteEdge edge : route) {

            if (edge.routingClasses.size() > 1) {
                edge.estimatedTime = 0;
                for (int roadClass : edge.routingClasses.keySet()) {
                    // routingClasses maps each class to the distance that the edge covers in that
                    // class.
                    Double distance = edge.routingClasses.get(roadClass);
                    double speed = getSpeedForRoutingClass((byte) roadClass);
                    edge.estimatedTime += distance / (speed * KMPH_TO_METERSPERSECOND);
                }
            } else {
                double speed = getSpeedForRoutingClass(edge.edge.routingClass);
                edge.estimatedTime = edge.totalDistance / (speed * KMPH_TO_METERSPERSECOND);
            }
            route.totalEstimatedTime += edge.estimatedTime;
        }
    }

    /**
     * The delay is truncated to whole milliseconds, so 0.01 s becomes 10 ms. Ticks already posted
     * are removed by pause() and stop(); onTick discards any others itself when not running.
     */
    private void performOnTickAfter(double seconds)
    {
        long millisecs = (long) (seconds * 1000);
        tickHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                self.onTick();
            }
        }, millisecs);
    }

    /**
     * Used for repeat playback: onTick calls pause() first, which clears the handler, and then
     * posts this restart, so only a later pause() or stop() can cancel it.
     */
    private void startAfter(double seconds)
    {
        long millisecs = (long) (seconds * 1000);
        tickHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                self.start();
            }
        }, millisecs);
    }

    /**
     * Advances the replay by one point. In route mode it emits the previous point with its heading
     * toward the current one, or, on the first tick of a run, stands on the first point for one
     * second; in trace mode it emits the next recorded Location. Each emitting path schedules the
     * next tick.
     */
    void onTick() {

        // Only a running replay advances.
        if (state != RouteReplayerStateTypes.RouteReplayerStateRunning)
            return;

        VoiceConfig activeConfig =  sbNaviApplication.voiceConfigs.activeConfig;
        JMapPoint beforeLastPoint;
        stMapPoint tempPoint = new stMapPoint();

        if (this.sourceType == RouteReplayerSourceType.RouteReplayerSourceRouteSegment)
        {
            // Record the edge history before the cursor moves, so that the query methods describe
            // the point reported on this tick.
            previousTravelingEdge = travelingEdge;
            travelingEdge = currentEdge;
            prePreviousEdgeIndex = previousEdgeIndex;
            previousEdgeIndex = currentEdgeIndex;

            // Both cursors are null only on the tick after the final point was emitted. The rest
            // of the tick then neither emits a location nor schedules another tick; only the
            // restart posted by startAfter continues playback.
            if (currentEdge == null && currentPointInEdge == null)
            {
                if (UserSettings.getRepeatRouteReplay()) {
                    pause();
                    startAfter(1.0);
                }
                else
                    stop();
            }

            // This holds on the tick after the standing tick: the first point has just become
            // current and nothing moving was emitted before it, so the go-straight prompt marks
            // the start of movement.
            if (previousPointInEdge == null && currentPointInEdge != null)
            {
                if (isSoundGuidanceEnable()) {
                    activeConfig = sbNaviApplication.voiceConfigs.activeConfig;
                    if (activeConfig != null) {
                        AudioPlayer.playSound(activeConfig.pathForSound(VoiceConfig.SoundConfigSound.SoundConfigSoundGoStraightAhead));
                    }
                }
            }

            // Shift the current point into the previous slot before advancing, so that the vector
            // computed below runs from the emitted point to the new current point.
            edgeOfPreviousPoint = currentEdge;
            previousPointInEdge = currentPointInEdge;
            mtPrevPoint.copyFrom(mtCurrPoint);
            previousRoutingClass = currentRoutingClass;

            if (currentEdge != null)
            {
                currentPointInEdgeIndex++;

                if (currentPointInEdgeIndex < getEndPointNumForEdge(currentEdge))
                {
                    currentPointInEdge = currentEdge.points.itemAt(currentPointInEdgeIndex);
                }
                else
                {
                    // The edge is exhausted, so the cursor moves to the next route edge or past
                    // the end.
                    previousEdge = currentEdge;
                    currentEdgeIndex++;

                    if (currentEdgeIndex < route.count())
                    {
                        currentEdge = route.itemAt(currentEdgeIndex);
                        currentPointInEdgeIndex = getStartPointNumForEdge(currentEdge);

                        // currentEdgeIndex has just been incremented from at least 0, so every
                        // edge entered here skips its start point; for edge 0, start() places the
                        // index one before the start point, so that point is replayed.
                        if (currentEdgeIndex > 0)
                            currentPointInEdgeIndex++;


                        currentPointInEdge = currentEdge.points.itemAt(currentPointInEdgeIndex);
                    }
                    else
                    {
                        // Past the last edge: the arrival prompt plays while this tick still emits
                        // the final point, and the next tick finds both cursors null.
                        currentEdge = null;
                        currentPointInEdge = null;

                        if (isSoundGuidanceEnable()) {
                            activeConfig = sbNaviApplication.voiceConfigs.activeConfig;
                            if (activeConfig != null) {
                                AudioPlayer.playSound(activeConfig.pathForSound(VoiceConfig.SoundConfigSound.SoundConfigSoundHaveReachedDestination));
                            }
                        }
                    }
                }
            }

            // Convert to mt coordinates once per tick; mtPrevPoint was copied from this value on
            // the tick before.
            if (currentPointInEdge != null)
            {
                wgsPoint.x = currentPointInEdge.point.x;
                wgsPoint.y = currentPointInEdge.point.y;
                SbGeometry.wgs2mt(wgsPoint, mtCurrPoint);
            }

            if (previousPointInEdge != null)
            {
                double vectorLength;
                // Used as the next delay only when there is no point ahead, i.e. when the final
                // point is emitted.
                double pointDelay = 0.01;

                currentPoint.x = previousPointInEdge.point.x;
                currentPoint.y = previousPointInEdge.point.y;

                if (currentPointInEdge != null) {
                    tempPoint.x = mtCurrPoint.x - mtPrevPoint.x;
                    tempPoint.y = mtCurrPoint.y - mtPrevPoint.y;

                    // The class comes from the edge of the point ahead, and it drives the
                    // accelerated tick delay below.
                    currentRoutingClass = currentEdge.edge.routingClass;
                    double currentLinearAngle = SbGeometry.geomVec2Angle(tempPoint);
                    // The angle is in radians; 450 minus it in degrees is folded into 0..360
                    // below. For example, an angle of 0 gives 450, which becomes 90.
                    currentCourse = 450 - (currentLinearAngle * 180 / Math.PI);

                    while (currentCourse < 0.0) {
                        currentCourse = currentCourse + 360.0;
                    }

                    while (currentCourse > 360.0) {
                        currentCourse = currentCourse - 360.0;
                    }

                    double courseChange = currentCourse - prevCourse; // -180.0..180

                    while (courseChange < -180.0)
                        courseChange += 360.0;

                    while (courseChange > 180.0)
                        courseChange -= 360.0;


                    // Only the emitted point's announcement distance triggers a prompt, and the
                    // turn is read from the last point of travelingEdge.
                    if (previousPointInEdge.announcementDistance == JMapPoint.AssistanceAnnouncementDistance.AssistanceAnnouncementDistance100m ||
                            previousPointInEdge.announcementDistance == JMapPoint.AssistanceAnnouncementDistance.AssistanceAnnouncementDistanceLessThan100m) {

                        beforeLastPoint = travelingEdge.points.itemAt(travelingEdge.points.count() - 1);

                        // Unknown means "no prompt"; straight directions and straight intensities
                        // leave it unchanged.
                        VoiceConfig.SoundConfigSound turnSound = VoiceConfig.SoundConfigSound.SoundConfigSoundUnknown;

                        switch (beforeLastPoint.turnDirection) {
                            case RoadTurnDirectionLeft:
                                switch (beforeLastPoint.turnIntensity) {
                                    case RoadTurnIntensitySoft:
                                        turnSound = VoiceConfig.SoundConfigSound.SoundConfigSoundTurnSlightlyLeft;
                                        break;
                                    case RoadTurnIntensityNormal:
                                        turnSound = VoiceConfig.SoundConfigSound.SoundConfigSoundTurnLeft;
                                        break;
                                    case RoadTurnIntensityHard:
                                        turnSound = VoiceConfig.SoundConfigSound.SoundConfigSoundTurnSharplyLeft;
                                        break;
                                    case RoadTurnIntensityStraight:
                                    default:
                                        break;
                                }
                                break;
                            case RoadTurnDirectionRight:
                                switch (beforeLastPoint.turnIntensity) {
                                    case RoadTurnIntensitySoft:
                                        turnSound = VoiceConfig.SoundConfigSound.SoundConfigSoundTurnSlightlyRight;
                                        break;
                                    case RoadTurnIntensityNormal:
                                        turnSound = VoiceConfig.SoundConfigSound.SoundConfigSoundTurnRight;
                                        break;
                                    case RoadTurnIntensityHard:
                                        turnSound = VoiceConfig.SoundConfigSound.SoundConfigSoundTurnSharplyRight;
                                        break;
                                    case RoadTurnIntensityStraight:
                                    default:
                                        break;
                                }
                                break;
                            case RoadTurnDirectionStraight:
                            default:
                                break;
                        }

                        if (turnSound != VoiceConfig.SoundConfigSound.SoundConfigSoundUnknown) {
                            if (isSoundGuidanceEnable()) {
                                // Under 100 m the bare turn sound plays. At 100 m the queue is
                                // emptied and then filled with "after", "100", "meters" and the
                                // turn, so that no older queued prompt plays first.
                                if (previousPointInEdge.announcementDistance == JMapPoint.AssistanceAnnouncementDistance.AssistanceAnnouncementDistanceLessThan100m) {
                                    activeConfig = sbNaviApplication.voiceConfigs.activeConfig;
                                    if (activeConfig != null) {
                                        AudioPlayer.playSound(activeConfig.pathForSound(turnSound));
                                    }
                                } else {
                                    activeConfig = sbNaviApplication.voiceConfigs.activeConfig;
                                    if (activeConfig != null) {
                                        AudioPlayer.emptyQueue();
                                        AudioPlayer.addToQueue(activeConfig.pathForSound(VoiceConfig.SoundConfigSound.SoundConfigSoundAfter));
                                        AudioPlayer.addToQueue(activeConfig.pathForSound(VoiceConfig.SoundConfigSound.SoundConfigSound100));
                                        AudioPlayer.addToQueue(activeConfig.pathForSound(VoiceConfig.SoundConfigSound.SoundConfigSoundMeters));
                                        AudioPlayer.addToQueue(activeConfig.pathForSound(turnSound));
                                        AudioPlayer.playQueue();
                                    }

                                }
                            }
                        }
                    }

                    // Dividing this length by a speed in m/s below treats mt units as metres.
                    vectorLength = Math.sqrt(tempPoint.x * tempPoint.x + tempPoint.y * tempPoint.y);

                    double speedUpFactor = UserSettings.getSimulationSpeedUpFactor();

                    // A class of 0 or less means that no class has been recorded yet, e.g. on the
                    // first moving tick after construction, so the current class is used to keep
                    // the table lookup at a valid class.
                    if (previousRoutingClass <= 0)
                        previousRoutingClass = currentRoutingClass;

                    // The reported speed is the unaccelerated speed of the previous point's class.
                    simulationSpeed = getSpeedForRoutingClass(previousRoutingClass);

                    double triggerTime;
                    double baseSpeed = getSpeedForRoutingClass(currentRoutingClass);
                    // The speed-up setting is an exponent of two. For example, a 100 m segment at
                    // 50 km/h with factor 1 runs at 100 km/h (27.78 m/s), giving a trigger time of
                    // 3.6 s; with factor 0 the trigger time is 7.2 s.
                    double speedFactor = Math.pow(2.0, speedUpFactor);
                    double acceleratedSpeed = baseSpeed * speedFactor;
                    double metersSecondSpeed = acceleratedSpeed * KMPH_TO_METERSPERSECOND;

                    triggerTime = vectorLength / metersSecondSpeed;

                    distanceTraveledSoFar += prevTravleDist;
                    timeTraveledSoFar += prevTravleTime;

                    prevTravleDist = nextTravleDist;
                    prevTravleTime = nextTravleTime;

                    nextTravleDist = vectorLength;
                    // Travel time uses the unaccelerated simulationSpeed, so the totals track
                    // real-world time rather than replay time.
                    metersSecondSpeed = simulationSpeed * KMPH_TO_METERSPERSECOND;
                    nextTravleTime = vectorLength / metersSecondSpeed;
                    pointDelay = triggerTime;
                }

                currentLocation = new Location("GPS");
                currentLocation.setLongitude(currentPoint.x);
                currentLocation.setLatitude(currentPoint.y);
                currentLocation.setAltitude(0.0);
                currentLocation.setAccuracy(0.0F);
                // The bearing points from the emitted point toward the point ahead, and the speed
                // converts km/h to m/s.
                currentLocation.setBearing((float) currentCourse);
                currentLocation.setSpeed((float) (simulationSpeed * KMPH_TO_METERSPERSECOND));
                Date timeNow = new Date();
                currentLocation.setTime(timeNow.getTime());
                currentLocation.setAccuracy(10.0F);

                if (delegate != null)
                    delegate.routeReplayerLocationUpate(this, currentLocation, fireTime);
                // This tick waits for the delay computed on the previous tick. For example, the
                // tick that emits P1 waits the trigger time of segment P0 to P1 before the tick
                // that emits P2.
                performOnTickAfter(fireTime);
                fireTime = pointDelay;
                prevCourse = currentCourse;
            } else if (currentPointInEdge != null)
            {
                // Standing tick at the start of a run: the heading is taken toward the following
                // point, the location is emitted with speed 0, and movement starts one second
                // later.
                JMapPoint nextPointInEdge = currentEdge.points.itemAt(currentPointInEdgeIndex + 1);
                wgsPoint.x = nextPointInEdge.point.x;
                wgsPoint.y = nextPointInEdge.point.y;
                SbGeometry.wgs2mt(wgsPoint, mtNextPoint);
                tempPoint.x = mtNextPoint.x - mtCurrPoint.x;
                tempPoint.y = mtNextPoint.y - mtCurrPoint.y;

                double currentLinearAngle = SbGeometry.geomVec2Angle(tempPoint);
                currentCourse = 450 - (currentLinearAngle * 180 / Math.PI);

                while (currentCourse < 0.0)
                    currentCourse = currentCourse + 360.0;

                while (currentCourse > 360.0)
                    currentCourse = currentCourse - 360.0;

                currentPoint.x = currentPointInEdge.point.x;
                currentPoint.y = currentPointInEdge.point.y;

                fireTime = 1.0;

                currentLocation = new Location("GPS");
                currentLocation.setLongitude(currentPoint.x);
                currentLocation.setLatitude(currentPoint.y);
                currentLocation.setAltitude(0.0);
                currentLocation.setAccuracy(0.0F);
                currentLocation.setBearing((float) currentCourse);
                currentLocation.setSpeed(0.0F);
                Date timeNow = new Date();
                currentLocation.setTime(timeNow.getTime());
                currentLocation.setAccuracy(10.0F);

                if (delegate != null)
                    delegate.routeReplayerLocationUpate(this, currentLocation, fireTime);
                performOnTickAfter(fireTime);
                prevCourse = currentCourse;
            }
        } else if (this.sourceType == RouteReplayerSourceType.RouteReplayerSourceTraceRecording)
        {
            // start() sets the index to -1, so the first trace tick reads point 0.
            currentPointInEdgeIndex++;

            if (traceGPSPoints != null && currentPointInEdgeIndex < traceGPSPoints.count())
            {
                TracePoint previousPoint = null;

                if (currentPointInEdgeIndex > 0)
                    previousPoint = traceGPSPoints.itemAt(currentPointInEdgeIndex - 1);

                TracePoint currentPoint = traceGPSPoints.itemAt(currentPointInEdgeIndex);

                // The recorded Location object itself is reported, and the progress totals come
                // straight from the trace point.
                currentLocation = currentPoint.loc;
                distanceTraveledSoFar = currentPoint.distanceFromStart;
                timeTraveledSoFar = currentPoint.timeFromStart;

                double period = 1.0;

                if (previousPoint != null && currentPoint != null)
                {
                    // Timestamps are in milliseconds, so the gap becomes seconds; any gap under
                    // 0.1 s, including zero or negative, falls back to 1 s. For example, a 2500 ms
                    // gap gives 2.5 s, and with speed-up factor 2 the tick fires after 0.625 s.
                    period = (currentPoint.loc.getTime() - previousPoint.loc.getTime()) / 1000.0;

                    if (period < 0.1)
                        period = 1.0;
                }

                double speedUpFactor = UserSettings.getSimulationSpeedUpFactor();
                fireTime = period / Math.pow(2.0, speedUpFactor);

                double speed = currentLocation.getSpeed();
                // Location speed is in m/s and is converted to km/h; 10 m/s becomes 36 km/h.
                simulationSpeed = speed / KMPH_TO_METERSPERSECOND;

                simulationAltitude = currentLocation.getAltitude();

                if (delegate != null)
                    delegate.routeReplayerLocationUpate(this, currentLocation, fireTime);

                performOnTickAfter(fireTime);
            }
            else
            {
                // Reached past the last recorded point, or when no trace points are loaded.
                if (UserSettings.getRepeatRouteReplay()) {
                    pause();
                    startAfter(1.0);
                }
                else
                    stop();
            }
        }
    }


    /**
     * Idle after construction or stop(), Running after start() or resume(), and Paused after
     * pause(); onTick advances only while Running.
     */
    public enum RouteReplayerStateTypes {
        RouteReplayerStateIdle,
        RouteReplayerStateRunning,
        RouteReplayerStatePaused
    }

    public enum RouteReplayerEventTypes {
        RouteReplayerEventStarted,
        RouteReplayerEventStopped,
        RouteReplayerEventPaused,
        RouteReplayerEventLocationUpdate
    }

    /**
     * Handler() with no arguments binds to the constructing thread's Looper, so the ticks run on
     * that thread and the object must be built on a thread that has one.
     */
    private final Handler tickHandler = new Handler();
    public RouteReplayerDelegate delegate = null;
    /**
     * The trace is read only in trace mode and the route only in route mode; the matching one must
     * be set before start().
     */
    public EvledexRecorderRoute trace = null;
    public RouteSegment route = null;
    public RouteReplayerStateTypes state;
    public Location currentLocation;
    /**
     * In km/h; the constructor's 120 is reported until the first moving or trace tick replaces it.
     */
    public double simulationSpeed;
    public double simulationAltitude;
    public RouteReplayerSourceType sourceType;
    public double distanceTraveledSoFar = 0;
    public double timeTraveledSoFar = 0;
    /**
     * Set only by start() in trace mode, from the loaded points.
     */
    public Date startTime = null;
    public Date arrivalTime = null;


    public RouteReplayer()
    {
        self = this;
        state = RouteReplayerStateTypes.RouteReplayerStateIdle;
        currentLocation = null;
        simulationSpeed = 120.0;
        sourceType = RouteReplayerSourceType.RouteReplayerSourceRouteSegment;
    }

    /**
     * Resets the cursors for the current source type and schedules the first tick after 10 ms.
     * Route mode reads route.itemAt(0), so it needs a route with at least one edge. Ticks that are
     * already posted are not cleared here.
     */
    public void start()
    {
        simulationAltitude = 0.0;

        if (sourceType == RouteReplayerSourceType.RouteReplayerSourceRouteSegment)
        {
            estimateRouteTime();
            nextTravleDist = 0;
            nextTravleTime = 0;
            prevTravleDist = 0;
            prevTravleTime = 0;
            distanceTraveledSoFar = 0;
            timeTraveledSoFar = 0;
            previousEdge = null;
            previousEdgeIndex = -1;
            prePreviousEdgeIndex = -1;
            travelingEdge = null;
            previousTravelingEdge = null;
            currentEdgeIndex = 0;
            currentEdge = route.itemAt(0);
            currentPointInEdge = null;

            // One before the start point, so the first tick's increment lands on it; e.g. a start
            // point of 3 gives 2, and the first tick reads 3.
            currentPointInEdgeIndex = getStartPointNumForEdge(currentEdge) - 1;
        } else if (sourceType == RouteReplayerSourceType.RouteReplayerSourceTraceRecording)
        {
            traceGPSPoints = trace.getGPSPoints();
            startTime = traceGPSPoints.startTime;
            arrivalTime = traceGPSPoints.arrivalTime;
            currentPointInEdgeIndex = -1;
            distanceTraveledSoFar = 0;
            timeTraveledSoFar = 0;
        }

        state = RouteReplayerStateTypes.RouteReplayerStateRunning;

        if (delegate != null)
            delegate.routeReplayerChangedState(this, state);

        performOnTickAfter(0.01);
    }
    public void stop()
    {
        // Passing null removes every pending Runnable on this handler, including a pending restart
        // from startAfter.
        tickHandler.removeCallbacksAndMessages(null);
        if (sourceType == RouteReplayerSourceType.RouteReplayerSourceRouteSegment)
        {
            currentEdgeIndex = -1;
            currentPointInEdgeIndex = -1;
            currentEdge = null;
            currentPointInEdge = null;
        } else if (sourceType == RouteReplayerSourceType.RouteReplayerSourceTraceRecording)
        {
            traceGPSPoints = null;
        }

        state = RouteReplayerStateTypes.RouteReplayerStateIdle;
        if (delegate != null)
            delegate.routeReplayerChangedState(this, state);
    }

    public void pause()
    {
        tickHandler.removeCallbacksAndMessages(null);
        state = RouteReplayerStateTypes.RouteReplayerStatePaused;
        if (delegate != null)
            delegate.routeReplayerChangedState(this, state);
    }

    /**
     * The cursors are left as pause() set them, so the next tick continues from the same point;
     * the state before the call is not checked.
     */
    public void resume()
    {
        state = RouteReplayerStateTypes.RouteReplayerStateRunning;
        if (delegate != null)
            delegate.routeReplayerChangedState(this, state);
        performOnTickAfter(0.01);
    }

    public RouteEdge getCurrentEdge()
    {
        return travelingEdge;
    }

    /**
     * previousEdgeIndex is the edge of the reported point, so the following index is upcoming.
     * Before the first tick it is -1, which gives edge 0; on the last edge the result is null.
     */
    public RouteEdge getUpcomingEdge()
    {
        if (previousEdgeIndex < route.count() - 1)
            return route.itemAt(previousEdgeIndex + 1);
        else
            return null;
    }

    public JMapPoint getCurrentPointInEdge()
    {
        return currentPointInEdge;
    }

    public int getCurrentPointInEdgeIndex()
    {
        return currentPointInEdgeIndex;
    }

    /**
     * Seeks within a trace only, and route mode ignores the call. The index is clamped into the
     * loaded range, e.g. 80 becomes 49 when there are 50 points and -5 becomes 0. The location is
     * reported at once, and the next onTick increments from here, so playback resumes at the
     * following point. The trace points must already be loaded by start().
     */
    public void setCurrentPointInEdgeIndex(int newIndex)
    {
        switch (sourceType)
        {
            case RouteReplayerSourceTraceRecording:
                newIndex = Math.max(0, Math.min(traceGPSPoints.count() - 1, newIndex));
                currentPointInEdgeIndex = newIndex;

                TracePoint tracePoint = traceGPSPoints.itemAt(newIndex);
                currentLocation = tracePoint.loc;

                fireTime = 1.0;

                double speed = currentLocation.getSpeed();
                simulationSpeed = speed / KMPH_TO_METERSPERSECOND;

                simulationAltitude = currentLocation.getAltitude();

                distanceTraveledSoFar = tracePoint.distanceFromStart;
                timeTraveledSoFar = tracePoint.timeFromStart;

                if (delegate != null)
                    delegate.routeReplayerLocationUpate(this, currentLocation, fireTime);

                break;
            case RouteReplayerSourceRouteSegment:
            default:
                break;
        }
    }

    /**
     * In route mode this uses the lagging running total from onTick; in trace mode it uses the
     * current point's distanceFromStart. Any other source returns 0.
     */
    public double getDistanceToDestination()
    {
        double distanceToDestination = 0;

        if (sourceType == RouteReplayerSourceType.RouteReplayerSourceRouteSegment)
        {
            distanceToDestination = this.route.totalDistance - this.distanceTraveledSoFar;
        } else if (sourceType == RouteReplayerSourceType.RouteReplayerSourceTraceRecording)
        {
            distanceToDestination = this.traceGPSPoints.totalDistance - this.distanceTraveledSoFar;
        }

        return distanceToDestination;
    }

    /**
     * Route time comes from estimateRouteTime() minus the running total; trace time comes from the
     * recorded totals.
     */
    public double getTimeToDestination()
    {
        double timeToDestination = 0;

        if (sourceType == RouteReplayerSourceType.RouteReplayerSourceRouteSegment)
        {
            timeToDestination = this.route.totalEstimatedTime - this.timeTraveledSoFar;
        } else if (sourceType == RouteReplayerSourceType.RouteReplayerSourceTraceRecording)
        {
            timeToDestination = this.traceGPSPoints.totalTime - this.timeTraveledSoFar;
        }

        return timeToDestination;
    }

    public TracePointsCollection getTracePoints()
    {
        return traceGPSPoints;
    }

    /**
     * Returns null outside the loaded range, e.g. at index -1 before the first trace tick.
     */
    public Location getCurrentTracePoint()
    {
        if (currentPointInEdgeIndex >= 0 && currentPointInEdgeIndex < traceGPSPoints.count()) {
            TracePoint currentPoint = traceGPSPoints.itemAt(currentPointInEdgeIndex);
            return currentPoint.loc;
        } else
            return null;
    }

    public String getDebugInfo()
    {
        String debugInfo;

        if (sourceType == RouteReplayerSourceType.RouteReplayerSourceRouteSegment)
        {
            // Route mode reports only the edge and point cursors, e.g. "edgeIdx: 2 - pointIdx: 5".
            debugInfo = String.format("edgeIdx: %d - pointIdx: %d", currentEdgeIndex, currentPointInEdgeIndex);
        } else
        {
            TracePoint tracePoint = traceGPSPoints.itemAt(currentPointInEdgeIndex);
            Location currentPoint = tracePoint.loc;

            debugInfo = String.format("#%d, lat=%.8f, lon=%.8f\ntrace: %s", currentPointInEdgeIndex, currentPoint.getLatitude(), currentPoint.getLongitude(), "");
        }

        return debugInfo;
    }

    /**
     * Returns an empty string in route mode; other modes format the given trace point with eight
     * decimals of latitude and longitude.
     */
    public String getDebugInfoForPoint(int index)
    {
        String debugInfo = "";

        if (sourceType != RouteReplayerSourceType.RouteReplayerSourceRouteSegment)
        {
            TracePoint tracePoint = traceGPSPoints.itemAt(index);
            Location currentPoint = tracePoint.loc;

            debugInfo = String.format("#%d, lat=%.8f, lon=%.8f\ntrace: %s", index, currentPoint.getLatitude(), currentPoint.getLongitude(), "");
        }

        return debugInfo;
    }
}
