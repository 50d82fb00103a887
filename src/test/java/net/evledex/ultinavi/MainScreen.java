package net.evledex.ultinavi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PointF;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import net.evledex.Screen;
import net.evledex.crypto.CryptoAlgorithmsPair;
import net.evledex.protocols.EvledexHttpProtocol;
import net.evledex.protocols.EvledexHttpProtocol.EvledexHttpProtocolFinishStatus;
import net.evledex.protocols.EvledexHttpProtocol.EvledexHttpProtocolResponseStatus;
import net.evledex.protocols.EvledexHttpProtocol.EvledexHttpProtocolVerb;
import net.evledex.stubs.StandInServers;

import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.datamodels.MapIcon;
import net.evledex.ultinavi.datamodels.MapIconsCollection;
import net.evledex.ultinavi.datamodels.Point2D;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.social.models.Feed;
import net.evledex.ultinavi.usb.UsbGpsSerialPort;
import net.evledex.ultinavi.util.JNIBridge;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * A user's hands on the main map screen: maps installed, GPS fixes fed (from Android's location
 * service or the USB receiver), fingers on the map view, and the GL thread's calls to the renderer,
 * which Robolectric never makes (it has no GL context, so the render thread waits for a surface).
 */
final class MainScreen {

	private static long fixTime = 1_700_000_000_000L;

	private MainScreen() {
	}

	/** Unzips stubs/data/maps/&lt;id&gt;.zip into the maps folder, as a download would. */
	static void installMap(String id) {
		File dir = new File(sbNaviApplication.getStorageMapsDirFile(), id);
		dir.mkdirs();
		SbUtils.unzipFileToDirectory(new File("stubs/data/maps/" + id + ".zip"), dir);
	}

	/**
	 * Opens the main screen with those maps installed (the last one selected) and the location
	 * permitted and on. The way-points, position and contacts live in statics of the application
	 * (the view state in the engine's), as in one process; a test starts a new process's worth of them.
	 */
	static MainActivity open(String... maps) {
		for (String id : maps) installMap(id);
		sbNaviApplication.mapConfigs.readAvailableConfigs();
		UserSettings.setSelectedMapID(maps[maps.length - 1]);
		sbNaviApplication.wayPoints = null;
		sbNaviApplication.currentGPSLoation = null;
		Feed.getSharedFeed().clear();
		Feed.getSharedFeed().save();
		JNIBridge.setZoom(12f);
		JNIBridge.setTilt(0f);
		JNIBridge.rotateTo(0f);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return a;
	}

	static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void wait(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** A GPS fix a second after the previous one, delivered once that second has passed. */
	static void fix(double lat, double lon, float speedMps, float bearing) {
		fixTime += 1000;
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setSpeed(speedMps);
		l.setBearing(bearing);
		l.setAccuracy(5);
		l.setTime(fixTime);
		l.setElapsedRealtimeNanos(fixTime * 1_000_000L);
		wait(1000);
		shadowOf(locationManager()).simulateLocation(l);
		idle();
	}

	static String text(MainActivity a, int id) {
		return String.valueOf(((TextView) a.findViewById(id)).getText());
	}

	/** The drawable resource an image view shows. */
	static int image(MainActivity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	// ---- the GL thread ----------------------------------------------------------------------

	/** The GL thread's first calls: the surface is made and sized like the view, then a frame. */
	static void surface(MainActivity a) {
		a.glview.renderer.onSurfaceCreated(null, null);
		a.glview.renderer.onSurfaceChanged(null, a.glview.getWidth(), a.glview.getHeight());
		frame(a);
	}

	/** One frame of the GL thread, then the UI thread's share of it. */
	static void frame(MainActivity a) {
		a.glview.renderer.onDrawFrame(null);
		idle();
	}

	/** The engine's view state: [0,1] centre lon/lat, [5] zoom level, [6] rotation, [7] tilt. */
	static float[] view() {
		float[] v = new float[12];
		JNIBridge.getCurrentValues(v);
		return v;
	}

	/** Where the map view shows that place. */
	static PointF screenPoint(double lat, double lon) {
		Point2D world = new Point2D(), screen = new Point2D();
		JNIBridge.computeGlobalWorldPosition(new Point2D((float) lon, (float) lat), world);
		JNIBridge.computeGlobalProjection(world, screen);
		return new PointF(screen.X, screen.Y);
	}

	// ---- fingers on the map view ------------------------------------------------------------

	/** A touch of n fingers (x, y pairs) at those times. */
	static MotionEvent touch(long down, long at, int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(down, at, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** A finger held on that place until the view takes it as a long press. */
	static void longPress(MainActivity a, double lat, double lon) {
		PointF p = screenPoint(lat, lon);
		long t = SystemClock.uptimeMillis();
		a.glview.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, p.x, p.y));
		wait(700);
		a.glview.dispatchTouchEvent(touch(t, t + 700, MotionEvent.ACTION_UP, p.x, p.y));
		idle();
	}

	/** Two quick taps in the middle of the map. */
	static void doubleTap(MainActivity a) {
		float x = a.glview.getWidth() / 2f, y = a.glview.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		a.glview.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, x, y));
		a.glview.dispatchTouchEvent(touch(t, t + 50, MotionEvent.ACTION_UP, x, y));
		a.glview.dispatchTouchEvent(touch(t + 150, t + 150, MotionEvent.ACTION_DOWN, x, y));
		a.glview.dispatchTouchEvent(touch(t + 150, t + 200, MotionEvent.ACTION_UP, x, y));
		wait(400);
	}

