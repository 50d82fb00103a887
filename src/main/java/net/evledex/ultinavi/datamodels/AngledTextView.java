/*
 * Draws its text rotated by a set angle about the centre of the view when useCustomRotation is
 * true, and falls back to normal TextView drawing otherwise. setAngle only redraws when the angle
 * actually changes.
 */
package net.evledex.ultinavi.datamodels;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class AngledTextView extends TextView {
    private float mAngle = 0.0f;
    
    public Boolean useCustomRotation = false;

    Rect lblBounds = new Rect();
    
    public AngledTextView(Context context) {
        super(context);
    }
    public AngledTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public AngledTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override protected void onDraw (Canvas canvas) {
    	
    	if( useCustomRotation ) {
	        canvas.save();
	
	        Paint tp = this.getPaint();
	        // getText() is cast to String, so with custom rotation the text must be a plain String
	        // and not styled text.
	        String lbl = (String)this.getText();
	        tp.getTextBounds(lbl, 0, lbl.length(), lblBounds);
	        
	        int w = this.getWidth();
	        int h = this.getHeight();
	        int lw = lblBounds.right - lblBounds.left;
	        int lh = lblBounds.bottom - lblBounds.top;
	        
		    // Rotates by mAngle degrees about the centre of the view. The text is then centred
		    // horizontally, with its baseline placed so that, for example, a height of 40 and a
		    // text height of 20 give a baseline at 30.
		    canvas.rotate(mAngle, w/2, h/2);
	        canvas.drawText(	(String)super.getText(), (float)(w-lw) / 2.0f,  (float)(lh+h) / 2.0f, super.getPaint());
	
	        canvas.restore();
    	}
    	else {
	        super.onDraw(canvas);
    	}
    }

    public void setAngle(float angle) {
        if (angle != mAngle) {
            mAngle = angle;
            invalidate(); //If the angle has changed, re-invoke onDraw()
        }
    }
}
