/*
 * Keeps running speed and altitude statistics and reports each update to the registered listeners.
 * feed() copies the given location, converts its speed from m/s to km/h and feeds speed and
 * altitude into the value processors of gsp. It then advances the four running counters and
 * notifies every listener, first with statisticsProcessorUpdated and then with a speed limit of 0.
 * In demo mode a Handler loop calls onTick about once a second with a random location. The reset
 * methods clear one statistic each and restart its counter and start date.
 */
package net.evledex.ultinavi.dashboard;

import android.location.Location;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import net.evledex.ultinavi.statistics.GpsStatisticsProcessor;
import net.evledex.ultinavi.statistics.ValueStatisticsProcessor;

public class StatisticsProcessor {

    //Public interface

    public double travelTime;
    public double timeToDestination;
    public Date currentTime;

    public boolean demoMode() {
        return mDemoMode;
    }

    /**
     * Turning demo mode on schedules the first tick 100 ms later. Turning it off stops the loop at
     * its next tick, because onTick then returns without scheduling another.
     */
    public void setDemoMode(boolean value) {
        mDemoMode = value;
        if(mDemoMode) {
            performOnTickAfter(0.1);
        }
    }

    public ValueStatisticsProcessor speedProcessor() {
        return gsp.speedProcessor;
    }
    public ValueStatisticsProcessor altitudeProcessor() {
        return gsp.altitudeProcessor;
    }

    public Date startedTimeMeanSpeed;
    public Date startedTimeMaxSpeed;
    public Date startedTimeMeanAltitude;
    public Date startedTimeMaxAltitude;
    public Location lastGPSlocation = null;

    public ArrayList<StatisticsProcessorListener> delegates;

    /**
     * These counters grow by 1.0 on every feed() call, whatever elapsedSeconds is passed, and go
     * back to 0 on the matching reset.
     */
    public double runningTimeMeanSpeed() {
        return acceleratedSecondsMeanSpeed;
    }
    public double runningTimeMaxSpeed() {
        return acceleratedSecondsMaxSpeed;
    }
    public double runningTimeMeanAltitude() {
        return acceleratedSecondsMeanAltitude;
    }
    public double runningTimeMaxAltitude() {
        return acceleratedSecondsMaxAltitude;
    }

    /**
     * Ends with reset(), so all counters start at 0 and all start dates hold the construction
     * time. The demo limits default to 160 km/h for speed, 1000 for altitude and 360 degrees for
     * heading.
     */
    public StatisticsProcessor(int maxAverageProcessorSize, int maxHistoryProcessorSize)
    {
        delegates = new ArrayList<StatisticsProcessorListener>();	

        gsp = new GpsStatisticsProcessor(maxAverageProcessorSize, maxHistoryProcessorSize);
        gsp.speedProcessor.fifo.allowOverwrite = true;
        gsp.altitudeProcessor.fifo.allowOverwrite = true;

        randomGenerator = new Random();
        maxSimulSpeed = 160.0;
        maxSimulAltitude = 1000.0;
        maxSimulHeading = 360.0;

        reset();
    }

    public double maxSimulSpeed;
    public double maxSimulAltitude;
    public double maxSimulHeading;
    private StatisticsProcessor self = this;
    private final Handler tickHandler = new Handler();
    private Random randomGenerator;
    public GpsStatisticsProcessor gsp = null;
    private boolean mDemoMode;
    /**
     * One metre per second equals 3.6 km/h.
     */
    private final double METERSPERSECOND_TO_KMPH = 3.6;
    private double acceleratedSecondsMaxSpeed;
    private double acceleratedSecondsMeanSpeed;
    private double acceleratedSecondsMaxAltitude;
    private double acceleratedSecondsMeanAltitude;
    private boolean speedLimitActive;

