package net.evledex.ultinavi.auxforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import net.evledex.TestMaps;
import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.ParametersPasser;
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
	 * "Add to favourites" on a map pin, as MainActivity does it: the Free edition's limit first
	 * (OnMapIconsCollectionAddPinToFavourites), then the form in new mode with the pin's place, and
	 * on Save the returned item added and saved (onActivityResult). Null when the limit refused.
	 */
	private static FavouriteEditActivity addPin(Activity map, String name, String region, double lat, double lon) {
		if (!sbNaviApplication.featureLimits.allowedNumOfFavourites(sbNaviApplication.favourites.size() + 1, true, map))
			return null;
		ParametersPasser.globalInstance().put("FavouriteEditActivity.favItem", new FavouriteItem(name, region, lat, lon));
		Intent i = new Intent().putExtra("newmode", true);
		return Robolectric.buildActivity(FavouriteEditActivity.class, i).setup().get();
	}

	private static void saveAndAdd(FavouriteEditActivity form) {
		form.findViewById(R.id.button_right).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		Intent data = shadowOf(form).getResultIntent();
		if (data.getBooleanExtra("newmode", false)) {
			sbNaviApplication.favourites.add(data.getStringExtra("editedItem.name"), data.getStringExtra("editedItem.region"),
					data.getDoubleExtra("editedItem.latitude", 0), data.getDoubleExtra("editedItem.longitude", 0));
			sbNaviApplication.favourites.saveToDefaultFile();
		}
	}

	@Test
	public void aFavouriteAddedFromAPinIsListedAgainAfterARestart() {
		Activity map = Robolectric.buildActivity(Activity.class).setup().get();
		FavouriteEditActivity form = addPin(map, "Stadiou", "Syntagma", 37.9795, 23.7310);
		TestMaps.typeIntoFirstField(form, "Office");
		saveAndAdd(form);

		((sbNaviApplication) RuntimeEnvironment.getApplication()).onCreate();

		assertEquals(1, sbNaviApplication.favourites.size());
		FavouriteItem office = sbNaviApplication.favourites.itemAt(0);
		assertEquals("Office", office.name);
		assertEquals("Syntagma", office.region);
		assertEquals(37.9795, office.latitude, 1e-9);
		// The search screen's favourites list shows it.
		SearchRoadsActivity search = Robolectric.buildActivity(SearchRoadsActivity.class).setup().get();
		search.findViewById(R.id.radio_search_favourites).performClick();
		assertEquals("Syntagma", ((TextView) TestMaps.row(search, "Office").findViewById(R.id.textView_Subtitle)).getText().toString());
	}

	@Test
	public void theFreeEditionRefusesASixthFavourite() {
		Activity map = Robolectric.buildActivity(Activity.class).setup().get();
		for (int i = 1; i <= 5; i++)
			saveAndAdd(addPin(map, "Place " + i, "Syntagma", 37.9790, 23.7275));
		assertEquals(5, sbNaviApplication.favourites.size());

		assertNull(addPin(map, "Place 6", "Syntagma", 37.9790, 23.7275));
		assertEquals("You are only allowed 5 Favourites in the Free edition. Please upgrade to a higher edition for more.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(5, sbNaviApplication.favourites.size());
	}
}
