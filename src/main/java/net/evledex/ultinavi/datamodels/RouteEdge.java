/*
 * Models one drivable stretch of a route: its polyline points, the native edge record, its road
 * label and its length. Each constructor fills the object through a native JNIBridge lookup,
 * either by node pair or by edge id, and readEdgePoints/readEdgeID both reset the points, rebuild
 * the JRoutingEdge, record the edge in mergedEdgeIDs and add its length to routingClasses.
 * RouteSegment later folds further edges into one RouteEdge through setEdgeID, so mergedEdgeIDs
 * and routingClasses describe every underlying edge while _edgeID holds the latest one. An
 * optional middle point splits the edge so only part of it counts.
 */
package net.evledex.ultinavi.datamodels;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.util.JNIBridge;
import net.evledex.ultinavi.util.readEdgePointsResult;

public class RouteEdge
{
    /**
     * Multiplier from km/h to m/s: 36 km/h times 1/3.6 gives 10 m/s.
     */
    static final double KMPH_TO_METERSPERSECOND = 1.0 / 3.6;

    /**
     * One real edge folded into this RouteEdge; RouteSegment.doPrecalculations walks these records
     * to sum travel time, using Distance with the speed of RoutingClass and any traffic data keyed
     * by EdgeID.
     */
    public class MergedEdgeInfo
    {
        public int EdgeID;
        public int EdgeWayID;
        public byte RoutingClass;
        public double Distance;

        public MergedEdgeInfo(final int theEdgeID, final int theEdgeWayID, final byte theRoutingClass, final double theDistance)
        {
            EdgeID = theEdgeID;
            EdgeWayID = theEdgeWayID;
            RoutingClass = theRoutingClass;
            Distance = theDistance;
        }
    }

    RouteSegment             segmentCollection;

    public  int              fromNodeID;
    public  int              toNodeID;
    private int              _edgeID;
    private int              _edgeWayID;
    private byte             _routingClass;
    /**
     * Edge ids of the first and last edges merged in by RouteSegment.addEdgeForNodes; both stay -1
     * until a merge happens.
     */
    public  int              firstMergedEdgeID;
    public  int              lastMergedEdgeID;
    /**
     * One record per real edge, in the order setEdgeID received them; ids below zero are not
     * recorded.
     */
    public  ArrayList<MergedEdgeInfo>
                             mergedEdgeIDs;
    /**
     * Distance per routing class, keyed by the class widened to int; each read adds the edge
     * length and each merge adds the merged edge's length.
     */
    public  HashMap<Integer, Double>
                             routingClasses = new HashMap<Integer, Double>();
    /**
     * Road label id from the native lookup, -1 when unset; equal non-negative ids let consecutive
     * edges merge.
     */
    public  int              labelId;

    public  JMapPointsCollection    points;
    public  JRoutingEdge            edge;

    /**
     * With a middle point inserted by calcMiddlePoint, middlePointIndex is its position in points
     * and middlePointToEnd picks the part that counts: true means start to middle point, false
     * means middle point to end.
     */
    public  boolean                 hasMiddlePoint;
    public  boolean                 middlePointToEnd;
    public  int                     middlePointIndex;

    /**
     * Length from the native lookup, later replaced by the sum of point distances in
     * RouteSegment.doPrecalculations, which also fills estimatedTime.
     */
    public  double                  totalDistance;
    public  double                  estimatedTime;

    public  String           label;

    //--- properties

    public RouteSegment getSegmentCollection()
    {
        return segmentCollection;
    }

    public void setSegmentCollection(RouteSegment segmentCollection)
    {
        this.segmentCollection = segmentCollection;
    }

    public int getEdgeID()
    {
        return _edgeID;
    }

    public int getEdgeWayID()
    {
        return _edgeWayID;
    }

    public byte getRoutingClass()
    {
        return _routingClass;
    }

    /**
     * Overwrites the current id, way id and class and, for a non-negative id, appends a
     * MergedEdgeInfo, so each call with a real id adds one entry; theLength is kept only in that
     * entry.
     */
    public void setEdgeID(final int value, final int theEdgeWayID, final byte theRoutingClass, final double theLength)
    {
        _edgeID = value;
        _edgeWayID = theEdgeWayID;
        _routingClass = theRoutingClass;

        // The constructors call this with -1 before mergedEdgeIDs is created, so this check also
        // keeps that call off the list.
        if (value >= 0)
        {
            mergedEdgeIDs.add(new MergedEdgeInfo(value, theEdgeWayID, theRoutingClass, theLength));
        }
    }

    public int getFirstMergedEdgeID()
    {
        return firstMergedEdgeID;
    }

    public void setFirstMergedEdgeID(int firstMergedEdgeID)
    {
        this.firstMergedEdgeID = firstMergedEdgeID;
    }

    public int getLastMergedEdgeID()
    {
        return lastMergedEdgeID;
    }

