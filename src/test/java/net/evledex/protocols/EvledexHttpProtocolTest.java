/*
 * Runs one user through registration and a two-step login against the web service started
 * in-process. It then has the service spoil one reply signature and checks that the client reports
 * failure. The call helper sets a delegate, sends the verb and pumps the main looper until the
 * delegate reports a finish status. Parameters stay on the protocol object between calls, so each
 * step adds to or clears what the previous one sent.
 */
package net.evledex.protocols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

import net.evledex.crypto.CryptoAlgorithmsPair;
import net.evledex.protocols.EvledexHttpProtocol.EvledexHttpProtocolFinishStatus;
import net.evledex.protocols.EvledexHttpProtocol.EvledexHttpProtocolResponseStatus;
import net.evledex.protocols.EvledexHttpProtocol.EvledexHttpProtocolVerb;
import net.evledex.stubs.StandInServers;
import net.evledex.stubs.web.WebServiceStandIn;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EvledexHttpProtocolTest {

	private static final String URL = "https://www.navservice.example/webservice/";

	@Test
	public void registeredUserLogsInThroughTheStandInAndABadlySignedReplyIsRefused() throws Exception {
		StandInServers.startWebService();
		CryptoAlgorithmsPair crypto = new CryptoAlgorithmsPair();
		sbNaviApplication.getCryptoAlgorithms(crypto);
		EvledexHttpProtocol protocol = new EvledexHttpProtocol(URL, crypto.encryptionAlgorithm, crypto.signingAlgorithm);
		// nanoTime makes the address new on each run, so registration never meets a user left in
		// the service by an earlier test.
		String email = "rider" + System.nanoTime() + "@mail.example";

		protocol.addParameter("email", email);
		protocol.addParameter("password", "secret");
		protocol.addParameter("nickname", "Rider");
		assertEquals(EvledexHttpProtocolFinishStatus.Success, call(protocol, EvledexHttpProtocolVerb.Registration, false));
		assertEquals(EvledexHttpProtocolResponseStatus.Success, protocol.responseStatus);
		assertNotNull(WebServiceStandIn.get().user(email));

		// A new device is asked first, then associated when the flag comes.
		protocol.clearParameters();
		protocol.addParameter("email", email);
		protocol.addParameter("password", "secret");
		// This first login sends the device key (sendKey true). The follow-up only adds the flag
		// and nickname to the email and password that are still set.
		assertEquals(EvledexHttpProtocolFinishStatus.Success, call(protocol, EvledexHttpProtocolVerb.Login, true));
		assertEquals(EvledexHttpProtocolResponseStatus.AskIfWantsToAssociateDevice, protocol.responseStatus);
		// The user has just registered, so no device is associated yet.
		assertEquals(0, protocol.payload.get("numOfAssociatedDevices"));
		protocol.addParameter("associateDeviceFlag", 1);
		protocol.addParameter("deviceNickName", "Test phone");
		assertEquals(EvledexHttpProtocolFinishStatus.Success, call(protocol, EvledexHttpProtocolVerb.Login, false));
		assertEquals(EvledexHttpProtocolResponseStatus.Success, protocol.responseStatus);
		// The device now associated is this app's own device ID.
		assertEquals(sbNaviApplication.getDeviceID(), WebServiceStandIn.get().devicesOf(email).get(0));

		// The client refuses a reply whose signature does not check with the server certificate.
		WebServiceStandIn.get().spoilNextSignatures(1);
		// Only this one reply is spoiled, and the call ends in Failure as its finish status rather
		// than carrying a response status.
		assertEquals(EvledexHttpProtocolFinishStatus.Failure, call(protocol, EvledexHttpProtocolVerb.Login, false));
	}

	/** Sends the call and runs the main looper until the client's delegate is told (20 s at most). */
	private static EvledexHttpProtocolFinishStatus call(EvledexHttpProtocol protocol, EvledexHttpProtocolVerb verb, boolean sendKey) throws InterruptedException {
		// The AtomicReference carries the status from the delegate to the polling loop, and null
		// marks a call not yet finished. After 20 s without a call, null is returned and the
		// caller's assertEquals fails.
		AtomicReference<EvledexHttpProtocolFinishStatus> finished = new AtomicReference<>();
		protocol.delegate = (p, v, status) -> finished.set(status);
		protocol.sendCallWithVerb(verb, sbNaviApplication.getDeviceID(), sendKey);
		for (long end = System.currentTimeMillis() + 20000; finished.get() == null && System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return finished.get();
	}
}
