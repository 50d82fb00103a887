/*
 * Runs the traffic feature against a local MQTT broker. With the setting on and tracking enabled,
 * the test publishes a retained alert on the topic of the map tile under the position and expects
 * an alert box naming the road. It then routes to a pin and checks that the route took the
 * service's traffic into account. The topic is built from the active map's configID and version
 * plus the tile coordinates, so it must match what the subscriber listens on.
 */
package net.evledex.ultinavi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.evledex.Screen;
import net.evledex.sb4r.models.TrafficAlertTile;
import net.evledex.stubs.StandInServers;
import net.evledex.ultinavi.datamodels.MapConfig;
import net.evledex.ultinavi.datamodels.MapIcon;
import net.evledex.ultinavi.datamodels.RouteEdge;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTrafficTest {

	@Test
	public void withTrafficOnAnAlertNearbyIsShownAndTheRouteAvoidsTheJammedRoad() throws Exception {
		StandInServers.startMqttBroker();
		MainScreen.signedIn();
		UserSettings.setEnableSb4R(true);
		MainActivity main = MainScreen.open("gr");
		MainScreen.surface(main);
		main.findViewById(R.id.button_track).performClick();
		Screen.await("the traffic broker", () -> sbNaviApplication.trafficAlertsSubscriber.isMqttConnected());

		// Driving north on Panepistimiou, just before Stadiou.
		MainScreen.fix(37.9785, 23.7275, 5.0f, 0);
		MainScreen.frame(main);

		// The traffic service flags Stadiou (segment 4) on the tile of the position.
		MapConfig map = sbNaviApplication.mapConfigs.activeConfig;
		TrafficAlertTile here = new TrafficAlertTile(37.9785, 23.7275);
		// For example configID abc, version 3 and tile 10,20 give sb4r/abc/3/10:20.
		String topic = String.format("sb4r/%s/%d/%d:%d", map.configID, map.version, here.TileX, here.TileY);
		// Retained, so the subscriber receives it even if it subscribes to the tile after the
		// publish.
		publishRetained(topic, "[{\"id\":4,\"al\":true,\"tli\":4}]");
		try {
			Screen.await("the traffic alert", () -> MainScreen.dialogTitled("Traffic Alert") != null);
			AlertDialog alert = MainScreen.dialogTitled("Traffic Alert");
			assertEquals("Traffic alert for road Stadiou", String.valueOf(shadowOf(alert).getMessage()));
			assertEquals(1, sbNaviApplication.trafficAlertsSubscriber.getSubscribedSegmentsSize());
			alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		} finally {
			// An empty retained payload clears the retained message on the broker, so later
			// subscribers to this tile get no stale alert. The finally block runs this even when
			// the alert never shows.
			publishRetained(topic, "");
		}

		// Route to Mitropoleos by its corner with Stadiou: on empty roads straight along Stadiou
		// (edges 4, 5); the service's traffic (SB4R:GETTRAFFIC: Stadiou jammed) sends it back
		// round by Syntagma, Vasilissis Amalias and Mitropoleos (edge 7).
		MainScreen.longPress(main, 37.9796, 23.7345);
		MainScreen.pinMenu(MainScreen.pins(main).get(1), "Route to here");
		MapIcon destination = sbNaviApplication.wayPoints.get(sbNaviApplication.wayPoints.size() - 1);
		Screen.await("the route", () -> destination.routeSegment.getDestinationWasFound() && destination.routeSegment.count() > 0 && sbNaviApplication.navAssistant.hasActiveRoute());
		List<Integer> edges = new ArrayList<>();
		for (RouteEdge e : destination.routeSegment)
			edges.add(e.getEdgeID());
		// The edge list is the failure message of both assertions, so a wrong route shows which
		// edges were taken.
		assertTrue(String.valueOf(edges), destination.routeSegment.hasSb4RData);
		assertTrue(String.valueOf(edges), !edges.contains(4) && !edges.contains(5) && edges.contains(7));
	}

	private static void publishRetained(String topic, String payload) throws Exception {
		// A fresh client id for each call and in-memory persistence. The client connects to the
		// broker on local port 1883 and is closed after each publish.
		MqttClient publisher = new MqttClient("tcp://127.0.0.1:1883", MqttClient.generateClientId(), new MemoryPersistence());
		publisher.connect();
		MqttMessage message = new MqttMessage(payload.getBytes(StandardCharsets.UTF_8));
		message.setRetained(true);
		publisher.publish(topic, message);
		publisher.disconnect();
		publisher.close();
	}
}