    public void setLastMergedEdgeID(int lastMergedEdgeID)
    {
        this.lastMergedEdgeID = lastMergedEdgeID;
    }

    public HashMap<Integer, Double> getRoutingClasses()
    {
        return routingClasses;
    }

    public void setRoutingClasses(HashMap<Integer, Double> routingClasses)
    {
        this.routingClasses = routingClasses;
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

    public JRoutingEdge getEdge()
    {
        return edge;
    }

    /**
     * Only makes sure the new edge's class has a key in routingClasses, starting at 0.0; an
     * existing sum stays and no distance is added.
     */
    public void setEdge(JRoutingEdge edge)
    {
        this.edge = edge;

        Integer key = (int)edge.routingClass;
        if (!routingClasses.containsKey(key))
        {
            routingClasses.put(key, 0.0);
        }
    }

    public JMapPointsCollection getPoints()
    {
        return points;
    }

    public void setPoints(JMapPointsCollection points)
    {
        this.points = points;
    }

    public double getTotalDistance()
    {
        return totalDistance;
    }

    public void setTotalDistance(double totalDistance)
    {
        this.totalDistance = totalDistance;
    }

    public Boolean getHasMiddlePoint()
    {
        return hasMiddlePoint;
    }

    public void setHasMiddlePoint(Boolean hasMiddlePoint)
    {
        this.hasMiddlePoint = hasMiddlePoint;
    }

    public Boolean getMiddlePointToEnd()
    {
        return middlePointToEnd;
    }

    public void setMiddlePointToEnd(Boolean middlePointToEnd)
    {
        this.middlePointToEnd = middlePointToEnd;
    }

    public int getMiddlePointIndex()
    {
        return middlePointIndex;
    }

    public void setMiddlePointIndex(int middlePointIndex)
    {
        this.middlePointIndex = middlePointIndex;
    }

    public int getLabelId()
    {
        return labelId;
    }

    public void setLabelId(int labelId)
    {
        this.labelId = labelId;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public double getEstimatedTime()
    {
        return estimatedTime;
    }

    public void setEstimatedTime(double estimatedTime)
    {
        this.estimatedTime = estimatedTime;
    }

    //---- methods

    public RouteEdge(RouteSegment segCol, int theFromNodeId, int theToNodeId)
    {
        // Every field is set before readEdgePoints, which needs points and routingClasses to
        // exist.
        setHasMiddlePoint(false);
        setMiddlePointToEnd(false);

        this.points = new JMapPointsCollection();
        this.totalDistance = 0;
        this.estimatedTime = 0;

        segmentCollection = segCol;

        this.fromNodeID = theFromNodeId;
        this.toNodeID = theToNodeId;

        labelId = -1;
        this.setEdgeID(-1, 0, (byte)0, 0);

        this.firstMergedEdgeID = -1;
        this.lastMergedEdgeID = -1;

        mergedEdgeIDs = new ArrayList<MergedEdgeInfo>();
        // Recreated so readEdgePoints starts the class sums from an empty map.
        routingClasses = new HashMap<Integer, Double>();

        readEdgePoints();
    }

    /**
     * Builds the edge from an edge id seen from theAnchorNodeID; the id is looked up by absolute
     * value, so -42 and 42 read the same edge, and theInvertWay is passed to the native call.
     * routingClasses keeps its field initializer here.
     */
    public RouteEdge(RouteSegment segCol, int theEdgeID, int theAnchorNodeID, Boolean theInvertWay)
    {
        this.hasMiddlePoint = false;
        this.middlePointToEnd = false;
        this.points = new JMapPointsCollection();
        this.totalDistance = 0;
        this.estimatedTime = 0;

        segmentCollection = segCol;

        labelId = -1;
        this.setEdgeID(-1, 0, (byte)0, 0);
        this.firstMergedEdgeID = -1;
        this.lastMergedEdgeID = -1;

        mergedEdgeIDs = new ArrayList<MergedEdgeInfo>();

        this.readEdgeID(Math.abs(theEdgeID), theAnchorNodeID, theInvertWay);
    }

    /**
     * Reads the polyline and edge data between fromNodeID and toNodeID through JNIBridge, which
     * fills res besides returning the points.
     */
    void readEdgePoints()
    {
        readEdgePointsResult res = new readEdgePointsResult();
        stMapPoint[] tempPoints = JNIBridge.readEdgePoints(this.fromNodeID, this.toNodeID, res);

        this.totalDistance = 0;
        this.estimatedTime = 0;

        // Clears earlier points so a repeated read does not append to them.
        this.points.empty();
        for(stMapPoint p : tempPoints)
            this.points.addMapPoint(p);

        this.edge = new JRoutingEdge();
        this.edge.NodeFrom = res.edgeNodeFrom;
        this.edge.NodeTo   = res.edgeNodeTo;
        this.edge.wayID    = res.edgeWayID;
        this.edge.Weight   = res.edgeWeight;
        this.edge.flags    = res.edgeFlags;
        this.edge.routingClass = res.edgeRoutingClass;

        this.totalDistance = res.totalDistance;


        // Records the real edge in mergedEdgeIDs; after the constructor's -1 call this is the
        // first entry.
        this.setEdgeID(res.edgeID, res.edgeWayID, res.edgeRoutingClass, res.totalDistance);

        this.labelId   = res.labelId;
        this.label     = res.label;
        // A missing native label falls back to the localized unknown-road string.
        if (this.label == null)
            this.label = sbNaviApplication.getResString(R.string.unknown_road);

        // Adds this edge's length to its class sum: a class 3 entry holding 120.0 becomes 200.0
        // after an 80 m edge.
        Integer key = (int)(this.edge.routingClass);
        if (this.routingClasses.containsKey(key) == false)
        {
            this.routingClasses.put(key, 0.0);
        }
        double tmpr = this.routingClasses.get(key);
        tmpr += this.totalDistance;
        this.routingClasses.put(key, tmpr);
    }

    /**
     * Same steps as readEdgePoints, but the native lookup is by edge id and anchor node; the two
     * log lines mark the call before and after it returns.
     */
    void readEdgeID(int theEdgeID, int theAnchorNodeID, Boolean theInvertWay)
    {
        Log.i("readEdgeID", String.format("{%d : %d}", theEdgeID,theAnchorNodeID));
        readEdgePointsResult res = new readEdgePointsResult();
        stMapPoint[] tempPoints = JNIBridge.readEdgeID(theEdgeID, theAnchorNodeID, theInvertWay, res);
        Log.i("JNIBridge", "readEdgeID: OK");

        this.totalDistance = 0;
        this.estimatedTime = 0;

        this.points.empty();
        for(stMapPoint p : tempPoints)
            this.points.addMapPoint(p);

        this.edge = new JRoutingEdge();
        this.edge.NodeFrom = res.edgeNodeFrom;
        this.edge.NodeTo   = res.edgeNodeTo;
        this.edge.wayID    = res.edgeWayID;
        this.edge.Weight   = res.edgeWeight;
        this.edge.flags    = res.edgeFlags;
        this.edge.routingClass = res.edgeRoutingClass;

        this.totalDistance = res.totalDistance;

        this.setEdgeID(res.edgeID, res.edgeWayID, res.edgeRoutingClass, res.totalDistance);

        this.labelId   = res.labelId;
        this.label     = res.label;
        if (this.label == null)
            this.label = sbNaviApplication.getResString(R.string.unknown_road);

        Integer key = (int)(this.edge.routingClass);
        if (this.routingClasses.containsKey(key) == false)
        {
            this.routingClasses.put(key, 0.0);
        }
        double tmpr = this.routingClasses.get(key);
        tmpr += this.totalDistance;
        this.routingClasses.put(key, tmpr);
    }

    /**
     * Finds the first point pair whose segment contains mp, per stMapPoint.BelongsToLine, and
     * inserts a point built from mp between them: with points A,B,C and mp on B–C, ds is 2 and the
     * list becomes A,B,mp,C, so middlePointIndex names the new point. When no segment matches
     * nothing changes and hasMiddlePoint keeps its old value.
     */
    public void calcMiddlePoint(stMapPoint mp, stMapPoint mtPoint) // mtPoint: Meters Point
    {
        int da = 1;
        int ds  = 0;
        JMapPoint pt       = null;
        JMapPoint pPrev    = null;
        JMapPoint tmpPt    = null;

        da = 1;
        int mpCount = this.points.count();
        boolean found = false;

        for (ds = da ; ds < mpCount ; ds++)
        {
            pPrev  = this.points.itemAt(ds - da);
            tmpPt  = this.points.itemAt(ds);

            if (mp.BelongsToLine(pPrev.point,tmpPt.point))
            {
                this.hasMiddlePoint   = true;
                found = true;
                this.middlePointIndex = ds;
                break;
            }
        }

        if (found)
        {
            pt = new JMapPoint(mp);
            points.add(middlePointIndex, pt);
        }
    }

    /**
     * True when any merged record carries theEdgeID, so an id folded in by a merge still matches;
     * linear in the number of merged edges.
     */
    public Boolean matchedEdgeID(int theEdgeID)
    {
        Boolean match = false;

        for (MergedEdgeInfo merged: this.mergedEdgeIDs)
        {
            if (merged.EdgeID == theEdgeID)
            {
                match = true;
                break;
            }
        }

        return match;
    }

    /**
     * Null for an edge without points; when the middle point ends the counted part it is returned
     * instead of the final point.
     */
    public JMapPoint getLastPoint()
    {
        if (this.points.count() == 0)
        {
            return null;
        }
        else if (this.hasMiddlePoint && this.middlePointToEnd)
        {
            return points.itemAt(this.middlePointIndex);
        }
        else
        {
            return points.itemAt(points.count() - 1);
        }
    }
}
