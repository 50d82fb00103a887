/*
 * Holds an ordered list of RouteEdge objects forming one route leg, with the leg's end node ids,
 * total distance and estimated time. addEdgeForNodes appends an edge per node pair, folding it
 * into the previous edge when both share a label id and their ends meet, and keeps totalDistance
 * as a running sum. doPrecalculations runs after the list is built: it fills each point's metric
 * position, heading, turn angle and turn class, recomputes edge and leg distances from point
 * geometry, estimates travel time from road-class speeds and any traffic data in
 * sbNaviApplication.routingSegmentInfos, and inserts an announcement point 100 m before the end of
 * long edges.
 */
package net.evledex.ultinavi.datamodels;

import java.util.ArrayList;

import net.evledex.sb4r.models.RoutingSegmentInfo;
import net.evledex.ultinavi.classes.SbGeometry;

public class RouteSegment extends ArrayList<RouteEdge>
{
    private static final String TAG = "RouteCalculations";
    private static final boolean enableDebugLog = false;
    /**
     * Seconds added to each merged edge whose routing class is at least
     * MINIMUM_ROAD_CLASS_FOR_FUDGING.
     */
    private static final int FUDGE_FACTOR = 4;
    private static final int MINIMUM_ROAD_CLASS_FOR_FUDGING = 5;

    private static final long serialVersionUID = 6105552418834112990L;

    int        fromNodeID;
    int        toNodeID;

    public Boolean  hasSb4RData = false;
    public double   totalDistance;
    public double   totalEstimatedTime;
    Boolean  destinationWasFound;;

    public double getTotalDistance()
    {
        return totalDistance;
    }
    public void setTotalDistance(double totalDistance)
    {
        this.totalDistance = totalDistance;
    }

    public double getTotalEstimatedTime()
    {
        return totalEstimatedTime;
    }
    public void setTotalEstimatedTime(double totalEstimatedTime)
    {
        this.totalEstimatedTime = totalEstimatedTime;
    }

    public int getFromNodeID()
    {
        return fromNodeID;
    }
    public void setFromNodeID(int fromNodeID)
    {
        this.fromNodeID = fromNodeID;
    }

    public int getToNodeID()
    {
        return toNodeID;
    }
    public void setToNodeID(int toNodeID)
    {
        this.toNodeID = toNodeID;
    }

    public Boolean getDestinationWasFound()
    {
        return destinationWasFound;
    }

    public void setDestinationWasFound(Boolean destinationWasFound)
    {
        this.destinationWasFound = destinationWasFound;
    }

    public
    RouteSegment()
    {
        this.totalDistance      = 0;
        this.totalEstimatedTime = 0;
        this.destinationWasFound = false;
        empty();
    }

    public
    void empty()
    {
        // Resets node ids to -1, drops all edges and zeroes both totals; hasSb4RData and
        // destinationWasFound keep their values.
        this.fromNodeID = -1;
        this.toNodeID   = -1;
        clear();
        totalDistance      = 0;
        totalEstimatedTime = 0;
    }

    public int count()
    {
        return size();
    }

    public RouteEdge itemAt(int value)
    {
        return this.get(value);
    }

