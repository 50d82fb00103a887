package net.evledex.ultinavi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.Date;
import net.evledex.crypto.CryptoAlgorithmsPair;
import net.evledex.nmea.NmeaParserListener;
import net.evledex.protocols.EvledexHttpProtocol;
import net.evledex.protocols.EvledexHttpProtocolDelegate;
import net.evledex.sb4r.models.TrafficAlertTilesListener;
import net.evledex.sb4r.mqtt.TrafficAlertsSubscriberListener;
import net.evledex.ultinavi.classes.CloudVersionChecker;
import net.evledex.ultinavi.classes.CloudVersionCheckerListener;
import net.evledex.ultinavi.classes.CloudVersionCheckerResult;
import net.evledex.ultinavi.classes.LoginCredentials;
import net.evledex.ultinavi.classes.NavAssistantListener;
import net.evledex.ultinavi.classes.RouteReplayerDelegate;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.EvledexLocationListenerDelegate;
import net.evledex.ultinavi.classes.EvledexRoutesRecorderListener;
import net.evledex.ultinavi.classes.TimeoutController;
import net.evledex.ultinavi.classes.TimeoutControllerListener;
import net.evledex.ultinavi.dashboard.StatisticsProcessorListener;
import net.evledex.ultinavi.datamodels.DrawLabel;
import net.evledex.ultinavi.datamodels.DrawLabelsCollection;
import net.evledex.ultinavi.datamodels.MapIcon;
import net.evledex.ultinavi.datamodels.MapIconsCollection;
import net.evledex.ultinavi.datamodels.MapIconsCollectionListener;
import net.evledex.ultinavi.datamodels.MapLabelsCollection;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.social.models.Conversation;
import net.evledex.ultinavi.social.models.ConversationListener;
import net.evledex.ultinavi.social.models.Feed;
import net.evledex.ultinavi.social.models.FeedListener;
import net.evledex.ultinavi.statistics.AlphaFilter;
import net.evledex.ultinavi.util.SystemUiHider;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import net.evledex.ultinavi.classes.AudioPlayer;
import net.evledex.ultinavi.classes.NavAssistant;
import net.evledex.ultinavi.classes.RouteReplayer;
import net.evledex.ultinavi.datamodels.UserSettings;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.Toast;
import java.util.Locale;
import net.evledex.lda.LDAsource;
import net.evledex.lda.LDAsourcesCollection;
import net.evledex.nmea.GnssStatus;
import net.evledex.nmea.NmeaParser;
import net.evledex.ultinavi.auxforms.ExitActivity;
import net.evledex.ultinavi.classes.CloudVersionInfo;
import net.evledex.ultinavi.classes.EvledexRecorderBase;
import net.evledex.ultinavi.datamodels.AlertDialogDelegate;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import java.util.ArrayList;
import net.evledex.lda.LDAMainActivity;
import net.evledex.surveys.MetpexJourneysActivity;
import net.evledex.ultinavi.auxforms.EvledexDataActivity;
import net.evledex.ultinavi.auxforms.SearchRoadsActivity;
import net.evledex.ultinavi.auxforms.SettingsActivity;
import net.evledex.ultinavi.auxforms.WayPointsListActivity;
import net.evledex.ultinavi.classes.SelectionListItem;
import net.evledex.ultinavi.dashboard.DashboardActivity;
import net.evledex.ultinavi.datamodels.Point2D;
import net.evledex.ultinavi.social.activities.SocialFeedActivity;
import net.evledex.ultinavi.social.models.ConversationMessage;
import net.evledex.ultinavi.social.models.FeedContact;
import net.evledex.ultinavi.social.models.StatusTextsCollection;
import net.evledex.ultinavi.auxforms.FavouriteEditActivity;
import net.evledex.ultinavi.auxforms.MacroEditActivity;
import net.evledex.ultinavi.classes.EvledexLocationListener;
import net.evledex.ultinavi.datamodels.FavouriteItem;
import net.evledex.ultinavi.datamodels.RoadResultItem;
import net.evledex.ultinavi.datamodels.RouteSegment;
import net.evledex.ultinavi.datamodels.UserMacro;
import net.evledex.ultinavi.datamodels.stMapPoint;
import net.evledex.ultinavi.util.JNIBridge;
import android.view.WindowManager;
import net.evledex.ultinavi.classes.RoadMatchResult;
import net.evledex.ultinavi.datamodels.DrawLabelInfo;
import net.evledex.ultinavi.datamodels.MapSettings;
import net.evledex.ultinavi.datamodels.Rect2Ddouble;
import android.os.Environment;
import android.os.StatFs;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import net.evledex.crypto.AESCryptography;
import net.evledex.sb4r.models.SegmentInfo;
import net.evledex.sb4r.models.RoutingSegmentInfo;
import net.evledex.sb4r.models.TrafficAlertTile;
import net.evledex.sb4r.models.TrafficAlertTilesCollection;
import net.evledex.sb4r.mqtt.TrafficAlertsSubscriber;
import net.evledex.ultinavi.datamodels.MapConfig;
import org.json.JSONException;
import org.json.JSONObject;
import net.evledex.ultinavi.classes.ParametersPasser;
import net.evledex.ultinavi.datamodels.JMapPoint;
import net.evledex.ultinavi.datamodels.TracePointsCollection;
import net.evledex.ultinavi.classes.EvledexRoutesRecorder;
import net.evledex.ultinavi.dashboard.StatisticsProcessor;
import net.evledex.ultinavi.datamodels.RouteEdge;
import net.evledex.ultinavi.datamodels.UserMacrosCollection;

/**
 * This is the main map screen. It holds the GL map view and the overlay icons and labels, and it
 * receives callbacks from location, navigation, recording, MQTT traffic alerts, NMEA and social
 * components.
 *
 * The activity reacts to callbacks from many app components through these interfaces. This part
 * covers the weather, navigation-assistant and volume buttons, launching other screens, and
 * sharing the device location with chosen contacts.
 *
 * Activity that receives callbacks from location, map icons, routing, navigation assistant,
 * replay, recorder, statistics, NMEA, surface, social, HTTP and traffic sources, and reflects them
 * in the map view and its buttons.
 */
