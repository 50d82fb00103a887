/*
 * Places an ImageView inside a RelativeLayout so that screenPos lands on a chosen point of the
 * view, and turns it with a RotateAnimation. Callers set screenPos, screenAngle and the two
 * alignments, then call update(). update() normalises the angle, moves the view by setting its
 * layout margins, and animates from the previous angle to the new one. Each layout pass is also
 * reported to the delegate about 10 ms later through a Handler, outside the layout call itself.
 */
package net.evledex.ultinavi.controls;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Date;

import net.evledex.ultinavi.datamodels.Point2D;

public class sbImageView extends ImageView {

	public enum HorizontalAlignment {
		Left,
		Center,
		Right
	}
	public enum VerticalAlignment {
		Top,
		Middle,
		Bottom
	}

	/**
	 * These two pick which point of the view screenPos refers to; Left and Top keep the top-left
	 * corner on screenPos.
	 */
	public HorizontalAlignment alignHorizontally = HorizontalAlignment.Center;
	public VerticalAlignment alignVertically = VerticalAlignment.Middle;
	public sbImageViewListener delegate = null;

	/**
	 * Start angle of the next rotation animation; update() copies screenAngle into it after
	 * starting each animation, so consecutive animations chain.
	 */
	public double prevScreenAngle = 0.0;
	public double screenAngle = 0.0;
	public double screenAngleRad = 0.0;
	public final Point2D screenPos = new Point2D();
	
	private RotateAnimation animation;
	
	private final Handler	tickHandler = new Handler();
	private Date curTime = null;
	private Date prevTime = null;
	
	public sbImageView(Context context) {
		super(context);
	}
	public sbImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public sbImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDisplayHint(int hint) {
    	super.onDisplayHint(hint);
    }
    
    /**
     * Reads delegate once into a local so the null check and the call use the same listener even
     * if the field changes in between.
     */
    private void inThreadOnLayout(boolean changed, int l, int t, int r, int b) {
        final sbImageViewListener dlgt = delegate;
        if( dlgt != null ) { 
        	dlgt.onSbImageViewLayout(this, changed, l, t, r, b);
        }
    }
    
	/**
	 * Holds the arguments of one layout pass, so a callback run later still reports the values of
	 * that pass.
	 */
	public class MyRunnable implements Runnable {
		boolean mChanged;
		int mL;
		int mT; 
		int mR;
		int mB; 
	    public MyRunnable(boolean changed, int l, int t, int r, int b) {
	    	mChanged = changed;
	    	mL = l;
	    	mT = t;
	    	mR = r;
	    	mB = b;
	    }
	 
	    @Override
	    public void run() {
        	inThreadOnLayout(mChanged, mL, mT, mR, mB);
	    }
	}
	
    /**
     * Seconds become milliseconds for postDelayed, e.g. 0.01 becomes 10 ms; the callback runs on
     * the looper this view's Handler was created on.
     */
    private void performOnTickAfter(final double secondsToWait, boolean changed, int l, int t, int r, int b) {
    	tickHandler.postDelayed(new MyRunnable(changed, l, t, r, b) {
		    @Override
		    public void run() {
		    	inThreadOnLayout(mChanged, mL, mT, mR, mB);
		    }
    		}, (long)(secondsToWait * 1000.0f) );
	}
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    	    	
        // Delaying the delegate call lets super.onLayout and the current layout pass finish before
        // the listener reacts.
        performOnTickAfter(0.01, changed, l, t, r, b);
    }
    
    /**
     * Reads screenAngle, screenPos and the alignments, so set those first; the parent must be a
     * RelativeLayout, because the layout params are cast to that type.
     */
    public void update() {
    	double ax = 0.0;
    	double ay = 0.0;
    	
		curTime = new Date();
    	
    	// The first call has no previous time and assumes one second. Calls 200 ms apart give 0.2,
    	// which makes the animation 100 ms.
    	double deltatime = 1.0;
		if( prevTime != null ) {
			deltatime = (double)(curTime.getTime() - prevTime.getTime()) / 1000.0;
		}
		prevTime = curTime;

    	
    	// Brings the angle into the range from -π to π. Example: 270° becomes 4.712 rad, which is
    	// above π, so 2π is subtracted to give -1.571 rad. screenAngle is then written back as
    	// -90°.
    	screenAngleRad = (screenAngle * Math.PI) / 180.0;
    	while( screenAngleRad > Math.PI ) {
    		screenAngleRad -= 2.0 * Math.PI;
    	}
    	while( screenAngleRad < -Math.PI ) {
    		screenAngleRad += 2.0 * Math.PI;
    	}
    	
    	screenAngle = (screenAngleRad * 180.0) / Math.PI;
    	
		ax = (double)screenPos.X + Math.cos(screenAngleRad)*(double)this.getWidth() - Math.sin(screenAngleRad)*(double)this.getHeight();
		ay = (double)screenPos.Y + Math.cos(screenAngleRad)*(double)this.getHeight() + Math.sin(screenAngleRad)*(double)this.getWidth();

    	// Offset from the view's top-left corner to its anchor point. Example: width 40 with
    	// Center gives dx 20, so a screenPos.X of 100 yields a leftMargin of 80.
    	double dx = 0.0, dy = 0.0;
    	switch(alignHorizontally) {
    		case Center:
    			dx = this.getWidth() / 2.0;
    			break;
    		case Right:
    			dx = this.getWidth();
    			break;
    	}
    	switch(alignVertically) {
	    	case Middle:
	    		dy = this.getHeight() / 2.0;
	    		break;
	    	case Bottom:
	    		dy = this.getHeight();
	    		break;
    	}
        
    	// Margins are truncated to int when compared and stored, so fractions of a pixel are
    	// dropped.
    	double px = screenPos.X - dx;
    	double py = screenPos.Y - dy;
    	
        RelativeLayout.LayoutParams rll = (RelativeLayout.LayoutParams)this.getLayoutParams();
        // Only a moved view asks for a new layout: the dashboard calls update() from a layout
        // listener, so an unconditional request would lay the screen out again without end.
        if (rll.leftMargin != (int)px || rll.topMargin != (int)py) {
        rll.leftMargin = (int)px;
        rll.topMargin = (int)py;
        this.setLayoutParams(rll);
        }
        // Stops any animation still running, so the new one starts from prevScreenAngle and does
        // not stack on the old one.
        clearAnimation();
        
        // Pivots on the horizontal centre of the view and its bottom edge, not its middle.
        animation = new RotateAnimation((float)prevScreenAngle, (float)screenAngle, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 1.0f);
        // The turn takes half the time since the previous update, so it ends before the next one
        // usually arrives.
        animation.setDuration(	(long)((deltatime * 1000.0) / 2.0) );
        animation.setFillBefore(true);
        // Keeps the view drawn at the final angle after the animation ends, instead of snapping
        // back to zero.
        animation.setFillAfter(true);
        this.startAnimation(animation);
        
        prevScreenAngle = screenAngle;
        
        this.invalidate();
    }
}
