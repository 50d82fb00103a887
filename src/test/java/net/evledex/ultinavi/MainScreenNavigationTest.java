package net.evledex.ultinavi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.evledex.Screen;
import net.evledex.ultinavi.classes.NavAssistant;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.datamodels.MapIcon;
import net.evledex.ultinavi.datamodels.RouteEdge;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.inapp.InAppProduct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Navigation: fixes along the route make NavAssistant announce the next turn, with the voice's
 * files where the edition allows sound guidance (Gold here, set by the test), and a position that
 * leaves the route gets a new one.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenNavigationTest {

	/** The voice files of the tone voice, in the order they were asked to play. */
	private final List<DataSource> played = Collections.synchronizedList(new ArrayList<>());
	private File voice;

	private List<String> played() {
		List<String> names = new ArrayList<>();
		synchronized (played) {
			for (DataSource d : played)
				for (String name : voice.list())
					if (DataSource.toDataSource(new File(voice, name).getAbsolutePath()).equals(d)) names.add(name);
		}
		return names;
	}

	@Test
	public void fixesAlongTheRouteAnnounceTheNextTurnAndLeavingItReroutes() throws Exception {
		sbNaviApplication.licenseWasActivated(InAppProduct.AppVersionType.Gold);
		voice = new File(sbNaviApplication.getStorageVoicesDirFile(), "en_tone");
		voice.mkdirs();
		SbUtils.unzipFileToDirectory(new File("stubs/data/voices/en_tone.zip"), voice);
		sbNaviApplication.voiceConfigs.readAvailableConfigs();
		UserSettings.setSelectedVoiceID("en_tone");
		UserSettings.setAudioVolumeIndex(UserSettings.AUDIO_VOLUME_INDEXES - 1);
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(400, 0);
		});

		MainActivity a = MainScreen.open("gr");
		MainScreen.surface(a);
		MainScreen.fix(37.97555, 23.7285, 10f, 80f); // eastwards on Vasilissis Amalias
		MainScreen.longPress(a, 37.97825, 23.7345); // Mitropoleos
		MainScreen.pins(a).get(1).mImageView.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Route to here
		MainScreen.routeResult(a);
		MainScreen.wait(1000);
		assertEquals(List.of("routecalculation.wav"), played());
		NavAssistant nav = sbNaviApplication.navAssistant;
		assertEquals(NavAssistant.NavAssistantState.NavAssistantStateRunning, nav.getState());

		// along edge 1 (225 m) to node 2, straight on along edge 2 (312 m), left at node 3 into Mitropoleos
		MainScreen.fix(37.97565, 23.7300, 10f, 80f);
		assertEquals(1, nav.curEdge.getEdgeID());
		assertEquals(View.VISIBLE, a.findViewById(R.id.image_nav_assist_sign).getVisibility());
		assertEquals(R.drawable.mandatory_road_sign_go_straight, MainScreen.image(a, R.id.image_nav_assist_sign));
		assertEquals(List.of("routecalculation.wav"), played()); // going straight on is not spoken

		MainScreen.fix(37.97605, 23.7312, 10f, 80f);
		assertEquals(2, nav.curEdge.getEdgeID());
		assertEquals(R.drawable.mandatory_road_sign_turn_left, MainScreen.image(a, R.id.image_nav_assist_sign));
		assertEquals("294m", MainScreen.text(a, R.id.textview_nav_assist_sign));
		MainScreen.wait(2000);
		assertEquals(List.of("routecalculation.wav", "after.wav", "300.wav", "meters.wav", "turnleft.wav"), played());

		MainScreen.fix(37.97625, 23.7325, 10f, 80f);
		assertEquals("178m", MainScreen.text(a, R.id.textview_nav_assist_sign));
		assertTrue(MainScreen.text(a, R.id.drive_button_left).matches("DD: 3\\d\\d m"));
		MainScreen.fix(37.97635, 23.7333, 10f, 80f);
		MainScreen.wait(2000);
		assertEquals(List.of("routecalculation.wav", "after.wav", "300.wav", "meters.wav", "turnleft.wav",
				"after.wav", "100.wav", "meters.wav", "turnleft.wav"), played());

		// instead of turning the driver goes back west and takes Ermou (one way north) at node 2: off the route
		MainScreen.fix(37.97600, 23.7314, 10f, 260f);
		assertEquals(2, nav.curEdge.getEdgeID());
		MainScreen.fix(37.9770, 23.73105, 10f, 0f);
		assertEquals(null, nav.curEdge);
		assertEquals(NavAssistant.NavAssistantState.NavAssistantStateRunning, nav.getState());
		// NavAssistant waits 15 s of the clock off the route before it reroutes
		nav.lastTimeOnRoute = new Date(System.currentTimeMillis() - 16_000);
		MainScreen.fix(37.9775, 23.73105, 10f, 0f);
		// rerouted (RestartPending while the route job runs) from where Ermou leads, node 5, to the pin's node 3
		MapIcon there = sbNaviApplication.wayPoints.get(1);
		Screen.await("the new route", () -> nav.getState() == NavAssistant.NavAssistantState.NavAssistantStateRunning && nav.route.getFromNodeID() == 5);
		assertEquals(there.routeSegment, nav.route);
		assertEquals(3, nav.route.getToNodeID());
		List<String> edges = new ArrayList<>();
		for (RouteEdge e : nav.route)
			edges.add(e.getEdgeID() + " " + e.label);
		assertEquals(List.of("6 Ermou", "5 Stadiou", "7 Mitropoleos"), edges);
		MainScreen.wait(2000);
	}

	@Test
	public void aRouteOfTwoEdgesIsFollowedOntoItsLastEdgeAndEndsThere() throws Exception {
		MainActivity a = MainScreen.open("gr");
		MainScreen.surface(a);
		MainScreen.fix(37.97555, 23.7285, 10f, 80f); // eastwards on Vasilissis Amalias, edge 1
		MainScreen.longPress(a, 37.97628, 23.7330); // further on, edge 2
		MainScreen.pinMenu(MainScreen.pins(a).get(1), "Route to here");
		NavAssistant nav = sbNaviApplication.navAssistant;
		Screen.await("the route", () -> nav.getState() == NavAssistant.NavAssistantState.NavAssistantStateRunning);
		assertEquals(2, nav.route.count());

		MainScreen.fix(37.97565, 23.7300, 10f, 80f);
		assertEquals(1, nav.curEdge.getEdgeID());
		MainScreen.fix(37.97605, 23.7315, 10f, 80f);
		assertEquals(2, nav.curEdge.getEdgeID());
		MainScreen.fix(37.97625, 23.7328, 10f, 80f);
		MainScreen.wait(1500);
		assertEquals(NavAssistant.NavAssistantState.NavAssistantStateIdle, nav.getState());
	}

	@Test
	public void oneFixThatPassesEveryAnnouncementNearTheEndStillEndsTheRoute() throws Exception {
		MainActivity a = MainScreen.open("gr");
		MainScreen.surface(a);
		MainScreen.fix(37.97555, 23.7285, 10f, 80f);
		MainScreen.longPress(a, 37.97628, 23.7330);
		MainScreen.pinMenu(MainScreen.pins(a).get(1), "Route to here");
		NavAssistant nav = sbNaviApplication.navAssistant;
		Screen.await("the route", () -> nav.getState() == NavAssistant.NavAssistantState.NavAssistantStateRunning);

		MainScreen.fix(37.97565, 23.7300, 10f, 80f);
		// straight onto the last edge, within 20 m of its end: 300, 100 and 20 m are passed at once
		MainScreen.fix(37.97625, 23.7328, 10f, 80f);
		assertEquals(2, nav.curEdge.getEdgeID());
		MainScreen.wait(1500);
		assertEquals(NavAssistant.NavAssistantState.NavAssistantStateIdle, nav.getState());
	}
}
