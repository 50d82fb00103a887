package net.evledex.stubs.web;

// Part of the web service stand-in: the list of maps and voices that GETMAPSV3 offers, built from
// the map zips in stubs/data/maps (their .map headers; the continent of each id in
// stubs/data/maps/continents.properties) and the voice zips in stubs/data/voices (their config.xml).

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class MapsCatalog {

	/** Where the app fetches the files from: the downloads of this same server. */
	static final String DOWNLOADS = "https://www.mapservice.example/downloads/";

	private MapsCatalog() {
	}

	/** The <maps> XML of the continents with their countries, and the voices. */
	static String mapsList(Path data) throws IOException {
		Properties continents = new Properties();
		try (InputStream in = Files.newInputStream(data.resolve("maps/continents.properties"))) {
			continents.load(in);
		}
		Map<String, StringBuilder> byContinent = new LinkedHashMap<>();
		for (Path zip : zips(data.resolve("maps"))) {
			String id = zip.getFileName().toString().replace(".zip", "");
			Map<String, String> header = new LinkedHashMap<>();
			long unpacked = 0;
			try (ZipFile z = new ZipFile(zip.toFile())) {
				for (ZipEntry e : z.stream().collect(Collectors.toList())) {
					unpacked += e.getSize();
					if (e.getName().endsWith(".map")) {
						for (String line : new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
							String[] kv = line.trim().split("=", 2);
							if (kv.length == 2) header.put(kv[0], kv[1]);
						}
					}
				}
			}
			String continent = continents.getProperty(id, "Other");
			byContinent.computeIfAbsent(continent, c -> new StringBuilder())
					.append("<country><id>").append(id).append("</id><name>").append(esc(header.get("#COUNTRY")))
					.append("</name><version>").append(header.get("#VERSION")).append("</version><description>")
					.append(esc(header.get("#NAME"))).append("</description><url>").append(DOWNLOADS).append("maps/")
					.append(zip.getFileName()).append("</url><size>").append(Files.size(zip)).append("</size><mapsize>")
					.append(unpacked).append("</mapsize></country>");
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><maps>");
		for (Map.Entry<String, StringBuilder> c : byContinent.entrySet()) {
			xml.append("<continent><code>").append(c.getKey().substring(0, 2).toUpperCase()).append("</code><name>")
					.append(esc(c.getKey())).append("</name><countries>").append(c.getValue()).append("</countries></continent>");
		}
		xml.append("<voices>");
		for (Path zip : zips(data.resolve("voices"))) {
			String config;
			try (ZipFile z = new ZipFile(zip.toFile())) {
				config = new String(z.getInputStream(z.getEntry("config.xml")).readAllBytes(), StandardCharsets.UTF_8);
			}
			xml.append("<voice>");
			for (String tag : List.of("id", "name", "version", "language", "country"))
				xml.append('<').append(tag).append('>').append(first(config, tag)).append("</").append(tag).append('>');
			xml.append("<url>").append(DOWNLOADS).append("voices/").append(zip.getFileName()).append("</url></voice>");
		}
		return xml.append("</voices></maps>").toString();
	}

	private static List<Path> zips(Path folder) throws IOException {
		try (Stream<Path> files = Files.list(folder)) {
			return files.filter(p -> p.toString().endsWith(".zip")).sorted().collect(Collectors.toCollection(ArrayList::new));
		}
	}

	/** The text of the first <tag> of the XML (the voice's own fields come before its sounds). */
	private static String first(String xml, String tag) {
		Matcher m = Pattern.compile("<" + tag + ">([^<]*)</" + tag + ">").matcher(xml);
		return m.find() ? m.group(1) : "";
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;");
	}
}
