/*
 * Opens the dashboard screen with no extras, feeds it GPS fixes through the TestMaps helpers and
 * reads back what its text views show. The first test sends three fixes and checks the current,
 * maximum and average speed and the altitude. The second test sends a hand-built fix that carries
 * no satellite count and checks that the coordinates label is still filled in.
 */
package net.evledex.ultinavi.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import net.evledex.TestMaps;
import net.evledex.ultinavi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

	/**
	 * Reads a view's text as a String; the id must belong to a TextView, or the cast fails.
	 */
	private static String text(DashboardActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void theDashboardShowsTheSpeedAltitudeAndStatisticsOfFedFixes() {
		TestMaps.startGps();
		// Opened from the main screen without extras (MainActivity.showDashboardActivity).
		DashboardActivity screen = Robolectric.buildActivity(DashboardActivity.class).setup().get();

		// The third argument is a speed in m/s and the fourth is the altitude. Multiplying by 3.6
		// gives km/h: 10 gives 36, 20 gives 72 and 15 gives 54.
		TestMaps.gpsFix(37.9755, 23.7275, 10f, 100); // 36 km/h
		TestMaps.gpsFix(37.9757, 23.7290, 20f, 110); // 72 km/h
		TestMaps.gpsFix(37.9760, 23.7310, 15f, 120); // 54 km/h

		// The current-speed labels show the last fix (54 km/h). The maximum speed label keeps 72
		// km/h from the second fix.
		assertEquals("54", text(screen, R.id.label_speed));
		assertEquals("54", text(screen, R.id.label_speed_speed));
		assertEquals("54", text(screen, R.id.dashboard_gauges_speed_text));
		assertEquals("72", text(screen, R.id.label_speed_maxspeed));
		// The average is the processor's alpha filter over a window of 10: 36, then 55.8, then 55.1.
		assertEquals("55", text(screen, R.id.label_speed_avgspeed));
		// Both altitude labels read 120 because the last fix is also the highest of the three.
		assertEquals("120", text(screen, R.id.label_altitude));
		assertEquals("120", text(screen, R.id.label_speed_maxaltitude));
	}

	@Test
	public void aGpsFixWithoutASatelliteCountIsShown() {
		TestMaps.startGps();
		DashboardActivity screen = Robolectric.buildActivity(DashboardActivity.class).setup().get();

		// This fix is built by hand with no extras, so it has no satellite count. Its times come
		// from the current clocks.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(37.9755);
		fix.setLongitude(23.7275);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(System.nanoTime());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

		// Only the start of the label is checked.
		assertTrue(text(screen, R.id.label_coordinates_label_gps).startsWith("Location: GPS ["));
	}
}
