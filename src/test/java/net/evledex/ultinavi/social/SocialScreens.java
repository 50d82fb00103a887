package net.evledex.ultinavi.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import net.evledex.crypto.CryptoAlgorithmsPair;
import net.evledex.protocols.EvledexHttpProtocol;
import net.evledex.protocols.EvledexHttpProtocol.EvledexHttpProtocolFinishStatus;
import net.evledex.protocols.EvledexHttpProtocol.EvledexHttpProtocolResponseStatus;
import net.evledex.protocols.EvledexHttpProtocol.EvledexHttpProtocolVerb;
import net.evledex.stubs.StandInServers;
import net.evledex.stubs.web.WebServiceStandIn;
import net.evledex.ultinavi.R;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.social.models.CurrentState;
import net.evledex.ultinavi.social.models.Feed;
import net.evledex.ultinavi.social.models.StatusTextsCollection;

import org.robolectric.shadows.ShadowAlertDialog;

/** What the social screen tests share: accounts on the web service stand-in, rows, dialogs, waiting. */
final class SocialScreens {

	private SocialScreens() {
	}

	/** A user of the web service, registered and logged in with this test's device. */
	static final class Account {
		final String email, password = "secret";
		final int id;

		/** Registers and logs in with the device's key, as LoginActivity does for a new device. */
		Account(String nickname) throws Exception {
			StandInServers.startWebService();
			email = nickname.toLowerCase().replace(' ', '.') + System.nanoTime() + "@mail.example";
			call(EvledexHttpProtocolVerb.Registration, false, "email", email, "password", password, "nickname", nickname);
			call(EvledexHttpProtocolVerb.Login, true, "email", email, "password", password, "associateDeviceFlag", 1, "deviceNickName", "Test phone");
			id = Integer.parseInt(WebServiceStandIn.get().user(email).get("id"));
		}

		/** What LoginActivity stores after a login: from now on the app acts for this user. */
		void useOnThisDevice() {
			sbNaviApplication.saveEvledexCredentials(email, password);
		}

		/** Sends a message to another user, as that user's app does (the same test device). */
		void send(Account to, Object... typeAndFields) throws Exception {
			Object[] params = new Object[typeAndFields.length + 6];
			params[0] = "email";
			params[1] = email;
			params[2] = "password";
			params[3] = password;
			params[4] = "useridslist";
			params[5] = String.valueOf(to.id);
			System.arraycopy(typeAndFields, 0, params, 6, typeAndFields.length);
			call(EvledexHttpProtocolVerb.SocialSendMessage, false, params);
		}
	}

	/**
	 * Empties the phone's social caches, as on a new install: the feed, own state and status texts
	 * are singletons of the app's process, which the test JVM keeps from one test to the next.
	 */
	static void freshPhone() {
		Feed.getSharedFeed().clear();
		Feed.getSharedFeed().save();
		CurrentState.getStandardCurrentState().loadFromXmlString(null);
		CurrentState.getStandardCurrentState().save();
		StatusTextsCollection.getStandardStatusTextsCollection().clear();
		StatusTextsCollection.getStandardStatusTextsCollection().save();
	}

	/** One call to the stand-in with string, int or double parameters; it must succeed. */
	static EvledexHttpProtocol call(EvledexHttpProtocolVerb verb, boolean sendKey, Object... nameValues) throws Exception {
		CryptoAlgorithmsPair crypto = new CryptoAlgorithmsPair();
		sbNaviApplication.getCryptoAlgorithms(crypto);
		EvledexHttpProtocol protocol = new EvledexHttpProtocol("https://www.navservice.example/webservice/", crypto.encryptionAlgorithm, crypto.signingAlgorithm);
		for (int i = 0; i < nameValues.length; i += 2) {
			String name = (String) nameValues[i];
			Object v = nameValues[i + 1];
			if (v instanceof Integer) protocol.addParameter(name, (int) (Integer) v);
			else if (v instanceof Double) protocol.addParameter(name, (double) (Double) v);
			else protocol.addParameter(name, (String) v);
		}
		AtomicReference<EvledexHttpProtocolFinishStatus> finished = new AtomicReference<>();
		protocol.delegate = (p, v, status) -> finished.set(status);
		protocol.sendCallWithVerb(verb, sbNaviApplication.getDeviceID(), sendKey);
		waitFor(verb + " answered", () -> finished.get() != null);
		assertEquals(verb + ": " + protocol.protocolErrorMessage, EvledexHttpProtocolResponseStatus.Success, protocol.responseStatus);
		return protocol;
	}

	/** Runs the main looper until the condition holds (the app's HTTP tasks run on their own threads). */
	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out waiting: " + what, condition.getAsBoolean());
	}

	/** The row of the screen's list with the given title, as its adapter draws it, or null. */
	static View row(Activity screen, String title) {
		ListView list = (ListView) screen.findViewById(R.id.list_view);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			TextView t = (TextView) v.findViewById(R.id.textView_Title);
			if (v.findViewById(R.id.tableRow_container) != null && t != null && title.equals(t.getText().toString())) return v;
		}
		return null;
	}

	static void clickRow(Activity screen, String title) {
		View row = row(screen, title);
		assertTrue("no row " + title, row != null);
		row.findViewById(R.id.tableRow_container).performClick();
	}

	static AlertDialog latestDialog() {
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message(AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	/** Clicks a button of a dialog that the app shows (AlertDialog.BUTTON_POSITIVE, ...). */
	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