	private static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
	private static final int SECOND_UP = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

	/** Two fingers down at {x1, y1, x2, y2}, moved through the given positions, then lifted. */
	static void twoFingers(MainActivity a, float[] start, float[]... moves) {
		long t = SystemClock.uptimeMillis();
		a.glview.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, start[0], start[1]));
		a.glview.dispatchTouchEvent(touch(t, t + 10, SECOND_DOWN, start));
		float[] last = start;
		for (int i = 0; i < moves.length; i++) {
			last = moves[i];
			a.glview.dispatchTouchEvent(touch(t, t + 30 + 20 * i, MotionEvent.ACTION_MOVE, last));
		}
		a.glview.dispatchTouchEvent(touch(t, t + 40 + 20 * moves.length, SECOND_UP, last));
		a.glview.dispatchTouchEvent(touch(t, t + 50 + 20 * moves.length, MotionEvent.ACTION_UP, last[0], last[1]));
		idle();
	}

	// ---- what the screen keeps to itself ----------------------------------------------------

	/** The screen's own pins (long press and search results); index 0 is its current location. */
	static MapIconsCollection pins(MainActivity a) throws Exception {
		Field f = MainActivity.class.getDeclaredField("pins");
		f.setAccessible(true);
		return (MapIconsCollection) f.get(a);
	}

	/** The result of the route request the screen has just started, once its job has finished. */
	static RouteRequestResult routeResult(MainActivity a) throws Exception {
		Field f = MainActivity.class.getDeclaredField("routeJob");
		f.setAccessible(true);
		RouteRequestJob job = (RouteRequestJob) f.get(a);
		RouteRequestResult r = job.get(20, TimeUnit.SECONDS);
		idle();
		return r;
	}

	/** Taps the pin and picks the entry of its menu with that text ("Route to here", ...). */
	static void pinMenu(MapIcon pin, String entry) {
		pin.mImageView.performClick();
		idle();
		AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			if (entry.equals(String.valueOf(menu.getListView().getAdapter().getItem(i)))) {
				shadowOf(menu).clickOnItem(i);
				idle();
				return;
			}
		}
		throw new AssertionError("no entry " + entry);
	}

	/** The showing box with that title, or null (boxes of other jobs may pop up meanwhile). */
	static AlertDialog dialogTitled(String title) {
		idle();
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle())))
				return (AlertDialog) d;
		return null;
	}

	// ---- the web service ----------------------------------------------------------------------

	/** Registers a user on the web service stand-in (through the app's protocol client); returns the email. */
	static String registered(String nickname) {
		StandInServers.startWebService();
		String email = nickname.toLowerCase() + System.nanoTime() + "@mail.example";
		call(EvledexHttpProtocolVerb.Registration, false, "email", email, "password", "secret", "nickname", nickname);
		return email;
	}

	/**
	 * A new user, logged in with this device (its key sent and the device associated) and the
	 * credentials saved, as the account screen leaves a new device; returns the email.
	 */
	static String signedIn() {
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

	// ---- the USB GPS receiver ---------------------------------------------------------------

	/** Plugs a GPS receiver (a bulk IN and OUT endpoint) into USB with the app's permission. */
	static void plugUsbGps() {
		UsbInterface iface = new UsbInterface(0, 0, "GPS", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
		iface.setEndpoints(new Parcelable[] { new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
		UsbConfiguration configuration = new UsbConfiguration(1, "GPS", 0, 100);
		configuration.setInterfaces(new Parcelable[] { iface });
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1546, 0x01a7, 0, 0, 0, "u-blox", "GPS receiver", "1.0",
				new UsbConfiguration[] { configuration }, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
		UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		shadowOf(manager).addOrUpdateUsbDevice(device, true);
	}

	/** The receiver sends one NMEA sentence (the checksum is added) down the port the app opened. */
	static void nmea(String body) throws Exception {
		int sum = 0;
		for (char c : body.toCharArray()) sum ^= c;
		Field f = UsbGpsSerialPort.class.getDeclaredField("connection");
		f.setAccessible(true);
		UsbDeviceConnection connection = (UsbDeviceConnection) f.get(sbNaviApplication.mUsbPort);
		shadowOf(connection).writeIncomingData(String.format("$%s*%02X\r\n", body, sum).getBytes(StandardCharsets.US_ASCII));
	}

	/** Unplugs the receiver; the application keeps its port in statics that outlive a test. */
	static void unplugUsbGps() {
		if (sbNaviApplication.mUsbPort != null) sbNaviApplication.mUsbPort.close();
		sbNaviApplication.mUsbPort = null;
		sbNaviApplication.mSerialIoManager = null;
		sbNaviApplication.mUsbDevice = null;
	}
}
