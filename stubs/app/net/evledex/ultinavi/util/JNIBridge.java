package net.evledex.ultinavi.util;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;

import net.evledex.sb4r.models.RoutingSegmentInfo;
import net.evledex.sb4r.models.SegmentInfo;
import net.evledex.ultinavi.classes.RoadMatchResult;
import net.evledex.ultinavi.classes.SbGeometry;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.datamodels.GLProgramCompilationResultsCollection;
import net.evledex.ultinavi.datamodels.LogEntryEvledexSuper;
import net.evledex.ultinavi.datamodels.MapConfig;
import net.evledex.ultinavi.datamodels.MapConfigsCollection;
import net.evledex.ultinavi.datamodels.MapIconPosition;
import net.evledex.ultinavi.datamodels.MapIconsCollection;
import net.evledex.ultinavi.datamodels.Point2D;
import net.evledex.ultinavi.datamodels.RoadResultItem;
import net.evledex.ultinavi.datamodels.TracePointsCollection;
import net.evledex.ultinavi.datamodels.TracePos;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.datamodels.stMapPoint;

/**
 * STAND-IN for the native C++ map engine (libultinavi: OpenGL ES renderer, binary map files,
 * routing, road matching and GPS logger files), which cannot be had. This is plain Java:
 * <ul>
 * <li>View state (centre, zoom level, tilt, rotation, screen size) is kept, centred on the map's
 *     #DEFAULTVIEW while no real centre is given; nothing is drawn or animated (the *Animated
 *     calls set their end state at once).</li>
 * <li>Projections are real: MT ("metres") is spherical Web Mercator, R = 6378137 m, x = lon, y = lat
 *     in stMapPoint; world coordinates are MT metres; the screen has the map centre at (w/2, h/2),
 *     2^zoom * 256 px per world circumference, rotated by the map rotation about the centre
 *     (rotation r puts bearing r at the top); tilt is ignored for projection.</li>
 * <li>Road search, road matching, edge points and Dijkstra routing answer from a small text road
 *     graph, {@value #GRAPH_FILE_NAME}, in the active map's folder: the folder of
 *     {@code sbNaviApplication.mapConfigs.activeConfig} (its {@code directory}, else
 *     {@code <maps dir>/<configID>}), else the map last given to surfaceCreate/switchMap
 *     ({@code <mapsDir>/<configName>}). It is loaded lazily and reloaded when the folder or the
 *     file changes. No file means an empty graph: searches give null, routes null, edges empty.</li>
 * <li>Logger files are written and read for real in the text format described below.</li>
 * </ul>
 *
 * <h3>Road graph file {@value #GRAPH_FILE_NAME} (UTF-8 text)</h3>
 * One record per line, fields separated by blanks; blank lines and lines starting with # are
 * skipped, as are malformed lines. Coordinates are WGS84 decimal degrees, longitude first.
 * <pre>
 * N &lt;nodeId&gt; &lt;lon&gt; &lt;lat&gt;                                   a junction (nodeId &gt;= 0)
 * E &lt;edgeId&gt; &lt;fromNode&gt; &lt;toNode&gt; &lt;oneway&gt; &lt;class&gt; [label…]  a road piece (edgeId &gt;= 1)
 * S &lt;edgeId&gt; &lt;lon&gt; &lt;lat&gt; [&lt;lon&gt; &lt;lat&gt; …]                   shape points inside an edge, from→to
 * P &lt;poiId&gt; &lt;lon&gt; &lt;lat&gt; &lt;poiTypeCode&gt; &lt;name…&gt;               a point of interest
 * B &lt;id&gt; &lt;lon&gt; &lt;lat&gt; &lt;name…&gt;                                a named building
 * L &lt;id&gt; &lt;lon&gt; &lt;lat&gt; &lt;name…&gt;                                a locality (also gives "nearest region")
 * </pre>
 * oneway 1 allows travel from→to only, 0 both ways. class is the routing class 1..22 (the speed is
 * {@code SbGeometry.dijkstra_SpeedsKMH[class-1]}); values outside are clamped. The label is the rest
 * of the line (may be empty). Edges whose nodes are unknown are dropped.
 *
 * <h3>Logger file (UTF-8 text, .slg route log / .sbdcur, .sbd data log)</h3>
 * <pre>
 * EVLEDEXLOG 1 &lt;route|data&gt;
 * H &lt;recordDate&gt; &lt;uploaded 0|1&gt; &lt;uploadDate&gt; &lt;numOfPoints&gt; &lt;label&gt;
 * G &lt;date&gt; &lt;lat&gt; &lt;lon&gt; &lt;alt&gt; &lt;speed&gt; &lt;orient&gt; &lt;pDOP&gt; &lt;vehType&gt; &lt;roadCondition&gt;
 * D &lt;entryType&gt; &lt;date&gt; &lt;lat&gt; &lt;lon&gt; &lt;alt&gt; &lt;speed&gt; &lt;orient&gt; &lt;pDOP&gt; &lt;main&gt; &lt;sub&gt; &lt;direction&gt; &lt;text&gt;
 * </pre>
 * Dates are OLE day numbers (SbUtils.DateToDouble); labels and texts are URL-encoded, "~" for none.
 * G lines are GPS points, D lines data entries (entryType 1 POI, 2 info). The header's point
 * count is rewritten on close and header writes; opening reports the entries actually present.
 */
public class JNIBridge {
	private static final String TAG = "JNIBridge";

	static final String GRAPH_FILE_NAME = "roads.graph";

	private static final double R = 6378137.0;
	private static final double HALF_WORLD = Math.PI * R;
	private static final double MAX_LAT = 85.05112877980659;
	private static final double EARTH_MEAN_R = 6371008.8;
	private static final double M_PER_DEG = EARTH_MEAN_R * Math.PI / 180.0;
	private static final float MIN_ZOOM = 0f, MAX_ZOOM = 22f, MIN_TILT = -60f, MAX_TILT = 0f;
	/** A fix farther than this from every road is not matched. */
	private static final double MATCH_RADIUS_M = 50.0;
	/** Radius of a coordinates search (searchMapRoadsInLatLon). */
	private static final double NEAR_RADIUS_M = 1000.0;
	private static final int MAX_RESULTS = 200;
	private static final int ROADS = 1, POIS = 2, BUILDINGS = 4, LOCALITIES = 8;

	// ============================================================================================
	// View state
	// ============================================================================================
	private static double centerLon = Double.NaN, centerLat = Double.NaN; // no map shown yet
	private static float zoomLevel = 12f, tilt, rotation;
	private static int screenW, screenH;
	private static boolean selfIconSet;
	private static double selfIconLon, selfIconLat;
	private static float selfIconCourse;
	private static boolean dayMode = true;
	private static String openedMapDir;
	private static MapIconsCollection routes;
	private static TracePointsCollection trace;

	public static void wgs2mt(stMapPoint wgs, stMapPoint mtOut) {
		double lat = Math.max(-MAX_LAT, Math.min(MAX_LAT, wgs.y));
		double x = R * Math.toRadians(wgs.x);
		double y = R * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
		mtOut.x = x;
		mtOut.y = y;
	}

