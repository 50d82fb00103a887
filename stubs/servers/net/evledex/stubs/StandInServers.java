package net.evledex.stubs;

import io.moquette.BrokerConstants;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.util.Properties;

/**
 * Starts the stand-in servers of the app's outside parties on this machine, once per JVM:
 * the MQTT broker of the traffic alerts (Moquette on 127.0.0.1:1883). The host names that the app
 * names reach them through stubs/hosts.
 */
public final class StandInServers {

	private static Server mqttBroker;

	private StandInServers() {
	}

	public static synchronized void startMqttBroker() throws Exception {
		if (mqttBroker != null) return;
		Properties props = new Properties();
		props.setProperty(BrokerConstants.HOST_PROPERTY_NAME, "127.0.0.1");
		props.setProperty(BrokerConstants.PORT_PROPERTY_NAME, "1883");
		props.setProperty(BrokerConstants.ALLOW_ANONYMOUS_PROPERTY_NAME, "true");
		props.setProperty(BrokerConstants.PERSISTENCE_ENABLED_PROPERTY_NAME, "false");
		props.setProperty(BrokerConstants.WEB_SOCKET_PORT_PROPERTY_NAME, BrokerConstants.DISABLED_PORT_BIND);
		Server server = new Server();
		server.startServer(new MemoryConfig(props));
		mqttBroker = server;
	}
}
