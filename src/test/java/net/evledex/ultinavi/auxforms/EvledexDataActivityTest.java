package net.evledex.ultinavi.auxforms;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import net.evledex.TestMaps;
import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.EvledexRecorderRoute;
import net.evledex.ultinavi.datamodels.TracePointsCollection;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EvledexDataActivityTest {

	@Test
	public void aRouteRecordedFromFedFixesIsListedWithItsPoints() throws Exception {
		TestMaps.startGps();
		// Opened from the main screen's menu without extras (MainActivity.showEvledexDataActivity).
		EvledexDataActivity screen = Robolectric.buildActivity(EvledexDataActivity.class).setup().get();
		screen.findViewById(R.id.button_record).performClick();
		// The main screen hands every GPS fix to the route recorder.
		TestMaps.gpsFix(37.9755, 23.7275, 12f, 80);
		TestMaps.gpsFix(37.9758, 23.7292, 13f, 80);
		TestMaps.gpsFix(37.9760, 23.7310, 11f, 80);
		screen.findViewById(R.id.button_stop).performClick();

		EvledexRecorderRoute[] routes = sbNaviApplication.evledexRoutesRecorder.getRecordingFiles();
		assertEquals(1, routes.length);
		TracePointsCollection points = routes[0].getGPSPoints();
		assertEquals(3, points.size());
		assertEquals(23.7292, points.get(1).loc.getLongitude(), 1e-9);
		assertEquals(13f, points.get(1).loc.getSpeed(), 0);
		// The row of the route (the data file being recorded, listed first, may carry the same date label).
		View row = TestMaps.rowWithSubtitle(screen, "3 points - not uploaded");
		assertEquals(routes[0].label(), ((TextView) row.findViewById(R.id.textView_Title)).getText().toString());
	}
}
