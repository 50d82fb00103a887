/*
 * Shows a paged dashboard of live trip statistics that the shared statistics processor feeds in
 * while the screen is in the foreground. onResume registers the activity as a processor delegate
 * and onPause removes it. Each statisticsProcessorUpdated call then rewrites every label, redraws
 * both charts from the processor's own history buffers and turns the speed and altitude gauge
 * needles. Horizontal swipes move between the pages and a double tap closes the activity. The
 * reset button toggles a mode in which tapping one statistic box clears only that statistic. Gauge
 * geometry is set once, when a marker view's layout callback reports that sizes are known.
 */
package net.evledex.ultinavi.dashboard;

import android.app.Activity;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.Date;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.controls.ChartView;
import net.evledex.ultinavi.controls.sbImageView;
import net.evledex.ultinavi.controls.sbImageViewListener;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

/**
 * Implements both listener interfaces itself: the statistics processor calls it back with new
 * values, and each gauge sbImageView reports its layout to it.
 */
public class DashboardActivity extends Activity implements StatisticsProcessorListener, sbImageViewListener {

	/**
	 * The anonymous touch listeners below use this to reach the activity's onTouchEvent, because
	 * inside them this names the listener.
	 */
	private DashboardActivity self = this;
	/**
	 * Stays false until onCreate has found every view and wired the gauges; updateMainScreen does
	 * nothing before then.
	 */
	private boolean mCreated = false;
	private ViewFlipper viewFlipper;
	private float lastX; // X of the last touch down, used to detect swipes
	GestureDetector gestureDetector;
	private Button buttonHistoryResetAll, buttonHistoryReset;

	/**
	 * Dial centres in the parent's coordinates, filled in once by onSbImageViewLayout.
	 */
	private float mGaugeSpeedCenterX = 0.0f;
	private float mGaugeSpeedCenterY = 0.0f;
	private float mGaugeSpeedArrowW = 0.0f;
	private float mGaugeSpeedArrowH = 0.0f;
	/**
	 * Needle angles in degrees: a zero reading points at -123 and a full-scale reading at -123 +
	 * 247 = 124. Both gauges use this sweep.
	 */
	private static final double MIN_SPEEDOMETER_ANGLE = -123;
	private static final double TOTAL_SPEEDOMETER_ANGLE = 247;
	/**
	 * Full scale of the speed gauge; readings at or above it pin the needle at 124. Example: 100
	 * gives -123 + 247 * 0.5 = 0.5 degrees.
	 */
	private final double mGaugeSpeedMaxValue = 200;
	private float mGaugeAltitudeCenterX = 0.0f;
	private float mGaugeAltitudeCenterY = 0.0f;
	private float mGaugeAltitudeArrowW = 0.0f;
	private float mGaugeAltitudeArrowH = 0.0f;
	/**
	 * Full scale of the altitude gauge, used with the same sweep as speed, so an altitude of 500
	 * also puts the needle at 0.5 degrees.
	 */
	private final double mGaugeAltitudeMaxValue = 1000;
	/**
	 * Guards onSbImageViewLayout so that the gauge geometry comes only from the first layout
	 * report of the marker view.
	 */
	private boolean hasSetLayout = false;

	/**
	 * While true, a tap on any of the six statistic boxes clears that statistic; otherwise taps on
	 * them do nothing.
	 */
	private boolean mInResetMode = false;
	private boolean inResetMode() {
		return mInResetMode;
	}
	/**
	 * Besides storing the flag, repaints the reset button and all six boxes red or back to normal,
	 * so the views must already be found; onCreate calls it only after findAllViewsById. The two
	 * plot boxes return to the plot background, not the item background.
	 */
	private void setInResetMode(boolean inReset) {
		mInResetMode = inReset;
		if(inReset) {
			buttonHistoryReset.setBackgroundResource(R.drawable.button_dashboard_reset_red);
			buttonHistoryReset.setTextColor(Color.WHITE);
			
			boxSpeed_AvgSpeed.setBackgroundResource(R.drawable.dashboard_item_background_red);
			boxSpeed_MaxSpeed.setBackgroundResource(R.drawable.dashboard_item_background_red);
			boxSpeed_AvgAltitude.setBackgroundResource(R.drawable.dashboard_item_background_red);
			boxSpeed_MaxAltitude.setBackgroundResource(R.drawable.dashboard_item_background_red);
			boxSpeed_PlotSpeed.setBackgroundResource(R.drawable.dashboard_item_background_red);
			boxSpeed_PlotAltitude.setBackgroundResource(R.drawable.dashboard_item_background_red);
		}
		else {
			buttonHistoryReset.setBackgroundResource(R.drawable.button_dashboard_reset_selector);
			buttonHistoryReset.setTextColor(Color.BLACK);
			
			boxSpeed_AvgSpeed.setBackgroundResource(R.drawable.dashboard_item_background);
			boxSpeed_MaxSpeed.setBackgroundResource(R.drawable.dashboard_item_background);
			boxSpeed_AvgAltitude.setBackgroundResource(R.drawable.dashboard_item_background);
			boxSpeed_MaxAltitude.setBackgroundResource(R.drawable.dashboard_item_background);
			boxSpeed_PlotSpeed.setBackgroundResource(R.drawable.dashboard_plot_background);
			boxSpeed_PlotAltitude.setBackgroundResource(R.drawable.dashboard_plot_background);
		}
	}
	
