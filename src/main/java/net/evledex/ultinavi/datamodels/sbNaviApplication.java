/*
 * Sets up process-wide state when the app starts and then serves it through static members.
 * onCreate stores the context and a copy of the system display metrics, loads the stored edition
 * and its feature limits, and creates the storage folders. It then reads the map and voice
 * configurations, builds the shared collections and helpers, and opens a USB GNSS receiver if one
 * opens. Every helper that uses appContext needs onCreate to have run first. One private
 * preferences file holds the edition, the licence code, the account, the device key pair, the last
 * cloud version and the device ID.
 */
package net.evledex.ultinavi.datamodels;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;
import java.io.InputStream;
import java.util.Locale;
import java.util.UUID;

import net.evledex.crypto.CryptoAlgorithmsPair;
import net.evledex.crypto.RSACryptography;
import net.evledex.nmea.GnssStatus;
import net.evledex.nmea.NmeaParser;
import net.evledex.nmea.NmeaParserListener;
import net.evledex.sb4r.models.RoutingSegmentInfosCollection;
import net.evledex.sb4r.mqtt.TrafficAlertsSubscriber;
import net.evledex.ultinavi.R;
import net.evledex.ultinavi.auxforms.SearchRoadsActivity;
import net.evledex.ultinavi.classes.CloudVersionInfo;
import net.evledex.ultinavi.classes.EvledexDataRecorder;
import net.evledex.ultinavi.classes.EvledexLocationListener;
import net.evledex.ultinavi.classes.EvledexRoutesRecorder;
import net.evledex.ultinavi.classes.FeaturesLimits;
import net.evledex.ultinavi.classes.LicenseDetails;
import net.evledex.ultinavi.classes.LoginCredentials;
import net.evledex.ultinavi.classes.NavAssistant;
import net.evledex.ultinavi.classes.ReverseOneWaysDetector;
import net.evledex.ultinavi.classes.RouteReplayer;
import net.evledex.ultinavi.dashboard.StatisticsProcessor;
import net.evledex.ultinavi.inapp.InAppProduct;
import net.evledex.ultinavi.inapp.InAppProductsCollection;
import net.evledex.ultinavi.usb.UsbGpsSerialPort;

/**
 * The application object. Every member is static: the screens and models reach the context,
 * the settings and the shared collections through this class.
 */
public class sbNaviApplication extends Application {

	private static final String TAG = "sbNaviApplication";

	/** The application's own preferences: edition, licence, account, device key, cloud version, device ID. */
	private static final String APP_PREFS = "appData";

	public enum AppFlavor { Standard, Car }

	public static AppFlavor appFlavor = AppFlavor.Standard;

	public static final String UTF8 = "UTF-8";

	public static final String[] RequiredPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

	/**
	 * Set in onCreate and null before it, so no static helper below may run earlier.
	 */
	private static Context appContext;
	/**
	 * The metrics as the system gave them at start; applyDpiMagnification scales from these and
	 * restoreDpiMagnification returns to them, so magnifications never compound.
	 */
	private static DisplayMetrics systemDisplayMetrics;
	/**
	 * Free until loadAppVersionInfo reads the stored edition; only that method sets it.
	 */
	private static InAppProduct.AppVersionType appVersionType = InAppProduct.AppVersionType.Free;
	/**
	 * Raised by activityResumed and lowered by activityPaused, so it counts resumed activities as
	 * long as each activity pairs the two calls.
	 */
	private static int activitiesInForeground = 0;
	/**
	 * The activity the current locationListener was made for; startLocationListener compares
	 * against it to decide whether to rebuild.
	 */
	private static Activity locationListenerActivity;

	/**
	 * Stays null if the package lookup in onCreate failed.
	 */
	public static PackageInfo packageInfo;

	/** Keeps the screen on while set (tracking or recording). */
	public static boolean shouldAlwaysBeOn = false;
	public static boolean hasCheckedForUpdate = false;
	public static boolean hasShownUpdateMessage = false;

	public static SearchRoadsActivity.SearchState LastSearchState = new SearchRoadsActivity.SearchState();

