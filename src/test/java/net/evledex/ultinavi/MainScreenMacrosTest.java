package net.evledex.ultinavi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import net.evledex.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenMacrosTest {

	@Test
	public void theCruiseMacroFollowsThePositionTiltedAndZoomedAndTheFreeEditionKeepsNoSecondMacro() throws Exception {
		MainActivity main = MainScreen.open("gr");
		MainScreen.fix(37.9790, 23.7275, 0, 0);

		// The macros list: "add current view", then the stored macros (the Free edition's one preset).
		Screen.pressButton(main, R.id.button_shortcuts);
		assertEquals(2, Screen.dialog().getListView().getAdapter().getCount());
		shadowOf(Screen.dialog()).clickOnItem(1);
		Screen.idle();

		float[] view = MainScreen.view();
		assertEquals(17f, view[5], 0f);
		assertEquals(-43f, view[7], 0f);
		assertEquals(23.7275f, view[0], 1e-5f);
		assertEquals(37.9790f, view[1], 1e-5f);
		assertTrue(main.glview.trackState);

		// Keeping the current view as a second macro is refused in the Free edition.
		Screen.pressButton(main, R.id.button_shortcuts);
		shadowOf(Screen.dialog()).clickOnItem(0);
		Screen.idle();
		assertEquals("You are only allowed 1 macros in the Free edition. Please upgrade to a higher edition for more.", Screen.dialogMessage());
		assertNull(shadowOf(main).peekNextStartedActivity());
	}
}
