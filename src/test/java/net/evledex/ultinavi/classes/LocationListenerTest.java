/*
 * Feeds two simulated GPS fixes through the app's location listener and checks what the listener
 * hands to its delegate. TrackingActivity is registered as the delegate by
 * sbNaviApplication.startLocationListener and keeps only the latest fix and time frame it
 * receives. The test expects the second fix, a time frame equal to the 1.5 s gap between the two
 * fixes, and the same fix reported by the listener as its current best location.
 */
package net.evledex.ultinavi.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;
import java.util.Date;

import net.evledex.ultinavi.datamodels.sbNaviApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationListenerTest {

	/**
	 * Keeps only the values from the most recent locationUpdate call, so the assertions see the
	 * last fix delivered. GPSEnableChanged is left empty because the test never checks it.
	 */
	public static class TrackingActivity extends Activity implements EvledexLocationListenerDelegate {
		Location last;
		double lastTimeFrame;

		@Override
		public void locationUpdate(Location loc, Date fixDate, boolean isLocationNew, double timeFrame) {
			last = loc;
			lastTimeFrame = timeFrame;
		}

		@Override
		public void GPSEnableChanged(Boolean enable) {
		}
	}

	/**
	 * Uses one millisecond value for both the wall-clock time and the elapsed-realtime
	 * nanoseconds, so both clocks advance together between fixes; for example, 10_000 ms becomes
	 * 10_000_000_000 ns.
	 */
	private static Location fix(double lat, double lon, long time) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(time);
		location.setElapsedRealtimeNanos(time * 1_000_000L);
		return location;
	}

	@Test
	public void gpsFixesReachTheDelegateWithTheirTimeFrame() {
		// The fine-location permission and the enabled GPS provider are set up before the listener
		// is started.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		TrackingActivity activity = Robolectric.buildActivity(TrackingActivity.class).setup().get();

		sbNaviApplication.startLocationListener(activity);
		// Runs any pending main-looper work before the first fix is simulated.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(locationManager).simulateLocation(fix(37.9838, 23.7275, 10_000));
		// Moves the main looper's clock forward by 1500 ms, the same gap as between the two fix
		// times of 10 000 and 11 500 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		shadowOf(locationManager).simulateLocation(fix(37.9840, 23.7276, 11_500));
		shadowOf(Looper.getMainLooper()).idle();

		assertNotNull(activity.last);
		assertEquals(37.9840, activity.last.getLatitude(), 1e-9);
		// The expected 1.5 is (11 500 − 10 000) ms / 1000, which is the gap in seconds between the
		// two fixes.
		assertEquals(1.5, activity.lastTimeFrame, 1e-9);
		assertEquals(activity.last, sbNaviApplication.locationListener.getCurrentBestLocation());
	}
}
