package net.evledex.ultinavi;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import java.util.Date;
import java.util.Locale;
import net.evledex.lda.LDAsource;
import net.evledex.lda.LDAsourcesCollection;
import net.evledex.nmea.GnssStatus;
import net.evledex.nmea.NmeaParser;
import net.evledex.nmea.NmeaParserListener;
import net.evledex.protocols.EvledexHttpProtocolDelegate;
import net.evledex.sb4r.models.TrafficAlertTilesListener;
import net.evledex.sb4r.mqtt.TrafficAlertsSubscriberListener;
import net.evledex.ultinavi.auxforms.ExitActivity;
import net.evledex.ultinavi.classes.CloudVersionInfo;
import net.evledex.ultinavi.classes.NavAssistantListener;
import net.evledex.ultinavi.classes.RouteReplayer;
import net.evledex.ultinavi.classes.RouteReplayerDelegate;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.EvledexLocationListenerDelegate;
import net.evledex.ultinavi.classes.EvledexRecorderBase;
import net.evledex.ultinavi.classes.EvledexRoutesRecorderListener;
import net.evledex.ultinavi.classes.TimeoutController;
import net.evledex.ultinavi.classes.TimeoutControllerListener;
import net.evledex.ultinavi.dashboard.StatisticsProcessorListener;
import net.evledex.ultinavi.datamodels.AlertDialogDelegate;
import net.evledex.ultinavi.datamodels.DrawLabel;
import net.evledex.ultinavi.datamodels.DrawLabelsCollection;
import net.evledex.ultinavi.datamodels.MapIcon;
import net.evledex.ultinavi.datamodels.MapIconsCollection;
import net.evledex.ultinavi.datamodels.MapIconsCollectionListener;
import net.evledex.ultinavi.datamodels.MapLabelsCollection;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.social.models.Conversation;
import net.evledex.ultinavi.social.models.ConversationListener;
import net.evledex.ultinavi.social.models.Feed;
import net.evledex.ultinavi.social.models.FeedListener;

/**
 * This is the main map screen. It holds the GL map view and the overlay icons and labels, and it
 * receives callbacks from location, navigation, recording, MQTT traffic alerts, NMEA and social
 * components.
 */
