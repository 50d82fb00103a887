/*
 * Draws a line chart of the values held in fifo, with labelled major ticks on the Y axis. onLayout
 * records the view size and padding. redraw then reads the buffer and finds the value range. It
 * has recalculateFactors round that range to whole tick steps, builds the ticks, maps each value
 * to pixels and invalidates the view. onDraw only paints what redraw prepared, but it can widen
 * the left padding and call redraw again when the labels do not fit.
 */
package net.evledex.ultinavi.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.statistics.FIFO;

public class ChartView extends View {
	
	/* MEMBERS */
	public FIFO fifo;
	
	private int mWidth;
	private int mHeight;
	/**
	 * Width and height inside the padding; recalculateFactors scales the value ranges to these.
	 */
	private int mDrawWidth;
	private int mDrawHeight;
	
	private int mPaddingLeft;
	private int mPaddingRight;
	private int mPaddingTop;
	private int mPaddingBottom;
	/**
	 * Axis ranges in value units; redraw resets them and recalculateFactors widens the Y range.
	 */
	private double mMinX;
	private double mMaxX;
	private double mMinY;
	private double mMaxY;
	
	private double mRangeX;
	private double mRangeY;
	
	private double mFactorX;
	private double mFactorY;
	private double mTickMajor;
	private double mTickMinor;
	
	private float fontSizeTick;
	
	private ArrayList<ChartPoint> drawPoints;
	private ArrayList<ChartTick> yTicks;
	

	/* CONSTRUCTORS */
	
	public ChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ChartView(Context context) {
		super(context);
		init();
	}

	private void init() {
		fifo = null;
		
		mWidth = 0;
		mHeight = 0;
		mDrawWidth = 0;
		mDrawHeight = 0;
		
		mPaddingLeft = 0;
		mPaddingRight = 0;
		mPaddingTop = 0;
		mPaddingBottom = 0;
		
		mMinX = 0.0;
		mMaxX = 1.0;
		mMinY = 0.0;
		mMaxY = 1.0;
		
		mRangeX = 0.0;
		mRangeY = 0.0;
		
		mFactorX = 0.0;
		mFactorY = 0.0;
		
		mTickMajor = 0.0;
		mTickMinor = 0.0;
		
		fontSizeTick = isInEditMode() ? 
				11 : 
				sbNaviApplication.resources().getDimension(R.dimen.dashboard_chart_axis_textsize);
		
		drawPoints = new ArrayList<ChartPoint>();
		yTicks = new ArrayList<ChartTick>();
	}
	
	/* OVERRIDDEN METHODS */
	
	protected void onDraw(Canvas canvas) {
		Paint paint = new Paint();

		paint.setAntiAlias(true);
		paint.setColor(0xFF333333);
		paint.setTypeface(Typeface.DEFAULT);
		paint.setTextSize(fontSizeTick);
	    
		Rect bounds = new Rect();
		float minXLabel = 10.0f;
		float yMax = 0.0f;
		for (final ChartTick tick : yTicks) {
			float x, y;
			
			switch (tick.kind) {
			
			case Major:
				paint.setStrokeWidth(3.0f);
				
				canvas.drawLine((float)tick.point.x - 5.0f, (float)tick.point.y, (float)tick.point.x + 5.0f, (float)tick.point.y, paint);
				
				if (tick.point.y > yMax) {
					yMax = (float)tick.point.y;
				}
				
				final String tickLabel = String.format("%.0f", tick.value);
				
				paint.getTextBounds(tickLabel, 0, tickLabel.length(), bounds);
				
				// Labels are right-aligned 10 pixels left of the tick and centred on it vertically
				// by half the text height; minXLabel tracks the leftmost label start.
				x = (float)tick.point.x - 10.0f - bounds.width();
				if (x < minXLabel) {
					minXLabel = x;
				}
				y = (float)tick.point.y + bounds.height()/2;
				
				canvas.drawText(tickLabel, x, y , paint);
				
				break;
				
			case Minor:
				break;
			}
		}

		// Widen the left padding when tick labels do not fit
		if (minXLabel < 10.0f && yMax > 0) {
			// Shifting by the overflow moves the leftmost label back to x 10, and redraw rebuilds
			// the ticks and points for the narrower draw width. This frame still paints the old
			// points.
			final int deltaX = (int)Math.ceil(10.0f - minXLabel);
			final int paddingLeft = getPaddingLeft() + deltaX;
			setPadding(paddingLeft, getPaddingTop(), getPaddingRight(), getPaddingBottom());
			mPaddingLeft = getPaddingLeft();
			mDrawWidth = mWidth - mPaddingLeft - mPaddingRight;
			redraw();
		}
		
		paint.setColor(0xFFCC3377);
		paint.setStrokeWidth(4.0f);
		
		// With no points the default branch draws nothing; a single point is drawn as a dot
		// because a line needs two.
		int size = drawPoints.size();
		
		switch (size) {
			
		case 1:
			paint.setStyle(Paint.Style.FILL);
			ChartPoint pt = drawPoints.get(0);
			canvas.drawCircle((float)pt.x, (float)pt.y, 4.0f, paint);
			break;
			
		default:
			paint.setStyle(Paint.Style.STROKE);
			for (int j = 0; j < size - 1; j++) {
				ChartPoint pt0 = drawPoints.get(j);
				ChartPoint pt1 = drawPoints.get(j+1);
				canvas.drawLine((float)pt0.x, (float)pt0.y, (float)pt1.x, (float)pt1.y, paint);
			}
			break;
		}
	}
	
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		// redraw uses these cached values, so it needs a prior layout; before one, the draw area
		// is zero.
		mPaddingLeft = getPaddingLeft();
		mPaddingRight = getPaddingRight();
		mPaddingTop =  getPaddingTop();
		mPaddingBottom = getPaddingBottom();
		
