package net.evledex.stubs;

import net.evledex.stubs.web.WebServiceStandIn;

/**
 * Starts the stand-in servers of the app's outside parties on this machine, once per JVM:
 * the web service (HTTPS on 127.0.0.1:443, {@link WebServiceStandIn}). The host names that the app
 * names reach them through stubs/hosts.
 */
public final class StandInServers {

	private StandInServers() {
	}

	/** The app's web service, for every *.example host of stubs/hosts (HTTPS, 127.0.0.1:443). */
	public static synchronized void startWebService() {
		WebServiceStandIn.start();
	}
}
