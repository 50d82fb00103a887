package net.evledex.ultinavi.datamodels;

import android.app.Application;
import android.content.Context;
import android.util.Log;

/**
 * The application object. Every member is static: the screens and models reach the context,
 * the settings and the shared collections through this class.
 */
public class sbNaviApplication extends Application {

	private static final String TAG = "sbNaviApplication";

	public static final String UTF8 = "UTF-8";

	private static Context appContext;

	/** Keeps the screen on while set (tracking or recording). */
	public static boolean shouldAlwaysBeOn = false;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
	}

	public static Context getAppContext() {
		return appContext;
	}

	public static void logException(Exception e) {
		Log.e(TAG, "Exception", e);
	}
}
