/*
 * Tracks one measured quantity. Each feed records the current value, updates a smoothed average
 * through AlphaFilter, appends the value to a bounded FIFO history and widens the running minimum
 * and maximum. reset clears all four.
 */
package net.evledex.ultinavi.statistics;

public class ValueStatisticsProcessor {
	public FIFO								fifo;
	private int 							historyLenght;
	
	public float							allowValuesMax;
	public float							allowValuesMin;
	
	public AlphaFilter						averageFilter;
	
	private float							mCurrentValue;
	private float							mMinValue;
	private float							mMaxValue;
	
	public ValueStatisticsProcessor(int averagingWindow, int historyWindow) {
		historyLenght = historyWindow;
		averageFilter = new AlphaFilter(averagingWindow);
		fifo = new FIFO(historyLenght);

		reset();
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		averageFilter = null;
		fifo = null;
	}
	
	public void resetAverage() {
		averageFilter.reset();
	}
	
	public void resetMin() {
		mMinValue = Float.MAX_VALUE;
	}
	
	public void resetMax() {
		// The maximum restarts at 0, not at -Float.MAX_VALUE, so it only rises once a positive
		// value arrives.
		mMaxValue = 0;
	}
	
	public void resetHistory() {
		fifo.empty();
	}
	
	public void reset(){
		resetAverage();
		resetMin();
		resetMax();
		resetHistory();
	}
	
	
	/**
	 * Values below allowValuesMin, which is 0 unless set, are recorded as 0, pushed into history
	 * and counted for min/max, but kept out of the average. For example, after reset, feeding 5
	 * then -3 gives current 0, max 5, min 0 and an average of 5.
	 */
	public void feed(float value) {
		if(value < allowValuesMin) {
			mCurrentValue = 0.0F;
		} else {
			mCurrentValue = value;
		}

		if(value >= allowValuesMin) {
			averageFilter.feed(mCurrentValue);
		}
		
		// The push result is ignored: with allowOverwrite left false, a full history keeps its
		// oldest entries and drops new ones.
		fifo.push(mCurrentValue);
		
		if(mCurrentValue > mMaxValue){
			mMaxValue = mCurrentValue; 
		}
		if(mCurrentValue < mMinValue){
			mMinValue = mCurrentValue; 
		}
	}
	
	public float currentValue() {
		return mCurrentValue;
	}
	
	public float minValue() {
		return mMinValue;
	}
	
	public float maxValue() {
		return mMaxValue;
	}
}
