/*
 * Routes touches on a TextView's right-hand compound drawable to a subclass. The constructor
 * captures that drawable once, and onTouch hit-tests each press against its area, calling
 * onDrawableTouch only on a hit.
 */
package net.evledex.ultinavi.classes;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public abstract class RightDrawableOnTouchListener implements View.OnTouchListener {
    Drawable drawable;
    /**
     * Pixel tolerance added on every side of the hit area.
     */
    private int fuzz = 10;

    /**
     * @param text
     *            The TextView whose compound drawables we want to get the touch
     *            events for.
     */
    public RightDrawableOnTouchListener(TextView text) {
        super();
        Drawable[] drawables = text.getCompoundDrawables();
        // getCompoundDrawables orders left, top, right, bottom, so index 2 is the right drawable;
        // if it is null, no touch ever hits.
        if (drawables != null && drawables.length == 4)
            this.drawable = drawables[2];
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.view.View.OnTouchListener#onTouch(android.view.View,
     * android.view.MotionEvent)
     */
    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        // Only ACTION_DOWN is tested; every other action, and every event when no drawable was
        // captured, falls through to return false.
        if (event.getAction() == MotionEvent.ACTION_DOWN && drawable != null) {
            // Touch coordinates are relative to the view itself
            int x = (int) event.getX();
            int y = (int) event.getY();
            Rect bounds = drawable.getBounds();

            // With width 300, paddingRight 20 and a 40-pixel drawable, x from 230 to 290 hits, and
            // any y within the padded content height ±10 counts.
            if (x >= (v.getWidth() - v.getPaddingRight() - bounds.width() - fuzz)
                    && x <= (v.getWidth() - v.getPaddingRight()) + fuzz
                    && y >= v.getPaddingTop() - fuzz
                    && y <= (v.getHeight() - v.getPaddingBottom()) + fuzz) {

                return onDrawableTouch(event);
            }
        }
        return false;
    }
    
    /**
     * Its return value becomes onTouch's, telling the view whether the event was consumed.
     */
    public abstract boolean onDrawableTouch(final MotionEvent event);
}
