package net.evledex.ultinavi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import net.evledex.nmea.NmeaParserListener;
import net.evledex.protocols.EvledexHttpProtocol;
import net.evledex.protocols.EvledexHttpProtocolDelegate;
import net.evledex.sb4r.models.TrafficAlertTilesListener;
import net.evledex.sb4r.mqtt.TrafficAlertsSubscriberListener;
import net.evledex.ultinavi.auxforms.FavouriteEditActivity;
import net.evledex.ultinavi.auxforms.EvledexDataActivity;
import net.evledex.ultinavi.classes.NavAssistant;
import net.evledex.ultinavi.classes.NavAssistantListener;
import net.evledex.ultinavi.classes.ParametersPasser;
import net.evledex.ultinavi.classes.RouteReplayer;
import net.evledex.ultinavi.classes.RouteReplayerDelegate;
import net.evledex.ultinavi.classes.EvledexLocationListenerDelegate;
import net.evledex.ultinavi.classes.EvledexRoutesRecorderListener;
import net.evledex.ultinavi.classes.TimeoutControllerListener;
import net.evledex.ultinavi.dashboard.StatisticsProcessorListener;
import net.evledex.ultinavi.datamodels.FavouriteItem;
import net.evledex.ultinavi.datamodels.JMapPoint;
import net.evledex.ultinavi.datamodels.MapIcon;
import net.evledex.ultinavi.datamodels.MapIconsCollection;
import net.evledex.ultinavi.datamodels.MapIconsCollectionListener;
import net.evledex.ultinavi.datamodels.TracePointsCollection;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.social.models.ConversationListener;
import net.evledex.ultinavi.social.models.FeedListener;
import net.evledex.ultinavi.util.JNIBridge;

/**
 * Activity that receives callbacks from location, map icons, routing, navigation assistant,
 * replay, recorder, statistics, NMEA, surface, social, HTTP and traffic sources, and reflects them
 * in the map view and its buttons.
 */
