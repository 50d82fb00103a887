package net.evledex.stubs.surveys;

// Stand-in for the survey service (https://survey-host.example/surveys/..., and the questionnaire
// files of https://surveys.example/admin/questionnaires/), which cannot be had: it answers the
// app's survey requests from the XML files of stubs/data/surveys. Served on the web service
// stand-in's HTTPS server (127.0.0.1:443).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers, from stubs/data/surveys:
 * <ul>
 * <li>GET /surveys/cds: cds.xml, the servers and the consent text;</li>
 * <li>GET /surveys/&lt;server&gt;/campaigns: &lt;server&gt;/campaigns.xml;</li>
 * <li>GET /surveys/&lt;server&gt;/statement?campaignkey=K: &lt;server&gt;/statement.xml, for a campaign K of the server;</li>
 * <li>GET or POST /surveys/&lt;server&gt;/questionnaire?fmt=xml&amp;vg=VG&amp;...: questionnaires/VG.xml with the
 * campaign's key filled in; UG wants the previous answers (UP and BL, POST), T2 the previous answers
 * (T1, POST) and the key of the UG questionnaire. What it cannot answer gets a body starting "ERROR";</li>
 * <li>GET /admin/questionnaires/&lt;key&gt;.xml: admin/&lt;key&gt;.xml.</li>
 * </ul>
 */
public final class SurveyServiceStandIn implements HttpHandler {

	private final Path data = Paths.get(System.getProperty("standin.data", "stubs/data"), "surveys");

	@Override
	public void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		Map<String, String> q = form(x.getRequestURI().getRawQuery());
		if ("POST".equals(x.getRequestMethod()))
			q.putAll(form(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		String[] part = path.split("/");
		if (path.equals("/surveys/cds")) {
			file(x, data.resolve("cds.xml"));
		} else if (path.startsWith("/admin/questionnaires/") && part.length == 4 && part[3].endsWith(".xml")) {
			file(x, data.resolve("admin").resolve(part[3]));
		} else if (part.length == 4 && part[1].equals("surveys") && Files.isDirectory(data.resolve(part[2]))) {
			Path server = data.resolve(part[2]);
			if (part[3].equals("campaigns")) {
				file(x, server.resolve("campaigns.xml"));
			} else if (part[3].equals("statement") && isCampaign(server, q.get("campaignkey"))) {
				file(x, server.resolve("statement.xml"));
			} else if (part[3].equals("questionnaire")) {
				send(x, 200, questionnaire(server, q));
			} else {
				send(x, 404, "Not found");
			}
		} else {
			send(x, 404, "Not found");
		}
	}

	private String questionnaire(Path server, Map<String, String> q) throws IOException {
		String vg = String.valueOf(q.get("vg"));
		Path file = data.resolve("questionnaires").resolve(vg + ".xml");
		if (!"xml".equals(q.get("fmt")) || !vg.matches("[A-Z0-9]{2}") || !Files.isRegularFile(file))
			return "ERROR: no questionnaire of variable group " + vg;
		String campaign = q.containsKey("campaignkey") ? q.get("campaignkey") : q.get("campaignIdentifier");
		if (!vg.equals("UP") && !isCampaign(server, campaign))
			return "ERROR: unknown campaign " + campaign;
		if (vg.equals("UG") && (!isAnswers(q.get("previousAnswers")) || !isAnswers(q.get("previousAnswers2"))))
			return "ERROR: the UG questionnaire needs the answers of UP and BL";
		if (vg.equals("T2") && (!isAnswers(q.get("previousAnswers")) || !String.valueOf(q.get("ugqkey")).equals(key("UG"))))
			return "ERROR: the T2 questionnaire needs the answers of T1 and the key of the UG questionnaire";
		return read(file).replace("${campaignKey}", campaign == null ? "" : campaign);
	}

	private String key(String vg) throws IOException {
		Matcher m = Pattern.compile("<key>([^<]*)</key>").matcher(read(data.resolve("questionnaires").resolve(vg + ".xml")));
		return m.find() ? m.group(1) : null;
	}

	private static boolean isAnswers(String xml) {
		return xml != null && xml.contains("<questionnaire>") && xml.contains("</questionnaire>");
	}

	private static boolean isCampaign(Path server, String key) throws IOException {
		return key != null && !key.isEmpty() && read(server.resolve("campaigns.xml")).contains("<key>" + key + "</key>");
	}

	private static String read(Path file) throws IOException {
		return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
	}

	private static Map<String, String> form(String s) {
		Map<String, String> m = new LinkedHashMap<>();
		if (s == null || s.isEmpty()) return m;
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) m.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	private static void file(HttpExchange x, Path file) throws IOException {
		if (!"GET".equals(x.getRequestMethod()) || !Files.isRegularFile(file)) send(x, 404, "Not found");
		else send(x, 200, read(file));
	}

	private static void send(HttpExchange x, int status, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", status == 200 && text.startsWith("<") ? "text/xml; charset=UTF-8" : "text/plain; charset=UTF-8");
		x.sendResponseHeaders(status, body.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(body);
		}
	}
}
