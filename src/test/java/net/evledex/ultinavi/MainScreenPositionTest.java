/*
 * Robolectric tests that feed positions to the main screen, either through the fix helper or as
 * NMEA lines from a plugged USB receiver. They check where each fix is snapped onto the road,
 * where the tracked map and the self icon go, and what the drive buttons and road label show.
 * After each test the receiver is unplugged, so the receiver plugged in the NMEA test does not
 * reach a test that follows.
 */
package net.evledex.ultinavi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;

import net.evledex.Screen;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.datamodels.stMapPoint;
import net.evledex.ultinavi.util.JNIBridge;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Position: GPS fixes move the self icon and the map, show speed, road and signal; the drive buttons cycle. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenPositionTest {

	@After
	public void unplug() {
		MainScreen.unplugUsbGps();
	}

	@Test
	public void fixesMoveTheSelfIconAndTheTrackedMapAndShowSpeedRoadAndSignal() {
		MainActivity a = MainScreen.open("gr");
		MainScreen.surface(a);
		// Tracking is turned on before the first fix, so the map centre follows every fix below.
		a.findViewById(R.id.button_track).performClick();
		assertTrue(a.glview.trackState);

		// 36 km/h eastwards, a few metres south of Vasilissis Amalias (node 1 23.7275,37.9755 -> node 2 23.7310,37.9760)
		MainScreen.fix(37.97555, 23.7285, 10f, 80f);
		MainScreen.frame(a);
		// snapped square onto the road
		assertEquals(23.728479, a.gpsLocation.getLongitude(), 1e-5);
		assertEquals(37.975640, a.gpsLocation.getLatitude(), 1e-5);
		float[] view = MainScreen.view();
		assertEquals(a.gpsLocation.getLongitude(), view[0], 1e-5);
		assertEquals(a.gpsLocation.getLatitude(), view[1], 1e-5);
		stMapPoint self = new stMapPoint();
		// The snapped position is converted to map units with the same conversion the icon uses,
		// so the two are compared within 1 unit.
		JNIBridge.wgs2mt(new stMapPoint(a.gpsLocation.getLongitude(), a.gpsLocation.getLatitude()), self);
		assertEquals(self.x, a.glview.mapIconPosition.X, 1);
		assertEquals(self.y, a.glview.mapIconPosition.Y, 1);
		PointF onScreen = MainScreen.screenPoint(a.gpsLocation.getLatitude(), a.gpsLocation.getLongitude());
		// With tracking on, the self position is drawn at the centre of the GL view.
		assertEquals(a.glview.getWidth() / 2f, onScreen.x, 1);
		assertEquals(a.glview.getHeight() / 2f, onScreen.y, 1);
		// The fix's 10 is metres per second: 10 × 3.6 = 36 km/h, and the 5 of the next fix gives
		// 18 km/h.
		assertEquals("36 km/h", MainScreen.text(a, R.id.drive_button_left));
		assertEquals("Vasilissis Amalias", MainScreen.text(a, R.id.fixed_road_label));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.image_no_signal).getVisibility());
		// the self arrow, hidden until a fix, shows
		assertEquals(View.VISIBLE, ((ViewGroup) a.findViewById(R.id.frame_icons)).getChildAt(0).getVisibility());

		float iconX = a.glview.mapIconPosition.X;
		MainScreen.fix(37.97575, 23.7300, 5f, 80f);
		MainScreen.frame(a);
		// A move of 0.0015 degrees east has to shift the icon more than 100 map units to the
		// right.
		assertTrue(a.glview.mapIconPosition.X > iconX + 100);
		assertEquals(a.gpsLocation.getLongitude(), MainScreen.view()[0], 1e-5);
		assertEquals("18 km/h", MainScreen.text(a, R.id.drive_button_left));

		// no fix for 5 s: the signal is lost, the next fix brings it back
		MainScreen.wait(5000);
		assertEquals(View.VISIBLE, a.findViewById(R.id.image_no_signal).getVisibility());
		MainScreen.fix(37.97577, 23.7302, 5f, 80f);
		assertEquals(View.INVISIBLE, a.findViewById(R.id.image_no_signal).getVisibility());

		// the drive buttons cycle through their modes
		String[] left = { "Alt: 0 m", "DT: 0 m", "DD: 0 m", "18 km/h" };
		// Each click moves the left button on one mode: altitude, then DT, then DD, and after four
		// clicks it is back at the 18 km/h speed.
		for (String expected : left) {
			a.findViewById(R.id.drive_button_left).performClick();
			assertEquals(expected, MainScreen.text(a, R.id.drive_button_left));
		}
		assertTrue(MainScreen.text(a, R.id.drive_button_right).matches("CT \\d\\d:\\d\\d"));
		// The three other right modes show "..." here; a fourth click returns the button to the
		// clock.
		String[] right = { "TD ...", "TT ...", "AT ..." };
		for (String expected : right) {
			a.findViewById(R.id.drive_button_right).performClick();
			assertEquals(expected, MainScreen.text(a, R.id.drive_button_right));
		}
		a.findViewById(R.id.drive_button_right).performClick();
		assertTrue(MainScreen.text(a, R.id.drive_button_right).startsWith("CT "));
		// The road label toggles the central mode between the next road and the current road;
		// after two clicks it shows the current road again.
		a.findViewById(R.id.fixed_road_label).performClick();
		assertEquals(MainActivity.DriveButtonCentralMode.NextRoad, a.driveButtonCentralMode);
		a.findViewById(R.id.fixed_road_label).performClick();
		assertEquals(MainActivity.DriveButtonCentralMode.CurrentRoad, a.driveButtonCentralMode);
		assertEquals("Vasilissis Amalias", MainScreen.text(a, R.id.fixed_road_label));
	}

	@Test
	public void nmeaLinesOfAUsbReceiverAreThePositionWhileItIsPlugged() throws Exception {
		MainScreen.plugUsbGps();
		((sbNaviApplication) RuntimeEnvironment.getApplication()).onCreate();
		MainActivity a = MainScreen.open("gr");
		assertEquals("USB GPS Device Connected Sucessfully", Screen.dialogMessage());

		// 3758.536 N 02343.800 E is 37.97560, 23.73000; 19.4 knots east
		MainScreen.nmea("GPRMC,101500,A,3758.536,N,02343.800,E,019.4,080.0,170624,,");
		// The check waits until the activity holds a location instead of asserting at once after
		// the NMEA line is sent.
		Screen.await("the USB fix", () -> a.gpsLocation != null);
		// snapped square onto Vasilissis Amalias
		assertEquals(23.729943, a.gpsLocation.getLongitude(), 1e-5);
		assertEquals(37.975849, a.gpsLocation.getLatitude(), 1e-5);
		// 19.4 knots × 1.852 = 35.9 km/h, shown rounded as 36 km/h.
		assertEquals("36 km/h", MainScreen.text(a, R.id.drive_button_left));
		assertEquals("Vasilissis Amalias", MainScreen.text(a, R.id.fixed_road_label));

		// the phone's own GPS is not taken while the receiver is plugged
		MainScreen.fix(37.9790, 23.7275, 5f, 0f);
		// The phone fix is ignored: both the position and the speed stay those of the receiver's
		// line.
		assertEquals(23.729943, a.gpsLocation.getLongitude(), 1e-5);
		assertEquals("36 km/h", MainScreen.text(a, R.id.drive_button_left));
	}
}
