package net.evledex.lda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.evledex.stubs.StandInServers;
import net.evledex.ultinavi.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LDAMainActivityTest {

	private LDAMainActivity screen;

	@Before
	public void openScreen() throws Exception {
		StandInServers.startFtpServer();
		screen = Robolectric.buildActivity(LDAMainActivity.class).setup().get();
	}

	/** The row of the list whose title is the given text, as the screen's adapter draws it. */
	private View row(String title) {
		ListView list = (ListView) screen.findViewById(R.id.list_view);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			TextView t = (TextView) v.findViewById(R.id.textView_Title);
			if (v.findViewById(R.id.tableRow_container) != null && t != null && title.equals(t.getText().toString()))
				return v;
		}
		throw new AssertionError("no row " + title);
	}

	private String subtitle(String title) {
		return ((TextView) row(title).findViewById(R.id.textView_Subtitle)).getText().toString();
	}

	private void click(String title) {
		row(title).findViewById(R.id.tableRow_container).performClick();
	}

	private void refreshAndWait() throws Exception {
		click("Refresh");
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
		assertArrayEquals(new String[] { "20240610_temperature.tif" }, temperature.sourceDir().list());
		assertEquals("3 days temperature prediction: 10/06/24 06:00", subtitle("Temperature"));
		assertEquals("Refresh", ((TextView) row("Refresh").findViewById(R.id.textView_Title)).getText().toString());
	}

	@Test
	public void aSourceWhoseNewestFileIsOlderThanItsObsoleteLimitIsNotTaken() throws Exception {
		refreshAndWait();

		LDAsource fire = LDAsourcesCollection.sharedInstance().itemWithID("FIRE");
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
}
