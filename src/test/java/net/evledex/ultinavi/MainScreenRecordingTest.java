/*
 * Drives position fixes through the main screen and checks that the route recorder starts by
 * itself once the speed reaches its threshold. It then stops the recorder from the data screen and
 * reads the closed file back from the recordings directory. Finally a category picked on the data
 * screen logs a point of interest at the last fix.
 */
package net.evledex.ultinavi;

import static org.junit.Assert.assertEquals;

import java.io.File;

import net.evledex.Screen;
import net.evledex.ultinavi.auxforms.EvledexDataActivity;
import net.evledex.ultinavi.auxforms.EvledexDetailsActivity;
import net.evledex.ultinavi.classes.EvledexRecorderBase.EvledexRecorderState;
import net.evledex.ultinavi.classes.EvledexRecorderRoute;
import net.evledex.ultinavi.datamodels.EvledexPoint;
import net.evledex.ultinavi.datamodels.EvledexPointsCollection;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenRecordingTest {

	@Test
	public void drivingFasterThanTenKmhRecordsTheRouteAndTheDataScreenLogsAPoiWhereTheCarIs() throws Exception {
		MainActivity main = MainScreen.open("gr");

		// Walking pace records nothing; from 10 km/h on the recorder starts by itself.
		MainScreen.fix(37.9755, 23.7280, 1.0f, 90);
		// The 1.0 fix leaves the recorder idle, so that fix never becomes part of the route.
		assertEquals(EvledexRecorderState.EvledexRecorderStateIdle, sbNaviApplication.evledexRoutesRecorder.state());
		MainScreen.fix(37.9756, 23.7290, 5.0f, 90);
		// The 5.0 fix is the first at or above the threshold; it starts the recording and becomes
		// its first point.
		assertEquals(EvledexRecorderState.EvledexRecorderStateRecording, sbNaviApplication.evledexRoutesRecorder.state());
		MainScreen.fix(37.9757, 23.7300, 8.0f, 90);
		MainScreen.fix(37.9758, 23.7310, 8.0f, 90);

		// The data screen's stop button closes the route's file.
		Screen.pressButton(main, R.id.button_sboingdata);
		EvledexDataActivity data = Screen.opened(main, EvledexDataActivity.class);
		Screen.pressButton(data, R.id.button_stop);
		assertEquals(EvledexRecorderState.EvledexRecorderStateIdle, sbNaviApplication.evledexRoutesRecorder.state());
		// After the stop, recordFile still names the closed file, which is how the test finds it.
		File recorded = new File(sbNaviApplication.evledexRoutesRecorder.recordFile);
		assertEquals(sbNaviApplication.getRecordingsDirFile(), recorded.getParentFile());
		EvledexRecorderRoute route = new EvledexRecorderRoute(recorded.getName());
		// Three points: the fixes at 5.0, 8.0 and 8.0. The idle fix at 1.0 is left out, as the
		// longitude 23.7290 of point 0 confirms.
		assertEquals(3, route.numOfPoints);
		assertEquals(23.7290, route.getGPSPoints().get(0).loc.getLongitude(), 1e-6);

		// A category of the data screen, its type picked and saved, logs a POI at the last fix.
		Screen.tap(data, "Road works");
		EvledexDetailsActivity details = Screen.opened(data, EvledexDetailsActivity.class);
		Screen.tap(details, "Road closed");
		Screen.pressButton(details, R.id.button_right);
		Screen.back(data, details);
		EvledexPointsCollection pois = sbNaviApplication.evledexDataRecorder.getCurrentFile().getDataPoints();
		assertEquals(1, pois.size());
		EvledexPoint poi = pois.get(0);
		assertEquals(102, poi.mainInfo);
		// The point of interest takes the latitude of the fourth and last fix, 37.9758.
		assertEquals(37.9758, poi.location.getLatitude(), 1e-6);
	}
}