    /**
     * Seconds become milliseconds for postDelayed, e.g. 0.1 becomes 100 ms.
     */
    private void performOnTickAfter(final double secondsToWait) {
        tickHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                self.onTick();
            }       
        }, (long)(secondsToWait * 1000.0f) );
    }
    
    private void onTick() {
        if( !demoMode() ) {
            return;
        }
        
        // Location speed is in m/s, so the km/h limit is divided by 3.6. With 160 this gives at
        // most 44.4 m/s, which feed() multiplies back to at most 160 km/h.
        double gpsSpeed = (randomGenerator.nextDouble() * maxSimulSpeed / METERSPERSECOND_TO_KMPH);
        double gpsAltitude = (randomGenerator.nextDouble() * maxSimulAltitude);
        double gpsHeading = (randomGenerator.nextDouble() * maxSimulHeading);
        Location l = new Location("gps");
        l.setSpeed((float)gpsSpeed);
        l.setAltitude((float)gpsAltitude);
        l.setBearing((float)gpsHeading);

        Date locTime = new Date();
        l.setTime(locTime.getTime());
        
        // Passes -1 for travel time and time to destination.
        feed(l, locTime, -1.0, -1.0, 1.0);

        double nextEventSeconds = 1.0;
        // About one tick in four flips the simulated limit. When the limit comes on it is a whole
        // number from 0 to 11, and when it goes off it is 0. Listeners get this after the 0 that
        // feed() has already sent.
        if( randomGenerator.nextDouble() > 0.75 ) {
            speedLimitActive = !speedLimitActive;
            float speedLimit = speedLimitActive ? (float)randomGenerator.nextInt(12) : (float)0.0;
            
            for(StatisticsProcessorListener delegate : delegates) {
                delegate.statisticsProcessorChangedSpeedLimit(this, speedLimit);
            }
        }
        
        performOnTickAfter(nextEventSeconds);
    }

    /**
     * Copies the location with Location's copy constructor, so later changes the caller makes to
     * its object do not reach lastGPSlocation.
     */
    private Location locationDeepCopy (Location location) {
        if(location != null)
            return new Location(location);
        else
            return null;
    }

    public void feed(Location location, Date aCurrentTime, double aTravelTime, double aTimeToDestination, double elapsedSeconds) {
        lastGPSlocation = null;
        lastGPSlocation = locationDeepCopy(location);
        
        currentTime = aCurrentTime;
        travelTime = aTravelTime;
        timeToDestination = aTimeToDestination;
        
		// With a null location no sample is fed, but the counters still advance and the listeners
		// are still notified.
		if( lastGPSlocation != null ) {
			gsp.speedProcessor.feed((float) ((double)lastGPSlocation.getSpeed() * METERSPERSECOND_TO_KMPH));
			gsp.altitudeProcessor.feed((float)lastGPSlocation.getAltitude());
		}

		acceleratedSecondsMaxSpeed += 1.0;
		acceleratedSecondsMeanSpeed += 1.0;
		acceleratedSecondsMaxAltitude += 1.0;
		acceleratedSecondsMeanAltitude += 1.0;
        
        // Both loops go over the same list reference, so every listener hears about the update
        // before any of them receives the speed-limit call.
        final ArrayList<StatisticsProcessorListener> ldelegates = delegates;
        for(StatisticsProcessorListener delegate : ldelegates) {
            delegate.statisticsProcessorUpdated(this);
        }
        for(StatisticsProcessorListener delegate : ldelegates) {
            delegate.statisticsProcessorChangedSpeedLimit(this, (float)0.0);
        }
    }

    /**
     * Clears all six statistics, speed first and then altitude, through the individual reset
     * methods.
     */
    public void reset() {
        this.resetAverageSpeed();
        this.resetMaximumSpeed();
        this.resetHistorySpeed();
        this.resetAverageAltitude();
        this.resetMaximumAltitude();
        this.resetHistoryAltitude();
    }

    public void resetAverageSpeed() {
        gsp.speedProcessor.resetAverage();
        acceleratedSecondsMeanSpeed = 0.0;
        startedTimeMeanSpeed = new Date();
    }

    public void resetMaximumSpeed() {
        gsp.speedProcessor.resetMax();
        acceleratedSecondsMaxSpeed = 0.0;
        startedTimeMaxSpeed = new Date();
    }

    public void resetHistorySpeed() {
        gsp.speedProcessor.resetHistory();
    }

    public void resetAverageAltitude() {
        gsp.altitudeProcessor.resetAverage();
        acceleratedSecondsMeanAltitude = 0.0;
        startedTimeMeanAltitude = new Date();
    }

    public void resetMaximumAltitude() {
        gsp.altitudeProcessor.resetMax();
        acceleratedSecondsMaxAltitude = 0.0;
        startedTimeMaxAltitude = new Date();
    }

    public void resetHistoryAltitude() {
        gsp.altitudeProcessor.resetHistory();
    }
}
