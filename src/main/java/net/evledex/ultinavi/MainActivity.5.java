package net.evledex.ultinavi;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.widget.Toast;
import java.util.Date;
import net.evledex.lda.LDAsourcesCollection;
import net.evledex.nmea.NmeaParserListener;
import net.evledex.protocols.EvledexHttpProtocolDelegate;
import net.evledex.sb4r.models.TrafficAlertTilesListener;
import net.evledex.sb4r.mqtt.TrafficAlertsSubscriberListener;
import net.evledex.ultinavi.auxforms.FavouriteEditActivity;
import net.evledex.ultinavi.auxforms.MacroEditActivity;
import net.evledex.ultinavi.auxforms.EvledexDataActivity;
import net.evledex.ultinavi.auxforms.SearchRoadsActivity;
import net.evledex.ultinavi.auxforms.SettingsActivity;
import net.evledex.ultinavi.auxforms.WayPointsListActivity;
import net.evledex.ultinavi.classes.NavAssistantListener;
import net.evledex.ultinavi.classes.RouteReplayer;
import net.evledex.ultinavi.classes.RouteReplayerDelegate;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.EvledexLocationListener;
import net.evledex.ultinavi.classes.EvledexLocationListenerDelegate;
import net.evledex.ultinavi.classes.EvledexRoutesRecorderListener;
import net.evledex.ultinavi.classes.TimeoutControllerListener;
import net.evledex.ultinavi.dashboard.StatisticsProcessorListener;
import net.evledex.ultinavi.datamodels.FavouriteItem;
import net.evledex.ultinavi.datamodels.MapIcon;
import net.evledex.ultinavi.datamodels.MapIconsCollection;
import net.evledex.ultinavi.datamodels.MapIconsCollectionListener;
import net.evledex.ultinavi.datamodels.RoadResultItem;
import net.evledex.ultinavi.datamodels.RouteSegment;
import net.evledex.ultinavi.datamodels.UserMacro;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.datamodels.stMapPoint;
import net.evledex.ultinavi.social.activities.SocialFeedActivity;
import net.evledex.ultinavi.social.models.ConversationListener;
import net.evledex.ultinavi.social.models.Feed;
import net.evledex.ultinavi.social.models.FeedContact;
import net.evledex.ultinavi.social.models.FeedListener;
import net.evledex.ultinavi.util.JNIBridge;

