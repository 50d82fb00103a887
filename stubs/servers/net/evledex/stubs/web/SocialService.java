package net.evledex.stubs.web;

// Stand-in for the social part of the app's web service (the SOCIAL:* verbs of EvledexHttpProtocol):
// contacts ("UltiMates"), each user's status and mood, and the messages between contacts, kept in memory.

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import net.evledex.stubs.web.WebProtocol.Reply;
import net.evledex.stubs.web.WebProtocol.Request;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The social verbs. Each acts for a user whose credentials and device the web service has checked
 * already (see WebServiceStandIn.asUser). A user's id, status and mood live in the user's record
 * ("id", "status", "mood"); contacts and messages live here, in JDK types shared by the JVM.
 * The replies' `result` texts are the XML layouts the app's models read: Feed, CurrentState and
 * Conversation (net.evledex.ultinavi.social.models).
 */
final class SocialService {

	/** Message type codes: ConversationMessage.MessageTypes.getMessageTypeCode (the ordinal). */
	static final int TEXT = 0, LOCATION = 1, ROUTE = 2;
	/** The mood of a user who set none: CurrentState.DefaultMoodCode. */
	static final int DEFAULT_MOOD = 1;
	/** The longest status text, as SocialFeedActivity allows it. */
	static final int MAX_STATUS_LENGTH = 15;

	private final Map<String, Map<String, String>> users;
	/** email -> emails of the user's contacts, in the order they became contacts. */
	private final Map<String, Set<String>> contacts = WebServiceStandIn.shared("contacts", ConcurrentHashMap::new);
	/**
	 * Every message, oldest first: from, to (emails), type, body, senton (yyyyMMddHHmmss),
	 * loclat and loclon (location), route (the <route> XML, rebuilt), read ("true" once the
	 * receiver opened the conversation). Guarded by itself.
	 */
	private final List<Map<String, String>> messages = WebServiceStandIn.shared("messages", ArrayList::new);

	SocialService(Map<String, Map<String, String>> users) {
		this.users = users;
	}

	// ---- state, for tests (through WebServiceStandIn) ------------------------------------------------

	/**
	 * Makes two registered users each other's contacts. This stands in for the website's invitation
	 * (SocialFeedActivity's "Add UltiMates" only opens it in the browser), so contacts come only
	 * from here: the plainest rule that keeps each user's feed to the people meant for it.
	 */
	void makeContacts(String a, String b) {
		if (!users.containsKey(a) || !users.containsKey(b) || a.equals(b)) throw new IllegalArgumentException("not two registered users: " + a + ", " + b);
		contactsOf(a).add(b);
		contactsOf(b).add(a);
	}

	/** Copies of the messages sent from one user to another, oldest first. */
	List<Map<String, String>> messages(String from, String to) {
		List<Map<String, String>> out = new ArrayList<>();
		synchronized (messages) {
			for (Map<String, String> m : messages)
				if (m.get("from").equals(from) && m.get("to").equals(to)) out.add(new HashMap<>(m));
		}
		return out;
	}

	void reset() {
		contacts.clear();
		synchronized (messages) {
			messages.clear();
		}
	}

	// ---- verbs ---------------------------------------------------------------------------------------

