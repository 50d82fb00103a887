/*
 * Tests adding map favourites. A long press drops a pin, the pin's menu opens the favourite form,
 * and saving hands the form's result back to the main screen, which adds the favourite. One test
 * reruns the application's onCreate and checks that the favourite comes back with its region and
 * appears on the search screen. The other adds five favourites and checks that the Free edition
 * refuses a sixth with a message and no new entry.
 */
package net.evledex.ultinavi.auxforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.evledex.Screen;
import net.evledex.TestMaps;
import net.evledex.ultinavi.MainActivity;
import net.evledex.ultinavi.R;
import net.evledex.ultinavi.datamodels.FavouriteItem;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FavouriteEditActivityTest {

	/**
	 * A long press on the map sets a pin (the GL view calls onMapLongPress); its menu's "Add to
	 * Favourites" opens the form in new mode, unless the edition's limit refuses. Null when refused.
	 */
	private static FavouriteEditActivity addPin(MainActivity main, double lat, double lon) {
		// onMapLongPress takes floats, so the latitude and longitude are narrowed. The new pin's
		// icon is the last child of frame_icons, and clicking it opens the pin's menu.
		main.onMapLongPress((float) lat, (float) lon);
		FrameLayout icons = main.findViewById(R.id.frame_icons);
		icons.getChildAt(icons.getChildCount() - 1).performClick();
		// Index 4 is the menu position of "Add to Favourites", so a change in the menu's order
		// changes what this clicks.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(4);
		// Idling lets the menu click run before the check for a started screen.
		Screen.idle();
		// peekNextStartedActivity leaves the intent in place for Screen.opened to take. If no
		// intent was started, the limit refused and showed its dialog instead.
		if (shadowOf(main).peekNextStartedActivity() == null)
			return null;
		return Screen.opened(main, FavouriteEditActivity.class);
	}

	/** Saves the form; the main screen adds the favourite it hands back. */
	private static void saveAndAdd(MainActivity main, FavouriteEditActivity form) {
		form.findViewById(R.id.button_right).performClick();
		// The form must have finished with RESULT_OK before Screen.back hands its result to the
		// main screen.
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		Screen.back(main, form);
	}

	@Test
	public void aFavouriteAddedFromAPinIsListedAgainAfterARestart() {
		MainActivity main = TestMaps.startGps();
		FavouriteEditActivity form = addPin(main, 37.9795, 23.7310);
		TestMaps.typeIntoFirstField(form, "Office");
		saveAndAdd(main, form);

		((sbNaviApplication) RuntimeEnvironment.getApplication()).onCreate();

		// onCreate was run again, so finding one favourite shows it was kept beyond the running
		// instance.
		assertEquals(1, sbNaviApplication.favourites.size());
		FavouriteItem office = sbNaviApplication.favourites.itemAt(0);
		assertEquals("Office", office.name);
		// The region is not typed by the test. It comes from the pin's position as the nearest
		// locality and its distance in metres.
		assertEquals("Syntagma (540m)", office.region);
		assertEquals(37.9795, office.latitude, 1e-9);
		// The search screen's favourites list shows it.
		SearchRoadsActivity search = Robolectric.buildActivity(SearchRoadsActivity.class).setup().get();
		search.findViewById(R.id.radio_search_favourites).performClick();
		assertEquals("Syntagma (540m)", ((TextView) TestMaps.row(search, "Office").findViewById(R.id.textView_Subtitle)).getText().toString());
	}

	@Test
	public void theFreeEditionRefusesASixthFavourite() {
		MainActivity main = TestMaps.startGps();
		for (int i = 1; i <= 5; i++)
			saveAndAdd(main, addPin(main, 37.9790, 23.7275));
		assertEquals(5, sbNaviApplication.favourites.size());

		// addPin returns null because the sixth attempt started no form.
		assertNull(addPin(main, 37.9790, 23.7275));
		assertEquals("You are only allowed 5 Favourites in the Free edition. Please upgrade to a higher edition for more.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(5, sbNaviApplication.favourites.size());
	}
}
