package net.evledex.ultinavi.classes;

import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.evledex.ultinavi.datamodels.EvledexPoint;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

/**
 * Collects fixes matched as reverse on an edge at or above SPEED_THRESHOLD. An edge with at least
 * REQUIRE_MIN_POINTS such fixes is recorded once, at the average matched position, after going
 * unvisited for over KEEP_ENTRIES_SECONDS.
 */
public class ReverseOneWaysDetector
{
    private static final int SBDATA_MAINTYPE = 402;
    /**
     * Compared with currentSpeed, so it shares its units.
     */
    private static final double SPEED_THRESHOLD = 10.0;
    private static final int REQUIRE_MIN_POINTS = 5;
    private static final long KEEP_ENTRIES_SECONDS = 30;

    public class EdgeStatisticsItem
    {
        private int edgeID = 0;
        private Date lastVisited = null;
        private int counter = 0;
        private double accLat = 0.0;
        private double accLon = 0.0;

        public EdgeStatisticsItem(int theEdgeID)
        {
            edgeID = theEdgeID;
        }

        public int getEdgeID() { return edgeID; }
        public Date getLastVisited() { return lastVisited; }
        public int getCounter() { return counter; }

        // il numero di punti minimo è stato raggiunto?
        private boolean meets_requirements()
        {
            return counter >= REQUIRE_MIN_POINTS;
        }

        public void updateLastVisited(double lat, double lon)
        {
            lastVisited = new Date();
            counter += 1;
            accLat += lat;
            accLon += lon;
        }

        /**
         * Long.MAX_VALUE when there is no visit or no date, so such an item counts as stale.
         * Truncating to whole seconds means 30.9 s reads as 30, so an entry is removed only from
         * 31 s on.
         */
        public long getSecondsSinceLastVisit(Date datetime)
        {
            long sec = Long.MAX_VALUE;
            if ( (lastVisited != null) && (datetime != null))
            {
                long curMillis = datetime.getTime();
                long lastMillis = lastVisited.getTime();
                long diffMillis = curMillis - lastMillis;
                sec = TimeUnit.MILLISECONDS.toSeconds(diffMillis);
            }

            return sec;
        }

        /**
         * Each edge ID is recorded at most once. submittedEdgeIds also holds IDs read back from
         * recorded files, so edges recorded earlier are skipped. Five points average as each
         * coordinate sum divided by 5.
         */
        public void submit()
        {
            if (counter == 0)
                // no data to submit
                return;

            if (!meets_requirements())
                // not yet
                return;

            if (submittedEdgeIds.contains(edgeID))
                // this edge has already been submitted before
                return;

            Location midLocation = new Location(LocationManager.GPS_PROVIDER);
            midLocation.setTime(new Date().getTime());
            midLocation.setLatitude(accLat / (double)counter);
            midLocation.setLongitude(accLon / (double)counter);

            String stringValue = String.format("%d", edgeID);
            // mainInfo SBDATA_MAINTYPE and subInfo 1 are what addSubmittedEdgesFromDataFile
            // matches when reading the files back.
            sbNaviApplication.evledexDataRecorder.recordInfoPoint(midLocation, SBDATA_MAINTYPE, 1, 0, stringValue);
            submittedEdgeIds.add(edgeID);
        }
    }

    private final ArrayList<Integer> submittedEdgeIds = new ArrayList<Integer>();
    /**
     * Keyed by the signed startEdge of the road match.
     */
    public class EdgeStatisticsCollection extends HashMap<Integer, EdgeStatisticsItem>
    {
        public void houseKeeping()
        {
            // remove from the list those items
            // which haven't been accessed for too much time (KEEP_ENTRIES_SECONDS),
            // submitting them first: only those which fulfilled
            // the requirements (REQUIRE_MIN_POINTS) get recorded

            ArrayList<Integer> keysToRemove = new ArrayList<Integer>();

            Date curDate = new Date();
            // Keys are collected and removed after the loop, because removing from the map while
            // iterating entrySet() would throw ConcurrentModificationException.
            for (Map.Entry<Integer, EdgeStatisticsItem> entry : entrySet())
            {
                Integer key = entry.getKey();
                EdgeStatisticsItem item = entry.getValue();

                long secs = item.getSecondsSinceLastVisit(curDate);
                if (secs > KEEP_ENTRIES_SECONDS)
                {
                    // submit the data
                    item.submit();

                    // stale item ...
                    // mark to remove
                    keysToRemove.add(key);
                }
            }

            for (Integer key : keysToRemove)
            {
                // remove the entry from the set
                remove(key);
            }
        }

        public void submit(RoadMatchResult roadMatch)
        {
            EdgeStatisticsItem item = null;
            if (containsKey(roadMatch.startEdge))
                item = get(roadMatch.startEdge);
            else
            {
                item = new EdgeStatisticsItem(roadMatch.startEdge);
                put(roadMatch.startEdge, item);
            }

            item.updateLastVisited(roadMatch.fixedPointLat, roadMatch.fixedPointLon);
        }
    }

    private final EdgeStatisticsCollection edgeStatistics = new EdgeStatisticsCollection();

    public ReverseOneWaysDetector()
    {
        cacheSubmittedEdges();
    }

    private void addSubmittedEdgesFromDataFile(EvledexRecorderData dataFile)
    {
        for (EvledexPoint point: dataFile.getDataPoints())
        {
            if ( (point.entryType == EvledexPoint.EvledexLogEntryType.Info)
            &&   (point.mainInfo == SBDATA_MAINTYPE)
            &&   (point.subInfo == 1))
            {
                // 0 is the parse fallback, so text that is not an integer, or is 0, is skipped.
                int edgeId = SbUtils.parseInteger(point.text, 0);
                if (edgeId != 0)
                    // Adds this edge ID to the known ids
                    // so we don't tag it again
                    submittedEdgeIds.add(edgeId);
            }
        }
    }

    /**
     * Clearing first keeps repeated calls from stacking duplicates. The current file is reread so
     * the latest recordings count.
     */
    public void cacheSubmittedEdges()
    {
        // forget about the list
        submittedEdgeIds.clear();

        // read the current file
        sbNaviApplication.evledexDataRecorder.forceRereadCurrentFile();
        EvledexRecorderData dataFile = sbNaviApplication.evledexDataRecorder.getCurrentFile();

        addSubmittedEdgesFromDataFile(dataFile);

        // Also read the other files
        for (EvledexRecorderData otherDataFile: sbNaviApplication.evledexDataRecorder.getRecordingFiles())
            addSubmittedEdgesFromDataFile(otherDataFile);
    }

    public void feed(RoadMatchResult roadMatch)
    {
        // Find the current edge in the statistics (if present) and update it.
        // Or add a new current entity

        // Clean-up Statistics structure by removing edges
        // which haven't been visited for too much time
        edgeStatistics.houseKeeping();

        if (roadMatch.flagFixed == 0)
            // Not a valid fix.
            return;
        if (roadMatch.isReverse == 0)
            // Not relevant, since is not a reverse position
            return;
        if (roadMatch.currentSpeed < SPEED_THRESHOLD)
            // we're below threshold ...
            return;

        // Find-out if this edgeId is already tracked
        edgeStatistics.submit(roadMatch);
    }
}
