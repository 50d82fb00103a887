/*
 * Feeds NMEA sentences to NmeaParser one at a time and checks what it makes of an epoch. GGA, GSA
 * and GSV sentences only gather data, while the RMC sentence notifies listeners once and yields a
 * Location with speed, bearing, altitude, time and satellite counts in its extras. Further tests
 * check that a bad checksum is refused and that a void fix gives no location. They also check that
 * south and west turn negative, and that combined GN GSA sentences add up per system.
 */
package net.evledex.nmea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NmeaParserTest {

	/**
	 * The NMEA checksum is the XOR of every character between $ and *, written as two upper-case
	 * hex digits. This helper lets test sentences be written without working the checksum out by
	 * hand.
	 */
	private static String withChecksum(String body) {
		int sum = 0;
		for (char c : body.toCharArray())
			sum ^= c;
		return String.format("$%s*%02X", body, sum);
	}

	@Test
	public void oneEpochGivesPositionFixAndSatellites() {
		NmeaParser parser = new NmeaParser();
		final int[] updates = {0};
		parser.addListener(p -> updates[0]++);

		assertTrue(parser.parseSentence("$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47"));
		assertTrue(parser.parseSentence(withChecksum("GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1")));
		assertTrue(parser.parseSentence(withChecksum("GPGSV,2,1,05,04,40,083,46,05,17,308,41,09,07,344,,12,77,048,42")));
		assertTrue(parser.parseSentence(withChecksum("GPGSV,2,2,05,24,12,190,38")));
		assertTrue(parser.parseSentence(withChecksum("GLGSV,1,1,01,70,30,120,35")));
		// Before any RMC the listener has not fired and there is no location, because the other
		// sentences only feed state.
		assertEquals(0, updates[0]);
		assertNull(parser.getLocation());

		assertTrue(parser.parseSentence("$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A"));
		assertEquals(1, updates[0]);

		Location location = parser.getLocation();
		// Latitude comes as ddmm.mmm and becomes degrees plus minutes / 60, so 4807.038 gives 48 +
		// 7.038 / 60.
		assertEquals(48 + 7.038 / 60, location.getLatitude(), 1e-9);
		assertEquals(11 + 31.0 / 60, location.getLongitude(), 1e-9);
		// The sentence gives speed in knots and Location holds metres per second: 22.4 kn ×
		// 0.514444 ≈ 11.52 m/s.
		assertEquals(22.4 * 0.514444, location.getSpeed(), 1e-3);
		assertEquals(84.4, location.getBearing(), 1e-3);
		assertEquals(545.4, location.getAltitude(), 1e-9);
		assertEquals(764426119000L, location.getTime());

		Bundle extras = location.getExtras();
		assertTrue(extras.getBoolean("isGNSS"));
		assertEquals("Fix3D", extras.getString("fixModename"));
		assertEquals(2.5, extras.getDouble("PDOP"), 1e-9);
		assertEquals(8, extras.getInt("satellites"));
		// The GSA lists five GPS ids (04, 05, 09, 12, 24), the two GPGSV sentences report five
		// visible GPS satellites, and the GLGSV reports one GLONASS satellite.
		assertEquals(5, extras.getInt("countFixGPS"));
		assertEquals(5, extras.getInt("countVisibleGPS"));
		assertEquals(1, extras.getInt("countVisibleGLONASS"));

		GnssStatus status = parser.getGnssStatus();
		assertEquals(Arrays.asList(4, 5, 9, 12, 24), status.getTrackedSatellites());
		ArrayList<GnssSatellite> satellites = status.getSatellitesListSorted();
		// The sorted list holds the five GPS satellites, then the GLONASS one at index 5. Index 2
		// is id 09, whose SNR field is empty, so its SNR is NaN while its azimuth of 344 still
		// parses.
		assertEquals(6, satellites.size());
		assertEquals(GnssSatellite.SatelliteSystem.GLONASS, satellites.get(5).getSystem());
		GnssSatellite untracked = satellites.get(2);
		assertEquals(9, untracked.getRpn());
		assertTrue(Float.isNaN(untracked.getSnr()));
		assertEquals(344f, untracked.getAzimuth(), 0f);
	}

	@Test
	public void badChecksumAndVoidFixAreNotTaken() {
		NmeaParser parser = new NmeaParser();
		// This is the good RMC with its last checksum digit changed, so parseSentence returns
		// false.
		assertFalse(parser.parseSentence("$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6B"));
		// A V (void) status still counts as a parsed sentence but sets no location.
		assertTrue(parser.parseSentence(withChecksum("GPRMC,123519,V,4807.038,N,01131.000,W,,,230394,,")));
		assertNull(parser.getLocation());
		// S and W make both coordinates negative.
		assertTrue(parser.parseSentence(withChecksum("GNRMC,000001,A,3358.000,S,15112.000,W,0.0,,010125,,")));
		assertEquals(-(33 + 58.0 / 60), parser.getLocation().getLatitude(), 1e-9);
		assertEquals(-(151 + 12.0 / 60), parser.getLocation().getLongitude(), 1e-9);
	}

	@Test
	public void combinedGsaSentencesOfOneEpochAddUpAndALostFixClearsThem() {
		NmeaParser parser = new NmeaParser();
		// one GN sentence per system, without the system id of NMEA 4.10
		assertTrue(parser.parseSentence(withChecksum("GNGSA,A,3,04,05,09,,,,,,,,,,2.5,1.3,2.1")));
		// Neither sentence names its system, yet the counts of 3 GPS and 2 GLONASS show that the
		// parser sorts ids 04–09 and 70–71 into their systems.
		assertTrue(parser.parseSentence(withChecksum("GNGSA,A,3,70,71,,,,,,,,,,,2.5,1.3,2.1")));
		assertTrue(parser.parseSentence("$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A"));
		Bundle extras = parser.getLocation().getExtras();
		assertEquals(3, extras.getInt("countFixGPS"));
		assertEquals(2, extras.getInt("countFixGLONASS"));

		// Fix mode 1 with no ids empties the tracked list.
		assertTrue(parser.parseSentence(withChecksum("GNGSA,A,1,,,,,,,,,,,,,,,")));
		assertTrue(parser.getGnssStatus().getTrackedSatellites().isEmpty());
	}
}
