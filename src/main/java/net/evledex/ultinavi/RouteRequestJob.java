package net.evledex.ultinavi;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.ArrayList;

import net.evledex.ultinavi.classes.AudioPlayer;
import net.evledex.ultinavi.classes.NavAssistant;
import net.evledex.ultinavi.classes.RoadMatchResult;
import net.evledex.ultinavi.classes.SbGeometry;
import net.evledex.ultinavi.datamodels.JMapPoint;
import net.evledex.ultinavi.datamodels.MapIcon;
import net.evledex.ultinavi.datamodels.RouteEdge;
import net.evledex.ultinavi.datamodels.RouteSegment;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.VoiceConfig;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.datamodels.stMapPoint;
import net.evledex.ultinavi.util.JNIBridge;

public class RouteRequestJob extends AsyncTask<RouteRequestParams, RouteRequestProgress,RouteRequestResult> {

	private RouteRequestListener mDelegate = null;
	public Boolean hasSb4RData = false;

	public RouteRequestJob(RouteRequestListener delegate) {
		mDelegate = delegate;
	}

	@Override
	protected RouteRequestResult doInBackground(RouteRequestParams... params) {
		
		RouteRequestResult result = new RouteRequestResult();
		

		RoadMatchResult rm = new RoadMatchResult();
		
		try {
			
			RouteRequestParams rrp = params[0];
			result.fromNodeID = rrp.fromNodeID;
			result.toNodeID = rrp.toNodeID;
			
			// A target node of zero or more selects single-route mode, which always needs the
			// current location.
			Boolean singleRouteMode = (rrp.toNodeID >= 0);
			Boolean mayUseCurrentLocation = (singleRouteMode == false) ? (sbNaviApplication.wayPoints.hasCurrentLocation()) : singleRouteMode; //we can use current location only to calculate the first waypoint; otherwise we haven't the destination point
			MapIcon newCurrentLocationWaypoint = null;
			
			Log.e("Route",String.format("Routing ..."));

			if (mayUseCurrentLocation) {
		        // Returning early leaves success false and only the flag set.
		        if (rrp.isGPSvalid == false) {
		        	result.currentLocationNotAvailable = true;
		        	return result;
		        }
		        
		        double curLon = rrp.curLon;
		        double curLat = rrp.curLat;
		        
		        JNIBridge.RoadMatchProcess((float) curLat, (float) curLon, (float) rrp.curCourse, (float) rrp.curSpeed, rrp.curDSecDate, false, rm);
		        
		        Log.e("Route",String.format("CurLocation [%f, %f]", curLon, curLat));

		        // A flagFixed of zero or less means the position was not matched to a road.
		        if (rm.flagFixed<=0) {
		        	result.noRoadNearCurrentLocation = true;
		        	return result;
		        }
		        
		        
		        newCurrentLocationWaypoint = new MapIcon((Context) null, (FrameLayout) null, 0, (float) rm.fixedPointLon, (float) rm.fixedPointLat, rm.toNode, rm.startEdge);
		        newCurrentLocationWaypoint.isCurrentLocation = true;
		        newCurrentLocationWaypoint.setMapPosition((float) rm.fixedPointLon, (float) rm.fixedPointLat);
		        
		       	//Let's set the current location to every waypoint marked as such
	       		for (MapIcon mpi : sbNaviApplication.wayPoints) {
	       		    if (mpi.isCurrentLocation) {
	       		    	Log.e("Route",String.format("Current Location Pin"));
	       		    	mpi.setMapPosition((float) rm.fixedPointLon, (float) rm.fixedPointLat);
	       		    	mpi.closestNode_nodeID = rm.toNode;
	       		    	mpi.closestNode_edgeID = rm.startEdge;
	       		    }
	       		}
	       		
			}
			
			
	       	//Start playing the "route calculation" sound, if any
			VoiceConfig vc = sbNaviApplication.voiceConfigs.activeConfig;
			
			if (vc != null) {
				
				 if (sbNaviApplication.featureLimits.soundGuidanceEnable() == true) {
					String soundPath = vc.pathForSound(VoiceConfig.SoundConfigSound.SoundConfigSoundRouteCalculation);
					AudioPlayer.playSound(soundPath);
					Log.e("Route",String.format("soundPath: %s", soundPath));				 
				 }
			}
			
			//Let's pre-calculate the mapMTPoint for all the waypoints
	        stMapPoint stP = new stMapPoint();
	       	// calcMiddlePoint further down reads mapMTPos, so this conversion must run first. One
	       	// stMapPoint is reused for every waypoint.
	       	for (MapIcon mpi : sbNaviApplication.wayPoints) {
				JNIBridge.wgs2mt(mpi.mapPos.toStMapPoint(), stP);
				mpi.mapMTPos.fromStMapPoint(stP);
				Log.e("Route",String.format("Pin: (%f, %f) [%f, %f]", mpi.mapPos.X, mpi.mapPos.Y, mpi.mapMTPos.X, mpi.mapMTPos.Y));
	       	}
	       	
			//We use the closest node ID and closest edge ID as waypoint's position

			result.numOfUnreachableDestinations = 0;
	       	int toNodeID = -1;
			Boolean directedSearch = false;
			int fromNodeID = -1;
			MapIcon waypointFrom = null;
			MapIcon waypointTo = null;
			int count = sbNaviApplication.wayPoints.size();

			
			// With fewer than two waypoints nothing is routed, and success is still reported.
			for (int p=0; p<count-1; p++) {
				
				waypointFrom = sbNaviApplication.wayPoints.get(p);
				waypointTo = sbNaviApplication.wayPoints.get(p+1);

				// In single-route mode only the pair whose target matches rrp.toNodeID is routed.
				// Skipped pairs are not counted as unreachable.
				if (rrp.toNodeID >= 0) {
					//Route single route
					if (waypointTo.closestNode_nodeID != rrp.toNodeID) {
						//Before the first waypoint there may be dummy waypoints that we must skip
						continue;
					}
				}
				
				
				if (p == 0) {
					waypointFrom.routeSegment.empty();
				}
				
				Boolean splitRoute = false;
	            
	            ArrayList<Integer> directedEdgeNodes = null;
	            int firstDirectedEdgeIndex = -1;
	            int originalToNodeID = -1;
	            
				// Reaching here with a target node means the road match succeeded, so
				// newCurrentLocationWaypoint is set.
				if ((rrp.toNodeID >= 0) && (waypointTo.closestNode_nodeID == rrp.toNodeID)) {

					//Pin in the route is a finish point.
					//Route from current location to finish as single route

					fromNodeID = newCurrentLocationWaypoint.closestNode_nodeID;
					waypointFrom = newCurrentLocationWaypoint;
					toNodeID = waypointTo.closestNode_nodeID;
					
					
					//If the finish is farther than 50 km, the tail of the existing route segment
					//is reused from the point that is close enough to the current location
					
					double distance = SbGeometry.mapDistance(newCurrentLocationWaypoint.closestNode_point, waypointTo.closestNode_point);
					if (distance > 50000) {
						//fall back to SB4R route, from the nearest junction to the current position
						splitRoute = true;
					}
				} else {
					fromNodeID = waypointFrom.closestNode_nodeID;
					toNodeID = waypointTo.closestNode_nodeID;
				}
				
				if (splitRoute == true) {
					
		            //Find the first edge to the "from" node of the "to" waypoint
		            //Add the last portion of the corresponding SB4R route, from the found edge to the destination
		            
		            int idx;
		            RouteSegment r = waypointTo.routeSegment;
		            
		            //Start from the end to find the first edge that is closer to the first point than 50Km
		            stMapPoint fromPoint = waypointFrom.closestNode_point.toStMapPoint();
		            
		            firstDirectedEdgeIndex = -1;
		            
		            // Scanning from the end stops at the highest-index edge whose first point lies
		            // within 50000 of the start. Edges without points are skipped, and -1 means no
		            // edge qualified.
		            for (idx = r.count()-1; idx>=0 && firstDirectedEdgeIndex < 0; idx--) {
	            	
		            	RouteEdge re = r.itemAt(idx);
		            	if (re.points.count() <= 0)
		            		continue;
	            	
		            	JMapPoint mp = re.points.itemAt(0);
		            	
		            	double distance = SbGeometry.mapDistance(fromPoint, mp.point);
		            	if (distance < 50000) {
	            			//Not too far!
		            		firstDirectedEdgeIndex = idx;
		            	}
		            }

	            	if (firstDirectedEdgeIndex >= 0) {
	            		
	            		// The list holds the first reused edge's from-node, then every edge's
	            		// to-node. With 6 edges and the match at index 3 it holds 4 nodes:
	            		// e3.from, e3.to, e4.to, e5.to.
	            		directedEdgeNodes = new ArrayList<Integer>(r.count() - firstDirectedEdgeIndex + 1);
	            		for (idx = firstDirectedEdgeIndex; idx < r.count(); idx++) {
	            			RouteEdge re = r.itemAt(idx);
	            			if (idx == firstDirectedEdgeIndex) {
	            				directedEdgeNodes.add(re.fromNodeID);
	            			}
	            			directedEdgeNodes.add(re.toNodeID);
	            		}
	            		
	            		if (directedEdgeNodes.size() > 0) {
	            			originalToNodeID = toNodeID;
	            			// Dijkstra now targets the start of the reused tail; originalToNodeID
	            			// keeps the real destination so it can be restored after routing.
	            			toNodeID = directedEdgeNodes.get(0);
	            		}
	            	}
				}

            	
            	// The split-route scan above reads this segment's edges, so it must be emptied
            	// only after that scan; emptying it earlier would lose the tail being reused.
            	waypointTo.routeSegment.empty();

				if (rrp.toNodeID >= 0) {
					if (waypointTo.closestNode_nodeID == rrp.toNodeID) {
						fromNodeID = newCurrentLocationWaypoint.closestNode_nodeID;
						waypointFrom = newCurrentLocationWaypoint;
					}
				}
				
				
				
				waypointTo.routeSegment.setFromNodeID(fromNodeID);
				waypointTo.routeSegment.setToNodeID(toNodeID);

				// A null path leaves destinationWasFound false, so this pair is counted as
				// unreachable below.
				int[] nodes = JNIBridge.routeDijkstra(fromNodeID, toNodeID, UserSettings.getDijkstraSearchMode().ToInt(), UserSettings.getDijkstraDirectedTurnsPenaltyMode().ToInt());
				
				if (p == 0) {
					//First waypoint: the current location is always "existing"
					waypointFrom.routeSegment.setDestinationWasFound(true);
				}
				
				waypointTo.routeSegment.setDestinationWasFound(false);
				
				
				if (nodes != null) {

					waypointTo.routeSegment.setDestinationWasFound(true);
					
	    	        int i = 0;
	    	        int next = -1;
	    	        // Consecutive duplicate nodes add no edge. After the loop, next holds the last
	    	        // node, or -1 if the path has fewer than two nodes.
	    	        for (i = 0; i < nodes.length-1; i++) {
	    	        	
	    	        	next = nodes[i+1];
	    	        	
	    	        	int cur = nodes[i];
	    	        	
	    	        	if (cur != next) {
	    	        		waypointTo.routeSegment.addEdgeForNodes(cur, next);
	    	        	}
	    	        	
	    	        }
	    	        // The tail is appended only when the computed path ends at the tail's first
	    	        // node, but the real destination is restored either way.
	    	        if (firstDirectedEdgeIndex >= 0 && directedEdgeNodes.size() > 0) {
	    	        	
	    	        	//Append the reused tail only if the computed route ends where it starts
	    	        	if (directedEdgeNodes.get(0) == next) {
		    	        	for (int iDir = 0; iDir < directedEdgeNodes.size()-1; iDir++) {
		    	        		waypointTo.routeSegment.addEdgeForNodes(directedEdgeNodes.get(iDir), directedEdgeNodes.get(iDir+1));
		    	        	}
	    	        	}
	    	        	
	    	        	toNodeID = originalToNodeID;
                    	waypointTo.routeSegment.setToNodeID(toNodeID);
	    	            
	    	        }
                     
                 if (waypointTo.routeSegment.count() > 0) {
                 RouteEdge tmpEdge0 = waypointTo.routeSegment.get(0);
                 RouteEdge tmpEdgeN = waypointTo.routeSegment.get(waypointTo.routeSegment.count() - 1);
                     
                 //If the first node of the route is the same to which the current location is snapped, there's no need to prepend anything
                 if (waypointFrom.closestNode_edgeID != tmpEdge0.getEdgeID() && waypointFrom.closestNode_edgeID != tmpEdge0.firstMergedEdgeID && waypointFrom.closestNode_edgeID != tmpEdge0.lastMergedEdgeID) {
                 	RouteEdge tmpFirstEdge = new RouteEdge(waypointTo.routeSegment, waypointFrom.closestNode_edgeID, fromNodeID, true);
                 	waypointTo.routeSegment.add(0, tmpFirstEdge);
                 	// The prepended edge's distance is added to the segment total.
                 	waypointTo.routeSegment.totalDistance += tmpFirstEdge.totalDistance;
                 }
                 
                 //If the last node of the route is the same to which the current location is snapped, there's no need to append anything
                 if (waypointTo.closestNode_edgeID != tmpEdgeN.getEdgeID() && waypointTo.closestNode_edgeID != tmpEdgeN.firstMergedEdgeID && waypointTo.closestNode_edgeID != tmpEdgeN.lastMergedEdgeID) {
                 	RouteEdge tmpLastEdge = new RouteEdge(waypointTo.routeSegment, waypointTo.closestNode_edgeID, toNodeID, false);
                 	waypointTo.routeSegment.add(tmpLastEdge);
                 	waypointTo.routeSegment.totalDistance +=tmpLastEdge.totalDistance;
                 }
                 
                 
                 // The first and last edges are read again because the inserts above may have
                 // replaced the ends held in tmpEdge0 and tmpEdgeN.
                 RouteEdge tmpEdge1 = waypointTo.routeSegment.get(0);
                 RouteEdge tmpEdge2 = waypointTo.routeSegment.get(waypointTo.routeSegment.count() - 1);
                 
                 // This flag is set before calcMiddlePoint runs on the last edge.
                 tmpEdge2.middlePointToEnd = true;
                 tmpEdge1.calcMiddlePoint(waypointFrom.mapPos.toStMapPoint(), waypointFrom.mapMTPos.toStMapPoint());
                 tmpEdge2.calcMiddlePoint(waypointTo.mapPos.toStMapPoint(), waypointTo.mapMTPos.toStMapPoint());
                 
                 waypointTo.routeSegment.doPrecalculations(p);
                 
                 if (tmpEdge1.hasMiddlePoint) {
                 	JMapPoint mapPoint = tmpEdge1.points.itemAt(tmpEdge1.middlePointIndex);
                 	// A middle point closer than 100 to the edge end gets the shortest
                 	// announcement distance.
                 	if (mapPoint.distanceToEnd < 100) {
                 		mapPoint.announcementDistance = JMapPoint.AssistanceAnnouncementDistance.AssistanceAnnouncementDistanceLessThan100m;
                 	}
                 }

                 //Route reconstructed!
                 }
	    	        
	            }
		        
			    if (waypointTo.routeSegment.getDestinationWasFound() == false) {
			    	result.numOfUnreachableDestinations++;
			    }
			    

			}
			
			result.success = true;

		} catch (Exception e) {
			// An exception is swallowed, so success stays false while waypoints may already be
			// partly updated.
			e.printStackTrace();
		}

		return result;
	}
	