	private TextView labelSpeed;
	private TextView labelHeading;
	private TextView labelCoordinatesLat;
	private TextView labelCoordinatesLon;
	private TextView labelCoordinatesGPSInfo;
	private TextView labelAltitude;
	private TextView labelTravelTime;
	private TextView labelTimeToDestination;
	private TextView labelCurrentTime;

	private TextView labelSpeed_Speed;
	private TextView labelSpeed_AvgSpeed;
	private TextView labelSpeed_AvgSpeed_Timer;
	private TextView labelSpeed_MaxSpeed;
	private TextView labelSpeed_MaxSpeed_Timer;
	private TextView labelSpeed_Altitude;
	private TextView labelSpeed_AvgAltitude;
	private TextView labelSpeed_AvgAltitude_Timer;
	private TextView labelSpeed_MaxAltitude;
	private TextView labelSpeed_MaxAltitude_Timer;

	private RelativeLayout boxSpeed_AvgSpeed;
	private RelativeLayout boxSpeed_MaxSpeed;
	private RelativeLayout boxSpeed_AvgAltitude;
	private RelativeLayout boxSpeed_MaxAltitude;
	private RelativeLayout boxSpeed_PlotSpeed;
	private RelativeLayout boxSpeed_PlotAltitude;

	private ChartView chartSpeed;
	private ChartView chartAltitude;

	private sbImageView imgGaugeSpeedBackground;
	private sbImageView imgGaugeSpeedArrow;
	private TextView txtGaugeSpeed;
	private sbImageView imgGaugeAltitudeBackground;
	private sbImageView imgGaugeAltitudeArrow;
	private TextView txtGaugeAltitude;
	private sbImageView imgGaugeLastView; // Dummy view whose layout tells that the gauge dimensions are known.

	Boolean inBackground = false;

