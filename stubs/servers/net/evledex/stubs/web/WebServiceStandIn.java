package net.evledex.stubs.web;

// Stand-in for the app's web service (https://<host>.example/webservice/ on every host the app
// names), which cannot be had: one HTTPS server on 127.0.0.1:443 that answers the protocol of
// EvledexHttpProtocol from state it keeps in memory, and serves file downloads from stubs/data.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import net.evledex.stubs.web.WebProtocol.Reply;
import net.evledex.stubs.web.WebProtocol.Request;

/**
 * The web service stand-in. {@link #start()} is idempotent. Its state (users, device keys, device
 * associations, and in {@link SocialService} contacts and messages) lives in memory, once per JVM:
 * it is kept in JDK types under one system property, so every Robolectric sandbox (class loader) of
 * the JVM sees the same server and state.
 * A verb is a method {@code Reply verb(Request)} registered in {@link #verbs}; a verb that acts for
 * a user is wrapped by {@link #asUser}, which checks the credentials first.
 */
public final class WebServiceStandIn {

	/** The most devices that one user may associate. */
	public static final int MAX_DEVICES_PER_USER = 2;
	public static final int PORT = 443;
	/** The folders of stubs/data that /downloads/<folder>/… serves (the maps and voices on offer). */
	public static final List<String> DOWNLOAD_FOLDERS = List.of("maps", "voices");

	private static final String HUB = "net.evledex.stubs.web.WebServiceStandIn.state";
	private static WebServiceStandIn instance;

	private final Path data = Paths.get(System.getProperty("standin.data", "stubs/data"));
	private final PrivateKey serverKey;
	private final Map<String, Function<Request, Reply>> verbs = new LinkedHashMap<>();

	/**
	 * email -> user record: email, password, nickname, active ("true"/"false"), id (a number, the
	 * user's id for the social verbs), and once set, status and mood.
	 */
	private final Map<String, Map<String, String>> users = shared("users", ConcurrentHashMap::new);
	/** The last user id handed out. */
	private final AtomicInteger lastUserId = shared("lastUserId", AtomicInteger::new);
	/** device id -> its public key, as the device sent it. */
	private final Map<String, PublicKey> deviceKeys = shared("deviceKeys", ConcurrentHashMap::new);
	/** email -> (device id -> device nickname) of the devices associated with the user. */
	private final Map<String, Map<String, String>> devices = shared("devices", ConcurrentHashMap::new);
	/** "<verb> <email>" -> the recording files (logger file bytes) uploaded with SBROUTE / SBDATA. */
	private final Map<String, List<byte[]>> uploads = shared("uploads", ConcurrentHashMap::new);
	/** How many of the next replies get a spoilt signature (a test switch). */
	private final AtomicInteger spoilSignatures = shared("spoilSignatures", AtomicInteger::new);
	private final SocialService social = new SocialService(users);
	/** Survey journeys received (METPEXSUBMITJOURNEYS): journey id -> its journey XML. */
	private final Map<String, String> journeys = shared("journeys", ConcurrentHashMap::new);
	/** Recorded routes received with the journeys: route file name -> its bytes. */
	private final Map<String, byte[]> routes = shared("routes", ConcurrentHashMap::new);

