/*
 * Checks that SaxXmlParser fills an annotated Trip, with its nested stop collection, from an XML
 * file on disk. The parse helper writes the text to a temporary file, builds a parser for Trip,
 * installs a fresh Trip as the root object and requires parseFile to return true. The tests cover
 * text, integer, boolean, date, collection and attribute values, an integer default, and a false
 * result for malformed XML.
 */
package net.evledex.xmlparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SaxXmlParserTest {

	@SaxXmlObject("trip")
	public static class Trip extends SaxXmlBase {
		@SaxXmlTag("name") public String name;
		/**
		 * When the text is not an integer, count takes -1: "many" in the second test gives -1.
		 */
		@SaxXmlTag("count") @SaxXmlIntDefault(-1) public Integer count;
		/**
		 * The text "1" gives true and "0" gives false, as the two tests check.
		 */
		@SaxXmlTag("active") @SaxXmlBooleanAsInt public Boolean active;
		@SaxXmlTag("start") @SaxXmlDateFormat("yyyyMMddHHmmss") public java.util.Date start;
		/**
		 * Has no tag annotation, yet the first test expects it to be filled from the stops
		 * element.
		 */
		public Stops stops;
	}

	@SaxXmlObject("stops")
	public static class Stops extends SaxXmlCollectionBase<Stop> {
	}

	@SaxXmlObject("stop")
	public static class Stop extends SaxXmlBase {
		@SaxXmlTag("label") public String label;
		@SaxXmlTag("lat") public Double lat;
	}

	@Rule public TemporaryFolder folder = new TemporaryFolder();

	private Trip parse(String xml) throws Exception {
		File file = folder.newFile();
		Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		SaxXmlParser parser = new SaxXmlParser(Trip.class);
		Trip trip = new Trip();
		// The results are read from this instance, so it is installed as the root object before
		// parseFile runs.
		parser.root.object = trip;
		assertTrue(parser.parseFile(file));
		return trip;
	}

	@Test
	public void fieldsAndCollectionsAreFilledFromTheFile() throws Exception {
		Trip trip = parse("<?xml version=\"1.0\"?><trip><name>Coast</name><count>3</count><active>1</active>"
				+ "<start>20240131235959</start><stops kind=\"all\"><stop><label>A</label><lat>37.5</lat></stop>"
				+ "<stop><label>B</label><lat>38.25</lat></stop></stops></trip>");
		assertEquals("Coast", trip.name);
		assertEquals(Integer.valueOf(3), trip.count);
		assertTrue(trip.active);
		Calendar c = Calendar.getInstance();
		c.setTime(trip.start);
		// Only the year and the second are checked; both come from "20240131235959" read with the
		// pattern yyyyMMddHHmmss.
		assertEquals(2024, c.get(Calendar.YEAR));
		assertEquals(59, c.get(Calendar.SECOND));
		assertEquals(2, trip.stops.size());
		// The stops element's attribute kind="all" ends up in the collection's xmlAttributes map.
		assertEquals("all", trip.stops.xmlAttributes.get("kind"));
		assertEquals("B", trip.stops.get(1).label);
		assertEquals(38.25, trip.stops.get(1).lat, 1e-9);
	}

	@Test
	public void unparsableIntegerTakesItsDefaultAndBrokenXmlFails() throws Exception {
		Trip trip = parse("<trip><count>many</count><active>0</active></trip>");
		assertEquals(Integer.valueOf(-1), trip.count);
		assertFalse(trip.active);

		File broken = folder.newFile();
		// The name element is never closed, so the XML is malformed and parseFile has to return
		// false.
		Files.write(broken.toPath(), "<trip><name>x</trip>".getBytes(StandardCharsets.UTF_8));
		SaxXmlParser parser = new SaxXmlParser(Trip.class);
		assertFalse(parser.parseFile(broken));
	}
}
