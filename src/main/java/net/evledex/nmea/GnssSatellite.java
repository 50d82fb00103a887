package net.evledex.nmea;

/**
 * One satellite in view, as reported by a GSV sentence.
 */
public class GnssSatellite implements Comparable<GnssSatellite> {

	public enum SatelliteSystem {
		UNKNOWN, GPS, GLONASS, GALILEO, BEIDOU, QZSS, SBAS
	}

	private final SatelliteSystem system;
	private final int prn;
	private final float elevation;
	private final float azimuth;
	private final float snr;

	public GnssSatellite(SatelliteSystem system, int prn, float elevation, float azimuth, float snr) {
		this.system = system;
		this.prn = prn;
		this.elevation = elevation;
		this.azimuth = azimuth;
		this.snr = snr;
	}

	public SatelliteSystem getSystem() {
		return system;
	}

	public int getRpn() {
		return prn;
	}

	public String getName() {
		return String.format("%s%02d", system == SatelliteSystem.UNKNOWN ? "#" : system.name().substring(0, 2), prn);
	}

	/** Signal to noise ratio in dB-Hz, NaN when the satellite is not tracked. */
	public float getSnr() {
		return snr;
	}

	public float getAzimuth() {
		return azimuth;
	}

	public float getElevation() {
		return elevation;
	}

	@Override
	public int compareTo(GnssSatellite other) {
		int bySystem = system.compareTo(other.system);
		return bySystem != 0 ? bySystem : Integer.compare(prn, other.prn);
	}
}
