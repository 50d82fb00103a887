/*
 * Tests deleting a way point from its list. A plain Activity holds a FrameLayout for the pin
 * icons, and two named pins are added to the application's way points, which already hold a
 * current-location entry. Long-pressing one row and accepting "Delete" removes that pin. The
 * current location stays first, the other pin stays second, and the list shows two item rows.
 */
package net.evledex.ultinavi.auxforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.evledex.TestMaps;
import net.evledex.ultinavi.R;
import net.evledex.ultinavi.datamodels.MapIcon;
import net.evledex.ultinavi.datamodels.MapIconsCollection;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WayPointsListActivityTest {

	@Test
	public void aWayPointLongPressedAndDeletedLeavesTheList() {
		TestMaps.install("gr");
		// The main screen keeps the route pins over its map (MainActivity.onCreate).
		Activity map = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout frameIcons = new FrameLayout(map);
		map.setContentView(frameIcons);
		// The collection is bound to this activity and frame, so the pins it adds have a view to
		// live in.
		sbNaviApplication.wayPoints = new MapIconsCollection(map, frameIcons, R.drawable.pin_green);
		sbNaviApplication.wayPoints.isWayPoints = true;
		// Two pins on roads of the graph (lon, lat, name, nearest node, edge), after "My location".
		sbNaviApplication.wayPoints.addPin(23.7310f, 37.9795f, "Stadiou", 5, 4);
		sbNaviApplication.wayPoints.addPin(23.7345f, 37.9765f, "Vasilissis Amalias", 3, 2);

		WayPointsListActivity screen = Robolectric.buildActivity(WayPointsListActivity.class).setup().get();
		TestMaps.row(screen, "Stadiou").findViewById(R.id.tableRow_container).performLongClick();
		// The long press raises a confirmation whose positive button must read "Delete".
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete", confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work posted by the Delete click before the collection is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();

		List<String> names = new ArrayList<>();
		for (MapIcon p : sbNaviApplication.wayPoints)
			names.add(p.name.toString());
		// Two entries remain: the current location plus Amalias, so three were held before the
		// delete.
		assertEquals(2, names.size());
		assertTrue(names.toString(), sbNaviApplication.wayPoints.get(0).isCurrentLocation);
		assertEquals("Vasilissis Amalias", names.get(1));
		TestMaps.row(screen, "Vasilissis Amalias");
		// Two item rows match the two remaining entries, with any header left out of the count.
		assertEquals(2, sectionRows(screen));
	}

	private static int sectionRows(Activity screen) {
		ListView list = (ListView) screen.findViewById(R.id.list_view);
		int rows = 0;
		// Each position's view is built afresh with getView and counted only if it has
		// tableRow_container, which skips header views.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getView(i, null, list).findViewById(R.id.tableRow_container) != null)
				rows++;
		return rows;
	}
}
