/*
 * A route log in the recordings directory. The constructor opens it through the native logger with
 * a null extension and loads its date, label, point count and upload state. getGPSPoints turns
 * each stored TracePos into a Location, keeping speed, bearing and altitude and putting pDOP into
 * accuracy.
 */
package net.evledex.ultinavi.classes;

import android.location.Location;

import java.io.File;

import net.evledex.ultinavi.datamodels.TracePointsCollection;
import net.evledex.ultinavi.datamodels.TracePos;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.util.JNIBridge;
import net.evledex.ultinavi.util.evledexLoggerOpenResult;

public class EvledexRecorderRoute extends EvledexRecorderBase {
    EvledexRecorderBase onGetNewObject()
    {
        // A blank route with no file, used only as the target of clone.
        return new EvledexRecorderRoute(null);
    }

    File onGetBaseDirFile()
    {
        return (sbNaviApplication.getRecordingsDirFile());
    }

    protected void onInitLogger()
    {
        super.onInitLogger();

        evledexLoggerOpenResult res = new evledexLoggerOpenResult();
        jSlg = JNIBridge.evledexLoggerOpen(this.filePath, null, res);

        recordDate = res.getRecordDate();

        mLabel = res.label;
        numOfPoints = res.numOfPoints;
        hasBeenUploaded = !(res.hasBeenUploaded == 0);
        uploadDate = res.getUploadDate();

    }

    public EvledexRecorderRoute (String fileName)
    {
        super(fileName);
    }

    public TracePointsCollection getGPSPoints()
    {
        TracePointsCollection record = new TracePointsCollection();
        // The native reader gets both the open handle and the path.
        TracePos[] filePoints = JNIBridge.evledexLoggerGetGPSPoints(jSlg, this.filePath);

        for (TracePos point : filePoints)
        {
            Location loc = new Location("GPS");
            loc.setLongitude(point.lon);
            loc.setLatitude(point.lat);
            loc.setAltitude(point.Alt);
            loc.setAccuracy((float)point.pDOP);
            loc.setBearing((float)point.orient);
            loc.setSpeed((float)point.speed);
            // Converts the stored day count back to epoch milliseconds.
            loc.setTime(SbUtils.doubleToDate(point.date).getTime());
            record.addLocation(loc);
        }
        return record;
    }
}
