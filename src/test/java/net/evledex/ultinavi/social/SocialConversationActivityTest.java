/*
 * Drives the social conversation screen against WebServiceStandIn, with two accounts that are
 * contacts of each other. One test sends a text message. Two others tap messages holding a shared
 * location or a route, which the conversation returns as its result and the feed passes on as its
 * own. openAnnasConversation logs in as me, waits for Anna's row with one unread message, taps it
 * and builds the conversation from the intent the feed started. tapAndHandOn hands the
 * conversation's result to the feed with receiveResult. Both helpers share the feed and opened
 * fields, so openAnnasConversation must run first.
 */
package net.evledex.ultinavi.social;

import static net.evledex.ultinavi.social.SocialScreens.clickRow;
import static net.evledex.ultinavi.social.SocialScreens.latestDialog;
import static net.evledex.ultinavi.social.SocialScreens.message;
import static net.evledex.ultinavi.social.SocialScreens.row;
import static net.evledex.ultinavi.social.SocialScreens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.evledex.stubs.web.WebServiceStandIn;
import net.evledex.ultinavi.R;
import net.evledex.ultinavi.social.SocialScreens.Account;
import net.evledex.ultinavi.social.activities.SocialConversationActivity;
import net.evledex.ultinavi.social.activities.SocialFeedActivity;
import net.evledex.ultinavi.social.models.Conversation;
import net.evledex.ultinavi.social.models.ConversationListener;
import net.evledex.ultinavi.social.models.ConversationMessage;
import net.evledex.ultinavi.social.models.MessageWayPoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocialConversationActivityTest {

	/**
	 * New accounts are registered for each test, so every test starts with its own server-side
	 * users.
	 */
	private Account me, anna;
	/**
	 * Set by openAnnasConversation and used later to hand the conversation's result back to this
	 * feed.
	 */
	private SocialFeedActivity feed;
	/**
	 * The intent the feed started for a result. receiveResult needs it to match the result to that
	 * request.
	 */
	private Intent opened;

	@Before
	public void twoContacts() throws Exception {
		me = new Account("Me");
		anna = new Account("Anna");
		WebServiceStandIn.get().makeContacts(me.email, anna.email);
		SocialScreens.freshPhone();
	}

	/** Opens the feed as `me` and taps Anna, who has sent one message. */
	private SocialConversationActivity openAnnasConversation() throws Exception {
		me.useOnThisDevice();
		feed = Robolectric.buildActivity(SocialFeedActivity.class).setup().get();
		// The row title includes the unread count in brackets, so "Anna (1)" appears only after
		// the server's one unread message has loaded.
		waitFor("Anna with 1 unread", () -> row(feed, "Anna (1)") != null);
		clickRow(feed, "Anna (1)");
		opened = shadowOf(feed).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(SocialConversationActivity.class, opened).setup().get();
	}

	/** Taps a message in the conversation; returns what the feed then hands on to the map screen. */
	private Intent tapAndHandOn(SocialConversationActivity chat, String body) throws Exception {
		// Tapping a message must finish the conversation. Its result is passed to the feed, which
		// must then finish with RESULT_OK and return the intent meant for the map screen.
		waitFor(body, () -> row(chat, body) != null);
		clickRow(chat, body);
		assertTrue(chat.isFinishing());
		shadowOf(feed).receiveResult(opened, shadowOf(chat).getResultCode(), shadowOf(chat).getResultIntent());
		assertTrue(feed.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(feed).getResultCode());
		return shadowOf(feed).getResultIntent();
	}

	@Test
	public void aSentMessageShowsInTheListAndTheServerHoldsIt() throws Exception {
		// Message type 0 is a plain text message.
		anna.send(me, "msgtype", 0, "body", "Where are you?");
		SocialConversationActivity chat = openAnnasConversation();
		waitFor("Anna's message", () -> row(chat, "Where are you?") != null);

		((EditText) chat.findViewById(R.id.text_newmessage)).setText("At the station");
		chat.findViewById(R.id.button_sendmessage).performClick();
		// Sending is asynchronous; the confirmation dialog shows that the server's answer has
		// arrived.
		waitFor("the delivery", () -> latestDialog() != null && message(latestDialog()).equals("Your text message was delivered"));
		assertNotNull(row(chat, "At the station"));
		// The server must hold exactly one message from me to Anna, with the typed text as its
		// body.
		List<Map<String, String>> sent = WebServiceStandIn.get().messages(me.email, anna.email);
		assertEquals(1, sent.size());
		assertEquals("At the station", sent.get(0).get("body"));

		// Back on the feed, Anna's message counts as read, here and on the server.
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Closing the conversation sets a result, which is handed to the feed by hand just as
		// tapAndHandOn does.
		chat.findViewById(R.id.button_left).performClick();
		shadowOf(feed).receiveResult(opened, shadowOf(chat).getResultCode(), shadowOf(chat).getResultIntent());
		assertNotNull(row(feed, "Anna"));
		// The server marks Anna's incoming message as read, with the string "true".
		assertEquals("true", WebServiceStandIn.get().messages(anna.email, me.email).get(0).get("read"));
	}

	@Test
	public void aSharedLocationOpensOnTheMapSide() throws Exception {
		// Type 1 carries a location in the loclat and loclon fields.
		anna.send(me, "msgtype", 1, "body", "Here I am", "loclat", 37.9838, "loclon", 23.7275);
		Intent map = tapAndHandOn(openAnnasConversation(), "Here I am");

		assertTrue(map.getBooleanExtra("ShowPinLocation", false));
		// The pin coordinates are float extras, so they are compared with a tolerance of 1e-4.
		assertEquals(37.9838f, map.getFloatExtra("ShowPinLocationLat", 0), 1e-4f);
		assertEquals(23.7275f, map.getFloatExtra("ShowPinLocationLon", 0), 1e-4f);
		// The result also names the sender's contact id.
		assertEquals(anna.id, map.getIntExtra("contactId", -1));
	}

	@Test
	public void aSharedRouteOpensOnTheMapSide() throws Exception {
		// Anna shares a route from her phone through the app's own model.
		anna.useOnThisDevice();
		Conversation annas = new Conversation();
		annas.setUserId(me.id);
		// The delivery callback sets this flag, and waitFor runs the main looper until it becomes
		// true.
		AtomicBoolean delivered = new AtomicBoolean();
		annas.delegate = new ConversationListener() {
			@Override public void conversationUpdatedFromCloud(Conversation c) {
			}
			@Override public void conversationSendMessageSucceeded(Conversation c, ConversationMessage.MessageTypes type) {
				delivered.set(true);
			}
			@Override public void conversationSendMessageFailed(Conversation c, ConversationMessage.MessageTypes type, String error) {
			}
		};
		ArrayList<MessageWayPoint> route = new ArrayList<>();
		route.add(new MessageWayPoint("Syntagma", 37.9755f, 23.7348f));
		route.add(new MessageWayPoint("Acropolis", 37.9715f, 23.7257f));
		annas.submitNewRouteMessage("Take this way", route);
		waitFor("the route sent", delivered::get);

		// openAnnasConversation saves my credentials again, so the feed is shown from my side and
		// lists Anna's route message.
		Intent map = tapAndHandOn(openAnnasConversation(), "Take this way");
		assertTrue(map.getBooleanExtra("SetRouteFromMessage", false));
		assertArrayEquals(new String[] { "Syntagma", "Acropolis" }, map.getStringArrayExtra("waypointNames"));
		// The waypoint coordinates are stored as boxed Float arrays in the extras, so they are
		// read with get and cast.
		Float[] lats = (Float[]) map.getExtras().get("waypointLats");
		Float[] lons = (Float[]) map.getExtras().get("waypointLons");
		// Checks the second waypoint, Acropolis, so the order of the route is kept.
		assertEquals(37.9715f, lats[1], 1e-4f);
		assertEquals(23.7257f, lons[1], 1e-4f);
	}
}
