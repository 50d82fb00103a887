package net.evledex.ultinavi.classes;

import android.os.Handler;

/**
 * Counts down once per second and notifies the delegate once per timeout. The tick loop starts in
 * the constructor and reschedules itself until stop() is called.
 */
public class TimeoutController {

	// Number of seconds after which the controller times out unless reset.
    public int timeoutSeconds = 10;
    
    public boolean hasTimedOut = false;
    
    private int secondsRemaining = 0;
    /**
     * Bound to the constructing thread's Looper, so construct this on a thread that has one. Ticks
     * and delegate calls run on that thread.
     */
    private final Handler tickHandler = new Handler();
    
    private boolean stopped = false;
    
    public TimeoutController(int theSeconds) {
    	hasTimedOut = false;
    	timeoutSeconds = theSeconds;
    	reset();
        
    	performOnTickAfter(1.0);
    }
    
    public TimeoutControllerListener delegate = null;
    
    
    // Resets the timer. If the controller has timed out, call this method 
    // to un-trigger it.
    
    public void reset() {
    	
        // The delegate hears of a reset only if a timeout had already fired.
        if (hasTimedOut && delegate != null) {
            delegate.timeoutControllerHasBeenReset(this);
        }
        
    	hasTimedOut = false;
        secondsRemaining = timeoutSeconds;
    }

    
    // Forces a timeout.
    
    public void forceTimeout() {
        if (!hasTimedOut) {
        	hasTimedOut = true;
            secondsRemaining = 0;
            
            if (null != delegate) {
            	delegate.timeoutControllerHasTimedOut(this);
            }
        }
    }
    
    // Ends the tick loop for good and drops the delegate; call when the owner is destroyed.
    public void stop() {
        stopped = true;
        tickHandler.removeCallbacksAndMessages(null);
        delegate = null;
    }
    
    private void performOnTickAfter(double delay) {
    	if (stopped) {
    		return;
    	}
    	
    	tickHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
            	onTick();
            }
        }, (long) (delay * 1000)); // Delay is expected in milliseconds
    }

    /**
     * Called once per second; counts down and fires the timeout.
     */
    private void onTick() {
        // With timeoutSeconds 10, ten ticks count down to 0 and the eleventh fires. That puts the
        // timeout about 10 to 11 seconds after reset.
        if (secondsRemaining <= 0) {
            if (!hasTimedOut) {
            	hasTimedOut = true;
                if (null != delegate) {
                	delegate.timeoutControllerHasTimedOut(this);
                }
            }
        } else {
            secondsRemaining--;
        }
        
        performOnTickAfter(1.0);
    }
}
