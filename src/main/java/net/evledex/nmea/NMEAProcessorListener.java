package net.evledex.nmea;

public interface NMEAProcessorListener {
	void NMEAProcessorSentenceReceived(NMEAProcessor processor, String sentence);
}
