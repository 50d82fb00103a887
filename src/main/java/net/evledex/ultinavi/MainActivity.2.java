package net.evledex.ultinavi;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import net.evledex.nmea.NmeaParserListener;
import net.evledex.protocols.EvledexHttpProtocolDelegate;
import net.evledex.sb4r.models.TrafficAlertTilesListener;
import net.evledex.sb4r.mqtt.TrafficAlertsSubscriberListener;
import net.evledex.ultinavi.classes.AudioPlayer;
import net.evledex.ultinavi.classes.NavAssistant;
import net.evledex.ultinavi.classes.NavAssistantListener;
import net.evledex.ultinavi.classes.RouteReplayer;
import net.evledex.ultinavi.classes.RouteReplayerDelegate;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.EvledexLocationListenerDelegate;
import net.evledex.ultinavi.classes.EvledexRoutesRecorderListener;
import net.evledex.ultinavi.classes.TimeoutControllerListener;
import net.evledex.ultinavi.dashboard.StatisticsProcessorListener;
import net.evledex.ultinavi.datamodels.MapIcon;
import net.evledex.ultinavi.datamodels.MapIconsCollection;
import net.evledex.ultinavi.datamodels.MapIconsCollectionListener;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.social.models.ConversationListener;
import net.evledex.ultinavi.social.models.FeedListener;

public class MainActivity extends Activity implements EvledexLocationListenerDelegate, MapIconsCollectionListener, RouteRequestListener, NavAssistantListener, RouteReplayerDelegate, TimeoutControllerListener, EvledexRoutesRecorderListener, StatisticsProcessorListener, NmeaParserListener, SurfaceHolder.Callback, ConversationListener, EvledexHttpProtocolDelegate, TrafficAlertTilesListener, TrafficAlertsSubscriberListener, FeedListener {
    private TextView textNavAssistSign;
    private LabelsRenderThread _labelsRenderThread;

    /**
     * Runs labelsFrameRender back to back with no sleep until finish() is called, so the frame
     * rate is set only by how long each draw takes.
     */
    class LabelsRenderThread extends Thread {
        private boolean _inloop = true;
        public void run() {
            while(_inloop) {
                labelsFrameRender();
            }
        }
        public void finish() { _inloop = false; }
    }

    /**
     * Blocks until the render thread has ended. An interrupted join is retried, so this never
     * returns while the thread still runs. Clearing the field makes a second call do nothing.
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

    private long currentFrameTime;
    private long lastFrameTime;
    private void labelsFrameRender() {
        long now = SystemClock.elapsedRealtime();
        // Time since the previous frame in ms. For example, a last frame at 1000 and now at 1016
        // give 16. On the first frame lastFrameTime is 0, so the value is the whole time since
        // boot.
        currentFrameTime = now - lastFrameTime;
        lastFrameTime = now;
        // No drawing happens until the labels surface exists. The loop keeps spinning and timing
        // frames meanwhile.
        if(surfaceLabelsIsCreated) {
            tryDrawSurfaceLabels(surfaceLabelsHolder);
        }
    }

    /**
     * Lets the anonymous listeners below reach this activity's fields and methods.
     */
    MainActivity self = this;

    private SurfaceHolder surfaceLabelsHolder;
    private boolean surfaceLabelsIsCreated;

    private ImageButton buttonWeather;
    private ImageButton buttonWeatherSun;
    private ImageButton buttonWeatherRain;
    private ImageButton buttonWeatherSnow;
    private ImageButton buttonWeatherDanger;

    private ImageButton buttonWayPointsList;
    private ImageButton buttonSearchRoads;
    private ImageButton buttonSettings;
    private ImageButton buttonEvledexData;
	private ImageButton buttonVolume;
	private ImageButton buttonDashboard;
    private ImageButton buttonMetpex;
	private ImageButton buttonSocial;
    private ImageButton buttonShortcuts;

	private Button driveButtonLeft;
	private Button driveButtonCentral;
	private Button driveButtonRight;

    private ImageButton buttonTrack;
    private ImageButton buttonNavAssistant;
    private ImageButton buttonNavAssistantStop;
    private ImageButton buttonNavAssistantPause;
    private ImageButton buttonNavAssistantReroute;
    private ImageButton buttonReplayStop;
    private ImageButton buttonReplay;
    private SeekBar sliderReplay;

