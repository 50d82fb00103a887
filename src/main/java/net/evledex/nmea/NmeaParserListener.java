package net.evledex.nmea;

public interface NmeaParserListener {
	/** Called after each recommended-minimum (RMC) sentence, on the thread that feeds the parser. */
	void nmeaParserStatusUpdate(NmeaParser parser);
}