    /**
     * Creates the edge for the node pair and returns either it or, after a merge, the previous
     * edge it was folded into.
     */
    public RouteEdge addEdgeForNodes(int theFromNodeID, int theToNodeID) {
        RouteEdge newEdge = new RouteEdge(this, theFromNodeID, theToNodeID);

        if (this.count() == 0) {
            this.add(newEdge);
        } else {
            RouteEdge prevEdge = this.itemAt(this.count() - 1);

            // A merge needs a real label id shared by both edges and the previous edge's last
            // point within 0.1 of the new edge's first point in their stored coordinates (squared
            // distance below 0.01).
            if (prevEdge.labelId >= 0 && prevEdge.labelId == newEdge.labelId) // Fusione strade

            {
                double x1 = prevEdge.points.itemAt(prevEdge.points.count()-1).point.x;
                double y1 = prevEdge.points.itemAt(prevEdge.points.count()-1).point.y;
                double x2 = newEdge.points.itemAt(0).point.x;
                double y2 = newEdge.points.itemAt(0).point.y;

                if ((x1-x2)*(x1-x2)+(y1-y2)*(y1-y2) < 0.01)
                {
                    // The previous edge's length is removed here and its merged length added back
                    // at the end: with a total of 500 including a 200 m previous edge and an 80 m
                    // new edge, 500-200=300, the previous edge grows to 280 and the total ends at
                    // 580.
                    this.totalDistance -= prevEdge.totalDistance;

                    prevEdge.totalDistance += newEdge.totalDistance;
                    // Starts at index 1 because the new edge's first point repeats the junction
                    // already ending the previous edge.
                    for (int i = 1; i < newEdge.points.count() ; i++)
                    {
                        stMapPoint pt = newEdge.points.itemAt(i).point;
                        prevEdge.points.addMapPoint(pt);
                    }

                    // Only the first merge records the original id; later merges only move
                    // lastMergedEdgeID.
                    if (prevEdge.firstMergedEdgeID < 0)
                    {
                        prevEdge.firstMergedEdgeID = prevEdge.getEdgeID();
                    }

                    prevEdge.lastMergedEdgeID = newEdge.getEdgeID();

                    // Appends the new edge's record to prevEdge.mergedEdgeIDs so travel time
                    // covers it; the new edge object and its own routingClasses are then dropped.
                    prevEdge.setEdgeID(newEdge.getEdgeID(), newEdge.getEdgeWayID(), newEdge.getRoutingClass(), newEdge.totalDistance);

                    Integer key = (int)(newEdge.edge.routingClass);

                    //--- sum the new totalDistance to the existing value of the secifics road class
                    double tmpr = prevEdge.routingClasses.get(key) == null ? 0 : prevEdge.routingClasses.get(key);
                    tmpr += newEdge.totalDistance;
                    prevEdge.routingClasses.put(key, tmpr);

                    newEdge = prevEdge;

                } else {
                    this.add(newEdge);
                }
            } else {
                this.add(newEdge);
            }
        }

        // Adds the returned edge's length, which after a merge is the combined length.
        this.totalDistance += newEdge.totalDistance;

        return newEdge;
    }

