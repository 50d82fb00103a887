/*
 * Checks JNIBridge functions in three areas. The first is conversions between WGS84, Mercator and
 * screen coordinates after setting the surface size, zoom and pan. The second is road matching,
 * routing, road search and edge reading on a small graph written to disk as the active map. The
 * third is logger files that are written, closed, reopened and read back. The map files must be
 * written and the configs read again, with "GRT" set active, before any graph call. The logger
 * handles returned by create and open calls are passed to the later logger calls.
 */
package net.evledex.ultinavi.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.evledex.ultinavi.classes.RoadMatchResult;
import net.evledex.ultinavi.datamodels.LogEntryEvledexSuper;
import net.evledex.ultinavi.datamodels.Point2D;
import net.evledex.ultinavi.datamodels.RoadResultItem;
import net.evledex.ultinavi.datamodels.TracePos;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.datamodels.stMapPoint;

@RunWith(RobolectricTestRunner.class)
public class JNIBridgeTest {
	/**
	 * The Earth's equatorial radius in metres. At longitude 180 the Mercator x is π·R, about 20
	 * 037 508.34 m.
	 */
	private static final double R = 6378137.0;
	private static final double NONE = 99999;

	/**
	 * Gives each test its own empty directory, which is deleted afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mercatorAndScreenProjections() {
		stMapPoint mt = new stMapPoint(), back = new stMapPoint();
		// Longitude 180 on the equator must map to x = π·R and y = 0.
		JNIBridge.wgs2mt(new stMapPoint(180, 0), mt);
		assertEquals(Math.PI * R, mt.x, 1e-6);
		assertEquals(0, mt.y, 1e-9);
		JNIBridge.wgs2mt(new stMapPoint(23.7275, 37.9838), mt);
		// Converting to Mercator and back must return the same degrees to within 1e-9.
		JNIBridge.mt2wgs(mt, back);
		assertEquals(23.7275, back.x, 1e-9);
		assertEquals(37.9838, back.y, 1e-9);

		// An 800×600 surface centred on the test point at zoom 15 must project that point to the
		// surface centre, (400, 300), within one pixel.
		JNIBridge.surfaceChange(800, 600);
		JNIBridge.setZoom(15);
		JNIBridge.panToAnimated(23.7275, 37.9838, 0, 1);
		Point2D world = new Point2D(), screen = new Point2D(), lonLat = new Point2D();
		JNIBridge.computeGlobalWorldPosition(new Point2D(23.7275f, 37.9838f), world);
		JNIBridge.computeGlobalProjection(world, screen);
		assertEquals(400, screen.X, 1);
		assertEquals(300, screen.Y, 1);
		// Converting screen to map and back to screen must return the starting pixel (600, 100)
		// within one pixel.
		JNIBridge.computeMapPositionFromScreen(new Point2D(600, 100), lonLat);
		JNIBridge.computeGlobalWorldPosition(lonLat, world);
		JNIBridge.computeGlobalProjection(world, screen);
		assertEquals(600, screen.X, 1);
		assertEquals(100, screen.Y, 1);
		// From zoom 15, zoomBy(2f) is expected to return 16.
		assertEquals(16f, JNIBridge.zoomBy(2f), 1e-4);
	}

	@Test
	public void roadGraphOfTheActiveMap() throws Exception {
		// The map directory is created under the maps storage directory if it does not exist yet.
		File dir = new File(sbNaviApplication.getStorageMapsDirPath(), "GRT");
		assertTrue(dir.isDirectory() || dir.mkdirs());
		write(new File(dir, "GRT.map"), "#ID=GRT\n#COUNTRY=Greece\n#NAME=Test town\n#VERSION=1\n");
		// Node lines give an id, then longitude and latitude. Edge lines give an id and its two
		// end nodes. The flag 1 on edge 11 makes it one-way, as the routing check below relies on.
		// The S line adds a shape point to edge 13, and the P and L lines add a place of interest
		// and the region "Plaka". Node 5 has no edges.
		write(new File(dir, JNIBridge.GRAPH_FILE_NAME), String.join("\n",
				"# a small town", "N 1 23.7200 37.9800", "N 2 23.7250 37.9800", "N 3 23.7300 37.9800",
				"N 4 23.7250 37.9850", "N 5 23.7400 37.9900",
				"E 10 1 2 0 10 Ermou Street", "E 11 2 3 1 10 Ermou Street",
				"E 12 2 4 0 12 Athinas Avenue", "E 13 4 3 0 12 Mitropoleos", "S 13 23.7290 37.9840",
				"P 100 23.7260 37.9805 17 Cafe Ermou", "L 200 23.7250 37.9820 Plaka", ""));
		// The configs must be read again to pick up the new map before "GRT" can be made active.
		sbNaviApplication.mapConfigs.readAvailableConfigs();
		sbNaviApplication.mapConfigs.setActiveConfig("GRT");

		RoadMatchResult rm = new RoadMatchResult();
		// The fix at longitude 23.7225 lies between nodes 1 (23.7200) and 2 (23.7250), so it snaps
		// to edge 10 at latitude 37.98. Heading east leads to node 2. A speed of 10 comes back as
		// 36, which is 10 × 3.6.
		JNIBridge.RoadMatchProcess(37.98004f, 23.7225f, 90f, 10f, 0, false, rm);
		assertEquals(1, rm.flagFixed);
		assertEquals(10, rm.startEdge);
		assertEquals(2, rm.toNode);
		assertEquals("Ermou Street", rm.label);
		assertEquals(37.98, rm.fixedPointLat, 1e-7);
		assertEquals(90, rm.fixedHeading, 1);
		assertEquals(36, rm.currentSpeed, 1e-3);
		// Heading west on edge 11, which runs from node 2 to node 3, gives a negative edge id and
		// isReverse set to 1.
		JNIBridge.RoadMatchProcess(37.98003f, 23.7275f, 270f, 10f, 0, false, rm);
		assertEquals(-11, rm.startEdge);
		assertEquals(1, rm.isReverse);
		// A point far from every edge is left unfixed, with fixType -1.
		JNIBridge.RoadMatchProcess(37.95f, 23.75f, 0f, 0f, 0, false, rm);
		assertEquals(0, rm.flagFixed);
		assertEquals(-1, rm.fixType);

		// From node 1 to node 3 the route passes node 2. Node 5 is unreachable, so that search
		// returns null.
		assertArrayEquals(new int[] {1, 2, 3}, JNIBridge.routeDijkstra(1, 3, 0, 0));
		assertArrayEquals(new int[] {3, 4, 2, 1}, JNIBridge.routeDijkstra(3, 1, 1, 0)); // edge 11 is one-way
		assertNull(JNIBridge.routeDijkstra(1, 5, 0, 0));

		// A lower-case query finds the one road titled "Ermou Street", even though two edges carry
		// that name. Its nearest region starts with "Plaka", taken from the L line.
		RoadResultItem[] roads = JNIBridge.searchMapRoads("ermou", null, false, NONE, NONE, NONE, NONE, 99999, 1, 0);
		assertEquals(1, roads.length);
		assertEquals("Ermou Street", roads[0].title);
		assertTrue(roads[0].getNearestRegion().startsWith("Plaka"));
		assertEquals(2, JNIBridge.searchMapRoads("ERMOU", null, false, NONE, NONE, NONE, NONE, 99999, 3, 0).length);
		assertNull(JNIBridge.searchMapRoads("Nowhere", null, false, NONE, NONE, NONE, NONE, 99999, 15, 0));

		readEdgePointsResult edge = new readEdgePointsResult();
		// Edge 13 runs between nodes 4 and 3 and is asked for here as 3 to 4. It returns three
		// points: its two nodes plus the shape point from the S line.
		assertEquals(3, JNIBridge.readEdgePoints(3, 4, edge).length);
		assertEquals(13, edge.edgeID);
		assertEquals("Mitropoleos", edge.label);
	}

	@Test
	public void loggerFilesRoundTrip() throws Exception {
		String dir = tmp.getRoot().getAbsolutePath();
		evledexLoggerCreateNewFileResult created = new evledexLoggerCreateNewFileResult();
		// A null second argument creates a plain record file, whose name ends in ".slg".
		Object h = JNIBridge.evledexLoggerCreateNewFile(dir, null, created);
		assertTrue(created.recordFile.endsWith(".slg"));
		TracePos a = new TracePos(37.98, 23.72, 45000.25, 12, 90, 70, 1.5);
		// vehType and roadCondition are set by hand so that the read-back below checks they are
		// kept too.
		a.vehType = 2;
		a.roadCondition = 1;
		TracePos b = new TracePos(37.981, 23.721, 45000.26, 14, 95, 71, 2.0);
		JNIBridge.evledexLoggerRecordPoint(h, a);
		JNIBridge.evledexLoggerRecordPoint(h, b);
		JNIBridge.evledexLoggerSetLabel(h, "Morning drive");
		// Setting a label with a null handle must not throw.
		JNIBridge.evledexLoggerSetLabel(null, "ignored");
		// The file is closed before it is opened again for reading.
		JNIBridge.evledexLoggerClose(h);

		evledexLoggerOpenResult opened = new evledexLoggerOpenResult();
		Object h2 = JNIBridge.evledexLoggerOpen(created.recordFile, null, opened);
		assertNotNull(h2);
		assertEquals("Morning drive", opened.label);
		assertEquals(2, opened.numOfPoints);
		assertEquals(0, opened.hasBeenUploaded);
		// The record date must be within one minute of the current time.
		assertTrue(Math.abs(opened.getRecordDate().getTime() - System.currentTimeMillis()) < 60000);
		TracePos[] back = JNIBridge.evledexLoggerGetGPSPoints(h2, created.recordFile);
		assertEquals(2, back.length);
		for (int i = 0; i < 2; i++) {
			TracePos want = i == 0 ? a : b, got = back[i];
			// Coordinates, date and pDOP must come back exactly, since the tolerance is 0.
			assertArrayEquals(new double[] {want.lat, want.lon, want.date, want.pDOP}, new double[] {got.lat, got.lon, got.date, got.pDOP}, 0);
			assertArrayEquals(new int[] {want.speed, want.orient, want.Alt, want.vehType, want.roadCondition},
					new int[] {got.speed, got.orient, got.Alt, got.vehType, got.roadCondition});
		}

		// Reuses created, so recordFile now names this second file, which was created with the
		// "sbdcur" argument.
		Object d = JNIBridge.evledexLoggerCreateNewFile(dir, "sbdcur", created);
		JNIBridge.evledexLoggerLogPOI(d, a, 3, 4, 1);
		JNIBridge.evledexLoggerLogInfoPoint(d, b, 7, 1, 0, "edge 42");
		JNIBridge.evledexLoggerSetUploaded(d, 45001.5);
		// The data points are read by path with a null handle while d is still open. The place of
		// interest comes first and the info point second.
		LogEntryEvledexSuper[] entries = JNIBridge.evledexLoggerGetDataPoints(null, created.recordFile);
		assertEquals(2, entries.length);
		assertEquals(1, entries[0].entryType);
		assertEquals(4, entries[0].subInfo);
		assertEquals("edge 42", entries[1].text);
		assertEquals(b.lon, entries[1].lon, 0);
		// Opening the file with "sbd" reports the upload flag and date set through d.
		assertNotNull(JNIBridge.evledexLoggerOpen(created.recordFile, "sbd", opened));
		assertEquals(1, opened.hasBeenUploaded);
		assertEquals(45001.5, opened.uploadDate, 0);
		// Opening a file that does not exist returns null.
		assertNull(JNIBridge.evledexLoggerOpen(new File(dir, "missing.slg").getPath(), null, opened));
	}

	/**
	 * Writes the text as UTF-8, creating the file or replacing its contents.
	 */
	private static void write(File f, String text) throws Exception {
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
