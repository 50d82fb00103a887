/*
 * Drives route recording through the states Idle, Paused and Recording. Going from Idle to
 * Recording creates a new native log file in the recordings directory. Pausing keeps that handle
 * open, and returning to Idle closes it. recordPoint writes only while Recording with an open
 * handle, and each state change is reported to the delegate. getRecordingFiles lists ".slg" logs
 * newest first.
 */
package net.evledex.ultinavi.classes;

import android.location.Location;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import net.evledex.ultinavi.datamodels.TracePos;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.util.JNIBridge;
import net.evledex.ultinavi.util.evledexLoggerCreateNewFileResult;

public class EvledexRoutesRecorder {
    private static EvledexRoutesRecorder    _sharedInstance = null;

    public EvledexRecorderBase.EvledexRecorderState _state;
    String recordsPath = null;
    Object jSlg = null;

    public EvledexRoutesRecorderListener     delegate = null;
    public String recordFile = null;


    public EvledexRecorderBase.EvledexRecorderState state() { return _state; }
    public void setState(EvledexRecorderBase.EvledexRecorderState newState)
    {
        EvledexRecorderBase.EvledexRecorderState oldState = _state;
        // Setting the current state again does nothing and sends no notification.
        if (oldState != newState)
        {
            _state = newState;

            switch (newState)
            {
                case EvledexRecorderStatePaused:
                {
                    if (delegate != null)
                        delegate.evledexRoutesRecorderChangedState(this,  EvledexRecorderBase.EvledexRecorderState.EvledexRecorderStatePaused);
                }
                break;

                case EvledexRecorderStateRecording:
                {
                    // A new file starts only when coming from Idle. Going from Paused to Recording
                    // keeps writing to the same file and handle.
                    switch (oldState)
                    {
                        case EvledexRecorderStateIdle:
                        {
                            evledexLoggerCreateNewFileResult res = new evledexLoggerCreateNewFileResult();
                            jSlg = JNIBridge.evledexLoggerCreateNewFile(recordsPath, null, res);
                            recordFile = new String(res.recordFile);
                        }
                        break;
                    }

                    if (delegate != null)
                        delegate.evledexRoutesRecorderChangedState(this, EvledexRecorderBase.EvledexRecorderState.EvledexRecorderStateRecording);
                }
                break;

                case EvledexRecorderStateIdle:
                {
                    // The handle is closed and cleared, but recordFile keeps the last name, so
                    // getCurrentRecordFilename still returns it after a stop.
                    if (jSlg != null)
                    {
                        JNIBridge.evledexLoggerClose(jSlg);
                    }
                    jSlg = null;

                    if (delegate != null)
                        delegate.evledexRoutesRecorderChangedState(this, EvledexRecorderBase.EvledexRecorderState.EvledexRecorderStateIdle);
                }
             break;
            }
        }
    }

    public EvledexRecorderRoute[] getRecordingFiles()
    {
        ArrayList<EvledexRecorderRoute> recordings = new ArrayList<>();

        File[] files = sbNaviApplication.getRecordingsDirFile().listFiles();
        for (File file : files)
        {
            if (file.getName().endsWith(".slg"))
                recordings.add(new EvledexRecorderRoute(file.getName()));
        }

        // Negated comparison, so a later recordDate sorts first.
        Collections.sort(recordings, new Comparator<EvledexRecorderRoute>() {
            @Override
            public int compare(EvledexRecorderRoute lhs, EvledexRecorderRoute rhs) {
                // Sort from newest to oldest
                return -Long.valueOf(lhs.recordDate.getTime()).compareTo(rhs.recordDate.getTime());
            }
        });

        return recordings.toArray(new EvledexRecorderRoute[recordings.size()]);
    }

    public void deleteRecording(String fileName)
    {
        File file = new File(sbNaviApplication.getRecordingsDirFile(), fileName);
        // Only an existing regular file is removed; the recorder's state and handle are left
        // unchanged.
        if (file.exists() && !file.isDirectory())
            file.delete();
    }

    public void recordPoint (Location loc) {
        if (_state == EvledexRecorderBase.EvledexRecorderState.EvledexRecorderStateRecording && recordFile != null && jSlg != null) {
            // The timestamp is the device's current time, not the fix time. Each point is tagged
            // with the vehicle type and weather settings current at that moment.
            TracePos tp = new TracePos(loc.getLatitude(), loc.getLongitude(), SbUtils.DateToDouble(new Date()),(int)loc.getSpeed(), (int)loc.getBearing(), (int)loc.getAltitude(), loc.getAccuracy());
            tp.vehType = UserSettings.getVehicleType().ToInt();
            tp.roadCondition = UserSettings.getWeatherConditions().ToInt();
            JNIBridge.evledexLoggerRecordPoint(jSlg, tp);
        }
    }

    /**
     * Reports the current state without changing it.
     */
    public void forceStateUpdate() {
        if (delegate != null)
            delegate.evledexRoutesRecorderStateUpdate(this, state());
    }

    public String getCurrentRecordFilename() {
        return recordFile;
    }

    public static EvledexRoutesRecorder sharedInstance() {
        if(_sharedInstance == null) {
            _sharedInstance = new EvledexRoutesRecorder();
        }
        return _sharedInstance;
    }

    public EvledexRoutesRecorder() {
        // _state starts null, so this call takes the Idle branch. With no handle and no delegate
        // yet, it only sets the state. recordsPath is needed only when recording starts.
        setState(EvledexRecorderBase.EvledexRecorderState.EvledexRecorderStateIdle);
        recordsPath = sbNaviApplication.getRecordingsDirPath();
    }
}
