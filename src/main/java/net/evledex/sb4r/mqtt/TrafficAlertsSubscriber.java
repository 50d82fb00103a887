package net.evledex.sb4r.mqtt;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.evledex.sb4r.models.SegmentInfo;
import net.evledex.sb4r.models.TrafficAlertTile;
import net.evledex.sb4r.models.TrafficAlertTilesCollection;
import net.evledex.sb4r.models.TrafficAlertTilesListener;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives the live traffic of the road segments around the current position over MQTT. Each tile
 * of the Z=17 grid has its topic sb4r/<map id>/<map version>/<tile x>:<tile y>, whose messages are
 * JSON arrays of segments ({"id":…,"al":…,"tli":…,"rev":{"tli":…}}); the tiles within TILE_RADIUS
 * of the position are subscribed as the position moves.
 */
public class TrafficAlertsSubscriber implements MqttCallback {

	private static final String TAG = "TrafficAlertsSubscriber";

	public static final String BROKER_URI = "tcp://traffic.navcloud.example:1883";
	static final int TILE_RADIUS = 1;

	public TrafficAlertTilesListener trafficAlertTilesDelegate = null;
	public TrafficAlertsSubscriberListener trafficAlertsSubscriberDelegate = null;

	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final TrafficAlertTilesCollection tiles = new TrafficAlertTilesCollection();
	private MqttClient client = null;
	private String mapID = null;
	private String mapVersion = null;
	private boolean hasPosition = false;
	private float lastLat, lastLon;

	public void Start() {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				connect();
			}
		});
	}

	public void Stop() {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				disconnect();
			}
		});
	}

	public boolean isMqttConnected() {
		MqttClient c = client;
		return c != null && c.isConnected();
	}

	public int getSubscribedSegmentsSize() {
		synchronized (tiles) {
			return tiles.Segments.size();
		}
	}

	/** A new map means new topics: the tiles are subscribed again under its id and version. */
	public void setCurrentMap(final String mapConfigID, final String versionAsDecimalString) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				if (mapConfigID.equals(mapID) && versionAsDecimalString.equals(mapVersion)) return;
				unsubscribeAll();
				mapID = mapConfigID;
				mapVersion = versionAsDecimalString;
				subscribeAround();
			}
		});
	}

	public void setCurrentPosition(final float lat, final float lon) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				lastLat = lat;
				lastLon = lon;
				hasPosition = true;
				subscribeAround();
			}
		});
	}

	private void connect() {
		if (isMqttConnected()) return;
		try {
			closeClient();
			client = new MqttClient(BROKER_URI, MqttClient.generateClientId(), new MemoryPersistence());
			client.setCallback(this);
			MqttConnectOptions options = new MqttConnectOptions();
			options.setCleanSession(true);
			options.setConnectionTimeout(10);
			client.connect(options);
			synchronized (tiles) {
				tiles.clear();
			}
			subscribeAround();
		} catch (MqttException e) {
			Log.w(TAG, "cannot connect to " + BROKER_URI, e);
			closeClient();
		}
		notifyConnection();
	}

	private void closeClient() {
		if (client == null) return;
		try {
			client.close();
		} catch (MqttException e) {
			Log.w(TAG, "close", e);
		}
		client = null;
	}

	private void disconnect() {
		if (client == null) return;
		try {
			if (client.isConnected()) client.disconnect();
			client.close();
		} catch (MqttException e) {
			Log.w(TAG, "disconnect", e);
		}
		client = null;
		synchronized (tiles) {
			tiles.clear();
		}
		notifyConnection();
	}

	private String topic(int tileX, int tileY) {
		return String.format("sb4r/%s/%s/%s", mapID, mapVersion, TrafficAlertTile.getKey(tileX, tileY));
	}

	private void unsubscribeAll() {
		synchronized (tiles) {
			if (isMqttConnected() && mapID != null) {
				for (TrafficAlertTile t : tiles.values()) {
					try {
						client.unsubscribe(topic(t.TileX, t.TileY));
					} catch (MqttException e) {
						Log.w(TAG, "unsubscribe", e);
					}
				}
			}
			tiles.clear();
		}
	}

	private void subscribeAround() {
		if (!isMqttConnected() || !hasPosition || mapID == null) return;
		TrafficAlertTile center = new TrafficAlertTile(lastLat, lastLon);
		for (int dx = -TILE_RADIUS; dx <= TILE_RADIUS; dx++) {
			for (int dy = -TILE_RADIUS; dy <= TILE_RADIUS; dy++) {
				TrafficAlertTile added;
				synchronized (tiles) {
					added = tiles.addTileIfNotAlready(center.TileX + dx, center.TileY + dy);
				}
				if (added == null) continue;
				try {
					client.subscribe(topic(added.TileX, added.TileY), 1);
				} catch (MqttException e) {
					Log.w(TAG, "subscribe", e);
				}
			}
		}
	}

	private void notifyConnection() {
		if (trafficAlertsSubscriberDelegate != null)
			trafficAlertsSubscriberDelegate.trafficAlertsSubscriber_MqttConnectionChanged(this, isMqttConnected());
	}

	@Override
	public void connectionLost(Throwable cause) {
		Log.w(TAG, "connection lost", cause);
		notifyConnection();
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) {
		String[] tile = topic.substring(topic.lastIndexOf('/') + 1).split(":");
		if (tile.length != 2) return;
		try {
			JSONArray jSegments = new JSONArray(new String(message.getPayload(), StandardCharsets.UTF_8));
			HashMap<Integer, SegmentInfo> segments = new HashMap<Integer, SegmentInfo>();
			for (int i = 0; i < jSegments.length(); i++) {
				JSONObject jSeg = jSegments.optJSONObject(i);
				if (jSeg == null) continue;
				SegmentInfo info = new SegmentInfo(jSeg);
				segments.put(info.ID, info);
			}
			synchronized (tiles) {
				tiles.delegate = trafficAlertTilesDelegate;
				tiles.updateSegments(Integer.parseInt(tile[0]), Integer.parseInt(tile[1]), segments);
				tiles.consolidateTrafficData();
			}
		} catch (Exception e) {
			Log.w(TAG, "bad traffic message on " + topic, e);
		}
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
	}
}
