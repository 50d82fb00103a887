/*
 * Drives the account screens against the local web service started before each test: sign-up,
 * device registration and login on LoginActivity, a promo code on AppVersionActivity and the
 * update check on SystemInfoActivity. Each server exchange ends in a dialog or a change of list
 * text, so the helpers wait for that before asserting. The login test also reads back the stored
 * credentials after each step to check when they are kept and when they are cleared.
 */
package net.evledex.ultinavi.auxforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;

import net.evledex.Screen;
import net.evledex.stubs.StandInServers;
import net.evledex.stubs.web.WebServiceStandIn;
import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.LoginCredentials;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.inapp.InAppProduct;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

	@Before
	public void startServer() throws Exception {
		StandInServers.startWebService();
	}

	private static String dialogTitle() {
		return String.valueOf(shadowOf(Screen.dialog()).getTitle());
	}

	/** Presses the form's button and waits for the box that ends the exchange with the server. */
	private static void submit(LoginActivity a, String expectedTitle) {
		Screen.pressButton(a, R.id.button_login);
		// Returns once the showing dialog carries the expected title; any other title keeps it
		// waiting.
		Screen.await(expectedTitle, () -> expectedTitle.equals(dialogTitle()));
	}

	private static void fill(LoginActivity a, String email, String password) {
		((EditText) a.findViewById(R.id.edit_email)).setText(email);
		((EditText) a.findViewById(R.id.edit_password)).setText(password);
	}

	@Test
	public void registerThenLogInKeepsTheCredentialsAndAWrongPasswordIsRefused() {
		// nanoTime makes the address new on every run, so each run signs up an address the server
		// has not seen.
		String email = "driver" + System.nanoTime() + "@mail.example";
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();

		fill(a, "not-an-email", "secret1");
		Screen.pressButton(a, R.id.button_login);
		// The malformed address is answered at once, with no wait for the server.
		assertEquals("This does not seem like a valid email address.", Screen.dialogMessage());

		a.findViewById(R.id.radio_signup).performClick();
		fill(a, email, "secret1");
		((EditText) a.findViewById(R.id.edit_nickname)).setText("Driver");
		submit(a, "Sign-up successful");
		assertTrue(WebServiceStandIn.get().user(email) != null);
		Screen.dialogButton(DialogInterface.BUTTON_POSITIVE);

		// Logging in from a new device asks for its nick-name first.
		fill(a, email, "secret1");
		// The device is not yet known for this account, so the server answers with the
		// registration box; confirming it completes the login.
		submit(a, "Register your device");
		Screen.dialogButton(DialogInterface.BUTTON_POSITIVE);
		Screen.await("Login successful", () -> "Login successful".equals(dialogTitle()));
		LoginCredentials saved = new LoginCredentials();
		sbNaviApplication.loadEvledexCredentials(saved);
		assertEquals(email, saved.email);
		assertEquals("secret1", saved.password);
		// The account's first device is this device's id.
		assertEquals(sbNaviApplication.getDeviceID(), WebServiceStandIn.get().devicesOf(email).get(0));

		Screen.dialogButton(DialogInterface.BUTTON_POSITIVE);
		// A second press while logged in clears the saved credentials.
		Screen.pressButton(a, R.id.button_login);
		sbNaviApplication.loadEvledexCredentials(saved);
		assertNull(saved.email);

		fill(a, email, "wrong-password");
		submit(a, "Login Failed");
		assertEquals("Wrong email or password", Screen.dialogMessage());
		sbNaviApplication.loadEvledexCredentials(saved);
		// A failed login stores nothing.
		assertNull(saved.email);
	}

	@Test
	public void anUnpaidPromoCodeLeavesTheEditionFree() {
		AppVersionActivity a = Robolectric.buildActivity(AppVersionActivity.class).setup().get();
		Screen.tap(a, "Redeem a Promo Code");
		Screen.type(a, null, "Promo ID", "SPRING");
		Screen.type(a, null, "Promo Code", "12345");
		Screen.tap(a, "Upgrade to Silver");
		Screen.dialogButton(DialogInterface.BUTTON_POSITIVE);
		// The progress text shows while the request is out; its disappearance marks the answer.
		assertTrue(Screen.texts(a).contains("Redeeming Promo Code ..."));
		Screen.await("the server's answer", () -> !Screen.texts(a).contains("Redeeming Promo Code ..."));
		assertEquals(InAppProduct.AppVersionType.Free, sbNaviApplication.appVersion());
		// The Free edition's macro limit of 1 still holds.
		assertEquals(1, sbNaviApplication.featureLimits.maxNumOfMacros());
	}

	@Test
	public void theVersionCheckShowsTheVersionOfTheServer() {
		SystemInfoActivity a = Robolectric.buildActivity(SystemInfoActivity.class).setup().get();
		Screen.tap(a, "Check for update ...");
		Screen.await("the version check", () -> Screen.texts(a).contains("Check for update ..."));
		// The row whose subtitle is checked is the one before the position Screen.position reports
		// for the title.
		int row = Screen.position(a, null, "Check for update ...") - 1;
		assertEquals("a new version 1.1 of the application is available, press to download",
				String.valueOf(Screen.show(a, row).textView_Subtitle.getText()));
	}
}