public class MainActivity extends Activity implements
        EvledexLocationListenerDelegate, MapIconsCollectionListener, RouteRequestListener, NavAssistantListener,
        RouteReplayerDelegate, TimeoutControllerListener, EvledexRoutesRecorderListener,
        StatisticsProcessorListener, NmeaParserListener, SurfaceHolder.Callback, ConversationListener, EvledexHttpProtocolDelegate,
        TrafficAlertTilesListener, TrafficAlertsSubscriberListener, FeedListener {

    /**
     * Gives callbacks a direct handle on the activity; it is passed as the context for the info
     * and alert boxes.
     */
    MainActivity self = this;
    OpenGLView glview = null;
    private ProgressDialog HUD = null;

    private RouteRequestJob routeJob = null;
    private RouteRequestParams routeJobParams = null;

    private MapIconsCollection pins;

    /**
     * Mode shown on the left drive button. The ordinal doubles as its stored integer, so
     * reordering the constants changes what FromInt restores.
     */
    public enum DriveButtonLeftMode {
        Speed, Altimeter, DistanceTraveled, DistanceToDestination;
        /**
         * Cycles through the modes and wraps from the last back to the first:
         * DistanceToDestination goes to Speed.
         */
        public DriveButtonLeftMode Next() {
            int mode = (this.ordinal()+1) % values().length;
            return values()[mode];
        }

        public int ToInt() {
            return this.ordinal();
        }
        /**
         * val must be 0..3; anything else throws ArrayIndexOutOfBoundsException.
         */
        public static DriveButtonLeftMode FromInt(int val) {
            return values()[val];
        }

    }

    /**
     * Mode shown on the right drive button. Same ordinal rules as the left one: ArrivalTime wraps
     * to CurrentTime, and FromInt accepts only 0..3.
     */
    public enum DriveButtonRightMode {
        CurrentTime, TimeToDestination, TimeTraveled, ArrivalTime;
        public DriveButtonRightMode Next() {
            int mode = (this.ordinal()+1) % values().length;
            return values()[mode];
        }

        public int ToInt() {
            return this.ordinal();
        }
        public static DriveButtonRightMode FromInt(int val) {
            return values()[val];
        }
    }

    @Override
    public void evledexHttpProtocolFinished(
            EvledexHttpProtocol protocol,
            EvledexHttpProtocol.EvledexHttpProtocolVerb theVerb,
            EvledexHttpProtocol.EvledexHttpProtocolFinishStatus status) {
        // Transport status and server status are checked separately. A request can reach the
        // server yet be refused, which shows protocolErrorMessage instead of errorMessage.
        switch (theVerb) {
        case SocialSendMessage:
            switch (status) {
            case Success:
                switch (protocol.responseStatus) {
                case Success:
                    // UserData holds the recipients joined by ';'. For example "a;b" splits into 2
                    // parts and gives "UltiMates"; a single name gives "UltiMate".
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

        // Traffic data is only an input to routing. Whatever the outcome, the pending route job
        // still runs, so a failed traffic fetch never blocks routing.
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

            // HUD, routeJob and routeJobParams must already be set when this reply arrives. The
            // traffic data is processed first so the job can use it.
            this.HUD.setTitle("routing ...");
            this.routeJob.execute(this.routeJobParams);

            break;

        default:
            break;
        }

    }

    /**
     * Traffic and segment data belong to a single request, so they are dropped as soon as it
     * finishes.
     */
    @Override
    public void onRouteRequestFinished(RouteRequestResult result) {

        sbNaviApplication.routingSegmentInfos.clear();
        JNIBridge.setRoutingTrafficData(null);

        // A negative toNodeID means no route was found, so the assistant is not started. The
        // way-points and map are refreshed either way.
        if (result.toNodeID >= 0) {
            sbNaviApplication.navAssistant
                    .setState(NavAssistant.NavAssistantState.NavAssistantStateRunning);
        }
        JNIBridge.setRoutes(sbNaviApplication.wayPoints);
        glview.forceMapReload();
        this.HUD.dismiss();
        // Clearing the job and its params leaves no pending route request behind.
        this.routeJob = null;
        this.routeJobParams = null;

        updateRouteButtonIcon();

    }

    /**
     * Returns true only when the pin from this activity's pin collection was accepted. The
     * way-point limit is checked for the count after adding it.
     */
    @Override
    public boolean OnMapIconsCollectionRouteToHere(
            MapIconsCollection collection, MapIcon pin) {

        if (collection.equals(this.pins)
                && sbNaviApplication.featureLimits.allowedNumOfWayPoints(
                        sbNaviApplication.wayPoints.size() + 1, true, this)) {
            // An edge ID of 0 means the pin was not snapped to a road, so it cannot be routed.
            if (pin.closestNode_edgeID != 0) {
                sbNaviApplication.wayPoints.addPin(pin.mapPos.X, pin.mapPos.Y,
                        pin.name, pin.closestNode_nodeID,
                        pin.closestNode_edgeID);
                if (sbNaviApplication.wayPoints.size() > 1) {
                    // -1 passes no explicit node IDs, unlike the reroute, which passes the last
                    // fix and the destination.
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
     * Adds the pin as the start point but does not route; routing waits for a destination.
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

    @Override
    public void OnMapIconsCollectionAddPinToFavourites(
            MapIconsCollection collection, MapIcon pin) {
        // The favourites limit is evaluated before the collection test. It therefore runs for
        // every collection, while the way-point handlers skip it through the && short-circuit.
        boolean allow = sbNaviApplication.featureLimits
                .allowedNumOfFavourites(sbNaviApplication.favourites.size() + 1, true, this);
        if (collection.equals(pins) && allow) {
            Intent favForm = new Intent(this, FavouriteEditActivity.class);
            favForm.putExtra("newmode", true);
            // FavouriteItem takes Y (latitude) before X (longitude).
            FavouriteItem fitem = new FavouriteItem(pin.title, pin.region,
                    pin.mapPos.Y, pin.mapPos.X);

            // The item goes through the shared ParametersPasser rather than the Intent. The key
            // must match the one the edit form reads.
            ParametersPasser.globalInstance().put(
                    "FavouriteEditActivity.favItem", fitem);

            // The request code is derived from the form's class so that replies from different
            // forms can be told apart.
            startActivityForResult(favForm,
                    Math.abs(FavouriteEditActivity.class.hashCode()));
        }

    }

    @Override
    public void OnMapIconsCollectionAddPinToEvledexData(
            MapIconsCollection collection, MapIcon pin) {
        if (collection.equals(this.pins)) {
            Intent evledexDataForm = new Intent(this, EvledexDataActivity.class);
            evledexDataForm.putExtra("sboingdatamode", true);
            // mapPos.Y is sent as latitude and mapPos.X as longitude.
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

    @Override
    public void OnMapIconsCollectionPinRemoved(
            MapIconsCollection collection, MapIcon pin) {
        // Only changes to the way-point list affect the drawn routes; other collections are
        // ignored here.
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

    @Override
    public boolean OnMapIconsCollectionPinCanBeRemoved(
            MapIconsCollection collection, MapIcon pin) {
        // Way-points are locked while a route is active. Pins in every other collection can always
        // be removed.
        if (collection.equals(sbNaviApplication.wayPoints)) {
            if (sbNaviApplication.navAssistant.hasActiveRoute()) {
                return false;
            }
        }
        return true;
    }

    private ImageButton buttonNavAssistant;
    private ImageButton buttonNavAssistantPause;
    private ImageButton buttonReplay;
    private ImageButton buttonReplayStop;
    private ImageView navAssistSign;
    private TextView textNavAssistSign;

    private SeekBar sliderReplay;

    /**
     * Stops guidance and empties every route segment. The current-location way-point loses its
     * icon (resource 0) and every other way-point reverts to the green pin.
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

    @Override
    public void navAssistantChangedState(NavAssistant assistant,
            NavAssistant.NavAssistantState NewState, NavAssistant.NavAssistantState OldState) {
        // The route button icon is refreshed for every state, including those with no case below.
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

            // Tracking, zoom 17 and tilt -60 are applied only when starting from Idle. Resuming
            // from Pause keeps whatever view the user has set.
            if (OldState == NavAssistant.NavAssistantState.NavAssistantStateIdle) {
                setTrackState(true);
                JNIBridge.setZoom(17.0f);
                JNIBridge.setTilt(-60.0f);
            }

            buttonNavAssistant.setImageResource(R.drawable.button_navassistant);
            this.buttonNavAssistantPause
                    .setImageResource(R.drawable.button_pause_icon);
            this.setNavAssistantVisible(true);
            // While guiding, the drive buttons switch to destination figures; Idle restores Speed
            // and CurrentTime.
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
            for (int l = 0; l < sbNaviApplication.wayPoints.size(); l++) {
                MapIcon wayPoint = (MapIcon) sbNaviApplication.wayPoints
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
            // After finishing, the way-points are cleared as well, so the next route starts from
            // an empty list.
            this.trashRoute();
            sbNaviApplication.wayPoints.clear();
            break;
        }
        default:
            break;
        }

    }

    @Override
    public void navAssistantDistanceToNextAnnouncement(NavAssistant assistant,
            double Distance) {
        // Rounds to whole metres: 123.6 shows as "124m".
        this.textNavAssistSign.setText(String.format("%.0fm", Distance));
    }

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
            // Normal intensity adds no suffix. Left + Hard gives
            // "mandatory_road_sign_turn_left_hard", and Right + normal gives
            // "mandatory_road_sign_turn_right".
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
            // An unrecognised direction leaves sDirection null and hides the sign.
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

    @Override
    public void navAssistantForceReroute(NavAssistant assistant) {

        // Reroutes from the node the last fix was heading towards and keeps the original
        // destination.
        int fromNode = assistant.lastFixedPos.toNode;

        // A negative fixType means there is no usable fix, so the route's own start node is used
        // instead.
        if (assistant.lastFixedPos.fixType < 0) {
            fromNode = assistant.route.getFromNodeID();
        }

        this.routeWayPointsList(fromNode, assistant.route.getToNodeID());

    }

    /**
     * Brings the replay controls back in line with the replayer's state. The tag records which
     * state the play button shows: 1 for idle, 2 for paused, 3 for running.
     */
    private void restoreButtonsReplayVisible() {

        switch (sbNaviApplication.routeReplayer.state) {
        case RouteReplayerStateIdle: {
            this.buttonReplay.setVisibility(View.INVISIBLE);
            this.buttonReplayStop.setVisibility(View.INVISIBLE);
            // Idle resets the icon and the slider so the next replay starts from a clean display.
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
            // Only trace recordings have a position to show, so the slider is hidden for other
            // sources.
            if (sbNaviApplication.routeReplayer.sourceType == RouteReplayer.RouteReplayerSourceType.RouteReplayerSourceTraceRecording) {
                this.sliderReplay.setVisibility(View.VISIBLE);
                int position = sbNaviApplication.routeReplayer
                        .getCurrentPointInEdgeIndex();
                TracePointsCollection tracePointsCollection = sbNaviApplication.routeReplayer
                        .getTracePoints();
                if (tracePointsCollection != null) {
                    int totPoints = tracePointsCollection.count();
                    // Progress is a percentage of trace points. For example, point 25 of 200 gives
                    // 12.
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

}