public class MainActivity extends Activity
    implements EvledexLocationListenerDelegate,
    MapIconsCollectionListener,
    RouteRequestListener,
        NavAssistantListener,
        RouteReplayerDelegate,
        TimeoutControllerListener,
        EvledexRoutesRecorderListener,
        StatisticsProcessorListener,
        NmeaParserListener, SurfaceHolder.Callback,
        ConversationListener, EvledexHttpProtocolDelegate,
        TrafficAlertTilesListener,
        TrafficAlertsSubscriberListener, FeedListener
{

    public enum GGPSignalStatusType {
        GGPSignalStatusInvalid,
        GGPSignalStatusValid
    };

    // Forwards a location fix to inThreadLocationUpdate on the thread it runs on
    public class MyRunnable implements Runnable {
        private Location location;
        private Date fixDate;
        private boolean isLocationNew;
        private double timeFrame;

        /**
         * The values are captured when the runnable is built. Note that run() passes timeFrame
         * before isLocationNew, which is a different order from this constructor.
         */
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

    private FrameLayout openglFrame;
    OpenGLView glview = null;
    private FrameLayout frameLabels;
    private TextView textDebugInfo;
    private TextView textBottomInfo;
    private ImageView imageStayAlwaysOn;
    private ImageView imageEvledexDataSb4REnabled;

    private MapLabelsCollection mapLabels;
    private DrawLabel[] labels;
    private DrawLabelsCollection labelsToDelete;
    private FrameLayout frameIcons;
    private MapIcon[] icons;
    private MapIconsCollection pins;
    private ImageButton buttonTrack;
    private ImageButton buttonEvledexData;
    private ImageButton buttonWayPointsList;
    private ImageButton buttonSettings;
    private ImageButton buttonNavAssistantStop;
    private ImageButton buttonNavAssistantPause;
    private ImageButton buttonNavAssistantReroute;


    private ImageView ldaPalette;
    private TextView textLdaPaletteMin, textLdaPaletteMax;


    private TimeoutController inactivityTimeout;
    private TimeoutController gpsSignalTimeout;

    private Conversation socialConversation;




    private Date lastTimeBackWasPressed;
    private int consecutiveBackPresses;

    private Handler mCheckUpdateHander;
    private Runnable mCheckUpdateRunnable;

    private Handler mCheckSocialUpdateHandler;
    private Runnable mCheckSocialUpdateRunnable;

    private boolean mNavAssistantButtonsVisible;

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
        super.onCreate(savedInstanceState);
        // The locale has to be set before setContentView, so the layout's strings resolve in the
        // language chosen in UserSettings.
        updateLocale();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(R.layout.activity_main);
        // The views must be found first, because frameIcons and the icons array are used by the
        // collections created below.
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

        // ArrowImageView for "current position" icon
        icons[0] = new MapIcon(this, frameIcons, R.drawable.icon_self_arrow, 0, 0, -1, -1);
        // The self-position arrow stays hidden until a location fix makes it visible.
        icons[0].mImageView.setVisibility(View.INVISIBLE);
        icons[0].rotateWithMap = true;

        // Schedule an inactivity watch dog timer
        inactivityTimeout = new TimeoutController(5);
        inactivityTimeout.delegate = this;

        // The signal is taken as valid until gpsSignalTimeout reports otherwise, so the UI does
        // not start in a no-signal state.
        setGpsSignalStatus(GGPSignalStatusType.GGPSignalStatusValid); // Assume signal to start with
        gpsSignalTimeout = new TimeoutController(3);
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

        // checkSelfPermission and requestPermissions exist only from API 23. Older versions grant
        // permissions at install time, so the listener starts straight away.
        if (Build.VERSION.SDK_INT >= 23) {
            if(checkPermissions(sbNaviApplication.RequiredPermissions)) {
                sbNaviApplication.startLocationListener(this);
            } else {
                // The request code 1001 must match the case handled in onRequestPermissionsResult.
                requestPermissions(sbNaviApplication.RequiredPermissions,1001);
            }
        } else {
            // Start capture the location
            sbNaviApplication.startLocationListener(this);
        }

        sbNaviApplication.mNmeaParser.addListener(this);
        if (sbNaviApplication.mUsbDevice != null) {
            if (sbNaviApplication.mUsbPort != null) {
                sbNaviApplication.showAlertBox(this, "USB GPS Device Connected Sucessfully", "USB GPS Device", "OK");
            } else {
                sbNaviApplication.showAlertBox(this, "Error connecting to USB GPS Device", "USB GPS Device", "OK");
            }
        }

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
     * This returns false at the first permission not granted. An empty array returns true.
     */
    private boolean checkPermissions(final String[] permissions) {
        for(String str : permissions){
            if(this.checkSelfPermission(str) != PackageManager.PERMISSION_GRANTED){
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case 1001: {
                // Only the first result is checked. The location listener starts only when it was
                // granted, and a denial leaves it stopped.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sbNaviApplication.startLocationListener(this);
                }
                return;
            }
        }
    }



    private void updateRouteButtonIcon() {
        if (hasActiveRoute()) {
            // This is read only when hasActiveRoute() is true, so navAssistant.route is expected
            // to be set here.
            if (sbNaviApplication.navAssistant.route.hasSb4RData) {
                buttonWayPointsList.setImageResource(R.drawable.button_route_icon_sb4r);
            } else {
                buttonWayPointsList.setImageResource(R.drawable.button_route_icon_active);
            }
        } else {
            buttonWayPointsList.setImageResource(R.drawable.button_route_icon);
        }
    }

    private void updateEvledexDataButtonIcon() {
        // The button has three states: offline, online with no subscribed segments, and online
        // with at least one segment.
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
            // Resource 0 clears the image, so no marker shows when Sb4R is disabled.
            imageEvledexDataSb4REnabled.setImageResource(0);
        }

    }

    @Override
    public void onBackPressed() {
        Date currentTime = new Date();
        // The gap is measured from the previous Back press, whatever happened then. A press more
        // than 2 seconds after the last one resets the count and only shows the hint. For example,
        // presses at 0 s and 1.5 s exit the app, while presses at 0 s and 2.5 s just show the hint
        // twice.
        double secondsSinceLastBackPressed = (currentTime.getTime() - lastTimeBackWasPressed.getTime())/1000.0;
        if (secondsSinceLastBackPressed > 2) {
            consecutiveBackPresses = 0;
            Toast.makeText(this, String.format("Press the Back button again to exit"), Toast.LENGTH_SHORT).show();

        } else {
            consecutiveBackPresses++;
        }
        // The count only goes above zero when the press comes within 2 seconds of the previous
        // one. So the second quick press always exits, and a third is never needed.
        if (consecutiveBackPresses > 0) {
            ExitActivity.exitApplicationAnRemoveFromRecent(this);
            super.onBackPressed();
        }

        // This is updated on every press, including the one that only showed the hint, so the next
        // press is timed from this one.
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
        // An update is only offered when the cloud version code is strictly greater than the
        // installed versionCode. An equal or invalid cloud entry keeps the plain settings icon.
        if (cloudVersionInfo.isValid() && (cloudVersionInfo.version > sbNaviApplication.packageInfo.versionCode)) {
            // There is a new update
            imageID = R.drawable.button_settings_update_icon;
            if (!sbNaviApplication.hasShownUpdateMessage && UserSettings.getNotifyForUpdates()) {
                // The flag is set before the dialog appears, so the prompt shows at most once
                // while the application object lives, whatever the user picks.
                sbNaviApplication.hasShownUpdateMessage = true;
                switch (sbNaviApplication.appFlavor) {
                    case Standard:{
                        sbNaviApplication.showAlertBox(MainActivity.this, "There is a new version of the application available", "App Update",
                                "Download", "Later", null, true, "checkbox://Don't show again", new AlertDialogDelegate() {
                                    @Override
                                    public void alertDialogFinished(DialogInterface alert, int alertID, Boolean PositiveButtonPressed, Boolean NeutralButtonPressed, String userText) {

                                        // userText carries the checkbox state. "true" turns off
                                        // future update notifications and saves that setting at
                                        // once.
                                        if (userText.equalsIgnoreCase("true")) {
                                            UserSettings.setNotifyForUpdates(false);
                                            UserSettings.saveSettings();
                                        }

                                        if (PositiveButtonPressed) {
                                            // The Standard flavor sends the user to the store
                                            // listing, while the Car flavor below downloads the
                                            // file directly.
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
        // The icon is set on every call, so it flips back to the plain icon when no newer version
        // is known.
        buttonSettings.setImageResource(imageID);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
    }






    private void UsbGpsLocationUpdate() {
        GnssStatus gnssStatus = sbNaviApplication.mLastGnssStatus;
        Location lastLocation = sbNaviApplication.mLastGnssLocation;
        if (lastLocation != null) {
            Date date = new Date(lastLocation.getTime());
            // Live USB fixes are dropped while a route replay is running, so they do not fight the
            // replayed positions.
            if (sbNaviApplication.routeReplayer.state == RouteReplayer.RouteReplayerStateTypes.RouteReplayerStateIdle) {
                // A USB fix is always passed as new, with a time frame of 1.0.
                MyRunnable runnable = new MyRunnable(lastLocation, date, true, 1.0);
                runOnUiThread(runnable);
            }
        }
    }


    public void nmeaParserStatusUpdate(final NmeaParser parser) {
        // The parser callback may arrive off the UI thread, so the location update is posted to it
        // before touching views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UsbGpsLocationUpdate();
            }
        });
    }


    private void updateAlwaysOn() {
        // The screen stays on if the user setting asks for it, while tracking, or while a route is
        // being recorded. Any one of these forces the flag true.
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

                // In the Car flavor the flag can still be true, but the indicator is never shown.
                case Car:
                    imageStayAlwaysOn.setVisibility(View.INVISIBLE);
                    break;

            }

        } else {
            imageStayAlwaysOn.setVisibility(View.INVISIBLE);
        }

        SbUtils.updateAlwaysOn(this);
    }



    private void refreshLDAPalette() {
        LDAsource ldaSource = LDAsourcesCollection.sharedInstance().activeSource();
        // The palette shows only with an open active source and a loaded model zoom below 18.
        // Otherwise every palette view is hidden.
        if (UserSettings.isLdaReallyEnabled() && ldaSource != null && ldaSource.isFileOpen() && (OpenGLView.modelLoadedZoom < 18)) {
            ldaPalette.setVisibility(View.VISIBLE);
            textBottomInfo.setVisibility(View.VISIBLE);

            textLdaPaletteMin.setVisibility(View.VISIBLE);
            textLdaPaletteMax.setVisibility(View.VISIBLE);


            // Trigger compute the value range.
            ldaSource.computeValueRanges();
            // valueRangeMin left at Double.MAX_VALUE means no range was found, so only the source
            // name and channel are shown.
            if (ldaSource.valueRangeMin < Double.MAX_VALUE) {
                textBottomInfo.setText(String.format("LDA: %s %s\n%.1f%s to %.1f%s", ldaSource.name, ldaSource.getActiveChannelSummary(), ldaSource.valueRangeMin, ldaSource.unitSymbol, ldaSource.valueRangeMax, ldaSource.unitSymbol));
            } else {
                textBottomInfo.setText(String.format("LDA: %s %s", ldaSource.name, ldaSource.getActiveChannelSummary()));
            }
            ldaPalette.setBackgroundResource(ldaSource.paletteImage);

            // The palette ends use whole numbers while the range above uses one decimal. For
            // example, 12.34 shows as "12" here and "12.3" above.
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
     * This reports false when the GL view does not exist yet.
     */
    private Boolean trackState() {
        if (glview != null)
            return glview.trackState;
        else
            return false;
    }

    public void setTrackState(Boolean newState) {
        // Nothing changes, not even the button icon, while glview is null.
        if (glview != null) {
            glview.trackState = newState;
            // Turning tracking off also stops any pan animation, so the map does not keep moving
            // on its own.
            if (!newState)
                glview.stopPanAnimation();
            if (glview.trackState) {
                buttonTrack.setImageResource(R.drawable.icon_location_green);
            } else {
                buttonTrack.setImageResource(R.drawable.icon_location_white);
            }
            // The tracking state feeds the keep-screen-on decision, so that decision is refreshed
            // each time it changes.
            updateAlwaysOn();
        }
    }


    private void toggleTrackState() {
        setTrackState(!glview.trackState);
    }

    /**
     * This applies the stored flag directly, with no animation, so the buttons match
     * mNavAssistantButtonsVisible without a fade.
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


    private void setNavAssistantButtonsVisible(boolean makeVisible) {
        // Returning early keeps a repeated request from restarting a fade that is already running
        // on the same buttons.
        if (mNavAssistantButtonsVisible == makeVisible) {
            return;
        }
        mNavAssistantButtonsVisible = makeVisible;
        Animation animation;
        AnimationSet animationSet;
        if (makeVisible) {
            // When showing, the buttons are made visible before the fade-in starts, so the
            // animation is seen from alpha 0.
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
            // When hiding, the buttons stay visible for the 500 ms fade-out and only become
            // INVISIBLE in onAnimationEnd. Setting them invisible up front would cut the fade.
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

}
