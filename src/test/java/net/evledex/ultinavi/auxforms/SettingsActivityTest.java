/*
 * Tests the settings screen. One test changes every toggle and choice, saves, checks the result
 * extras and then reruns onCreate and loadSettings to read each value back. It then builds the
 * screen again to see the language, layout scale and map applied. The other test checks that each
 * link row starts its screen for a result. After each test the static preferences are cleared
 * through reflection and reloaded, so no test sees another's choices.
 */
package net.evledex.ultinavi.auxforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;
import java.lang.reflect.Field;

import net.evledex.Screen;
import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.UserSettings.DijkstraDirectedTurnsPenaltyMode;
import net.evledex.ultinavi.datamodels.UserSettings.DijkstraSearchMode;
import net.evledex.ultinavi.datamodels.UserSettings.LabelsDisplayModes;
import net.evledex.ultinavi.datamodels.UserSettings.LangageCodes;
import net.evledex.ultinavi.datamodels.UserSettings.MapColorsMode;
import net.evledex.ultinavi.datamodels.UserSettings.UIMagnificationFactor;
import net.evledex.ultinavi.datamodels.UserSettings.VehicleTypes;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	/** UserSettings keeps its preferences for the whole sandbox: the next test starts from the defaults again. */
	@After
	public void forgetSettings() throws Exception {
		// mSettings is a private static field, so it is reached by reflection, and get(null) reads
		// it without an instance.
		Field f = UserSettings.class.getDeclaredField("mSettings");
		f.setAccessible(true);
		((SharedPreferences) f.get(null)).edit().clear().commit();
		// Reloading makes values read through UserSettings come from the cleared store again.
		UserSettings.loadSettings();
	}

	private static void install(String id) throws Exception {
		File folder = new File(sbNaviApplication.getStorageMapsDirFile(), id);
		folder.mkdirs();
		// The archive path is relative to the working directory of the test run, and the map is
		// unpacked into its own folder named by id.
		SbUtils.unzipFileToDirectory(new File("stubs/data/maps/" + id + ".zip"), folder);
		// Rereading the configs makes the new folder appear in mapConfigs, which the map choice
		// below lists and indexes.
		sbNaviApplication.mapConfigs.readAvailableConfigs();
	}

	/** Taps the row, then picks the dialog's item at that index and presses OK. */
	private static void choose(Activity a, String after, String row, int index) {
		// after names a text that the row search starts from, with null meaning the top. It tells
		// apart rows that show the same text, such as the two "100%" rows.
		Screen.tap(a, after, row);
		Screen.pick(index);
	}

	@Test
	public void everyChangedSettingIsKeptAfterARestartAndLanguageAndMagnificationApply() throws Exception {
		install("gr");
		install("ww");
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Each tap flips a toggle from its default. The checks after the restart follow this same
		// order, so for example Updates Notifications ends false and Stay Always On ends true.
		for (String toggle : new String[] { "Updates Notifications", "Evledex4Real", "Snap to Road", "Stay Always On",
				"Startup Route Recording", "Repeat Route Simulation", "Auto-Map Switch", "Search In Visible Map Area" })
			Screen.tap(a, toggle);
		// Rows are found by the value they show now, and the index is the enum's int position in
		// the dialog. The language applies at once, so the locale is already "el" on the next
		// line.
		choose(a, null, "English", LangageCodes.Greek.toInt());
		assertEquals("el", RuntimeEnvironment.getApplication().getResources().getConfiguration().getLocales().get(0).getLanguage());
		choose(a, null, MapColorsMode.Auto.toName(), MapColorsMode.Night.ToInt());
		choose(a, null, VehicleTypes.CarSlow.toName(), VehicleTypes.Truck.ToInt());
		// The map row shows the currently selected Greece map, and the index picked is where "ww"
		// sits in mapConfigs.
		choose(a, null, "Greece - Athens centre v.3", sbNaviApplication.mapConfigs.indexOf(sbNaviApplication.mapConfigs.itemWithID("ww")));
		choose(a, null, DijkstraSearchMode.Fastest.toName(), DijkstraSearchMode.Shortest.ToInt());
		choose(a, null, DijkstraDirectedTurnsPenaltyMode.None.toName(), DijkstraDirectedTurnsPenaltyMode.AvoidTurns.ToInt());
		choose(a, null, "100%", UIMagnificationFactor.Large150.ToInt());
		// Once the first magnification row reads "150%", the second still reads "100%", and the
		// search starts after "150%" to reach it.
		choose(a, "150%", "100%", UIMagnificationFactor.Small75.ToInt());
		// "Hybrid" is looked for after the "ROAD LABELS" heading, so it is the labels choice and
		// not some other row.
		Screen.tap(a, "ROAD LABELS", "Hybrid");
		Screen.tap(a, "Fast speed (x4)");
		Screen.pressButton(a, R.id.button_right);

		Intent result = shadowOf(a).getResultIntent();
		assertTrue(result.getBooleanExtra("EnableSb4RWasChanged", false));
		assertEquals(2, result.getIntExtra("EnableSb4RAction", 0));
		assertTrue(result.getBooleanExtra("mapWasChanged", false));
		assertTrue(result.getBooleanExtra("fontMagnificationWasChanged", false));

		((sbNaviApplication) RuntimeEnvironment.getApplication()).onCreate();
		// loadSettings follows onCreate, so every getter below reads the stored preferences rather
		// than values left over from the screen.
		UserSettings.loadSettings();
		assertFalse(UserSettings.getNotifyForUpdates());
		assertFalse(UserSettings.getEnableSb4R());
		assertFalse(UserSettings.getSnapToRoad());
		assertTrue(UserSettings.getStayAlwaysOn());
		assertFalse(UserSettings.getStartupRouteRecording());
		assertTrue(UserSettings.getRepeatRouteReplay());
		assertFalse(UserSettings.getAutoMapSwitch());
		assertTrue(UserSettings.getSearchOnlyInVisibleArea());
		assertEquals(LangageCodes.Greek, UserSettings.getLangageCode());
		assertEquals(MapColorsMode.Night, UserSettings.getMapColorsMode());
		assertEquals(VehicleTypes.Truck, UserSettings.getVehicleType());
		assertEquals("ww", UserSettings.getSelectedMapID());
		assertEquals(DijkstraSearchMode.Shortest, UserSettings.getDijkstraSearchMode());
		assertEquals(DijkstraDirectedTurnsPenaltyMode.AvoidTurns, UserSettings.getDijkstraDirectedTurnsPenaltyMode());
		assertEquals(UIMagnificationFactor.Large150, UserSettings.getLayoutMagnificationFactor());
		assertEquals(UIMagnificationFactor.Small75, UserSettings.getLabelsMagnificationFactor());
		assertEquals(LabelsDisplayModes.ModeHybrid, UserSettings.getLabelsDisplayMode());
		assertEquals(2, UserSettings.getSimulationSpeedUpFactor());

		// The next screen opens in the language and at the layout scale chosen, on the map chosen.
		float density = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
		SettingsActivity b = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals(density * 1.5f, RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density, 1e-3);
		assertEquals("el", RuntimeEnvironment.getApplication().getResources().getConfiguration().getLocales().get(0).getLanguage());
		// The second screen lists the chosen World map's label, which shows the selected map was
		// applied.
		assertTrue(Screen.texts(b).contains("World - World overview v.1"));
	}

	@Test
	public void itsLinksOpenTheirScreens() {
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Each pair holds a row text and the activity class it must start, and the row text serves
		// as the assertion message.
		String[][] links = { { "System Information", SystemInfoActivity.class.getName() },
				{ "Maps and Voices", MapsListActivity.class.getName() }, { "User Account", LoginActivity.class.getName() },
				{ "App Edition and Upgrades", AppVersionActivity.class.getName() }, { "User Macros", MacrosListActivity.class.getName() } };
		for (String[] link : links) {
			Screen.tap(a, link[0]);
			// getNextStartedActivityForResult takes the intent from the queue, so each pass sees
			// only the screen its own tap started.
			assertEquals(link[0], link[1], shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
		}
	}
}
