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
    static final int MY_PERMISSIONS_REQUEST_LOCATION = 1001;
    private static final double SPEED_THRESHOLD_AUTORECORD = 2.7777777777777777;
    private static final String TAG = "MainActivity";
    private static final boolean TOGGLE_ON_CLICK = true;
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

    MainActivity self = this;
    OpenGLView glview = null;
    private ProgressDialog HUD = null;
    private RouteRequestJob routeJob = null;
    private RouteRequestParams routeJobParams = null;
    private float curRotation = 0.0f;
    private SystemUiHider mSystemUiHider;
    private int selectedMacroIndex;
    private SurfaceView surfaceLabelsView;
    private SurfaceHolder surfaceLabelsHolder;
    private Paint labelsPaint;
    class LabelsRenderThread extends Thread {
        private boolean _inloop = true;
        @Override
        public void run() {
            // Renders frames back to back with no delay of its own, so pacing depends entirely on
            // labelsFrameRender. The loop ends only after finish() has been called.
            while (_inloop) {
                labelsFrameRender();
            }
        }

        /**
         * Only lowers the flag. A frame already in progress runs to completion before the loop
         * exits.
         */
        public void finish() {
            _inloop = false;
        }
    }
    private boolean surfaceLabelsIsCreated = false;
    private LabelsRenderThread _labelsRenderThread;

    private String fixedRoadLabel = null;
    private Boolean traceReplaySliderDragging = false;
    private Boolean traceReplaySliderRunningWhenStarted = false;

    public enum GGPSignalStatusType {
        GGPSignalStatusInvalid, GGPSignalStatusValid
    }

    private GGPSignalStatusType mGpsSignalStatus;

    private float dmDensity = 1.0f;
    private float dmScaledDensity = 1.0f;
    private float dpiScale = 1.0f;
    private float dpiScaleRadius = 1.0f;
    float px48 = 0.0f;

    private MapLabelsCollection mapLabels = new MapLabelsCollection();
    /**
     * Fixed capacity of 80 label slots.
     */
    private DrawLabel[] labels = new DrawLabel[80];
    private DrawLabelsCollection labelsToDelete = new DrawLabelsCollection();

    private MapIcon[] icons = new MapIcon[1];
    private MapIconsCollection pins = null;

    // Drive button modes
    public enum DriveButtonLeftMode
    {
        Speed, Altimeter, DistanceTraveled, DistanceToDestination;

        public DriveButtonLeftMode Next()
        {
            // Wraps around the end of the list. For example, DistanceToDestination (3) becomes
            // (3+1)%4 = 0, which is Speed.
            return values()[(ordinal()+1)%values().length];
        }

        public int ToInt()
        {
            return this.ordinal();
        }

        /**
         * Throws ArrayIndexOutOfBoundsException for any value outside 0..3. Values come from
         * ordinal(), so reordering the constants changes which mode a stored int maps to.
         */
        public static DriveButtonLeftMode FromInt(int mode)
        {
            return DriveButtonLeftMode.values()[mode];
        }
    }

    public enum DriveButtonCentralMode
    {
        CurrentRoad, NextRoad;

        public DriveButtonCentralMode Next()
        {
            // Alternates between the two modes: (1+1)%2 = 0 goes back to CurrentRoad.
            return values()[(ordinal()+1)%values().length];
        }

        public int ToInt()
        {
            return this.ordinal();
        }

        /**
         * Valid inputs are only 0 and 1. Any int stored from ToInt depends on the declaration
         * order of the constants.
         */
        public static DriveButtonCentralMode FromInt(int mode)
        {
            return DriveButtonCentralMode.values()[mode];
        }
    }

    public enum DriveButtonRightMode
    {
        CurrentTime, TimeToDestination, TimeTraveled, ArrivalTime;

        public DriveButtonRightMode Next()
        {
            // Cycles through all four modes. ArrivalTime (3) wraps to CurrentTime (0).
            return values()[(ordinal()+1)%values().length];
        }

        public int ToInt()
        {
            return this.ordinal();
        }

        /**
         * Throws for values outside 0..3. The result depends on the declaration order of the
         * constants, just as ToInt does.
         */
        public static DriveButtonRightMode FromInt(int mode)
        {
            return DriveButtonRightMode.values()[mode];
        }

    }

	private Button driveButtonLeft, driveButtonCentral, driveButtonRight;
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
    private ImageButton buttonReplay;
    private ImageButton buttonDashboard;
    private ImageButton buttonCompass;
    private ImageButton buttonTrack;
    private ImageButton buttonShortcuts;
    private ImageButton buttonVolume;
    private ImageButton buttonReplayStop;
    private ImageButton buttonMetpex;
    private ImageButton buttonSocial;
    private ImageButton buttonWeather;
    private ImageButton buttonWeatherSun;
    private ImageButton buttonWeatherRain;
    private ImageButton buttonWeatherSnow;
    private ImageButton buttonWeatherDanger;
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
    
    private TimeoutController inactivityTimeout;
    private final int INACTIVITY_TIMEOUT_SEC = 5;

    private TimeoutController gpsSignalTimeout;
    private final int INACTIVITY_GPS_TIMEOUT_SEC = 3;
    
    StateListDrawable compassButtonBackground;    
    StateListDrawable trackRedrawButtonBackground;
    StateListDrawable trackButtonBackground;
    
    // Evledex
    private CryptoAlgorithmsPair cryptoAlgos = new CryptoAlgorithmsPair();
    private EvledexHttpProtocol evledexProtocol = null;
    private String evledexUserEmailAddress = null;	// null if not set
    private String evledexUserPassword = null;	
    private Boolean hasValidEvledexCredentials = null;
    
    private boolean isSurfaceLabelsDrawing = false;
    private long lastFrameTime = 0;
    private long currentFrameTime = 0;
    private AlphaFilter alphaFilter = new AlphaFilter(100.0);

    // onBackPressed
    private Date lastTimeBackWasPressed = SbUtils.getDate(1970,1,1);
    private int consecutiveBackPresses = 0;

    // CloudChecker
    private static final String paramNameMsgType = "msgtype";
    /**
     * Delay between version-check attempts while offline or after a failed check.
     */
    private long cloudVersionCheckerRetryMillis = 60 * 1000; // 60 seconds
    private CloudVersionChecker cloudVersionChecker = new CloudVersionChecker();
    private Handler mCheckUpdateHander = new Handler();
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
                    // A successful result does not reschedule, so the version check stops after
                    // the first success. Only failures retry after 60 s.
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

    private Conversation socialConversation;
    
    // Buttons visibility status
    private boolean mNavAssistantButtonsVisible = false;
    private boolean mWeatherButtonsVisible = false;
    private boolean mNavAssistantVisible = false;

    private double sumTime = 0;

    // Misc
    private ProgressDialog mapSwitchHUD = null;
    private String versionString;

    Boolean inBackground = false;

    // GPS state
    Location gpsLocation = null;
    Date gpsFixDate = null;
    Date gpsUpdateDate = null;
    Boolean gpsIsEnabled = false;

    /**
     * Touches the view only when the status actually changes. mGpsSignalStatus starts as null, so
     * the first call always sets the icon's visibility. Requires imageNoSignal to be looked up
     * first. A null status throws NullPointerException in the switch.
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

    private void readEvledexCredentials()
    {
        // Check if we have evledex account password
        LoginCredentials credentials = new LoginCredentials();
        sbNaviApplication.loadEvledexCredentials(credentials);
        evledexUserEmailAddress = credentials.email;
        evledexUserPassword = credentials.password;
        // Credentials count as valid when both values are non-null; their content is not checked.
        // Until this method runs, the Boolean stays null, and unboxing it would throw.
        hasValidEvledexCredentials = (evledexUserEmailAddress != null && evledexUserPassword != null);
    }

    private void initCrypto()
    {
        // cryptoAlgos must be filled before the protocol is built, because the constructor takes
        // the algorithms as they are at that moment.
        sbNaviApplication.getCryptoAlgorithms(cryptoAlgos);
        evledexProtocol = new EvledexHttpProtocol("https://www.navcloud.example/webservice/", cryptoAlgos.encryptionAlgorithm, cryptoAlgos.signingAlgorithm);
        evledexProtocol.delegate = this;
        readEvledexCredentials();
    }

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

    private void initSurfaceLabels()
    {
        surfaceLabelsView = (SurfaceView) findViewById(R.id.surfaceview_labels);
        // Places this surface above the OpenGL map surface but still below the window's ordinary
        // views, so the buttons stay on top of the labels.
        surfaceLabelsView.setZOrderMediaOverlay(true);
        surfaceLabelsHolder = surfaceLabelsView.getHolder();
        // A transparent pixel format lets the map show through wherever no label is drawn.
        surfaceLabelsHolder.setFormat(PixelFormat.TRANSPARENT);
        // Registers this activity, so surfaceCreated and surfaceDestroyed start and stop the label
        // render thread.
        surfaceLabelsHolder.addCallback(this);

        // Init labels paint
        labelsPaint = new Paint();
        labelsPaint.setColor(Color.BLACK);
        Typeface font = Typeface.create("sans serif", Typeface.NORMAL);
        labelsPaint.setTypeface(font);
        // Size is 12 scaled pixels. For example, a scaledDensity of 2.0 gives a 24 px text size.
        labelsPaint.setTextSize(12 * sbNaviApplication.resourcesDisplayMetrics().scaledDensity);
        labelsPaint.setAntiAlias(true);
        // Gives the black label text a white halo, offset 1 px right and down, with a 1.5 px blur
        // radius.
        labelsPaint.setShadowLayer(1.5f, 1.0f, 1.0f, Color.WHITE);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The flag is set before the render thread starts. One frame is then drawn immediately
        // instead of waiting for the thread's first pass.
        surfaceLabelsIsCreated = true;
        startLabelsThread();
        tryDrawSurfaceLabels(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The flag is cleared and the thread stopped here, because Android does not allow the
        // surface to be used once surfaceDestroyed returns.
        surfaceLabelsIsCreated = false;
        stopLabelsThread();
    }

    /**
     * Draws one frame of labels. The flag makes a call that arrives while a frame is in progress
     * return without drawing. A null canvas from lockCanvas (surface not ready) skips the frame.
     * Any exception is printed and swallowed, so callers never see a drawing failure.
     */
    private void tryDrawSurfaceLabels(SurfaceHolder holder) {
        if (isSurfaceLabelsDrawing == false)
        {
            isSurfaceLabelsDrawing = true;
            Canvas canvas = null;
            try {
                canvas = holder.lockCanvas();
                if (canvas != null) {
                    // The lock is taken on the holder while drawing, so any other code that
                    // synchronizes on the same holder waits until the frame is drawn.
                    synchronized (holder) {
                        surfaceLabelsDraw(canvas);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Unlock and post only a canvas that was actually locked. Running this in finally
                // releases it even when drawing throws.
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
        // CLEAR mode resets every pixel to fully transparent. With the default blending mode,
        // drawing a transparent colour would leave the previous frame's labels visible.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        mapLabels.draw(canvas);

    }

    /**
     * Creates a fresh thread on every call, because a Java Thread that has finished cannot be
     * started again.
     */
    public void startLabelsThread()
    {
        _labelsRenderThread = new LabelsRenderThread();
        _labelsRenderThread.start();
    }
}
