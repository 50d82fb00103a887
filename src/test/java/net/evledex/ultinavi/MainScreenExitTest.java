/*
 * Checks that the main screen's back button needs two presses to leave. The first press only shows
 * a toast and starts nothing. The second press starts the exit activity in a new, cleared task
 * that is kept out of the recents list, and it finishes the main screen.
 */
package net.evledex.ultinavi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import net.evledex.Screen;
import net.evledex.ultinavi.auxforms.ExitActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenExitTest {

	@Test
	public void backOnceWarnsAndBackAgainLeavesThroughTheExitScreenOnAFreshTaskOutOfTheRecents() throws Exception {
		MainActivity main = MainScreen.open("gr");

		main.onBackPressed();
		Screen.idle();
		assertEquals("Press the Back button again to exit", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		// The peek leaves any started intent queued, so a null here means the first press started
		// no activity at all.
		assertNull(shadowOf(main).peekNextStartedActivity());

		main.onBackPressed();
		Screen.idle();
		Intent exit = shadowOf(main).getNextStartedActivity();
		assertEquals(ExitActivity.class.getName(), exit.getComponent().getClassName());
		int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;
		// Masking with the three flags checks only that each one is set, so other flags on the
		// intent do not fail the test.
		assertEquals(flags, exit.getFlags() & flags);
		assertTrue(main.isFinishing());
		// Running the exit activity from that same intent shows that it finishes itself as soon as
		// it is set up.
		assertTrue(Robolectric.buildActivity(ExitActivity.class, exit).setup().get().isFinishing());
	}
}