	public static void mt2wgs(stMapPoint mt, stMapPoint wgsOut) {
		double lon = Math.toDegrees(mt.x / R);
		double lat = Math.toDegrees(2 * Math.atan(Math.exp(mt.y / R)) - Math.PI / 2);
		wgsOut.x = lon;
		wgsOut.y = lat;
	}

	private static stMapPoint toMt(double lon, double lat) {
		stMapPoint p = new stMapPoint();
		wgs2mt(new stMapPoint(lon, lat), p);
		return p;
	}

	private static stMapPoint toWgs(double x, double y) {
		stMapPoint p = new stMapPoint();
		mt2wgs(new stMapPoint(x, y), p);
		return p;
	}

	/** Screen pixels per MT metre at zoom level z. */
	private static double pxPerMetre(double z) {
		return 256.0 * Math.pow(2.0, z) / (2 * HALF_WORLD);
	}

	private static float clampZoom(float z) {
		return Float.isNaN(z) ? zoomLevel : Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, z));
	}

	public static synchronized void setZoom(float level) { zoomLevel = clampZoom(level); }

	public static synchronized void setTilt(float deg) { tilt = Math.max(MIN_TILT, Math.min(MAX_TILT, deg)); }

	public static synchronized void rotateTo(float deg) { rotation = normDeg(deg); }

	public static synchronized void rotateBy(float deltaDeg) { rotation = normDeg(rotation + deltaDeg); }

	public static synchronized void tiltBy(float delta) { setTilt(tilt + delta); }

	public static synchronized float zoomBy(float factor) {
		if (factor > 0 && !Float.isInfinite(factor))
			zoomLevel = clampZoom(zoomLevel + (float) (Math.log(factor) / Math.log(2)));
		return zoomLevel;
	}

	public static synchronized float zoomIn() {
		zoomLevel = clampZoom(zoomLevel + 1f);
		return zoomLevel;
	}

	/** The content follows the finger: the centre moves against the screen delta (dy is up-positive). */
	public static synchronized void panBy(float dxPx, float dyPx, stMapPoint centerOut) {
		double s = pxPerMetre(zoomLevel);
		double e = -dxPx / s, n = -dyPx / s;
		double th = Math.toRadians(rotation), c = Math.cos(th), si = Math.sin(th);
		stMapPoint mt = toMt(centerLon, centerLat);
		double x = mt.x + e * c + n * si;
		double y = mt.y - e * si + n * c;
		if (x > HALF_WORLD) x -= 2 * HALF_WORLD;
		if (x < -HALF_WORLD) x += 2 * HALF_WORLD;
		y = Math.max(-HALF_WORLD, Math.min(HALF_WORLD, y));
		stMapPoint w = toWgs(x, y);
		centerLon = w.x;
		centerLat = w.y;
		if (centerOut != null) {
			centerOut.x = centerLon;
			centerOut.y = centerLat;
		}
	}

	public static synchronized void panToAnimated(double lon, double lat, float rotationDeg, float durationSec) {
		centerLon = lon;
		centerLat = lat;
		rotation = normDeg(rotationDeg);
	}

	public static synchronized void selfIconToAnimated(double lon, double lat, float headingDeg, float durationSec, float accuracyM) {
		selfIconSet = true;
		selfIconLon = lon;
		selfIconLat = lat;
		selfIconCourse = headingDeg;
	}

	public static void stopPanAnimation() {
		// Nothing animates, so nothing to stop.
	}

	/** Fills iconOut with the self-icon's world (MT) position and course, once one was given. */
	public static synchronized void updateFrame(MapIconPosition iconOut) {
		if (iconOut == null || !selfIconSet) return;
		stMapPoint mt = toMt(selfIconLon, selfIconLat);
		iconOut.X = (float) mt.x;
		iconOut.Y = (float) mt.y;
		iconOut.Course = selfIconCourse;
	}

	public static boolean drawFrame(boolean dayMode) {
		return false;
	}

	/** [0,1] centre lon/lat, [2,3] multi-touch centre, [4] zoom scale 2^z, [5] zoom level, [6] rotation,
	 *  [7] tilt, [8] camera distance (m), [9] width, [10] height, [11] aspect ratio. */
	public static synchronized void getCurrentValues(float[] out) {
		if (out == null) return;
		double metresPerPx = 1.0 / pxPerMetre(zoomLevel) * Math.cos(Math.toRadians(centerLat));
		float[] v = {(float) centerLon, (float) centerLat, (float) centerLon, (float) centerLat,
				(float) Math.pow(2.0, zoomLevel), zoomLevel, rotation, tilt,
				(float) (screenH / 2.0 * metresPerPx / Math.tan(Math.toRadians(22.5))),
				screenW, screenH, screenH > 0 ? (float) screenW / screenH : 0f};
		System.arraycopy(v, 0, out, 0, Math.min(v.length, out.length));
	}

	public static synchronized void computeGlobalProjection(Point2D world, Point2D screenOut) {
		double[] sc = worldToScreen(world.X, world.Y, centerLon, centerLat, zoomLevel, rotation, screenW, screenH);
		screenOut.X = (float) sc[0];
		screenOut.Y = (float) sc[1];
	}

	public static void computeGlobalWorldPosition(Point2D lonLat, Point2D worldOut) {
		stMapPoint mt = toMt(lonLat.X, lonLat.Y);
		worldOut.X = (float) mt.x;
		worldOut.Y = (float) mt.y;
	}

	public static synchronized void computeMapPositionFromScreen(Point2D screenPx, Point2D lonLatOut) {
		double s = pxPerMetre(zoomLevel);
		double e = (screenPx.X - screenW / 2.0) / s, n = (screenH / 2.0 - screenPx.Y) / s;
		double th = Math.toRadians(rotation), c = Math.cos(th), si = Math.sin(th);
		stMapPoint mt = toMt(centerLon, centerLat);
		stMapPoint w = toWgs(mt.x + e * c + n * si, mt.y - e * si + n * c);
		lonLatOut.X = (float) w.x;
		lonLatOut.Y = (float) w.y;
	}

	private static double[] worldToScreen(double x, double y, double cLon, double cLat, double z, double rotDeg, int w, int h) {
		stMapPoint c = toMt(cLon, cLat);
		double dx = x - c.x, dy = y - c.y;
		double th = Math.toRadians(rotDeg), cs = Math.cos(th), sn = Math.sin(th);
		double e = dx * cs - dy * sn, n = dx * sn + dy * cs;
		double s = pxPerMetre(z);
		return new double[] {w / 2.0 + e * s, h / 2.0 - n * s};
	}

	public static synchronized void setDayMode(boolean day) { dayMode = day; }

	public static void redrawMap() {
		// Nothing is drawn.
	}

	public static synchronized void surfaceCreate(AssetManager assets, float density, int decorW, int decorH, String mapsDir, String configName, String mapFileName, stMapPoint centerLonLat, float zoom) {
		screenW = Math.max(0, decorW);
		screenH = Math.max(0, decorH);
		if (centerLonLat != null) {
			centerLon = centerLonLat.x;
			centerLat = centerLonLat.y;
		}
		zoomLevel = clampZoom(zoom);
		rememberMap(mapsDir, configName);
		centreOnDefaultView(mapsDir, configName, mapFileName);
	}

	public static synchronized void surfaceChange(int w, int h) {
		screenW = Math.max(0, w);
		screenH = Math.max(0, h);
	}

	public static void surfacePaused() {
		// No GL resources to release.
	}

	public static synchronized void switchMap(String mapsDir, String configName, String mapFileName) {
		rememberMap(mapsDir, configName);
		centreOnDefaultView(mapsDir, configName, mapFileName);
	}

	/** Without a real centre (none shown yet, or the app's "never saved" 9999), the map's #DEFAULTVIEW. */
	private static void centreOnDefaultView(String mapsDir, String configName, String mapFileName) {
		if (validLonLat(centerLon, centerLat) || mapsDir == null || configName == null || mapFileName == null) return;
		MapConfig map = new MapConfig();
		map.loadFromMapFile(new File(new File(mapsDir, configName), mapFileName).getAbsolutePath());
		if (!map.isValid()) return;
		centerLon = map.mapCenter.x;
		centerLat = map.mapCenter.y;
	}

	private static void rememberMap(String mapsDir, String configName) {
		if (mapsDir != null && configName != null)
			openedMapDir = new File(mapsDir, configName).getAbsolutePath();
	}

	public static void getGLProgramsCompilationResults(GLProgramCompilationResultsCollection out) {
		// No GL programs are compiled; the list is left as it is.
	}

	public static synchronized void setRoutes(MapIconsCollection wayPoints) { routes = wayPoints; }

	public static synchronized void setTrace(TracePointsCollection t) { trace = t; }

	// ============================================================================================
	// Road graph
	// ============================================================================================
	private static final class Node {
		final int id;
		final double lon, lat;
		final List<Edge> edges = new ArrayList<>();
		Node(int id, double lon, double lat) { this.id = id; this.lon = lon; this.lat = lat; }
	}

	private static final class Edge {
		int idx, id, labelId;
		Node from, to;
		boolean oneway;
		byte cls;
		String label, folded;
		double[] lon, lat, cum;
		double length() { return cum[cum.length - 1]; }
	}

	private static final class Place {
		int kind, id, type;
		double lon, lat;
		String name, folded;
	}

	private static final class Graph {
		final Map<Integer, Node> nodes = new HashMap<>();
		final Map<Integer, Edge> edges = new LinkedHashMap<>();
		final List<Edge> edgeList = new ArrayList<>();
		final List<Place> places = new ArrayList<>();
		double minLon = Double.MAX_VALUE, minLat = Double.MAX_VALUE, maxLon = -Double.MAX_VALUE, maxLat = -Double.MAX_VALUE;
	}

	/** A point on an edge nearest to a query point. */
	private static final class Hit {
		Edge edge;
		int seg;
		double lon, lat, dist, along;
	}

	private static final Object GRAPH_LOCK = new Object();
	private static Graph graph = new Graph();
	private static String graphKey = null;
	private static int lastMatchedEdge = 0;
	private static Map<Integer, RoutingSegmentInfo> routingTraffic = new HashMap<>();
	private static HashMap<Integer, SegmentInfo> localTraffic = new HashMap<>();

	private static File activeMapDir() {
		try {
			MapConfigsCollection configs = sbNaviApplication.mapConfigs;
			MapConfig c = configs != null ? configs.activeConfig : null;
			if (c != null && c.directory != null) return new File(c.directory);
			if (c != null && c.configID != null) return new File(sbNaviApplication.getStorageMapsDirPath(), c.configID);
		} catch (RuntimeException e) {
			Log.w(TAG, "no active map config: " + e);
		}
		synchronized (JNIBridge.class) {
			return openedMapDir != null ? new File(openedMapDir) : null;
		}
	}

	private static Graph graph() {
		File dir = activeMapDir();
		File f = dir != null ? new File(dir, GRAPH_FILE_NAME) : null;
		String key = f == null ? "" : f.getAbsolutePath() + "|" + f.lastModified() + "|" + f.length();
		synchronized (GRAPH_LOCK) {
			if (!key.equals(graphKey)) {
				graph = (f != null && f.isFile()) ? loadGraph(f) : new Graph();
				graphKey = key;
				lastMatchedEdge = 0;
			}
			return graph;
		}
	}

	private static Graph loadGraph(File f) {
		Graph g = new Graph();
		List<String[]> edgeLines = new ArrayList<>(), shapeLines = new ArrayList<>();
		try (BufferedReader in = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) continue;
				try {
					switch (line.charAt(0)) {
					case 'N': {
						String[] t = line.split("\\s+");
						Node n = new Node(Integer.parseInt(t[1]), Double.parseDouble(t[2]), Double.parseDouble(t[3]));
						g.nodes.put(n.id, n);
						g.minLon = Math.min(g.minLon, n.lon); g.maxLon = Math.max(g.maxLon, n.lon);
						g.minLat = Math.min(g.minLat, n.lat); g.maxLat = Math.max(g.maxLat, n.lat);
						break;
					}
					case 'E': edgeLines.add(line.split("\\s+", 7)); break;
					case 'S': shapeLines.add(line.split("\\s+")); break;
					case 'P': case 'B': case 'L': {
						boolean poi = line.charAt(0) == 'P';
						String[] t = line.split("\\s+", poi ? 6 : 5);
						Place p = new Place();
						p.kind = poi ? POIS : line.charAt(0) == 'B' ? BUILDINGS : LOCALITIES;
						p.id = Integer.parseInt(t[1]);
						p.lon = Double.parseDouble(t[2]);
						p.lat = Double.parseDouble(t[3]);
						p.type = poi ? Integer.parseInt(t[4]) : 0;
						p.name = t[poi ? 5 : 4].trim();
						p.folded = fold(p.name);
						g.places.add(p);
						break;
					}
					default: Log.w(TAG, "graph: unknown record: " + line);
					}
				} catch (RuntimeException e) {
					Log.w(TAG, "graph: bad line: " + line);
				}
			}
		} catch (IOException e) {
			Log.w(TAG, "cannot read " + f + ": " + e);
			return new Graph();
		}
		Map<String, Integer> labelIds = new HashMap<>();
		for (String[] t : edgeLines) {
			try {
				Edge e = new Edge();
				e.id = Integer.parseInt(t[1]);
				e.from = g.nodes.get(Integer.parseInt(t[2]));
				e.to = g.nodes.get(Integer.parseInt(t[3]));
				if (e.from == null || e.to == null || e.id < 1 || g.edges.containsKey(e.id)) {
					Log.w(TAG, "graph: edge dropped: " + String.join(" ", t));
					continue;
				}
				e.oneway = Integer.parseInt(t[4]) != 0;
				e.cls = (byte) Math.max(1, Math.min(22, Integer.parseInt(t[5])));
				e.label = t.length > 6 && !t[6].trim().isEmpty() ? t[6].trim() : null;
				e.folded = e.label != null ? fold(e.label) : null;
				if (e.label == null) e.labelId = -1;
				else {
					Integer id = labelIds.get(e.label);
					if (id == null) labelIds.put(e.label, id = labelIds.size() + 1);
					e.labelId = id;
				}
				e.lon = new double[] {e.from.lon, e.to.lon};
				e.lat = new double[] {e.from.lat, e.to.lat};
				e.idx = g.edgeList.size();
				g.edges.put(e.id, e);
				g.edgeList.add(e);
				e.from.edges.add(e);
				if (e.to != e.from) e.to.edges.add(e);
			} catch (RuntimeException ex) {
				Log.w(TAG, "graph: bad edge: " + String.join(" ", t));
			}
		}
		for (String[] t : shapeLines) {
			try {
				Edge e = g.edges.get(Integer.parseInt(t[1]));
				if (e == null || t.length < 4 || t.length % 2 != 0) continue;
				int k = (t.length - 2) / 2;
				double[] lon = new double[k + 2], lat = new double[k + 2];
				lon[0] = e.from.lon; lat[0] = e.from.lat;
				for (int i = 0; i < k; i++) {
					lon[i + 1] = Double.parseDouble(t[2 + 2 * i]);
					lat[i + 1] = Double.parseDouble(t[3 + 2 * i]);
				}
				lon[k + 1] = e.to.lon; lat[k + 1] = e.to.lat;
				e.lon = lon;
				e.lat = lat;
			} catch (RuntimeException ex) {
				Log.w(TAG, "graph: bad shape: " + String.join(" ", t));
			}
		}
		for (Edge e : g.edgeList) {
			e.cum = new double[e.lon.length];
			for (int i = 1; i < e.lon.length; i++)
				e.cum[i] = e.cum[i - 1] + distM(e.lon[i - 1], e.lat[i - 1], e.lon[i], e.lat[i]);
		}
		Log.i(TAG, String.format(Locale.US, "graph %s: %d nodes, %d edges, %d places", f, g.nodes.size(), g.edgeList.size(), g.places.size()));
		return g;
	}

	// --------------------------------------------------------------------------------------------
	// Geometry helpers
	// --------------------------------------------------------------------------------------------
	private static double distM(double lon1, double lat1, double lon2, double lat2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 2 * EARTH_MEAN_R * Math.asin(Math.min(1.0, Math.sqrt(a)));
	}

	/** Bearing in degrees (0 north, clockwise) from point 1 to point 2, planar locally. */
	private static double bearing(double lon1, double lat1, double lon2, double lat2) {
		double dx = (lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2)), dy = lat2 - lat1;
		return normDeg(Math.toDegrees(Math.atan2(dx, dy)));
	}

	private static float normDeg(double d) {
		double r = d % 360.0;
		return (float) (r < 0 ? r + 360.0 : r);
	}

	private static double normDegD(double d) {
		double r = d % 360.0;
		return r < 0 ? r + 360.0 : r;
	}

	/** Absolute difference of two bearings, 0..180. */
	private static double angleDiff(double a, double b) {
		double d = Math.abs(normDegD(a) - normDegD(b));
		return d > 180 ? 360 - d : d;
	}

	private static boolean validLonLat(double lon, double lat) {
		return Math.abs(lon) <= 180 && Math.abs(lat) <= 90;
	}

	private static String fold(String s) {
		return Normalizer.normalize(s.toLowerCase(Locale.ROOT), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
	}

	private static Hit nearestOnEdge(Edge e, double lon, double lat) {
		double kx = M_PER_DEG * Math.cos(Math.toRadians(lat)), ky = M_PER_DEG;
		Hit best = null;
		for (int i = 0; i + 1 < e.lon.length; i++) {
			double ax = (e.lon[i] - lon) * kx, ay = (e.lat[i] - lat) * ky;
			double dx = (e.lon[i + 1] - e.lon[i]) * kx, dy = (e.lat[i + 1] - e.lat[i]) * ky;
			double l2 = dx * dx + dy * dy;
			double t = l2 > 0 ? Math.max(0, Math.min(1, -(ax * dx + ay * dy) / l2)) : 0;
			double d = Math.hypot(ax + t * dx, ay + t * dy);
			if (best == null || d < best.dist) {
				if (best == null) best = new Hit();
				best.edge = e;
				best.seg = i;
				best.dist = d;
				best.lon = e.lon[i] + t * (e.lon[i + 1] - e.lon[i]);
				best.lat = e.lat[i] + t * (e.lat[i + 1] - e.lat[i]);
				best.along = e.cum[i] + t * (e.cum[i + 1] - e.cum[i]);
			}
		}
		return best;
	}

	private static Hit nearestEdge(Graph g, double lon, double lat) {
		Hit best = null;
		for (Edge e : g.edgeList) {
			Hit h = nearestOnEdge(e, lon, lat);
			if (best == null || h.dist < best.dist) best = h;
		}
		return best;
	}

	/** The edge's node nearer to the hit, measured along the edge. */
	private static Node nearerNode(Hit h) {
		return h.along <= h.edge.length() - h.along ? h.edge.from : h.edge.to;
	}

	private static double[] pointAlong(Edge e, double d) {
		for (int i = 0; i + 1 < e.cum.length; i++) {
			if (d <= e.cum[i + 1] || i + 2 == e.cum.length) {
				double len = e.cum[i + 1] - e.cum[i];
				double t = len > 0 ? Math.max(0, Math.min(1, (d - e.cum[i]) / len)) : 0;
				return new double[] {e.lon[i] + t * (e.lon[i + 1] - e.lon[i]), e.lat[i] + t * (e.lat[i + 1] - e.lat[i])};
			}
		}
		return new double[] {e.lon[0], e.lat[0]};
	}

	// --------------------------------------------------------------------------------------------
	// Search
	// --------------------------------------------------------------------------------------------
	/** A result with the distance it is sorted by. */
	private static final class Found {
		final RoadResultItem item;
		final double sortKey;
		Found(RoadResultItem item, double sortKey) { this.item = item; this.sortKey = sortKey; }
	}

	private static RoadResultItem makeItem(Graph g, String title, double lon, double lat, Hit roadHit,
			double refLon, double refLat, int searchType, int poiSubtype) {
		String r1 = null, r2 = null;
		double d1 = Double.MAX_VALUE, d2 = Double.MAX_VALUE;
		for (Place p : g.places) {
			if (p.kind != LOCALITIES) continue;
			double d = distM(lon, lat, p.lon, p.lat);
			if (d < d1) { r2 = r1; d2 = d1; r1 = p.name; d1 = d; }
			else if (d < d2) { r2 = p.name; d2 = d; }
		}
		double dist = 0, angle = 0;
		if (validLonLat(refLon, refLat)) {
			dist = distM(refLon, refLat, lon, lat);
			angle = Math.toRadians(bearing(refLon, refLat, lon, lat));
		}
		int nodeId = -1, edgeId = -1;
		if (roadHit == null) roadHit = nearestEdge(g, lon, lat);
		if (roadHit != null) {
			nodeId = nearerNode(roadHit).id;
			edgeId = roadHit.edge.id;
		}
		return new RoadResultItem(title, dist, angle, r1, r1 != null ? d1 : 0, r2, r2 != null ? d2 : 0,
				lon, lat, nodeId, edgeId, searchType, poiSubtype);
	}

	/** Connected runs of edges sharing one label. */
	private static List<List<Edge>> roadsByLabel(Graph g) {
		Map<String, List<Edge>> byLabel = new LinkedHashMap<>();
		for (Edge e : g.edgeList)
			if (e.label != null) byLabel.computeIfAbsent(e.label, k -> new ArrayList<>()).add(e);
		List<List<Edge>> roads = new ArrayList<>();
		for (List<Edge> group : byLabel.values()) {
			List<Edge> left = new ArrayList<>(group);
			while (!left.isEmpty()) {
				List<Edge> road = new ArrayList<>();
				ArrayDeque<Edge> todo = new ArrayDeque<>();
				todo.add(left.remove(0));
				while (!todo.isEmpty()) {
					Edge e = todo.poll();
					road.add(e);
					for (int i = left.size() - 1; i >= 0; i--) {
						Edge o = left.get(i);
						if (o.from == e.from || o.from == e.to || o.to == e.from || o.to == e.to) todo.add(left.remove(i));
					}
				}
				roads.add(road);
			}
		}
		return roads;
	}

	/** Whether (lon, lat) is on the screen of the given centre and zoom (true when that is unknown). */
	private static boolean visible(double lon, double lat, double ctrLon, double ctrLat, int zoom) {
		int w, h;
		float rot;
		synchronized (JNIBridge.class) { w = screenW; h = screenH; rot = rotation; }
		if (w <= 0 || h <= 0 || zoom < 0 || zoom > 30 || !validLonLat(ctrLon, ctrLat)) return true;
		stMapPoint mt = toMt(lon, lat);
		double[] s = worldToScreen(mt.x, mt.y, ctrLon, ctrLat, zoom, rot, w, h);
		return s[0] >= 0 && s[0] <= w && s[1] >= 0 && s[1] <= h;
	}

	private static RoadResultItem[] search(String term, String area, boolean onlyVisible, double nearLon, double nearLat,
			double gpsLon, double gpsLat, double ctrLon, double ctrLat, int zoom, int mask, int poiType) {
		Graph g = graph();
		String ft = term != null ? fold(term.trim()) : "";
		String fa = area != null ? fold(area.trim()) : "";
		boolean near = Double.isFinite(nearLon) && validLonLat(nearLon, nearLat);
		if (!near && ft.isEmpty()) return null;
		double refLon = gpsLon, refLat = gpsLat;
		if (!validLonLat(refLon, refLat)) { refLon = near ? nearLon : ctrLon; refLat = near ? nearLat : ctrLat; }
		List<Found> found = new ArrayList<>();
		if ((mask & ROADS) != 0) {
			for (List<Edge> road : roadsByLabel(g)) {
				Edge first = road.get(0);
				if (!ft.isEmpty() && !first.folded.contains(ft)) continue;
				Hit at;
				if (near) {
					at = null;
					for (Edge e : road) {
						Hit h = nearestOnEdge(e, nearLon, nearLat);
						if (at == null || h.dist < at.dist) at = h;
					}
					if (at.dist > NEAR_RADIUS_M) continue;
				} else {
					double total = 0;
					for (Edge e : road) total += e.length();
					double half = total / 2;
					Edge mid = road.get(road.size() - 1);
					for (Edge e : road) {
						if (half <= e.length()) { mid = e; break; }
						half -= e.length();
					}
					double[] p = pointAlong(mid, Math.min(half, mid.length()));
					at = nearestOnEdge(mid, p[0], p[1]);
				}
				add(g, found, first.label, at.lon, at.lat, at, ROADS, 0, fa, onlyVisible, near, nearLon, nearLat, refLon, refLat, ctrLon, ctrLat, zoom);
			}
		}
		for (Place p : g.places) {
			if ((mask & p.kind) == 0) continue;
			if (p.kind == POIS && poiType != 0 && p.type != poiType) continue;
			if (!ft.isEmpty() && !p.folded.contains(ft)) continue;
			if (near && distM(nearLon, nearLat, p.lon, p.lat) > NEAR_RADIUS_M) continue;
			add(g, found, p.name, p.lon, p.lat, null, p.kind, p.kind == POIS ? p.type : 0, fa, onlyVisible, near, nearLon, nearLat, refLon, refLat, ctrLon, ctrLat, zoom);
		}
		if (found.isEmpty()) return null;
		Collections.sort(found, (a, b) -> Double.compare(a.sortKey, b.sortKey));
		int n = Math.min(found.size(), MAX_RESULTS);
		RoadResultItem[] res = new RoadResultItem[n];
		for (int i = 0; i < n; i++) res[i] = found.get(i).item;
		return res;
	}

	private static void add(Graph g, List<Found> found, String title, double lon, double lat, Hit hit, int type, int poiSubtype,
			String foldedArea, boolean onlyVisible, boolean near, double nearLon, double nearLat,
			double refLon, double refLat, double ctrLon, double ctrLat, int zoom) {
		if (onlyVisible && !visible(lon, lat, ctrLon, ctrLat, zoom)) return;
		RoadResultItem item = makeItem(g, title, lon, lat, hit, refLon, refLat, type, poiSubtype);
		if (!foldedArea.isEmpty()) {
			boolean inArea = (item.nearestRegion1 != null && fold(item.nearestRegion1).contains(foldedArea))
					|| (item.nearestRegion2 != null && fold(item.nearestRegion2).contains(foldedArea));
			if (!inArea) return;
		}
		double key = near ? distM(nearLon, nearLat, lon, lat) : validLonLat(refLon, refLat) ? distM(refLon, refLat, lon, lat) : found.size();
		found.add(new Found(item, key));
	}

	/** The nearest road to (lon, lat), as one item at the nearest point on it; null when there is no road. */
	public static RoadResultItem[] searchClosestRoad(double lon, double lat, double favLon, double favLat) {
		Graph g = graph();
		Hit h = nearestEdge(g, lon, lat);
		if (h == null) return null;
		double refLon = validLonLat(favLon, favLat) ? favLon : lon, refLat = validLonLat(favLon, favLat) ? favLat : lat;
		return new RoadResultItem[] {makeItem(g, h.edge.label, h.lon, h.lat, h, refLon, refLat, ROADS, 0)};
	}

	/** Roads (by label) and places (by name) whose name contains term, ignoring case and accents;
	 *  area, when given, must be part of a nearest region. Null when nothing is found. */
	public static RoadResultItem[] searchMapRoads(String term, String area, Boolean onlyVisible, double gpsLon, double gpsLat, double ctrLon, double ctrLat, int zoom, int searchTypesMask, int poiType) {
		return search(term, area, Boolean.TRUE.equals(onlyVisible), Double.NaN, Double.NaN, gpsLon, gpsLat, ctrLon, ctrLat, zoom, searchTypesMask, poiType);
	}

	/** Roads and places within 1 km of (lat, lon), nearest first. Null when nothing is found. */
	public static RoadResultItem[] searchMapRoadsInLatLon(double lat, double lon, boolean onlyVisible, double gpsLon, double gpsLat, double ctrLon, double ctrLat, int zoom, int searchTypesMask, int poiType) {
		return search(null, null, onlyVisible, lon, lat, gpsLon, gpsLat, ctrLon, ctrLat, zoom, searchTypesMask, poiType);
	}

	/** 1 inside the active map's bounds (when its layer gave any) or the road graph's box, else 0. */
	public static int checkPointBelongsToMap(double lat, double lon) {
		try {
			MapConfig c = sbNaviApplication.mapConfigs != null ? sbNaviApplication.mapConfigs.activeConfig : null;
			if (c != null && c.mapBounds != null && (c.mapBounds.left != c.mapBounds.right || c.mapBounds.top != c.mapBounds.bottom)
					&& c.mapBounds.containsPoint(new stMapPoint(lon, lat)))
				return 1;
		} catch (RuntimeException e) {
			Log.w(TAG, "no active map config: " + e);
		}
		Graph g = graph();
		return (lon >= g.minLon && lon <= g.maxLon && lat >= g.minLat && lat <= g.maxLat) ? 1 : 0;
	}

	// --------------------------------------------------------------------------------------------
	// Road matching
	// --------------------------------------------------------------------------------------------
	/** Snaps the fix to the nearest road within 50 m; with speed, the road's direction breaks near-ties. */
	public static void RoadMatchProcess(float lat, float lon, float headingDeg, float speedMps, long fixTimeDeciSec, boolean liveTrack, RoadMatchResult out) {
		out.currentSpeed = Math.max(0f, speedMps) * 3.6;
		Graph g = graph();
		Hit best = null;
		double bestScore = Double.MAX_VALUE;
		int prev;
		synchronized (GRAPH_LOCK) { prev = lastMatchedEdge; }
		for (Edge e : g.edgeList) {
			Hit h = nearestOnEdge(e, lon, lat);
			if (h.dist > MATCH_RADIUS_M) continue;
			double score = h.dist;
			if (speedMps >= 1f) {
				double diff = angleDiff(headingDeg, segBearing(h));
				score += 0.1 * Math.min(diff, 180 - diff);
			}
			if (liveTrack && e.id == prev) score -= 2.0;
			if (score < bestScore) { bestScore = score; best = h; }
		}
		if (best == null) {
			out.flagFixed = 0;
			out.fixType = -1;
			out.fixedPointLat = lat;
			out.fixedPointLon = lon;
			out.fixedHeading = headingDeg;
			out.startEdge = 0;
			out.toNode = -1;
			out.isReverse = 0;
			out.label = null;
			return;
		}
		Edge e = best.edge;
		double b = segBearing(best);
		boolean forward = angleDiff(headingDeg, b) <= 90;
		out.flagFixed = 1;
		out.fixType = 0;
		out.fixedPointLat = best.lat;
		out.fixedPointLon = best.lon;
		out.fixedHeading = forward ? b : normDeg(b + 180);
		out.startEdge = forward ? e.id : -e.id;
		out.toNode = forward ? e.to.id : e.from.id;
		out.isReverse = (e.oneway && !forward) ? 1 : 0;
		out.label = e.label;
		if (liveTrack) synchronized (GRAPH_LOCK) { lastMatchedEdge = e.id; }
	}

	private static double segBearing(Hit h) {
		Edge e = h.edge;
		return bearing(e.lon[h.seg], e.lat[h.seg], e.lon[h.seg + 1], e.lat[h.seg + 1]);
	}

	// --------------------------------------------------------------------------------------------
	// Routing
	// --------------------------------------------------------------------------------------------
	public static void setRoutingTrafficData(ArrayList<RoutingSegmentInfo> segments) {
		Map<Integer, RoutingSegmentInfo> m = new HashMap<>();
		if (segments != null)
			for (RoutingSegmentInfo s : segments) if (s != null) m.put(s.ID, s);
		synchronized (GRAPH_LOCK) { routingTraffic = m; }
	}

	/** Kept for drawing, which the stand-in does not do; segments on an edge get its road's label. */
	public static void updateLocalTrafficData(HashMap<Integer, SegmentInfo> segments) {
		Graph g = graph();
		synchronized (GRAPH_LOCK) {
			localTraffic = segments != null ? segments : new HashMap<>();
			for (SegmentInfo s : localTraffic.values()) {
				Edge e = g.edges.get(s.ID);
				if (e != null && e.label != null) { s.Label = e.label; s.LabelID = e.labelId; }
			}
		}
	}

	/** Travel cost of an edge: metres (Shortest) or seconds (Fastest, with traffic factors). */
	private static double edgeCost(Edge e, boolean forward, int searchMode, Map<Integer, RoutingSegmentInfo> traffic) {
		if (searchMode == 1) return e.length();
		double kmh = SbGeometry.dijkstra_SpeedsKMH[e.cls - 1];
		RoutingSegmentInfo info = traffic.get(e.id);
		if (info != null) {
			int tli = forward ? info.TrafficLoadIndex : info.ReverseTrafficLoadIndex;
			if (tli >= 0) kmh *= RoutingSegmentInfo.speedFactor(tli);
		}
		return e.length() / (kmh / 3.6);
	}

	/** Penalty of turning from in to out: for modes 1..3 a turn over 45° costs 20 s (150 m);
	 *  mode 2 triples left turns, mode 3 right turns. */
	private static double turnPenalty(Edge in, boolean inFwd, Edge out, boolean outFwd, int mode, int searchMode) {
		if (mode <= 0 || in == null) return 0;
		int n = in.lon.length;
		double bIn = inFwd ? bearing(in.lon[n - 2], in.lat[n - 2], in.lon[n - 1], in.lat[n - 1])
				: bearing(in.lon[1], in.lat[1], in.lon[0], in.lat[0]);
		int m = out.lon.length;
		double bOut = outFwd ? bearing(out.lon[0], out.lat[0], out.lon[1], out.lat[1])
				: bearing(out.lon[m - 1], out.lat[m - 1], out.lon[m - 2], out.lat[m - 2]);
		double turn = normDegD(bOut - bIn);
		if (turn > 180) turn -= 360;
		if (Math.abs(turn) <= 45) return 0;
		double base = searchMode == 1 ? 150 : 20;
		boolean left = turn < 0;
		if ((mode == 2 && left) || (mode == 3 && !left)) base *= 3;
		return base;
	}

	/** The node ids from fromNode to toNode, or null when either is unknown or toNode cannot be reached.
	 *  searchMode 0 Fastest, 1 Shortest; turnPenaltyMode 0 None, 1 AvoidTurns, 2 …NoLefts, 3 …NoRights. */
	public static int[] routeDijkstra(int fromNode, int toNode, int searchMode, int turnPenaltyMode) {
		Graph g = graph();
		Node s = g.nodes.get(fromNode), t = g.nodes.get(toNode);
		if (s == null || t == null) return null;
		if (s == t) return new int[] {fromNode};
		Map<Integer, RoutingSegmentInfo> traffic;
		synchronized (GRAPH_LOCK) { traffic = routingTraffic; }
		// States are arrivals over a directed edge: key = 2 * edge index + (reverse ? 1 : 0); -1 is the start.
		Map<Integer, Double> cost = new HashMap<>();
		Map<Integer, Integer> prev = new HashMap<>();
		PriorityQueue<double[]> queue = new PriorityQueue<>((a, b) -> Double.compare(a[0], b[0]));
		cost.put(-1, 0.0);
		queue.add(new double[] {0, -1});
		while (!queue.isEmpty()) {
			double[] cur = queue.poll();
			int key = (int) cur[1];
			if (cur[0] > cost.get(key)) continue;
			Edge in = key < 0 ? null : g.edgeList.get(key / 2);
			boolean inFwd = key >= 0 && key % 2 == 0;
			Node at = in == null ? s : inFwd ? in.to : in.from;
			if (at == t) {
				ArrayList<Integer> path = new ArrayList<>();
				for (int k = key; k >= 0; k = prev.get(k)) {
					Edge e = g.edgeList.get(k / 2);
					path.add(k % 2 == 0 ? e.to.id : e.from.id);
				}
				path.add(s.id);
				Collections.reverse(path);
				int[] res = new int[path.size()];
				for (int i = 0; i < res.length; i++) res[i] = path.get(i);
				return res;
			}
			for (Edge e : at.edges) {
				for (int dir = 0; dir < 2; dir++) {
					boolean fwd = dir == 0;
					if ((fwd ? e.from : e.to) != at || (!fwd && e.oneway)) continue;
					int next = 2 * e.idx + dir;
					double c = cur[0] + edgeCost(e, fwd, searchMode, traffic) + turnPenalty(in, inFwd, e, fwd, turnPenaltyMode, searchMode);
					Double old = cost.get(next);
					if (old == null || c < old) {
						cost.put(next, c);
						prev.put(next, key);
						queue.add(new double[] {c, next});
					}
				}
			}
		}
		return null;
	}

	// --------------------------------------------------------------------------------------------
	// Edge points
	// --------------------------------------------------------------------------------------------
	/** The polyline of the edge between the two nodes, oriented fromNode→toNode (empty when there is none).
	 *  edgeWayID is +edgeID along the stored direction, -edgeID against it; edgeFlags bit 0 one-way,
	 *  bit 1 against the stored direction; edgeWeight the length in whole metres. */
	public static stMapPoint[] readEdgePoints(int fromNode, int toNode, readEdgePointsResult out) {
		Graph g = graph();
		Node a = g.nodes.get(fromNode);
		Edge best = null;
		boolean bestFwd = true;
		if (a != null) {
			for (Edge e : a.edges) {
				for (int dir = 0; dir < 2; dir++) {
					boolean fwd = dir == 0;
					if ((fwd ? e.from : e.to) != a || (fwd ? e.to : e.from).id != toNode) continue;
					boolean allowed = fwd || !e.oneway;
					boolean bestAllowed = best == null || bestFwd || !best.oneway;
					if (best == null || (allowed && !bestAllowed) || (allowed == bestAllowed && e.length() < best.length())) {
						best = e;
						bestFwd = fwd;
					}
				}
			}
		}
		if (best == null) {
			fillUnknown(out, fromNode, toNode);
			return new stMapPoint[0];
		}
		return edgePoints(best, bestFwd, out);
	}

	/** The polyline of edge |edgeId|: starting at anchorNode, or ending there when invertWay is true. */
	public static stMapPoint[] readEdgeID(int edgeId, int anchorNode, Boolean invertWay, readEdgePointsResult out) {
		Graph g = graph();
		Edge e = g.edges.get(Math.abs(edgeId));
		if (e == null) {
			fillUnknown(out, anchorNode, anchorNode);
			return new stMapPoint[0];
		}
		boolean invert = Boolean.TRUE.equals(invertWay);
		boolean fwd;
		if (e.from.id == anchorNode) fwd = !invert;
		else if (e.to.id == anchorNode) fwd = invert;
		else fwd = !invert;
		return edgePoints(e, fwd, out);
	}

	private static void fillUnknown(readEdgePointsResult out, int from, int to) {
		if (out == null) return;
		out.edgeNodeFrom = from;
		out.edgeNodeTo = to;
		out.edgeID = -1;
		out.edgeWayID = 0;
		out.edgeWeight = 0;
		out.labelId = -1;
		out.label = null;
		out.edgeFlags = 0;
		out.edgeRoutingClass = 0;
		out.totalDistance = 0;
	}

	private static stMapPoint[] edgePoints(Edge e, boolean fwd, readEdgePointsResult out) {
		int n = e.lon.length;
		stMapPoint[] pts = new stMapPoint[n];
		for (int i = 0; i < n; i++) {
			int k = fwd ? i : n - 1 - i;
			pts[i] = new stMapPoint(e.lon[k], e.lat[k]);
		}
		if (out != null) {
			out.edgeNodeFrom = fwd ? e.from.id : e.to.id;
			out.edgeNodeTo = fwd ? e.to.id : e.from.id;
			out.edgeID = e.id;
			out.edgeWayID = fwd ? e.id : -e.id;
			out.edgeWeight = (int) Math.round(e.length());
			out.labelId = e.labelId;
			out.label = e.label;
			out.edgeFlags = (byte) ((e.oneway ? 1 : 0) | (fwd ? 0 : 2));
			out.edgeRoutingClass = e.cls;
			out.totalDistance = e.length();
		}
		return pts;
	}

	// ============================================================================================
	// GPS logger files
	// ============================================================================================
	private static final String LOG_MAGIC = "EVLEDEXLOG";
	private static final Object LOG_LOCK = new Object();

	/** The opaque handle callers keep. */
	private static final class LoggerHandle {
		final File file;
		boolean closed;
		LoggerHandle(File file) { this.file = file; }
	}

	/** The parsed content of a logger file. */
	private static final class LogFile {
		String kind = "route";
		double recordDate, uploadDate;
		int uploaded, headerPoints;
		String label;
		final List<String> entries = new ArrayList<>();
	}

	private static String enc(String s) {
		if (s == null) return "~";
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String dec(String s) {
		if (s == null || s.equals("~")) return null;
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return s;
		}
	}

	private static LogFile readLog(File f) {
		if (f == null || !f.isFile()) return null;
		try {
			List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
			if (lines.size() < 2) return null;
			String[] magic = lines.get(0).trim().split("\\s+");
			String[] h = lines.get(1).trim().split("\\s+");
			if (magic.length < 3 || !magic[0].equals(LOG_MAGIC) || h.length < 6 || !h[0].equals("H")) return null;
			LogFile lf = new LogFile();
			lf.kind = magic[2];
			lf.recordDate = Double.parseDouble(h[1]);
			lf.uploaded = Integer.parseInt(h[2]);
			lf.uploadDate = Double.parseDouble(h[3]);
			lf.headerPoints = Integer.parseInt(h[4]);
			lf.label = dec(h[5]);
			for (int i = 2; i < lines.size(); i++) {
				String l = lines.get(i).trim();
				if (l.startsWith("G ") || l.startsWith("D ")) lf.entries.add(l);
			}
			return lf;
		} catch (IOException | RuntimeException e) {
			Log.w(TAG, "unreadable logger file " + f + ": " + e);
			return null;
		}
	}

	private static void writeLog(File f, LogFile lf) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append(LOG_MAGIC).append(" 1 ").append(lf.kind).append('\n');
		sb.append("H ").append(lf.recordDate).append(' ').append(lf.uploaded).append(' ').append(lf.uploadDate)
				.append(' ').append(lf.entries.size()).append(' ').append(enc(lf.label)).append('\n');
		for (String e : lf.entries) sb.append(e).append('\n');
		File tmp = new File(f.getParentFile(), f.getName() + ".tmp");
		Files.write(tmp.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
		Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	private static File fileOf(Object h, String path) {
		if (h instanceof LoggerHandle) return ((LoggerHandle) h).file;
		return path != null ? new File(path) : null;
	}

	private static LoggerHandle open(Object h) {
		return (h instanceof LoggerHandle && !((LoggerHandle) h).closed) ? (LoggerHandle) h : null;
	}

	/** Reads, changes and rewrites a handle's file; ignored for a null or closed handle. */
	private interface LogEdit { void apply(LogFile lf); }

	private static void editLog(Object h, LogEdit edit) {
		LoggerHandle lh = open(h);
		if (lh == null) return;
		synchronized (LOG_LOCK) {
			LogFile lf = readLog(lh.file);
			if (lf == null) return;
			edit.apply(lf);
			try {
				writeLog(lh.file, lf);
			} catch (IOException e) {
				Log.w(TAG, "cannot write " + lh.file + ": " + e);
			}
		}
	}

	private static void appendEntry(Object h, String line) {
		LoggerHandle lh = open(h);
		if (lh == null) return;
		synchronized (LOG_LOCK) {
			try {
				Files.write(lh.file.toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
			} catch (IOException e) {
				Log.w(TAG, "cannot append to " + lh.file + ": " + e);
			}
		}
	}

	private static String dataLine(TracePos p, int entryType, int main, int sub, int direction, String text) {
		return "D " + entryType + " " + p.date + " " + p.lat + " " + p.lon + " " + p.Alt + " " + p.speed + " " + p.orient
				+ " " + p.pDOP + " " + main + " " + sub + " " + direction + " " + enc(text);
	}

	/** Creates dir/yyyyMMdd_HHmmss.ext (ext null: "slg"), unique in dir, with an empty header. */
	public static Object evledexLoggerCreateNewFile(String dirPath, String ext, evledexLoggerCreateNewFileResult out) {
		String e = ext != null ? ext : "slg";
		Date now = new Date();
		File dir = new File(dirPath != null ? dirPath : ".");
		String base = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(now);
		synchronized (LOG_LOCK) {
			dir.mkdirs();
			File f = new File(dir, base + "." + e);
			for (int i = 2; f.exists(); i++) f = new File(dir, base + "_" + i + "." + e);
			if (out != null) out.recordFile = f.getAbsolutePath();
			LogFile lf = new LogFile();
			lf.kind = e.equals("slg") ? "route" : "data";
			lf.recordDate = SbUtils.DateToDouble(now);
			try {
				writeLog(f, lf);
			} catch (IOException ex) {
				Log.w(TAG, "cannot create " + f + ": " + ex);
				return null;
			}
			return new LoggerHandle(f);
		}
	}

	/** Reads the header into out; null when the file is missing or not a logger file. */
	public static Object evledexLoggerOpen(String filePath, String ext, evledexLoggerOpenResult out) {
		File f = filePath != null ? new File(filePath) : null;
		LogFile lf;
		synchronized (LOG_LOCK) { lf = readLog(f); }
		if (lf == null) {
			if (out != null && f != null && f.isFile()) out.recordDate = SbUtils.DateToDouble(new Date(f.lastModified()));
			return null;
		}
		if (out != null) {
			out.label = lf.label;
			out.numOfPoints = lf.entries.size();
			out.hasBeenUploaded = lf.uploaded;
			out.recordDate = lf.recordDate;
			out.uploadDate = lf.uploadDate;
		}
		return new LoggerHandle(f);
	}

	/** Writes the header with the point count and closes the handle. */
	public static void evledexLoggerClose(Object h) {
		editLog(h, lf -> { });
		if (h instanceof LoggerHandle) ((LoggerHandle) h).closed = true;
	}

	public static void evledexLoggerRecordPoint(Object h, TracePos p) {
		if (p == null) return;
		appendEntry(h, "G " + p.date + " " + p.lat + " " + p.lon + " " + p.Alt + " " + p.speed + " " + p.orient + " "
				+ p.pDOP + " " + p.vehType + " " + p.roadCondition);
	}

	public static void evledexLoggerLogPOI(Object h, TracePos p, int mainType, int subType, int direction) {
		if (p != null) appendEntry(h, dataLine(p, 1, mainType, subType, direction, null));
	}

	public static void evledexLoggerLogInfoPoint(Object h, TracePos p, int mainInfo, int subInfo, int direction, String text) {
		if (p != null) appendEntry(h, dataLine(p, 2, mainInfo, subInfo, direction, text));
	}

	public static void evledexLoggerSetLabel(Object h, String label) {
		editLog(h, lf -> lf.label = label);
	}

	public static void evledexLoggerSetUploaded(Object h, double oleDate) {
		editLog(h, lf -> { lf.uploaded = 1; lf.uploadDate = oleDate; });
	}

	public static void evledexLoggerWriteHeader(Object h, boolean flag) {
		editLog(h, lf -> { });
	}

	/** Replaces every data entry (D line) with pts, keeping the GPS points. */
	public static void evledexLoggerrewriteFileWithPoints(Object h, TracePos[] pts) {
		editLog(h, lf -> {
			lf.entries.removeIf(l -> l.startsWith("D "));
			if (pts != null)
				for (TracePos p : pts)
					if (p != null) lf.entries.add(dataLine(p, p.entryType, p.mainType, p.subType, p.direction, p.infoText));
		});
	}

	/** The data entries of the handle's file (or of path when there is no handle); never null. */
	public static LogEntryEvledexSuper[] evledexLoggerGetDataPoints(Object h, String path) {
		LogFile lf;
		synchronized (LOG_LOCK) { lf = readLog(fileOf(h, path)); }
		List<LogEntryEvledexSuper> res = new ArrayList<>();
		if (lf != null) {
			for (String l : lf.entries) {
				String[] t = l.split(" ");
				if (!t[0].equals("D") || t.length < 13) continue;
				try {
					res.add(new LogEntryEvledexSuper(Integer.parseInt(t[1]), Integer.parseInt(t[9]), Integer.parseInt(t[10]),
							Integer.parseInt(t[11]), Double.parseDouble(t[4]), Double.parseDouble(t[3]), Double.parseDouble(t[2]), dec(t[12])));
				} catch (RuntimeException e) {
					Log.w(TAG, "bad data entry: " + l);
				}
			}
		}
		return res.toArray(new LogEntryEvledexSuper[0]);
	}

	/** The GPS points of the handle's file (or of path when there is no handle); never null. */
	public static TracePos[] evledexLoggerGetGPSPoints(Object h, String path) {
		LogFile lf;
		synchronized (LOG_LOCK) { lf = readLog(fileOf(h, path)); }
		List<TracePos> res = new ArrayList<>();
		if (lf != null) {
			for (String l : lf.entries) {
				String[] t = l.split(" ");
				if (!t[0].equals("G") || t.length < 10) continue;
				try {
					TracePos p = new TracePos(Double.parseDouble(t[2]), Double.parseDouble(t[3]), Double.parseDouble(t[1]),
							Integer.parseInt(t[5]), Integer.parseInt(t[6]), Integer.parseInt(t[4]), Double.parseDouble(t[7]));
					p.vehType = Integer.parseInt(t[8]);
					p.roadCondition = Integer.parseInt(t[9]);
					res.add(p);
				} catch (RuntimeException e) {
					Log.w(TAG, "bad GPS entry: " + l);
				}
			}
		}
		return res.toArray(new TracePos[0]);
	}
}
