/*
 * A data-point log in the data directory. The constructor opens it through the native logger with
 * "sbd" and loads its date, label, point count and upload state. getDataPoints reads the stored
 * entries into an EvledexPointsCollection, and rewriteFileWithPoints converts such a collection
 * back and replaces the file's contents through the same handle. After an upload, a ".sbdcur" file
 * is renamed to ".sbd", so EvledexDataRecorder lists it with the finished logs.
 */
package net.evledex.ultinavi.classes;

import android.location.Location;

import java.io.File;
import java.util.Date;

import net.evledex.ultinavi.datamodels.LogEntryEvledexSuper;
import net.evledex.ultinavi.datamodels.EvledexPoint;
import net.evledex.ultinavi.datamodels.EvledexPointsCollection;
import net.evledex.ultinavi.datamodels.TracePos;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.util.JNIBridge;
import net.evledex.ultinavi.util.evledexLoggerOpenResult;

public class EvledexRecorderData extends EvledexRecorderBase
{
    EvledexRecorderBase onGetNewObject()
    {
        // A blank object with no file, used only as the target of clone.
        return new EvledexRecorderData(null);
    }

    File onGetBaseDirFile()
    {
        return (sbNaviApplication.getEvledexDataDirFile());
    }

    protected void onInitLogger()
    {
        super.onInitLogger();

        evledexLoggerOpenResult res = new evledexLoggerOpenResult();
        jSlg = JNIBridge.evledexLoggerOpen(this.filePath, "sbd", res);

        recordDate = res.getRecordDate();
        mLabel = res.label;
        numOfPoints = res.numOfPoints;
        // Any nonzero native value counts as uploaded.
        hasBeenUploaded = !(res.hasBeenUploaded == 0);
        uploadDate = res.getUploadDate();

    }

    public EvledexRecorderData (String fileName)
    {
        super(fileName);
    }

    public EvledexPointsCollection getDataPoints()
    {
        EvledexPointsCollection dataPoints = new EvledexPointsCollection();
        LogEntryEvledexSuper[] points = JNIBridge.evledexLoggerGetDataPoints(jSlg, this.filePath);

        for (LogEntryEvledexSuper point : points)
        {
            // Loaded points keep only time, latitude and longitude. Bearing, speed, altitude and
            // accuracy are set to zero, so a rewrite stores zeros for them.
            Location loc = new Location("gps");
            loc.setTime(SbUtils.doubleToDate(point.date).getTime());
            loc.setLatitude(point.lat);
            loc.setLongitude(point.lon);
            loc.setBearing(0);
            loc.setSpeed(0.0f);
            loc.setAltitude(0.0);
            loc.setAccuracy(0.0f);

            // Stored direction and entry-type integers map back to enums through fromInt.
            EvledexPoint newPt = dataPoints.add(loc, point.mainInfo, point.subInfo, EvledexPoint.EvledexPointDirection.fromInt(point.direction));
            newPt.text = point.text;
            newPt.entryType = EvledexPoint.EvledexLogEntryType.fromInt(point.entryType);
        }
        return dataPoints;
    }

    /**
     * Writes every point back through the native logger. Enum ordinals become the stored ints, so
     * reordering EvledexLogEntryType or EvledexPointDirection changes what is written and what
     * fromInt() reads back.
     */
    public void rewriteFileWithPoints (EvledexPointsCollection dataPoints)
    {
        // Nothing is written when no handle is open.
        if (jSlg != null)
        {
            TracePos[] positions = new TracePos[dataPoints.size()];
            for (int i = 0; i < dataPoints.size(); i++)
            {
                EvledexPoint pt = dataPoints.get(i);

                // Time goes back to a day count; negative speed is clamped to 0, and speed,
                // bearing and altitude are truncated to int.
                TracePos tp = new TracePos(
                        pt.location.getLatitude(),
                        pt.location.getLongitude(),
                        SbUtils.DateToDouble(new Date(pt.location.getTime())),
                        Math.max((int)pt.location.getSpeed(),0),
                        (int)pt.location.getBearing(),
                        (int)pt.location.getAltitude(),
                        pt.location.getAccuracy());

                tp.entryType = pt.entryType.ordinal();
                tp.mainType = pt.mainInfo;
                tp.subType = pt.subInfo;
                tp.direction = pt.direction.ordinal();

                // Only Info entries carry text; for other entry types infoText is left unset.
                switch (pt.entryType)
                {
                    case Info:
                        tp.infoText = pt.text;
                        break;
                }

                positions[i] = tp;
            }
            JNIBridge.evledexLoggerrewriteFileWithPoints(jSlg, positions);
        }
    }

    protected void OnAfterUpload()
    {
        super.OnAfterUpload();

        if (recordFile.endsWith(".sbdcur"))
        {
            File baseDir = this.onGetBaseDirFile();

            File f = new File(baseDir,recordFile);
            // Dropping the last three characters turns "x.sbdcur" into "x.sbd".
            String newName = recordFile.substring(0,recordFile.length()-3);
            f.renameTo(new File(baseDir,newName));
            recordFile = newName;
        }
    }
}
