package net.evledex.ultinavi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.Date;
import net.evledex.lda.LDAsource;
import net.evledex.lda.LDAsourcesCollection;
import net.evledex.nmea.NmeaParserListener;
import net.evledex.protocols.EvledexHttpProtocolDelegate;
import net.evledex.sb4r.models.TrafficAlertTilesListener;
import net.evledex.sb4r.mqtt.TrafficAlertsSubscriberListener;
import net.evledex.ultinavi.classes.NavAssistant;
import net.evledex.ultinavi.classes.NavAssistantListener;
import net.evledex.ultinavi.classes.RoadMatchResult;
import net.evledex.ultinavi.classes.RouteReplayer;
import net.evledex.ultinavi.classes.RouteReplayerDelegate;
import net.evledex.ultinavi.classes.EvledexLocationListenerDelegate;
import net.evledex.ultinavi.classes.EvledexRecorderBase;
import net.evledex.ultinavi.classes.EvledexRoutesRecorderListener;
import net.evledex.ultinavi.classes.TimeoutController;
import net.evledex.ultinavi.classes.TimeoutControllerListener;
import net.evledex.ultinavi.dashboard.StatisticsProcessorListener;
import net.evledex.ultinavi.datamodels.DrawLabel;
import net.evledex.ultinavi.datamodels.DrawLabelInfo;
import net.evledex.ultinavi.datamodels.DrawLabelsCollection;
import net.evledex.ultinavi.datamodels.MapIcon;
import net.evledex.ultinavi.datamodels.MapIconsCollection;
import net.evledex.ultinavi.datamodels.MapIconsCollectionListener;
import net.evledex.ultinavi.datamodels.MapLabelsCollection;
import net.evledex.ultinavi.datamodels.MapSettings;
import net.evledex.ultinavi.datamodels.Rect2Ddouble;
import net.evledex.ultinavi.datamodels.RoadResultItem;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.datamodels.stMapPoint;
import net.evledex.ultinavi.social.models.ConversationListener;
import net.evledex.ultinavi.social.models.Feed;
import net.evledex.ultinavi.social.models.FeedListener;
import net.evledex.ultinavi.util.JNIBridge;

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
        FeedListener {

    OpenGLView glview = null;

    private float dmDensity;


    /**
     * Shows the notification version of the button whenever any message is unread.
     */
    private void updateSocialButton() {
        if (Feed.getSharedFeed().getTotalNumberOfUnreadMessages() > 0)
            this.buttonSocial.setImageResource(R.drawable.button_social_notification);
        else
            this.buttonSocial.setImageResource(R.drawable.button_social);
    }

    public void OnLdaSourceChanged(int reason) {
        this.refreshLDAPalette();

        LDAsource source = LDAsourcesCollection.sharedInstance().activeSource();

        // Tracking is switched off first so that incoming GPS updates do not pan the map away from
        // the LDA area.
        if (UserSettings.isLdaReallyEnabled() &&
                source != null) {
            this.setTrackState(false);

            // center to lda bounds
            Rect2Ddouble bounds = source.BoundsWGS();

            if (bounds != null) {
                JNIBridge.setTilt(0);
                // Pans to the center of the source bounds with the tilt reset; the bounds are in
                // WGS coordinates.
                JNIBridge.panToAnimated((bounds.left + bounds.right) / 2.0f, (bounds.top + bounds.bottom) / 2.0f, 0, 1);
                JNIBridge.setZoom(9);
            }
        }
    }

    private float curRotation = 0;

    private ImageButton buttonCompass;
    private TextView textDebugInfo;
    private ImageButton buttonSocial;

    private ImageButton buttonTrack;
    StateListDrawable trackButtonBackground;
    StateListDrawable trackRedrawButtonBackground;

    private String versionString;

    private String fixedRoadLabel;
    Boolean inBackground;

    private FrameLayout frameLabels;
    private MapLabelsCollection mapLabels;

    private DrawLabel labels[];
    private DrawLabelsCollection labelsToDelete;

    private MapIcon icons[];
    private MapIconsCollection pins;

    private TimeoutController gpsSignalTimeout;

    /**
     * Returns the first entry of the native search, or null when the search returns null. Note the
     * native call takes longitude before latitude.
     */
    public RoadResultItem getClosestRoad(float lat, float lon) {
        // 99999 lies outside any valid latitude or longitude, and it is what is passed when there
        // is no GPS fix.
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
            // Every road found gets its own pin, with the node and edge ids kept so the pin can
            // refer back to the road network.
            for (RoadResultItem rr:res) {
                Log.v("MainActivity", String.format("closestNode: %d, edgeID: %d", rr.closestNode_nodeID, rr.closestNode_edgeID));
                MapIcon pinIcon = this.pins.addPin((float) rr.midPointLon, (float) rr.midPointLat, rr.getTitleForPin(), rr.closestNode_nodeID, rr.closestNode_edgeID);
                pinIcon.title = rr.title;
                pinIcon.region = rr.getNearestRegion();
            }
        }
    }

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

            // The debug text turns red while the world is reloading.
            if (glview.reloadingWorld) {
                this.textDebugInfo.setTextColor(Color.rgb(255, 0, 0));
            }
            else {
                this.textDebugInfo.setTextColor(Color.rgb(0, 0, 0));
            }
        }

        // The compass matrix is rebuilt only when the map rotation changes, not on every frame.
        if ((OpenGLView.modelRotation) != curRotation) {
            curRotation = OpenGLView.modelRotation;

            Matrix matrix = new Matrix();
            this.buttonCompass.setScaleType(ImageView.ScaleType.MATRIX);
            matrix.postScale(0.6f, 0.6f);
            // Rotates opposite to the map, around the center of a 48 dp button; at density 2.0 the
            // pivot is at (48, 48) px.
            matrix.postRotate(-curRotation, this.dmDensity * 48 / 2, this.dmDensity * 48 / 2);
            this.buttonCompass.setImageMatrix(matrix);
        }

        if (glview.labelsHaveChanged) {
            // The flag is cleared before the labels are rebuilt, so a change raised during the
            // rebuild is picked up on the next frame.
            glview.labelsHaveChanged = false;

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

        for (int i=0; i<OpenGLView.numOfIcons;i++) {

            icons[i].update(curRotation);
        }

        pins.update(curRotation);

        sbNaviApplication.wayPoints.update(curRotation);

        this.frameLabels.invalidate();
    }

    private double sumTime;

    /**
     * Adds one line showing the time and its share of timeTotal, e.g. 2.5 ms out of 10 ms prints
     * 25.00%. A timeTotal of zero gives a non-finite percentage in double arithmetic, not an
     * exception.
     */
    private void addPerfTime(StringBuilder sb, double ms, final String title) {
        sumTime += ms;

        sb.append(String.format("\u2022\u00a0%s: %.3fms [%.2f%%]\n",
                title,
                ms,
                (ms * 100.0)/glview.perfResult.timeTotal));
    }

    private void inThreadMapPerformanceRunner() {
        // A positive flag shows the full breakdown in a dialog; otherwise only the one-line
        // summary is refreshed.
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
            // Projection time is subtracted so it is not counted twice, since it has its own line
            // above.
            addPerfTime(strb, glview.perfResult.timePointSelection - glview.perfResult.timeProjection, "PointSelection");
            addPerfTime(strb, glview.perfResult.timeLabels, "Labels");
            addPerfTime(strb, glview.perfResult.timeMisc, "Misc");

            // Reset so the Total line is not added to the sum of the parts above.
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

    private ProgressDialog mapSwitchHUD;

    /**
     * The dialog cannot be cancelled; it stays until OnWorldTransferedInUIThread dismisses it. The
     * track button shows the redraw background until then.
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
     * Undoes OnAutoMapSwitchStarted and OnWorldStartedLoading: dismisses the switch dialog if one
     * is shown and restores the normal track button.
     */
    public void OnWorldTransferedInUIThread() {
        if (this.mapSwitchHUD != null) {
            this.mapSwitchHUD.dismiss();
            this.mapSwitchHUD = null;
        }

        this.buttonTrack.setBackgroundDrawable(this.trackButtonBackground);
    }

    public void mapCenterChanged(final double longitude, final double latitude) {
        MapSettings.setLastMapPosition(longitude, latitude);
    }

    public void mapCenterChanged(stMapPoint mapCenter) {
        MapSettings.setLastMapPosition(mapCenter.x, mapCenter.y);
    }

    public void mapZoomChanged(float zoom) {
        MapSettings.setLastMapZoom((int)zoom);
    }

    public void OnWorldTransfered() {

        // The view state is saved after each world transfer, so a restart resumes at the last
        // center, zoom, rotation and tilt.
        MapSettings.setLastMapPosition(OpenGLView.mapCenterX, OpenGLView.mapCenterY);
        MapSettings.setLastMapZoom(OpenGLView.modelLoadedZoom);
        MapSettings.setLastMapRotation(OpenGLView.modelRotation);
        MapSettings.setLastMapTilt(OpenGLView.modelTilt);
        MapSettings.saveSettings();

        if (UserSettings.DEBUGGING_MODE) {
            if (UserSettings.getShowMapStatistics()) {
                Runnable changeUIaction = new MapPerformanceRunner();
                // The statistics dialog touches views, so it is posted to the UI thread.
                runOnUiThread(changeUIaction);
            }
        }

        // Labels, pins and waypoints cache world positions, which must be recomputed for the newly
        // loaded world.
        this.labelsToDelete.recalculateWorldPosition();
        this.mapLabels.recalculateWorldPosition();
        this.pins.recalculateWorldPosition();
        sbNaviApplication.wayPoints.recalculateWorldPosition();
    }

    @Override
    protected void onPause() {
        // Sets the exit animation for this activity as it leaves the screen.
        overridePendingTransition(R.anim.hold, R.anim.push_out_to_bottom);

        super.onPause();
        glview.onPause();
        this.inBackground = true;

        MapSettings.saveSettings();

        sbNaviApplication.activityPaused();

        // Detached while paused so feed updates do not reach this activity; onResume attaches it
        // again.
        Feed.getSharedFeed().delegate = null;

        // The screen may turn off in the background; updateAlwaysOn in onResume reapplies the
        // setting.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        glview.onResume();
        this.inBackground = false;

        sbNaviApplication.activityResumed();

        Feed.getSharedFeed().delegate = this;

        // Reapplies the keep-screen-on flag that onPause clears.
        updateAlwaysOn();
    }



    Location gpsLocation;
    Date gpsFixDate;
    Date gpsUpdateDate;

    /**
     * The caller's Location is copied so that the snap-to-road edits below change only this
     * activity's copy and the application-wide one is set independently; fixDate must not be null
     * whenever loc is non-null.
     */
    public void inThreadLocationUpdate(Location loc, Date fixDate, double msDeltaFix, boolean newFix) {
        Location copyOfLocation = null;

        if (loc!=null) {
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

        if (this.gpsLocation != null) {
            // Taken before snap-to-road runs, so the route recorder below receives the raw GPS
            // position, not the road-matched one.
            copyOfLocation = new Location(this.gpsLocation);
        }

        if (this.gpsLocation != null) {
            float locLat = (float) this.gpsLocation.getLatitude();
            float locLon = (float) this.gpsLocation.getLongitude();
            float locHeading = this.gpsLocation.getBearing();
            float locSpeed = this.gpsLocation.getSpeed();
            double locFixTimeInMS = (double) this.gpsFixDate.getTime();
            // Converts the fix time from milliseconds to tenths of a second, e.g.
            // 1,500,000,000,000 ms becomes 15,000,000,000 ticks.
            long locFixTimeInTicks = (long) (locFixTimeInMS / 100.0d);
            float locHAccuracy = this.gpsLocation.getAccuracy();

            // While a route segment is being replayed, the positions already lie on the route, so
            // snap-to-road is not applied.
            boolean isJustTracing = sbNaviApplication.routeReplayer.state != RouteReplayer.RouteReplayerStateTypes.RouteReplayerStateIdle && sbNaviApplication.routeReplayer.sourceType == RouteReplayer.RouteReplayerSourceType.RouteReplayerSourceRouteSegment;
            boolean mayDoSnapToRoad = (UserSettings.getSnapToRoad() || sbNaviApplication.navAssistant.hasActiveRoute()) && isJustTracing == false;

            if (UserSettings.getEnableSb4R()) {
                sbNaviApplication.trafficAlertsSubscriber.setCurrentPosition(locLat, locLon);
            }

            if (mayDoSnapToRoad) {
                RoadMatchResult roadMatchResult = new RoadMatchResult();

                JNIBridge.RoadMatchProcess(locLat, locLon, locHeading, locSpeed, locFixTimeInTicks, true, roadMatchResult);
                sbNaviApplication.reverseOneWaysDetector.feed(roadMatchResult);

                // Only a successful match replaces the position and heading used for the icon,
                // panning and statistics; otherwise the road label is cleared.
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
                            // Replays from sources other than route segments are checked against
                            // the allowed replay time, one second ahead of what has been played so
                            // far; the replay stops once it is no longer allowed.
                            double cuRTstat = 1.0 + mmTimeTraveled;
                            if (!sbNaviApplication.featureLimits.allowedSecondsOfTraceReplay(cuRTstat, true, this)) {
                                sbNaviApplication.routeReplayer.stop();
                            }
                        }
                    } else {
                        // -1 tells the statistics processor that neither navigation nor a replay
                        // is providing travel times.
                        mmTimeTraveled = -1;
                        mmTimeToDestination = -1;
                    }
                }

                sbNaviApplication.statisticsProcessor.feed(this.gpsLocation, now, mmTimeTraveled, mmTimeToDestination, msDeltaFix);
            }

            JNIBridge.selfIconToAnimated((double) locLon, (double) locLat, (float) locHeading, (float) msDeltaFix, (float) locHAccuracy);
            this.icons[0].setLocationIsValid(false);

            // The map follows the position only in tracking mode, and the stored map center is
            // kept in step with it.
            if (this.trackState()) {
                JNIBridge.panToAnimated((double) locLon, (double) locLat, (float) locHeading, (float) msDeltaFix);
                this.mapCenterChanged ((double) locLon, (double) locLat);
            }
        }
        else {
            sbNaviApplication.statisticsProcessor.feed(null, new Date(), -1, -1, msDeltaFix);
            this.icons[0].setLocationIsValid(false);
        }

        if (copyOfLocation != null) {
            // Points are recorded only while no replay is running, so replayed positions never
            // reach the recorder.
            if (sbNaviApplication.routeReplayer.state == RouteReplayer.RouteReplayerStateTypes.RouteReplayerStateIdle) {
                if (UserSettings.getStartupRouteRecording()) {
                    if (sbNaviApplication.evledexRoutesRecorder.state() != EvledexRecorderBase.EvledexRecorderState.EvledexRecorderStateRecording) {
                        // getSpeed() is in metres per second, so 2.777... m/s is 10 km/h;
                        // recording starts on its own above that speed, but never for pedestrians.
                        if ((copyOfLocation.getSpeed() >= 2.7777777777777777d) && (UserSettings.getVehicleType() != UserSettings.VehicleTypes.Pedestrian))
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

}
