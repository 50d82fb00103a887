package net.evledex.ultinavi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import net.evledex.Screen;
import net.evledex.ultinavi.auxforms.SearchRoadsActivity;
import net.evledex.ultinavi.classes.NavAssistant;
import net.evledex.ultinavi.datamodels.MapIcon;
import net.evledex.ultinavi.datamodels.MapIconsCollection;
import net.evledex.ultinavi.datamodels.RouteEdge;
import net.evledex.ultinavi.datamodels.RouteSegment;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Route: a long press or a search result sets a pin; "Route to here" matches the position to a
 * road, runs Dijkstra on the map's road graph and shows the route. The road graph of gr.zip:
 * Vasilissis Amalias 1-2-3 along the south, Stadiou 4-5-6 along the north, Panepistimiou 1-4,
 * Ermou 2-5 (one way north), Mitropoleos 3-6, and the Lykavittos Ring 7-8 linked to nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenRouteTest {

	private static final int ROUTE_TO_HERE = 1, REMOVE = 0;

	/** Taps the pin and picks that entry of its menu. */
	private static void pinMenu(MapIcon pin, int entry) {
		pin.mImageView.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
	}

	private static List<String> edges(RouteSegment segment) {
		List<String> edges = new ArrayList<>();
		for (RouteEdge e : segment)
			edges.add(e.getEdgeID() + " " + e.label);
		return edges;
	}

	@Test
	public void aLongPressSetsAPinAndRouteToHereDrivesThereAlongTheRoads() throws Exception {
		MainActivity a = MainScreen.open("gr");
		MainScreen.surface(a);
		a.findViewById(R.id.button_track).performClick();
		MainScreen.fix(37.97555, 23.7285, 10f, 80f); // eastwards on Vasilissis Amalias, between nodes 1 and 2
		MainScreen.frame(a);

		MainScreen.longPress(a, 37.97825, 23.7345); // the middle of Mitropoleos
		MapIconsCollection pins = MainScreen.pins(a);
		assertEquals(2, pins.size());
		MapIcon pin = pins.get(1);
		assertTrue(pin.name.toString().startsWith("Mitropoleos\nSyntagma"));
		assertEquals(23.7345, pin.mapPos.X, 1e-5);
		assertEquals(37.97825, pin.mapPos.Y, 1e-5);
		assertEquals(7, pin.closestNode_edgeID);
		assertEquals(3, pin.closestNode_nodeID);

		pinMenu(pin, ROUTE_TO_HERE);
		RouteRequestResult result = MainScreen.routeResult(a);
		assertTrue(result.success);
		assertEquals(0, result.numOfUnreachableDestinations);
		assertFalse(result.noRoadNearCurrentLocation);

		// from the position, matched onto edge 1 towards node 2, to the pin
		assertEquals(1, pins.size());
		assertEquals(2, sbNaviApplication.wayPoints.size());
		MapIcon here = sbNaviApplication.wayPoints.get(0), there = sbNaviApplication.wayPoints.get(1);
		assertTrue(here.isCurrentLocation);
		assertEquals(2, here.closestNode_nodeID);
		assertEquals(1, here.closestNode_edgeID);
		RouteSegment route = there.routeSegment;
		assertTrue(route.getDestinationWasFound());
		assertEquals(2, route.getFromNodeID());
		assertEquals(3, route.getToNodeID());
		assertEquals(List.of("1 Vasilissis Amalias", "2 Vasilissis Amalias", "7 Mitropoleos"), edges(route));
		// the rest of edge 1, edge 2 whole, half of edge 7
		assertEquals(225, route.itemAt(0).totalDistance, 5);
		assertEquals(312, route.itemAt(1).totalDistance, 5);
		assertEquals(194, route.itemAt(2).totalDistance, 5);

		// shown: navigation runs on it, the map follows at zoom 17 tilted, the route button is lit
		assertEquals(NavAssistant.NavAssistantState.NavAssistantStateRunning, sbNaviApplication.navAssistant.getState());
		assertEquals(route, sbNaviApplication.navAssistant.route);
		assertTrue(a.glview.trackState);
		assertEquals(17, MainScreen.view()[5], 1e-4);
		assertEquals(-60, MainScreen.view()[7], 1e-4);
		assertEquals(R.drawable.button_route_icon_active, MainScreen.image(a, R.id.button_waypointslist));
	}

	@Test
	public void aPinOffTheRoadNetworkIsUnreachableAndAPositionOffTheRoadsHasNoRoad() throws Exception {
		MainActivity a = MainScreen.open("gr");
		MainScreen.surface(a);
		MainScreen.fix(37.97555, 23.7285, 10f, 80f);

		// a search result sets the pin
		a.findViewById(R.id.button_search_roads).performClick();
		SearchRoadsActivity search = Screen.opened(a, SearchRoadsActivity.class);
		((EditText) search.findViewById(R.id.text_search_term)).setText("Lykavittos");
		search.findViewById(R.id.button_search).performClick();
		Screen.await("the search results", () -> Screen.texts(search).contains("Lykavittos Ring"));
		Screen.tap(search, "Lykavittos Ring");
		Screen.back(a, search);
		MapIconsCollection pins = MainScreen.pins(a);
		assertEquals(2, pins.size());
		MapIcon pin = pins.get(1);
		assertEquals("Lykavittos Ring", pin.title);
		assertEquals(8, pin.closestNode_edgeID);
		assertEquals(pin.mapPos.X, MainScreen.view()[0], 1e-4); // the map went there
		assertEquals(pin.mapPos.Y, MainScreen.view()[1], 1e-4);

		pinMenu(pin, ROUTE_TO_HERE);
		RouteRequestResult result = MainScreen.routeResult(a);
		assertTrue(result.success);
		assertEquals(1, result.numOfUnreachableDestinations);
		RouteSegment route = sbNaviApplication.wayPoints.get(1).routeSegment;
		assertFalse(route.getDestinationWasFound());
		assertEquals(0, route.count());

		// the user stops the guidance and takes the way-point away
		a.findViewById(R.id.button_nav_assistant).performClick();
		a.findViewById(R.id.button_nav_assistant_stop).performClick();
		assertEquals(NavAssistant.NavAssistantState.NavAssistantStateIdle, sbNaviApplication.navAssistant.getState());
		pinMenu(sbNaviApplication.wayPoints.get(1), REMOVE);
		assertEquals(1, sbNaviApplication.wayPoints.size());

		// away from every road (more than 50 m), the position cannot be matched
		MainScreen.fix(37.9850, 23.7200, 0f, 0f);
		MainScreen.longPress(a, 37.97825, 23.7345);
		pinMenu(MainScreen.pins(a).get(1), ROUTE_TO_HERE);
		result = MainScreen.routeResult(a);
		assertTrue(result.noRoadNearCurrentLocation);
		assertFalse(result.success);
		assertEquals(-1, sbNaviApplication.wayPoints.get(0).closestNode_nodeID);
		assertEquals(0, sbNaviApplication.wayPoints.get(1).routeSegment.count());
	}
}