public class MainActivity extends Activity implements
        EvledexLocationListenerDelegate,
        MapIconsCollectionListener,
        RouteRequestListener,
        NavAssistantListener,
        RouteReplayerDelegate,
        TimeoutControllerListener,
        EvledexRoutesRecorderListener,
        StatisticsProcessorListener,
        NmeaParserListener,
        SurfaceHolder.Callback,
        ConversationListener,
        EvledexHttpProtocolDelegate,
        TrafficAlertTilesListener,
        TrafficAlertsSubscriberListener,
        FeedListener
{
    private static final boolean AUTO_HIDE = true;
    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;
    private static final int HIDER_FLAGS = 6;
    /**
     * Request code for the runtime location permission prompt in onCreate;
     * onRequestPermissionsResult handles this code and no other, so any other value would leave
     * the location listener unstarted after the user grants access.
     */
    static final int MY_PERMISSIONS_REQUEST_LOCATION = 1001;
    /**
     * Speed in metres per second that a fix must reach before route recording can start by itself
     * in inThreadLocationUpdate; 2.7777 m/s is 10 km/h (10 / 3.6), compared against
     * Location.getSpeed, which reports m/s.
     */
    private static final double SPEED_THRESHOLD_AUTORECORD = 2.7777777777777777;
    private static final String TAG = "MainActivity";
    private static final boolean TOGGLE_ON_CLICK = true;
    /**
     * Names of HTTP request parameters. doShareMyLocation and routeWayPointsList also pass these
     * same strings as literals, so a name changed here has to be changed at those call sites too.
     */
    private static final String paramNameBody = "body";
    static final String paramNameDayOfWeek = "day_of_week";
    static final String paramNameEmail = "email";
    private static final String paramNameLocLat = "loclat";
    private static final String paramNameLocLon = "loclon";
    static final String paramNameMapID = "map_id";
    static final String paramNameMapVersion = "map_version";
    static final String paramNamePassword = "password";
    static final String paramNameSlotNumber = "slot_number";
    static final String paramNameTileXfrom = "tile_x_from";
    static final String paramNameTileXto = "tile_x_to";
    static final String paramNameTileYfrom = "tile_y_from";
    static final String paramNameTileYto = "tile_y_to";
    private static final String paramNameUserIdsList = "useridslist";

    /**
     * Lets the anonymous listeners below reach this activity's fields and methods.
     * Gives callbacks a direct handle on the activity; it is passed as the context for the info
     * and alert boxes.
     */
    MainActivity self = this;
    /**
     * The map view. onCreate creates it once; onConfigurationChanged moves it into the new layout
     * rather than recreating it. Most button handlers and callbacks dereference it, so nothing
     * that touches it may run before onCreate has built it.
     */
    OpenGLView glview = null;
    /**
     * Spinner shown while a route is computed; routeWayPointsList creates and shows it,
     * evledexHttpProtocolFinished may retitle it, and onRouteRequestFinished dismisses it.
     */
    private ProgressDialog HUD = null;
    /**
     * Pending routing job and its inputs. routeWayPointsList fills both; if traffic data has to be
     * fetched first, evledexHttpProtocolFinished later runs the job with these saved params.
     * onRouteRequestFinished sets both back to null.
     */
    private RouteRequestJob routeJob = null;
    private RouteRequestParams routeJobParams = null;
    /**
     * Rotation last applied to the compass image, in degrees. OnFrameRender rebuilds the compass
     * matrix only when OpenGLView.modelRotation differs from this value, which avoids creating a
     * matrix on every frame.
     */
    private float curRotation = 0.0f;
    private SystemUiHider mSystemUiHider;
    /**
     * Reset to -1 each time the macros dialog opens.
     */
    private int selectedMacroIndex;
    private SurfaceView surfaceLabelsView;
    private SurfaceHolder surfaceLabelsHolder;
    private Paint labelsPaint;
    /**
     * Background loop that redraws the labels surface. Each pass calls labelsFrameRender, which
     * draws only while surfaceLabelsIsCreated is true, and the loop ends only after finish clears
     * the flag.
     */
    class LabelsRenderThread extends Thread {
        /**
         * Written by the UI thread in finish and read by the render thread in run; volatile makes
         * that write visible to the loop, which could otherwise keep spinning after the request to
         * stop.
         */
        private volatile boolean _inloop = true;
        @Override
        public void run() {
            while (_inloop) {
                labelsFrameRender();
            }
        }

        /**
         * Only asks the loop to stop and returns at once; the caller must join the thread to know
         * that it has ended, as stopLabelsThread does.
         */
        public void finish() {
            _inloop = false;
        }
    }
    /**
     * Set and cleared by the surface callbacks on the UI thread and read by the render thread,
     * which does not lock the canvas while it is false.
     */
    private boolean surfaceLabelsIsCreated = false;
    private LabelsRenderThread _labelsRenderThread;

    /**
     * Road name of the last fix snapped to a road, or an empty string when the last fix was not
     * matched. inThreadLocationUpdate writes it and the central drive button displays it.
     */
    private String fixedRoadLabel = null;
    /**
     * True while the user drags the replay slider; it stops slider updates from the replayer and
     * shortens the animation step of replayed fixes.
     */
    private Boolean traceReplaySliderDragging = false;
    /**
     * Whether the replay was running when the drag began, so that releasing the slider resumes
     * only a replay that the drag paused.
     */
    private Boolean traceReplaySliderRunningWhenStarted = false;

    /**
     * Gps Signal Status Type
     */
    public enum GGPSignalStatusType {
        GGPSignalStatusInvalid, GGPSignalStatusValid
    }

    /**
     * Starts as null, so the first call to setGpsSignalStatus always applies a visibility to the
     * no-signal image, whichever status it receives.
     */
    private GGPSignalStatusType mGpsSignalStatus;

    /**
     * Screen density factors copied from the display metrics in bindControls and used to size the
     * compass pivot and the button gradients.
     */
    private float dmDensity = 1.0f;
    private float dmScaledDensity = 1.0f;
    /**
     * 2 when the scaled density is above 1 and 1 otherwise.
     */
    private float dpiScale = 1.0f;
    /**
     * Integer quotient densityDpi / 120 stored as a float, so 160 dpi gives 1, 240 and 320 dpi
     * give 2, and 480 dpi gives 4; it scales the gradient radius and the corner radius of the
     * round buttons.
     */
    private float dpiScaleRadius = 1.0f;
    /**
     * 48 dp converted to pixels; at density 3 it becomes 144 px.
     */
    float px48 = 0.0f;

    /**
     * Labels drawn on the transparent labels surface by surfaceLabelsDraw; the map view receives
     * the same collection, and OnWorldTransfered recomputes their world positions.
     */
    private MapLabelsCollection mapLabels = new MapLabelsCollection();
    /**
     * Fixed pool of 80 label slots shared with the map view; OnFrameRender moves the labels it
     * leaves into labelsToDelete.
     */
    private DrawLabel[] labels = new DrawLabel[80];
    private DrawLabelsCollection labelsToDelete = new DrawLabelsCollection();

    /**
     * One slot, holding the self-position arrow created in onCreate; OnFrameRender updates the
     * first OpenGLView.numOfIcons entries, so that count must never exceed the array length.
     */
    private MapIcon[] icons = new MapIcon[1];
    /**
     * User-placed pins. onCreate creates them; search results, favourites and long presses add
     * pins, and the pin menu callbacks accept actions only from this collection.
     */
    private MapIconsCollection pins = null;

    // Drive button modes
    public enum DriveButtonLeftMode
    {
        Speed, Altimeter, DistanceTraveled, DistanceToDestination;

        /**
         * Wraps past the last constant; DistanceToDestination, ordinal 3, becomes (3 + 1) % 4 = 0,
         * which is Speed.
         */
        public DriveButtonLeftMode Next()
        {
            return values()[(ordinal()+1)%values().length];
        }

        public int ToInt()
        {
            return this.ordinal();
        }

        /**
         * Index straight into values() with no range check, so a mode outside 0..3 throws
         * ArrayIndexOutOfBoundsException.
         */
        public static DriveButtonLeftMode FromInt(int mode)
        {
            return DriveButtonLeftMode.values()[mode];
        }
    }

    /**
     * Only two modes, so Next simply switches between the current road and the next road.
     */
    public enum DriveButtonCentralMode
    {
        CurrentRoad, NextRoad;

        public DriveButtonCentralMode Next()
        {
            return values()[(ordinal()+1)%values().length];
        }

        public int ToInt()
        {
            return this.ordinal();
        }

        public static DriveButtonCentralMode FromInt(int mode)
        {
            return DriveButtonCentralMode.values()[mode];
        }
    }

    /**
     * Cycles CurrentTime, TimeToDestination, TimeTraveled, ArrivalTime and back; ArrivalTime,
     * ordinal 3, wraps to CurrentTime.
     */
    public enum DriveButtonRightMode
    {
        CurrentTime, TimeToDestination, TimeTraveled, ArrivalTime;

        public DriveButtonRightMode Next()
        {
            return values()[(ordinal()+1)%values().length];
        }

        public int ToInt()
        {
            return this.ordinal();
        }

        public static DriveButtonRightMode FromInt(int mode)
        {
            return DriveButtonRightMode.values()[mode];
        }

    }

	//Drive menu (left, central and right buttons) containing driving left-side, central and right-side info
	private Button driveButtonLeft, driveButtonCentral, driveButtonRight;
    /**
     * Starting modes; navAssistantChangedState switches the left and right buttons to the
     * destination modes when a route starts running and back to these values when it goes idle.
     */
    DriveButtonLeftMode driveButtonLeftMode = DriveButtonLeftMode.Speed;
    DriveButtonCentralMode driveButtonCentralMode = DriveButtonCentralMode.CurrentRoad;
    DriveButtonRightMode driveButtonRightMode = DriveButtonRightMode.CurrentTime;

    private FrameLayout openglFrame;
    private FrameLayout frameLabels;
    private FrameLayout frameIcons;
    private ImageButton buttonSearchRoads;
    private ImageButton buttonSettings;
    private ImageButton buttonWayPointsList;
    private ImageButton buttonEvledexData;
    private ImageView imageEvledexDataRecording;
    private ImageView imageEvledexDataSb4REnabled;
    private ImageView imageNoSignal;
	private ImageView imageStayAlwaysOn;
    /**
     * Its tag holds the replay state it shows: 1 idle, 2 paused, 3 running. The click handler in
     * bindControls reads that tag to choose between resume and pause.
     */
    private ImageButton buttonReplay;						//Replay/pause button, visible only while a route is running
    private ImageButton buttonDashboard;
    private ImageButton buttonCompass;
    private ImageButton buttonTrack;
    private ImageButton buttonShortcuts;
    private ImageButton buttonVolume;
    private ImageButton buttonReplayStop;					//Stop replay button, visible only while a route is running
    private ImageButton buttonMetpex;
    private ImageButton buttonSocial;
    private ImageButton buttonWeather;
    private ImageButton buttonWeatherSun;
    private ImageButton buttonWeatherRain;
    private ImageButton buttonWeatherSnow;
    private ImageButton buttonWeatherDanger;
    /**
     * Progress runs from 0 to 100 and stands for a percentage of the trace points; it is shown
     * only while a trace recording is replayed.
     */
    private SeekBar sliderReplay;

    private TextView textLdaPaletteMin, textLdaPaletteMax;

    private ImageButton buttonNavAssistant;
    private ImageButton buttonNavAssistantStop;
    private ImageButton buttonNavAssistantPause;
    private ImageButton buttonNavAssistantReroute;
    private ImageView navAssistSign;
    private TextView textNavAssistSign;
    private TextView textDebugInfo;
    private ImageView ldaPalette;
    private TextView textBottomInfo;
    
    /**
     * Five-second watchdog; when it expires, timeoutControllerHasTimedOut takes no action for it.
     */
    private TimeoutController inactivityTimeout;
    private final int INACTIVITY_TIMEOUT_SEC = 5;

    /**
     * Reset on every new fix; if three seconds pass without one, timeoutControllerHasTimedOut
     * shows the no-signal image.
     */
    private TimeoutController gpsSignalTimeout;
    private final int INACTIVITY_GPS_TIMEOUT_SEC = 3;
    
    /**
     * Radial-gradient backgrounds built by createNacButtonBackground. OnAutoMapSwitchStarted and
     * OnWorldStartedLoading switch the track button to the red variant, and
     * OnWorldTransferedInUIThread switches it back.
     */
    StateListDrawable compassButtonBackground;    
    StateListDrawable trackRedrawButtonBackground;
    StateListDrawable trackButtonBackground;
    
    // Evledex
    private CryptoAlgorithmsPair cryptoAlgos = new CryptoAlgorithmsPair();
    /**
     * Shared by the location-sharing call and the traffic-data call. Each call clears and refills
     * its parameters, and replies reach evledexHttpProtocolFinished through the delegate.
     */
    private EvledexHttpProtocol evledexProtocol = null;
    private String evledexUserEmailAddress = null;	// null if not set
    private String evledexUserPassword = null;	
    /**
     * Null until readEvledexCredentials first runs, then true only when both the e-mail and the
     * password are non-null.
     */
    private Boolean hasValidEvledexCredentials = null;
    
    /**
     * Re-entry guard that makes tryDrawSurfaceLabels skip a draw while another one is in progress.
     */
    private boolean isSurfaceLabelsDrawing = false;
    /**
     * Updated on every pass of the render thread; currentFrameTime holds the milliseconds since
     * the previous pass, measured with SystemClock.elapsedRealtime.
     */
    private long lastFrameTime = 0;
    private long currentFrameTime = 0;
    private AlphaFilter alphaFilter = new AlphaFilter(100.0);

    // onBackPressed
    private Date lastTimeBackWasPressed = SbUtils.getDate(1970,1,1);
    private int consecutiveBackPresses = 0;

    // CloudChecker
    private static final String paramNameMsgType = "msgtype";
    /**
     * Wait of 60,000 ms between update-check attempts while offline or after a failed check.
     */
    private long cloudVersionCheckerRetryMillis = 60 * 1000; // 60 seconds
    private CloudVersionChecker cloudVersionChecker = new CloudVersionChecker();
    private Handler mCheckUpdateHander = new Handler();
    /**
     * Update check posted two seconds after onCreate when no check has yet succeeded in this
     * process. While offline it reposts itself after the retry delay. On success it sets
     * hasCheckedForUpdate, so later creations of this screen skip the check, saves the version
     * info and refreshes the settings icon; on failure it reposts itself. onDestroy removes any
     * pending run.
     */
    private Runnable mCheckUpdateRunnable = new Runnable()
    {
        @Override
        public void run() {

            // If offline, retry in some time
            if (SbUtils.isOnline() == SbUtils.ConnectivityStatus.Offline)
            {
                mCheckUpdateHander.postDelayed(mCheckUpdateRunnable, cloudVersionCheckerRetryMillis);
                return;
            }

            // Check for new updates
            cloudVersionChecker.check(new CloudVersionCheckerListener()
            {
                @Override
                public void CloudVersionCheckerResult(CloudVersionChecker cloudVersionChecker, CloudVersionCheckerResult result)
                {
                    if (result.success) {
                        sbNaviApplication.hasCheckedForUpdate = true;
                        sbNaviApplication.saveCloudVersionInfo(result.cloudVersionInfo);

                        refreshOnCloudUpdateChecked();
                    } else {
                        // Try again
                        mCheckUpdateHander.postDelayed(mCheckUpdateRunnable, cloudVersionCheckerRetryMillis);
                    }
                }
            });
        }
    };

    // Social Checker
    private long socialCheckerRetryMillis = 60*1000;	// 1 minute
    private Handler mCheckSocialUpdateHandler = new Handler();
    /**
     * Social refresh that first runs two seconds after onCreate and then reposts itself every 60
     * seconds, online or not, until onDestroy removes it; only the cloud update itself is skipped
     * while offline.
     */
    private Runnable mCheckSocialUpdateRunnable = new Runnable()
    {
        @Override
        public void run() {
            // If online, update the social
            if (SbUtils.isOnline() != SbUtils.ConnectivityStatus.Offline)
                Feed.getSharedFeed().updateFromCloud();

            // Try again later
            mCheckSocialUpdateHandler.postDelayed(mCheckSocialUpdateRunnable, socialCheckerRetryMillis);
        }
    };

    /**
     * Conversation whose delegate is this activity; shareMyLocation sets its user id before each
     * message.
     */
    private Conversation socialConversation;
    
    // Buttons visibility status
    private boolean mNavAssistantButtonsVisible = false;
    private boolean mWeatherButtonsVisible = false;
    private boolean mNavAssistantVisible = false;

    /**
     * Running total written by addPerfTime.
     */
    private double sumTime = 0;

    // Misc
    private ProgressDialog mapSwitchHUD = null;
    private String versionString;

    /**
     * Set in onPause and cleared in onResume.
     */
    Boolean inBackground = false;

    // GPS state
    Location gpsLocation = null;
    Date gpsFixDate = null;
    Date gpsUpdateDate = null;
    Boolean gpsIsEnabled = false;

    /**
     * Acts only when the status changes, so repeated calls with the same status leave the image as
     * it is. imageNoSignal must already be bound by findAllViewsById.
     */
    private void setGpsSignalStatus(GGPSignalStatusType status) {
        if (mGpsSignalStatus != status) {
            switch (status) {
                case GGPSignalStatusValid:
                    imageNoSignal.setVisibility(View.INVISIBLE);
                    break;
                case GGPSignalStatusInvalid:
                    imageNoSignal.setVisibility(View.VISIBLE);
                    break;
            }
            mGpsSignalStatus = status;
        }
    }

    private GGPSignalStatusType getGpsSignalStatus() {
        return mGpsSignalStatus;
    }

    /**
     * Loads the stored login and marks the credentials valid only when both parts are non-null; an
     * empty string still counts as present. routeWayPointsList calls it again before each traffic
     * request, so credentials changed in settings take effect without restarting the screen.
     */
    private void readEvledexCredentials()
    {
        // Check if we have evledex account password
        LoginCredentials credentials = new LoginCredentials();
        sbNaviApplication.loadEvledexCredentials(credentials);
        evledexUserEmailAddress = credentials.email;
        evledexUserPassword = credentials.password;
        hasValidEvledexCredentials = (evledexUserEmailAddress != null && evledexUserPassword != null);
    }

    /**
     * Fills cryptoAlgos from the application, builds the HTTP protocol with its encryption and
     * signing algorithms, registers this activity as the reply delegate and loads the credentials.
     * It has to run before any location share or traffic request, because both use
     * evledexProtocol.
     */
    private void initCrypto()
    {
        sbNaviApplication.getCryptoAlgorithms(cryptoAlgos);
        evledexProtocol = new EvledexHttpProtocol("https://www.navcloud.example/webservice/", cryptoAlgos.encryptionAlgorithm, cryptoAlgos.signingAlgorithm);
        evledexProtocol.delegate = this;
        readEvledexCredentials();
    }

    /**
     * Rebinds every view field to the current layout. It must run right after setContentView, and
     * it runs again on each configuration change because the new layout has new view objects; the
     * old references would point at views that are no longer shown. It ends by setting up the
     * labels surface.
     */
    private void findAllViewsById()
    {
        openglFrame = (FrameLayout) findViewById(R.id.frame_opengl);
        frameLabels = (FrameLayout) findViewById(R.id.frame_labels);
        frameIcons = (FrameLayout) findViewById(R.id.frame_icons);
        buttonSearchRoads = (ImageButton) findViewById(R.id.button_search_roads);
        buttonSettings = (ImageButton) findViewById(R.id.button_settings);
        buttonWayPointsList = (ImageButton) findViewById(R.id.button_waypointslist);
        buttonEvledexData = (ImageButton) findViewById(R.id.button_sboingdata);
        imageEvledexDataRecording = (ImageView) findViewById(R.id.image_sboingdata_recording);
        imageEvledexDataSb4REnabled = (ImageView) findViewById(R.id.image_sboingdata_sb4r_enabled);
        buttonWeather = (ImageButton) findViewById(R.id.butWeather);
        buttonWeatherSun = (ImageButton) findViewById(R.id.butWeatherSun);
        buttonWeatherRain = (ImageButton) findViewById(R.id.butWeatherRain);
        buttonWeatherSnow = (ImageButton) findViewById(R.id.butWeatherSnow);
        buttonWeatherDanger = (ImageButton) findViewById(R.id.butWeatherDanger);
        buttonVolume = (ImageButton) findViewById(R.id.button_volume);
        buttonDashboard = (ImageButton) findViewById(R.id.button_dashboard);
        buttonCompass = (ImageButton) findViewById(R.id.button_compass);
        buttonTrack = (ImageButton) findViewById(R.id.button_track);
        buttonShortcuts = (ImageButton) findViewById(R.id.button_shortcuts);
        buttonMetpex = (ImageButton) findViewById(R.id.button_surveys);
        buttonSocial = (ImageButton) findViewById(R.id.button_social);
        driveButtonLeft = (Button) findViewById(R.id.drive_button_left);
        driveButtonCentral = (Button) findViewById(R.id.fixed_road_label);
        driveButtonRight = (Button) findViewById(R.id.drive_button_right);
        imageNoSignal = (ImageView) findViewById(R.id.image_no_signal);
		imageStayAlwaysOn = (ImageView) findViewById(R.id.image_stay_always_on);
        navAssistSign = (ImageView) findViewById(R.id.image_nav_assist_sign);
        textNavAssistSign = (TextView) findViewById(R.id.textview_nav_assist_sign);
        textDebugInfo = (TextView) findViewById(R.id.textview_debuginfo);
        buttonNavAssistant = (ImageButton) findViewById(R.id.button_nav_assistant);
        buttonNavAssistantStop = (ImageButton) findViewById(R.id.button_nav_assistant_stop);
        buttonNavAssistantPause = (ImageButton) findViewById(R.id.button_nav_assistant_pause);
        buttonNavAssistantReroute = (ImageButton) findViewById(R.id.button_nav_assistant_reroute);
        buttonReplay = (ImageButton) findViewById(R.id.button_replay);
        buttonReplayStop = (ImageButton) findViewById(R.id.button_replay_stop);
        sliderReplay = (SeekBar) findViewById(R.id.slider_replay);
        ldaPalette = (ImageView) findViewById(R.id.ldaPalette);
        textBottomInfo = (TextView) findViewById(R.id.textview_bottominfo);
        textLdaPaletteMin = (TextView) findViewById(R.id.textview_ldapalette_min);
        textLdaPaletteMax = (TextView) findViewById(R.id.textview_ldapalette_max);

        // Surface labels
        initSurfaceLabels();
    }

    /**
     * Sets up the labels overlay. The media-overlay z-order puts this surface above the map view's
     * surface, and the transparent format lets pixels cleared each frame show the map below it.
     * Registering this activity as holder callback ties the render thread to the surface lifetime.
     * Text is 12 scaled pixels, 24 px at a scaled density of 2, with a white shadow of radius 1.5
     * offset by one pixel right and down.
     */
    private void initSurfaceLabels()
    {
        surfaceLabelsView = (SurfaceView) findViewById(R.id.surfaceview_labels);
        surfaceLabelsView.setZOrderMediaOverlay(true);
        surfaceLabelsHolder = surfaceLabelsView.getHolder();
        surfaceLabelsHolder.setFormat(PixelFormat.TRANSPARENT);
        surfaceLabelsHolder.addCallback(this);

        // Init labels paint
        labelsPaint = new Paint();
        labelsPaint.setColor(Color.BLACK);
        Typeface font = Typeface.create("sans serif", Typeface.NORMAL);
        labelsPaint.setTypeface(font);
        labelsPaint.setTextSize(12 * sbNaviApplication.resourcesDisplayMetrics().scaledDensity);
        labelsPaint.setAntiAlias(true);
        labelsPaint.setShadowLayer(1.5f, 1.0f, 1.0f, Color.WHITE);
    }

    /**
     * Raises the flag before starting the thread so the first loop pass already draws, then draws
     * once directly.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceLabelsIsCreated = true;
        startLabelsThread();
        tryDrawSurfaceLabels(holder);
    }

    /**
     * Clears the flag first, so the loop stops locking the canvas, then joins the thread; the
     * surface must not be drawn on after this callback returns.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceLabelsIsCreated = false;
        stopLabelsThread();
    }

    /**
     * Locks the canvas, draws the labels and posts the result. lockCanvas returns null while the
     * surface cannot be drawn, and then nothing is drawn. Exceptions are printed and swallowed so
     * one failed frame does not end the render loop, and the finally block posts any locked canvas
     * even when drawing throws.
     */
    private void tryDrawSurfaceLabels(SurfaceHolder holder) {
        if (isSurfaceLabelsDrawing == false)
        {
            isSurfaceLabelsDrawing = true;
            Canvas canvas = null;
            try {
                canvas = holder.lockCanvas();
                if (canvas != null) {
                    // Lock on the holder for the duration of the draw.
                    synchronized (holder) {
                        surfaceLabelsDraw(canvas);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (canvas != null) {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
            isSurfaceLabelsDrawing = false;
        }
    }

    // Clears the canvas and draws the map labels on it
    private void surfaceLabelsDraw(Canvas canvas) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        mapLabels.draw(canvas);

    }

    /**
     * Creates a fresh thread on every surface creation, because a Java Thread cannot be started
     * twice.
     */
    public void startLabelsThread()
    {
        _labelsRenderThread = new LabelsRenderThread();
        _labelsRenderThread.start();
    }

    /**
     * Joins until the thread has really ended, retrying when the wait is interrupted, then drops
     * the reference so a later start builds a new thread.
     */
    public void stopLabelsThread() {
        if(_labelsRenderThread != null) {
            _labelsRenderThread.finish();
            boolean retry = true;
            while (retry) {
                try { _labelsRenderThread.join(); retry = false; } catch (InterruptedException e) {}
            }
            _labelsRenderThread = null;
        }
    }

    /**
     * Runs on the render thread. It records the time between passes and draws only while the
     * surface exists.
     */
    private void labelsFrameRender() {
        long now = SystemClock.elapsedRealtime();
        currentFrameTime = now - lastFrameTime;
        lastFrameTime = now;
        if(surfaceLabelsIsCreated) {
            tryDrawSurfaceLabels(surfaceLabelsHolder);
        }
    }

    /**
     * Computes px48 again with the current display metrics; measure(0, 0) passes unspecified
     * measure specs so the compass button reports its natural size.
     */
    @Override
    protected void onStart() {
        super.onStart();

        px48 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());

        buttonCompass.measure(0, 0);
        int w = buttonCompass.getWidth();
        int h = buttonCompass.getHeight();
        int mw = buttonCompass.getMeasuredWidth();
        int mh = buttonCompass.getMeasuredHeight();
    }

    /**
     * Builds one radial gradient that fades from the center color to the edge color. The three
     * colors spread evenly over the radius, so the fade ends halfway and the outer half is the
     * edge color. The radius is 60 px times dpiScaleRadius, 120 px when it is 2. Every state gets
     * the same drawable, so pressing does not change the look. The first matching entry of a
     * StateListDrawable wins, so with addEnabledState an enabled button matches the state_enabled
     * entry first.
     */
    private StateListDrawable createNacButtonBackground(int centerColor, int edgeColor, Boolean addEnabledState) {

        StateListDrawable buttonBackground = new StateListDrawable();
        Boolean isSl = buttonBackground.isStateful();

        int gradientColors[] = {centerColor, edgeColor, edgeColor};
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TL_BR, gradientColors);
        gd.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        gd.setGradientRadius(60 * dpiScaleRadius);
        gd.setCornerRadius(5 * dpiScaleRadius);

        if (addEnabledState)
            buttonBackground.addState(new int[] { android.R.attr.state_enabled }, gd);
        buttonBackground.addState(new int[] { android.R.attr.stateNotNeeded }, gd);
        buttonBackground.addState(new int[] { android.R.attr.state_pressed }, gd);
        buttonBackground.addState(new int[] { android.R.attr.state_selected }, gd);

        return buttonBackground;
    }

    /**
     * Plays the click only in the Car flavor; other flavors tap silently.
     */
    private void clickSound() {
        if (sbNaviApplication.appFlavor == sbNaviApplication.AppFlavor.Car)
            AudioPlayer.playSound(R.raw.click);
    }

    /**
     * Attaches every listener and sets the first visibilities. It runs after each
     * findAllViewsById, because listeners belong to the view objects, which a new layout replaces.
     * It hides the optional buttons first, and the calls at the end then bring them back from the
     * state fields and from the recorder and replayer states.
     */
    private void bindControls() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            versionString = "v." + pInfo.versionName + " ";
            // When the package lookup fails, versionString stays null and the debug text keeps its
            // layout value.
            textDebugInfo.setText(versionString);
        }
        catch(PackageManager.NameNotFoundException ex) {
        }

        buttonSearchRoads.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                clickSound();
                showSearchRoadsActivity();
            }
        });

        buttonSettings.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                clickSound();
                showSettingsActivity(false);
            }
        });

        buttonWayPointsList.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                clickSound();
                showWayPointsListActivity();
            }
        });

        buttonEvledexData.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                clickSound();
                showEvledexDataActivity();
            }
        });

        // A long press toggles the traffic-alert feature on and off instead of opening the data
        // screen; returning true stops the short click from firing too.
        buttonEvledexData.setOnLongClickListener(new OnLongClickListener() {
            public boolean onLongClick(View view) {
                clickSound();
                onEvledexDataLongPressed();
                return true;
            }
        });

        // Hidden here; updateWeatherButton at the end of bindControls shows it if the recorder is
        // recording or paused.
        buttonWeather.setVisibility(View.INVISIBLE);
        buttonWeather.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                clickSound();
                setWeatherButtonsVisible(true);
            }
        });
        buttonWeatherSun.setVisibility(View.INVISIBLE);
        buttonWeatherSun.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                clickSound();
                setCurrentWeather(UserSettings.WeatherConditions.Sunshine);
                setWeatherButtonsVisible(false);
            }
        });
        buttonWeatherRain.setVisibility(View.INVISIBLE);
        buttonWeatherRain.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                clickSound();
                setCurrentWeather(UserSettings.WeatherConditions.Rain);
                setWeatherButtonsVisible(false);
            }
        });
        buttonWeatherSnow.setVisibility(View.INVISIBLE);
        buttonWeatherSnow.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                clickSound();
                setCurrentWeather(UserSettings.WeatherConditions.Snow);
                setWeatherButtonsVisible(false);
            }
        });
        buttonWeatherDanger.setVisibility(View.INVISIBLE);
        buttonWeatherDanger.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                clickSound();
                setCurrentWeather(UserSettings.WeatherConditions.Dangerous);
                setWeatherButtonsVisible(false);
            }
        });
        // Reapplies the stored weather icon; nothing is saved because the value matches the stored
        // one.
        setCurrentWeather(UserSettings.getWeatherConditions());

        /// BEGIN
        // CLICK SOUND IS DISABLED HERE ON PURPOUSE
        updateVolumeButtonImage();
        buttonVolume.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // Cycles the volume index and saves it, and the glass sound then plays in every
                // flavor so the user hears the new level.
                UserSettings.selectNextAudioVolumeIndex();
                updateVolumeButtonImage();
                UserSettings.saveSettings();
                AudioPlayer.playSound(R.raw.glass);
            }
        });
		/// END
		
		buttonDashboard.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
                clickSound();
                showDashboardActivity();
			}
		});

        buttonShortcuts.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                clickSound();
                userMacros();
            }
        });

        buttonMetpex.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                clickSound();
                showMetpexActivity();
            }
        });


        buttonSocial.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                clickSound();
                showSocialFeedActivity();
            }
        });
        buttonSocial.setOnLongClickListener(new OnLongClickListener() {
            public boolean onLongClick(View view) {
                clickSound();
                onSocialLongPressed();
                return true;
            }
        });

        // Each tap moves the button to its next mode and redraws its text at once, without waiting
        // for the next fix.
        driveButtonLeft.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                clickSound();
                self.driveButtonLeftMode = self.driveButtonLeftMode.Next();
                self.udpateDriveButtonLeft();
            }
        });
        driveButtonCentral.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                clickSound();
                self.driveButtonCentralMode = self.driveButtonCentralMode.Next();
                self.udpateDriveButtonCentral();
            }
        });
        driveButtonRight.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                clickSound();
                self.driveButtonRightMode = self.driveButtonRightMode.Next();
                self.udpateDriveButtonRight();
            }
        });

        // Density factors are read here rather than in onCreate so that a configuration change
        // picks up the new metrics.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        px48 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, displayMetrics);

        int w = buttonCompass.getWidth();
        int h = buttonCompass.getHeight();
        int mw = buttonCompass.getMeasuredWidth();
        int mh = buttonCompass.getMeasuredHeight();

        dmDensity = displayMetrics.density;
        dmScaledDensity = displayMetrics.scaledDensity;
        dpiScale = displayMetrics.scaledDensity > 1.0f ? 2.0f : 1.0f;
        dpiScaleRadius = displayMetrics.densityDpi / 120;

        // Build buttons background
        Matrix matrix = new Matrix();
        // Matrix scaling lets the compass image be scaled to 60% and rotated opposite to the map,
        // about the center of a 48 dp button; at density 2 the pivot is (48, 48) px.
        buttonCompass.setScaleType(ImageView.ScaleType.MATRIX);
        matrix.postScale(0.6f, 0.6f);
        matrix.postRotate(-curRotation, (48 * dmDensity) / 2, (48 * dmDensity) / 2);
        buttonCompass.setImageMatrix(matrix);

        // Opaque white fading to fully transparent white; the red variant keeps the same
        // transparent edge.
        int cFrom = Color.argb(255, 255, 255, 255);
        int cTo = Color.argb(0, 255, 255, 255);
        compassButtonBackground = createNacButtonBackground(cFrom, cTo, false);
        trackButtonBackground = createNacButtonBackground(cFrom, cTo, false);
        cFrom = Color.argb(255, 255, 0, 0);

        trackRedrawButtonBackground = createNacButtonBackground(cFrom, cTo, true);

        // Apply backgrounds
        buttonCompass.setBackgroundDrawable(compassButtonBackground);
        buttonTrack.setBackgroundDrawable(trackButtonBackground);

        // add listener to compass button
        buttonCompass.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                clickSound();
                glview.resetRotation();
            }
        });

        buttonTrack.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                clickSound();
                toggleTrackState();
            }
        });

        imageNoSignal.setVisibility(View.INVISIBLE);
        imageStayAlwaysOn.setVisibility(View.INVISIBLE);

        // Clean navigation assistant signs
        navAssistSign.setVisibility(View.INVISIBLE);
        textNavAssistSign.setVisibility(View.INVISIBLE);

        // Clean navigation assistant buttons
        buttonNavAssistant.setVisibility(View.INVISIBLE);
        // Tapping the navigation button shows or hides the stop, pause and reroute buttons.
        buttonNavAssistant.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                clickSound();
                toggleNavAssistantButtonsVisible();
            }
        });

        buttonNavAssistantStop.setVisibility(View.INVISIBLE);
        // Stopping sets the assistant to idle and hides the three buttons.
        buttonNavAssistantStop.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                clickSound();
                sbNaviApplication.navAssistant.setState(NavAssistant.NavAssistantState.NavAssistantStateIdle);
                setNavAssistantButtonsVisible(false);
            }
        });

        buttonNavAssistantPause.setVisibility(View.INVISIBLE);
        buttonNavAssistantPause.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                clickSound();

                // Switches between paused and running; any other state is left as it is, but the
                // buttons still hide.
                switch (sbNaviApplication.navAssistant.getState()) {
                    case NavAssistantStatePaused:
                        sbNaviApplication.navAssistant.setState(NavAssistant.NavAssistantState.NavAssistantStateRunning);
                        break;
                    case NavAssistantStateRunning:
                        sbNaviApplication.navAssistant.setState(NavAssistant.NavAssistantState.NavAssistantStatePaused);
                        break;
                }
                setNavAssistantButtonsVisible(false);
            }
        });

        buttonNavAssistantReroute.setVisibility(View.INVISIBLE);
        buttonNavAssistantReroute.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                clickSound();
                // RestartPending is set before routing so that routeWayPointsList keeps that state
                // instead of resetting the assistant to idle. The route starts from the end node
                // of the last matched position, or from the route's own start node when the last
                // fix type is negative, and keeps the same destination node.
                sbNaviApplication.navAssistant.setState(NavAssistant.NavAssistantState.NavAssistantStateRestartPending);
                int fromNode = sbNaviApplication.navAssistant.lastFixedPos.toNode;
                if (sbNaviApplication.navAssistant.lastFixedPos.fixType < 0)
                    fromNode = sbNaviApplication.navAssistant.route.getFromNodeID();
                int toNode = sbNaviApplication.navAssistant.route.getToNodeID();
                routeWayPointsList(fromNode, toNode);
                setNavAssistantButtonsVisible(false);
            }
        });

        // Replay buttons
        buttonReplayStop.setVisibility(View.INVISIBLE);
        // Tag 1 is the idle state; restoreButtonsReplayVisible and routeReplayerChangedState set 2
        // for paused and 3 for running.
        buttonReplayStop.setTag(1);
        buttonReplayStop.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                clickSound();
                setNavAssistantButtonsVisible(false);
                sbNaviApplication.routeReplayer.stop();
            }
        });

        buttonReplay.setVisibility(View.INVISIBLE);
        buttonReplay.setTag(1);
        buttonReplay.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                clickSound();
                setNavAssistantButtonsVisible(false);
                // tag holds the replay state shown by the button, in the range 1..3
                int state = SbUtils.getIntTag(buttonReplay.getTag(), 1, 1, 3);
                // Tag 2 resumes and tag 3 pauses; tag 1, idle, does nothing.
                switch(state) {
                    case 2:
                        sbNaviApplication.routeReplayer.resume();
                        break;
                    case 3:
                        sbNaviApplication.routeReplayer.pause();
                        break;
                }
            }
        });

        // Replay slider
        sliderReplay.setVisibility(View.INVISIBLE);
        // Dragging seeks through the trace. onStartTrackingTouch pauses a running replay and
        // remembers that it was running, onProgressChanged moves the replay position, and
        // onStopTrackingTouch resumes only if the replay was running before the drag.
        sliderReplay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                self.sliderReplayProgressChanged(seek, progress, fromUser);
                Log.i("SeekBar", String.format("Progress: %d [%d]", progress, fromUser ? 1 : 0));
            }

            @Override
            public void onStopTrackingTouch(SeekBar seek) {
                traceReplaySliderDragging = false;
                if (traceReplaySliderRunningWhenStarted)
                    sbNaviApplication.routeReplayer.resume();
                Log.i("SeekBar", "STOP");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek) {
                traceReplaySliderDragging = true;
                traceReplaySliderRunningWhenStarted = sbNaviApplication.routeReplayer.state == RouteReplayer.RouteReplayerStateTypes.RouteReplayerStateRunning;
                if (traceReplaySliderRunningWhenStarted)
                    sbNaviApplication.routeReplayer.pause();
                Log.i("SeekBar", "START");
            }
        });

        // Restores the track button, weather buttons, volume icon and navigation and replay
        // buttons from state held outside the views, which matters after a layout rebuild.
        setTrackState(trackState());
        updateWeatherButton();
		updateVolumeButtonImage();
        restoreNavAssistantVisible();
        restoreNavAssistantButtonsVisible();
        restoreButtonsReplayVisible();
    }



    /**
     * Rebuilds the screen for a new configuration without recreating the activity. The locale is
     * applied before setContentView so the new layout loads text in the chosen language. Views are
     * looked up again, the existing map view is moved into the new frame, listeners are rebound,
     * and the self icon, pins and waypoints are reparented into the new icons frame. The pins
     * field is created in onCreate and dereferenced here, so this path assumes onCreate has run.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLocale();
        sbNaviApplication.applyDpiMagnification();

        setContentView(R.layout.activity_main);

        findAllViewsById();

        if (glview != null) {
            // Detach OpenGlView and attach it again
            if (glview.getParent() != null)
                ((FrameLayout) glview.getParent()).removeView(glview);

            // Attach again
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            openglFrame.addView(glview, params);

            // flag labels for refresh
            glview.labelsHaveChanged = true;
        }

        bindControls();

        if (!UserSettings.DEBUGGING_MODE && !UserSettings.getShowDebugInformation())
            textDebugInfo.setVisibility(View.INVISIBLE);

        for (MapIcon pin : icons) pin.setFrameLabels(frameIcons);
        pins.setFrameIcons(frameIcons);
        sbNaviApplication.wayPoints.setFrameIcons(frameIcons);

        int currentOrientation = newConfig.orientation;

        updateRouteButtonIcon();

        updateEvledexDataButtonIcon();

        refreshOnCloudUpdateChecked();
    }

    // Forwards a location fix to inThreadLocationUpdate on the thread it runs on
    public class MyRunnable implements Runnable {
        private Location location;
        private Date fixDate;
        private boolean isLocationNew;
        private double timeFrame;

        public MyRunnable(Location location, Date fixDate, boolean isLocationNew, double timeFrame) {
            this.location = location;
            this.fixDate = fixDate;
            this.isLocationNew = isLocationNew;
            this.timeFrame = timeFrame;
        }

        @Override
        public void run() {
            inThreadLocationUpdate(location, fixDate, timeFrame, isLocationNew);
        }
    }

    /**
     * Overrides the base context's locale with the language code from the user settings and pushes
     * it into the resources.
     */
    void updateLocale() {
        Configuration config = getBaseContext().getResources().getConfiguration();

        Locale locale = new Locale(UserSettings.langageCodeString());
        config.locale = locale;

        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup order matters: locale, layout, view lookup and crypto first; then the pin and
        // waypoint collections and delegates, because the map view constructor receives them; then
        // the map view; and only then bindControls, whose handlers use the map view.
        super.onCreate(savedInstanceState);
        updateLocale();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(R.layout.activity_main);
        findAllViewsById();

        initCrypto();



        // Pins added by the user
        pins = new MapIconsCollection(this, frameIcons, R.drawable.pin_red);
        pins.delegate = this;


        // Waypoints for navigation
        if(sbNaviApplication.wayPoints == null) {
            sbNaviApplication.wayPoints = new MapIconsCollection(this, frameIcons, R.drawable.pin_green);
        }
        sbNaviApplication.wayPoints.isWayPoints = true;
        sbNaviApplication.wayPoints.delegate = this;
        sbNaviApplication.navAssistant.delegate = this;
        sbNaviApplication.routeReplayer.delegate = this;
        sbNaviApplication.evledexRoutesRecorder.delegate = this;

        sbNaviApplication.trafficAlertsSubscriber.trafficAlertTilesDelegate = this;
        sbNaviApplication.trafficAlertsSubscriber.trafficAlertsSubscriberDelegate = this;
        // The traffic-alert subscriber starts only when the feature is enabled; the long press on
        // the data button and the settings result start or stop it later.
        if (UserSettings.getEnableSb4R())
            sbNaviApplication.trafficAlertsSubscriber.Start();

        // ArrowImageView for "current position" icon
        icons[0] = new MapIcon(this, frameIcons, R.drawable.icon_self_arrow, 0, 0, -1, -1);
        icons[0].mImageView.setVisibility(View.INVISIBLE);
        icons[0].rotateWithMap = true;

        // Schedule an inactivity watch dog timer
        inactivityTimeout = new TimeoutController(INACTIVITY_TIMEOUT_SEC);
        inactivityTimeout.delegate = this;

        // Starting as valid keeps the no-signal image hidden until the three-second timer has had
        // a chance to expire without a fix.
        setGpsSignalStatus(GGPSignalStatusType.GGPSignalStatusValid); // Assume signal to start with
        gpsSignalTimeout = new TimeoutController(INACTIVITY_GPS_TIMEOUT_SEC);
        gpsSignalTimeout.delegate = this;


        // Open GL View
        glview = new OpenGLView(this, getApplication(),
                mapLabels, frameLabels,
                labels, labelsToDelete,
                icons, pins, sbNaviApplication.wayPoints);
        OpenGLView.enableInertialGestures = UserSettings.getEnableInertialGestures();
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        openglFrame.addView(glview, params);

        bindControls();


        socialConversation = new Conversation();
        socialConversation.delegate = this;

        if (!UserSettings.DEBUGGING_MODE && !UserSettings.getShowDebugInformation()) {
            textDebugInfo.setVisibility(View.INVISIBLE);
        }

        // Devices at API 23 and above need runtime permission before the listener can start; older
        // devices were granted the permissions at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(checkPermissions(sbNaviApplication.RequiredPermissions)) {
                sbNaviApplication.startLocationListener(this);
            } else {
                // The request code must match the case handled in onRequestPermissionsResult.
                requestPermissions(sbNaviApplication.RequiredPermissions,MY_PERMISSIONS_REQUEST_LOCATION);
            }
        } else {
            // Start capture the location
            sbNaviApplication.startLocationListener(this);
        }

        // This activity receives NMEA status updates, and a USB GPS device found by the
        // application is reported as connected or failed in an alert.
        sbNaviApplication.mNmeaParser.addListener(this);
        if (sbNaviApplication.mUsbDevice != null) {
            if (sbNaviApplication.mUsbPort != null) {
                sbNaviApplication.showAlertBox(this, "USB GPS Device Connected Sucessfully", "USB GPS Device", "OK");
            } else {
                sbNaviApplication.showAlertBox(this, "Error connecting to USB GPS Device", "USB GPS Device", "OK");
            }
        }

        // The feed delegate is set here and again in onResume and cleared in onPause, so feed
        // callbacks reach this screen only while it is in the foreground.
        Feed.getSharedFeed().delegate = this;
        Feed.getSharedFeed().load();


        updateSocialButton();

        // Social check for new messages
        mCheckSocialUpdateHandler.postDelayed(mCheckSocialUpdateRunnable, 2000);

        // Cloud check for update
        if (!sbNaviApplication.hasCheckedForUpdate) {
            mCheckUpdateHander.postDelayed(mCheckUpdateRunnable, 2000);
        }

        updateRouteButtonIcon();
        updateEvledexDataButtonIcon();
        refreshOnCloudUpdateChecked();

    }


    /**
     * Returns false at the first permission not granted; an empty array returns true.
     */
    private boolean checkPermissions(final String[] permissions) {
        for(String str : permissions){
            if(this.checkSelfPermission(str) != PackageManager.PERMISSION_GRANTED){
                return false;
            }
        }
        return true;
    }

    /**
     * Only the location request code is handled, and only the first result is checked; an empty
     * result array, as when the prompt is dismissed, starts nothing.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sbNaviApplication.startLocationListener(this);
                }
                return;
            }
        }
    }



    /**
     * Three icons: no active route, active route, and active route that used traffic data.
     */
    private void updateRouteButtonIcon() {
        if (hasActiveRoute()) {
            if (sbNaviApplication.navAssistant.route.hasSb4RData) {
                buttonWayPointsList.setImageResource(R.drawable.button_route_icon_sb4r);
            } else {
                buttonWayPointsList.setImageResource(R.drawable.button_route_icon_active);
            }
        } else {
            buttonWayPointsList.setImageResource(R.drawable.button_route_icon);
        }
    }

    /**
     * Chooses among three data icons: disconnected gives the plain icon; connected with zero
     * subscribed segments gives the online icon; connected with one or more segments gives the
     * online icon with traffic. A separate overlay shows a green sphere while the feature is
     * enabled, and resource 0 clears it.
     */
    private void updateEvledexDataButtonIcon() {
        boolean connected = sbNaviApplication.trafficAlertsSubscriber.isMqttConnected();
        int segmentCount = sbNaviApplication.trafficAlertsSubscriber.getSubscribedSegmentsSize();

        if (!connected) {
            buttonEvledexData.setImageResource(R.drawable.button_evledex_icon);
        } else {
            if (segmentCount == 0) {
                buttonEvledexData.setImageResource(R.drawable.button_evledex_icon_online);
            } else {
                buttonEvledexData.setImageResource(R.drawable.button_evledex_icon_online_sb4r);
            }
        }

        if (UserSettings.getEnableSb4R()) {
            imageEvledexDataSb4REnabled.setImageResource(R.drawable.aqua_sphere_green);
        } else {
            imageEvledexDataSb4REnabled.setImageResource(0);
        }

    }

    /**
     * Exits only on a second press within two seconds. A press after a longer gap resets the
     * counter to 0 and shows a toast; a press within two seconds raises the counter to 1, which
     * exits. For example, presses at 10.0 s and 11.5 s are 1.5 s apart, so the second one exits.
     */
    @Override
    public void onBackPressed() {
        Date currentTime = new Date();
        double secondsSinceLastBackPressed = (currentTime.getTime() - lastTimeBackWasPressed.getTime())/1000.0;
        if (secondsSinceLastBackPressed > 2) {
            consecutiveBackPresses = 0;
            Toast.makeText(this, String.format("Press the Back button again to exit"), Toast.LENGTH_SHORT).show();

        } else {
            consecutiveBackPresses++;
        }
        if (consecutiveBackPresses > 0) {
            ExitActivity.exitApplicationAnRemoveFromRecent(this);
            super.onBackPressed();
        }

        // Stored after the check so the next press is measured from this one.
        lastTimeBackWasPressed = currentTime;
    }


    /** FeedListener */

    public void feedUpdatedFromCloud(Feed feed) {
        updateSocialButton();
    }

    /** END FeedListener */

    private void refreshOnCloudUpdateChecked() {
        CloudVersionInfo cloudVersionInfo = new CloudVersionInfo();
        sbNaviApplication.loadCloudVersionInfo(cloudVersionInfo);
        int imageID = R.drawable.button_settings_icon;
        if (cloudVersionInfo.isValid() && (cloudVersionInfo.version > sbNaviApplication.packageInfo.versionCode)) {
            // There is a new update
            imageID = R.drawable.button_settings_update_icon;
            if (!sbNaviApplication.hasShownUpdateMessage && UserSettings.getNotifyForUpdates()) {
                sbNaviApplication.hasShownUpdateMessage = true;
                switch (sbNaviApplication.appFlavor) {
                    // The Standard flavor sends the user to the store page; the Car flavor
                    // downloads the published file in the background and tells the user where to
                    // find it.
                    case Standard:{
                        sbNaviApplication.showAlertBox(MainActivity.this, "There is a new version of the application available", "App Update",
                                "Download", "Later", null, true, "checkbox://Don't show again", new AlertDialogDelegate() {
                                    @Override
                                    public void alertDialogFinished(DialogInterface alert, int alertID, Boolean PositiveButtonPressed, Boolean NeutralButtonPressed, String userText) {

                                        if (userText.equalsIgnoreCase("true")) {
                                            UserSettings.setNotifyForUpdates(false);
                                            UserSettings.saveSettings();
                                        }

                                        if (PositiveButtonPressed) {
                                            SbUtils.visitMeInGooglePlay(MainActivity.this);
                                        }
                                    }
                                }, 0);
                    } break;

                    case Car: {
                        sbNaviApplication.showAlertBox(MainActivity.this, "There is a new version of the application available", "App Update",
                                "Download", "Later", null, true, "checkbox://Don't show again",  new AlertDialogDelegate() {
                                    @Override
                                    public void alertDialogFinished(DialogInterface alert, int alertID, Boolean PositiveButtonPressed, Boolean NeutralButtonPressed, String userText) {
                                        if (userText.equalsIgnoreCase("true")) {
                                            UserSettings.setNotifyForUpdates(false);
                                            UserSettings.saveSettings();
                                        }
                                        if (PositiveButtonPressed) {
                                            SbUtils.startDownloadFile(cloudVersionInfo.downloadurl, cloudVersionInfo.filename);
                                            sbNaviApplication.showAlertBox(MainActivity.this, "The new version is being downloaded in the background, please check your Downloads", "Download", "OK");
                                        }
                                    }
                        }, 0);

                    } break;


                }
            }
        }
        buttonSettings.setImageResource(imageID);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
    }






    /**
     * Turns the last location parsed from the USB receiver into a normal location update with a
     * fixed 1.0 second animation step. It does nothing while a replay is active or before the
     * parser has produced a location.
     */
    private void UsbGpsLocationUpdate() {
        GnssStatus gnssStatus = sbNaviApplication.mLastGnssStatus;
        Location lastLocation = sbNaviApplication.mLastGnssLocation;
        if (lastLocation != null) {
            Date date = new Date(lastLocation.getTime());
            if (sbNaviApplication.routeReplayer.state == RouteReplayer.RouteReplayerStateTypes.RouteReplayerStateIdle) {
                MyRunnable runnable = new MyRunnable(lastLocation, date, true, 1.0);
                runOnUiThread(runnable);
            }
        }
    }


    /**
     * The parser may call from another thread, so the update is posted to the UI thread, where the
     * map and the views may be touched.
     */
    public void nmeaParserStatusUpdate(final NmeaParser parser) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UsbGpsLocationUpdate();
            }
        });
    }


    /**
     * Keeps the screen on when the setting asks for it, when the map is following the position, or
     * when a recording is running. The indicator image is shown only in the Standard flavor;
     * SbUtils.updateAlwaysOn then applies the final value.
     */
    private void updateAlwaysOn() {
        sbNaviApplication.shouldAlwaysBeOn = UserSettings.getStayAlwaysOn();
        if (glview != null) {
            if (glview.trackState) {
                sbNaviApplication.shouldAlwaysBeOn = true;
            }
        }
        if ((sbNaviApplication.evledexRoutesRecorder != null) && (sbNaviApplication.evledexRoutesRecorder.state() == EvledexRecorderBase.EvledexRecorderState.EvledexRecorderStateRecording)) {
            sbNaviApplication.shouldAlwaysBeOn = true;
        }
        if (sbNaviApplication.shouldAlwaysBeOn) {
            switch (sbNaviApplication.appFlavor) {
                case Standard:
                    imageStayAlwaysOn.setVisibility(View.VISIBLE);
                    break;

                case Car:
                    imageStayAlwaysOn.setVisibility(View.INVISIBLE);
                    break;

            }

        } else {
            imageStayAlwaysOn.setVisibility(View.INVISIBLE);
        }

        SbUtils.updateAlwaysOn(this);
    }



    /**
     * Shows the palette and its labels only when the layer is enabled, the active source has an
     * open file, and the loaded zoom is below 18. computeValueRanges runs first; a minimum still
     * at Double.MAX_VALUE means no range was found, and then the range part of the text is left
     * out.
     */
    private void refreshLDAPalette() {
        LDAsource ldaSource = LDAsourcesCollection.sharedInstance().activeSource();
        if (UserSettings.isLdaReallyEnabled() && ldaSource != null && ldaSource.isFileOpen() && (OpenGLView.modelLoadedZoom < 18)) {
            ldaPalette.setVisibility(View.VISIBLE);
            textBottomInfo.setVisibility(View.VISIBLE);

            textLdaPaletteMin.setVisibility(View.VISIBLE);
            textLdaPaletteMax.setVisibility(View.VISIBLE);


            // Trigger compute the value range.
            ldaSource.computeValueRanges();
            if (ldaSource.valueRangeMin < Double.MAX_VALUE) {
                textBottomInfo.setText(String.format("LDA: %s %s\n%.1f%s to %.1f%s", ldaSource.name, ldaSource.getActiveChannelSummary(), ldaSource.valueRangeMin, ldaSource.unitSymbol, ldaSource.valueRangeMax, ldaSource.unitSymbol));
            } else {
                textBottomInfo.setText(String.format("LDA: %s %s", ldaSource.name, ldaSource.getActiveChannelSummary()));
            }
            ldaPalette.setBackgroundResource(ldaSource.paletteImage);

            textLdaPaletteMin.setText(String.format("%.0f%s", ldaSource.minValue, ldaSource.unitSymbol));
            textLdaPaletteMax.setText(String.format("%.0f%s", ldaSource.maxValue, ldaSource.unitSymbol));

        } else {
            ldaPalette.setVisibility(View.INVISIBLE);
            textBottomInfo.setVisibility(View.INVISIBLE);

            textLdaPaletteMin.setVisibility(View.INVISIBLE);
            textLdaPaletteMax.setVisibility(View.INVISIBLE);

        }
    }

    /**
     * Reports false when the map view does not exist yet.
     */
    private Boolean trackState() {
        if (glview != null)
            return glview.trackState;
        else
            return false;
    }

    /**
     * Turning tracking off also stops any pan animation, so the map does not keep moving after the
     * user has taken control. Always-on is refreshed because tracking forces the screen to stay
     * on. Nothing happens while the map view is null.
     */
    public void setTrackState(Boolean newState) {
        if (glview != null) {
            glview.trackState = newState;
            if (!newState)
                glview.stopPanAnimation();
            if (glview.trackState) {
                buttonTrack.setImageResource(R.drawable.icon_location_green);
            } else {
                buttonTrack.setImageResource(R.drawable.icon_location_white);
            }
            updateAlwaysOn();
        }
    }


    private void toggleTrackState() {
        setTrackState(!glview.trackState);
    }

    /**
     * Applies the stored flag at once, without animation, for a freshly built layout.
     */
    private void restoreNavAssistantButtonsVisible() {
        if (mNavAssistantButtonsVisible) {
            buttonNavAssistantStop.setVisibility(View.VISIBLE);
            buttonNavAssistantPause.setVisibility(View.VISIBLE);
            buttonNavAssistantReroute.setVisibility(View.VISIBLE);
        } else {
            buttonNavAssistantStop.setVisibility(View.INVISIBLE);
            buttonNavAssistantPause.setVisibility(View.INVISIBLE);
            buttonNavAssistantReroute.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Fades the three navigation buttons in or out over 500 ms. Hiding sets them invisible only in
     * onAnimationEnd, so they stay on screen during the fade. The early return when nothing
     * changes keeps a running fade from restarting.
     */
    private void setNavAssistantButtonsVisible(boolean makeVisible) {
        if (mNavAssistantButtonsVisible == makeVisible) {
            return;
        }
        mNavAssistantButtonsVisible = makeVisible;
        Animation animation;
        AnimationSet animationSet;
        if (makeVisible) {
            buttonNavAssistantStop.setVisibility(View.VISIBLE);
            buttonNavAssistantPause.setVisibility(View.VISIBLE);
            buttonNavAssistantReroute.setVisibility(View.VISIBLE);
            animation = new AlphaAnimation(0, 1);
            animation.setStartOffset(0);
            animation.setDuration(500);
            animationSet = new AnimationSet(true); //false means don't share interpolators
            animationSet.addAnimation(animation);
            buttonNavAssistantStop.clearAnimation();
            buttonNavAssistantStop.setAnimation(animationSet);
            buttonNavAssistantPause.clearAnimation();
            buttonNavAssistantPause.setAnimation(animationSet);
            buttonNavAssistantReroute.clearAnimation();
            buttonNavAssistantReroute.setAnimation(animationSet);
        } else {
            animation = new AlphaAnimation(1, 0);
            animation.setStartOffset(0);
            animation.setDuration(500);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    buttonNavAssistantStop.setVisibility(View.INVISIBLE);
                    buttonNavAssistantPause.setVisibility(View.INVISIBLE);
                    buttonNavAssistantReroute.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) { }
            });
            animationSet = new AnimationSet(true); //false means don't share interpolators
            animationSet.addAnimation(animation);
            buttonNavAssistantStop.clearAnimation();
            buttonNavAssistantStop.setAnimation(animationSet);
            buttonNavAssistantPause.clearAnimation();
            buttonNavAssistantPause.setAnimation(animationSet);
            buttonNavAssistantReroute.clearAnimation();
            buttonNavAssistantReroute.setAnimation(animationSet);
        }
    }

    private void toggleNavAssistantButtonsVisible() {
        if (mNavAssistantButtonsVisible) {
            setNavAssistantButtonsVisible(false);
        } else {
            setNavAssistantButtonsVisible(true);
        }
    }
	
	/**
	 * Cross-fades the single weather button with the four choice buttons over 500 ms. The side
	 * being hidden turns invisible only when its fade ends; the side being shown becomes visible
	 * before its fade-in starts. Repeated calls with the current value do nothing.
	 */
	private void setWeatherButtonsVisible(boolean visible)
	{
		if (mWeatherButtonsVisible != visible) {
			
			mWeatherButtonsVisible = visible;
			
			if (visible) {

				// fade out the unique weather button
				Animation animationFadeOutVolume = new AlphaAnimation(1.0f, 0.0f);
				animationFadeOutVolume.setStartOffset(0);
				animationFadeOutVolume.setDuration(500);
				animationFadeOutVolume.setAnimationListener(new Animation.AnimationListener(){
					@Override
					public void onAnimationEnd(Animation arg0) {
						buttonWeather.setVisibility(View.INVISIBLE);
					}
					@Override
					public void onAnimationRepeat(Animation arg0) {
					}
					@Override
					public void onAnimationStart(Animation arg0) {
					}
				});
				AnimationSet volumeButtonAnimationSet = new AnimationSet(true);
				volumeButtonAnimationSet.addAnimation(animationFadeOutVolume);
				buttonWeather.clearAnimation();
				buttonWeather.setAnimation(volumeButtonAnimationSet);

				// fade in the buttons
				buttonWeatherSun.setVisibility(View.VISIBLE);
				buttonWeatherRain.setVisibility(View.VISIBLE);
				buttonWeatherSnow.setVisibility(View.VISIBLE);
				buttonWeatherDanger.setVisibility(View.VISIBLE);
				Animation animationFadeInVolume = new AlphaAnimation(0.0f, 1.0f);
				animationFadeInVolume.setStartOffset(0);
				animationFadeInVolume.setDuration(500);
				AnimationSet volumeButtonsAnimationSet = new AnimationSet(true);
				volumeButtonsAnimationSet.addAnimation(animationFadeInVolume);
				buttonWeatherSun.clearAnimation();
				buttonWeatherSun.setAnimation(volumeButtonsAnimationSet);
				buttonWeatherRain.clearAnimation();
				buttonWeatherRain.setAnimation(volumeButtonsAnimationSet);
				buttonWeatherSnow.clearAnimation();
				buttonWeatherSnow.setAnimation(volumeButtonsAnimationSet);
				buttonWeatherDanger.clearAnimation();
				buttonWeatherDanger.setAnimation(volumeButtonsAnimationSet);
				
			}
			else {
				
				// fade in the unique weather button
				buttonWeather.setVisibility(View.VISIBLE);
				Animation animationFadeInVolume = new AlphaAnimation(0.0f, 1.0f);
				animationFadeInVolume.setStartOffset(0);
				animationFadeInVolume.setDuration(500);
				AnimationSet volumeButtonAnimationSet = new AnimationSet(true);
				volumeButtonAnimationSet.addAnimation(animationFadeInVolume);
				buttonWeather.clearAnimation();
				buttonWeather.setAnimation(volumeButtonAnimationSet);

				// fade out the other buttons
				Animation animationFadeOutVolume = new AlphaAnimation(1.0f, 0.0f);
				animationFadeOutVolume.setStartOffset(0);
				animationFadeOutVolume.setDuration(500);
				animationFadeOutVolume.setAnimationListener(new Animation.AnimationListener(){
					@Override
					public void onAnimationEnd(Animation arg0) {
						buttonWeatherSun.setVisibility(View.INVISIBLE);
						buttonWeatherRain.setVisibility(View.INVISIBLE);
						buttonWeatherSnow.setVisibility(View.INVISIBLE);
						buttonWeatherDanger.setVisibility(View.INVISIBLE);
					}
					@Override
					public void onAnimationRepeat(Animation arg0) {
					}
					@Override
					public void onAnimationStart(Animation arg0) {
					}
				});
				AnimationSet volumeButtonsAnimationSet = new AnimationSet(true);
				volumeButtonsAnimationSet.addAnimation(animationFadeOutVolume);
				buttonWeatherSun.clearAnimation();
				buttonWeatherSun.setAnimation(volumeButtonsAnimationSet);				
				buttonWeatherRain.clearAnimation();
				buttonWeatherRain.setAnimation(volumeButtonsAnimationSet);				
				buttonWeatherSnow.clearAnimation();
				buttonWeatherSnow.setAnimation(volumeButtonsAnimationSet);				
				buttonWeatherDanger.clearAnimation();
				buttonWeatherDanger.setAnimation(volumeButtonsAnimationSet);
			}
			
		}
	}

	/**
	 * Derives the weather and recording indicators from the recorder state: idle hides every
	 * weather button; recording or paused shows either the single button or the four choices,
	 * depending on mWeatherButtonsVisible. Always-on is refreshed last because recording forces
	 * it.
	 */
	private void updateWeatherButton()
	{
		// update the buttons visibility
		switch (sbNaviApplication.evledexRoutesRecorder.state()) {
		case EvledexRecorderStateIdle:
			buttonWeather.setVisibility(View.INVISIBLE);
			buttonWeatherSun.setVisibility(View.INVISIBLE);
			buttonWeatherRain.setVisibility(View.INVISIBLE);
			buttonWeatherSnow.setVisibility(View.INVISIBLE);
			buttonWeatherDanger.setVisibility(View.INVISIBLE);
			break;
		case EvledexRecorderStateRecording:
			if (mWeatherButtonsVisible) {
				buttonWeather.setVisibility(View.INVISIBLE);
				buttonWeatherSun.setVisibility(View.VISIBLE);
				buttonWeatherRain.setVisibility(View.VISIBLE);
				buttonWeatherSnow.setVisibility(View.VISIBLE);
				buttonWeatherDanger.setVisibility(View.VISIBLE);
			}
			else {
				buttonWeather.setVisibility(View.VISIBLE);
				buttonWeatherSun.setVisibility(View.INVISIBLE);
				buttonWeatherRain.setVisibility(View.INVISIBLE);
				buttonWeatherSnow.setVisibility(View.INVISIBLE);
				buttonWeatherDanger.setVisibility(View.INVISIBLE);
			}
			break;
		case EvledexRecorderStatePaused:
			if (mWeatherButtonsVisible) {
				buttonWeather.setVisibility(View.INVISIBLE);
				buttonWeatherSun.setVisibility(View.VISIBLE);
				buttonWeatherRain.setVisibility(View.VISIBLE);
				buttonWeatherSnow.setVisibility(View.VISIBLE);
				buttonWeatherDanger.setVisibility(View.VISIBLE);
			}
			else {
				buttonWeather.setVisibility(View.VISIBLE);
				buttonWeatherSun.setVisibility(View.INVISIBLE);
				buttonWeatherRain.setVisibility(View.INVISIBLE);
				buttonWeatherSnow.setVisibility(View.INVISIBLE);
				buttonWeatherDanger.setVisibility(View.INVISIBLE);
			}
			break;
		}
	
		// update the recording button
		switch (sbNaviApplication.evledexRoutesRecorder.state()) {
		case EvledexRecorderStateIdle:
			imageEvledexDataRecording.setImageResource(0);
			break;
		case EvledexRecorderStateRecording:
			imageEvledexDataRecording.setImageResource(R.drawable.button_grey_rec);
			break;
		case EvledexRecorderStatePaused:
			imageEvledexDataRecording.setImageResource(R.drawable.button_pause);
			break;
		}
		
		updateAlwaysOn();
	}

	/**
	 * Saves only when the value changes, but always updates the icon, so it can also be used just
	 * to redraw the current weather.
	 */
	private void setCurrentWeather(UserSettings.WeatherConditions weatherConditions)
	{
		if (UserSettings.getWeatherConditions() != weatherConditions) {
			UserSettings.setWeatherConditions(weatherConditions);
			UserSettings.saveSettings();
		}
			
		
		switch (weatherConditions) {
		case Sunshine:
			buttonWeather.setImageResource(R.drawable.icon_sun);
			break;
		case Rain:
			buttonWeather.setImageResource(R.drawable.icon_rain);
			break;
		case Snow:
			buttonWeather.setImageResource(R.drawable.icon_snow);
			break;
		case Dangerous:
			buttonWeather.setImageResource(R.drawable.icon_danger);
			break;
		}
	}
	
	private void toggleWeatherButtonsVisible()
	{
		if (mWeatherButtonsVisible)
			setWeatherButtonsVisible(false);
		else
			setWeatherButtonsVisible(true);
	}
	
	/**
	 * Applies the stored flag at once, without animation.
	 */
	private void restoreNavAssistantVisible()
	{
		if (mNavAssistantVisible) {
			buttonNavAssistant.setVisibility(View.VISIBLE);
		}
		else
			buttonNavAssistant.setVisibility(View.INVISIBLE);		
	}
	
	/**
	 * Fades the navigation button in or out over 500 ms; on hiding, the button turns invisible
	 * only when the fade ends.
	 */
	private void setNavAssistantVisible(boolean visible)
	{
		if (mNavAssistantVisible != visible) {
			mNavAssistantVisible = visible;
			if (visible) {
				buttonNavAssistant.setVisibility(View.VISIBLE);
				// fade in the nav assistant button
				Animation animationFadeInVolume = new AlphaAnimation(0.0f, 1.0f);
				animationFadeInVolume.setStartOffset(0);
				animationFadeInVolume.setDuration(500);
				AnimationSet volumeButtonAnimationSet = new AnimationSet(true);
				volumeButtonAnimationSet.addAnimation(animationFadeInVolume);
				buttonNavAssistant.clearAnimation();
				buttonNavAssistant.setAnimation(volumeButtonAnimationSet);
			}
			else {
				// fade out the nav assistant button
				Animation animationFadeOutVolume = new AlphaAnimation(1.0f, 0.0f);
				animationFadeOutVolume.setStartOffset(0);
				animationFadeOutVolume.setDuration(500);
				animationFadeOutVolume.setAnimationListener(new Animation.AnimationListener(){
					@Override
					public void onAnimationEnd(Animation arg0) {
						buttonNavAssistant.setVisibility(View.INVISIBLE);
					}
					@Override
					public void onAnimationRepeat(Animation arg0) {
					}
					@Override
					public void onAnimationStart(Animation arg0) {
					}
				});
				AnimationSet volumeButtonAnimationSet = new AnimationSet(true);
				volumeButtonAnimationSet.addAnimation(animationFadeOutVolume);
				buttonNavAssistant.clearAnimation();
				buttonNavAssistant.setAnimation(volumeButtonAnimationSet);
			}
		}
	}
	
	/**
	 * Indexes 0 to 3 have their own icons; any other index keeps the default volume_4 icon.
	 */
	private void updateVolumeButtonImage()
	{
		int id = R.drawable.speaker_volume_4;
		
		switch (UserSettings.getAudioVolumeIndex())
		{
		case 0:
			id = R.drawable.speaker_volume_0;
			break;
		case 1:
			id = R.drawable.speaker_volume_1;
			break;
		case 2:
			id = R.drawable.speaker_volume_2;
			break;
		case 3:
			id = R.drawable.speaker_volume_3;
			break;
		}
		
		buttonVolume.setImageResource(id);
	}

	/**
	 * Passes the GPS position, or the map center when there is no fix, together with the map
	 * center and zoom. The absolute class hash code serves as the request code, and
	 * onActivityResult compares against the same expression.
	 */
	private void showSearchRoadsActivity() {
		Intent i = new Intent(this, SearchRoadsActivity.class);
		
		double curMapCenterLon = OpenGLView.mapCenterX;
		double curMapCenterLat = OpenGLView.mapCenterY;
		int curMapZoom = OpenGLView.modelCurrentZoom;
		double curGPSLon = curMapCenterLon;
		double curGPSLat = curMapCenterLat;
		
		if (gpsLocation != null) {
			curGPSLon = gpsLocation.getLongitude();
			curGPSLat = gpsLocation.getLatitude();
		}

		i.putExtra("curGPSlon", curGPSLon);
		i.putExtra("curGPSlat", curGPSLat);
		i.putExtra("curMapCenterLon", curMapCenterLon);
		i.putExtra("curMapCenterLat", curMapCenterLat);
		i.putExtra("curMapZoom", curMapZoom);

		startActivityForResult(i, Math.abs(SearchRoadsActivity.class.hashCode()));
	}
	
	/**
	 * Tells the settings screen whether to open on its activation page.
	 */
	private void showSettingsActivity(Boolean showActivationScreen) {
		Intent i = new Intent(this, SettingsActivity.class);
		i.putExtra("showActivationScreen", showActivationScreen);
		startActivityForResult(i, Math.abs(SettingsActivity.class.hashCode()));
	}

	private void showWayPointsListActivity() {
		Intent i = new Intent(this, WayPointsListActivity.class);
		startActivityForResult(i, Math.abs(WayPointsListActivity.class.hashCode()));
	}

	private void showEvledexDataActivity() {
		Intent i = new Intent(this, EvledexDataActivity.class);
		startActivityForResult(i, Math.abs(EvledexDataActivity.class.hashCode()));
	}
	
	/**
	 * The dashboard, survey and data-layer screens return nothing, so they are started without a
	 * request code.
	 */
	private void showDashboardActivity() {
		Intent i = new Intent(this, DashboardActivity.class);
		startActivity(i);
	}
	
	private void showMetpexActivity() {
		Intent i = new Intent(this, MetpexJourneysActivity.class);
		startActivity(i);
	}
	
	private void showLDActivity() {
		Intent i = new Intent(this, LDAMainActivity.class);
		startActivity(i);
	}
	
	private void showSocialFeedActivity() {
		Intent i = new Intent(this, SocialFeedActivity.class);
		startActivityForResult(i, Math.abs(SocialFeedActivity.class.hashCode()));
	}
	
	/**
	 * Shares the current device position; the coordinates are cast to float because Point2D stores
	 * floats.
	 */
	private void onSocialLongPressed()
	{
		if (sbNaviApplication.currentGPSLoation != null)
		{
			Point2D pos = new Point2D();
			pos.X = (float) sbNaviApplication.currentGPSLoation.getLongitude();
			pos.Y = (float) sbNaviApplication.currentGPSLoation.getLatitude();
			selectFromUltiMatesToShareLocation(pos);
		}
		else {
			sbNaviApplication.showAlertBox(this, "There is no known location for your device at the moment", "Warning", "OK");		
		}		
	}

	/**
	 * Sends a location message to a single user through the conversation; success is reported by
	 * conversationSendMessageSucceeded. Offline, or with no known position, it shows a warning
	 * instead.
	 */
	private void shareMyLocation(Integer userid) {

		if (SbUtils.isOnline() == SbUtils.ConnectivityStatus.Offline) {
			sbNaviApplication.showAlertBox(this, "No internet connection", "Warning", "OK");			
			return;
		}
		
		if (sbNaviApplication.currentGPSLoation != null) {

			socialConversation.setUserId(userid);
			socialConversation.submitNewLocationMessage("I'm here!", sbNaviApplication.currentGPSLoation.getLongitude(), sbNaviApplication.currentGPSLoation.getLatitude());
			
		}
		else {
			sbNaviApplication.showAlertBox(this, "No GPS location found", "Warning", "OK");			
		}
	}

	/**
	 * Sends one location message to several users through the HTTP protocol. The ids are joined
	 * with ";" and also stored in UserData, so that the reply handler can count recipients: ids 3
	 * and 7 become "3;7", which splits into two parts and gives the plural wording. Latitude is Y
	 * and longitude is X. The reply arrives in evledexHttpProtocolFinished under
	 * SocialSendMessage.
	 */
	private void doShareMyLocation(final ArrayList<Integer> selectedUserIDs, final Point2D location, final String message) {
		
		if (SbUtils.isOnline() == SbUtils.ConnectivityStatus.Offline) {
			sbNaviApplication.showAlertBox(this, "No internet connection", "Warning", "OK");			
			return;
		}

		evledexProtocol.clearParameters();

		evledexProtocol.clearParameters();
		evledexProtocol.addParameter("email", evledexUserEmailAddress);
		evledexProtocol.addParameter("password", evledexUserPassword);
		String userIdsList = android.text.TextUtils.join(";", selectedUserIDs);
		evledexProtocol.UserData = userIdsList;
		evledexProtocol.addParameter("useridslist", userIdsList);
		evledexProtocol.addParameter("msgtype", ConversationMessage.MessageTypes.getMessageTypeCode(ConversationMessage.MessageTypes.SharedLocation));
		evledexProtocol.addParameter("body", message);
		evledexProtocol.addParameter("loclat", location.Y);
		evledexProtocol.addParameter("loclon", location.X);
		

		evledexProtocol.sendCallWithVerb(EvledexHttpProtocol.EvledexHttpProtocolVerb.SocialSendMessage, sbNaviApplication.getDeviceID(), false);
	}
	
	/**
	 * Asks for the message text before sending. Non-blank text is also added to the standard
	 * status texts and saved before it is sent.
	 */
	private void shareMyLocation(final ArrayList<Integer> selectedUserIDs, final Point2D location) {
		
		sbNaviApplication.showAlertBox(this, "Message:", "Send a Message", "OK", "Cancel",  null, true, "", new AlertDialogDelegate(){
			@Override
			public void alertDialogFinished(DialogInterface alert, int alertID, Boolean PositiveButtonPressed, Boolean NeutralButtonPressed, String userText) {
			
				// The text is trimmed before it is stored and sent. When OK is pressed with only
				// blanks, the default body is sent; Cancel sends nothing.
				if (PositiveButtonPressed) {
					if (userText.trim().length() > 0) {
						StatusTextsCollection.getStandardStatusTextsCollection().add(userText.trim());	
						StatusTextsCollection.getStandardStatusTextsCollection().save();
						doShareMyLocation(selectedUserIDs, location, userText.trim());
					}
					else {
						doShareMyLocation(selectedUserIDs, location, "I'm here!");
					}
				}
			}

		}, 0, R.drawable.icon_info);

	}
	
	/**
	 * Confirms a message sent through the conversation object.
	 */
	@Override
	public void conversationSendMessageSucceeded(Conversation conversation, ConversationMessage.MessageTypes messageType) {
		sbNaviApplication.showAlertBox(this, "Your location was shared with your UltiMate", "Information", "OK");			
	}
	
	
	/**
	 * Opens a multi-choice list of feed contacts. The item click listener copies each row's
	 * checked state into contactsItems, because Share reads the choices from that list and not
	 * from the view. Share collects the checked contacts' ids and does nothing when none is
	 * checked.
	 */
	private void selectFromUltiMatesToShareLocation(final Point2D location) {
		final ArrayList<SelectionListItem> contactsItems = Feed.getSharedFeed().toSelectionListItems();
		AlertDialog.Builder dialogBuilder =  new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light_Dialog));
		
		dialogBuilder.setTitle("Share My Location with:");
		dialogBuilder.setCancelable(true);
		
		ListAdapter adapter = SelectionListItem.getListAdapterForMultipleChoices(this, contactsItems);

		dialogBuilder.setPositiveButton("Share", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				ArrayList<Integer> selectedUserIDs = new ArrayList<Integer>();
				
				for (SelectionListItem item: contactsItems) {
					if (item.checked) {
						FeedContact contact = ((FeedContact)item.userData);  
						selectedUserIDs.add(contact.ID);
					}
				}
				
				if (selectedUserIDs.size() > 0)
					shareMyLocation(selectedUserIDs, location);
				
			}
		});
		
		dialogBuilder.setNegativeButton("Cancel", null);
		
		dialogBuilder.setAdapter(adapter, null);
		
		AlertDialog alert = dialogBuilder.create();
		alert.setCanceledOnTouchOutside(true);
        alert.getListView().setItemsCanFocus(false);		
        alert.getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);		
        // keep the checked state of each contact in sync with the list rows
        alert.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                CheckedTextView ctv = (CheckedTextView) v;
                contactsItems.get(position).checked = ctv.isChecked();
            }
        });

		alert.show();		
	}

	/**
	 * Dispatches on the request code of the screen that returned. Settings, social and
	 * location-settings results are handled whatever the result code; the other screens are
	 * handled only on RESULT_OK.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data); 
		
		if (requestCode == Math.abs(SettingsActivity.class.hashCode()))
		{
			// The settings refresh runs even when settings was cancelled, because settings may
			// have saved changes before returning.
			OpenGLView.enableInertialGestures = UserSettings.getEnableInertialGestures();

            refreshButtonLDA();
            refreshLDAPalette();
            updateAlwaysOn();

            if (resultCode == RESULT_OK)
            {
                //Check if we need to start or stop demo mode
                sbNaviApplication.statisticsProcessor.setDemoMode(UserSettings.getDemoMode());
            }

			//Check if the map or the font magnification was changed
		    if (data != null)
		    {
                Boolean mapChanged = data.getBooleanExtra("mapWasChanged", false);
                Boolean fontChanged = data.getBooleanExtra("fontMagnificationWasChanged", false);

                // A map change reloads the whole map and notifies the data layers; a font change
                // alone only forces a reload, and the map change wins when both are set.
                if (mapChanged)
                {
                    LDAsourcesCollection.sharedInstance().setShouldNotifyLayerChanged();
                    glview.reloadMap();
                }
                else if (fontChanged)
                {
                    glview.forceMapReload();
                }

                Boolean enableSb4RChanged = data.getBooleanExtra("EnableSb4RWasChanged", false);
                if (enableSb4RChanged)
                {
                    updateEvledexDataButtonIcon();

                    // Action 1 starts the subscriber, action 2 stops it, and any other value does
                    // nothing; the change is applied one second later, on the UI thread.
                    final int enableSb4RAction = data.getIntExtra("EnableSb4RAction", 0);

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (enableSb4RAction == 1)
                                    {
                                        sbNaviApplication.trafficAlertsSubscriber.Start();
                                    }
                                    else if (enableSb4RAction == 2)
                                    {
                                        sbNaviApplication.trafficAlertsSubscriber.Stop();
                                    }
                                }
                            });
                        }
                    }, 1000);
                }

		    }
		}
		else if (requestCode == Math.abs(SearchRoadsActivity.class.hashCode()))
		{
        	// Index -2 means every checked search result; 0 or above is a single result; any other
        	// index shows a toast. A missing or null result extra is not expected here.
        	if (resultCode == RESULT_OK && data != null)
        	{
        		String result = data.getStringExtra("result");
				int index = data.getIntExtra("index", -1);                   
        		if (result.equals("ClearPins"))
        		{
        			pins.clear();
        		}
        		else if (result.equals("AddPins"))
        		{
					if (sbNaviApplication.LastSearchState.searchResults != null) {
						// Builds a bounding box while adding pins: the first accepted result sets
						// both corners and each later one widens them, with x as longitude and y
						// as latitude. Pins at (10, 40) and (12, 38) give top-left (10, 38) and
						// bottom-right (12, 40), so the map moves to latitudes 38..40 and
						// longitudes 10..12.
						if (index == -2) { //Add multiple roads
                            stMapPoint topleft = new stMapPoint();
                            stMapPoint righbottom = new stMapPoint();
                            int num = 0;
                            for (RoadResultItem rr : sbNaviApplication.LastSearchState.searchResults) {
                                if (!rr.checked)
                                    continue;
                                else
                                    num++;

								MapIcon mp = pins.addPin((float) rr.midPointLon, (float) rr.midPointLat,
								                         rr.getTitleForPin(), rr.closestNode_nodeID,
								                         rr.closestNode_edgeID);
								mp.title = rr.title;
								mp.region = rr.getNearestRegion();

								if (num == 1) {
									topleft.x = mp.mapPos.X;
									topleft.y = mp.mapPos.Y;
									righbottom.x = mp.mapPos.X;
									righbottom.y = mp.mapPos.Y;
								} else {
									if (mp.mapPos.X < topleft.x)
										topleft.x = mp.mapPos.X;
									if (mp.mapPos.Y < topleft.y)
										topleft.y = mp.mapPos.Y;
									if (mp.mapPos.X > righbottom.x)
										righbottom.x = mp.mapPos.X;
									if (mp.mapPos.Y > righbottom.y)
										righbottom.y = mp.mapPos.Y;
								}
                            }
                            // Move the map
                            moveMapToRegion(topleft.y, righbottom.y, topleft.x, righbottom.x);

                        } else if (index >= 0) { //Add single road
                            RoadResultItem rr = sbNaviApplication.LastSearchState.searchResults[index];

                            MapIcon mp = pins.addPin((float) rr.midPointLon, (float) rr.midPointLat,
                                                    rr.getTitleForPin(), rr.closestNode_nodeID,
                                                    rr.closestNode_edgeID);
                            mp.title = rr.title;
                            mp.region = rr.getNearestRegion();

                            // Move the map
                            moveMapToRegion(mp.mapPos.Y, mp.mapPos.Y, mp.mapPos.X, mp.mapPos.X);
                        } else
                            Toast.makeText(getApplicationContext(), String.format("Add Pin : Undefined Index"), Toast.LENGTH_LONG).show();
					}
        		}
				else if (result.equals("AddWaypoints"))
				{
					if (sbNaviApplication.LastSearchState.searchResults != null)
					{
						// Waypoints respect the feature limit: when adding one more would exceed
						// it, the loop stops and the remaining checked results are not added.
						if (index == -2) { //Add multiple roads
                            stMapPoint topleft = new stMapPoint();
                            stMapPoint righbottom = new stMapPoint();
                            int num = 0;
                            for (RoadResultItem rr : sbNaviApplication.LastSearchState.searchResults) {
                                if (!rr.checked)
                                    continue;

								if (!sbNaviApplication.featureLimits.allowedNumOfWayPoints(sbNaviApplication.wayPoints.size() + 1, true, this))
									break;
								else
                                    num++;

								MapIcon mp = sbNaviApplication.wayPoints.addPin((float)rr.midPointLon, (float)rr.midPointLat,
										                                        rr.getTitleForPin(), rr.closestNode_nodeID,
                                                                                rr.closestNode_edgeID);

								if (num == 1) {
									topleft.x = mp.mapPos.X;
									topleft.y = mp.mapPos.Y;
									righbottom.x = mp.mapPos.X;
									righbottom.y = mp.mapPos.Y;
								} else {
									if (mp.mapPos.X < topleft.x)
										topleft.x = mp.mapPos.X;
									if (mp.mapPos.Y < topleft.y)
										topleft.y = mp.mapPos.Y;
									if (mp.mapPos.X > righbottom.x)
										righbottom.x = mp.mapPos.X;
									if (mp.mapPos.Y > righbottom.y)
										righbottom.y = mp.mapPos.Y;
								}
                            }
                            // Move the map
                            moveMapToRegion(topleft.y, righbottom.y, topleft.x, righbottom.x);

                        } else if (index >= 0) { //Add single road
						    RoadResultItem rr = sbNaviApplication.LastSearchState.searchResults[index];

							if (sbNaviApplication.featureLimits.allowedNumOfWayPoints(sbNaviApplication.wayPoints.size() + 1, true, this)) {
								MapIcon mp = sbNaviApplication.wayPoints.addPin((float) rr.midPointLon, (float) rr.midPointLat,
										rr.getTitleForPin(), rr.closestNode_nodeID,
                                        rr.closestNode_edgeID);

								// Move the map
								moveMapToRegion(mp.mapPos.Y, mp.mapPos.Y, mp.mapPos.X, mp.mapPos.X);
							}
						} else
							Toast.makeText(getApplicationContext(), String.format("Add Waypoints : Undefined Index"), Toast.LENGTH_LONG).show();
					}
				}
				else if (result.equals("AddFavourites"))
				{
					if (sbNaviApplication.favourites != null)
					{
						// Each favourite is placed at its own coordinates but linked to the node
						// and edge of the nearest road; favourites with no road nearby are
						// skipped.
						if (index == -2) { //Add multiple favourites
                            stMapPoint topleft = new stMapPoint();
                            stMapPoint righbottom = new stMapPoint();
                            int num = 0;
							for (FavouriteItem fi : sbNaviApplication.favourites) {
								if (!fi.checked)
									continue;

								RoadResultItem closestRoad = getClosestRoad((float) fi.latitude, (float) fi.longitude);
								if (closestRoad == null)
									continue;
                                else
                                    num++;

								MapIcon mp = pins.addPin((float) fi.longitude, (float) fi.latitude, fi.getTitleForPin(),
										                 closestRoad.closestNode_nodeID, closestRoad.closestNode_edgeID);
								mp.title = fi.name;
								mp.region = fi.region;

								if (num == 1) {
									topleft.x = mp.mapPos.X;
									topleft.y = mp.mapPos.Y;
									righbottom.x = mp.mapPos.X;
									righbottom.y = mp.mapPos.Y;
								} else {
									if (mp.mapPos.X < topleft.x)
										topleft.x = mp.mapPos.X;
									if (mp.mapPos.Y < topleft.y)
										topleft.y = mp.mapPos.Y;
									if (mp.mapPos.X > righbottom.x)
										righbottom.x = mp.mapPos.X;
									if (mp.mapPos.Y > righbottom.y)
										righbottom.y = mp.mapPos.Y;
								}
							}
                            moveMapToRegion(topleft.y, righbottom.y, topleft.x, righbottom.x);

						} else if (index >= 0) { //Add single favourite
                            FavouriteItem fi = sbNaviApplication.favourites.get(index);
                            RoadResultItem closestRoad = getClosestRoad((float) fi.latitude, (float) fi.longitude);
                            // This return leaves onActivityResult entirely, so a favourite away
                            // from any road adds nothing.
                            if (closestRoad == null)
                                return;

                            MapIcon mp = pins.addPin((float) fi.longitude, (float) fi.latitude, fi.getTitleForPin(), closestRoad.closestNode_nodeID,
                                    closestRoad.closestNode_edgeID);
                            mp.title = fi.name;
                            mp.region = fi.region;

                            // Move the map
                            moveMapToRegion(mp.mapPos.Y, mp.mapPos.Y, mp.mapPos.X, mp.mapPos.X);
                        }
						else
                            Toast.makeText(getApplicationContext(), String.format("Add Favourite : Undefined Index"), Toast.LENGTH_LONG).show();
					}
				}
				else if (result.equals("AddFavouritesToWaypoints"))
				{
					// Same as adding favourites as pins, but into the waypoint list and subject to
					// the waypoint limit; the limit check comes after the road lookup, so skipped
					// favourites do not count towards it.
					if (index == -2) {  //multiple favourites
                        stMapPoint topleft  = new stMapPoint();
                        stMapPoint righbottom = new stMapPoint();
                        int num = 0;

						for (FavouriteItem fi : sbNaviApplication.favourites) {
							if (!fi.checked)
								continue;

							RoadResultItem closestRoad = getClosestRoad((float) fi.latitude, (float) fi.longitude);
							if (closestRoad == null)
								continue;

							if (!sbNaviApplication.featureLimits.allowedNumOfWayPoints(sbNaviApplication.wayPoints.size() + 1, true, this))
								break;
                            else
                                num++;

							MapIcon mp = sbNaviApplication.wayPoints.addPin((float) fi.longitude, (float) fi.latitude, fi.getTitleForPin(), closestRoad.closestNode_nodeID,
														 					closestRoad.closestNode_edgeID);
							mp.title = fi.name;
                            mp.region = fi.region;

                            if (num == 1) {
                                topleft.x = mp.mapPos.X;
                                topleft.y = mp.mapPos.Y;
                                righbottom.x = mp.mapPos.X;
                                righbottom.y = mp.mapPos.Y;
                            } else {
                                if (mp.mapPos.X < topleft.x)
                                    topleft.x = mp.mapPos.X;
                                if (mp.mapPos.Y < topleft.y)
                                    topleft.y = mp.mapPos.Y;
                                if (mp.mapPos.X > righbottom.x)
                                    righbottom.x = mp.mapPos.X;
                                if (mp.mapPos.Y > righbottom.y)
                                    righbottom.y = mp.mapPos.Y;
                            }
						}
                        moveMapToRegion(topleft.y, righbottom.y, topleft.x, righbottom.x);

					} else if (index >= 0) { //single favourite

						FavouriteItem fi = sbNaviApplication.favourites.get(index);

						RoadResultItem closestRoad = getClosestRoad((float) fi.latitude, (float) fi.longitude);
						if (closestRoad == null)
							return;

						if (!sbNaviApplication.featureLimits.allowedNumOfWayPoints(sbNaviApplication.wayPoints.size() + 1, true, this))
							return;

						MapIcon mp = sbNaviApplication.wayPoints.addPin((float) fi.longitude, (float) fi.latitude, fi.getTitleForPin(),
								closestRoad.closestNode_nodeID, closestRoad.closestNode_edgeID);
						mp.title = fi.name;
						mp.region = fi.region;

						// Move the map
                        moveMapToRegion(mp.mapPos.Y, mp.mapPos.Y, mp.mapPos.X, mp.mapPos.X);
					}
					else
						Toast.makeText(getApplicationContext(), String.format("Add Favourite : Undefined Index"), Toast.LENGTH_LONG).show();
				}
				else if (result.equals("AddPinFromCoordinates"))
				{
					// Takes the pin data directly from the extras; a missing node or edge id
					// defaults to -1.
					double lat = data.getDoubleExtra("midPointLat", 0);
					double lon = data.getDoubleExtra("midPointLon", 0);
					CharSequence titleForPin = data.getCharSequenceExtra("titleForPin");
					String title = data.getStringExtra("title");
					String nearestRegion = data.getStringExtra("nearestRegion");

					int node_nodeID = data.getIntExtra("closestNode_nodeID", -1);
					int node_edgeID = data.getIntExtra("closestNode_edgeID", -1);

					MapIcon mp = pins.addPin((float) lon, (float) lat, titleForPin, node_nodeID, node_edgeID);
					mp.title = title;
					mp.region = nearestRegion;

					// Move the map
                    moveMapToRegion(mp.mapPos.Y , mp.mapPos.Y , mp.mapPos.X , mp.mapPos.X);
				}
        	}
		}
		else if (requestCode == Math.abs(WayPointsListActivity.class.hashCode()))
		{
        	// The route action routes the existing waypoints with no fixed start or end node (-1,
        	// -1), removeroute drops the route, and replayroute replays the segment stored on the
        	// chosen waypoint.
        	if (resultCode == RESULT_OK && data != null)
        	{
        		String action = data.getStringExtra("action");
        		if (action.equals("route")) {
                    routeWayPointsList(-1, -1);
                } else if (action.equals("removeroute")) {
        			this.trashRoute();
        		}
        		else if (action.equals("replayroute")) {
					int routeIndex = data.getIntExtra("routeIndex", -1);
					if (routeIndex >= 0) {
						MapIcon mapIcon = sbNaviApplication.wayPoints.get(routeIndex);
						RouteSegment route = mapIcon.routeSegment;

						//Set the route for replay
						if (sbNaviApplication.routeReplayer.state != RouteReplayer.RouteReplayerStateTypes.RouteReplayerStateIdle)
							sbNaviApplication.routeReplayer.stop();

						sbNaviApplication.routeReplayer.sourceType = RouteReplayer.RouteReplayerSourceType.RouteReplayerSourceRouteSegment;
						sbNaviApplication.routeReplayer.route = route;

						//Start the replay
						sbNaviApplication.routeReplayer.start();
					}
                }
        	}
        }
        else if (requestCode == Math.abs(EvledexDataActivity.class.hashCode()))
        {
            if (resultCode == RESULT_OK)
            {
				setCurrentWeather(UserSettings.getWeatherConditions());

				if (data != null)
				{
					String action = data.getStringExtra("action");
					if ((action != null) && (action.equals("showEvledexPointOnMap")))
					{
						// 9999 acts as the absent marker; real latitudes and longitudes are always
						// below it, so the map moves only when both extras were supplied.
						double selectedPointLat = data.getDoubleExtra("selectedPointLat", 9999.0);
						double selectedPointLon = data.getDoubleExtra("selectedPointLon", 9999.0);

						if ((selectedPointLat < 9999.0) && (selectedPointLon < 9999.0))
						{
                            // Move the map
                            JNIBridge.setTilt(0);
                            // Flattens the view and zooms to 18 on the selected point.
                            JNIBridge.panToAnimated(selectedPointLon, selectedPointLat, 0f, 1.0f);
                            JNIBridge.setZoom(18.0f);
                        }
					}
				}

			}
        }
        else if (requestCode == Math.abs(FavouriteEditActivity.class.hashCode()))
        {
            if (resultCode == RESULT_OK)
            {
            	if (data != null)
            	{
            		// Only new favourites are added and saved here.
            		Boolean newMode = data.getBooleanExtra("newmode", false);
                    if (newMode) {
                        String tmp_name = data.getStringExtra("editedItem.name");
                        String tmp_region = data.getStringExtra("editedItem.region");

                        double tmp_latitude = data.getDoubleExtra("editedItem.latitude", 0);
                        double tmp_longitude = data.getDoubleExtra("editedItem.longitude", 0);

                        //Add as new item

                        sbNaviApplication.favourites.add(tmp_name, tmp_region, tmp_latitude, tmp_longitude);

                        //Save favourites
                        sbNaviApplication.favourites.saveToDefaultFile();
                    }
            	}
            }
        }
        else if (requestCode == Math.abs(MacroEditActivity.class.hashCode()))
        {
            if (resultCode == RESULT_OK)
            {
            	if (data != null)
            	{
            		Boolean newMode = data.getBooleanExtra("newmode", false);
                    // Rebuilds the new macro field by field from the extras and appends it to the
                    // saved macros; results that are not new macros are ignored.
                    if (newMode) {
                        String tmp_name = data.getStringExtra("editedItem.name");
                        double locationLat = data.getDoubleExtra("editedItem.locationLat", 0.0);
                        double locationLon = data.getDoubleExtra("editedItem.locationLon", 0.0);
                        UserMacro.MacroItemLocationMode locationMode = UserMacro.MacroItemLocationMode.fromInt(data.getIntExtra("editedItem.locationMode", 0));
                        boolean trackFlag = data.getBooleanExtra("editedItem.trackFlag", false);
                        boolean trackValue = data.getBooleanExtra("editedItem.trackValue", false);
                        boolean tiltFlag = data.getBooleanExtra("editedItem.tiltFlag", false);
                        double tiltValue = data.getDoubleExtra("editedItem.tiltValue", 0.0);
                        boolean zoomFlag = data.getBooleanExtra("editedItem.zoomFlag", false);
                        double zoomValue = data.getDoubleExtra("editedItem.zoomValue", 0.0);
                        boolean rotationFlag = data.getBooleanExtra("editedItem.rotationFlag", false);
                        double rotationValue = data.getDoubleExtra("editedItem.rotationValue", 0.0);

                        //Add as new item
                        UserMacro userMacro = new UserMacro();
                        userMacro.name = tmp_name;
                        userMacro.locationLat = locationLat;
                        userMacro.locationLon = locationLon;
                        userMacro.locationMode = locationMode;
                        userMacro.trackFlag = trackFlag;
                        userMacro.trackValue = trackValue;
                        userMacro.tiltFlag = tiltFlag;
                        userMacro.tiltValue = tiltValue;
                        userMacro.zoomFlag = zoomFlag;
                        userMacro.zoomValue = zoomValue;
                        userMacro.rotationFlag = rotationFlag;
                        userMacro.rotationValue = rotationValue;

                        sbNaviApplication.userMacros.add(userMacro);

                        //Save userMacros
                        sbNaviApplication.userMacros.saveToDefaultFile();
                    }
            	}
            }
        }
        else if (requestCode == Math.abs(SocialFeedActivity.class.hashCode()))
        {
        	// The button refresh happens for any result code, since messages may have been read in
        	// the social screen.
        	updateSocialButton();

            if (resultCode == RESULT_OK)
            {
                Boolean showPinLocation = data.getBooleanExtra("ShowPinLocation", false);
                Boolean setRouteFromMessage = data.getBooleanExtra("SetRouteFromMessage", false);

                // A shared location becomes a pin on the nearest road's midpoint, or at the raw
                // position when no road is found, titled with the sender's name and the send time.
                if (showPinLocation)
                {
                    float showPinLocationLat = data.getFloatExtra("ShowPinLocationLat", 0.0f);
                    float showPinLocationLon = data.getFloatExtra("ShowPinLocationLon", 0.0f);
                    int contactId = data.getIntExtra("contactId", -1);
                    String senton = data.getStringExtra("senton");
                    Date sentOn = SbUtils.parseDate(senton, "yyyyMMddHHmmss");

                    FeedContact contact = Feed.getSharedFeed().getContactById(contactId);
                    if (contact != null)
                    {
                        RoadResultItem closestRoad = getClosestRoad(showPinLocationLat,showPinLocationLon);
                        String titleForPin = String.format("\n%s\n%s", contact.Fullname, SbUtils.dateString(sentOn, "dd/MM/yyyy HH:mm:ss"));
                        MapIcon mp;
                        if (closestRoad != null)
                        {
                            mp = pins.addPin((float) closestRoad.midPointLon, (float) closestRoad.midPointLat,
                                            titleForPin, closestRoad.closestNode_nodeID,
                                            closestRoad.closestNode_edgeID);

                        }
                        else
                        {
                            mp = pins.addPin((float) showPinLocationLon, (float) showPinLocationLat,
                                             titleForPin, -1,
                                             -1);

                        }

                        mp.title = contact.Fullname;
                        mp.region = SbUtils.dateString(sentOn, "dd/MM/yyyy HH:mm:ss");

                        moveMapToRegion(mp.mapPos.Y, mp.mapPos.Y, mp.mapPos.X, mp.mapPos.X);
                    }
                }
                else if (setRouteFromMessage)
                {
                    int contactId = data.getIntExtra("contactId", -1);
                    String senton = data.getStringExtra("senton");
                    Date sentOn = SbUtils.parseDate(senton, "yyyyMMddHHmmss");

                    String[] waypointNames = data.getStringArrayExtra("waypointNames");
                    Float[] waypointLats = (Float[])data.getExtras().get("waypointLats");
                    Float[] waypointLons = (Float[])data.getExtras().get("waypointLons");

                    FeedContact contact = Feed.getSharedFeed().getContactById(contactId);
                    if (contact == null)
                        return;

                    stMapPoint topleft  = new stMapPoint();
                    stMapPoint righbottom = new stMapPoint();

                    int numWayPoints = waypointNames.length;

                    if (numWayPoints <= 0)
                        return;

                    //Clear existing Waypoints
                    sbNaviApplication.wayPoints.clear();

                    int num = 0;

                    for(int i = 0;i < numWayPoints;i++)
                    {
                        String waypointName = waypointNames[i];
                        float waypointLat = waypointLats[i];
                        float waypointLon = waypointLons[i];

                        if (!sbNaviApplication.featureLimits.allowedNumOfWayPoints(sbNaviApplication.wayPoints.size() + 1, true, this))
                            break;
                        else
                            num++;

                        RoadResultItem closestRoad = getClosestRoad(waypointLat,waypointLon);
                        if (closestRoad == null)
                            continue;

                        String titleForPin = String.format("%s\n%s\n%s", waypointName, contact.Fullname, SbUtils.dateString(sentOn, "dd/MM/yyyy HH:mm:ss"));
                        MapIcon mp = sbNaviApplication.wayPoints.addPin((float) closestRoad.midPointLon, (float) closestRoad.midPointLat,
                                                                        titleForPin, closestRoad.closestNode_nodeID,
                                                                        closestRoad.closestNode_edgeID);
                        if (num == 1)
                        {
                            topleft.x = mp.mapPos.X;
                            topleft.y = mp.mapPos.Y;
                            righbottom.x = mp.mapPos.X;
                            righbottom.y = mp.mapPos.Y;
                        }
                    }

                    if (num > 0)
                        moveMapToRegion(topleft.y, righbottom.y, topleft.x, righbottom.x);
                }
            }
        }
        else if (requestCode == EvledexLocationListener.REQUEST_CHECK_SETTINGS)
        {
            // Result of the prompt to enable location: OK restarts the listener, and cancel tells
            // the listener the prompt was declined.
            switch (resultCode)
            {
                case Activity.RESULT_OK:
                    sbNaviApplication.startLocationListener(this);
                    break;
                case Activity.RESULT_CANCELED:
                    sbNaviApplication.locationListener.gpsEnablePromptCancelled();
                    break;
                default:
                    break;
            }
        }
	}


    /**
     * Switches between the notification icon and the plain icon according to the unread count.
     */
    private void updateSocialButton() {
        if (Feed.getSharedFeed().getTotalNumberOfUnreadMessages() > 0)
            this.buttonSocial.setImageResource(R.drawable.button_social_notification);
        else
            this.buttonSocial.setImageResource(R.drawable.button_social);
    }

    /**
     * After a data-layer change the palette is redrawn and, when the layer is enabled, tracking is
     * turned off so the next fix does not pan away; the map then centers on the source bounds at
     * zoom 9 with no tilt.
     */
    public void OnLdaSourceChanged(int reason) {
        this.refreshLDAPalette();

        LDAsource source = LDAsourcesCollection.sharedInstance().activeSource();

        if (UserSettings.isLdaReallyEnabled() &&
                source != null) {
            this.setTrackState(false);

            // center to lda bounds
            Rect2Ddouble bounds = source.BoundsWGS();

            if (bounds != null) {
                JNIBridge.setTilt(0);
                JNIBridge.panToAnimated((bounds.left + bounds.right) / 2.0f, (bounds.top + bounds.bottom) / 2.0f, 0, 1);
                JNIBridge.setZoom(9);
            }
        }
    }

    /**
     * Returns the first match near (lat, lon), or null when there is none. The search is biased
     * towards the GPS position, and 99999 stands for no known position. Note the argument order:
     * the search takes longitude first.
     */
    public RoadResultItem getClosestRoad(float lat, float lon) {
        double favourityLon = 99999.0;
        double favourityLat = 99999.0;

        if (gpsLocation!=null) {
            favourityLon = gpsLocation.getLongitude();
            favourityLat = gpsLocation.getLatitude();
        }

        RoadResultItem res[] = JNIBridge.searchClosestRoad((double)lon, (double)lat, favourityLon, favourityLat);

        if (res != null) {
            return res[0];
        }

        return null;
    }

    /**
     * A long press on the map adds one pin for every road returned near the pressed point.
     */
    public void onMapLongPress(float lat, float lon) {
        Log.v("MainActivity", String.format("Map Longpress detected [%f, %f]", lat, lon));

        double favourityLon = 99999.0;
        double favourityLat = 99999.0;

        if (gpsLocation!=null) {
            favourityLon = gpsLocation.getLongitude();
            favourityLat = gpsLocation.getLatitude();
        }

        RoadResultItem res[] = JNIBridge.searchClosestRoad((double)lon, (double)lat, favourityLon, favourityLat);

        if (res != null) {
            for (RoadResultItem rr:res) {
                Log.v("MainActivity", String.format("closestNode: %d, edgeID: %d", rr.closestNode_nodeID, rr.closestNode_edgeID));
                MapIcon pinIcon = this.pins.addPin((float) rr.midPointLon, (float) rr.midPointLat, rr.getTitleForPin(), rr.closestNode_nodeID, rr.closestNode_edgeID);
                pinIcon.title = rr.title;
                pinIcon.region = rr.getNearestRegion();
            }
        }
    }

    /**
     * Refreshes the overlays after the map draws: debug text in debugging mode, the compass when
     * the rotation changed, the label views when the map flagged new labels, and the self icon,
     * pins and waypoints with the current rotation.
     */
    public void OnFrameRender() {
        if (UserSettings.DEBUGGING_MODE) {
            // Map Info
            if (UserSettings.getShowMapStatistics()) {
                this.textDebugInfo.setText(String.format("Z[%d | %d] t=%.3fms", OpenGLView.modelCurrentZoom, OpenGLView.modelLoadedZoom,
                        glview.perfResult.timeTotal));
                this.textDebugInfo.invalidate();
            }
            else {
                this.textDebugInfo.setText(String.format("%s v:%d - w:%d", this.versionString, OpenGLView.modelCurrentZoom, OpenGLView.modelLoadedZoom));
                this.textDebugInfo.invalidate();
            }

            if (glview.reloadingWorld) {
                this.textDebugInfo.setTextColor(Color.rgb(255, 0, 0));
            }
            else {
                this.textDebugInfo.setTextColor(Color.rgb(0, 0, 0));
            }
        }

        // Rebuilds the compass matrix only when the rotation changed, turning the image opposite
        // to the map about the center of a 48 dp button.
        if ((OpenGLView.modelRotation) != curRotation) {
            curRotation = OpenGLView.modelRotation;

            Matrix matrix = new Matrix();
            this.buttonCompass.setScaleType(ImageView.ScaleType.MATRIX);
            matrix.postScale(0.6f, 0.6f);
            matrix.postRotate(-curRotation, this.dmDensity * 48 / 2, this.dmDensity * 48 / 2);
            this.buttonCompass.setImageMatrix(matrix);
        }

        if (glview.labelsHaveChanged) {
            glview.labelsHaveChanged = false;

            // Earlier label views move into labelsToDelete so they can fade out, then the frame's
            // label views are removed.
            labelsToDelete.transferFromArray(labels, OpenGLView.numOfLabels);
            frameLabels.removeAllViews();

            for (int i=0; i<glview.newNumOfLabels*0;i++) {
                DrawLabelInfo lbl = glview.labelsInfo[i];
                labels[i] = new DrawLabel(this, frameLabels, lbl.text, (float)lbl.centerX, (float)lbl.centerY, (float)lbl.locationX, (float)lbl.locationY, (float)lbl.angle, lbl.ruleIdx, lbl.minZoom, lbl.maxZoom, lbl.type, glview.renderer.mLastDayMode);

                Animation anim = new AlphaAnimation(0.0f, 1);
                anim.setStartOffset(0);
                anim.setDuration(800);

                AnimationSet animS = new AnimationSet(true);
                animS.addAnimation(anim);
                labels[i].mTextView.setAnimation(anim);
            }

            OpenGLView.numOfLabels = glview.newNumOfLabels*0;
        }

        // Refresh Labels
        labelsToDelete.updateInScreen((UserSettings.getLabelsDisplayMode()).ToInt(), OpenGLView.tiltFraction);
        for (int i=0; i<OpenGLView.numOfLabels*0;i++) {

            labels[i].update((UserSettings.getLabelsDisplayMode()).ToInt(), OpenGLView.tiltFraction);
        }

        // Each icon is updated with the current rotation, which lets icons marked to rotate with
        // the map turn with it.
        for (int i=0; i<OpenGLView.numOfIcons;i++) {

            icons[i].update(curRotation);
        }

        pins.update(curRotation);

        sbNaviApplication.wayPoints.update(curRotation);

        this.frameLabels.invalidate();
    }

    /**
     * Appends one line with the time and its share of the total; 12 ms out of a 48 ms total prints
     * 25.00%. It also adds the time to sumTime.
     */
    private void addPerfTime(StringBuilder sb, double ms, final String title) {
        sumTime += ms;

        sb.append(String.format("\u2022\u00a0%s: %.3fms [%.2f%%]\n",
                title,
                ms,
                (ms * 100.0)/glview.perfResult.timeTotal));
    }

    /**
     * With the performance flag set, it shows every stage time in a dialog. Point selection is
     * printed after subtracting projection, so a selection of 10 ms with a projection of 4 ms
     * shows as 6 ms. Without the flag, only the short zoom and total line is shown.
     */
    private void inThreadMapPerformanceRunner() {
        if (glview.perfResult.flag > 0) {
            StringBuilder strb = new StringBuilder();

            sumTime = 0;

            strb.append(String.format("Zoom: %d\n", OpenGLView.modelLoadedZoom));

            addPerfTime(strb, glview.perfResult.timeFetchObj, "FetchOjb");
            addPerfTime(strb, glview.perfResult.timeSortObj, "SortObj");
            addPerfTime(strb, glview.perfResult.timeFetchPoints, "FetchPoints");
            addPerfTime(strb, glview.perfResult.timePolyClipping, "Polyg. Clipping");
            addPerfTime(strb, glview.perfResult.timePolyGeneralization, "Polyg. Reduction");
            addPerfTime(strb, glview.perfResult.timeProjection, "Projection");
            addPerfTime(strb, glview.perfResult.timePolygon, "Road Strips");
            addPerfTime(strb, glview.perfResult.timeTriangulization, "Polygons Triangulization");
            addPerfTime(strb, glview.perfResult.timePointSelection - glview.perfResult.timeProjection, "PointSelection");
            addPerfTime(strb, glview.perfResult.timeLabels, "Labels");
            addPerfTime(strb, glview.perfResult.timeMisc, "Misc");

            // Cleared before the Total line.
            sumTime = 0;
            addPerfTime(strb, glview.perfResult.timeTotal, "Total");

            sbNaviApplication.showAlertBox(this, strb.toString(), "Map Draw Times", "OK", null, null, false, null, null, 0);
        }
        else {
            this.textDebugInfo.setText(String.format("Z[%d | %d] t=%.3fms", OpenGLView.modelCurrentZoom, OpenGLView.modelLoadedZoom,
                    glview.perfResult.timeTotal));
            this.textDebugInfo.invalidate();
        }
    }

    /**
     * Shows a spinner that cannot be cancelled while the map of another country loads, and marks
     * the track button red; OnWorldTransferedInUIThread removes both.
     */
    public void OnAutoMapSwitchStarted() {
        this.mapSwitchHUD = null;
        this.mapSwitchHUD = new ProgressDialog(MainActivity.this);

        this.mapSwitchHUD.setTitle(String.format ("Switching to map of %s", sbNaviApplication.mapConfigs.activeConfig.country));
        this.mapSwitchHUD.setIndeterminate(true);
        this.mapSwitchHUD.setCancelable(false);
        this.mapSwitchHUD.setCanceledOnTouchOutside(false);
        this.mapSwitchHUD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.mapSwitchHUD.show();

        this.buttonTrack.setBackgroundDrawable(this.trackRedrawButtonBackground);
    }

    /**
     * Marks the track button red while the world loads.
     */
    public void OnWorldStartedLoading() {
        this.buttonTrack.setBackgroundDrawable(this.trackRedrawButtonBackground);
        this.buttonTrack.invalidate();
    }

    public class MapPerformanceRunner implements Runnable {
        @Override
        public void run() {
            inThreadMapPerformanceRunner();
        }
    }

    /**
     * Dismisses the spinner, if one is shown, and restores the normal track button background.
     */
    public void OnWorldTransferedInUIThread() {
        if (this.mapSwitchHUD != null) {
            this.mapSwitchHUD.dismiss();
            this.mapSwitchHUD = null;
        }

        this.buttonTrack.setBackgroundDrawable(this.trackButtonBackground);
    }

    /**
     * Stores the map center for the next start; longitude comes first.
     */
    public void mapCenterChanged(final double longitude, final double latitude) {
        MapSettings.setLastMapPosition(longitude, latitude);
    }

    public void mapCenterChanged(stMapPoint mapCenter) {
        MapSettings.setLastMapPosition(mapCenter.x, mapCenter.y);
    }

    /**
     * Zoom is truncated to whole levels when stored.
     */
    public void mapZoomChanged(float zoom) {
        MapSettings.setLastMapZoom((int)zoom);
    }

    /**
     * Saves the full camera state after the map world changes and recomputes the world positions
     * of labels, pins and waypoints for the new world. The performance dialog is posted to the UI
     * thread, because this method does not rely on running there.
     */
    public void OnWorldTransfered() {

        MapSettings.setLastMapPosition(OpenGLView.mapCenterX, OpenGLView.mapCenterY);
        MapSettings.setLastMapZoom(OpenGLView.modelLoadedZoom);
        MapSettings.setLastMapRotation(OpenGLView.modelRotation);
        MapSettings.setLastMapTilt(OpenGLView.modelTilt);
        MapSettings.saveSettings();

        if (UserSettings.DEBUGGING_MODE) {
            if (UserSettings.getShowMapStatistics()) {
                Runnable changeUIaction = new MapPerformanceRunner();
                runOnUiThread(changeUIaction);
            }
        }

        this.labelsToDelete.recalculateWorldPosition();
        this.mapLabels.recalculateWorldPosition();
        this.pins.recalculateWorldPosition();
        sbNaviApplication.wayPoints.recalculateWorldPosition();
    }

    /**
     * Pauses the map view, saves the map settings, tells the application that the activity is
     * paused, detaches the feed callback, and clears the keep-screen-on flag.
     */
    @Override
    protected void onPause() {
        overridePendingTransition(R.anim.hold, R.anim.push_out_to_bottom);

        super.onPause();
        glview.onPause();
        this.inBackground = true;

        MapSettings.saveSettings();

        sbNaviApplication.activityPaused();

        Feed.getSharedFeed().delegate = null;

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Mirrors onPause: reattaches the feed callback and reapplies always-on, which onPause
     * cleared.
     */
    @Override
    protected void onResume() {
        super.onResume();
        glview.onResume();
        this.inBackground = false;

        sbNaviApplication.activityResumed();

        Feed.getSharedFeed().delegate = this;
        // Feed updates made while paused did not reach this activity.
        updateSocialButton();

        updateAlwaysOn();
    }

    /**
     * Removes both pending checks so that no delayed runnable runs against a destroyed activity,
     * and stops both timers; the labels thread is stopped by surfaceDestroyed.
     */
    @Override
    protected void onDestroy() {
        mCheckSocialUpdateHandler.removeCallbacks(mCheckSocialUpdateRunnable);
        mCheckUpdateHander.removeCallbacks(mCheckUpdateRunnable);
        inactivityTimeout.stop();
        gpsSignalTimeout.stop();
        super.onDestroy();
    }

    /**
     * Handles one fix on the UI thread. It keeps copies of the fix and resets the signal timer on
     * a new fix. It may snap the fix to a road, feeds statistics, animates the self icon, pans the
     * map when tracking, and passes the raw fix to the recorder before refreshing the drive
     * buttons. A null location marks the icon invalid and feeds null to statistics.
     */
    public void inThreadLocationUpdate(Location loc, Date fixDate, double msDeltaFix, boolean newFix) {
        Location copyOfLocation = null;

        if (loc!=null) {
            // Copies are kept because gpsLocation may be rewritten with the snapped point and the
            // caller may reuse its Location object.
            this.gpsLocation = new Location(loc);
            sbNaviApplication.currentGPSLoation = new Location(loc);
        }
        else {
            this.gpsLocation = null;
            sbNaviApplication.currentGPSLoation = null;
        }

        this.gpsFixDate = fixDate;
        this.gpsUpdateDate = new Date();

        if (newFix) {
            this.gpsSignalTimeout.reset();
        }

        // Taken before snapping, so the recorder receives the raw fix and not the matched point.
        if (this.gpsLocation != null) {
            copyOfLocation = new Location(this.gpsLocation);
        }

        if (this.gpsLocation != null) {
            float locLat = (float) this.gpsLocation.getLatitude();
            float locLon = (float) this.gpsLocation.getLongitude();
            float locHeading = this.gpsLocation.getBearing();
            float locSpeed = this.gpsLocation.getSpeed();
            double locFixTimeInMS = (double) this.gpsFixDate.getTime();
            // Tenths of a second: 123,456 ms becomes 1,234 ticks.
            long locFixTimeInTicks = (long) (locFixTimeInMS / 100.0d);
            float locHAccuracy = this.gpsLocation.getAccuracy();

            // Snapping applies when the setting is on or a route is active, but not while a route
            // segment is replayed, because those replayed points already lie on the road.
            boolean isJustTracing = sbNaviApplication.routeReplayer.state != RouteReplayer.RouteReplayerStateTypes.RouteReplayerStateIdle && sbNaviApplication.routeReplayer.sourceType == RouteReplayer.RouteReplayerSourceType.RouteReplayerSourceRouteSegment;
            boolean mayDoSnapToRoad = (UserSettings.getSnapToRoad() || sbNaviApplication.navAssistant.hasActiveRoute()) && isJustTracing == false;

            if (UserSettings.getEnableSb4R()) {
                sbNaviApplication.trafficAlertsSubscriber.setCurrentPosition(locLat, locLon);
            }

            if (mayDoSnapToRoad) {
                RoadMatchResult roadMatchResult = new RoadMatchResult();

                JNIBridge.RoadMatchProcess(locLat, locLon, locHeading, locSpeed, locFixTimeInTicks, true, roadMatchResult);
                sbNaviApplication.reverseOneWaysDetector.feed(roadMatchResult);

                // A positive flagFixed means the fix matched a road. The matched point is fed to
                // the navigation assistant, and its position and heading replace the raw values
                // for the icon and the map; the casts only round them to float precision.
                if (roadMatchResult.flagFixed > 0) {
                    roadMatchResult.fixedPointLon = (float) roadMatchResult.fixedPointLon;
                    roadMatchResult.fixedPointLat = (float) roadMatchResult.fixedPointLat;

                    sbNaviApplication.navAssistant.feedPosition(roadMatchResult);

                    if (roadMatchResult.label != null) {
                        this.fixedRoadLabel = new String(roadMatchResult.label);
                    } else {
                        this.fixedRoadLabel = "";
                    }

                    locLat = (float) roadMatchResult.fixedPointLat;
                    locLon = (float) roadMatchResult.fixedPointLon;
                    locHeading = (float) roadMatchResult.fixedHeading;

                    this.gpsLocation.setLatitude(locLat);
                    this.gpsLocation.setLongitude(locLon);
                    this.gpsLocation.setBearing(locHeading);
                } else {
                    this.fixedRoadLabel = "";
                }
            } else {
                this.fixedRoadLabel = "";
            }

            // In demo mode no real fixes go to statistics. Time values come from the navigation
            // assistant when it is active, otherwise from an active replay, otherwise -1, which
            // stands for no value.
            if (!UserSettings.getDemoMode()) {
                Date now = new Date();
                double mmTimeTraveled;
                double mmTimeToDestination;

                if (!(sbNaviApplication.navAssistant.getState() == NavAssistant.NavAssistantState.NavAssistantStateIdle)) {
                    mmTimeTraveled = sbNaviApplication.navAssistant.getTimeTraveled();
                    mmTimeToDestination = sbNaviApplication.navAssistant.getTimeToDestination();
                } else {
                    if (!(sbNaviApplication.routeReplayer.state == RouteReplayer.RouteReplayerStateTypes.RouteReplayerStateIdle)) {
                        mmTimeTraveled = sbNaviApplication.routeReplayer.timeTraveledSoFar;
                        mmTimeToDestination = sbNaviApplication.routeReplayer.getTimeToDestination();

                        if (sbNaviApplication.routeReplayer.sourceType != RouteReplayer.RouteReplayerSourceType.RouteReplayerSourceRouteSegment) {
                            // Trace replays are time-limited: the next second is checked against
                            // the feature limit, and the replay stops once the limit would be
                            // passed.
                            double cuRTstat = 1.0 + mmTimeTraveled;
                            if (!sbNaviApplication.featureLimits.allowedSecondsOfTraceReplay(cuRTstat, true, this)) {
                                sbNaviApplication.routeReplayer.stop();
                            }
                        }
                    } else {
                        mmTimeTraveled = -1;
                        mmTimeToDestination = -1;
                    }
                }

                sbNaviApplication.statisticsProcessor.feed(this.gpsLocation, now, mmTimeTraveled, mmTimeToDestination, msDeltaFix);
            }

            JNIBridge.selfIconToAnimated((double) locLon, (double) locLat, locHeading, (float) msDeltaFix, locHAccuracy);
            this.icons[0].setLocationIsValid(true);

            // While tracking, the map pans with the same step as the icon and the new center is
            // stored.
            if (this.trackState()) {
                JNIBridge.panToAnimated((double) locLon, (double) locLat, locHeading, (float) msDeltaFix);
                this.mapCenterChanged ((double) locLon, (double) locLat);
            }
        }
        else {
            sbNaviApplication.statisticsProcessor.feed(null, new Date(), -1, -1, msDeltaFix);
            this.icons[0].setLocationIsValid(false);
        }

        // Recording uses only real fixes, never replayed ones. With startup recording enabled, a
        // fix at or above 10 km/h starts recording unless the vehicle type is pedestrian.
        if (copyOfLocation != null) {
            if (sbNaviApplication.routeReplayer.state == RouteReplayer.RouteReplayerStateTypes.RouteReplayerStateIdle) {
                if (UserSettings.getStartupRouteRecording()) {
                    if (sbNaviApplication.evledexRoutesRecorder.state() != EvledexRecorderBase.EvledexRecorderState.EvledexRecorderStateRecording) {
                        if ((copyOfLocation.getSpeed() >= SPEED_THRESHOLD_AUTORECORD) && (UserSettings.getVehicleType() != UserSettings.VehicleTypes.Pedestrian))
                            sbNaviApplication.evledexRoutesRecorder.setState(EvledexRecorderBase.EvledexRecorderState.EvledexRecorderStateRecording);
                    }
                }

                sbNaviApplication.evledexRoutesRecorder.recordPoint(copyOfLocation);
            }
        }

        udpateDriveButtonLeft();
        udpateDriveButtonCentral();
        udpateDriveButtonRight();
    }

	/**
	 * Result of one disk test: read and write speeds in MB/s, and byte counts.
	 */
	private class statResult {
		public double ReadSpeed;
		public long ReadBytes;
		public double WriteSpeed;
		public long WriteBytes;
		
		public statResult(double rspeed, long rbytes, double wspeed, long wbytes) {
			ReadSpeed = rspeed;
			ReadBytes = rbytes;
			WriteSpeed = wspeed;
			WriteBytes = wbytes;
	    }
	}

	/**
	 * Ignores platform fixes while a USB receiver port is open, so the two sources do not mix, and
	 * while any replay is active. It caps the animation step at 1.5 seconds, so a 4.0 second gap
	 * animates over 1.5, and posts the update to the UI thread.
	 */
	@Override
	public void locationUpdate(Location location, Date fixDate, boolean isLocationNew, double timeFrame)
	{
		if (sbNaviApplication.mUsbPort != null)
			return;

		if (sbNaviApplication.routeReplayer.state != RouteReplayer.RouteReplayerStateTypes.RouteReplayerStateIdle)
			return;
		MyRunnable myRunnable = new MyRunnable(location, fixDate, isLocationNew, Math.min(timeFrame, 1.5));

		runOnUiThread(myRunnable);
}

	/**
	 * Only stores and logs the new GPS enabled state.
	 */
	@Override
	public void GPSEnableChanged(Boolean enable) {
		gpsIsEnabled = enable;
		Log.i("GPSenabled",enable.toString());
	}

	/**
	 * Builds a sample temperature source, refreshes it, and scans every cell of channel 10 for the
	 * minimum and maximum. The ±1.0E99 starting values ensure the first cell replaces both. An
	 * offset of -273.15 turns Kelvin into degrees Celsius.
	 */
	void ldaTests() {
		LDAsource ld = new LDAsource(
				"TM",
				"GR",
				"ATH",
				"lda-server.example",
				"atmospheric/temperature",
				"lda-user",
				"<PASSWORD>",
				"Temperature",
				"3 days temperature prediction",
				72,
				6,
				1,
				null,
				LDAsource.LDASourcePalette.LDASourcePaletteHot,
				0.0,
				40.0,
				-1
				);
		ld.valueOffset = -273.15;
		ld.unitSymbol = "oC";
		ld.unitName = "Degrees Celcius";
		
		ld.refresh();
		ld.setActiveChannel(10);
		if (ld.geotiff() != null)
		{
			int w = ld.geotiff().Width;
			int h = ld.geotiff().Height;

			double vMin = 1.0E99;
			double vMax = -1.0E99;
			
			for (int row = 0; row < h; row++) {
				for (int col = 0; col < w; col++) {
					ld.getCellBoundsForRow(row, col);
					double v = ld.readValue(row, col);
					if (v < vMin) vMin = v;
					if (v > vMax) vMax = v;
				}
			}
			Log.i("vMin",String.format("%f",vMin));
			Log.i("vMax",String.format("%f",vMax));
		}
	}


	/**
	 * Measures read and write speed on each writable storage root. It writes a test file in
	 * 2048-byte chunks of random data, reads it back, deletes it, and shows the speeds per path in
	 * a dialog. Failures are printed and skip that root.
	 */
	void debugTests() {
		String externalStorage = System.getenv("EXTERNAL_STORAGE");
		String secondaryStorage = System.getenv("SECONDARY_STORAGE");
		String emulated_storage_target = System.getenv("EMULATED_STORAGE_TARGET");

		final String iExternalStorage = Environment.getExternalStorageDirectory().getAbsolutePath();

		File f[] = { (iExternalStorage==null?null:new File(iExternalStorage)),
						(secondaryStorage==null?null:new File(secondaryStorage)) };
		Boolean res;

		HashMap results = new HashMap();

		ArrayList<File> s = new ArrayList<File>();

		int i;

		for (i = 0; i < f.length; i++) {
			if (f[i] == null) continue;
			if (f[i].canWrite()) {
				s.add(f[i]);
			}
		}

		Iterator<File> iter = s.iterator();
		File f1 = null;
		File testDir = null;
		File writeFile = null;
		InputStream readDevIS;
		OutputStream writeDevOS;
		String tempPath;
		long totalBytesRead = 0;
		long totalBytesWritten = 0;

		long testSize;

		while (iter.hasNext()) {
			f1 = iter.next();
			testDir = new File(f1,"DiskTest");
			if (!testDir.exists()) {
				res = testDir.mkdirs();
				Log.d("sbNavi/disktest","Created dir: "+testDir.getAbsolutePath());
			}

			writeFile = new File(testDir,"test.dat");
	        tempPath = f1.getAbsolutePath();
	        
	        StatFs stats = new StatFs(tempPath);
	        long blockSize = stats.getBlockSize();
	        long availBytes = (long)stats.getAvailableBlocks() * stats.getBlockSize();
	        // At most 128 MB, and no more than half of the free space
	        testSize = Math.min(256L * 524288*1, availBytes / 2L);

			if (writeFile.exists()) {
				writeFile.delete();
			}
			
			try {
				byte buffer[] = AESCryptography.randomDataOfLength(2048);
				
				// write test
				long startjm = System.currentTimeMillis();
				{
					writeDevOS = new FileOutputStream(writeFile);
					int chunkSize;
					totalBytesWritten = 0;
					// The last chunk is shortened to what remains: a 5,000-byte test writes 2,048,
					// 2,048, then 904 bytes.
					while (totalBytesWritten < testSize) {
						if ((testSize - totalBytesWritten) < 2048)
							chunkSize = (int)(testSize - totalBytesWritten);
						else
							chunkSize = 2048;
						writeDevOS.write(buffer, 0, chunkSize);
						totalBytesWritten += chunkSize;
					}
					writeDevOS.close();
					writeDevOS = null;
				}
				long write_elapsedms = System.currentTimeMillis() - startjm;

				startjm = System.currentTimeMillis();
				// read test
				{
					readDevIS = new FileInputStream(writeFile);
					int len;
					totalBytesRead = 0;
					while ((len = readDevIS.read(buffer)) > 0) {
						totalBytesRead += len;
					}
					readDevIS.close();
					readDevIS = null;
				}
				long elapsedms = System.currentTimeMillis() - startjm;

				if (writeFile.exists()) {
					writeFile.delete();
				}
				
				// MB/s is bytes × 1000 / (ms × 1,048,576): 128 MiB read in 2,000 ms gives 64.00. A
				// 0 ms duration gives Infinity in double arithmetic, not an exception.
				double rspeed = ((double)totalBytesRead * 1000 / ((double)elapsedms * 1048576));
				double wspeed = ((double)totalBytesWritten * 1000 / ((double)write_elapsedms * 1048576));

				statResult s1 = new statResult(rspeed,totalBytesRead,wspeed,totalBytesWritten);
				results.put(f1.getAbsolutePath(),s1);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		String s1 = "";
		Iterator it = results.entrySet().iterator();
	    while (it.hasNext()) {
	        Map.Entry pair = (Map.Entry)it.next();
	        String key = (String) pair.getKey();
	        statResult as = (statResult) pair.getValue();
	        
	        s1 += String.format("Disk %s:\n"+
	        					" \u2022\u00a0Read %.2f MB/s (%.1f MB)\n" + 
	        					" \u2022\u00a0Write %.2f MB/s (%.1f MB)\n\n",
	        					key,
	        					as.ReadSpeed,as.ReadBytes/1048576.0,
	        					as.WriteSpeed,as.WriteBytes/1048576.0);
	    }
	    sbNaviApplication.showAlertBox(this, s1, "Disk Speed Test","OK",null,null,false,null,null,0);

		String s2 = sbNaviApplication.getAppContext().getCacheDir().getAbsolutePath();
		String s3 = Environment.getExternalStorageDirectory().getAbsolutePath();
		Log.i("CacheDir",s2);
		Log.i("ExtStorage",s3);

		Log.d("debugTests","OK");

	}

	/**
	 * Flips the traffic-alert setting, saves it, starts or stops the subscriber to match, and
	 * refreshes the data button.
	 */
	private void onEvledexDataLongPressed() {
		Boolean nowValue = !UserSettings.getEnableSb4R();
		UserSettings.setEnableSb4R(nowValue);
		UserSettings.saveSettings();
		if (nowValue == true) {
			sbNaviApplication.trafficAlertsSubscriber.Start();
		}
		else {
			sbNaviApplication.trafficAlertsSubscriber.Stop();
		}
		updateEvledexDataButtonIcon();
	}

	/**
	 * The subscriber may call from another thread, so the icon refresh is posted to the UI thread.
	 */
	@Override
	public void trafficAlertsSubscriber_MqttConnectionChanged(TrafficAlertsSubscriber subscriber, boolean isMqttConnected) {
		runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						updateEvledexDataButtonIcon();
					}
				}
		);
	}

	/**
	 * Refreshes the data icon on the UI thread. For alerts that are truly new, it collects the
	 * distinct road labels by LabelID, skipping ids 0 and below, joins them with ", " and shows
	 * one alert: two labels give "roads A, B". HashMap gives no defined label order.
	 */
	@Override
	public void trafficAlertTilesUpdated(TrafficAlertTilesCollection col, int sizeOfTrafficData, HashSet<Integer> prevAlerts, HashSet<Integer> newAlerts, HashSet<Integer> trulyNewAlerts) {
		runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						updateEvledexDataButtonIcon();

						Log.i("MainActivity","trafficAlertTilesUpdated: JNIBridge.redrawMap");
					}
				}
		);

		if (trulyNewAlerts.size() > 0) {
			HashMap<Integer,String> aliases = new HashMap<Integer,String>();
			Iterator<Integer> it = trulyNewAlerts.iterator();
			Integer aSegmentIndex;
			SegmentInfo aSegmentInfo;
			while (it.hasNext()) {
				aSegmentIndex = it.next();
				// This lookup runs on the calling thread, before anything is posted to the UI.
				aSegmentInfo = col.Segments.get(aSegmentIndex);
				if ((!aliases.containsKey(aSegmentInfo.LabelID)) && (aSegmentInfo.LabelID > 0))
					aliases.put(aSegmentInfo.LabelID,aSegmentInfo.Label);
			}
			StringBuilder sb = new StringBuilder();
			int numOfLabels = 0;
			Iterator<String> iter = aliases.values().iterator();
			while (iter.hasNext()) {
				if (numOfLabels > 0) {
					sb.append(", ");
				}
				sb.append(iter.next());
				numOfLabels++;
			}
			final String joinedLabels = sb.toString();
			final int labelsCount = numOfLabels;
			runOnUiThread(
					new Runnable() {
						@Override
						public void run() {
							sbNaviApplication.showAlertBox(
									MainActivity.this,
									String.format("Traffic alert for road%s %s",(labelsCount>1)?"s":"",joinedLabels),
									"Traffic Alert",
									"OK");
						}
					}
			);
		}
	}

	/**
	 * Active means the assistant is not idle and holds a route.
	 */
	private boolean hasActiveRoute() {
		if ((sbNaviApplication.navAssistant.getState() != NavAssistant.NavAssistantState.NavAssistantStateIdle) &&
				(sbNaviApplication.navAssistant.route != null))
			return true;
		else
			return false;
	}

	/**
	 * Starts routing over the waypoints; fewer than two only shows a warning. fromNodeID and
	 * toNodeID are passed through to the job, with -1 leaving both free. When traffic data is
	 * enabled and available, it first sends a traffic request and the job runs later in
	 * evledexHttpProtocolFinished; otherwise the job runs at once. Either way the result arrives
	 * in onRouteRequestFinished.
	 */
	private void routeWayPointsList(int fromNodeID, int toNodeID) {

		if (sbNaviApplication.wayPoints.size() < 2) {
			sbNaviApplication.showAlertBox(this, "You need at least 2 waypoints for routing", "Warning", "OK");
			return;
		}

		HUD = null;
		HUD = new ProgressDialog(this);
		HUD.setTitle("routing ...");
		HUD.setIndeterminate(true);
		HUD.setCancelable(false);
		HUD.setCanceledOnTouchOutside(false);
		HUD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		HUD.show();
		
		routeJob = null;
		routeJob = new RouteRequestJob(this);
		
		routeJobParams = null;
		routeJobParams = new RouteRequestParams();

		
		// 99999 marks each GPS value as unknown; isGPSvalid tells the job which case applies. The
		// date is in tenths of a second.
		double gps_lon = 99999,gps_lat = 99999,gps_bearing=99999,gps_speed=99999;
		long gps_dsec_date = 99999;
		if (gpsLocation != null) {
			routeJobParams.isGPSvalid = true;
			gps_lon= gpsLocation.getLongitude();
			gps_lat = gpsLocation.getLatitude();
			gps_bearing = gpsLocation.getBearing();
			gps_speed = gpsLocation.getSpeed();
			gps_dsec_date = (long)((double)gpsFixDate.getTime()/100.0);
		}
		
		routeJobParams.curLon = gps_lon;
		routeJobParams.curLat = gps_lat;
		routeJobParams.curCourse = gps_bearing;
		routeJobParams.curSpeed = gps_speed;
		routeJobParams.curDSecDate = gps_dsec_date;

		routeJobParams.fromNodeID = fromNodeID;
		routeJobParams.toNodeID = toNodeID;
		
		// Reset the navigation state, unless a restart is pending
		if (sbNaviApplication.navAssistant.getState() != NavAssistant.NavAssistantState.NavAssistantStateRestartPending) {
			sbNaviApplication.navAssistant.setState(NavAssistant.NavAssistantState.NavAssistantStateIdle);
		}
		
		boolean hasCurrentLocation = false;
		// A "My Location" waypoint takes the current GPS coordinates when they are known. Pin
		// images follow position: departure for the first, finish flag for the last, green for the
		// middle ones, and no image for a middle current-location waypoint.
		for (int i = 0; i < sbNaviApplication.wayPoints.size(); i++) {
			// If a waypoint represents the "My Location" marker,
			// we've got to copy the coordinates of the current GPS position
			// to the "My Location" marker before starting the routing job...
			MapIcon aWP = sbNaviApplication.wayPoints.get(i);
			if (aWP.isCurrentLocation) {
				hasCurrentLocation = true;
				if (routeJobParams.isGPSvalid) {
					aWP.mapPos.X = (float) routeJobParams.curLon;
					aWP.mapPos.Y = (float) routeJobParams.curLat;
				}
			}
			// First waypoint gets the departure pin...
			if (i == 0) {
				aWP.setImageResource(R.drawable.pin_departure);
			}
			// Intermediate waypoints...
			else if (i < sbNaviApplication.wayPoints.size()-1) {
				if (aWP.isCurrentLocation) {
					aWP.setImageResource(0);
				}
				else {
					aWP.setImageResource(R.drawable.pin_green);
				}
			}
			// Last waypoint is a checkered flag...
			else {
				aWP.setImageResource(R.drawable.pin_finish_flag);
			}
		}
		
		// Sb4R traffic data retrieval
		
		sbNaviApplication.routingSegmentInfos.clear();
		
		boolean isAsync = false;
		if ((UserSettings.getEnableSb4R() == true) &&
			(SbUtils.isOnline() != SbUtils.ConnectivityStatus.Offline))
		{
			readEvledexCredentials();
			// Traffic is requested only with valid credentials, and, when a waypoint follows the
			// current location, only once GPS is valid.
			if ((!hasCurrentLocation || routeJobParams.isGPSvalid) && (hasValidEvledexCredentials)) {
				evledexProtocol.clearParameters();
		
				evledexProtocol.UserData = null;
				
				evledexProtocol.clearParameters();
				evledexProtocol.addParameter("email", evledexUserEmailAddress);
				evledexProtocol.addParameter("password", evledexUserPassword);
		
				String activeMapID = UserSettings.getSelectedMapID();
				MapConfig activeMapConfig = sbNaviApplication.mapConfigs.itemWithID(activeMapID);
				TrafficAlertTile nw = new TrafficAlertTile();
				TrafficAlertTile se = new TrafficAlertTile();
				TrafficAlertTile t0 = new TrafficAlertTile();
				// Finds the tile bounding box of all waypoints; the first waypoint sets all four
				// bounds.
				for (int i=0; i<sbNaviApplication.wayPoints.size(); i++) {
					MapIcon waypoint = sbNaviApplication.wayPoints.get(i);
					
					t0.setLocation(waypoint.mapPos.Y,waypoint.mapPos.X);
					
					if ((i==0) || (nw.TileX > t0.TileX)) nw.TileX = t0.TileX;
					if ((i==0) || (nw.TileY > t0.TileY)) nw.TileY = t0.TileY;
					if ((i==0) || (se.TileX < t0.TileX)) se.TileX = t0.TileX;
					if ((i==0) || (se.TileY < t0.TileY)) se.TileY = t0.TileY;
				}
				int w = se.TileX-nw.TileX;
				int h = se.TileY-nw.TileY;
				
				// Pad the tile bounding box of the waypoints
				int m = 1; 
				int t = Math.max(w,h);
				int p1 = 2; 
				int p2 = 4;
				// Pads the narrower axis more so the box is closer to square. With w = 3 and h =
				// 1, t = 3, pad1 = 2 and pad2 = 4 + (3 - 1) = 6. With w = 1 and h = 4, pad1 = 2 +
				// (3 / 2) = 3 by integer division, and pad2 = 4.
				int pad1 = (w >= t) ? p1 : (p1+(t-w)/2/m);
				int pad2 = (h >= t) ? p2 : (p2+(t-h)/m);
				nw.TileX -= pad1;
				se.TileX += pad1;

				nw.TileY -= pad2;
				se.TileY += pad2;

				nw.pointBL();
				se.pointTR();
		 
				evledexProtocol.addParameter("map_id", activeMapConfig.configID);
				evledexProtocol.addParameter("map_version", String.format("%d",activeMapConfig.version));
				evledexProtocol.addParameter("tile_x_from",nw.TileX);
				evledexProtocol.addParameter("tile_x_to", se.TileX);
				evledexProtocol.addParameter("tile_y_from", nw.TileY);
				evledexProtocol.addParameter("tile_y_to", se.TileY);
		
				Calendar c = Calendar.getInstance(); 
		    	// Calendar.DAY_OF_WEEK counts Sunday as 1, so subtracting one gives 0 for Sunday
		    	// through 6 for Saturday; the slot is the hour, 0 to 23.
		    	int dow = c.get(Calendar.DAY_OF_WEEK)-1; 
		    	int hod = c.get(Calendar.HOUR_OF_DAY);
				
	            evledexProtocol.addParameter("day_of_week", dow);
	            evledexProtocol.addParameter("slot_number", hod);

				Log.i("MainActivity",String.format("Sb4R: dow: %d, hod: %d",dow,hod));

				evledexProtocol.sendCallWithVerb(EvledexHttpProtocol.EvledexHttpProtocolVerb.Sb4rGetTraffic, sbNaviApplication.getDeviceID(), false);
				HUD.setTitle("routing ...");
				isAsync = true;
			}
		}
		if (isAsync == false) {
			routeJob.execute(routeJobParams);
		}
	}
	
	/**
	 * Loads the traffic reply into the shared segment infos and hands them to the routing engine;
	 * a non-empty list marks the job as using traffic. A null result clears both. A JSON error is
	 * ignored, so routing goes ahead without traffic.
	 */
	private void processSb4RRoutingTrafficData(String result) {
		JSONObject jsonObject;

		try {
			if (result != null) {
				jsonObject = new JSONObject(result);
				
			    sbNaviApplication.routingSegmentInfos.loadFromJson(jsonObject);

				ArrayList<RoutingSegmentInfo> newT = new ArrayList<RoutingSegmentInfo>(sbNaviApplication.routingSegmentInfos.values());

				JNIBridge.setRoutingTrafficData(newT);

				if (newT.size() > 0)
					this.routeJob.hasSb4RData = true;
			}
			else {
				this.routeJob.hasSb4RData = false;
				sbNaviApplication.routingSegmentInfos.clear();
				JNIBridge.setRoutingTrafficData(null);
			}

		} catch (JSONException ex) {

		}
	}

    /**
     * Handles HTTP replies. A shared location reports success, with plural wording when UserData
     * holds more than one id, or shows the server or transport error. The traffic reply is
     * processed only when both the call and the server status succeed, but the pending route job
     * runs in every case, so a failed traffic request still yields a route.
     */
    @Override
    public void evledexHttpProtocolFinished(
            EvledexHttpProtocol protocol,
            EvledexHttpProtocol.EvledexHttpProtocolVerb theVerb,
            EvledexHttpProtocol.EvledexHttpProtocolFinishStatus status) {
        switch (theVerb) {
        case SocialSendMessage:
            switch (status) {
            case Success:
                switch (protocol.responseStatus) {
                case Success:
                    sbNaviApplication.showInfoBox(self,
                            String.format(
                                    "Your location was shared with your UltiMate%s",
                                    TextUtils.split((String) protocol.UserData, ";").length > 1
                                            ? "s" : ""),
                            "Information", "OK");
                    break;
                default:
                    sbNaviApplication.showAlertBox(self,
                            protocol.protocolErrorMessage, "Error", "OK");
                    break;
                }
                break;
            case Failure:
                sbNaviApplication.showAlertBox(self, protocol.errorMessage,
                        "Error", "OK");
                break;
            default:
                break;
            }
            break;

        case Sb4rGetTraffic:

            switch (status) {
            case Success:
                switch (protocol.responseStatus) {
                case Success:
                    processSb4RRoutingTrafficData(
                            (String) protocol.payload.get("result"));
                    break;
                default:
                    break;
                }
                break;
            default:
                break;
            }

            this.HUD.setTitle("routing ...");
            this.routeJob.execute(this.routeJobParams);

            break;

        default:
            break;
        }

    }

    /**
     * Clears the traffic data, which is needed only while the job runs. It sets the assistant
     * running when the result's destination node is 0 or above, sends the waypoint routes to the
     * map and reloads it. Then it closes the spinner and drops the job state.
     */
    @Override
    public void onRouteRequestFinished(RouteRequestResult result) {

        sbNaviApplication.routingSegmentInfos.clear();
        JNIBridge.setRoutingTrafficData(null);

        if (result.toNodeID >= 0) {
            sbNaviApplication.navAssistant
                    .setState(NavAssistant.NavAssistantState.NavAssistantStateRunning);
        }
        JNIBridge.setRoutes(sbNaviApplication.wayPoints);
        glview.forceMapReload();
        this.HUD.dismiss();
        this.routeJob = null;
        this.routeJobParams = null;

        updateRouteButtonIcon();

    }

    /**
     * Accepts only pins from the user's own collection and within the waypoint limit. Edge id 0
     * means the pin is not on a road and shows a toast. Otherwise the pin becomes a waypoint, and
     * routing starts as soon as there are at least two. True reports that the action was taken.
     */
    @Override
    public boolean OnMapIconsCollectionRouteToHere(
            MapIconsCollection collection, MapIcon pin) {

        if (collection.equals(this.pins)
                && sbNaviApplication.featureLimits.allowedNumOfWayPoints(
                        sbNaviApplication.wayPoints.size() + 1, true, this)) {
            if (pin.closestNode_edgeID != 0) {
                sbNaviApplication.wayPoints.addPin(pin.mapPos.X, pin.mapPos.Y,
                        pin.name, pin.closestNode_nodeID,
                        pin.closestNode_edgeID);
                if (sbNaviApplication.wayPoints.size() > 1) {
                    this.routeWayPointsList(-1, -1);
                } else {
                    Toast.makeText(
                            getApplicationContext(),
                            String.format("At least 2 Way-Points are needed for routing."),
                            Toast.LENGTH_LONG).show();
                }
                return true;
            } else {
                Toast.makeText(getApplicationContext(),
                        String.format("This pin is not on a road."),
                        Toast.LENGTH_LONG).show();
            }
        }
        return false;
    }

    /**
     * Adds the pin as the start waypoint without starting a route.
     */
    @Override
    public boolean OnMapIconsCollectionRouteFromHere(
            MapIconsCollection collection, MapIcon pin) {

        if (collection.equals(this.pins)
                && sbNaviApplication.featureLimits.allowedNumOfWayPoints(
                        sbNaviApplication.wayPoints.size() + 1, true, this)) {
            if (pin.closestNode_edgeID != 0) {
                sbNaviApplication.wayPoints.addStartPin(pin.mapPos.X,
                        pin.mapPos.Y, pin.name, pin.closestNode_nodeID,
                        pin.closestNode_edgeID);
                return true;
            } else {
                Toast.makeText(getApplicationContext(),
                        String.format("This pin is not on a road."),
                        Toast.LENGTH_LONG).show();
            }
        }
        return false;
    }

    /**
     * Appends the pin as a waypoint without routing.
     */
    @Override
    public boolean OnMapIconsCollectionAddPinToWayPointsList(
            MapIconsCollection collection, MapIcon pin) {

        if (collection.equals(this.pins)
                && sbNaviApplication.featureLimits.allowedNumOfWayPoints(
                        sbNaviApplication.wayPoints.size() + 1, true, this)) {
            if (pin.closestNode_edgeID != 0) {
                sbNaviApplication.wayPoints.addPin(pin.mapPos.X, pin.mapPos.Y,
                        pin.name, pin.closestNode_nodeID,
                        pin.closestNode_edgeID);
                return true;
            } else {
                Toast.makeText(getApplicationContext(),
                        String.format("This pin is not on a road."),
                        Toast.LENGTH_LONG).show();
            }
        }
        return false;
    }

    /**
     * The favourites limit is checked before the collection, so a warning from the limit check can
     * appear even for pins from another collection. The new item goes to the edit screen through
     * ParametersPasser, and its result is handled in onActivityResult.
     */
    @Override
    public void OnMapIconsCollectionAddPinToFavourites(
            MapIconsCollection collection, MapIcon pin) {
        boolean allow = sbNaviApplication.featureLimits
                .allowedNumOfFavourites(sbNaviApplication.favourites.size() + 1, true, this);
        if (collection.equals(pins) && allow) {
            Intent favForm = new Intent(this, FavouriteEditActivity.class);
            favForm.putExtra("newmode", true);
            FavouriteItem fitem = new FavouriteItem(pin.title, pin.region,
                    pin.mapPos.Y, pin.mapPos.X);

            ParametersPasser.globalInstance().put(
                    "FavouriteEditActivity.favItem", fitem);

            startActivityForResult(favForm,
                    Math.abs(FavouriteEditActivity.class.hashCode()));
        }

    }

    /**
     * Opens the data screen in data mode at the pin's position.
     */
    @Override
    public void OnMapIconsCollectionAddPinToEvledexData(
            MapIconsCollection collection, MapIcon pin) {
        if (collection.equals(this.pins)) {
            Intent evledexDataForm = new Intent(this, EvledexDataActivity.class);
            evledexDataForm.putExtra("sboingdatamode", true);
            evledexDataForm.putExtra("evledexDataModeLatitude",
                    (double) pin.mapPos.Y);
            evledexDataForm.putExtra("evledexDataModeLongitude",
                    (double) pin.mapPos.X);
            startActivityForResult(evledexDataForm,
                    Math.abs(EvledexDataActivity.class.hashCode()));
        }
    }

    @Override
    public void OnMapIconsCollectionSharePinSocial(
            final MapIconsCollection collection, final MapIcon pin) {
        if (collection.equals(this.pins)) {
            this.selectFromUltiMatesToShareLocation(pin.mapPos);

        }

    }

    /**
     * Removing a waypoint resends the routes and reloads the map so the drawn route follows.
     */
    @Override
    public void OnMapIconsCollectionPinRemoved(
            MapIconsCollection collection, MapIcon pin) {
        if (collection.equals(sbNaviApplication.wayPoints)) {
            JNIBridge.setRoutes(sbNaviApplication.wayPoints);
            glview.forceMapReload();
        }
    }

    @Override
    public void OnMapIconsCollectionListCleared(
            MapIconsCollection collection) {
        if (collection.equals(sbNaviApplication.wayPoints)) {
            JNIBridge.setRoutes(sbNaviApplication.wayPoints);
            glview.forceMapReload();
        }
    }

    /**
     * Waypoints cannot be removed while a route is active; user pins always can.
     */
    @Override
    public boolean OnMapIconsCollectionPinCanBeRemoved(
            MapIconsCollection collection, MapIcon pin) {
        if (collection.equals(sbNaviApplication.wayPoints)) {
            if (sbNaviApplication.navAssistant.hasActiveRoute()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sets the assistant idle, empties every route segment, restores the plain waypoint images,
     * and then resends the empty routes and reloads the map.
     */
    private void trashRoute() {

        sbNaviApplication.navAssistant
                .setState(NavAssistant.NavAssistantState.NavAssistantStateIdle);
        for (MapIcon wayPoint : sbNaviApplication.wayPoints) {
            wayPoint.routeSegment.empty();

            if (wayPoint.isCurrentLocation) {
                wayPoint.setImageResource(0);
            } else {
                wayPoint.setImageResource(R.drawable.pin_green);
            }
        }

        JNIBridge.setRoutes(sbNaviApplication.wayPoints);
        glview.forceMapReload();

    }

    /**
     * Reflects each assistant state. Paused and running show the navigation button with matching
     * icons. Running also switches the drive buttons to distance and time to destination. Idle
     * hides the signs, clears the routes and restores the default drive modes. Finished clears the
     * route and all waypoints.
     */
    @Override
    public void navAssistantChangedState(NavAssistant assistant,
            NavAssistant.NavAssistantState NewState, NavAssistant.NavAssistantState OldState) {
        updateRouteButtonIcon();

        switch (NewState) {
        case NavAssistantStatePaused: {
            buttonNavAssistant
                    .setImageResource(R.drawable.button_navassistant_paused);
            this.buttonNavAssistantPause
                    .setImageResource(R.drawable.button_play_icon);
            this.setNavAssistantVisible(true);
            break;
        }
        case NavAssistantStateRunning: {

            // Only a start from idle sets tracking, zoom 17 and a 60 degree tilt; a resume from
            // pause keeps the user's view.
            if (OldState == NavAssistant.NavAssistantState.NavAssistantStateIdle) {
                setTrackState(true);
                JNIBridge.setZoom(17.0f);
                JNIBridge.setTilt(-60.0f);
            }

            buttonNavAssistant.setImageResource(R.drawable.button_navassistant);
            this.buttonNavAssistantPause
                    .setImageResource(R.drawable.button_pause_icon);
            this.setNavAssistantVisible(true);
            this.driveButtonLeftMode = DriveButtonLeftMode.DistanceToDestination;
            udpateDriveButtonLeft();
            this.driveButtonRightMode = DriveButtonRightMode.TimeToDestination;
            udpateDriveButtonRight();

            break;
        }
        case NavAssistantStateIdle: {
            this.navAssistSign.setVisibility(View.INVISIBLE);
            this.textNavAssistSign.setVisibility(View.INVISIBLE);
            this.setNavAssistantVisible(false);
            // The current-location waypoint also gets its road reset, so the next route matches it
            // afresh.
            for (int l = 0; l < sbNaviApplication.wayPoints.size(); l++) {
                MapIcon wayPoint = sbNaviApplication.wayPoints
                        .get(l);
                wayPoint.routeSegment.empty();
                // and reset the road of the current-location way-point
                if (wayPoint.isCurrentLocation) {
                    wayPoint.resetRoad();
                }
            }
            this.trashRoute();

            this.driveButtonLeftMode = DriveButtonLeftMode.Speed;
            udpateDriveButtonLeft();
            this.driveButtonRightMode = DriveButtonRightMode.CurrentTime;
            udpateDriveButtonRight();

            break;
        }
        case NavAssistantStateFinished: {
            this.trashRoute();
            sbNaviApplication.wayPoints.clear();
            break;
        }
        default:
            break;
        }

    }

    /**
     * Rounds to whole metres: 123.6 shows as "124m".
     */
    @Override
    public void navAssistantDistanceToNextAnnouncement(NavAssistant assistant,
            double Distance) {
        this.textNavAssistSign.setText(String.format("%.0fm", Distance));
    }

    /**
     * Builds the drawable name from direction and intensity: left with hard gives
     * mandatory_road_sign_turn_left_hard, and a normal intensity adds no suffix. A direction other
     * than left, right or straight hides the sign.
     */
    @Override
    public void navAssistantAnnouncement(NavAssistant assistant,
            NavAssistant.NavAssistantAnnouncementType AnnouncementType, double Distance,
            JMapPoint.RoadTurnDirection turnDirection, JMapPoint.RoadTurnIntensity intensity) {

        switch (AnnouncementType) {
        case NavAssistantAnnouncementNone:
            this.navAssistSign.setVisibility(View.INVISIBLE);
            this.textNavAssistSign.setVisibility(View.INVISIBLE);
            break;
        case NavAssistantAnnouncementTurn: {
            String sDirection = null;
            switch (turnDirection) {
            case RoadTurnDirectionLeft:
                sDirection = "turn_left";
                break;
            case RoadTurnDirectionRight:
                sDirection = "turn_right";
                break;
            case RoadTurnDirectionStraight:
                sDirection = "go_straight";
                break;
            default:
                break;
            }
            String sIntensity = "";
            switch (intensity) {
            case RoadTurnIntensityHard:
                sIntensity = "_hard";
                break;
            case RoadTurnIntensitySoft:
                sIntensity = "_soft";
                break;
            default:
                break;
            }
            if (sDirection != null && sIntensity != null) {
                String sIcon = String.format("mandatory_road_sign_%s%s",
                        sDirection, sIntensity);
                this.navAssistSign
                        .setImageResource(sbNaviApplication.getResourceId(
                                sIcon, "drawable"));
                this.navAssistSign.setVisibility(View.VISIBLE);
                this.textNavAssistSign.setText(String.format("%.0fm", Distance));
                this.textNavAssistSign.setVisibility(View.VISIBLE);
            } else {
                this.navAssistSign.setVisibility(View.INVISIBLE);
                this.textNavAssistSign.setVisibility(View.INVISIBLE);
            }
            break;
        }
        case NavAssistantAnnouncementDestination: {
            this.navAssistSign
                    .setImageResource(sbNaviApplication.getResourceId(
                            "announce_destination", "drawable"));
            this.navAssistSign.setVisibility(View.VISIBLE);
            this.textNavAssistSign.setText(String.format("%.0fm", Distance));
            this.textNavAssistSign.setVisibility(View.VISIBLE);
            break;
        }
        default:
            break;
        }
    }

    /**
     * Reroutes from the end node of the last matched position, or from the route start when the
     * fix type is negative, to the same destination.
     */
    @Override
    public void navAssistantForceReroute(NavAssistant assistant) {

        int fromNode = assistant.lastFixedPos.toNode;

        if (assistant.lastFixedPos.fixType < 0) {
            fromNode = assistant.route.getFromNodeID();
        }

        this.routeWayPointsList(fromNode, assistant.route.getToNodeID());

    }

    /**
     * Applies replay button visibility, tag and icon from the replayer's state without animation.
     * The slider shows only for trace recordings, at position / total × 100: point 50 of 200 gives
     * 25.
     */
    private void restoreButtonsReplayVisible() {

        switch (sbNaviApplication.routeReplayer.state) {
        case RouteReplayerStateIdle: {
            this.buttonReplay.setVisibility(View.INVISIBLE);
            this.buttonReplayStop.setVisibility(View.INVISIBLE);
            this.buttonReplay.setTag(1);
            this.buttonReplay.setImageResource(R.drawable.button_pause_icon);
            this.navAssistSign.setVisibility(View.INVISIBLE);
            this.sliderReplay.setVisibility(View.INVISIBLE);
            this.sliderReplay.setProgress(0);
        }
            break;
        case RouteReplayerStatePaused: {
            this.buttonReplay.setVisibility(View.VISIBLE);
            this.buttonReplayStop.setVisibility(View.VISIBLE);
            this.buttonReplay.setTag(2);
            this.buttonReplay.setImageResource(R.drawable.button_play_icon);
            if (sbNaviApplication.routeReplayer.sourceType == RouteReplayer.RouteReplayerSourceType.RouteReplayerSourceTraceRecording) {
                this.sliderReplay.setVisibility(View.VISIBLE);
                int position = sbNaviApplication.routeReplayer
                        .getCurrentPointInEdgeIndex();
                TracePointsCollection tracePointsCollection = sbNaviApplication.routeReplayer
                        .getTracePoints();
                if (tracePointsCollection != null) {
                    int totPoints = tracePointsCollection.count();
                    this.sliderReplay
                            .setProgress((int) ((100.0 * (double) position) / (double) totPoints));
                }
            } else {
                this.sliderReplay.setVisibility(View.INVISIBLE);
                this.sliderReplay.setProgress(0);
            }
        }
            break;
        case RouteReplayerStateRunning: {
            this.buttonReplay.setVisibility(View.VISIBLE);
            this.buttonReplayStop.setVisibility(View.VISIBLE);
            this.buttonReplay.setTag(3);
            this.buttonReplay.setImageResource(R.drawable.button_pause_icon);
            if (sbNaviApplication.routeReplayer.sourceType == RouteReplayer.RouteReplayerSourceType.RouteReplayerSourceTraceRecording) {
                this.sliderReplay.setVisibility(View.VISIBLE);
                int position = sbNaviApplication.routeReplayer
                        .getCurrentPointInEdgeIndex();
                TracePointsCollection tracePointsCollection = sbNaviApplication.routeReplayer
                        .getTracePoints();
                if (tracePointsCollection != null) {
                    int totPoints = tracePointsCollection.count();
                    this.sliderReplay
                            .setProgress((int) ((100.0 * (double) position) / (double) totPoints));
                }
            } else {
                this.sliderReplay.setVisibility(View.INVISIBLE);
                this.sliderReplay.setProgress(0);
            }
        }
            break;
        default:
            break;
        }

    }
	
	
	/*
	 * RouteReplayer Delegate
	 */
	
	@Override
	public void routeReplayerChangedState(RouteReplayer replayer,
			RouteReplayer.RouteReplayerStateTypes newstate) {
		
		// For trace recordings, the trace is drawn while running and removed when the replay goes
		// idle; either way the map reloads.
		switch (replayer.sourceType) {
		case RouteReplayerSourceTraceRecording:
			switch (newstate) {
			case RouteReplayerStateIdle:
				sliderReplay.setVisibility(View.INVISIBLE);
				sliderReplay.setProgress(0);
				traceReplaySliderDragging = false;
				JNIBridge.setTrace(null);
				glview.forceMapReload();
				break;
			case RouteReplayerStateRunning:
				sliderReplay.setVisibility(View.VISIBLE);
				JNIBridge.setTrace(replayer.getTracePoints());
				glview.forceMapReload();
				break;
			}
			break;
		}
		
		
		// Segment replays disable forced rerouting while paused or running and enable it again
		// when idle. Running also resets the assistant's start time, turns on tracking and sets
		// zoom 17 with a 60 degree tilt; idle turns tracking off.
		switch (newstate) {
		case RouteReplayerStateIdle:
			if (replayer.sourceType == RouteReplayer.RouteReplayerSourceType.RouteReplayerSourceRouteSegment)
				sbNaviApplication.navAssistant.disableForceReroute = false;
			
			glview.inSmoothScrolling = false;
			buttonReplay.setVisibility(View.INVISIBLE);
			buttonReplayStop.setVisibility(View.INVISIBLE);
			buttonReplay.setTag(1);
			buttonReplay.setImageResource(R.drawable.button_pause_icon);
			
			setTrackState(false);
			navAssistSign.setVisibility(View.INVISIBLE);
			break;
			
		case RouteReplayerStatePaused:
			if (replayer.sourceType == RouteReplayer.RouteReplayerSourceType.RouteReplayerSourceRouteSegment)
				sbNaviApplication.navAssistant.disableForceReroute = true;
			
			buttonReplay.setVisibility(View.VISIBLE);
			buttonReplayStop.setVisibility(View.VISIBLE);
			buttonReplay.setTag(2);
			buttonReplay.setImageResource(R.drawable.button_play_icon);
			
			break;
			
		case RouteReplayerStateRunning:
			if (replayer.sourceType == RouteReplayer.RouteReplayerSourceType.RouteReplayerSourceRouteSegment)
				sbNaviApplication.navAssistant.disableForceReroute = true;
			
			if (sbNaviApplication.navAssistant.getState() != NavAssistant.NavAssistantState.NavAssistantStateIdle)
				sbNaviApplication.navAssistant.resetStartTimeToNow();
			
			buttonReplay.setVisibility(View.VISIBLE);
			buttonReplayStop.setVisibility(View.VISIBLE);
			buttonReplay.setTag(3);
			buttonReplay.setImageResource(R.drawable.button_pause_icon);
			
			setTrackState(true);
			JNIBridge.setZoom(17);
			JNIBridge.setTilt(-60);
			break;			
			
		}
	}

	/**
	 * Treats each replayed point as a new fix. While the slider is dragged, a 0.1 second step
	 * makes the icon jump to the seeked point; otherwise the slider follows the replay as a
	 * percentage of trace points.
	 */
	@Override
	public void routeReplayerLocationUpate(RouteReplayer replayer,
			Location currentLocation, double travelInSeconds) {
		//Location has been updated in RouteReplayer, let's handle it as a real location update
		inThreadLocationUpdate(currentLocation, new Date(), traceReplaySliderDragging?0.1:travelInSeconds, true);
		
		switch (replayer.sourceType) {
		case RouteReplayerSourceTraceRecording:
			if (!traceReplaySliderDragging) {
				int tpIndex = replayer.getCurrentPointInEdgeIndex();
				TracePointsCollection tpoints = replayer.getTracePoints();
				if (tpoints != null) {
					int countTp = tpoints.count();
					sliderReplay.setProgress((int)(100.0 * (double)tpIndex / (double)countTp));
				}
				
			}
			break;
		}
		
	}

	/*
	 * Sliders
	 */
	
	private void sliderReplayProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (fromUser && sbNaviApplication.routeReplayer.state != RouteReplayer.RouteReplayerStateTypes.RouteReplayerStateIdle
			&& sbNaviApplication.routeReplayer.sourceType == RouteReplayer.RouteReplayerSourceType.RouteReplayerSourceTraceRecording) {
			TracePointsCollection tpoints = sbNaviApplication.routeReplayer.getTracePoints();
			if (tpoints != null) {
				sbNaviApplication.routeReplayer.setCurrentPointInEdgeIndex(progress * tpoints.count() / 100);
			}
		}
	}

	
	
	/*
	 * TimeoutController
	 */
	
	@Override
	public void timeoutControllerHasTimedOut(TimeoutController controller) {
		if (controller.equals(inactivityTimeout)) {
			//Inactivity timer has vanished
		}
		else if (controller.equals(gpsSignalTimeout)) {
			//GPS Signal has timed out
			setGpsSignalStatus(GGPSignalStatusType.GGPSignalStatusInvalid);
		}
	}

	@Override
	public void timeoutControllerHasBeenReset(TimeoutController controller) {
		if (controller.equals(inactivityTimeout)) {
		}
		else if (controller.equals(gpsSignalTimeout)) {
			//GPS Signal has been (re)activated
			setGpsSignalStatus(GGPSignalStatusType.GGPSignalStatusValid);
			
			//Consider the vehicle on route for the next 10 seconds
			sbNaviApplication.navAssistant.lastTimeOnRoute = SbUtils.dateAddSeconds(new Date(), 10); 
		}
	}
	

	/*
	 * RoutesRecorder
	 */	

	private double log2(double x) {
		return (Math.log(x) / Math.log(2.0));
	}
	
	/**
	 * Both recorder callbacks refresh the weather and recording indicators, which also updates
	 * always-on.
	 */
	@Override
	public void evledexRoutesRecorderChangedState(
			EvledexRoutesRecorder recorder,
			EvledexRecorderBase.EvledexRecorderState newstate) {
		updateWeatherButton();
	}

	@Override
	public void evledexRoutesRecorderStateUpdate(
			EvledexRoutesRecorder recorder,
			EvledexRecorderBase.EvledexRecorderState state) {
		updateWeatherButton();
	}

	
	/*
	 * StatisticsProcessor
	 */

	@Override
	public void statisticsProcessorUpdated(StatisticsProcessor statisticsProcessor) {
		//Update the three driving-menu buttons
		udpateDriveButtonLeft();
		udpateDriveButtonCentral();
		udpateDriveButtonRight();
	}

	@Override
	public void statisticsProcessorChangedSpeedLimit(StatisticsProcessor statisticsProcessor, float speedLimit) {
		//Update the three driving-menu buttons
		udpateDriveButtonLeft();
		udpateDriveButtonCentral();
		udpateDriveButtonRight();
	}

	
	/*
	 * Driving menu buttons
	 */
	private void udpateDriveButtonLeft() {
		if (sbNaviApplication.navAssistant.getState() != NavAssistant.NavAssistantState.NavAssistantStateIdle) {
			switch (driveButtonLeftMode) {
			case Speed:
				driveButtonLeft.setText(String.format("%.0f km/h", Math.max(sbNaviApplication.statisticsProcessor.speedProcessor().currentValue(), 0)));
				break;
			case Altimeter:
				driveButtonLeft.setText(String.format("Alt: %.0f m", sbNaviApplication.statisticsProcessor.altitudeProcessor().currentValue()));
				break;
			case DistanceToDestination:
				double ddst = sbNaviApplication.navAssistant.getDistanceToDestination();
				if (ddst > 999.0)
					driveButtonLeft.setText(String.format("DD: %.1f km", ddst / 1000.0));
				else
					driveButtonLeft.setText(String.format("DD: %.0f m", ddst));
				break;
			case DistanceTraveled:
				double dst = sbNaviApplication.navAssistant.distanceTravelled;
				if (dst > 999.0)
					driveButtonLeft.setText(String.format("DT: %.1f km", dst / 1000.0));
				else
					driveButtonLeft.setText(String.format("DT: %.0f m", dst));
				break;
			default:
				break;
			}
		}
		
		else if (sbNaviApplication.routeReplayer.state == RouteReplayer.RouteReplayerStateTypes.RouteReplayerStateIdle) {
			switch (driveButtonLeftMode) {
			case Speed:
				driveButtonLeft.setText(String.format("%.0f km/h", Math.max(sbNaviApplication.statisticsProcessor.speedProcessor().currentValue(), 0)));
				break;
			case Altimeter:
				driveButtonLeft.setText(String.format("Alt: %.0f m", sbNaviApplication.statisticsProcessor.altitudeProcessor().currentValue()));
				break;
			case DistanceToDestination:
				driveButtonLeft.setText(String.format("DD: %.0f m", 0.0));
				break;
			case DistanceTraveled:
				driveButtonLeft.setText(String.format("DT: %.0f m", 0.0));
				break;
			default:
				break;
			}
		}
		
		else {
			//Replay is running or we are paused
			switch (driveButtonLeftMode) {
			case Speed:
				driveButtonLeft.setText(String.format("%.0f km/h", Math.max(sbNaviApplication.routeReplayer.simulationSpeed, 0.0)));
				break;
			case Altimeter:
				driveButtonLeft.setText(String.format("Alt: %.0f m", sbNaviApplication.routeReplayer.simulationAltitude));
				break;
			case DistanceToDestination:
				double ddst = sbNaviApplication.routeReplayer.getDistanceToDestination();
				if(ddst > 999.0)
					driveButtonLeft.setText(String.format("DD: %.1f km", ddst / 1000.0));
				else
					driveButtonLeft.setText(String.format("DD: %.0f m", ddst));
				break;
			case DistanceTraveled:
				double dst = sbNaviApplication.routeReplayer.distanceTraveledSoFar;
				if (dst>999.0)
					driveButtonLeft.setText(String.format("DT: %.1f km", dst / 1000.0));
				else
					driveButtonLeft.setText(String.format("DT: %.0f m", dst));
				break;
			default:
				break;
			}
		}
		
		//Update the button
		driveButtonLeft.invalidate();
	}

	/**
	 * The background tells the modes apart: red means next road. The text comes from the replayed
	 * route's edges during a segment replay, and from the assistant's next edge or the snapped
	 * road label otherwise. A next edge equal to the current one reads "(Destination)".
	 */
	private void udpateDriveButtonCentral() {
		switch (driveButtonCentralMode) {
		case CurrentRoad:
			driveButtonCentral.setBackgroundResource(R.drawable.button_drive_large_bg_selector);
			break;
		case NextRoad:
			driveButtonCentral.setBackgroundResource(R.drawable.button_drive_large_bg_red_selector);
			break;
		}
		
		
		if (sbNaviApplication.routeReplayer.state != RouteReplayer.RouteReplayerStateTypes.RouteReplayerStateIdle) {
			//A route is replaying
			switch (sbNaviApplication.routeReplayer.sourceType) {
			case RouteReplayerSourceRouteSegment:
				RouteEdge e = null;
				switch (driveButtonCentralMode) {
				case CurrentRoad: e = sbNaviApplication.routeReplayer.getCurrentEdge(); break;
				case NextRoad: e = sbNaviApplication.routeReplayer.getUpcomingEdge(); break;
				default: break;
				}
				if (e != null)
					driveButtonCentral.setText(e.label);
				else
					driveButtonCentral.setText("");
				break;
				
			case RouteReplayerSourceTraceRecording:
				if (sbNaviApplication.navAssistant.getState() != NavAssistant.NavAssistantState.NavAssistantStateIdle) {
					switch (driveButtonCentralMode) {
					case CurrentRoad:
						driveButtonCentral.setText(fixedRoadLabel);
						break;
					case NextRoad:
						if (sbNaviApplication.navAssistant.nextEdge != null)
							if (sbNaviApplication.navAssistant.nextEdge == sbNaviApplication.navAssistant.curEdge)
								driveButtonCentral.setText("(Destination)");
							else
								driveButtonCentral.setText(sbNaviApplication.navAssistant.nextEdge.label);
						else
							driveButtonCentral.setText("");
						break;
					}
				}
				else
					driveButtonCentral.setText(fixedRoadLabel);
				break;
			}
		}
		
		
		//The navAssistant is running in realtime
		else if (sbNaviApplication.navAssistant.getState() != NavAssistant.NavAssistantState.NavAssistantStateIdle) {
			switch (driveButtonCentralMode) {
			case CurrentRoad:
				driveButtonCentral.setText(fixedRoadLabel);
				break;
			case NextRoad:
				if (sbNaviApplication.navAssistant.nextEdge != null)
					if (sbNaviApplication.navAssistant.nextEdge == sbNaviApplication.navAssistant.curEdge)
						driveButtonCentral.setText("(Destination)");
					else
						driveButtonCentral.setText(sbNaviApplication.navAssistant.nextEdge.label);
				else
					driveButtonCentral.setText("");
				break;
			}	
		}
		
		//Idle
		else
			driveButtonCentral.setText(fixedRoadLabel);
	}

	/**
	 * Chooses times by source. An active assistant gives arrival as now plus time to destination,
	 * so 14:20 plus 1,800 s reads "AT 14:50", and a negative time shows dashes. An idle replayer
	 * shows placeholders except the clock. Trace replays take the current time from the trace
	 * point's own timestamp and the arrival time from the replayer.
	 */
	private void udpateDriveButtonRight() {
		
		if (sbNaviApplication.navAssistant.getState() != NavAssistant.NavAssistantState.NavAssistantStateIdle) {
			//The navAssistant is running in realtime (we have location updates)
			switch (driveButtonRightMode) {
			case ArrivalTime:
				double ttd = sbNaviApplication.navAssistant.getTimeToDestination();
				if (ttd >= 0) {
					Date atTime = SbUtils.dateAddSeconds(new Date(), ttd);
					driveButtonRight.setText(String.format("AT %s", SbUtils.dateString(atTime, "HH:mm")));
				}
				else
					driveButtonRight.setText(String.format("AT --"));
				break;
			case CurrentTime:
				driveButtonRight.setText(String.format("CT %s", SbUtils.dateString(new Date(), "HH:mm")));
				break;
			case TimeToDestination:
				ttd = sbNaviApplication.navAssistant.getTimeToDestination();
				if (ttd >= 0)
					driveButtonRight.setText(String.format("TD %s", SbUtils.timeIntervalString(ttd)));
				else
					driveButtonRight.setText(String.format("TD -"));
				break;
			case TimeTraveled:
				double tt = sbNaviApplication.navAssistant.getTimeTraveled();
				driveButtonRight.setText(String.format("TT %s", SbUtils.timeIntervalString(tt)));
				break;
			}
		}
		else if (sbNaviApplication.routeReplayer.state == RouteReplayer.RouteReplayerStateTypes.RouteReplayerStateIdle) {
			//Replay is Idle
			switch (driveButtonRightMode) {
			case ArrivalTime:
				driveButtonRight.setText(String.format("AT ..."));
				break;
			case CurrentTime:
				driveButtonRight.setText(String.format("CT %s", SbUtils.dateString(new Date(), "HH:mm")));
				break;
			case TimeToDestination:
				driveButtonRight.setText(String.format("TD ..."));
				break;
			case TimeTraveled:
				driveButtonRight.setText(String.format("TT ..."));
				break;
			}
		}
		else {
			//Replay is running or we are paused
			
			switch (sbNaviApplication.routeReplayer.sourceType) {
			case RouteReplayerSourceRouteSegment:
				switch (driveButtonRightMode) {
				case ArrivalTime:
					double ttd = sbNaviApplication.routeReplayer.getTimeToDestination();
					Date atTime = SbUtils.dateAddSeconds(new Date(), ttd);
					driveButtonRight.setText(String.format("AT %s", SbUtils.dateString(atTime, "HH:mm")));
					break;
				case CurrentTime:
					driveButtonRight.setText(String.format("CT %s", SbUtils.dateString(new Date(), "HH:mm")));
					break;
				case TimeToDestination:
					ttd = sbNaviApplication.routeReplayer.getTimeToDestination();
					driveButtonRight.setText(String.format("TD %s", SbUtils.timeIntervalString(ttd)));
					break;
				case TimeTraveled:
					double tt = sbNaviApplication.routeReplayer.timeTraveledSoFar;
					driveButtonRight.setText(String.format("TT %s", SbUtils.timeIntervalString(tt)));
					break;
				}
				break;
			case RouteReplayerSourceTraceRecording:
				Location l = sbNaviApplication.routeReplayer.getCurrentTracePoint();
				switch (driveButtonRightMode) {
				case ArrivalTime:
					driveButtonRight.setText(String.format("AT %s", SbUtils.dateString(sbNaviApplication.routeReplayer.arrivalTime, "HH:mm")));
					break;
				case CurrentTime:
					driveButtonRight.setText(String.format("CT %s", (l!=null?SbUtils.dateString(new Date(l.getTime()), "HH:mm"):"-")));
					break;
				case TimeToDestination:
					double ttd = sbNaviApplication.routeReplayer.getTimeToDestination();
					driveButtonRight.setText(String.format("TD %s", SbUtils.timeIntervalString(ttd)));
					break;
				case TimeTraveled:
					double tt = sbNaviApplication.routeReplayer.timeTraveledSoFar;
					driveButtonRight.setText(String.format("TT %s", SbUtils.timeIntervalString(tt)));
					break;
				}
				break;
			}
		}

		//Update the button
		driveButtonRight.invalidate();
	}

	/**
	 * Centers on the box, turns tracking off so the next fix does not pan away, flattens the view,
	 * and picks a zoom from the larger side of the box. Zoom is floor(log2(180 / side) - 0.2),
	 * clamped to 6..19: a 0.5 degree side gives 8, and 0.005 gives 14. A box of 0.001 degrees or
	 * less, such as a single point, uses 18.
	 */
	private void moveMapToRegion( final double latMin,final  double latMax, final double lonMin,final double lonMax )
	{
		double mapCenterX 	= (lonMin + lonMax)/2.0;
		double mapCenterY = (latMin + latMax)/2.0;
		
		double angularDiff 	= Math.max( (lonMax-lonMin), (latMax-latMin));		

		final double kMinimumZoom 	= 6.0;
		final double kMaxAllowedZoom = 19.0;
		double zoomLevel = 18.0;
        
        if( angularDiff > 0.001 )
        {
        	zoomLevel = Math.floor(log2(180.0/angularDiff)-0.2);
        	zoomLevel = Math.floor(Math.max(Math.min(zoomLevel, kMaxAllowedZoom), kMinimumZoom));
        }

        setTrackState(false);
		JNIBridge.setTilt(0.0f);
		JNIBridge.setZoom((int)zoomLevel);
		JNIBridge.panToAnimated(mapCenterX, mapCenterY, 0.0f, 1.0f);

		
	}
	
	/**
	 * Applies the macro's flagged parts in order: tracking, then position with the target
	 * rotation, then tilt, zoom, and a separate rotation only if no pan carried it. Each applied
	 * value is also stored and saved. Tilt is clamped to 0..60 and negated, so 75 becomes -60;
	 * zoom and rotation are truncated to integers.
	 */
	private void applyUserMacro( final UserMacro macroItem )
	{
		if( macroItem != null )
		{
			if( macroItem.trackFlag )
			{
				this.setTrackState(macroItem.trackValue);
			}

			float newAzimuth = OpenGLView.modelRotation;
			boolean rotateHasBeenPerformed = false;
			
			if( macroItem.rotationFlag )
			{
				newAzimuth = (int)macroItem.rotationValue;
				MapSettings.setLastMapRotation(newAzimuth);
			}

			switch( macroItem.locationMode )
			{
				case UserDefined:
				{
					MapSettings.setLastMapPosition(macroItem.locationLon, macroItem.locationLat);
					JNIBridge.panToAnimated(macroItem.locationLon, macroItem.locationLat, newAzimuth, 1.0f);
					rotateHasBeenPerformed = true;
				}
				break;

				case Current:
				{
					if( gpsLocation != null )
					{
						MapSettings.setLastMapPosition(gpsLocation.getLongitude(), gpsLocation.getLatitude());
						JNIBridge.panToAnimated( gpsLocation.getLongitude(), gpsLocation.getLatitude(), newAzimuth, 1.0f);
						rotateHasBeenPerformed = true;
					}
				}
				break;

				default:break;
			}

			if( macroItem.tiltFlag )
			{
				final float newTilt = -(float)Math.min(Math.max(macroItem.tiltValue,0.0),60.0);
				MapSettings.setLastMapTilt(newTilt);
				JNIBridge.setTilt(newTilt);
			}

			if( macroItem.zoomFlag )
			{
				MapSettings.setLastMapZoom((int)macroItem.zoomValue);
				JNIBridge.setZoom((int)macroItem.zoomValue);
			}

			if( macroItem.rotationFlag )
			{
				// panning already applied the rotation
				if( rotateHasBeenPerformed == false )
				{
					JNIBridge.rotateTo((int)macroItem.rotationValue);
				}
			}

			MapSettings.saveSettings();

		}

	}

	/**
	 * Index -1 creates a macro from the current view, within the macro limit, and opens the
	 * editor. Any other index applies a saved macro, and an index with no macro shows a toast.
	 * Rotation is normalized into [0, 360) and floored: -30.7 becomes 329 and 725 becomes 5. Tilt
	 * is the negated map tilt clamped to 0..60.
	 */
	private void userMacroSelected(final int index)
	{
		if( index < 0 )
		{
			if( sbNaviApplication.featureLimits.allowedNumOfMacros(sbNaviApplication.userMacros.size()+1, true, this))
			{
				final Intent 	intent = new Intent(this, MacroEditActivity.class);

				intent.putExtra("newmode", true);

				final UserMacro macroItem = new UserMacro();

				macroItem.name 				= "New Macro";
				macroItem.locationMode 		= UserMacro.MacroItemLocationMode.UserDefined;
				macroItem.locationLat 		= OpenGLView.mapCenterY;
				macroItem.locationLon 		= OpenGLView.mapCenterX;

				macroItem.trackFlag = true;
				macroItem.trackValue = false;

				macroItem.tiltFlag = true;
				macroItem.tiltValue = Math.min(Math.max(-OpenGLView.modelTilt, 0.0f),60.0f);

				macroItem.zoomFlag = true;
				macroItem.zoomValue = OpenGLView.modelCurrentZoom;

				macroItem.rotationFlag = true;
				{
					double modelRotation = (double)OpenGLView.modelRotation;

					while( modelRotation >= 360.0 )
					{
						modelRotation-=360.0;
					}

					while( modelRotation < 0.0 )
					{
						modelRotation+=360.0;
					}

					modelRotation = Math.floor(modelRotation);

					macroItem.rotationValue = Math.min(Math.max(modelRotation, 0.0),359.0);
				}

				ParametersPasser.globalInstance().put("MacroEditActivity.macroItem", macroItem);

				startActivityForResult(intent, Math.abs(MacroEditActivity.class.hashCode()));
			}
		}
		else
		{
			final UserMacro macroItem = sbNaviApplication.userMacros.itemAt(index);

			if( macroItem != null )
			{
				applyUserMacro(macroItem);
			}
			else
			{
				Toast.makeText(getApplicationContext(), String.format("invalid macro index (%d)", index), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Reloads macros from file each time and lists "add current view" first, so every list row
	 * maps to its macro index plus one.
	 */
	private void userMacros()
	{
		glview.forceMapReload();
		
		UserMacrosCollection	userMacros;
		
		userMacros = sbNaviApplication.userMacros;
		userMacros.loadFromDefaultFile();
		
		selectedMacroIndex = -1;
		
		int macrosCount = userMacros.count();
		
		final ArrayList<SelectionListItem> macrosItems = new ArrayList<SelectionListItem>();
		
		macrosItems.add( new SelectionListItem("add current view",R.drawable.add_new_icon));

		for( int index = 0; index < macrosCount; index++ )
		{
			final UserMacro macroItem = userMacros.itemAt(index);
			macrosItems.add( new SelectionListItem(macroItem.name,0));
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

		builder.setTitle("User Macros");				
		builder.setCancelable(true);		
		builder.setAdapter( SelectionListItem.getListAdapterWithoutRadios(this, macrosItems), 
			new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					// the first entry is "add current view", mapped to -1
					userMacroSelected(which-1);
				}
		});

		AlertDialog alert = builder.create();
		alert.setCanceledOnTouchOutside(true);
		alert.show(); 

	}

	/**
	 * Brings the difference into [-180, 180]: from 350 to 10 gives 20, and from 10 to 350 gives
	 * -20.
	 */
	private float getShortestAngleChange( final float oldAngle, final float newAngle )
	{
	    float result = newAngle - oldAngle;
	    
	    while ( result < -180.0f )
	    	result+=360.0f;
	    
	    while ( result > 180.0f )
	    	result-=360.0f;
	    
	    return result;
	}
	
	private void refreshButtonLDA()
	{
	}
    
    
    /**
     * Shows a toast and hides the shortcuts button, then runs the disk test 250 ms later so the
     * screen can update before the test holds the UI thread.
     */
    public class TestsRunnable implements Runnable {

   	 	public TestsRunnable() 
  	  {
  		super();
  	}

  	@Override
  	public void run()
  	{
		
		Toast.makeText(getApplicationContext(), "running disk speed test now, please wait ...", Toast.LENGTH_LONG).show();
		buttonShortcuts.setVisibility(View.INVISIBLE);

		new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					debugTests();			
					buttonShortcuts.setVisibility(View.VISIBLE);
		    	}
			}, 250);
  		
  	}
    }

	@Override
	public void onRouteRequestProgress(RouteRequestProgress progress) {
		
	}

	@Override
	public void conversationSendMessageFailed(Conversation conversation, ConversationMessage.MessageTypes messageType, String errorMessage) {
		
	}

	@Override
	public void conversationUpdatedFromCloud(Conversation conversation) {
		
	}

	public void BeforeWorldTransfered() {
		
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		
	}

	public void onMapDoubleTap(float y, float x) {
		
	}
}
