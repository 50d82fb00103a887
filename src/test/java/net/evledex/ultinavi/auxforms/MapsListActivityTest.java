/*
 * Tests the maps and voices download screen against the web service started before each test. In
 * the Free edition one country map installs, while a second map and any voice are refused with
 * limit messages, and the map is then deleted. With a Gold license a voice installs into the
 * voices folder and is deleted. The helpers open the screen once the server's list shows, confirm
 * a download and wait for it, and delete a row by long press.
 */
package net.evledex.ultinavi.auxforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import java.io.File;

import net.evledex.Screen;
import net.evledex.stubs.StandInServers;
import net.evledex.ultinavi.R;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.inapp.InAppProduct;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapsListActivityTest {

	@Before
	public void startServer() {
		// Started before each test because the screen loads its list from this service as soon as
		// it opens.
		StandInServers.startWebService();
	}

	private static String dialogTitle() {
		// Returns null when no dialog is up, so the await conditions can poll it safely before any
		// box appears.
		return Screen.dialog() == null ? null : String.valueOf(shadowOf(Screen.dialog()).getTitle());
	}

	/** Opens the screen and waits until the list of the server is shown. */
	private static MapsListActivity open() {
		MapsListActivity a = Robolectric.buildActivity(MapsListActivity.class).setup().get();
		// The server list arrives after setup, so the test waits until the "Continents" row is
		// shown.
		Screen.await("the maps list", () -> Screen.texts(a).contains("Continents"));
		return a;
	}

	/** Confirms the download asked for and waits until it is unpacked. */
	private static void confirmDownload() {
		// The caller's tap must already have raised the confirmation box, so a download request is
		// expected here.
		assertEquals("Confirmation", dialogTitle());
		Screen.dialogButton(DialogInterface.BUTTON_POSITIVE);
		// Downloading and unpacking run after the confirmation, and the "Success" box appears only
		// once both are done.
		Screen.await("the download", () -> "Success".equals(dialogTitle()));
		assertEquals("Download finished successfully!", Screen.dialogMessage());
		Screen.dialogButton(DialogInterface.BUTTON_POSITIVE);
	}

	/** Long-presses the row and confirms "Delete this?". */
	private static void delete(MapsListActivity a, String text) {
		// Screen.position finds the row's index in any section (null), and Screen.show returns the
		// holder whose tableRow_container is long-pressed.
		Screen.show(a, Screen.position(a, null, text)).tableRow_container.performLongClick();
		// Idling lets the long click raise its "Delete this?" dialog.
		Screen.idle();
		assertEquals("Delete this?", Screen.dialogMessage());
		Screen.dialogButton(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void onFreeOneCountryMapInstallsAndDeletesAndNoSecondMapNorVoiceIsAllowed() {
		MapsListActivity a = open();
		// Drills from continent to country, and tapping the country asks for that map's download.
		Screen.tap(a, "Europe");
		Screen.tap(a, "Greece");
		assertEquals("Are you sure you want to download the map of Greece, version 3, Athens centre?", Screen.dialogMessage());
		confirmDownload();

		File folder = new File(sbNaviApplication.getStorageMapsDirFile(), "gr");
		assertTrue(new File(folder, "roads.graph").isFile());
		assertEquals("Greece", sbNaviApplication.mapConfigs.itemWithID("gr").country);
		// The first "Greece" row anywhere equals the "Greece" row under "Downloaded Maps", so the
		// installed map is listed in that section, ahead of the other Greece row.
		assertEquals(Screen.position(a, null, "Greece"), Screen.position(a, "Downloaded Maps", "Greece"));

		// A second country map is past the Free edition's limit.
		Screen.tap(a, "Europe");
		Screen.tap(a, "Cyprus");
		assertEquals("You are only allowed 1 Maps in the Free edition. Please upgrade to a higher edition for more.", Screen.dialogMessage());
		Screen.dialogButton(DialogInterface.BUTTON_POSITIVE);
		// No config for "cy" shows the refusal came before any download began.
		assertNull(sbNaviApplication.mapConfigs.itemWithID("cy"));

		// Free holds no voice.
		Screen.pressButton(a, R.id.radiogroup_mode_voices);
		Screen.check(a, "Tones (English)");
		Screen.tap(a, "Download Voices");
		assertEquals("You are only allowed 0 Voices in the Free edition. Please upgrade to a higher edition for more.", Screen.dialogMessage());
		Screen.dialogButton(DialogInterface.BUTTON_POSITIVE);

		// The list returns to maps, because the Greece row to delete is shown there.
		Screen.pressButton(a, R.id.radiogroup_mode_maps);
		delete(a, "Greece");
		assertFalse(folder.exists());
		assertNull(sbNaviApplication.mapConfigs.itemWithID("gr"));
		// Only the texts before "Continents" are searched, which is the downloaded section, since
		// Greece is still offered under Europe further down.
		assertFalse(Screen.texts(a).subList(0, Screen.texts(a).indexOf("Continents")).contains("Greece"));
	}

	@Test
	public void aPaidEditionInstallsAVoiceIntoTheVoicesFolder() {
		// The license is activated before the screen opens, so the voice limit of Gold applies
		// from the start.
		sbNaviApplication.licenseWasActivated(InAppProduct.AppVersionType.Gold);
		MapsListActivity a = open();
		Screen.pressButton(a, R.id.radiogroup_mode_voices);
		Screen.check(a, "Tones (English)");
		Screen.tap(a, "Download Voices");
		assertEquals("Are you sure you want to download the 1 selected voice(s)?", Screen.dialogMessage());
		confirmDownload();

		assertTrue(new File(sbNaviApplication.getStorageVoicesDirFile(), "en_tone/turnleft.wav").isFile());
		assertNotNull(sbNaviApplication.voiceConfigs.itemWithID("en_tone"));
		// As with the map, the voice's first row is now the one under "Downloaded Voices".
		assertEquals(Screen.position(a, null, "Tones (English)"), Screen.position(a, "Downloaded Voices", "Tones (English)"));

		delete(a, "Tones (English)");
		assertNull(sbNaviApplication.voiceConfigs.itemWithID("en_tone"));
	}
}