    @Override
    protected void onPostExecute(RouteRequestResult result) {
    	super.onPostExecute(result);
    	
    	// This is called from the UI Thread after doInBackground has finished
		int count = sbNaviApplication.wayPoints.size();
	    // Navigation is started only from the idle or restart-pending state; otherwise only the
	    // delegate is notified.
	    if (sbNaviApplication.navAssistant.getState() == NavAssistant.NavAssistantState.NavAssistantStateIdle || sbNaviApplication.navAssistant.getState() == NavAssistant.NavAssistantState.NavAssistantStateRestartPending) {
			
			//Navigation is not yet running. Let's start it!

	    	MapIcon fromWaypoint;
	    	MapIcon toWaypoint;
			
			if (count > 0) {
				fromWaypoint = sbNaviApplication.wayPoints.get(0);
				// The first waypoint never carries SB4R data; later segments take this job's flag.
				fromWaypoint.routeSegment.hasSb4RData = false;
			}
			
			for (int p=1; p<count; p++) {
				
				toWaypoint = sbNaviApplication.wayPoints.get(p);
	            if (toWaypoint.routeSegment != null) {
	            	toWaypoint.routeSegment.hasSb4RData = hasSb4RData;
	            }
			}
			
			if (count > 1) {
			fromWaypoint = sbNaviApplication.wayPoints.get(0);
			toWaypoint = sbNaviApplication.wayPoints.get(1);
            
			sbNaviApplication.navAssistant.route = toWaypoint.routeSegment;
			
			// Navigation runs when it starts at the current location or is a single route;
			// otherwise it starts paused.
			if (fromWaypoint.isCurrentLocation || result.toNodeID >= 0) {
				sbNaviApplication.navAssistant.setState(NavAssistant.NavAssistantState.NavAssistantStateRunning);
			} else {
				sbNaviApplication.navAssistant.setState(NavAssistant.NavAssistantState.NavAssistantStatePaused);
			}
			}
		}

		if (mDelegate != null) {
			mDelegate.onRouteRequestFinished(result);
		}
    }
	@Override
	protected void onProgressUpdate(RouteRequestProgress... values) {    
		super.onProgressUpdate(values);

		if (mDelegate != null) {
			// The delegate receives null when no progress value was published.
			mDelegate.onRouteRequestProgress((values.length>0) ? values[0] : null);
		}
	}
}