	/**
	 * Caches every view from activity_dashboard; the casts assume the view types in that layout
	 * and must change with it.
	 */
	private void findAllViewsById() {
		viewFlipper = (ViewFlipper)findViewById(R.id.view_flipper);

		labelSpeed = (TextView)findViewById(R.id.label_speed);
		labelHeading = (TextView)findViewById(R.id.label_heading);
		labelCoordinatesLat = (TextView)findViewById(R.id.label_coordinates_lat);
		labelCoordinatesLon = (TextView)findViewById(R.id.label_coordinates_lon);
		labelCoordinatesGPSInfo = (TextView)findViewById(R.id.label_coordinates_label_gps);
		labelAltitude = (TextView)findViewById(R.id.label_altitude);
		labelTravelTime = (TextView)findViewById(R.id.label_traveltime);
		labelTimeToDestination = (TextView)findViewById(R.id.label_timetd);
		labelCurrentTime = (TextView)findViewById(R.id.label_currenttime);

		labelSpeed_Speed = (TextView)findViewById(R.id.label_speed_speed);
		labelSpeed_AvgSpeed = (TextView)findViewById(R.id.label_speed_avgspeed);
		labelSpeed_AvgSpeed_Timer = (TextView)findViewById(R.id.label_speed_avgspeed_label_timer);
		labelSpeed_MaxSpeed = (TextView)findViewById(R.id.label_speed_maxspeed);
		labelSpeed_MaxSpeed_Timer = (TextView)findViewById(R.id.label_speed_maxspeed_label_timer);
		labelSpeed_Altitude = (TextView)findViewById(R.id.label_speed_altitude);
		labelSpeed_AvgAltitude = (TextView)findViewById(R.id.label_speed_avgaltitude);
		labelSpeed_AvgAltitude_Timer = (TextView)findViewById(R.id.label_speed_avgaltitude_label_timer);
		labelSpeed_MaxAltitude = (TextView)findViewById(R.id.label_speed_maxaltitude);
		labelSpeed_MaxAltitude_Timer = (TextView)findViewById(R.id.label_speed_maxaltitude_label_timer);

		buttonHistoryResetAll = (Button)findViewById(R.id.button_history_reset_all);
		buttonHistoryReset = (Button)findViewById(R.id.button_history_reset);

		boxSpeed_AvgSpeed = (RelativeLayout)findViewById(R.id.dashboard_speed_avgspeed);
		boxSpeed_MaxSpeed = (RelativeLayout)findViewById(R.id.dashboard_speed_maxspeed);
		boxSpeed_AvgAltitude = (RelativeLayout)findViewById(R.id.dashboard_speed_avgaltitude);
		boxSpeed_MaxAltitude = (RelativeLayout)findViewById(R.id.dashboard_speed_maxaltitude);
		boxSpeed_PlotSpeed = (RelativeLayout)findViewById(R.id.dashboard_speed_plot_speed);
		boxSpeed_PlotAltitude = (RelativeLayout)findViewById(R.id.dashboard_speed_plot_altitude);

		chartSpeed = (ChartView)findViewById(R.id.dashboard_speed_chartview_speed);
		chartAltitude = (ChartView)findViewById(R.id.dashboard_speed_chartview_altitude);

		imgGaugeSpeedBackground = (sbImageView)findViewById(R.id.dashboard_gauges_speed_background);
		imgGaugeSpeedArrow = (sbImageView)findViewById(R.id.dashboard_gauges_speed_arrow);
		imgGaugeAltitudeBackground = (sbImageView)findViewById(R.id.dashboard_gauges_altimeter_background);
		imgGaugeAltitudeArrow = (sbImageView)findViewById(R.id.dashboard_gauges_altimeter_arrow);
		txtGaugeSpeed = (TextView)findViewById(R.id.dashboard_gauges_speed_text);
		txtGaugeAltitude = (TextView)findViewById(R.id.dashboard_gauges_altimeter_text);
		imgGaugeLastView = (sbImageView)findViewById(R.id.dashboard_gauges_last_view);
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sbNaviApplication.restoreDpiMagnification();
        setContentView(R.layout.activity_dashboard);

        // The detector sees every event passed to onTouchEvent and turns two quick taps into
        // onDoubleTap.
        gestureDetector = new GestureDetector(this, new GestureListener());
        
        // Find all controls by id
        findAllViewsById();

        buttonHistoryResetAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				historyResetAll();
		}});
        buttonHistoryReset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				historyReset();
		}});
        // Each box forwards its touches to the activity so swipes and double taps also work over
        // it. onTouchEvent returns false, which leaves the box to handle the event itself and
        // still fire its click listener.
        boxSpeed_AvgSpeed.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return self.onTouchEvent(event);	
		}});
        // A click resets something only while reset mode is on; see resetPressed.
        boxSpeed_AvgSpeed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetPressed(boxSpeed_AvgSpeed);
		}});
        boxSpeed_MaxSpeed.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return self.onTouchEvent(event);	
		}});
        boxSpeed_MaxSpeed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetPressed(boxSpeed_MaxSpeed);
		}});
        boxSpeed_AvgAltitude.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return self.onTouchEvent(event);	
		}});
        boxSpeed_AvgAltitude.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetPressed(boxSpeed_AvgAltitude);
		}});
        boxSpeed_MaxAltitude.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return self.onTouchEvent(event);	
		}});
        boxSpeed_MaxAltitude.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetPressed(boxSpeed_MaxAltitude);
		}});
        boxSpeed_PlotSpeed.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return self.onTouchEvent(event);	
		}});
        boxSpeed_PlotSpeed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetPressed(boxSpeed_PlotSpeed);
		}});
        boxSpeed_PlotAltitude.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return self.onTouchEvent(event);	
		}});
        boxSpeed_PlotAltitude.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetPressed(boxSpeed_PlotAltitude);
		}});

        // The charts share the processors' history buffers by reference, so each redraw reads the
        // current samples.
        chartSpeed.fifo = sbNaviApplication.statisticsProcessor.gsp.speedProcessor.fifo;
        chartAltitude.fifo = sbNaviApplication.statisticsProcessor.gsp.altitudeProcessor.fifo;

        // Gauges
		imgGaugeSpeedBackground.delegate = this;
		imgGaugeSpeedArrow.delegate = this;
		imgGaugeAltitudeBackground.delegate = this;
        imgGaugeAltitudeArrow.delegate = this;
        // All five gauge views report their layout here, but only the marker view's report is
        // acted on.
        imgGaugeLastView.delegate = this;
		// Needle alignment is set to centre and bottom; onSbImageViewLayout later gives each
		// needle the dial centre as its screen position.
		imgGaugeSpeedArrow.alignHorizontally = sbImageView.HorizontalAlignment.Center;
		imgGaugeSpeedArrow.alignVertically = sbImageView.VerticalAlignment.Bottom;
		imgGaugeAltitudeArrow.alignHorizontally = sbImageView.HorizontalAlignment.Center;
		imgGaugeAltitudeArrow.alignVertically = sbImageView.VerticalAlignment.Bottom;

        // Restores the shown page and reset mode after recreation, such as on rotation; getInt
        // returns 0 when the key is absent.
        if(savedInstanceState != null) {
        	int tabNumber = savedInstanceState.getInt("TAB_NUMBER");
			viewFlipper.setDisplayedChild(tabNumber);
			setInResetMode(savedInstanceState.getBoolean("IN_RESET_MODE", false));
        }
        else {
        	setInResetMode(false);
        }

        // Asks both needles to update whenever the flipper's layout changes.
        viewFlipper.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
        	@Override
        	public void onLayoutChange(View view, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        		imgGaugeSpeedArrow.update();
        		imgGaugeAltitudeArrow.update();
        	}
        });

		// Set before the first fill so updateMainScreen does not skip it.
		mCreated = true;
		
		// Fill the screen for the first time
		updateMainScreen(sbNaviApplication.statisticsProcessor);
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read back in onCreate.
		outState.putInt("TAB_NUMBER", viewFlipper.getDisplayedChild());
		outState.putBoolean("IN_RESET_MODE", inResetMode());
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		inBackground = false;
		sbNaviApplication.activityResumed();
		// Registers for statistics callbacks only while visible; onPause removes the registration,
		// so no updates reach the views in the background.
		sbNaviApplication.statisticsProcessor.delegates.add(this);
		SbUtils.updateAlwaysOn(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		inBackground = true;
		sbNaviApplication.activityPaused();
		sbNaviApplication.statisticsProcessor.delegates.remove(this);
		// onResume passes the activity to SbUtils.updateAlwaysOn, while pausing clears the
		// keep-screen-on flag directly so the screen can sleep once this page is hidden.
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Returning true from onDown makes the detector keep tracking the gesture, which onDoubleTap
	 * needs; a double tap closes the dashboard.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
	    @Override
	    public boolean onDown(MotionEvent e) {
	        return true;
	    }
	    // event when double tap occurs
	    @Override
	    public boolean onDoubleTap(MotionEvent e) {
	        float x = e.getX();
	        float y = e.getY();
	        Log.d("Double Tap", "Tapped at: (" + x + "," + y + ")");
	        finish(); 
	        return true;
	    }
	}
	
	/**
	 * Feeds the gesture detector first, then detects swipes by comparing the x of the down and up
	 * events. Moving right (say 100 to 300) shows the next page unless page 0 is showing; moving
	 * left shows the previous page unless page 1 is showing. An up at the same x changes nothing.
	 * Each flip refreshes the screen at once instead of waiting for the next processor callback.
	 * Always returns false.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent touchevent) {
		gestureDetector.onTouchEvent(touchevent);
		boolean next = false;
		switch (touchevent.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			lastX = touchevent.getX();
			break;
		}
		case MotionEvent.ACTION_UP: {
			float currentX = touchevent.getX();

			// Handling left to right screen swap.
			if (lastX < currentX) {
				// This break leaves the whole switch, so the opposite-direction check below is
				// skipped as well.
				if (viewFlipper.getDisplayedChild() == 0)
					break;

				viewFlipper.setInAnimation(this, R.anim.pull_in_from_left);
				viewFlipper.setOutAnimation(this, R.anim.push_out_to_right);

				viewFlipper.showNext();
				updateMainScreen(sbNaviApplication.statisticsProcessor);
			}

			// Handling right to left screen swap.
			if (lastX > currentX) {
				if (viewFlipper.getDisplayedChild() == 1)
					break;

				viewFlipper.setInAnimation(this, R.anim.pull_in_from_right);
				viewFlipper.setOutAnimation(this, R.anim.push_out_to_left);

				viewFlipper.showPrevious();
				updateMainScreen(sbNaviApplication.statisticsProcessor);
			}
			break;
		}
		}
		return false;
	}
	
	/**
	 * Negative intervals are shown as "-"; others are formatted by SbUtils.timeIntervalString.
	 */
	private String timeInteval(double ti) {
		if(ti < 0) {
			return "-";
		}
		return SbUtils.timeIntervalString(ti); 
	}
	/**
	 * Bearing rounded to whole degrees, so 123.6 gives "124"; "-" when there is no fix.
	 */
	private String getHeading(Location loc) {
		if(loc != null) {
			return String.format("%.0f", loc.getBearing());
		}
		else {
			return "-";
		}
	}
	/**
	 * Latitude and longitude are formatted by SbUtils.decimalCoor2Degrees, or shown as "-" when
	 * there is no fix.
	 */
	private String getLat(Location loc) {
		if(loc != null) {
			return String.format("%s", SbUtils.decimalCoor2Degrees(loc.getLatitude()));
		}
		else {
			return "-";
		}
	}
	private String getLon(Location loc) {
		if(loc != null) {
			return String.format("%s", SbUtils.decimalCoor2Degrees(loc.getLongitude()));
		}
		else {
			return "-";
		}
	}
	/**
	 * Builds a status line from the listener's best location, such as "Location: GPS (7 sat.)
	 * [12:34:56-1.250]": provider, fix time and getLastTimeDiff to three decimals. Without a
	 * location the text stays "Location: ...". Providers other than GPS and network show their
	 * name unchanged.
	 */
	private String getGPSInfo() {
		Location lastLocation = sbNaviApplication.locationListener.getCurrentBestLocation();
		double timeSinceUpdate = sbNaviApplication.locationListener.getLastTimeDiff();
		String coords = "Location: ...";
		if(lastLocation != null) {
			Bundle b = lastLocation.getExtras();
			String prov = lastLocation.getProvider();
			if(prov.equals(LocationManager.GPS_PROVIDER)) {
				// The satellite count is shown only when the extras hold it, and the cast expects
				// an Integer there.
				prov = (b != null && b.get("satellites") != null) ? String.format("GPS (%d sat.)",(int)(Integer)b.get("satellites")) : "GPS";
			}
			else if(prov.equals(LocationManager.NETWORK_PROVIDER)) {
				prov = (b != null) ? String.format("Network (%s)",(String)b.get("networkLocationType")) : "Network";
			}
			coords = String.format("Location: %s [%s-%.3f]", 
					prov , SbUtils.dateString(new Date(lastLocation.getTime()),"HH:mm:ss"), timeSinceUpdate);
		}
		return coords;
	}
	
	/**
	 * Fills every label on both pages, redraws the charts and turns the needles from one processor
	 * snapshot. Needle angle is -123 + 247 * min(value / max, 1), so a speed of 250 pins the
	 * needle at 124. Does nothing until onCreate finishes.
	 */
	private void updateMainScreen(StatisticsProcessor sp) {
		if(mCreated) {
			labelSpeed.setText(String.format("%.0f", sp.gsp.speedProcessor.currentValue()));
			labelHeading.setText(getHeading(sp.lastGPSlocation));
			labelCoordinatesLat.setText(getLat(sp.lastGPSlocation));
			labelCoordinatesLon.setText(getLon(sp.lastGPSlocation));
			labelCoordinatesGPSInfo.setText(getGPSInfo());
			labelAltitude.setText(String.format("%.0f", sp.gsp.altitudeProcessor.currentValue()));
			labelTravelTime.setText(String.format("%s", timeInteval(sp.travelTime)));
			labelTimeToDestination.setText(String.format("%s", timeInteval(sp.timeToDestination)));
			labelCurrentTime.setText(String.format("%s",SbUtils.dateString(sp.currentTime,"HH:mm:ss")));

			labelSpeed_Speed.setText(String.format("%.0f", sp.gsp.speedProcessor.currentValue()));
			// Averages come from each processor's averageFilter output, and the timer labels show
			// the processor's running times through timeIntervalString.
			labelSpeed_AvgSpeed.setText(String.format("%.0f", sp.gsp.speedProcessor.averageFilter.output)); 
			labelSpeed_AvgSpeed_Timer.setText(SbUtils.timeIntervalString(sp.runningTimeMeanSpeed()));
			labelSpeed_MaxSpeed.setText(String.format("%.0f", sp.gsp.speedProcessor.maxValue())); 
			labelSpeed_MaxSpeed_Timer.setText(SbUtils.timeIntervalString(sp.runningTimeMaxSpeed()));
			labelSpeed_Altitude.setText(String.format("%.0f", sp.gsp.altitudeProcessor.currentValue()));
			labelSpeed_AvgAltitude.setText(String.format("%.0f", sp.gsp.altitudeProcessor.averageFilter.output)); 
			labelSpeed_AvgAltitude_Timer.setText(SbUtils.timeIntervalString(sp.runningTimeMeanAltitude()));
			labelSpeed_MaxAltitude.setText(String.format("%.0f", sp.gsp.altitudeProcessor.maxValue())); 
			labelSpeed_MaxAltitude_Timer.setText(SbUtils.timeIntervalString(sp.runningTimeMaxAltitude()));

			chartSpeed.redraw();
			chartAltitude.redraw();
			// Speedometer
			this.txtGaugeSpeed.setText(String.format("%.0f", sp.gsp.speedProcessor.currentValue()));
			this.imgGaugeSpeedArrow.screenAngle = MIN_SPEEDOMETER_ANGLE + TOTAL_SPEEDOMETER_ANGLE * Math.min(sp.gsp.speedProcessor.currentValue() / mGaugeSpeedMaxValue, 1f);
			this.imgGaugeSpeedArrow.update();
			this.txtGaugeAltitude.setText(String.format("%.0f", sp.gsp.altitudeProcessor.currentValue()));
			// Altitude uses the speed gauge's angle constants, scaled by its own full scale of
			// 1000.
			this.imgGaugeAltitudeArrow.screenAngle = MIN_SPEEDOMETER_ANGLE + TOTAL_SPEEDOMETER_ANGLE * Math.min(sp.gsp.altitudeProcessor.currentValue() / mGaugeAltitudeMaxValue, 1f);
			this.imgGaugeAltitudeArrow.update();
		}
	}
	
	/**
	 * Processor callback; it arrives only while the activity is registered, between onResume and
	 * onPause.
	 */
	@Override
	public void statisticsProcessorUpdated(StatisticsProcessor sp) {
		updateMainScreen(sp);
	}

	/**
	 * Speed-limit changes are not shown on this screen.
	 */
	@Override
	public void statisticsProcessorChangedSpeedLimit(
			StatisticsProcessor statisticsProcessor, float speedLimit) {
	}
	
	/**
	 * Clears every statistic, refreshes at once and leaves reset mode, even if it was already off.
	 */
	private void historyResetAll() {
		sbNaviApplication.statisticsProcessor.reset();
		statisticsProcessorUpdated(sbNaviApplication.statisticsProcessor);
		this.setInResetMode(false);
	}
	/**
	 * Toggles reset mode; the mode ends on the next box tap, a reset-all or another press.
	 */
	private void historyReset() {
		this.setInResetMode(!inResetMode());
	}
	/**
	 * Compares by reference to pick which statistic to clear; outside reset mode the tap is
	 * ignored. After one reset the screen refreshes and reset mode ends, so each further reset
	 * needs another press of the reset button.
	 */
	private void resetPressed(RelativeLayout box) {
		if(this.inResetMode()) { 
			if(box == boxSpeed_AvgSpeed) { 
				sbNaviApplication.statisticsProcessor.resetAverageSpeed();
			}
			else if(box == boxSpeed_MaxSpeed) { 
				sbNaviApplication.statisticsProcessor.resetMaximumSpeed();
			}
			else if(box == boxSpeed_AvgAltitude) { 
				sbNaviApplication.statisticsProcessor.resetAverageAltitude();
			}
			else if(box == boxSpeed_MaxAltitude) { 
				sbNaviApplication.statisticsProcessor.resetMaximumAltitude();
			}
			else if(box == boxSpeed_PlotSpeed) { 
				sbNaviApplication.statisticsProcessor.resetHistorySpeed();
			}
			else if(box == boxSpeed_PlotAltitude) {
				sbNaviApplication.statisticsProcessor.resetHistoryAltitude();
			}

			statisticsProcessorUpdated(sbNaviApplication.statisticsProcessor);
			this.setInResetMode(false);
		}
	}

	/**
	 * Acts once, on the first layout report from the marker view, which serves as the signal that
	 * gauge sizes are known. For each dial the centre is the background's left/top plus half its
	 * size, using integer halves, and the radius is half the smaller side. The needle height
	 * becomes 0.8 of the radius. Example: a 300x250 dial at (10,20) gives centre (160,145), radius
	 * 125 and needle height 100.
	 */
	@Override
	public void onSbImageViewLayout(sbImageView imageView, boolean changed, int left, int top, int right, int bottom) {
		if(!hasSetLayout) {
			if(imageView == imgGaugeLastView) {
				Log.i("onSbImageViewLayout", "imgGaugeLastView");
				// NOTE: left is relative to the parent only!
				hasSetLayout = true;
				mGaugeSpeedCenterX = imgGaugeSpeedBackground.getLeft() + imgGaugeSpeedBackground.getWidth()/2;
				mGaugeSpeedCenterY = imgGaugeSpeedBackground.getTop() + imgGaugeSpeedBackground.getHeight()/2;
				float speedRadius = Math.min(imgGaugeSpeedBackground.getWidth(), imgGaugeSpeedBackground.getHeight())/2.0f;
				RelativeLayout.LayoutParams rp1 = (RelativeLayout.LayoutParams) imgGaugeSpeedArrow.getLayoutParams();
				rp1.height = (int)(speedRadius*0.8);
				imgGaugeSpeedArrow.setLayoutParams(rp1);
				this.imgGaugeSpeedArrow.screenPos.X = mGaugeSpeedCenterX;
				this.imgGaugeSpeedArrow.screenPos.Y = mGaugeSpeedCenterY;
				// Each needle starts at the zero position and moves with the next statistics
				// update.
				this.imgGaugeSpeedArrow.screenAngle = MIN_SPEEDOMETER_ANGLE;
				this.imgGaugeSpeedArrow.update();

				RelativeLayout.LayoutParams rp2 = (RelativeLayout.LayoutParams) txtGaugeSpeed.getLayoutParams();
				// Centres the readout text 0.6530612244897959 radius below the dial centre; with
				// radius 125 and text height 40 that is 145 + 81.6 - 20, truncated to 206.
				rp2.topMargin = (int)((mGaugeSpeedCenterY + speedRadius*0.6530612244897959) - txtGaugeSpeed.getHeight()/2.0);
				txtGaugeSpeed.setLayoutParams(rp2);

				// Altitude
				mGaugeAltitudeCenterX = imgGaugeAltitudeBackground.getLeft() + imgGaugeAltitudeBackground.getWidth()/2;
				mGaugeAltitudeCenterY = imgGaugeAltitudeBackground.getTop() + imgGaugeAltitudeBackground.getHeight()/2;
				// Same geometry as the speed dial, taken from the altimeter background.
				float altitudeRadius = Math.min(imgGaugeAltitudeBackground.getWidth(), imgGaugeAltitudeBackground.getHeight())/2.0f;
				RelativeLayout.LayoutParams rp3 = (RelativeLayout.LayoutParams) imgGaugeAltitudeArrow.getLayoutParams();
				rp3.height = (int)(altitudeRadius*0.8);
				imgGaugeAltitudeArrow.setLayoutParams(rp3);
				this.imgGaugeAltitudeArrow.screenPos.X = mGaugeAltitudeCenterX;
				this.imgGaugeAltitudeArrow.screenPos.Y = mGaugeAltitudeCenterY;
				this.imgGaugeAltitudeArrow.screenAngle = MIN_SPEEDOMETER_ANGLE;
				this.imgGaugeAltitudeArrow.update();

				RelativeLayout.LayoutParams rp4 = (RelativeLayout.LayoutParams) txtGaugeAltitude.getLayoutParams();
				rp4.topMargin = (int)((mGaugeAltitudeCenterY + altitudeRadius*0.6530612244897959) - txtGaugeAltitude.getHeight()/2.0);
				txtGaugeAltitude.setLayoutParams(rp4);
			}
		}
	}

	/**
	 * Returns true without adding any menu items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
}
