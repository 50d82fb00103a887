/*
 * Pairs two value processors with the same averaging window and history length, one for speed and
 * one for altitude. Speed explicitly sets both its processor minimum and its history minimum to 0.
 */
package net.evledex.ultinavi.statistics;

public class GpsStatisticsProcessor {
	public ValueStatisticsProcessor 		speedProcessor; 
	public ValueStatisticsProcessor 		altitudeProcessor;
	
	public GpsStatisticsProcessor(int averaginWindowDistance, int historyLength) {
		speedProcessor = new ValueStatisticsProcessor(averaginWindowDistance, historyLength);

		speedProcessor.fifo.allowValuesMin = 0.0F;
		speedProcessor.allowValuesMin = 0.0F;

		altitudeProcessor = new ValueStatisticsProcessor(averaginWindowDistance, historyLength);
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		speedProcessor = null;
		altitudeProcessor = null;
	}
}