		mWidth = getWidth();
		mHeight = getHeight();
		
		mDrawWidth = mWidth - mPaddingLeft - mPaddingRight;
		mDrawHeight = mHeight - mPaddingTop - mPaddingBottom;
	}
	
	/* PRIVATE METHODS */
	
	private double mapValueToPixelX(final double x) {
		return mPaddingLeft + (x - mMinX) * mFactorX;
	}
	
	private double mapValueToPixelY(final double y) {
		// Screen Y grows downward, so values are measured up from the bottom padding edge.
		// Example: height 200, bottom padding 10, and a range of 0..100 over 180 pixels give 1.8
		// per unit, so 50 maps to 190 - 90 = 100.
		return (mHeight - mPaddingBottom) - (y - mMinY) * mFactorY;
	}
	
	/**
	 * Adds headroom above the data, then widens the Y range to whole major steps. Example: data
	 * 0..80 gets 20% headroom, giving 96. log10(96) is 1.98 with mantissa 9.6, so the steps are 20
	 * and 5 and the axis becomes 0..100.
	 */
	private void recalculateFactors() {
		double heightDelta = 0.0;
		
		mRangeX = mMaxX - mMinX;
		if (mRangeX != 0) {
			// A zero X range, from a buffer of one slot, leaves the factor at zero, so every point
			// sits on the left padding edge.
			mFactorX = mDrawWidth/mRangeX;
		}
		else {
			mFactorX = 0.0;
		}
		
		mRangeY = mMaxY - mMinY;
		if (mRangeY != 0) {
			heightDelta = 0.2 * mRangeY;
			mFactorY = mDrawHeight/mRangeY;
		}
		else {
			// A flat series gets a fixed headroom of 10 units. Example: all zeros give 0..10,
			// mantissa 1, steps 2 and 0.5, and an axis of 0..12.
			heightDelta = 10.0;
			mFactorY = 0.0;
		}

		mMaxY = mMaxY + heightDelta;
		mRangeY = mMaxY - mMinY;
		
		double majorStep, minorStep;
		
		// Pick tick steps from the leading digits of the Y range
		final double rangeLog = Math.log10(mRangeY);
		final double rangeExponent = Math.floor(rangeLog);
		final double rangeMantissa = Math.pow(10, rangeLog - rangeExponent);
		
		if (rangeMantissa < 2.5) {
			majorStep = 0.2;
			minorStep = 0.05;
		} 
		else if (rangeMantissa < 5.0) {
			majorStep = 0.5;
			minorStep = 0.1;
		} 
		else if (rangeMantissa < 7.5) {
			majorStep = 1.0;
			minorStep = 0.2;
		} 
		else {
			majorStep = 2.0;
			minorStep = 0.5;
		}
		majorStep *= Math.pow(10, Math.floor(rangeLog));
		minorStep *= Math.pow(10, Math.floor(rangeLog));
		
		mMinY = Math.floor(mMinY/majorStep)*majorStep;
		// The top is the next whole step above the padded maximum even when it is already a
		// multiple, so 100 becomes 120 with a step of 20.
		mMaxY = (Math.floor(mMaxY/majorStep) + 1)*majorStep;
		
		mTickMajor = majorStep;
		mTickMinor = minorStep;
		
		mRangeY = mMaxY - mMinY;
		mFactorY = mDrawHeight/mRangeY;
	}
	
	private void recalculateTicks() {
		// Major ticks start at mMinY and repeat every step up to mMaxY, all on the left edge of
		// the draw area.
		double tickMajor =  mMinY + mTickMajor;
		yTicks.clear();
		yTicks.add(new ChartTick(mMinY, mapValueToPixelX(mMinX), mapValueToPixelY(mMinY), ChartTick.Kind.Major));
		while (tickMajor <= mMaxY) {
			yTicks.add(new ChartTick(tickMajor, mapValueToPixelX(mMinX), mapValueToPixelY(tickMajor), ChartTick.Kind.Major));
			tickMajor += mTickMajor;
		}
	}	
	
	/* PUBLIC METHODS */
	
	public void redraw() {
		drawPoints.clear();
		if (fifo != null) {
			final int numOfPoints = fifo.numOfElements();
			final int maxNumOfPoints = fifo.getSize();
		
			// The minimum starts at zero and only moves down, so positive data gets a zero
			// baseline; the maximum comes from the data alone.
			mMinX = 0.0;
			mMaxX = maxNumOfPoints - 1;
			mMinY = 0.0;
			mMaxY = 0.0;
			
			// Points are right-aligned: with a capacity of 10 and 4 values, xDelta is 6 and the
			// values fill slots 6 to 9.
			final int xDelta = maxNumOfPoints - numOfPoints;
			
			for (int i = 0; i < numOfPoints; i++) {
				final double y = fifo.getElement(i);
				if (i == 0) {
					mMaxY = y;
					if (y < mMinY) {
						mMinY = y;
					}
				} 
				else {
					if (y < mMinY) {
						mMinY = y;
					}
					if (y > mMaxY) {
						mMaxY = y;
					}
				}
			}
			
			// Factors must come before ticks and points, because both are mapped with the rounded
			// range.
			recalculateFactors();
			recalculateTicks();
			
			for (int i = 0; i < numOfPoints; i++) {
				final double y = fifo.getElement(i);
				final double pX = mapValueToPixelX(i + xDelta);
				final double pY = mapValueToPixelY(y);
				final ChartPoint pt = new ChartPoint(pX, pY);
				drawPoints.add(pt);
			}
		}
		
		invalidate();
	}
}
