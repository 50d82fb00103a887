package net.evledex.ultinavi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.location.Location;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import net.evledex.crypto.AESCryptography;
import net.evledex.lda.LDAsource;
import net.evledex.nmea.NmeaParserListener;
import net.evledex.protocols.EvledexHttpProtocol;
import net.evledex.protocols.EvledexHttpProtocolDelegate;
import net.evledex.sb4r.models.SegmentInfo;
import net.evledex.sb4r.models.RoutingSegmentInfo;
import net.evledex.sb4r.models.TrafficAlertTile;
import net.evledex.sb4r.models.TrafficAlertTilesCollection;
import net.evledex.sb4r.models.TrafficAlertTilesListener;
import net.evledex.sb4r.mqtt.TrafficAlertsSubscriber;
import net.evledex.sb4r.mqtt.TrafficAlertsSubscriberListener;
import net.evledex.ultinavi.classes.NavAssistant;
import net.evledex.ultinavi.classes.NavAssistantListener;
import net.evledex.ultinavi.classes.RouteReplayer;
import net.evledex.ultinavi.classes.RouteReplayerDelegate;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.EvledexLocationListenerDelegate;
import net.evledex.ultinavi.classes.EvledexRoutesRecorderListener;
import net.evledex.ultinavi.classes.TimeoutControllerListener;
import net.evledex.ultinavi.dashboard.StatisticsProcessorListener;
import net.evledex.ultinavi.datamodels.MapConfig;
import net.evledex.ultinavi.datamodels.MapIcon;
import net.evledex.ultinavi.datamodels.MapIconsCollectionListener;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.social.models.ConversationListener;
import net.evledex.ultinavi.social.models.FeedListener;
import net.evledex.ultinavi.util.JNIBridge;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity 
							implements EvledexLocationListenerDelegate,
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

	// Routing
	private ProgressDialog HUD = null;
	private RouteRequestJob routeJob = null;
	private RouteRequestParams routeJobParams = null;
	private EvledexHttpProtocol evledexProtocol;
	private String evledexUserEmailAddress;
	private String evledexUserPassword;
	private Boolean hasValidEvledexCredentials;

	/**
	 * Speeds are in MB/s, counting 1048576 bytes per MB, and byte counts are totals for one pass.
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
	
	Location gpsLocation;
	Date gpsFixDate;
	Boolean gpsIsEnabled;
	
	/**
	 * This captures the fix values at callback time so the UI thread processes exactly that
	 * update.
	 */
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
			   inThreadLocationUpdate(location, fixDate, this.timeFrame, isLocationNew);
		}
	}

	@Override
	public void locationUpdate(Location location, Date fixDate, boolean isLocationNew, double timeFrame)
	{
		// Platform location updates are ignored while a USB GPS port is open or the route replayer
		// is not idle, so only one source drives the position.
		if (sbNaviApplication.mUsbPort != null)
			return;

		if (sbNaviApplication.routeReplayer.state != RouteReplayer.RouteReplayerStateTypes.RouteReplayerStateIdle)
			return;
		// timeFrame is capped at 1.5 before the update is handed to the UI thread.
		MyRunnable myRunnable = new MyRunnable(location, fixDate, isLocationNew, Math.min(timeFrame, 1.5));

		runOnUiThread(myRunnable);
}

	@Override
	public void GPSEnableChanged(Boolean enable) {
		gpsIsEnabled = enable;
		Log.i("GPSenabled",enable.toString());
	}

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
		// Subtracting 273.15 shifts Kelvin readings to the Celsius unit set below.
		ld.valueOffset = -273.15;
		ld.unitSymbol = "oC";
		ld.unitName = "Degrees Celcius";
		
		ld.refresh();
		ld.setActiveChannel(10);
		if (ld.geotiff() != null)
		{
			int w = ld.geotiff().Width;
			int h = ld.geotiff().Height;

			// The minimum starts at +1e99 and the maximum at -1e99, so the first cell replaces
			// both.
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


	void debugTests() {
		String externalStorage = System.getenv("EXTERNAL_STORAGE");
		String secondaryStorage = System.getenv("SECONDARY_STORAGE");
		String emulated_storage_target = System.getenv("EMULATED_STORAGE_TARGET");

		final String iExternalStorage = Environment.getExternalStorageDirectory().getAbsolutePath();

		// A storage root is tested only if its path is set and writable.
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
					while (totalBytesWritten < testSize) {
						// The last chunk is shortened so exactly testSize bytes are written.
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
					// The read pass reuses the 2048-byte buffer and stops at end of file.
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
				
				// For example, 128 MiB read in 2000 ms gives 64 MB/s. An elapsed time of 0 ms
				// gives Infinity through double division, not an exception.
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

	private void onEvledexDataLongPressed() {
		// A long press flips the Sb4R setting, saves it, and starts or stops the subscriber to
		// match.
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

	@Override
	public void trafficAlertsSubscriber_MqttConnectionChanged(TrafficAlertsSubscriber subscriber, boolean isMqttConnected) {
		// Listener callbacks can arrive off the UI thread, so icon updates are posted with
		// runOnUiThread.
		runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						updateEvledexDataButtonIcon();
					}
				}
		);
	}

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
				aSegmentInfo = col.Segments.get(aSegmentIndex);
				// Labels are deduplicated by LabelID, and only IDs above 0 count. HashMap order
				// decides the order in which labels are joined.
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

	private boolean hasActiveRoute() {
		// A route counts as active only when the assistant is not idle and a route object exists.
		if ((sbNaviApplication.navAssistant.getState() != NavAssistant.NavAssistantState.NavAssistantStateIdle) &&
				(sbNaviApplication.navAssistant.route != null))
			return true;
		else
			return false;
	}

	private void routeWayPointsList(int fromNodeID, int toNodeID) {

		// Routing needs a start and an end, so fewer than two waypoints stops here with a warning.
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

		
		// With no fix these 99999 values go into the request unchanged, and isGPSvalid is not set
		// here.
		double gps_lon = 99999,gps_lat = 99999,gps_bearing=99999,gps_speed=99999;
		long gps_dsec_date = 99999;
		if (gpsLocation != null) {
			routeJobParams.isGPSvalid = true;
			gps_lon= gpsLocation.getLongitude();
			gps_lat = gpsLocation.getLatitude();
			gps_bearing = gpsLocation.getBearing();
			gps_speed = gpsLocation.getSpeed();
			// Milliseconds divided by 100 gives tenths of a second since the epoch, so 1,000,000
			// ms becomes 10,000. This assumes gpsFixDate is set whenever gpsLocation is set.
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
		for (int i = 0; i < sbNaviApplication.wayPoints.size(); i++) {
			// If a waypoint represents the "My Location" marker,
			// we've got to copy the coordinates of the current GPS position
			// to the "My Location" marker before starting the routing job...
			MapIcon aWP = sbNaviApplication.wayPoints.get(i);
			// The "My Location" waypoint is moved to the fix only when the fix is valid; otherwise
			// it keeps its previous position.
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
					// A current-location waypoint in the middle of the route gets resource 0
					// instead of a green pin.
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
			// If a waypoint follows the current location, its coordinates are only fresh when GPS
			// is valid. Without that, traffic is not fetched and the route runs locally.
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
				for (int i=0; i<sbNaviApplication.wayPoints.size(); i++) {
					MapIcon waypoint = sbNaviApplication.wayPoints.get(i);
					
					t0.setLocation(waypoint.mapPos.Y,waypoint.mapPos.X);
					
					// The first waypoint seeds both corners. After that, nw keeps the smallest
					// tile indices and se the largest. t0 is reused for every waypoint.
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
				// X is padded by 2 tiles plus half the gap to the taller side, and Y by 4 tiles
				// plus the whole gap to the wider side. For example, w=1 and h=5 give t=5,
				// pad1=2+4/2=4 and pad2=4; w=6 and h=2 give pad1=2 and pad2=4+4=8.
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
		    	// DAY_OF_WEEK runs from 1 (Sunday) to 7. Subtracting 1 gives 0 to 6 with Sunday as
		    	// 0. HOUR_OF_DAY is the local hour from 0 to 23.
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
		// When the traffic request has been sent, the route job is not started here.
		if (isAsync == false) {
			routeJob.execute(routeJobParams);
		}
	}
	
	private void processSb4RRoutingTrafficData(String result) {
		JSONObject jsonObject;

		try {
			if (result != null) {
				jsonObject = new JSONObject(result);
				
			    sbNaviApplication.routingSegmentInfos.loadFromJson(jsonObject);

				ArrayList<RoutingSegmentInfo> newT = new ArrayList<RoutingSegmentInfo>(sbNaviApplication.routingSegmentInfos.values());

				JNIBridge.setRoutingTrafficData(newT);

				// The flag is set only when at least one segment was loaded, and an empty list
				// leaves it as it was.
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
}
