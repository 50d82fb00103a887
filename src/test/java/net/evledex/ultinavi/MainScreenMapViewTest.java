package net.evledex.ultinavi;

import static org.junit.Assert.assertEquals;

import net.evledex.Screen;
import net.evledex.ultinavi.auxforms.SettingsActivity;
import net.evledex.ultinavi.datamodels.MapSettings;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Map view: zoom, rotation and tilt by fingers and buttons, night colours, the switch between world and country map. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenMapViewTest {

	/** The settings are statics that outlive a test. */
	@After
	public void dayAgain() {
		UserSettings.setMapColorsMode(UserSettings.MapColorsMode.Auto);
	}

	@Test
	public void fingersAndButtonsZoomRotateAndTiltTheMapAndTheSettingsTurnItToNight() {
		MainActivity a = MainScreen.open("gr");
		MainScreen.surface(a);
		a.findViewById(R.id.button_track).performClick();
		MainScreen.fix(37.9760, 23.7310, 0f, 0f); // at Syntagma, facing north
		MainScreen.frame(a);
		float zoom = MainScreen.view()[5];

		MainScreen.doubleTap(a);
		MainScreen.frame(a);
		assertEquals(zoom + 1, MainScreen.view()[5], 1e-4);
		assertEquals((int) zoom + 1, OpenGLView.modelCurrentZoom);
		assertEquals((int) zoom + 1, MapSettings.lastMapZoom());

		// pinch from 200 px apart to 50: a quarter, two levels out
		MainScreen.twoFingers(a, new float[] { 60, 235, 260, 235 }, new float[] { 80, 235, 240, 235 }, new float[] { 135, 235, 185, 235 });
		MainScreen.frame(a);
		assertEquals(zoom - 1, MainScreen.view()[5], 1e-4);
		assertEquals((int) zoom - 1, MapSettings.lastMapZoom());

		// north up by the compass button, then the line between the fingers turns a quarter clockwise
		a.findViewById(R.id.button_compass).performClick();
		MainScreen.frame(a);
		assertEquals(0, OpenGLView.modelRotation, 1e-3);
		MainScreen.twoFingers(a, new float[] { 60, 235, 260, 235 }, new float[] { 65, 215, 255, 255 }, new float[] { 160, 135, 160, 335 });
		MainScreen.frame(a);
		assertEquals(270, MainScreen.view()[6], 1e-3);
		assertEquals(270, OpenGLView.modelRotation, 1e-3);

		// both fingers down a long way lay the map flat; then up by 100 px tilt it by 100 / 4 degrees
		MainScreen.twoFingers(a, new float[] { 60, 100, 260, 100 }, new float[] { 60, 120, 260, 120 }, new float[] { 60, 400, 260, 400 });
		MainScreen.frame(a);
		assertEquals(0, MainScreen.view()[7], 1e-3);
		MainScreen.twoFingers(a, new float[] { 60, 300, 260, 300 }, new float[] { 60, 280, 260, 280 }, new float[] { 60, 200, 260, 200 });
		MainScreen.frame(a);
		assertEquals(-25, MainScreen.view()[7], 1e-3);
		assertEquals(-25, OpenGLView.modelTilt, 1e-3);

		a.findViewById(R.id.button_compass).performClick();
		MainScreen.frame(a);
		assertEquals(0, MainScreen.view()[6], 1e-3);
		assertEquals(0, OpenGLView.modelRotation, 1e-3);
		assertEquals(-25, MainScreen.view()[7], 1e-3);

		// day or night: the settings' map colours
		assertEquals(UserSettings.MapColorsMode.Auto, UserSettings.getMapColorsMode());
		a.findViewById(R.id.button_settings).performClick();
		SettingsActivity settings = Screen.opened(a, SettingsActivity.class);
		Screen.tap(settings, "Automatic Day/Night Selection");
		Screen.pick(UserSettings.MapColorsMode.Night.ordinal());
		Screen.pressButton(settings, R.id.button_right);
		Screen.back(a, settings);
		MainScreen.frame(a);
		assertEquals(0, a.glview.renderer.mLastDayMode);

		a.findViewById(R.id.button_settings).performClick();
		settings = Screen.opened(a, SettingsActivity.class);
		Screen.tap(settings, "Night");
		Screen.pick(UserSettings.MapColorsMode.Day.ordinal());
		Screen.pressButton(settings, R.id.button_right);
		Screen.back(a, settings);
		MainScreen.frame(a);
		assertEquals(1, a.glview.renderer.mLastDayMode);
	}

	/**
	 * The renderer switches maps when the zoom level changes: out to level 5 or less the world map
	 * takes over, in to 6 or more the country map under the centre comes back. The Free edition
	 * holds the world map and one country map.
	 */
	@Test
	public void theWorldMapTakesOverAwayFromTheCountryMapAndTheCountryMapComesBackOverIt() {
		MapSettings.setLastMapZoom(8); // a new install's zoom: the map settings are statics that outlive a test
		MainActivity a = MainScreen.open("ww", "gr");
		assertEquals(2, sbNaviApplication.mapConfigs.size());
		assertEquals("gr", sbNaviApplication.mapConfigs.activeConfig.configID);
		MainScreen.surface(a);
		a.findViewById(R.id.button_track).performClick();
		MainScreen.fix(37.97555, 23.7285, 10f, 80f);
		MainScreen.frame(a);

		// the position leaves Athens centre (the map covers 23.70..23.76 E, 37.96..38.00 N) for Piraeus
		MainScreen.fix(37.9400, 23.6400, 10f, 250f);
		MainScreen.frame(a);
		assertEquals(23.64, MainScreen.view()[0], 1e-4);
		assertEquals("gr", UserSettings.getSelectedMapID());

		// zoomed out there, a level a pinch: at level 5 the world map takes over
		while (MainScreen.view()[5] > 5) {
			assertEquals("gr", UserSettings.getSelectedMapID());
			MainScreen.twoFingers(a, new float[] { 60, 235, 260, 235 }, new float[] { 80, 235, 240, 235 }, new float[] { 110, 235, 210, 235 });
			MainScreen.frame(a);
		}
		assertEquals(5, MainScreen.view()[5], 1e-4);
		assertEquals("ww", UserSettings.getSelectedMapID());
		assertEquals("ww", sbNaviApplication.mapConfigs.activeConfig.configID);

		// zoomed in over Piraeus the world map stays: no country map there
		MainScreen.doubleTap(a);
		MainScreen.frame(a);
		assertEquals(6, MainScreen.view()[5], 1e-4);
		assertEquals("ww", sbNaviApplication.mapConfigs.activeConfig.configID);

		// back in Athens, zooming in brings the country map and its roads back
		MainScreen.fix(37.97555, 23.7285, 10f, 80f);
		MainScreen.frame(a);
		assertEquals("", MainScreen.text(a, R.id.fixed_road_label));
		MainScreen.doubleTap(a);
		MainScreen.frame(a);
		assertEquals("gr", UserSettings.getSelectedMapID());
		assertEquals("gr", sbNaviApplication.mapConfigs.activeConfig.configID);
		MainScreen.fix(37.97556, 23.7290, 10f, 80f);
		assertEquals("Vasilissis Amalias", MainScreen.text(a, R.id.fixed_road_label));
	}
}
