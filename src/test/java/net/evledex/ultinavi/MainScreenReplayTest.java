package net.evledex.ultinavi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.SeekBar;

import java.util.Date;

import net.evledex.Screen;
import net.evledex.ultinavi.auxforms.EvledexDataActivity;
import net.evledex.ultinavi.classes.RouteReplayer;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.datamodels.TracePos;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.util.JNIBridge;
import net.evledex.ultinavi.util.evledexLoggerCreateNewFileResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Replay: a recorded trace replays through RouteReplayer, follows the slider, and stops at the Free edition's 20 s. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenReplayTest {

	private static final int POINTS = 40;
	private static final double START_LAT = 37.9755, STEP_LAT = 0.0000875;

	/**
	 * A trace of 40 s recorded by the engine's logger, as the route recorder writes it: one point a
	 * second, 10 m/s north along Panepistimiou (node 1 23.7275,37.9755 to node 4 at 37.9790). It starts
	 * at 2026-12-17 00:00:00.003 UTC, a time whose day count turns back into 2 ms if cut instead of rounded.
	 */
	private static void recordedTrace(String label) {
		evledexLoggerCreateNewFileResult created = new evledexLoggerCreateNewFileResult();
		Object log = JNIBridge.evledexLoggerCreateNewFile(sbNaviApplication.getRecordingsDirPath(), null, created);
		long start = 1_797_465_600_003L;
		for (int i = 0; i < POINTS; i++)
			JNIBridge.evledexLoggerRecordPoint(log, new TracePos(START_LAT + i * STEP_LAT, 23.7275, SbUtils.DateToDouble(new Date(start + i * 1000L)), 10, 0, 70, 1.0));
		JNIBridge.evledexLoggerSetLabel(log, label);
		JNIBridge.evledexLoggerClose(log);
	}

	@Test
	public void aRecordedTraceReplaysFollowsTheSliderAndStopsAtTheFreeEditionsLimit() {
		recordedTrace("Drive to Omonia");
		MainActivity a = MainScreen.open("gr");
		MainScreen.surface(a);

		a.findViewById(R.id.button_sboingdata).performClick();
		EvledexDataActivity data = Screen.opened(a, EvledexDataActivity.class);
		Screen.tap(data, "Drive to Omonia");
		Screen.pressButton(data, R.id.button_play);
		Screen.back(a, data);
		RouteReplayer replayer = sbNaviApplication.routeReplayer;
		assertEquals(RouteReplayer.RouteReplayerStateTypes.RouteReplayerStateRunning, replayer.state);
		assertEquals(RouteReplayer.RouteReplayerSourceType.RouteReplayerSourceTraceRecording, replayer.sourceType);
		assertEquals(POINTS, replayer.getTracePoints().count());
		SeekBar slider = a.findViewById(R.id.slider_replay);
		assertEquals(View.VISIBLE, slider.getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.button_replay_stop).getVisibility());
		assertTrue(a.glview.trackState);

		// the replayed points are the position: a second of trace every half second (speed-up x2)
		MainScreen.wait(2000);
		int at = replayer.getCurrentPointInEdgeIndex();
		assertTrue(at >= 3);
		assertEquals(START_LAT + at * STEP_LAT, a.gpsLocation.getLatitude(), 5e-6);
		assertEquals(23.7275, MainScreen.view()[0], 1e-5);
		assertEquals(START_LAT + at * STEP_LAT, MainScreen.view()[1], 1e-5);
		assertEquals(100 * at / POINTS, slider.getProgress());
		assertEquals("36 km/h", MainScreen.text(a, R.id.drive_button_left));
		assertEquals("Panepistimiou", MainScreen.text(a, R.id.fixed_road_label));

		// the user drags the slider to a quarter: the replay goes on from point 10
		SeekBar.OnSeekBarChangeListener drag = shadowOf(slider).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(slider);
		assertEquals(RouteReplayer.RouteReplayerStateTypes.RouteReplayerStatePaused, replayer.state);
		slider.setProgress(25);
		drag.onProgressChanged(slider, 25, true);
		drag.onStopTrackingTouch(slider);
		assertEquals(RouteReplayer.RouteReplayerStateTypes.RouteReplayerStateRunning, replayer.state);
		assertEquals(10, replayer.getCurrentPointInEdgeIndex());
		assertEquals(START_LAT + 10 * STEP_LAT, a.gpsLocation.getLatitude(), 5e-6);

		// the Free edition replays 20 s of a trace: the replay stops at the point 20 s in
		Screen.await("the end of the replay", () -> {
			MainScreen.wait(500);
			return replayer.state == RouteReplayer.RouteReplayerStateTypes.RouteReplayerStateIdle;
		});
		assertEquals(20, replayer.getCurrentPointInEdgeIndex());
		assertEquals(START_LAT + 20 * STEP_LAT, a.gpsLocation.getLatitude(), 5e-6);
		assertEquals("You are only allowed 20sec of replay in the Free edition. Please upgrade to a higher edition for more.", Screen.dialogMessage());
		assertEquals(View.INVISIBLE, slider.getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.button_replay_stop).getVisibility());
	}
}
