package net.evledex.stubs;

import io.moquette.BrokerConstants;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import net.evledex.stubs.surveys.SurveyServiceStandIn;
import net.evledex.stubs.web.WebServiceStandIn;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

/**
 * Starts the stand-in servers of the app's outside parties on this machine, once per JVM:
 * the MQTT broker of the traffic alerts (Moquette on 127.0.0.1:1883) and the FTP server of the
 * LDA data sources (Apache MINA FtpServer on 127.0.0.1:21, serving the GeoTIFF files of
 * stubs/data/lda read-only) and the web service (HTTPS on 127.0.0.1:443, {@link WebServiceStandIn}) with
 * the survey service on the same server.
 * The host names that the app names reach them through stubs/hosts.
 */
public final class StandInServers {

	private static Server mqttBroker;
	private static FtpServer ftpServer;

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

	/**
	 * The FTP server of the LDA sources: user and password as LDAsourcesCollection sends them,
	 * one folder per source under stubs/data/lda. A file's server time is the date in its name
	 * (yyyyMMddHHmmss or yyyyMMdd, UTC), as the provider stamps its uploads; the checkout's
	 * times would not order the files.
	 */
	public static synchronized void startFtpServer() throws Exception {
		if (ftpServer != null) return;
		File home = new File("stubs/data/lda").getAbsoluteFile();
		stampWithNameDates(home);
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setServerAddress("127.0.0.1");
		listenerFactory.setPort(21);
		serverFactory.addListener("default", listenerFactory.createListener());
		BaseUser user = new BaseUser();
		user.setName("LDA_USERNAME");
		user.setPassword("LDA_PASSWORD");
		user.setHomeDirectory(home.getPath());
		serverFactory.getUserManager().save(user);
		FtpServer server = serverFactory.createServer();
		server.start();
		ftpServer = server;
	}

	/**
	 * The app's web service, for every *.example host of stubs/hosts (HTTPS, 127.0.0.1:443), and on
	 * the same server the survey service ({@link SurveyServiceStandIn}).
	 */
	public static synchronized void startWebService() {
		WebServiceStandIn web = WebServiceStandIn.start();
		web.serve("/surveys/", new SurveyServiceStandIn());
		web.serve("/admin/questionnaires/", new SurveyServiceStandIn());
	}

	private static void stampWithNameDates(File dir) throws Exception {
		for (File f : dir.listFiles()) {
			if (f.isDirectory()) {
				stampWithNameDates(f);
				continue;
			}
			String digits = f.getName().replaceAll("^(\\d*).*$", "$1");
			SimpleDateFormat format = new SimpleDateFormat(digits.length() >= 14 ? "yyyyMMddHHmmss" : "yyyyMMdd");
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			if (digits.length() >= 8) f.setLastModified(format.parse(digits).getTime());
		}
	}
}