public class MainActivity extends Activity implements EvledexLocationListenerDelegate, MapIconsCollectionListener,
		                                  RouteRequestListener, NavAssistantListener, RouteReplayerDelegate, TimeoutControllerListener,
        								  EvledexRoutesRecorderListener, StatisticsProcessorListener, NmeaParserListener,
                                          SurfaceHolder.Callback, ConversationListener, EvledexHttpProtocolDelegate,
                                          TrafficAlertTilesListener, TrafficAlertsSubscriberListener, FeedListener
{

    OpenGLView glview = null;
    /**
     * These are search and favourite pins, kept apart from sbNaviApplication.wayPoints, which feed
     * routing.
     */
    private MapIconsCollection pins;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data); 
		
		// Each sub-activity is matched by Math.abs of its class hashCode, so the launch must pass
		// the very same expression as its request code or the result falls through every branch.
		if (requestCode == Math.abs(SettingsActivity.class.hashCode()))
		{
			// These refreshes run whatever the result code is. Only the demo-mode switch waits for
			// RESULT_OK.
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

                // A map change takes precedence: when both flags are set, only reloadMap runs and
                // forceMapReload is skipped.
                if (mapChanged)
                {
                    // The layer-change flag is raised before reloadMap, so it is already set when
                    // the reload happens.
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

                    final int enableSb4RAction = data.getIntExtra("EnableSb4RAction", 0);

                    // The Sb4R change is applied one second (1000 ms) after the result arrives,
                    // not at once. Action 1 starts the subscriber, 2 stops it, and any other
                    // value, including the default 0, does nothing.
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
						// Index -2 means "every checked result", 0 or above picks one entry, and
						// anything else (the -1 default when the extra is absent) only shows a
						// toast.
						if (index == -2) { //Add multiple roads
                            stMapPoint topleft = new stMapPoint();
                            stMapPoint righbottom = new stMapPoint();
                            int num = 0;
                            for (RoadResultItem rr : sbNaviApplication.LastSearchState.searchResults) {
                                if (!rr.checked)
                                    continue;
                                else
                                    num++;

								// addPin takes longitude first, then latitude. The float cast
								// keeps about 7 significant digits, so 23.7275388 becomes roughly
								// 23.727539.
								MapIcon mp = pins.addPin((float) rr.midPointLon, (float) rr.midPointLat,
								                         rr.getTitleForPin(), rr.closestNode_nodeID,
								                         rr.closestNode_edgeID);
								mp.title = rr.title;
								mp.region = rr.getNearestRegion();

								// The first counted pin seeds both corners, so the default
								// stMapPoint values never enter the box. E.g. pins at (10,5) then
								// (3,8) give topleft (3,5) and righbottom (10,8).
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
                            // For search results the index is an array position. For favourites it
                            // goes through get(index).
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
						if (index == -2) { //Add multiple roads
                            stMapPoint topleft = new stMapPoint();
                            stMapPoint righbottom = new stMapPoint();
                            int num = 0;
                            for (RoadResultItem rr : sbNaviApplication.LastSearchState.searchResults) {
                                if (!rr.checked)
                                    continue;

								// The limit is checked against the count after this add (size +
								// 1). Breaking here stops the whole loop, so later checked items
								// are dropped and the map fits only the waypoints added so far.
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
					// With no favourites list, this branch does nothing, including for index -2.
					if (sbNaviApplication.favourites != null)
					{
						if (index == -2) { //Add multiple favourites
                            stMapPoint topleft = new stMapPoint();
                            stMapPoint righbottom = new stMapPoint();
                            int num = 0;
							for (FavouriteItem fi : sbNaviApplication.favourites) {
								if (!fi.checked)
									continue;

								// A favourite with no nearby road is skipped and not counted, so
								// it neither gets a pin nor widens the region.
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
                            // This return leaves onActivityResult entirely: no pin is added and
                            // the map does not move.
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
					// Unlike AddFavourites, this branch adds to sbNaviApplication.wayPoints
					// instead of the search pins.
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

							// The road lookup comes first, so favourites without a road are
							// skipped before the limit is tested, and num counts only waypoints
							// actually added.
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

						// A waypoint that is over the limit ends the handler without adding or
						// moving anything.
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
					// Missing coordinates default to 0. Missing node and edge IDs default to -1,
					// the same value used for a pin with no known road.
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
						// routeIndex picks the waypoint whose routeSegment is replayed. The -1
						// default skips the replay.
						MapIcon mapIcon = (MapIcon) sbNaviApplication.wayPoints.get(routeIndex);
						RouteSegment route = mapIcon.routeSegment;

						//Set the route for replay
						if (sbNaviApplication.routeReplayer.state != RouteReplayer.RouteReplayerStateTypes.RouteReplayerStateIdle)
							sbNaviApplication.routeReplayer.stop();

						// The source type is set together with the route, so the replayer reads
						// the route segment and not another source.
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
				// The weather is refreshed on RESULT_OK even when no intent data comes back.
				setCurrentWeather(UserSettings.getWeatherConditions());

				if (data != null)
				{
					String action = data.getStringExtra("action");
					if ((action != null) && (action.equals("showEvledexPointOnMap")))
					{
						// 9999.0 is a sentinel for a missing extra. Real latitudes and longitudes
						// are always below it, so the map only moves when both coordinates were
						// sent.
						double selectedPointLat = data.getDoubleExtra("selectedPointLat", 9999.0);
						double selectedPointLon = data.getDoubleExtra("selectedPointLon", 9999.0);

						if ((selectedPointLat < 9999.0) && (selectedPointLon < 9999.0))
						{
                            // Move the map
                            JNIBridge.setTilt(0);
                            // Tilt is reset before panning and the zoom is fixed at 18 afterwards,
                            // so the point is shown top-down whatever the prior view was.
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
            		// Only new items are added and saved here. A result without newmode changes
            		// nothing in this activity.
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
                    if (newMode) {
                        String tmp_name = data.getStringExtra("editedItem.name");
                        double locationLat = data.getDoubleExtra("editedItem.locationLat", 0.0);
                        double locationLon = data.getDoubleExtra("editedItem.locationLon", 0.0);
                        // The mode is stored as an int extra and mapped back with fromInt,
                        // defaulting to 0.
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

                        // The macro is appended and then the whole collection is saved.
                        sbNaviApplication.userMacros.add(userMacro);

                        //Save userMacros
                        sbNaviApplication.userMacros.saveToDefaultFile();
                    }
            	}
            }
        }
        else if (requestCode == Math.abs(SocialFeedActivity.class.hashCode()))
        {
        	// The social button is refreshed on every return from the feed, whatever the result
        	// code.
        	updateSocialButton();

            if (resultCode == RESULT_OK)
            {
                Boolean showPinLocation = data.getBooleanExtra("ShowPinLocation", false);
                Boolean setRouteFromMessage = data.getBooleanExtra("SetRouteFromMessage", false);

                // Showing a pin takes precedence. A route from the message is only set when
                // ShowPinLocation is false.
                if (showPinLocation)
                {
                    float showPinLocationLat = data.getFloatExtra("ShowPinLocationLat", 0.0f);
                    float showPinLocationLon = data.getFloatExtra("ShowPinLocationLon", 0.0f);
                    int contactId = data.getIntExtra("contactId", -1);
                    String senton = data.getStringExtra("senton");
                    // The send time arrives as a yyyyMMddHHmmss string and is shown as dd/MM/yyyy
                    // HH:mm:ss.
                    Date sentOn = SbUtils.parseDate(senton, "yyyyMMddHHmmss");

                    FeedContact contact = Feed.getSharedFeed().getContactById(contactId);
                    // With no matching contact, no pin is placed and the map stays put.
                    if (contact != null)
                    {
                        RoadResultItem closestRoad = getClosestRoad(showPinLocationLat,showPinLocationLon);
                        // The title starts with a newline, so its first line is empty, followed by
                        // the contact's name and the send time.
                        String titleForPin = String.format("\n%s\n%s", contact.Fullname, SbUtils.dateString(sentOn, "dd/MM/yyyy HH:mm:ss"));
                        MapIcon mp;
                        // When a road is found, the pin snaps to that road's midpoint. Otherwise
                        // it stays at the sent coordinates with -1 node and edge IDs.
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
                    // The coordinate arrays are read as boxed Float[] through getExtras(). Each
                    // element is unboxed when it is read in the loop below.
                    Float[] waypointLats = (Float[])data.getExtras().get("waypointLats");
                    Float[] waypointLons = (Float[])data.getExtras().get("waypointLons");

                    FeedContact contact = Feed.getSharedFeed().getContactById(contactId);

                    stMapPoint topleft  = new stMapPoint();
                    stMapPoint righbottom = new stMapPoint();

                    // Entries are read by the same index from names, lats and lons, so all three
                    // arrays must have the same length.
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

                        // num rises for every waypoint that passes the limit, including one later
                        // skipped for having no nearby road.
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

                    // With num at 0 the box was never seeded, so the map stays where it is.
                    if (num > 0)
                        moveMapToRegion(topleft.y, righbottom.y, topleft.x, righbottom.x);
                }
            }
        }
        else if (requestCode == EvledexLocationListener.REQUEST_CHECK_SETTINGS)
        {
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

}
