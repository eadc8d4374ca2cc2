/*
 * Downloads the changelog JSON, capped at 1 MiB, and turns it into immutable records, one per
 * release. Each release holds sections, and each section holds text lines. A missing or wrongly
 * typed field becomes an empty string or an empty list instead of an error. pick then chooses
 * which release to show.
 */
package kr.zallenex.mod.client.update;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kr.zallenex.mod.update.PackRelease;

/** Changelog entries fetched from the release server. */
record ReleaseNotes(String version, String date, List<Section> sections) {
	record Section(String name, String kind, List<String> lines) { }

	/**
	 * 1 << 20 = 1,048,576 bytes.
	 */
	private static final int MAX_BYTES = 1 << 20;

	static List<ReleaseNotes> fetch() throws IOException {
		HttpURLConnection connection = (HttpURLConnection) PackRelease.url("/api/changelog").toURL().openConnection();
		connection.setInstanceFollowRedirects(false);
		connection.setConnectTimeout(8_000);
		connection.setReadTimeout(8_000);
		try {
			if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
			final byte[] body;
			// Reading one byte past the cap tells a body of exactly 1 MiB apart from a larger one.
			try (var in = connection.getInputStream()) { body = in.readNBytes(MAX_BYTES + 1); }
			if (body.length > MAX_BYTES) throw new IOException("업데이트 기록이 너무 큽니다");
			return parse(new String(body, StandardCharsets.UTF_8));
		} finally {
			connection.disconnect();
		}
	}

	static List<ReleaseNotes> parse(String json) {
		List<ReleaseNotes> out = new ArrayList<>();
		// The top level must be a JSON array of objects; Gson throws on anything else.
		for (var v : JsonParser.parseString(json).getAsJsonArray()) {
			var version = v.getAsJsonObject();
			List<Section> sections = new ArrayList<>();
			for (var s : array(version, "sections")) {
				var section = s.getAsJsonObject();
				List<String> lines = new ArrayList<>();
				// Each line is converted with getAsString, so numbers and booleans become text.
				for (var line : array(section, "lines")) lines.add(line.getAsString());
				sections.add(new Section(string(section, "name"), string(section, "kind"), List.copyOf(lines)));
			}
			out.add(new ReleaseNotes(string(version, "version"), string(version, "date"), List.copyOf(sections)));
		}
		return List.copyOf(out);
	}

	/** The release with the given version, or the first one when unnamed or not found. */
	static ReleaseNotes pick(List<ReleaseNotes> all, String version) {
		if (all.isEmpty()) return null;
		// The first exact match wins; a null version skips the search.
		if (version != null) for (ReleaseNotes notes : all) if (notes.version().equals(version)) return notes;
		return all.get(0);
	}

	private static JsonArray array(JsonObject o, String key) {
		// A missing or non-array key gives an empty array, so the loops above run zero times.
		return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
	}

	private static String string(JsonObject o, String key) {
		// A missing key, JSON null, object or array gives an empty string.
		return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : "";
	}
}
