package net.evledex.sb4r.mqtt;

public interface TrafficAlertsSubscriberListener {
	/** Called on the MQTT client's thread. */
	void trafficAlertsSubscriber_MqttConnectionChanged(TrafficAlertsSubscriber subscriber, boolean isMqttConnected);
}