	/**
	 * Rebuilt together with appVersionType in loadAppVersionInfo.
	 */
	public static FeaturesLimits featureLimits;
	public static MapConfigsCollection mapConfigs;
	public static VoiceConfigsCollection voiceConfigs;
	public static FavouritesCollection favourites;
	public static UserMacrosCollection userMacros;
	/** Created by the main screen, which owns the pins' views. */
	public static MapIconsCollection wayPoints = null;
	public static NavAssistant navAssistant;
	public static RouteReplayer routeReplayer;
	public static EvledexRoutesRecorder evledexRoutesRecorder;
	public static EvledexDataRecorder evledexDataRecorder;
	public static StatisticsProcessor statisticsProcessor;
	public static ReverseOneWaysDetector reverseOneWaysDetector;
	public static TrafficAlertsSubscriber trafficAlertsSubscriber;
	public static RoutingSegmentInfosCollection routingSegmentInfos;
	public static GLProgramCompilationResultsCollection glProgramCompilationResults;
	public static EvledexDataSectionsCollection evledexDataSections;
	public static InAppProductsCollection inAppProducts;

	/**
	 * Made by startLocationListener and null until its first call.
	 */
	public static EvledexLocationListener locationListener = null;
	public static Location currentGPSLoation = null;

	/** The USB GNSS receiver, when one is attached. */
	public static NmeaParser mNmeaParser;
	/**
	 * Set by openUsbGps when a port opens, with mUsbPort and mSerialIoManager holding the same
	 * port object; all three stay null otherwise.
	 */
	public static UsbDevice mUsbDevice = null;
	public static UsbGpsSerialPort mUsbPort = null;
	public static UsbGpsSerialPort mSerialIoManager = null;
	/**
	 * Copied from the parser by the listener added in onCreate; null until the parser's first
	 * status update.
	 */
	public static GnssStatus mLastGnssStatus = null;
	public static Location mLastGnssLocation = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// Comes first because prefs, the storage getters and the resource helpers all read
		// appContext.
		appContext = getApplicationContext();
		systemDisplayMetrics = new DisplayMetrics();
		// setTo copies the values, so the later in-place scaling of the resources' metrics leaves
		// this baseline as it was.
		systemDisplayMetrics.setTo(getResources().getDisplayMetrics());
		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (Exception e) {
			// A failed lookup is only logged, and packageInfo stays null.
			logException(e);
		}

		// Needs appContext for the preferences; it sets both appVersionType and featureLimits.
		loadAppVersionInfo();

		// Called for their side effect: each getter creates its folder if missing, so the folders
		// exist before the collections below scan them.
		getStorageDirFile();
		getStorageMapsDirFile();
		getStorageVoicesDirFile();
		getRecordingsDirFile();
		getEvledexDataDirFile();
		getSocialDataDirFile();

		mapConfigs = new MapConfigsCollection(getStorageMapsDirPath());
		voiceConfigs = new VoiceConfigsCollection(getStorageVoicesDirFile().getAbsolutePath());
		// Each collection is made with its folder path first and then reads the configurations
		// found there.
		mapConfigs.readAvailableConfigs();
		voiceConfigs.readAvailableConfigs();

		favourites = new FavouritesCollection();
		userMacros = new UserMacrosCollection();
		navAssistant = new NavAssistant();
		routeReplayer = new RouteReplayer();
		evledexRoutesRecorder = new EvledexRoutesRecorder();
		evledexDataRecorder = new EvledexDataRecorder();
		statisticsProcessor = new StatisticsProcessor(10, 600);
		reverseOneWaysDetector = new ReverseOneWaysDetector();
		routingSegmentInfos = new RoutingSegmentInfosCollection();
		glProgramCompilationResults = new GLProgramCompilationResultsCollection();
		evledexDataSections = EvledexDataSectionsCollection.evledexDataSectionsFromAssetFile("evledex_data_sections.xml");
		// A missing or unreadable asset gives null, and an empty collection takes its place so
		// that the field is not null after onCreate.
		if (evledexDataSections == null) evledexDataSections = new EvledexDataSectionsCollection();
		inAppProducts = InAppProductsCollection.standardCollection();
		trafficAlertsSubscriber = new TrafficAlertsSubscriber();

