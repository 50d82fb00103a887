/*
 * Keeps one "current" data log, a file ending in ".sbdcur" in the data directory, and lists the
 * finished ".sbd" logs there. getCurrentFile caches the current log: it reuses an existing
 * ".sbdcur" file or asks the native logger to create one. deleteRecording, uploadRecording and
 * forceRereadCurrentFile clear that cache, so the next getCurrentFile call searches again. The two
 * record methods take the native handle from the current log and write an entry through JNIBridge,
 * with the fix time stored as a day count. The constructor must set recordsPath before its
 * getCurrentFile call, because creating a new log uses that path.
 */
package net.evledex.ultinavi.classes;

import android.location.Location;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import net.evledex.ultinavi.datamodels.TracePos;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.util.JNIBridge;
import net.evledex.ultinavi.util.evledexLoggerCreateNewFileResult;

public class EvledexDataRecorder {
    private static EvledexDataRecorder    _sharedInstance = null;

    EvledexRecorderData currentFile = null;
    String recordsPath = null;
    Object jSlg = null;

    /**
     * Returns the cached log if there is one. Otherwise it takes the first ".sbdcur" name that
     * listFiles returns, and only a file found this way is flagged as recording. If none exists,
     * the native logger creates a new log in recordsPath and the returned path is wrapped by name.
     */
    public EvledexRecorderData getCurrentFile()
    {
        if (currentFile == null) {
            File[] files = sbNaviApplication.getEvledexDataDirFile().listFiles();
            for (File file : files)
            {
                if (file.getName().endsWith(".sbdcur"))
                {
                    currentFile = new EvledexRecorderData(file.getName());
                    currentFile.recordingNow = true;
                    break;
                }
            }

            if (currentFile == null) {
                evledexLoggerCreateNewFileResult res = new evledexLoggerCreateNewFileResult();
                jSlg = JNIBridge.evledexLoggerCreateNewFile(recordsPath, "sbdcur", res);
                File logFile = new File(res.recordFile);
                currentFile = new EvledexRecorderData(logFile.getName());
            }


        }

        return currentFile;
    }

    /**
     * A name ending ".sbdcur" does not end with ".sbd", so the current log is never listed here.
     */
    public EvledexRecorderData[] getRecordingFiles()
    {
        ArrayList<EvledexRecorderData> recordings = new ArrayList<>();

        File[] files = sbNaviApplication.getEvledexDataDirFile().listFiles();
        for (File file : files)
        {
            if (file.getName().endsWith(".sbd"))
                recordings.add(new EvledexRecorderData(file.getName()));
        }

        // The comparison is negated so later dates come first: for record times 10 and 20,
        // compareTo gives -1, negated to 1, and the log from time 20 sorts ahead.
        Collections.sort(recordings, new Comparator<EvledexRecorderData>() {
            @Override
            public int compare(EvledexRecorderData lhs, EvledexRecorderData rhs) {
                // Sort from newest to oldest
                return -Long.valueOf(lhs.recordDate.getTime()).compareTo(rhs.recordDate.getTime());
            }
        });

        return recordings.toArray(new EvledexRecorderData[recordings.size()]);
    }

    public void deleteRecording(String fileName)
    {
        File file = new File(sbNaviApplication.getEvledexDataDirFile(), fileName);
        if (file.exists() && !file.isDirectory())
        {
            file.delete();
            // If the deleted file was the current log, the cache is cleared so that the next line
            // finds another ".sbdcur" file or creates a new one.
            if (getCurrentFile().recordFile.equals(fileName))
                currentFile = null;
            getCurrentFile();
        }
    }

    /**
     * For a ".sbdcur" log, the upload step renames the file to ".sbd", so the cache is dropped and
     * the next getCurrentFile call starts a fresh log.
     */
    public void uploadRecording(EvledexRecorderData dataRec)
    {
        dataRec.upload();
        currentFile = null;
    }

    public void forceRereadCurrentFile()
    {
        currentFile = null;
    }

    public void recordPointOfInterest(Location loc, int mainType, int subType, int direction) {
        // The handle comes from the current log on every call, so an entry always goes to
        // whichever file getCurrentFile returns now.
        jSlg = getCurrentFile().jSlg;
        if (jSlg != null)
        {
            Date d = new Date(loc.getTime());
            // Milliseconds since 1970 converted to days since the 1900 epoch
            double dblDate = (double) loc.getTime() / 86400000.0 + 25567.5;
            Date d2 = SbUtils.doubleToDate(dblDate);

            // Negative speed is clamped to 0; speed, bearing and altitude are truncated to int.
            TracePos tp = new TracePos(loc.getLatitude(), loc.getLongitude(), dblDate, Math.max((int)loc.getSpeed(),0), (int)loc.getBearing(), (int)loc.getAltitude(), loc.getAccuracy());
            JNIBridge.evledexLoggerLogPOI(jSlg, tp, mainType, subType, direction);
        }
    }

    public void recordInfoPoint(Location location, int mainInfo, int subInfo, int direction, String text)
    {
        // Uses the same day-count conversion and field mapping as recordPointOfInterest, and adds
        // free text to the entry.
        jSlg = getCurrentFile().jSlg;
        if (jSlg != null)
        {
            double dblDate = ((double) location.getTime() / 86400000.0) + 25567.5;
            TracePos tp = new TracePos(location.getLatitude(), location.getLongitude(), dblDate, Math.max((int)location.getSpeed(),0), (int)location.getBearing(), (int)location.getAltitude(), location.getAccuracy());
            JNIBridge.evledexLoggerLogInfoPoint(jSlg, tp, mainInfo, subInfo, direction, text);
        }
    }

    /**
     * The instance is created on the first call; every later call returns that same object.
     */
    public static EvledexDataRecorder sharedInstance() {
        if(_sharedInstance == null) {
            _sharedInstance = new EvledexDataRecorder();
        }
        return _sharedInstance;
    }

    public EvledexDataRecorder() {
        recordsPath = sbNaviApplication.getEvledexDataDirPath();
        getCurrentFile();
    }
}