	/** result: <feed><contact><id/><fullname/><status/><unread/><mood/></contact>…</feed>. */
	Reply getFeed(Request r, Map<String, String> me) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<feed>\n");
		for (String email : new ArrayList<>(contactsOf(me.get("email")))) {
			Map<String, String> c = users.get(email);
			if (c == null) continue;
			String nick = c.get("nickname");
			xml.append(" <contact>").append(el("id", c.get("id"))).append(el("fullname", nick.isEmpty() ? email : nick))
					.append(el("status", c.getOrDefault("status", ""))).append(el("unread", String.valueOf(unread(email, me.get("email")))))
					.append(el("mood", c.getOrDefault("mood", String.valueOf(DEFAULT_MOOD)))).append("</contact>\n");
		}
		return Reply.ok().str("result", xml.append("</feed>\n").toString());
	}

	/** result: <state><status/><mood/></state>. */
	Reply getState(Request r, Map<String, String> me) {
		return Reply.ok().str("result", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<state>"
				+ el("status", me.getOrDefault("status", "")) + el("mood", me.getOrDefault("mood", String.valueOf(DEFAULT_MOOD))) + "</state>\n");
	}

	Reply setMood(Request r, Map<String, String> me) {
		int mood = r.integer("mood", -1);
		if (mood < 0) return Reply.failure("Missing mood");
		me.put("mood", String.valueOf(mood));
		return Reply.ok();
	}

	Reply setStatus(Request r, Map<String, String> me) {
		String status = r.str("status");
		if (status == null) return Reply.failure("Missing status");
		if (status.length() > MAX_STATUS_LENGTH) return Reply.failure("Status text was too long");
		me.put("status", status);
		return Reply.ok();
	}

	/** userid: the contact. Marks the contact's messages to the user read. result: the conversation. */
	Reply getConversation(Request r, Map<String, String> me) {
		String other = contactWithId(me.get("email"), rawValue(r, "userid"));
		if (other == null) return Reply.failure("This user is not one of your UltiMates");
		synchronized (messages) {
			for (Map<String, String> m : messages)
				if (m.get("from").equals(other) && m.get("to").equals(me.get("email"))) m.put("read", "true");
		}
		return Reply.ok().str("result", conversation(me.get("email"), other));
	}

	/**
	 * useridslist: one or more contact ids separated by ';'; msgtype, body, and loclat/loclon for a
	 * location or route (<route><waypoint><name/><lat/><lon/></waypoint>…</route>) for a route.
	 * One message is stored per receiver. result: the conversation with the first receiver.
	 */
	Reply sendMessage(Request r, Map<String, String> me) {
		String ids = rawValue(r, "useridslist");
		List<String> to = new ArrayList<>();
		for (String id : ids == null ? new String[0] : ids.split(";")) {
			String other = contactWithId(me.get("email"), id.trim());
			if (other == null) return Reply.failure("User " + id.trim() + " is not one of your UltiMates");
			to.add(other);
		}
		if (to.isEmpty()) return Reply.failure("No receiver");
		int type = r.integer("msgtype", -1);
		Map<String, String> msg = new HashMap<>();
		msg.put("type", String.valueOf(type));
		msg.put("body", r.str("body") == null ? "" : r.str("body"));
		msg.put("senton", new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()));
		msg.put("read", "false");
		if (type == LOCATION) {
			double lat = r.dbl("loclat", Double.NaN), lon = r.dbl("loclon", Double.NaN);
			if (Double.isNaN(lat) || Double.isNaN(lon)) return Reply.failure("Missing location");
			msg.put("loclat", String.format(Locale.US, "%f", lat));
			msg.put("loclon", String.format(Locale.US, "%f", lon));
		} else if (type == ROUTE) {
			String route = route(r.str("route"));
			if (route == null) return Reply.failure("Missing or bad route");
			msg.put("route", route);
		} else if (type != TEXT) {
			return Reply.failure("Unknown message type");
		}
		synchronized (messages) {
			for (String other : to) {
				Map<String, String> m = new HashMap<>(msg);
				m.put("from", me.get("email"));
				m.put("to", other);
				messages.add(m);
			}
		}
		return Reply.ok().str("result", conversation(me.get("email"), to.get(0)));
	}

	// ---- helpers -------------------------------------------------------------------------------------

	private Set<String> contactsOf(String email) {
		return contacts.computeIfAbsent(email, k -> Collections.synchronizedSet(new LinkedHashSet<>()));
	}

	/** The email of the user's contact with this id, or null. */
	private String contactWithId(String email, String id) {
		if (id == null) return null;
		for (String c : new ArrayList<>(contactsOf(email))) {
			Map<String, String> u = users.get(c);
			if (u != null && id.equals(u.get("id"))) return c;
		}
		return null;
	}

	/** A parameter's value without its type prefix (the app sends ids as int or as string). */
	private static String rawValue(Request r, String name) {
		String v = r.params.get(name);
		return v == null ? null : v.substring(v.indexOf("://") + 3);
	}

	private int unread(String from, String to) {
		int n = 0;
		synchronized (messages) {
			for (Map<String, String> m : messages)
				if (m.get("from").equals(from) && m.get("to").equals(to) && !"true".equals(m.get("read"))) n++;
		}
		return n;
	}

	/** <conversation><messages><message>…</message>…</messages></conversation>, as seen by `me`. */
	private String conversation(String me, String other) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<conversation>\n<messages>\n");
		synchronized (messages) {
			for (Map<String, String> m : messages) {
				boolean own = m.get("from").equals(me) && m.get("to").equals(other);
				if (!own && !(m.get("from").equals(other) && m.get("to").equals(me))) continue;
				xml.append(" <message>").append(el("type", m.get("type"))).append(el("body", m.get("body")))
						.append(el("senton", m.get("senton"))).append(el("isown", own ? "1" : "0"));
				if (m.containsKey("loclat")) xml.append(el("loclat", m.get("loclat"))).append(el("loclon", m.get("loclon")));
				if (m.containsKey("route")) xml.append(m.get("route"));
				xml.append("</message>\n");
			}
		}
		return xml.append("</messages>\n</conversation>\n").toString();
	}

	/** The route as the app sent it, rebuilt from its way points; null when it holds none or is not XML. */
	private static String route(String xml) {
		if (xml == null) return null;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			NodeList wps = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
					.getElementsByTagName("waypoint");
			if (wps.getLength() == 0) return null;
			StringBuilder out = new StringBuilder("<route>");
			for (int i = 0; i < wps.getLength(); i++) {
				Element wp = (Element) wps.item(i);
				out.append("<waypoint>").append(el("name", text(wp, "name")))
						.append(el("lat", String.format(Locale.US, "%f", Double.parseDouble(text(wp, "lat")))))
						.append(el("lon", String.format(Locale.US, "%f", Double.parseDouble(text(wp, "lon"))))).append("</waypoint>");
			}
			return out.append("</route>").toString();
		} catch (Exception e) {
			return null;
		}
	}

	private static String text(Element parent, String name) {
		NodeList n = parent.getElementsByTagName(name);
		return n.getLength() == 0 ? "" : n.item(0).getTextContent().trim();
	}

	private static String el(String name, String value) {
		String v = value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<" + name + ">" + v + "</" + name + ">";
	}
}