		mNmeaParser = new NmeaParser();
		// On each status update the parser's latest status and location are copied into the static
		// fields for the screens to read.
		mNmeaParser.addListener(new NmeaParserListener() {
			@Override
			public void nmeaParserStatusUpdate(NmeaParser parser) {
				mLastGnssStatus = parser.getGnssStatus();
				mLastGnssLocation = parser.getLocation();
			}
		});
		// Runs after the parser exists, because the port's line listener passes every line to
		// mNmeaParser.
		openUsbGps();
	}

	/** Opens the first USB device as the GNSS receiver and feeds its NMEA lines to the parser. */
	private void openUsbGps() {
		UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
		// Without a USB service no receiver is opened.
		if (usbManager == null) return;
		// Devices are tried in the map's order, and the first that UsbGpsSerialPort.open accepts
		// is kept; a null port moves on to the next device.
		for (UsbDevice device : usbManager.getDeviceList().values()) {
			UsbGpsSerialPort port = UsbGpsSerialPort.open(usbManager, device, new UsbGpsSerialPort.LineListener() {
				@Override
				public void onLine(String line) {
					// Each line the port reads goes to the shared parser, whose listener may then
					// update mLastGnssStatus and mLastGnssLocation.
					mNmeaParser.parseSentence(line);
				}
			});
			if (port != null) {
				mUsbDevice = device;
				mUsbPort = port;
				mSerialIoManager = port;
				return;
			}
		}
	}

	// ---- context and resources ------------------------------------------------------------------

	public static Context getAppContext() {
		return appContext;
	}

	public static Resources resources() {
		return appContext.getResources();
	}

	public static DisplayMetrics resourcesDisplayMetrics() {
		return resources().getDisplayMetrics();
	}

	public static String getResString(int resId) {
		return appContext.getString(resId);
	}

	public static int getResourceId(String name, String defType) {
		// Looks a resource up by name within this package; Resources.getIdentifier gives 0 when
		// there is none.
		return resources().getIdentifier(name, defType, appContext.getPackageName());
	}

	public static void logException(Exception e) {
		Log.e(TAG, "Exception", e);
	}

	/**
	 * Paired with activityPaused; the count is above 0 while any activity is between its resume
	 * and its pause.
	 */
	public static void activityResumed() {
		activitiesInForeground++;
	}

	public static void activityPaused() {
		activitiesInForeground--;
	}

	// ---- magnification and locale ---------------------------------------------------------------

	/** Scales the app's display metrics by the layout magnification of the settings. */
	public static void applyDpiMagnification() {
		// Example: a system density of 2.0 at 420 dpi with a factor of 1.25 gives a density of 2.5
		// and densityDpi 525, each time from the saved values.
		float factor = (float) getDpiMagnification();
		DisplayMetrics metrics = resourcesDisplayMetrics();
		metrics.density = systemDisplayMetrics.density * factor;
		metrics.scaledDensity = systemDisplayMetrics.scaledDensity * factor;
		metrics.densityDpi = (int) (systemDisplayMetrics.densityDpi * factor);
		// Resources.updateConfiguration (the locale update that follows) recomputes density from this.
		resources().getConfiguration().densityDpi = metrics.densityDpi;
	}

	/**
	 * Copies the start-up values back, the configuration's densityDpi included, so that a later
	 * locale update does not bring the magnification back.
	 */
	public static void restoreDpiMagnification() {
		DisplayMetrics metrics = resourcesDisplayMetrics();
		metrics.density = systemDisplayMetrics.density;
		metrics.scaledDensity = systemDisplayMetrics.scaledDensity;
		metrics.densityDpi = systemDisplayMetrics.densityDpi;
		resources().getConfiguration().densityDpi = metrics.densityDpi;
	}

	public static double getDpiMagnification() {
		return UserSettings.getLayoutMagnificationFactor().toFactor();
	}

	public static double getSystemFontMagnification() {
		return resources().getConfiguration().fontScale;
	}

	public static double getAppFontMagnification() {
		return UserSettings.getLabelsMagnificationFactor().toFactor();
	}

	/**
	 * Example: a system font scale of 1.15 times an app factor of 1.2 gives 1.38.
	 */
	public static float getCombinedFontMagnification() {
		return (float) (getSystemFontMagnification() * getAppFontMagnification());
	}

	@SuppressWarnings("deprecation")
	public static void updateAppLocale() {
		// Sets the settings' language as locale; the configuration passed on keeps any densityDpi
		// applyDpiMagnification set, so the magnified density survives the change.
		Resources res = resources();
		Configuration config = res.getConfiguration();
		config.setLocale(new Locale(UserSettings.langageCodeString()));
		res.updateConfiguration(config, res.getDisplayMetrics());
	}

	// ---- storage --------------------------------------------------------------------------------

	private static File dir(File parent, String name) {
		// Creates the folder with any missing parents; a failure is only logged, and the File
		// comes back either way.
		File f = new File(parent, name);
		if (!f.exists() && !f.mkdirs()) Log.e(TAG, "cannot create " + f);
		return f;
	}

	public static File getStorageDirFile() {
		// The root folder in the app's internal files; the other folders nest in it, so each of
		// their getters also makes sure the root exists.
		return dir(appContext.getFilesDir(), "Navigator");
	}

	public static File getStorageMapsDirFile() {
		return dir(getStorageDirFile(), "Maps");
	}

	public static String getStorageMapsDirPath() {
		return getStorageMapsDirFile().getAbsolutePath();
	}

	public static File getStorageVoicesDirFile() {
		return dir(getStorageDirFile(), "Voices");
	}

	public static File getRecordingsDirFile() {
		return dir(getStorageDirFile(), "Recordings");
	}

	public static String getRecordingsDirPath() {
		return getRecordingsDirFile().getAbsolutePath();
	}

	public static File getEvledexDataDirFile() {
		return dir(getStorageDirFile(), "EvledexData");
	}

	public static String getEvledexDataDirPath() {
		return getEvledexDataDirFile().getAbsolutePath();
	}

	public static File getSocialDataDirFile() {
		return dir(getStorageDirFile(), "Social");
	}

	public static File getCacheDirFile() {
		return appContext.getCacheDir();
	}

	/**
	 * Fixed names in the cache folder, so a new download of the same kind replaces the earlier
	 * file.
	 */
	public static File getDownloadMapFile() {
		return new File(getCacheDirFile(), "download_map.zip");
	}

	public static File getDownloadVoiceFile() {
		return new File(getCacheDirFile(), "download_voice.zip");
	}

	public static boolean checkIfThereIsEnoughDiskSpace(long bytes, boolean doAlert, Context context) {
		// Checks the usable space on the maps folder's volume, and exactly the needed amount
		// counts as not enough.
		boolean enough = getStorageMapsDirFile().getUsableSpace() > bytes;
		if (!enough && doAlert) {
			// The MB figure is bytes / 1,048,576 + 1: 5,000,000 bytes shows 5 MB, and exactly
			// 2,097,152 shows 3 MB.
			showAlertBox(context, String.format(Locale.US, "There is not enough free space: %d MB are needed.", bytes / (1024 * 1024) + 1), "Warning", "OK");
		}
		return enough;
	}

	// ---- edition, licence and account -----------------------------------------------------------

	private static SharedPreferences prefs() {
		// MODE_PRIVATE keeps the file to this app; every call asks for the same named file.
		return appContext.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
	}

	public static InAppProduct.AppVersionType appVersion() {
		return appVersionType;
	}

	/** Reads the stored edition (Free when none is stored) and sets the feature limits to it. */
	public static void loadAppVersionInfo() {
		// The edition is stored as its enum ordinal, so reordering AppVersionType would change
		// what stored values mean; with nothing stored, Free's ordinal yields Free.
		appVersionType = InAppProduct.AppVersionType.FromInt(prefs().getInt("appVersion", InAppProduct.AppVersionType.Free.ordinal()));
		featureLimits = new FeaturesLimits(appVersionType);
	}

	private static void saveAppVersion(InAppProduct.AppVersionType version) {
		// commit writes before loadAppVersionInfo reads the value back, so the new edition and
		// feature limits are in effect when this returns.
		prefs().edit().putInt("appVersion", version.ordinal()).commit();
		loadAppVersionInfo();
	}

	/**
	 * Purchases, licence activation and deactivation all go through saveAppVersion; deactivation
	 * returns to Free.
	 */
	public static void productWasPurchased(InAppProduct product, boolean fromStore) {
		saveAppVersion(product.toVersion());
	}

	public static void licenseWasActivated(InAppProduct.AppVersionType version) {
		saveAppVersion(version);
	}

	public static void licenseWasDeactivated() {
		saveAppVersion(InAppProduct.AppVersionType.Free);
	}

	public static void saveLicenseDetails(String licenseCode) {
		prefs().edit().putString("licenseCode", licenseCode).commit();
	}

	public static void loadLicenseDetails(LicenseDetails out) {
		// null when no licence code is stored.
		out.licenseCode = prefs().getString("licenseCode", null);
	}

	public static void saveEvledexCredentials(String email, String password) {
		prefs().edit().putString("email", email).putString("password", password).commit();
	}

	public static void loadEvledexCredentials(LoginCredentials out) {
		// With nothing stored the email is null, which LoginCredentials reads as no one logged in.
		out.email = prefs().getString("email", null);
		out.password = prefs().getString("password", null);
	}

	public static void saveCloudVersionInfo(CloudVersionInfo info) {
		// Each field has its own key; loading with nothing stored gives version 0 and null
		// strings, which CloudVersionInfo.isValid reports as invalid.
		prefs().edit().putInt("cloudVersion", info.version).putString("cloudVersionName", info.versionName)
				.putString("cloudDownloadUrl", info.downloadurl).putString("cloudFilename", info.filename).commit();
	}

	public static void loadCloudVersionInfo(CloudVersionInfo out) {
		out.version = prefs().getInt("cloudVersion", 0);
		out.versionName = prefs().getString("cloudVersionName", null);
		out.downloadurl = prefs().getString("cloudDownloadUrl", null);
		out.filename = prefs().getString("cloudFilename", null);
	}

	// ---- device identity and keys ---------------------------------------------------------------

	/** A random ID made once per install. */
	public static String getDeviceID() {
		String id = prefs().getString("deviceID", null);
		// The first call makes and stores a random UUID and later calls read it back, so the ID
		// lasts until the app data is cleared.
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs().edit().putString("deviceID", id).commit();
		}
		return id;
	}

	/** The system's ID of the device, which a licence is bound to. */
	public static String getSystemDeviceHRSID() {
		String id = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Falls back to the install's random ID when the system gives none.
		return id != null ? id : getDeviceID();
	}

	public static void saveDevicePrivatePublicKeyPair(RSACryptography pair) {
		// Exported and Base64-encoded without line breaks, matching the decode in
		// getCryptoAlgorithms.
		prefs().edit().putString("deviceKeyPair", Base64.encodeToString(pair.exportToData(), Base64.NO_WRAP)).commit();
	}

	/**
	 * The server's public key, from the certificate that the app ships, and the device's key pair,
	 * made on first use and kept.
	 */
	public static void getCryptoAlgorithms(CryptoAlgorithmsPair out) {
		RSACryptography server = new RSACryptography();
		try (InputStream in = resources().openRawResource(R.raw.webservice_certificate)) {
			server.initWithDERCertificate(in);
		} catch (Exception e) {
			logException(e);
		}
		out.encryptionAlgorithm = server;

		RSACryptography device = null;
		String stored = prefs().getString("deviceKeyPair", null);
		if (stored != null) {
			device = new RSACryptography();
			// A stored pair that yields no public key after decoding is dropped, and a new pair is
			// made below.
			device.initWithData(Base64.decode(stored, Base64.NO_WRAP));
			if (device.publicKey == null) device = null;
		}
		if (device == null) {
			device = new RSACryptography(RSACryptography.RSACryptographyKeySize.RSACryptographyKeySize2048);
			// A new 2048-bit pair is stored only when it has a public key; otherwise it is still
			// returned, and the next call makes another.
			if (device.publicKey != null) saveDevicePrivatePublicKeyPair(device);
		}
		out.signingAlgorithm = device;
	}

	// ---- location -------------------------------------------------------------------------------

	/** Starts the location updates for the activity, which receives them if it is a delegate. */
	public static void startLocationListener(Activity activity) {
		// A listener made for another activity is stopped and dropped, because it was built for
		// that activity.
		if (locationListener != null && locationListenerActivity != activity) {
			locationListener.stopLocationUpdates();
			locationListener = null;
		}
		if (locationListener == null) {
			locationListener = new EvledexLocationListener(appContext, activity);
			locationListenerActivity = activity;
		}
		// init runs on every call, also when the listener is reused for the same activity.
		locationListener.init();
	}

	// ---- message boxes --------------------------------------------------------------------------

	public static void showAlertBox(Context context, String message, String title, String button) {
		// One button, no input, no delegate and no icon.
		showAlertBox(context, message, title, button, null, null, false, null, null, 0);
	}

	public static void showAlertBox(Context context, int messageRes, int titleRes, int buttonRes) {
		showAlertBox(context, messageRes, titleRes, buttonRes, null, 0);
	}

	public static void showAlertBox(Context context, int messageRes, int titleRes, int buttonRes, AlertDialogDelegate delegate, int alertID) {
		// The three texts are resolved through the given context before the box is built.
		showAlertBox(context, context.getString(messageRes), context.getString(titleRes), context.getString(buttonRes), null, null, false, null, delegate, alertID);
	}

	public static void showInfoBox(Context context, String message, String title, String button) {
		// The same plain box as above, with the info icon here and the danger icon in
		// showErrorBox.
		showAlertBox(context, message, title, button, null, null, false, null, null, 0, R.drawable.icon_info);
	}

	public static void showErrorBox(Context context, String message, String title, String button) {
		showAlertBox(context, message, title, button, null, null, false, null, null, 0, R.drawable.icon_danger);
	}

	public static void showAlertBox(Context context, String message, String title, String positive, String negative, String neutral,
			boolean withInput, String inputInit, AlertDialogDelegate delegate, int alertID) {
		// An iconResId of 0 means no icon.
		showAlertBox(context, message, title, positive, negative, neutral, withInput, inputInit, delegate, alertID, 0);
	}

	/**
	 * A box with up to three buttons (a null text means no button) and, with withInput, a text
	 * field initialised with inputInit, or a check box when inputInit is "checkbox://label". The
	 * delegate gets the input as text ("true"/"false" for the check box).
	 */
	public static void showAlertBox(Context context, String message, String title, String positive, String negative, String neutral,
			boolean withInput, String inputInit, final AlertDialogDelegate delegate, final int alertID, int iconResId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		builder.setTitle(title);
		if (iconResId != 0) builder.setIcon(iconResId);

		final CheckBox checkBox;
		final EditText editText;
		if (withInput && inputInit != null && inputInit.startsWith("checkbox://")) {
			checkBox = new CheckBox(context);
			checkBox.setText(inputInit.substring("checkbox://".length()));
			editText = null;
			builder.setView(checkBox);
		} else if (withInput) {
			checkBox = null;
			editText = new EditText(context);
			editText.setText(inputInit != null ? inputInit : "");
			builder.setView(editText);
		} else {
			checkBox = null;
			editText = null;
		}

		// One listener serves all three buttons and tells them apart by which; the negative button
		// sets both flags false.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Without a delegate the box just closes.
				if (delegate == null) return;
				// With no input the delegate gets an empty string.
				String userText = "";
				if (checkBox != null) userText = checkBox.isChecked() ? "true" : "false";
				if (editText != null) userText = editText.getText().toString();
				delegate.alertDialogFinished(dialog, alertID, which == DialogInterface.BUTTON_POSITIVE, which == DialogInterface.BUTTON_NEUTRAL, userText);
			}
		};
		if (positive != null) builder.setPositiveButton(positive, listener);
		if (negative != null) builder.setNegativeButton(negative, listener);
		if (neutral != null) builder.setNeutralButton(neutral, listener);
		// Back and outside taps do not close the box, so it closes only through a button, and the
		// delegate hears of that close.
		builder.setCancelable(false);
		builder.show();
	}
}