    private ImageButton buttonCompass;
    OpenGLView glview = null;
    private ImageView imageNoSignal;
    private ImageView imageStayAlwaysOn;
    private ImageView navAssistSign;
    private TextView textDebugInfo;

    private float dmDensity;
    private float dmScaledDensity;
    private float dpiScale;
	private float dpiScaleRadius;

    private FrameLayout frameIcons;
    private FrameLayout openglFrame;
    private MapIcon icons[];

    private MapIconsCollection pins;

    private String versionString;
    private float curRotation = 0.0f;
    float px48;
    StateListDrawable compassButtonBackground;
    StateListDrawable trackRedrawButtonBackground;
    StateListDrawable trackButtonBackground;
    private Boolean traceReplaySliderDragging;
    private Boolean traceReplaySliderRunningWhenStarted;

    DriveButtonLeftMode driveButtonLeftMode;
    DriveButtonCentralMode driveButtonCentralMode;
    DriveButtonRightMode driveButtonRightMode;

    @Override
    protected void onStart() {
        super.onStart();

        // 48 dp in pixels. For example, density 2.0 gives 96.
        px48 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());

        // A zero spec is UNSPECIFIED, so the measured size is the button's own preferred size,
        // whatever its layout.
        buttonCompass.measure(0, 0);
        int w = buttonCompass.getWidth();
        int h = buttonCompass.getHeight();
        int mw = buttonCompass.getMeasuredWidth();
        int mh = buttonCompass.getMeasuredHeight();
    }

    private StateListDrawable createNacButtonBackground(int centerColor, int edgeColor, Boolean addEnabledState) {

        StateListDrawable buttonBackground = new StateListDrawable();
        Boolean isSl = buttonBackground.isStateful();

        // The edge colour is listed twice. With three evenly spaced stops the fade from the centre
        // reaches the edge colour at half the radius and stays there. For example, with
        // dpiScaleRadius 2 the radius is 120 px and the fade ends at 60 px.
        int gradientColors[] = {centerColor, edgeColor, edgeColor};
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TL_BR, gradientColors);
        gd.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        gd.setGradientRadius(60 * dpiScaleRadius);
        gd.setCornerRadius(5 * dpiScaleRadius);

        // Only the enabled-state variant gets state_enabled. The same GradientDrawable instance
        // backs every state, so all states look alike.
        if (addEnabledState)
            buttonBackground.addState(new int[] { android.R.attr.state_enabled }, gd);
        buttonBackground.addState(new int[] { android.R.attr.stateNotNeeded }, gd);
        buttonBackground.addState(new int[] { android.R.attr.state_pressed }, gd);
        buttonBackground.addState(new int[] { android.R.attr.state_selected }, gd);

        return buttonBackground;
    }

    private void clickSound() {
        // Click feedback sounds only in the Car flavour.
        if (sbNaviApplication.appFlavor == sbNaviApplication.AppFlavor.Car)
            AudioPlayer.playSound(R.raw.click);
    }

    /**
     * Wires every control and sets its start state. This also runs after each configuration
     * change, against freshly inflated views.
     */
    private void bindControls() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            versionString = "v." + pInfo.versionName + " ";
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

        buttonEvledexData.setOnLongClickListener(new OnLongClickListener() {
            public boolean onLongClick(View view) {
                clickSound();
                onEvledexDataLongPressed();
                return true;
            }
        });

        // The weather button only opens the four choice buttons. Each choice stores its condition
        // and then hides the choices again.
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
        // Shows the stored weather condition on the freshly bound buttons.
        setCurrentWeather(UserSettings.getWeatherConditions());

        /// BEGIN
        // CLICK SOUND IS DISABLED HERE ON PURPOUSE
        updateVolumeButtonImage();
        buttonVolume.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // The new volume index is applied to the image and saved before the feedback sound
                // plays.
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

        driveButtonLeft.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                clickSound();
                // Each tap advances the button to its next mode and redraws it.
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

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        px48 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, displayMetrics);

        int w = buttonCompass.getWidth();
        int h = buttonCompass.getHeight();
        int mw = buttonCompass.getMeasuredWidth();
        int mh = buttonCompass.getMeasuredHeight();

        dmDensity = displayMetrics.density;
        dmScaledDensity = displayMetrics.scaledDensity;
        // Any scaledDensity above 1 doubles the scale. Density 1.5 and density 3 both give 2.
        dpiScale = displayMetrics.scaledDensity > 1.0f ? 2.0f : 1.0f;
        // Integer division, so the factor moves in whole steps: 160 dpi gives 1, 240 and 320 give
        // 2, 480 gives 4. It must be set before any createNacButtonBackground call below, because
        // the gradient and corner radii read it.
        dpiScaleRadius = displayMetrics.densityDpi / 120;

        // Build buttons background
        Matrix matrix = new Matrix();
        buttonCompass.setScaleType(ImageView.ScaleType.MATRIX);
        matrix.postScale(0.6f, 0.6f);
        // Rotation is applied after the 0.6 scale and pivots on the centre of a 48 dp box. At
        // density 2 the pivot is (48, 48) px.
        matrix.postRotate(-curRotation, (48 * dmDensity) / 2, (48 * dmDensity) / 2);
        buttonCompass.setImageMatrix(matrix);

        // The fade runs from opaque white to fully transparent white. Keeping the same RGB in both
        // colours avoids a grey tint at mid-fade.
        int cFrom = Color.argb(255, 255, 255, 255);
        int cTo = Color.argb(0, 255, 255, 255);
        compassButtonBackground = createNacButtonBackground(cFrom, cTo, false);
        trackButtonBackground = createNacButtonBackground(cFrom, cTo, false);
        // Only the start colour changes to opaque red. cTo stays transparent white.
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
        buttonNavAssistant.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                clickSound();
                toggleNavAssistantButtonsVisible();
            }
        });

        buttonNavAssistantStop.setVisibility(View.INVISIBLE);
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

                // Only Running and Paused toggle. In any other state the assistant is left alone,
                // though the button panel still closes.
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
                // The state is set to restart-pending before the new route request goes out.
                sbNaviApplication.navAssistant.setState(NavAssistant.NavAssistantState.NavAssistantStateRestartPending);
                int fromNode = sbNaviApplication.navAssistant.lastFixedPos.toNode;
                // A negative fixType means lastFixedPos has no usable node, so the route starts
                // again from the current route's own start node.
                if (sbNaviApplication.navAssistant.lastFixedPos.fixType < 0)
                    fromNode = sbNaviApplication.navAssistant.route.getFromNodeID();
                int toNode = sbNaviApplication.navAssistant.route.getToNodeID();
                routeWayPointsList(fromNode, toNode);
                setNavAssistantButtonsVisible(false);
            }
        });

        // Replay buttons
        buttonReplayStop.setVisibility(View.INVISIBLE);
        // Tag 1 is the start value read by the replay button. Only 2 (resume) and 3 (pause) act,
        // and 1 does nothing.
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
                // Replay is paused while the user drags and is resumed on release only if it was
                // running when the drag began. A replay that was paused stays paused.
                traceReplaySliderDragging = true;
                traceReplaySliderRunningWhenStarted = sbNaviApplication.routeReplayer.state == RouteReplayer.RouteReplayerStateTypes.RouteReplayerStateRunning;
                if (traceReplaySliderRunningWhenStarted)
                    sbNaviApplication.routeReplayer.pause();
                Log.i("SeekBar", "START");
            }
        });

        // Every control was made invisible above. These calls bring visibility and icons back in
        // line with the current track, weather, volume, assistant and replay state.
        setTrackState(trackState());
        updateWeatherButton();
		updateVolumeButtonImage();
        restoreNavAssistantVisible();
        restoreNavAssistantButtonsVisible();
        restoreButtonsReplayVisible();
    }



    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLocale();
        sbNaviApplication.applyDpiMagnification();

        // Re-inflating the layout replaces every view. findAllViewsById must run before anything
        // touches a view field, and bindControls must run after it so listeners attach to the new
        // instances.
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

        // Debug text stays visible only in debugging mode or when the user setting asks for it.
        if (!UserSettings.DEBUGGING_MODE && !UserSettings.getShowDebugInformation())
            textDebugInfo.setVisibility(View.INVISIBLE);

        // Icons, pins and way points still point at the old icons frame and are moved to the new
        // one.
        for (MapIcon pin : icons) pin.setFrameLabels(frameIcons);
        pins.setFrameIcons(frameIcons);
        sbNaviApplication.wayPoints.setFrameIcons(frameIcons);

        int currentOrientation = newConfig.orientation;

        updateRouteButtonIcon();

        updateEvledexDataButtonIcon();

        refreshOnCloudUpdateChecked();
    }

}
