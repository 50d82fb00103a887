package net.evledex.sb4r.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.evledex.sb4r.models.TrafficAlertTile;
import net.evledex.sb4r.models.TrafficAlertTilesCollection;
import net.evledex.sb4r.models.TrafficAlertTilesListener;
import net.evledex.stubs.StandInServers;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrafficAlertsSubscriberTest {

	@Test
	public void aSegmentPublishedOnANearbyTileBecomesAnAlert() throws Exception {
		StandInServers.startMqttBroker();
		// Released only when the delegate reports isConnected as true, so a disconnect callback
		// leaves the test waiting.
		final CountDownLatch connected = new CountDownLatch(1);
		final CountDownLatch updated = new CountDownLatch(1);
		// Gathers the trulyNew ids of every update; a set, so an id delivered again is not counted
		// twice.
		final HashSet<Integer> alerts = new HashSet<Integer>();

		TrafficAlertsSubscriber subscriber = new TrafficAlertsSubscriber();
		subscriber.trafficAlertsSubscriberDelegate = (s, isConnected) -> {
			if (isConnected) connected.countDown();
		};
		subscriber.trafficAlertTilesDelegate = new TrafficAlertTilesListener() {
			@Override
			public void trafficAlertTilesUpdated(TrafficAlertTilesCollection col, int size, HashSet<Integer> prev, HashSet<Integer> now, HashSet<Integer> trulyNew) {
				alerts.addAll(trulyNew);
				updated.countDown();
			}
		};
		subscriber.Start();
		// Map and position are set only after this wait, so the subscriptions they cause are made
		// on a connected client.
		assertTrue(connected.await(20, TimeUnit.SECONDS));
		subscriber.setCurrentMap("gr", "3");
		subscriber.setCurrentPosition(37.9838f, 23.7275f);

		// The tile east of the position's is within the subscribed radius; a retained message
		// reaches the subscriber whenever its subscription lands.
		TrafficAlertTile here = new TrafficAlertTile(37.9838, 23.7275);
		// A second client with a generated id publishes, so its session is separate from the
		// subscriber's.
		MqttClient publisher = new MqttClient("tcp://127.0.0.1:1883", MqttClient.generateClientId(), new MemoryPersistence());
		publisher.connect();
		MqttMessage message = new MqttMessage("[{\"id\":42,\"al\":true,\"tli\":3},{\"id\":43,\"tli\":1}]".getBytes(StandardCharsets.UTF_8));
		message.setRetained(true);
		// Same "gr" and "3" as setCurrentMap plus the tile one step east: a position tile of X 10,
		// Y 5 gives topic "sb4r/gr/3/11:5".
		publisher.publish(String.format("sb4r/gr/3/%d:%d", here.TileX + 1, here.TileY), message);
		publisher.disconnect();

		assertTrue(updated.await(20, TimeUnit.SECONDS));
		// Both segments of the message count as subscribed, but only 42, the one with "al" true,
		// is expected among the new alerts.
		assertEquals(2, subscriber.getSubscribedSegmentsSize());
		assertEquals(1, alerts.size());
		assertTrue(alerts.contains(42));
		subscriber.Stop();
	}
}
