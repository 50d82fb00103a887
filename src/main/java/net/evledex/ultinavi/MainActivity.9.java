package net.evledex.ultinavi;

import android.app.Activity;
import android.location.Location;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import java.util.Date;
import net.evledex.nmea.NmeaParserListener;
import net.evledex.protocols.EvledexHttpProtocolDelegate;
import net.evledex.sb4r.models.TrafficAlertTilesListener;
import net.evledex.sb4r.mqtt.TrafficAlertsSubscriberListener;
import net.evledex.ultinavi.classes.NavAssistant;
import net.evledex.ultinavi.classes.NavAssistantListener;
import net.evledex.ultinavi.classes.RouteReplayer;
import net.evledex.ultinavi.classes.RouteReplayerDelegate;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.EvledexLocationListenerDelegate;
import net.evledex.ultinavi.classes.EvledexRecorderBase;
import net.evledex.ultinavi.classes.EvledexRoutesRecorder;
import net.evledex.ultinavi.classes.EvledexRoutesRecorderListener;
import net.evledex.ultinavi.classes.TimeoutController;
import net.evledex.ultinavi.classes.TimeoutControllerListener;
import net.evledex.ultinavi.dashboard.StatisticsProcessor;
import net.evledex.ultinavi.dashboard.StatisticsProcessorListener;
import net.evledex.ultinavi.datamodels.MapIconsCollectionListener;
import net.evledex.ultinavi.datamodels.RouteEdge;
import net.evledex.ultinavi.datamodels.TracePointsCollection;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.social.models.ConversationListener;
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
		FeedListener{

	private Button driveButtonRight;						//Drive menu (right button) containing driving right-side info
	private Button driveButtonCentral;						//Drive menu (central button) containing driving central info
	private Button driveButtonLeft;							//Drive menu (left button) containing driving left-side info
	private SeekBar sliderReplay;
	private ImageButton buttonReplay;						//Replay/pause button, visible only while a route is running
	private ImageButton buttonReplayStop;					//Stop replay button, visible only while a route is running
	OpenGLView glview=null;
	private ImageView navAssistSign;
	private String fixedRoadLabel;
	private TimeoutController inactivityTimeout;
	private TimeoutController gpsSignalTimeout;
	private Boolean traceReplaySliderDragging;
	DriveButtonLeftMode driveButtonLeftMode;
	DriveButtonCentralMode driveButtonCentralMode;
	DriveButtonRightMode driveButtonRightMode;
	
	
	/*
	 * RouteReplayer Delegate
	 */
	
	@Override
	public void routeReplayerChangedState(RouteReplayer replayer,
			RouteReplayer.RouteReplayerStateTypes newstate) {
		
		// This first switch applies only to trace recordings: it shows or hides the slider and
		// hands the trace to the native map, which is reloaded each time. The switch below applies
		// to every source type.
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
		
		
		// For route-segment replays, forced rerouting stays disabled while running or paused and
		// is re-enabled only when the replayer returns to idle.
		switch (newstate) {
		case RouteReplayerStateIdle:
			if (replayer.sourceType == RouteReplayer.RouteReplayerSourceType.RouteReplayerSourceRouteSegment)
				sbNaviApplication.navAssistant.disableForceReroute = false;
			
			glview.inSmoothScrolling = false;
			buttonReplay.setVisibility(View.INVISIBLE);
			buttonReplayStop.setVisibility(View.INVISIBLE);
			// The tag records the replay state: 1 is idle, 2 is paused and 3 is running. Idle
			// resets the icon to pause, so the next run starts with the right image.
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
			
			// An active nav assistant restarts its timing here, so the time travelled counts from
			// the start of the replay.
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
	 * While the trace slider is being dragged, the travel time is forced to 0.1 s so that each
	 * jump is handled as a short step and not as the real time between trace points. The slider
	 * itself is not moved here during a drag.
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
					// Double arithmetic keeps the ratio from truncating to 0. For example, point
					// 50 of 200 gives progress 25.
					sliderReplay.setProgress((int)(100.0 * (double)tpIndex / (double)countTp));
				}
				
			}
			break;
		}
		
	}

	
	/*
	 * Gps Signal Status Type
	 */
	
    public enum GGPSignalStatusType {
    	GGPSignalStatusInvalid,
    	GGPSignalStatusValid
    }

	/*
	 * Sliders
	 */
	
	private void sliderReplayProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only user drags seek the replayer. The setProgress calls made in code arrive with
		// fromUser false, so they do not feed back into a seek.
		if (fromUser && sbNaviApplication.routeReplayer.state != RouteReplayer.RouteReplayerStateTypes.RouteReplayerStateIdle
			&& sbNaviApplication.routeReplayer.sourceType == RouteReplayer.RouteReplayerSourceType.RouteReplayerSourceTraceRecording) {
			TracePointsCollection tpoints = sbNaviApplication.routeReplayer.getTracePoints();
			if (tpoints != null) {
				// Multiplying before dividing keeps integer precision. For example, progress 25
				// with 200 points seeks to index 50.
				sbNaviApplication.routeReplayer.setCurrentPointInEdgeIndex((int)(progress * tpoints.count() / 100));
			}
		}
	}

	
	
	/*
	 * TimeoutController
	 */
	
	@Override
	public void timeoutControllerHasTimedOut(TimeoutController controller) {
		// Controllers are matched against the two held instances. An inactivity timeout currently
		// triggers nothing.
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
		// Change of base, for example log2(8) = 3. Zero gives negative infinity and negative input
		// gives NaN.
		return (Math.log(x) / Math.log(2.0));
	}
	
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
		// Precedence: an active nav assistant wins, then an idle replayer shows live or zero
		// values, and otherwise the replayer's simulated values are shown. The central button
		// checks the replayer first instead.
		if (sbNaviApplication.navAssistant.getState() != NavAssistant.NavAssistantState.NavAssistantStateIdle) {
			switch (driveButtonLeftMode) {
			case Speed:
				// Negative speeds are shown as 0 km/h.
				driveButtonLeft.setText(String.format("%.0f km/h", Math.max(sbNaviApplication.statisticsProcessor.speedProcessor().currentValue(), 0)));
				break;
			case Altimeter:
				driveButtonLeft.setText(String.format("Alt: %.0f m", sbNaviApplication.statisticsProcessor.altitudeProcessor().currentValue()));
				break;
			case DistanceToDestination:
				double ddst = sbNaviApplication.navAssistant.getDistanceToDestination();
				// Above 999 m the display switches to km with one decimal. For example, 1500 gives
				// "1.5 km". At 999.6 it still shows "1000 m". Formatting uses the default locale,
				// so the decimal separator can vary.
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
				// With nothing navigating or replaying, both distances read zero.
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

	private void udpateDriveButtonCentral() {
		// Only these two modes set a background. Any other mode keeps the previous one.
		switch (driveButtonCentralMode) {
		case CurrentRoad:
			driveButtonCentral.setBackgroundResource(R.drawable.button_drive_large_bg_selector);
			break;
		case NextRoad:
			driveButtonCentral.setBackgroundResource(R.drawable.button_drive_large_bg_red_selector);
			break;
		}
		
		
		// A running or paused replay takes priority over realtime navigation for the road label.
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

	private void udpateDriveButtonRight() {
		
		if (sbNaviApplication.navAssistant.getState() != NavAssistant.NavAssistantState.NavAssistantStateIdle) {
			//The navAssistant is running in realtime (we have location updates)
			switch (driveButtonRightMode) {
			case ArrivalTime:
				double ttd = sbNaviApplication.navAssistant.getTimeToDestination();
				// A negative time to destination shows placeholders ("AT --" here, "TD -" below)
				// instead of a clock value.
				if (ttd >= 0) {
					// Arrival is the current time plus the remaining seconds. For example, 600 s
					// at 14:05 gives 14:15.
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
			// Idle with no navigation shows placeholders for every mode except the clock.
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
					// Trace replays take the arrival time from the replayer and not from the
					// current clock.
					driveButtonRight.setText(String.format("AT %s", SbUtils.dateString(sbNaviApplication.routeReplayer.arrivalTime, "HH:mm")));
					break;
				case CurrentTime:
					// The "current" time during a trace replay is the recorded point's own
					// timestamp. It shows "-" when there is no current point.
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
	

	
}
