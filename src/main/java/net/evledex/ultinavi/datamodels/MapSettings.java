/*
 * Keeps the last map zoom, rotation, tilt and position in static fields that are loaded from
 * private SharedPreferences when the class is first used. Setters change only memory and raise a
 * dirty flag; saveSettings writes every value back and clears the flag, so getDirtyFlag tells
 * whether unsaved changes exist.
 */
package net.evledex.ultinavi.datamodels;

import android.content.Context;
import android.content.SharedPreferences;

public class MapSettings {
    private static final String      PREFS_NAME                     = "mapSettings";
    /**
     * True after any setter runs and false again after saveSettings; loadSettings leaves it
     * unchanged.
     */
    static Boolean                   settingsDirtyFlag              = false;
    private static stMapPoint        settingsLastMapPosition        = new stMapPoint();
    private static int               settingsLastMapZoom            = 0;
    private static float             settingsLastMapRotation        = 0.0f;
    private static float             settingsLastMapTilt            = 0.0f;
    /**
     * The application context must already exist when this class is first touched.
     */
    private static SharedPreferences mSettings = sbNaviApplication.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    // SETTINGS KEYS
    private static final String settingsLastMapZoomKey          = "settingsLastMapZoom";
    private static final String settingsLastMapRotationKey      = "settingsLastMapRotation";
    private static final String settingsLastMapTiltKey          = "settingsLastMapTilt";

    private static final String settingsLastMapPositionKeyX     = "settingsLastMapPosition.x";
    private static final String settingsLastMapPositionKeyY     = "settingsLastMapPosition.y";

    public static Boolean getDirtyFlag() {
        return settingsDirtyFlag;
    }

    public static int lastMapZoom()       {
        return settingsLastMapZoom;
    }

    public static void setLastMapZoom(int v) {
        settingsDirtyFlag = true;
        settingsLastMapZoom = v;
    }

    public static float lastMapRotation() {
        return settingsLastMapRotation;
    }

    public static void setLastMapRotation(float v) {
        settingsDirtyFlag = true;
        settingsLastMapRotation = v;
    }

    public static float lastMapTilt() {
        return settingsLastMapTilt;
    }

    public static void setLastMapTilt(float v) {
        settingsDirtyFlag = true;
        settingsLastMapTilt = v;
    }

    public static stMapPoint lastMapPosition()  {
        // NaN coordinates are replaced by 0 before returning. The returned object is the shared
        // static instance, so changing it alters the stored position without raising the dirty
        // flag.
        if ( Double.isNaN( MapSettings.settingsLastMapPosition.x ) )  MapSettings.settingsLastMapPosition.x = 0b0;
        if ( Double.isNaN( MapSettings.settingsLastMapPosition.y ) )  MapSettings.settingsLastMapPosition.y = 0b0;
        return settingsLastMapPosition;
    }

    public static void setLastMapPosition(double x, double y)
    {
        settingsDirtyFlag = true;
        settingsLastMapPosition.x = x;
        settingsLastMapPosition.y = y;
    }


    // Load settings from preferences
    //
    public static void loadSettings()
    {
        // Defaults when a key is absent: zoom 8, rotation and tilt 0, and 9999 for both position
        // coordinates.
        settingsLastMapZoom             = mSettings.getInt  ( settingsLastMapZoomKey, 8  );
        settingsLastMapRotation         = mSettings.getFloat( settingsLastMapRotationKey, 0.0f  );
        settingsLastMapTilt             = mSettings.getFloat( settingsLastMapTiltKey, 0.0f  );

        // The position is stored as float, so a double coordinate keeps only float precision after
        // a save and reload.
        settingsLastMapPosition.x       = mSettings.getFloat( settingsLastMapPositionKeyX,    9999.0f  );
        settingsLastMapPosition.y       = mSettings.getFloat( settingsLastMapPositionKeyY,    9999.0f  );
    }

    // Save settings to preferences
    //
    public static void saveSettings()
    {
        SharedPreferences.Editor editor = mSettings.edit();

        editor.putInt(settingsLastMapZoomKey, settingsLastMapZoom);
        editor.putFloat(settingsLastMapRotationKey, settingsLastMapRotation);
        editor.putFloat(settingsLastMapTiltKey, settingsLastMapTilt);

        editor.putFloat(settingsLastMapPositionKeyX, (float) settingsLastMapPosition.x);
        editor.putFloat(settingsLastMapPositionKeyY, (float) settingsLastMapPosition.y);

        // commit writes synchronously, and the flag is cleared only after it.
        editor.commit();
        settingsDirtyFlag = false;
    }

    static
    {
        // Runs once on first use of the class, after the static fields above, so values are
        // available without an explicit load call.
        MapSettings.loadSettings();
    }
}
