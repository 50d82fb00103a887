package net.evledex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;

import net.evledex.ultinavi.MainActivity;
import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.EvledexLocationListenerDelegate;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test maps from stubs/data/maps, and the small waits, list clicks and GPS fixes the screen tests share. */
public final class TestMaps {
	private TestMaps() {
	}

	/** Opens the main screen on the Athens map, with the app's location listener running on GPS. */
	public static MainActivity startGps() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		install("gr");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** A GPS fix one second after the last, as Android's GNSS provider gives it (with its satellite count). */
	public static void gpsFix(double lat, double lon, float speedMps, double altitude) {
		fixTime += 1000;
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setSpeed(speedMps);
		l.setBearing(90);
		l.setAltitude(altitude);
		l.setAccuracy(5);
		l.setTime(fixTime);
		l.setElapsedRealtimeNanos(fixTime * 1_000_000L);
		Bundle extras = new Bundle();
		extras.putInt("satellites", 8);
		l.setExtras(extras);
		shadowOf(locationManager()).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	private static long fixTime = System.currentTimeMillis();

	private static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/** Installs stubs/data/maps/&lt;id&gt;.zip as a map and makes it the active one. */
	public static void install(String id) {
		File dir = new File(sbNaviApplication.getStorageMapsDirFile(), id);
		dir.mkdirs();
		SbUtils.unzipFileToDirectory(new File("stubs/data/maps/" + id + ".zip"), dir);
		sbNaviApplication.mapConfigs.readAvailableConfigs();
		sbNaviApplication.mapConfigs.setActiveConfig(id);
	}

	/** Idles the main looper until the condition holds (AsyncTasks run on their own threads). */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/** The row of a table screen's list whose title is the given text, as its adapter draws it. */
	public static View row(Activity activity, String title) {
		return row(activity, title, 0);
	}

	/** The nth (from 0) row of that title, for titles that several sections repeat. */
	public static View row(Activity activity, String title, int nth) {
		return row(activity, R.id.textView_Title, title, nth);
	}

	/** The row whose subtitle is the given text. */
	public static View rowWithSubtitle(Activity activity, String subtitle) {
		return row(activity, R.id.textView_Subtitle, subtitle, 0);
	}

	private static View row(Activity activity, int textId, String text, int nth) {
		ListView list = (ListView) activity.findViewById(R.id.list_view);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			TextView t = (TextView) v.findViewById(textId);
			if (v.findViewById(R.id.tableRow_container) != null && t != null && text.equals(t.getText().toString())
					&& nth-- == 0)
				return v;
		}
		throw new AssertionError("no row " + text);
	}

	/** Types into the screen's first text field as a user does: it takes the focus and gets the text. */
	public static void typeIntoFirstField(Activity activity, String text) {
		ListView list = (ListView) activity.findViewById(R.id.list_view);
		for (int i = 0; i < list.getChildCount(); i++) {
			EditText field = (EditText) list.getChildAt(i).findViewById(R.id.text_item);
			if (field != null && field.getVisibility() == View.VISIBLE) {
				field.requestFocus();
				field.setText(text);
				return;
			}
		}
		throw new AssertionError("no text field");
	}
}
