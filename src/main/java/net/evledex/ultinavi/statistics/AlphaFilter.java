/*
 * Smooths a stream of doubles: the gain starts at 1, so the first output equals the first input.
 * It then shrinks roughly like a running mean and settles at 1-lambda, where lambda = (N-1)/(N+1)
 * for window N.
 */
package net.evledex.ultinavi.statistics;

public class AlphaFilter {
	private double windowLength;
	private double lambda;
	private double gain;
	public  double output;
	
	
	public AlphaFilter(double _windowLength) {
		windowLength = _windowLength;
		reset();
	}
	
	public void reset() {
		if(windowLength > 0) {
			lambda = (windowLength - 1.0) / (windowLength + 1.0);
		} else {
			lambda = 1.0;
		}
		gain = 1.0;
		output = 0.0;
	}
	
	public void feed(double data) {
		output = (1.0 - gain) * output + gain * data;

		// Example with N=3, lambda=0.5: gain goes 1, 0.667, 0.571 and approaches 0.5. A window of
		// 0 or less gives lambda=1 and gains 1, 1/2, 1/3, a plain running mean.
		gain = gain / (lambda + gain);
	}
}
