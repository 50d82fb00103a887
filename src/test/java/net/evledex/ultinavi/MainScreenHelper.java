package net.evledex.ultinavi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import net.evledex.Screen;
import net.evledex.TestMaps;
import net.evledex.crypto.CryptoAlgorithmsPair;
import net.evledex.protocols.EvledexHttpProtocol;
import net.evledex.protocols.EvledexHttpProtocol.EvledexHttpProtocolFinishStatus;
import net.evledex.protocols.EvledexHttpProtocol.EvledexHttpProtocolResponseStatus;
import net.evledex.protocols.EvledexHttpProtocol.EvledexHttpProtocolVerb;
import net.evledex.stubs.StandInServers;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.social.models.Feed;
import net.evledex.ultinavi.util.JNIBridge;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The main map screen as a user meets it: the Athens map installed, GPS on, fixes fed one by one. */
public final class MainScreenHelper {

	private static long fixTime = 1_700_000_000_000L;

	private MainScreenHelper() {
	}

	/** Installs the map gr (Athens centre) and opens the main screen with location allowed and GPS on. */
	public static MainActivity open() {
		// A fresh process: no way-points, position or contacts yet, the engine's view at its start values.
		sbNaviApplication.wayPoints = null;
		sbNaviApplication.currentGPSLoation = null;
		Feed.getSharedFeed().clear();
		Feed.getSharedFeed().save();
		JNIBridge.setZoom(12f);
		JNIBridge.setTilt(0f);
		JNIBridge.rotateTo(0f);
		TestMaps.install("gr");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return main;
	}

	/** One GPS fix (speed in m/s, bearing in degrees), then 600 ms of the main looper (the request interval is 500 ms). */
	public static void fix(double lat, double lon, float speed, float bearing) {
		fixTime += 1000;
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setSpeed(speed);
		l.setBearing(bearing);
		l.setAccuracy(5);
		l.setTime(fixTime);
		l.setElapsedRealtimeNanos(fixTime * 1_000_000L);
		shadowOf(locationManager()).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	private static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Registers a user on the web service stand-in (through the app's protocol client); returns the email. */
	public static String registered(String nickname) throws Exception {
		StandInServers.startWebService();
		String email = nickname.toLowerCase() + System.nanoTime() + "@mail.example";
		call(EvledexHttpProtocolVerb.Registration, false, "email", email, "password", "secret", "nickname", nickname);
		return email;
	}

	/**
	 * A new user, logged in with this device (its key sent and the device associated) and the
	 * credentials saved, as the account screen leaves a new device; returns the email.
	 */
	public static String signedIn() throws Exception {
		String email = registered("Driver");
		call(EvledexHttpProtocolVerb.Login, true, "email", email, "password", "secret", "associateDeviceFlag", 1, "deviceNickName", "Test phone");
		sbNaviApplication.saveEvledexCredentials(email, "secret");
		return email;
	}

	/** One call of the app's protocol client to the stand-in, with string or int values; it must succeed. */
	private static void call(EvledexHttpProtocolVerb verb, boolean sendKey, Object... nameValues) {
		CryptoAlgorithmsPair crypto = new CryptoAlgorithmsPair();
		sbNaviApplication.getCryptoAlgorithms(crypto);
		EvledexHttpProtocol protocol = new EvledexHttpProtocol("https://www.navcloud.example/webservice/", crypto.encryptionAlgorithm, crypto.signingAlgorithm);
		for (int i = 0; i < nameValues.length; i += 2) {
			if (nameValues[i + 1] instanceof Integer) protocol.addParameter((String) nameValues[i], (int) (Integer) nameValues[i + 1]);
			else protocol.addParameter((String) nameValues[i], (String) nameValues[i + 1]);
		}
		AtomicReference<EvledexHttpProtocolFinishStatus> finished = new AtomicReference<>();
		protocol.delegate = (p, v, status) -> finished.set(status);
		protocol.sendCallWithVerb(verb, sbNaviApplication.getDeviceID(), sendKey);
		Screen.await(verb + " answered", () -> finished.get() != null);
		assertEquals(verb + ": " + protocol.protocolErrorMessage, EvledexHttpProtocolResponseStatus.Success, protocol.responseStatus);
	}

	/** The showing dialog with that title, or null (boxes of other jobs may pop up meanwhile). */
	public static AlertDialog dialogTitled(String title) {
		idle();
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle())))
				return (AlertDialog) d;
		return null;
	}

	/** Long-presses the map at that place (the GL view hands the place to the screen) and returns the pin's view set there. */
	public static View longPress(MainActivity main, double lat, double lon) {
		ViewGroup icons = main.findViewById(R.id.frame_icons);
		int before = icons.getChildCount();
		main.onMapLongPress((float) lat, (float) lon);
		assertEquals("a pin on the nearest road", before + 1, icons.getChildCount());
		return icons.getChildAt(before);
	}

	/** Taps the pin and picks that entry of its menu ("Route to here", "Share this point", ...). */
	public static void pinMenu(View pin, String entry) {
		pin.performClick();
		idle();
		ListView menu = Screen.dialog().getListView();
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (entry.equals(String.valueOf(menu.getAdapter().getItem(i)))) {
				shadowOf(Screen.dialog()).clickOnItem(i);
				idle();
				return;
			}
		}
		throw new AssertionError("no entry " + entry);
	}

	/**
	 * The categories of the data screen. The app reads them from a data-sections XML that is not in
	 * the tree (sbNaviApplication leaves the list empty); this one, read by the app's own loader,
	 * stands for it: one category with one type (id 12).
	 */
	public static void installDataSections() {
		sbNaviApplication.evledexDataSections.clear();
		sbNaviApplication.evledexDataSections.loadFromXmlString("<sections><section><title>Hazards</title><groups><group>"
				+ "<title>Road works</title><items><item><id>12</id><title>Road works ahead</title><subitems/></item></items>"
				+ "</group></groups></section></sections>");
	}
}
