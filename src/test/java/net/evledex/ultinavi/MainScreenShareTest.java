/*
 * Shares the current position with a contact. After sign-in and a contact link made on the local
 * web service, a long press on the social button opens a contact list, then a message box whose
 * send posts the position. The test cancels one message box and sends a second. It then checks
 * that the server holds exactly one message, carrying the typed text and the fix's coordinates.
 */
package net.evledex.ultinavi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;
import java.util.Map;

import net.evledex.Screen;
import net.evledex.stubs.web.WebServiceStandIn;
import net.evledex.ultinavi.social.models.Feed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenShareTest {

	/** Long-presses the social button, ticks the one UltiMate and shares; gives the message box. */
	private static AlertDialog chooseTheUltiMate(MainActivity main) {
		main.findViewById(R.id.button_social).performLongClick();
		AlertDialog contacts = MainScreen.dialogTitled("Share My Location with:");
		ListView list = contacts.getListView();
		// The list holds only the one contact, so position 0 is that contact.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		contacts.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return MainScreen.dialogTitled("Send a Message");
	}

	@Test
	public void aLongPressOnTheSocialButtonSharesTheCurrentLocationWithTheChosenUltiMate() throws Exception {
		String me = MainScreen.signedIn();
		String bob = MainScreen.registered("Bob");
		WebServiceStandIn.get().makeContacts(me, bob);
		MainActivity main = MainScreen.open("gr");
		MainScreen.fix(37.9760, 23.7300, 0, 0);

		// The screen fetches the contacts two seconds after it opens.
		MainScreen.wait(2000);
		int bobId = Integer.parseInt(WebServiceStandIn.get().user(bob).get("id"));
		// The contacts arrive asynchronously, so the share cannot start until the shared feed
		// knows the contact's id.
		Screen.await("the contacts", () -> Feed.getSharedFeed().getContactById(bobId) != null);

		// Cancel on the message shares nothing: only the message below reaches Bob.
		chooseTheUltiMate(main).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AlertDialog message = chooseTheUltiMate(main);
		((EditText) shadowOf(message).getView()).setText("Coffee here");
		message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waiting for either box lets a refused share fail on the message assertion below instead
		// of timing out.
		Screen.await("the answer", () -> MainScreen.dialogTitled("Information") != null || MainScreen.dialogTitled("Error") != null);

		assertEquals("Your location was shared with your UltiMate", Screen.dialogMessage());
		List<Map<String, String>> sent = WebServiceStandIn.get().messages(me, bob);
		// Exactly one message, so the cancelled box sent nothing.
		assertEquals(1, sent.size());
		assertEquals("1", sent.get(0).get("type"));
		assertEquals("Coffee here", sent.get(0).get("body"));
		assertEquals(37.9760, Double.parseDouble(sent.get(0).get("loclat")), 1e-5);
		assertEquals(23.7300, Double.parseDouble(sent.get(0).get("loclon")), 1e-5);
	}
}
