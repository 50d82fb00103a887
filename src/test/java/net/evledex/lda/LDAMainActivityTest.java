/*
 * Drives the LDA main screen against the FTP server started before each test, where Refresh
 * downloads each source's newest file. The tests check the chosen file name, the source folder,
 * the row subtitles and the obsolete-age limit. They also cover a refresh that finishes while the
 * screen is paused, and a channel picked on a source's screen as read back from the downloaded
 * grid.
 */
package net.evledex.lda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.evledex.stubs.StandInServers;
import net.evledex.ultinavi.R;
import net.evledex.ultinavi.datamodels.Rect2Ddouble;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LDAMainActivityTest {

	private ActivityController<LDAMainActivity> controller;
	private LDAMainActivity screen;

	@Before
	public void openScreen() throws Exception {
		StandInServers.startFtpServer();
		// The sources live for the whole run: a channel chosen by another test goes back to the first.
		for (LDAsource source : LDAsourcesCollection.sharedInstance())
			source.setActiveChannel(0);
		// The screen is built after the channel reset, so it starts from channel 0.
		controller = Robolectric.buildActivity(LDAMainActivity.class).setup();
		screen = controller.get();
	}

	/** The row of the list whose title is the given text, as the screen's adapter draws it. */
	private static View row(Activity activity, String title) {
		// Asks the adapter for a fresh view at every position instead of reading the list's
		// children, so rows that are off screen are found too. Views without a tableRow_container
		// are skipped, and the first title that matches wins.
		ListView list = (ListView) activity.findViewById(R.id.list_view);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			TextView t = (TextView) v.findViewById(R.id.textView_Title);
			if (v.findViewById(R.id.tableRow_container) != null && t != null && title.equals(t.getText().toString()))
				return v;
		}
		throw new AssertionError("no row " + title);
	}

	private View row(String title) {
		return row(screen, title);
	}

	private String subtitle(String title) {
		return ((TextView) row(title).findViewById(R.id.textView_Subtitle)).getText().toString();
	}

	private void click(String title) {
		row(title).findViewById(R.id.tableRow_container).performClick();
	}

	private void refreshAndWait() throws Exception {
		click("Refresh");
		waitForTheDownloads();
	}

	/**
	 * Polls until no source is receiving or 30 s pass, idling the main looper each time so
	 * callbacks posted there can run. The final idle flushes whatever the last download posted,
	 * and the assert fails the test on a timeout.
	 */
	private void waitForTheDownloads() throws Exception {
		long deadline = System.currentTimeMillis() + 30000;
		while (LDAsourcesCollection.sharedInstance().isReceivingAny() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(LDAsourcesCollection.sharedInstance().isReceivingAny());
	}

	@Test
	public void refreshDownloadsTheNewestFileIntoTheSourceFolderAndShowsItsTime() throws Exception {
		refreshAndWait();

		LDAsource temperature = LDAsourcesCollection.sharedInstance().itemWithID("TM");
		assertEquals("20240610_temperature.tif", temperature.currentFileName);
		// Only the newest file ends up in the source folder: the listing holds exactly one entry.
		assertArrayEquals(new String[] { "20240610_temperature.tif" }, temperature.sourceDir().list());
		assertEquals("3 days temperature prediction: 10/06/24 06:00", subtitle("Temperature"));
		assertEquals("Refresh", ((TextView) row("Refresh").findViewById(R.id.textView_Title)).getText().toString());
	}

	@Test
	public void aRefreshThatEndsWhileTheScreenIsPausedShowsAsDoneOnItsReturn() throws Exception {
		// The downloads start before the pause and finish while the screen is paused; the checks
		// after resume show the screen catches up on its return.
		click("Refresh");
		controller.pause();
		waitForTheDownloads();
		controller.resume();

		assertEquals("3 days temperature prediction: 10/06/24 06:00", subtitle("Temperature"));
		assertEquals("Refresh", ((TextView) row("Refresh").findViewById(R.id.textView_Title)).getText().toString());
	}

	@Test
	public void aSourceWhoseNewestFileIsOlderThanItsObsoleteLimitIsNotTaken() throws Exception {
		refreshAndWait();

		LDAsource fire = LDAsourcesCollection.sharedInstance().itemWithID("FIRE");
		// Under the 30-day limit the newest FIRE file is too old, so no file is current, the
		// folder stays empty and the subtitle reads no data.
		assertNull(fire.currentFileName);
		assertEquals(0, fire.sourceDir().list().length);
		assertEquals("Fires active spots: (no data)", subtitle("Fires"));

		// Without the limit the same file is taken: the limit, not the server, kept it out.
		fire.daysToObsolete = -1;
		try {
			refreshAndWait();
			assertEquals("20240602120000_fire.tif", fire.currentFileName);
		} finally {
			fire.daysToObsolete = 30;
		}
	}

	@Test
	public void theDownloadedLayerReadsBackInLonLatWithTheValuesOfTheChannelChosenOnItsScreen() throws Exception {
		refreshAndWait();
		click("Temperature");
		// The click starts the source screen for a result. The test builds that screen from the
		// intent it was sent, picks a time row and confirms, which must finish the screen.
		Intent details = shadowOf(screen).getNextStartedActivityForResult().intent;
		LDASourceActivity source = Robolectric.buildActivity(LDASourceActivity.class, details).setup().get();
		row(source, "10/06/2024 07:00").findViewById(R.id.tableRow_container).performClick();
		source.findViewById(R.id.button_right).performClick();
		assertTrue(source.isFinishing());

		// The file covers 2620000..2660000 m east, 4560000..4600000 m north, 4 x 4 cells; its
		// Kelvin grid is 284.15 + row + column, plus 0.25 a channel.
		LDAsource temperature = LDAsourcesCollection.sharedInstance().itemWithID("TM");
		// The row picked above stands for channel 1, whereas openScreen had reset the channel to
		// 0.
		assertEquals(1, temperature.activeChannel());
		Rect2Ddouble bounds = temperature.BoundsWGS();
		assertEquals(23.535860, bounds.left, 1e-6);
		assertEquals(23.895187, bounds.right, 1e-6);
		assertEquals(38.145496, bounds.top, 1e-6);
		assertEquals(37.862359, bounds.bottom, 1e-6);
		// The asserted values match the Kelvin grid minus 273.15. Cell (0,0) with channel 1 is
		// 284.15 + 0.25 = 284.40 K, which gives 11.25. Cell (3,2) adds 5, which gives 16.25.
		assertEquals(11.25, temperature.readValue(0, 0), 1e-3);
		assertEquals(16.25, temperature.readValue(3, 2), 1e-3);
	}
}
