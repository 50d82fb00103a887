/*
 * Told when a StatisticsProcessor updates and when it changes the speed limit value.
 */
package net.evledex.ultinavi.dashboard;

public interface StatisticsProcessorListener {
	void statisticsProcessorUpdated(StatisticsProcessor processor);

	void statisticsProcessorChangedSpeedLimit(StatisticsProcessor processor, float speedLimit);
}