    /**
     * Four passes over all edges, each needing what the earlier ones set: metric points and
     * headings before turn angles, turn angles before turn classes; the last pass replaces
     * totalDistance and totalEstimatedTime.
     */
    public void doPrecalculations(int legIndex)
    {
        //-- degree
        double degAngle = 0;

        //-- points indexes
        int ds = 0;

        //-- points
        stMapPoint tmpStMapPoint;
        stMapPoint lastStMapPoint;
        stMapPoint pointA;
        JMapPoint tmpJMapPoint;
        JMapPoint lastJMapPoint;

        tmpStMapPoint = new stMapPoint();
        lastStMapPoint = new stMapPoint();
        pointA = new stMapPoint();

        for (int i = 0 ; i < this.count(); i++)
        {
            RouteEdge currentEdge = itemAt(i);
            lastJMapPoint = null;
            for (ds = 0 ;  ds < currentEdge.points.count() ; ds++)
            {
                tmpJMapPoint = currentEdge.points.itemAt(ds);

                tmpStMapPoint.x = tmpJMapPoint.point.x;
                tmpStMapPoint.y = tmpJMapPoint.point.y;
                // wgs2mt writes into lastStMapPoint, which is reused for every point, so a new
                // stMapPoint is built from it for each point.
                SbGeometry.wgs2mt( tmpStMapPoint, lastStMapPoint);
                tmpJMapPoint.mtPoint = new stMapPoint(lastStMapPoint);

                //--- depends from the angle formed between nord axes (roteated -90°) and the point A
                if(lastJMapPoint != null)
                {
                    // Heading of the segment from the previous point: the vector angle in radians
                    // becomes degrees via 450 - deg, folded into 0..360, so 0 rad gives 450, then
                    // 90, and π/2 gives 360, which stays. Both ends get it, so each point but the
                    // last keeps the heading of the segment leaving it; lastJMapPoint is reset per
                    // edge, so headings never span two edges.
                    pointA.x = tmpJMapPoint.mtPoint.x - lastJMapPoint.mtPoint.x;
                    pointA.y = tmpJMapPoint.mtPoint.y - lastJMapPoint.mtPoint.y;
                    double _AAngle = SbGeometry.geomVec2Angle (pointA);

                    degAngle = 450.0 - _AAngle * 180.0 / Math.PI;

                    while (degAngle < 0) degAngle += 360.0;
                    while (degAngle > 360) degAngle -= 360.0;

                    lastJMapPoint.heading = degAngle;
                    tmpJMapPoint.heading = lastJMapPoint.heading;
                }
                //-------------

                lastJMapPoint = tmpJMapPoint;
            }
        }

        //--- turn angle between consecutive headings, across edge boundaries
        lastJMapPoint = null;
        // lastJMapPoint is not reset between edges here, so the turn from one edge into the next
        // is also measured.
        for (int i = 0 ; i < this.count(); i++)
        {
            RouteEdge currentEdge = itemAt(i);
            for (ds = 0 ;  ds < currentEdge.points.count() ; ds++)
            {
                tmpJMapPoint = currentEdge.points.itemAt(ds);

                if (lastJMapPoint != null)
                {
                    // Difference folded into -180..180: from 350 to 10 the raw -340 becomes +20, a
                    // right turn by the sign rule below.
                    double deltaAngle = tmpJMapPoint.heading - lastJMapPoint.heading;

                    while (deltaAngle < -180.0) deltaAngle += 360.0;
                    while (deltaAngle > 180.0) deltaAngle -= 360.0;

                    //--- on the first point of an edge the turn belongs to the last point of the previous edge
                    if (ds == 0)
                        lastJMapPoint.turnAngle = deltaAngle;
                    else
                        tmpJMapPoint.turnAngle = deltaAngle;
                }

                lastJMapPoint = tmpJMapPoint;
            }
        }

        //--- turn intensity and direction from the turn angle
        for (int i = 0 ; i < this.count(); i++)
        {
            RouteEdge currentEdge = itemAt(i);
            for (ds = 0 ;  ds < currentEdge.points.count() ; ds++)
            {
                tmpJMapPoint = currentEdge.points.itemAt(ds);
                double absAngle = Math.abs(tmpJMapPoint.turnAngle);

                // The absolute angle is checked against the thresholds from the softest up; the
                // first one it stays under sets the intensity.
                if (absAngle < JMapPoint.RoadTurnIntensityThreshold.RoadTurnThresholdSoft.toInt())
                    tmpJMapPoint.turnIntensity = JMapPoint.RoadTurnIntensity.RoadTurnIntensityStraight;
                else if (absAngle < JMapPoint.RoadTurnIntensityThreshold.RoadTurnThresholdNormal.toInt())
                    tmpJMapPoint.turnIntensity = JMapPoint.RoadTurnIntensity.RoadTurnIntensitySoft;
                else if (absAngle < JMapPoint.RoadTurnIntensityThreshold.RoadTurnThresholdHard.toInt())
                    tmpJMapPoint.turnIntensity = JMapPoint.RoadTurnIntensity.RoadTurnIntensityNormal;
                else
                    tmpJMapPoint.turnIntensity = JMapPoint.RoadTurnIntensity.RoadTurnIntensityHard;

                // Below the soft threshold the point is straight whatever its sign; past it a
                // negative angle is a left turn and a positive one a right turn.
                if (absAngle < JMapPoint.RoadTurnIntensityThreshold.RoadTurnThresholdSoft.toInt())
                    tmpJMapPoint.turnDirection = JMapPoint.RoadTurnDirection.RoadTurnDirectionStraight;
                else if (tmpJMapPoint.turnAngle < 0.0)
                    tmpJMapPoint.turnDirection = JMapPoint.RoadTurnDirection.RoadTurnDirectionLeft;
                else
                    tmpJMapPoint.turnDirection = JMapPoint.RoadTurnDirection.RoadTurnDirectionRight;
            }
        }

        //--- Calcolo totalStep
        this.totalDistance = 0;
        this.totalEstimatedTime = 0;

        // Per edge, distanceFromStart is the running sum of mapDistance between consecutive WGS
        // points and distanceToEnd is the edge total minus it: gaps of 30 m and 50 m give 0, 30,
        // 80 from the start and 80, 50, 0 to the end.
        double totalStep = 0;
        double afterDistance = 0;
        double beforeDistance = 0;
        double routeEdgeDistance = 0;

        int routeEdgeCount = count();
        for (int i = 0 ; i < routeEdgeCount; i++)
        {
            RouteEdge currentEdge = itemAt(i);

            totalStep = 0.0;
            lastJMapPoint = null;

            int currentEdgePointsCount = currentEdge.points.count();

            for (ds = 0 ;  ds < currentEdgePointsCount ; ds++)
            {
                JMapPoint mapPoint  = currentEdge.points.itemAt(ds);

                if (lastJMapPoint != null)
                {
                    //--- calculate distance from meters
                    afterDistance  = SbGeometry.mapDistance(mapPoint.point, lastJMapPoint.point);               //m

                    totalStep = totalStep + afterDistance;

                    mapPoint.distanceFromStart = totalStep;
                }
                else
                {
                    mapPoint.distanceFromStart = 0.0;
                }

                lastJMapPoint  = mapPoint;
            }

            // Replaces the natively read length with the geometric one.
            currentEdge.totalDistance = totalStep;

            for(ds = 0 ; ds < currentEdge.points.count() ; ds++)
            {
                JMapPoint tmpPoint = currentEdge.points.itemAt(ds);
                tmpPoint.distanceToEnd = currentEdge.totalDistance - tmpPoint.distanceFromStart;
            }

            // With a middle point only one part counts: start to middle point when
            // middlePointToEnd, middle point to end otherwise; point distances still cover the
            // whole edge.
            if (currentEdge.hasMiddlePoint)
            {
                if (currentEdge.middlePointToEnd)
                {
                    currentEdge.totalDistance = currentEdge.points.itemAt(currentEdge.middlePointIndex).distanceFromStart;
                }
                else
                {
                    currentEdge.totalDistance = currentEdge.points.itemAt(currentEdge.middlePointIndex).distanceToEnd;
                }
            }

            this.totalDistance += currentEdge.totalDistance;

            currentEdge.estimatedTime = 0.0;


            // Time is summed per merged record from its natively read Distance, not from the
            // recomputed geometric length.
            for (RouteEdge.MergedEdgeInfo mergedEdge: currentEdge.mergedEdgeIDs)
            {
                double estimatedSpeed = 1.0;

                // Classes below 23 take their speed from dijkstra_SpeedsKMH at index class-1;
                // others keep 1.0 km/h.
                if (mergedEdge.RoutingClass < 23)
                {
                    estimatedSpeed = SbGeometry.dijkstra_SpeedsKMH[mergedEdge.RoutingClass - 1];
                }

                double distance = mergedEdge.Distance;

                // Traffic data is looked up by edge id; a negative way id selects the
                // reverse-direction fields, and only a load index of 0 or more scales the class
                // speed by RoutingSegmentInfo.speedFactor.
                if (   sbNaviApplication.routingSegmentInfos.size() > 0
                    && sbNaviApplication.routingSegmentInfos.containsKey(mergedEdge.EdgeID))
                {
                    // We have found traffic data
                    RoutingSegmentInfo segmentInfo = sbNaviApplication.routingSegmentInfos.get(mergedEdge.EdgeID);
                    double averageSpeed = (mergedEdge.EdgeWayID < 0) ? segmentInfo.ReverseAverageSpeed : segmentInfo.AverageSpeed;
                    int trafficLoadIndex = (mergedEdge.EdgeWayID < 0) ? segmentInfo.ReverseTrafficLoadIndex : segmentInfo.TrafficLoadIndex;

                    if (trafficLoadIndex >= 0)
                    {
                        // Use traffic data to determine speed
                        double estimatedSpeedFactor = RoutingSegmentInfo.speedFactor(trafficLoadIndex);
                        estimatedSpeed = estimatedSpeed * estimatedSpeedFactor;
                    }
                }


                // converter SpeedKMH to meters per secondo
                double edgeTime = distance  / (estimatedSpeed * RouteEdge.KMPH_TO_METERSPERSECOND);

                // Metres over m/s gives seconds: 500 m at 50 km/h is 500 / 13.89 ≈ 36 s, which
                // becomes 40 s for class 5 and above.
                if (mergedEdge.RoutingClass >= MINIMUM_ROAD_CLASS_FOR_FUDGING)
                    edgeTime += FUDGE_FACTOR;

                currentEdge.estimatedTime += edgeTime;
            }

            this.totalEstimatedTime += currentEdge.estimatedTime;


            // Edges under 100 m but longer than 5 m mark their second point with the under-100 m
            // announcement; edges of 5 m or less get no mark.
            if(currentEdge.totalDistance < 100.0)
            {
                if (currentEdge.totalDistance > 5.0) {
                    currentEdge.points.itemAt(1).announcementDistance = JMapPoint.AssistanceAnnouncementDistance.AssistanceAnnouncementDistanceLessThan100m;
                }
            } else {

                Boolean foundPoint = false;
                // Finds the first pair whose distances to the end straddle 100 m and inserts an
                // interpolated point between them; foundPoint ends the loop right after the
                // insert, so the shifted indices are not walked.
                for(int t = 1 ; t < currentEdge.points.count() && !foundPoint ; t++)
                {
                    JMapPoint mapPoint  = currentEdge.points.itemAt(t-1);
                    JMapPoint mapPoint2 = currentEdge.points.itemAt(t);

                    if (    (mapPoint.distanceToEnd  >= 100.0)
                        &&  (mapPoint2.distanceToEnd <= 100.0))
                    {
                        foundPoint = true;
                        stMapPoint mapPointMT = new stMapPoint();
                        stMapPoint mapPointWGS = new stMapPoint();

                        // The fraction says how far past the first point the 100 m mark lies:
                        // distances to the end of 130 and 70 give 30/60 = 0.5, the midpoint,
                        // applied linearly to the WGS coordinates.
                        beforeDistance = mapPoint.distanceToEnd - 100.0;;
                        routeEdgeDistance = mapPoint.distanceToEnd - mapPoint2.distanceToEnd;

                        mapPointWGS.x = mapPoint.point.x + (mapPoint2.point.x - mapPoint.point.x) * (beforeDistance/routeEdgeDistance);
                        mapPointWGS.y = mapPoint.point.y + (mapPoint2.point.y - mapPoint.point.y) * (beforeDistance/routeEdgeDistance);

                        SbGeometry.wgs2mt(mapPointWGS,mapPointMT);
                        JMapPoint tmpPoint = new JMapPoint(mapPointWGS);
                        tmpPoint.mtPoint = mapPointMT;
                        tmpPoint.heading = mapPoint.heading;
                        tmpPoint.turnAngle = 0.0;

                        tmpPoint.turnDirection = JMapPoint.RoadTurnDirection.RoadTurnDirectionStraight;
                        tmpPoint.turnIntensity = JMapPoint.RoadTurnIntensity.RoadTurnIntensityStraight;
                        tmpPoint.announcementDistance = JMapPoint.AssistanceAnnouncementDistance.AssistanceAnnouncementDistance100m;

                        // The new point's own distances come from mapDistance to its two
                        // neighbours rather than from the 100 m mark.
                        afterDistance = SbGeometry.mapDistance(tmpPoint.point, mapPoint.point); //m
                        beforeDistance = SbGeometry.mapDistance(tmpPoint.point, mapPoint2.point); //m

                        tmpPoint.distanceFromStart = mapPoint.distanceFromStart + afterDistance;
                        tmpPoint.distanceToEnd     = mapPoint2.distanceToEnd + beforeDistance;

                        currentEdge.points.add(t,tmpPoint);
                        // An insert at or before the middle point pushes it one place on, so the
                        // index is shifted to keep naming the same point.
                        if (currentEdge.hasMiddlePoint && t<= currentEdge.middlePointIndex)
                        {
                            currentEdge.middlePointIndex++;
                        }
                    }
                }
            }
        }
    }

    public static long getSerialversionuid()
    {
        return serialVersionUID;
    }
}
