/*
 * Tests road search on the installed "gr" map. Each test opens the screen with the extras the main
 * screen passes, selects street-and-place map search, types a term and waits for the "searching"
 * dialog to close. A matching road shows one row with its distance, bearing and locality, and
 * clicking it finishes the screen with an AddPins result. A term that matches nothing leaves the
 * results null and shows only a "no results" header.
 */
package net.evledex.ultinavi.auxforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.evledex.TestMaps;
import net.evledex.ultinavi.R;
import net.evledex.ultinavi.datamodels.RoadResultItem;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchRoadsActivityTest {

	private SearchRoadsActivity screen;

	@Before
	public void openScreen() {
		// The map is installed before the screen is built, so the search has roads and places to
		// look in.
		TestMaps.install("gr");
		// As MainActivity.showSearchRoadsActivity passes them: the GPS fix (or map centre) and the map view.
		Intent i = new Intent();
		i.putExtra("curGPSlon", 23.7275);
		i.putExtra("curGPSlat", 37.9790);
		i.putExtra("curMapCenterLon", 23.7310);
		i.putExtra("curMapCenterLat", 37.9780);
		// The zoom is passed as an int, while the coordinates are doubles.
		i.putExtra("curMapZoom", 15);
		screen = Robolectric.buildActivity(SearchRoadsActivity.class, i).setup().get();
		// The screen opens in the mode last used: search the map for streets and places.
		screen.findViewById(R.id.radio_search_map).performClick();
		screen.findViewById(R.id.radio_search_map_streetplace).performClick();
	}

	private void search(String text) throws Exception {
		((EditText) screen.findViewById(R.id.text_search_term)).setText(text);
		screen.findViewById(R.id.button_search).performClick();
		// The "searching ..." dialog stays up until the search task has handed back its results.
		TestMaps.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	private String sectionTitle() {
		// Position 0 is read as a header view, so this relies on the list always starting with its
		// section header, even when nothing is found.
		ListView list = (ListView) screen.findViewById(R.id.list_view);
		View header = list.getAdapter().getView(0, null, list);
		return ((TextView) header.findViewById(R.id.header_text)).getText().toString();
	}

	@Test
	public void aRoadOfTheMapIsFoundAndItsRowHandsThePlaceBack() throws Exception {
		search("amalias");

		RoadResultItem[] found = sbNaviApplication.LastSearchState.searchResults;
		// One road was found, which the header reports as "1 results".
		assertEquals(1, found.length);
		assertEquals("1 results", sectionTitle());
		View row = TestMaps.row(screen, "Vasilissis Amalias");
		// Distance and bearing from the GPS fix, then the nearest locality and its distance.
		assertEquals("[453m SE] Syntagma (312m)", ((TextView) row.findViewById(R.id.textView_Subtitle)).getText().toString());
		assertEquals(23.7310, found[0].midPointLon, 1e-6);

		// Clicking the row finishes the screen at once. The result intent names the action
		// "AddPins" and the row's index, 0, in searchResults.
		row.findViewById(R.id.tableRow_container).performClick();
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		Intent back = shadowOf(screen).getResultIntent();
		assertEquals("AddPins", back.getStringExtra("result"));
		assertEquals(0, back.getIntExtra("index", -1));
	}

	@Test
	public void aTextNoPlaceOfTheMapHoldsFindsNothing() throws Exception {
		search("Champs Elysees");

		// A search with no match leaves searchResults null rather than an empty array.
		assertNull(sbNaviApplication.LastSearchState.searchResults);
		assertEquals("no results", sectionTitle());
		// The list then holds the header alone, so its count is 1.
		assertEquals(1, ((ListView) screen.findViewById(R.id.list_view)).getAdapter().getCount());
	}
}
