package net.evledex.ultinavi.util;

import android.content.res.AssetManager;

import java.util.ArrayList;
import java.util.HashMap;

import net.evledex.sb4r.models.RoutingSegmentInfo;
import net.evledex.sb4r.models.SegmentInfo;
import net.evledex.ultinavi.classes.RoadMatchResult;
import net.evledex.ultinavi.datamodels.GLProgramCompilationResultsCollection;
import net.evledex.ultinavi.datamodels.LogEntryEvledexSuper;
import net.evledex.ultinavi.datamodels.MapIconPosition;
import net.evledex.ultinavi.datamodels.MapIconsCollection;
import net.evledex.ultinavi.datamodels.Point2D;
import net.evledex.ultinavi.datamodels.RoadResultItem;
import net.evledex.ultinavi.datamodels.TracePointsCollection;
import net.evledex.ultinavi.datamodels.TracePos;
import net.evledex.ultinavi.datamodels.stMapPoint;

public class JNIBridge {
	public static void wgs2mt(stMapPoint wgs, stMapPoint mtOut) {}
	public static void mt2wgs(stMapPoint mt, stMapPoint wgsOut) {}
	public static void setZoom(float level) {}
	public static void setTilt(float deg) {}
	public static void rotateTo(float deg) {}
	public static void rotateBy(float deltaDeg) {}
	public static void tiltBy(float delta) {}
	public static float zoomBy(float factor) { return 0; }
	public static float zoomIn() { return 0; }
	public static void panBy(float dxPx, float dyPx, stMapPoint centerOut) {}
	public static void panToAnimated(double lon, double lat, float rotationDeg, float durationSec) {}
	public static void selfIconToAnimated(double lon, double lat, float headingDeg, float durationSec, float accuracyM) {}
	public static void stopPanAnimation() {}
	public static void updateFrame(MapIconPosition iconOut) {}
	public static boolean drawFrame(boolean dayMode) { return false; }
	public static void getCurrentValues(float[] out) {}
	public static void computeGlobalProjection(Point2D world, Point2D screenOut) {}
	public static void computeGlobalWorldPosition(Point2D lonLat, Point2D worldOut) {}
	public static void computeMapPositionFromScreen(Point2D screenPx, Point2D lonLatOut) {}
	public static void setDayMode(boolean day) {}
	public static void redrawMap() {}
	public static void surfaceCreate(AssetManager assets, float density, int decorW, int decorH, String mapsDir, String configName, String mapFileName, stMapPoint centerLonLat, float zoom) {}
	public static void surfaceChange(int w, int h) {}
	public static void surfacePaused() {}
	public static void switchMap(String mapsDir, String configName, String mapFileName) {}
	public static void getGLProgramsCompilationResults(GLProgramCompilationResultsCollection out) {}
	public static void setRoutes(MapIconsCollection wayPoints) {}
	public static void setTrace(TracePointsCollection trace) {}
	public static RoadResultItem[] searchClosestRoad(double lon, double lat, double favLon, double favLat) { return null; }
	public static RoadResultItem[] searchMapRoads(String term, String area, Boolean onlyVisible, double gpsLon, double gpsLat, double ctrLon, double ctrLat, int zoom, int searchTypesMask, int poiType) { return null; }
	public static RoadResultItem[] searchMapRoadsInLatLon(double lat, double lon, boolean onlyVisible, double gpsLon, double gpsLat, double ctrLon, double ctrLat, int zoom, int searchTypesMask, int poiType) { return null; }
	public static int checkPointBelongsToMap(double lat, double lon) { return 0; }
	public static void RoadMatchProcess(float lat, float lon, float headingDeg, float speedMps, long fixTimeDeciSec, boolean liveTrack, RoadMatchResult out) {}
	public static int[] routeDijkstra(int fromNode, int toNode, int searchMode, int turnPenaltyMode) { return null; }
	public static stMapPoint[] readEdgePoints(int fromNode, int toNode, readEdgePointsResult out) { return new stMapPoint[0]; }
	public static stMapPoint[] readEdgeID(int edgeId, int anchorNode, Boolean invertWay, readEdgePointsResult out) { return new stMapPoint[0]; }
	public static void setRoutingTrafficData(ArrayList<RoutingSegmentInfo> segments) {}
	public static void updateLocalTrafficData(HashMap<Integer, SegmentInfo> segments) {}
	public static Object evledexLoggerCreateNewFile(String dirPath, String ext, evledexLoggerCreateNewFileResult out) { out.recordFile = new java.io.File(dirPath, "current." + (ext == null ? "slg" : ext)).getPath(); return out.recordFile; }
	public static Object evledexLoggerOpen(String filePath, String ext, evledexLoggerOpenResult out) { return null; }
	public static void evledexLoggerClose(Object h) {}
	public static void evledexLoggerRecordPoint(Object h, TracePos p) {}
	public static void evledexLoggerLogPOI(Object h, TracePos p, int mainType, int subType, int direction) {}
	public static void evledexLoggerLogInfoPoint(Object h, TracePos p, int mainInfo, int subInfo, int direction, String text) {}
	public static void evledexLoggerSetLabel(Object h, String label) {}
	public static void evledexLoggerSetUploaded(Object h, double oleDate) {}
	public static void evledexLoggerWriteHeader(Object h, boolean flag) {}
	public static void evledexLoggerrewriteFileWithPoints(Object h, TracePos[] pts) {}
	public static LogEntryEvledexSuper[] evledexLoggerGetDataPoints(Object h, String path) { return new LogEntryEvledexSuper[0]; }
	public static TracePos[] evledexLoggerGetGPSPoints(Object h, String path) { return new TracePos[0]; }
}