	private WebServiceStandIn() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(data.resolve("webservice-key.p12"))) {
			ks.load(in, "webservice".toCharArray());
		}
		serverKey = (PrivateKey) ks.getKey("webservice", "webservice".toCharArray());

		verbs.put("REGISTER", this::register);
		verbs.put("LOGIN", this::login);
		verbs.put("GETLATESTVERSION", this::getLatestVersion);
		verbs.put("PROMO", this::promo);
		verbs.put("ACTIVATELICENCE", r -> Reply.failure("This licence code cannot be activated"));
		verbs.put("DEACTIVATELICENCE", r -> Reply.failure("This licence cannot be deactivated"));
		verbs.put("GETMAPSV3", r -> {
			try {
				return Reply.ok().str("mapsList", MapsCatalog.mapsList(data));
			} catch (IOException e) {
				return Reply.failure("The maps list is not available");
			}
		});
		verbs.put("SB4R:GETTRAFFIC", this::traffic);
		verbs.put("SOCIAL:GETFEED", asUser(social::getFeed));
		verbs.put("SOCIAL:GETSTATE", asUser(social::getState));
		verbs.put("SOCIAL:SETMOOD", asUser(social::setMood));
		verbs.put("SOCIAL:SETSTATUS", asUser(social::setStatus));
		verbs.put("SOCIAL:GETCONVERSATION", asUser(social::getConversation));
		verbs.put("SOCIAL:SENDMESSAGE", asUser(social::sendMessage));
		verbs.put("SBROUTE", r -> upload(r, "sbroute"));
		verbs.put("SBDATA", r -> upload(r, "sbdata"));
		verbs.put("METPEXSUBMITJOURNEYS", this::submitJourneys);
	}

	/** This class loader's handle on the stand-in (the server itself is shared by the JVM). */
	public static synchronized WebServiceStandIn get() {
		if (instance == null) {
			try {
				instance = new WebServiceStandIn();
			} catch (Exception e) {
				throw new IllegalStateException("web service stand-in: cannot load stubs/data/webservice-key.p12", e);
			}
		}
		return instance;
	}

	/** Starts the HTTPS server once per JVM; later calls only return the handle. */
	public static WebServiceStandIn start() {
		WebServiceStandIn s = get();
		Map<String, Object> hub = hub();
		synchronized (hub) {
			if (!hub.containsKey("server")) hub.put("server", s.listen());
		}
		return s;
	}

	/** Serves {@code path} with {@code handler} on the same server (for other stand-ins on 443). */
	public void serve(String path, HttpHandler handler) {
		start();
		HttpServer server = (HttpServer) hub().get("server");
		try {
			server.removeContext(path);
		} catch (IllegalArgumentException none) {
			// not served yet
		}
		server.createContext(path, handler);
	}

	// ---- state, for tests -------------------------------------------------------------------------

	/** A copy of the user's record (email, password, nickname, active, id, status, mood), or null. */
	public Map<String, String> user(String email) {
		Map<String, String> u = users.get(email);
		return u == null ? null : new LinkedHashMap<>(u);
	}

	public List<String> userEmails() {
		return new ArrayList<>(users.keySet());
	}

	/** The device ids associated with the user, in order of association. */
	public List<String> devicesOf(String email) {
		Map<String, String> d = devices.get(email);
		if (d == null) return new ArrayList<>();
		synchronized (d) {
			return new ArrayList<>(d.keySet());
		}
	}

	/** The files the user uploaded with the verb (SBROUTE or SBDATA), in order of arrival. */
	public List<byte[]> uploads(String verb, String email) {
		List<byte[]> files = uploads.get(verb + " " + email);
		return files == null ? new ArrayList<>() : new ArrayList<>(files);
	}

	public boolean knowsDeviceKey(String deviceId) {
		return deviceKeys.containsKey(deviceId);
	}

	/** Makes two registered users each other's contacts (what the website's invitation does). */
	public void makeContacts(String email, String otherEmail) {
		social.makeContacts(email, otherEmail);
	}

	/**
	 * Copies of the messages that one user sent another, oldest first: type, body, senton, and
	 * loclat/loclon or route, read ("true" once the receiver opened the conversation).
	 */
	public List<Map<String, String>> messages(String fromEmail, String toEmail) {
		return social.messages(fromEmail, toEmail);
	}

	/** The next {@code count} replies carry a wrong signature, which the client must refuse. */
	public void spoilNextSignatures(int count) {
		spoilSignatures.set(count);
	}

	/** The XML of the survey journey received with that id, or null. */
	public String submittedJourney(String id) {
		return journeys.get(id);
	}

	/** The bytes of the recorded route received under that file name, or null. */
	public byte[] submittedRoute(String name) {
		return routes.get(name);
	}

	/** Forgets every user, device key, association, contact and message, and the journeys received. */
	public void reset() {
		journeys.clear();
		routes.clear();
		users.clear();
		social.reset();
		deviceKeys.clear();
		devices.clear();
		uploads.clear();
		spoilSignatures.set(0);
	}

	// ---- verbs --------------------------------------------------------------------------------------

	private Reply register(Request r) {
		String email = r.str("email"), password = r.str("password"), nickname = r.str("nickname");
		if (isEmpty(email) || isEmpty(password)) return Reply.failure("Email and password are required");
		Map<String, String> user = new ConcurrentHashMap<>();
		user.put("email", email);
		user.put("password", password);
		user.put("nickname", nickname == null ? "" : nickname);
		user.put("active", "true"); // no e-mail confirmation here: active at once
		user.put("id", String.valueOf(lastUserId.incrementAndGet())); // a number spent on a refused email is skipped
		if (users.putIfAbsent(email, user) != null) return Reply.failure("This email is already registered");
		return Reply.ok();
	}

	private Reply login(Request r) {
		Map<String, String> user = userWithPassword(r);
		if (user == null) return Reply.failure("Wrong email or password");
		if (!"true".equals(user.get("active"))) return new Reply(WebProtocol.USER_PENDING_EMAIL_CONFIRMATION)
				.str("errmsg", "Please confirm your email address first");
		Reply missing = needDevice(r);
		if (missing != null) return missing;
		Map<String, String> own = devices.computeIfAbsent(user.get("email"), k -> Collections.synchronizedMap(new LinkedHashMap<>()));
		synchronized (own) {
			if (own.containsKey(r.deviceId)) return Reply.ok();
			if (own.size() >= MAX_DEVICES_PER_USER) return new Reply(WebProtocol.MAX_NUM_OF_ASSOCIATED_DEVICES_REACHED)
					.integer("numOfAssociatedDevices", own.size())
					.str("errmsg", "The most devices for one user (" + MAX_DEVICES_PER_USER + ") are associated already");
			if (r.integer("associateDeviceFlag", 0) != 1) return new Reply(WebProtocol.ASK_IF_WANTS_TO_ASSOCIATE_DEVICE)
					.integer("numOfAssociatedDevices", own.size());
			String nick = r.str("deviceNickName");
			own.put(r.deviceId, nick == null ? "" : nick);
		}
		return Reply.ok();
	}

	private Reply getLatestVersion(Request r) {
		Properties p = new Properties();
		try (InputStream in = Files.newInputStream(data.resolve("latest-version.properties"))) {
			p.load(in);
			return Reply.ok().integer("version", Integer.parseInt(p.getProperty("version").trim()))
					.str("versionName", p.getProperty("versionName", ""))
					.str("downloadurl", p.getProperty("downloadurl", ""))
					.str("filename", p.getProperty("filename", ""));
		} catch (Exception e) {
			return Reply.failure("No version information");
		}
	}

	/** The traffic of the map's road segments, from stubs/data/traffic/<map id>.json, for a known user. */
	private Reply traffic(Request r) {
		Map<String, String> user = userWithPassword(r);
		if (user == null) return Reply.failure("Wrong email or password");
		Path file = data.resolve("traffic").resolve(r.str("map_id") + ".json").normalize();
		try {
			return Reply.ok().str("result", file.startsWith(data.resolve("traffic")) && Files.isRegularFile(file)
					? Files.readString(file) : "{\"segments\":[]}");
		} catch (IOException e) {
			return Reply.failure("No traffic data");
		}
	}

	/** A recording file (sbroute or sbdata: the logger file's bytes), kept for a known user. */
	private Reply upload(Request r, String param) {
		Map<String, String> user = userWithPassword(r);
		if (user == null) return Reply.failure("Wrong email or password");
		byte[] file = r.data(param);
		if (file == null || file.length == 0) return Reply.failure("No file received");
		uploads.computeIfAbsent(r.verb + " " + user.get("email"), k -> Collections.synchronizedList(new ArrayList<>())).add(file);
		return Reply.ok();
	}

	/** Promo codes never upgrade here: the edition stays as bought. */
	private Reply promo(Request r) {
		return Reply.ok().integer("upgradeFlag", 0).integer("allowedUpgrades", 0).integer("maskTest", 0);
	}

	/** The user whose email and password the request carries, or null. */
	private Map<String, String> userWithPassword(Request r) {
		String email = r.str("email");
		Map<String, String> user = email == null ? null : users.get(email);
		return user == null || !user.get("password").equals(r.str("password")) ? null : user;
	}

	/**
	 * A verb that acts for a user: the credentials are checked as for LOGIN, and the device must be
	 * one that the user associated by logging in with it (its key known, the request signed by it).
	 */
	private Function<Request, Reply> asUser(BiFunction<Request, Map<String, String>, Reply> verb) {
		return r -> {
			Map<String, String> user = userWithPassword(r);
			if (user == null) return Reply.failure("Wrong email or password");
			if (!"true".equals(user.get("active"))) return new Reply(WebProtocol.USER_PENDING_EMAIL_CONFIRMATION)
					.str("errmsg", "Please confirm your email address first");
			Reply missing = needDevice(r);
			if (missing != null) return missing;
			if (!devicesOf(user.get("email")).contains(r.deviceId)) return Reply.failure("Please log in with this device first");
			return verb.apply(r, user);
		};
	}

	/** Survey journeys (numOfJourneys, journeyID<i>, journeyXml<i>) and their routes (numOfRoutes, journeyRouteName<i>, journeyRouteData<i>). */
	private Reply submitJourneys(Request r) {
		Reply missing = needDevice(r);
		if (missing != null) return missing;
		int n = r.integer("numOfJourneys", 0), m = r.integer("numOfRoutes", 0);
		if (n < 1) return Reply.failure("No journeys to submit");
		for (int i = 0; i < n; i++) {
			String xml = r.str("journeyXml" + i);
			if (isEmpty(r.str("journeyID" + i)) || xml == null || !xml.contains("<journey>")) return Reply.failure("Journey " + i + " is not a journey");
		}
		for (int i = 0; i < m; i++)
			if (isEmpty(r.str("journeyRouteName" + i)) || r.data("journeyRouteData" + i) == null) return Reply.failure("Route " + i + " is missing");
		for (int i = 0; i < n; i++)
			journeys.put(r.str("journeyID" + i), r.str("journeyXml" + i));
		for (int i = 0; i < m; i++)
			routes.put(r.str("journeyRouteName" + i), r.data("journeyRouteData" + i));
		return Reply.ok();
	}

	/** For verbs that act for a device: null when its id and key are known, else the reply to send. */
	private Reply needDevice(Request r) {
		if (r.deviceId == null) return new Reply(WebProtocol.MISSING_DEVICE_ID).str("errmsg", "Missing device ID");
		if (r.deviceKey == null) return new Reply(WebProtocol.MISSING_DEVICE_PUBLIC_KEY).str("errmsg", "Missing device public key");
		return null;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	// ---- HTTP ---------------------------------------------------------------------------------------

	private Reply answer(Request r) {
		if (r.deviceId != null) {
			// The signature must check with the key sent now, or else with the key stored for the device.
			PublicKey key = r.sentDeviceKey != null ? r.sentDeviceKey : deviceKeys.get(r.deviceId);
			if (key != null) {
				if (!r.verifies(key)) return Reply.failure("Bad signature");
				r.deviceKey = key;
				if (r.sentDeviceKey != null) deviceKeys.put(r.deviceId, key);
			}
		}
		Function<Request, Reply> verb = verbs.get(r.verb);
		return verb == null ? Reply.failure("Unknown verb") : verb.apply(r);
	}

	private void protocol(HttpExchange x) throws IOException {
		if (!"POST".equals(x.getRequestMethod())) {
			send(x, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		Map<String, String> form = WebProtocol.form(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		Request r = null;
		Reply reply;
		try {
			r = WebProtocol.open(String.valueOf(form.get("verb")), form.get("param"), form.get("did"), serverKey);
		} catch (Exception e) {
			// not a request of this protocol: r stays null
		}
		try {
			reply = r == null ? Reply.failure("Bad request") : answer(r);
		} catch (RuntimeException e) {
			reply = Reply.failure("Server error: " + e);
		}
		try {
			boolean spoil = spoilSignatures.getAndUpdate(n -> Math.max(0, n - 1)) > 0;
			byte[] body = reply.body(r == null ? null : r.timestamp(), serverKey, spoil).getBytes(StandardCharsets.US_ASCII);
			send(x, reply.status, "application/x-www-form-urlencoded", body);
		} catch (Exception e) {
			send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * GET /downloads/<folder>/<path>: the file stubs/data/<folder>/<path> for a folder of
	 * {@link #DOWNLOAD_FOLDERS}; any other /downloads/<path> comes from stubs/data/downloads/<path>.
	 * Nothing else of stubs/data is served (it holds the server's private key).
	 */
	private void download(HttpExchange x) throws IOException {
		String rel = x.getRequestURI().getPath().substring("/downloads/".length());
		String folder = rel.contains("/") ? rel.substring(0, rel.indexOf('/')) : "";
		Path root = data.resolve(DOWNLOAD_FOLDERS.contains(folder) ? folder : "downloads").toAbsolutePath().normalize();
		Path file = root.resolve(DOWNLOAD_FOLDERS.contains(folder) ? rel.substring(folder.length() + 1) : rel).normalize();
		if (!"GET".equals(x.getRequestMethod()) || !file.startsWith(root) || !Files.isRegularFile(file)) {
			send(x, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		x.getResponseHeaders().set("Content-Type", "application/octet-stream");
		x.sendResponseHeaders(200, Files.size(file));
		try (OutputStream out = x.getResponseBody()) {
			Files.copy(file, out);
		}
	}

	private static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(status, body.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(body);
		}
	}

	private HttpServer listen() {
		try {
			// The TLS key: the build's self-signed certificate for every host of stubs/hosts, which the
			// test JVM also trusts (javax.net.ssl.trustStore).
			String store = System.getProperty("javax.net.ssl.trustStore", "target/stand-in-tls.p12");
			char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "standin").toCharArray();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(store)) {
				ks.load(in, pass);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
			kmf.init(ks, pass);
			SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
			tls.init(kmf.getKeyManagers(), null, null);
			initJsseWithoutConscrypt(tls);

			HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(tls));
			server.setExecutor(Executors.newCachedThreadPool(task -> {
				Thread t = new Thread(task, "web-service-stand-in");
				t.setDaemon(true);
				return t;
			}));
			server.createContext("/", this::protocol);
			server.createContext("/downloads/", this::download);
			// Started from a daemon thread, so that its dispatcher thread is a daemon too.
			Thread starter = new Thread(server::start);
			starter.setDaemon(true);
			starter.start();
			starter.join();
			return server;
		} catch (Exception e) {
			throw new IllegalStateException("web service stand-in: cannot listen on 127.0.0.1:" + PORT, e);
		}
	}

	/**
	 * The JDK's TLS builds its table of named groups once per JVM, from the EC parameters of the first
	 * security provider. Robolectric puts Conscrypt first, which cannot make some of them, and the
	 * table would fail for good; so it is built with Conscrypt set aside for that moment.
	 */
	private static void initJsseWithoutConscrypt(SSLContext tls) {
		synchronized (Security.class) {
			List<Provider> providers = Arrays.asList(Security.getProviders());
			Provider conscrypt = Security.getProvider("Conscrypt");
			if (conscrypt != null) Security.removeProvider(conscrypt.getName());
			try {
				tls.createSSLEngine();
			} finally {
				if (conscrypt != null) Security.insertProviderAt(conscrypt, providers.indexOf(conscrypt) + 1);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> hub() {
		return (Map<String, Object>) System.getProperties().computeIfAbsent(HUB, k -> new ConcurrentHashMap<String, Object>());
	}

	@SuppressWarnings("unchecked")
	static <T> T shared(String name, Supplier<T> make) {
		return (T) hub().computeIfAbsent(name, k -> make.get());
	}
}
