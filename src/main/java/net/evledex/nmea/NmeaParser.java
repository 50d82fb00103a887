package net.evledex.nmea;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.TimeZone;

/**
 * Parses the NMEA 0183 sentences of the USB GNSS receiver (GGA, RMC, GSA and GSV of any talker)
 * into a GnssStatus and an android Location, and notifies its listeners after each RMC sentence.
 * Sentences with a wrong checksum are dropped.
 */
public class NmeaParser {

	/** Metres of position error per unit of HDOP, for the location's accuracy. */
	private static final float UERE_METERS = 5.0f;
	private static final double KNOTS_TO_MS = 0.514444;

	private final ArrayList<NmeaParserListener> listeners = new ArrayList<NmeaParserListener>();
	private final GnssStatus status = new GnssStatus();
	private Location location = null;

	private int satellitesInUse = 0;
	private double altitude = Double.NaN;
	/** The last sentence was a GSA: a combined one that follows adds its systems to it. */
	private boolean gsaRun = false;

	public synchronized void addListener(NmeaParserListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public synchronized void removeListener(NmeaParserListener listener) {
		listeners.remove(listener);
	}

	public GnssStatus getGnssStatus() {
		return status;
	}

	/** The last position fix, or null before the first valid RMC sentence. */
	public Location getLocation() {
		return location;
	}

	/** Parses one sentence ("$GPRMC,...*hh"); returns false when it is not a valid NMEA sentence. */
	public boolean parseSentence(String sentence) {
		if (sentence == null)
			return false;
		sentence = sentence.trim();
		if (!sentence.startsWith("$") || sentence.length() < 7)
			return false;
		int star = sentence.indexOf('*');
		String body = sentence.substring(1, star < 0 ? sentence.length() : star);
		if (star >= 0) {
			int sum = 0;
			for (int i = 0; i < body.length(); i++)
				sum ^= body.charAt(i);
			try {
				if (Integer.parseInt(sentence.substring(star + 1).trim(), 16) != sum)
					return false;
			} catch (NumberFormatException e) {
				return false;
			}
		}
		String[] f = body.split(",", -1);
		if (f[0].length() < 5)
			return false;
		String talker = f[0].substring(0, 2);
		String type = f[0].substring(2);
		if (!"GSA".equals(type))
			gsaRun = false;
		switch (type) {
			case "GGA":
				parseGGA(f);
				return true;
			case "GSA":
				parseGSA(talker, f);
				gsaRun = true;
				return true;
			case "GSV":
				parseGSV(talker, f);
				return true;
			case "RMC":
				if (parseRMC(f))
					notifyListeners();
				return true;
			default:
				return false;
		}
	}

	private synchronized void notifyListeners() {
		for (NmeaParserListener listener : new ArrayList<NmeaParserListener>(listeners))
			listener.nmeaParserStatusUpdate(this);
	}

	private void parseGGA(String[] f) {
		if (f.length < 10)
			return;
		satellitesInUse = parseInt(f[7], 0);
		double hdop = parseDouble(f[8]);
		if (!Double.isNaN(hdop))
			status.hdop = hdop;
		altitude = parseDouble(f[9]);
	}

	private void parseGSA(String talker, String[] f) {
		if (f.length < 18)
			return;
		int mode = parseInt(f[2], 1);
		status.fixMode = mode == 3 ? GnssStatus.FixMode.Fix3D : (mode == 2 ? GnssStatus.FixMode.Fix2D : GnssStatus.FixMode.NoFix);
		status.pdop = parseDouble(f[15]);
		status.hdop = parseDouble(f[16]);
		status.vdop = parseDouble(f[17]);

		// NMEA 4.10 adds the system id after VDOP; without it a combined (GN) sentence is
		// told apart by the PRN ranges.
		GnssSatellite.SatelliteSystem sentenceSystem = f.length > 18 ? systemOfId(parseInt(f[18], 0)) : systemOfTalker(talker);
		ArrayList<Integer> prns = new ArrayList<Integer>();
		for (int i = 3; i <= 14; i++) {
			int prn = parseInt(f[i], 0);
			if (prn > 0)
				prns.add(prn);
		}
		if (sentenceSystem != GnssSatellite.SatelliteSystem.UNKNOWN) {
			status.tracked.put(sentenceSystem, prns);
		} else {
			// One combined sentence per system may follow another; the first of a run starts afresh.
			if (!gsaRun)
				status.tracked.clear();
			for (Integer prn : prns) {
				GnssSatellite.SatelliteSystem system = systemOfPrn(prn);
				if (!status.tracked.containsKey(system))
					status.tracked.put(system, new ArrayList<Integer>());
				status.tracked.get(system).add(prn);
			}
		}
	}

	private void parseGSV(String talker, String[] f) {
		if (f.length < 4)
			return;
		int messageNumber = parseInt(f[2], 1);
		GnssSatellite.SatelliteSystem talkerSystem = systemOfTalker(talker);
		if (messageNumber == 1) {
			// A new cycle of this talker's GSV messages replaces what it reported before.
			if (talkerSystem != GnssSatellite.SatelliteSystem.UNKNOWN) {
				status.visible.remove(talkerSystem);
			} else {
				status.visible.clear();
			}
		}
		for (int i = 4; i + 2 < f.length; i += 4) {
			int prn = parseInt(f[i], 0);
			if (prn <= 0)
				continue;
			float elevation = (float) parseDouble(f[i + 1]);
			float azimuth = (float) parseDouble(f[i + 2]);
			float snr = i + 3 < f.length ? (float) parseDouble(f[i + 3]) : Float.NaN;
			GnssSatellite.SatelliteSystem system = talkerSystem != GnssSatellite.SatelliteSystem.UNKNOWN ? talkerSystem : systemOfPrn(prn);
			if (!status.visible.containsKey(system))
				status.visible.put(system, new LinkedHashMap<Integer, GnssSatellite>());
			status.visible.get(system).put(prn, new GnssSatellite(system, prn, elevation, azimuth, snr));
		}
	}

	private boolean parseRMC(String[] f) {
		if (f.length < 10 || !"A".equals(f[2]))
			return false;
		double lat = parseCoordinate(f[3], f[4]);
		double lon = parseCoordinate(f[5], f[6]);
		if (Double.isNaN(lat) || Double.isNaN(lon))
			return false;

		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		double knots = parseDouble(f[7]);
		if (!Double.isNaN(knots))
			loc.setSpeed((float) (knots * KNOTS_TO_MS));
		double course = parseDouble(f[8]);
		if (!Double.isNaN(course))
			loc.setBearing((float) course);
		if (!Double.isNaN(altitude))
			loc.setAltitude(altitude);
		if (!Double.isNaN(status.hdop))
			loc.setAccuracy((float) status.hdop * UERE_METERS);
		loc.setTime(parseTime(f[1], f[9]));

		Bundle extras = new Bundle();
		extras.putBoolean("isGNSS", true);
		extras.putInt("satellites", satellitesInUse);
		extras.putString("fixModename", status.fixMode.name());
		extras.putDouble("PDOP", status.pdop);
		extras.putDouble("HDOP", status.hdop);
		extras.putDouble("VDOP", status.vdop);
		putCounts(extras, "GPS", GnssSatellite.SatelliteSystem.GPS);
		putCounts(extras, "GLONASS", GnssSatellite.SatelliteSystem.GLONASS);
		putCounts(extras, "GALILEO", GnssSatellite.SatelliteSystem.GALILEO);
		putCounts(extras, "SBS", GnssSatellite.SatelliteSystem.SBAS);
		loc.setExtras(extras);
		location = loc;
		return true;
	}

	private void putCounts(Bundle extras, String name, GnssSatellite.SatelliteSystem system) {
		extras.putInt("countFix" + name, status.countTracked(system));
		extras.putInt("countVisible" + name, status.countVisible(system));
	}

	static GnssSatellite.SatelliteSystem systemOfTalker(String talker) {
		switch (talker) {
			case "GP": return GnssSatellite.SatelliteSystem.GPS;
			case "GL": return GnssSatellite.SatelliteSystem.GLONASS;
			case "GA": return GnssSatellite.SatelliteSystem.GALILEO;
			case "GB":
			case "BD": return GnssSatellite.SatelliteSystem.BEIDOU;
			case "GQ": return GnssSatellite.SatelliteSystem.QZSS;
			default: return GnssSatellite.SatelliteSystem.UNKNOWN;
		}
	}

	/** The GNSS system id of NMEA 4.10 GSA sentences. */
	static GnssSatellite.SatelliteSystem systemOfId(int id) {
		switch (id) {
			case 1: return GnssSatellite.SatelliteSystem.GPS;
			case 2: return GnssSatellite.SatelliteSystem.GLONASS;
			case 3: return GnssSatellite.SatelliteSystem.GALILEO;
			case 4: return GnssSatellite.SatelliteSystem.BEIDOU;
			case 5: return GnssSatellite.SatelliteSystem.QZSS;
			default: return GnssSatellite.SatelliteSystem.UNKNOWN;
		}
	}

	/** The NMEA PRN ranges: 1-32 GPS, 33-64 SBAS, 65-96 GLONASS, 193-200 QZSS. */
	static GnssSatellite.SatelliteSystem systemOfPrn(int prn) {
		if (prn >= 1 && prn <= 32) return GnssSatellite.SatelliteSystem.GPS;
		if (prn >= 33 && prn <= 64) return GnssSatellite.SatelliteSystem.SBAS;
		if (prn >= 65 && prn <= 96) return GnssSatellite.SatelliteSystem.GLONASS;
		if (prn >= 193 && prn <= 200) return GnssSatellite.SatelliteSystem.QZSS;
		return GnssSatellite.SatelliteSystem.UNKNOWN;
	}

	/** ddmm.mmmm (or dddmm.mmmm) with its hemisphere letter, to signed decimal degrees. */
	static double parseCoordinate(String value, String hemisphere) {
		double raw = parseDouble(value);
		if (Double.isNaN(raw))
			return Double.NaN;
		int degrees = (int) (raw / 100);
		double result = degrees + (raw - degrees * 100) / 60.0;
		return ("S".equals(hemisphere) || "W".equals(hemisphere)) ? -result : result;
	}

	/** hhmmss.ss and ddmmyy (UTC, years 80-99 in the 1900s) to milliseconds since the epoch. */
	static long parseTime(String time, String date) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.clear();
		try {
			int year = Integer.parseInt(date.substring(4, 6));
			c.set(year < 80 ? 2000 + year : 1900 + year, Integer.parseInt(date.substring(2, 4)) - 1, Integer.parseInt(date.substring(0, 2)),
					Integer.parseInt(time.substring(0, 2)), Integer.parseInt(time.substring(2, 4)), Integer.parseInt(time.substring(4, 6)));
			long millis = c.getTimeInMillis();
			if (time.length() > 7)
				millis += Math.round(Double.parseDouble("0" + time.substring(6)) * 1000);
			return millis;
		} catch (RuntimeException e) {
			return System.currentTimeMillis();
		}
	}

	private static double parseDouble(String s) {
		try {
			return s.isEmpty() ? Double.NaN : Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	private static int parseInt(String s, int def) {
		try {
			return s.isEmpty() ? def : Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
