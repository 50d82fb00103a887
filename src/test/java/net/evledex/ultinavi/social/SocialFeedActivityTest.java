/*
 * Tests the social feed screen against WebServiceStandIn. It covers the unread counts per contact,
 * and mood and status changes that reach the server and come back after the local state is
 * cleared. It also covers sharing the current location with one chosen contact, recommending the
 * app and the error shown when no one is logged in. The answer, waitForTheCall and chooseBob
 * helpers drive the app's dialogs. After each test the static GPS location is reset so that a fix
 * set by one test does not carry over.
 */
package net.evledex.ultinavi.social;

import static net.evledex.ultinavi.social.SocialScreens.latestDialog;
import static net.evledex.ultinavi.social.SocialScreens.message;
import static net.evledex.ultinavi.social.SocialScreens.press;
import static net.evledex.ultinavi.social.SocialScreens.row;
import static net.evledex.ultinavi.social.SocialScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import net.evledex.stubs.web.WebServiceStandIn;
import net.evledex.ultinavi.R;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.social.SocialScreens.Account;
import net.evledex.ultinavi.social.activities.SocialFeedActivity;
import net.evledex.ultinavi.social.models.CurrentState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SocialFeedActivityTest {

	private Account me, anna;

	@Before
	public void twoContacts() throws Exception {
		me = new Account("Me");
		anna = new Account("Anna");
		WebServiceStandIn.get().makeContacts(me.email, anna.email);
		// No status texts saved yet either: the status button asks for a new one at once.
		SocialScreens.freshPhone();
	}

	@After
	public void noGpsFix() {
		// currentGPSLoation is static in sbNaviApplication, so a fix set by one test would
		// otherwise stay for the next.
		sbNaviApplication.currentGPSLoation = null;
	}

	private static SocialFeedActivity open() {
		return Robolectric.buildActivity(SocialFeedActivity.class).setup().get();
	}

	/** Types the text into the app's input box and presses OK. */
	private static void answer(String text) {
		// latestDialog idles the main looper first, so the input dialog posted by the click is
		// already showing. Its view is expected to be an EditText.
		AlertDialog input = latestDialog();
		((EditText) shadowOf(input).getView()).setText(text);
		press(input, AlertDialog.BUTTON_POSITIVE);
	}

	/** Waits until the spinner that the screen shows during its latest call goes away. */
	private static void waitForTheCall() throws Exception {
		// Keeps the last ProgressDialog among all dialogs shown so far, because the loop
		// overwrites hud on each match. The test fails if the screen never showed one.
		Dialog hud = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ProgressDialog) hud = d;
		assertNotNull("no call made", hud);
		// hud is reassigned in the loop, so it is copied to a local that is never reassigned
		// before the lambda can capture it.
		Dialog shown = hud;
		waitFor("the call", () -> !shown.isShowing());
	}

	@Test
	public void aLoggedInUserSeesTheContactsWithTheirUnreadMessages() throws Exception {
		anna.send(me, "msgtype", 0, "body", "Where are you?");
		anna.send(me, "msgtype", 0, "body", "Call me");
		me.useOnThisDevice();

		SocialFeedActivity screen = open();
		// Two unread messages from Anna give the row title "Anna (2)".
		waitFor("Anna with 2 unread", () -> row(screen, "Anna (2)") != null);
	}

	@Test
	public void aMoodAndAStatusReachTheServerAndComeBackOnTheNextRefresh() throws Exception {
		me.useOnThisDevice();
		SocialFeedActivity screen = open();

		screen.findViewById(R.id.button_mymood).performClick();
		// List item 2 (Busy) is stored on the server as mood "3".
		shadowOf(latestDialog()).clickOnItem(2); // Busy
		waitForTheCall();
		assertEquals("3", WebServiceStandIn.get().user(me.email).get("mood"));

		screen.findViewById(R.id.button_mystatus).performClick();
		answer("Stuck on the A1 ring");
		// The over-long status is refused with a dialog, so the status is tried again with a
		// shorter text.
		assertEquals("Status text was too long!", message(latestDialog()));
		screen.findViewById(R.id.button_mystatus).performClick();
		answer("On my way");
		waitForTheCall();
		assertEquals("On my way", WebServiceStandIn.get().user(me.email).get("status"));

		// Forget them on the phone: the next screen shows what the server sends.
		CurrentState.getStandardCurrentState().loadFromXmlString(null);
		CurrentState.getStandardCurrentState().save();
		SocialFeedActivity next = open();
		TextView status = (TextView) next.findViewById(R.id.button_mystatus_text);
		waitFor("the status from the server", () -> status.getText().toString().equals("On my way"));
		Button mood = (Button) next.findViewById(R.id.button_mymood);
		// Index 1 of getCompoundDrawables is the top drawable. It must come from the busy mood
		// resource loaded from the server.
		assertEquals(R.drawable.mood_busy, shadowOf(mood.getCompoundDrawables()[1]).getCreatedFromResId());
	}

	@Test
	public void theCurrentLocationIsSharedWithTheChosenContacts() throws Exception {
		// Bob is a third account and a second contact of me. chooseBob ticks list position 1 and
		// expects it to be Bob, and the last assertion checks that Anna received nothing.
		Account bob = new Account("Bob");
		WebServiceStandIn.get().makeContacts(me.email, bob.email);
		me.useOnThisDevice();
		SocialFeedActivity screen = open();
		waitFor("the contacts", () -> row(screen, "Anna") != null && row(screen, "Bob") != null);
		Location fix = new Location("gps");
		fix.setLatitude(37.9838);
		fix.setLongitude(23.7275);
		// The location is set directly on the application's static field rather than through the
		// location listener.
		sbNaviApplication.currentGPSLoation = fix;

		// Cancel on the message shares nothing: no call starts.
		chooseBob(screen);
		press(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
		// No ProgressDialog is showing, which means no share call was started.
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// OK without a message shares the default one.
		chooseBob(screen);
		answer("");
		waitForTheCall();
		chooseBob(screen);
		answer("Coffee here");
		waitForTheCall();

		assertEquals("Your location was shared with your UltiMate", message(latestDialog()));
		List<Map<String, String>> sent = WebServiceStandIn.get().messages(me.email, bob.email);
		// Bob gets exactly two messages. Both have the default body or the typed one, and the
		// second is checked for type "1" and the coordinates of the fix.
		assertEquals(2, sent.size());
		assertEquals("I'm here!", sent.get(0).get("body"));
		assertEquals("1", sent.get(1).get("type"));
		assertEquals("Coffee here", sent.get(1).get("body"));
		assertEquals(37.9838, Double.parseDouble(sent.get(1).get("loclat")), 1e-5);
		assertEquals(23.7275, Double.parseDouble(sent.get(1).get("loclon")), 1e-5);
		assertEquals(0, WebServiceStandIn.get().messages(me.email, anna.email).size());
	}

	/** Taps I'm here, ticks Bob alone among the contacts and shares. */
	private static void chooseBob(SocialFeedActivity screen) {
		screen.findViewById(R.id.button_imhere).performClick();
		AlertDialog contacts = latestDialog();
		ListView list = contacts.getListView();
		// Clicking position 1 ticks that contact in the multi-choice list. The item id is taken
		// from the list's adapter.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		press(contacts, AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void theAppIsRecommendedWithoutAGpsFix() {
		// No account is put on the device and no GPS fix is set; the recommendation still opens a
		// share chooser.
		SocialFeedActivity screen = open();
		screen.findViewById(R.id.button_recommend).performClick();

		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// Only the end of the shared text is checked.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/redeem/ozcka3378zxvk"));
	}

	@Test
	public void notLoggedInTheScreenSaysSo() throws Exception {
		// No account is put on the device here, so the mood call fails with the login error and no
		// contact rows are shown.
		SocialFeedActivity screen = open();

		screen.findViewById(R.id.button_mymood).performClick();
		shadowOf(latestDialog()).clickOnItem(1);
		waitForTheCall();
		assertEquals("Wrong email or password", message(latestDialog()));
		assertNull(row(screen, "Anna"));
	}
}
