package com.quasania.trip;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * What the tests of accounts and sync share: the Parse Server on this machine
 * (stubs/parse-server, started by .ci/run) reached over REST with the master key, and the mail
 * its stand-in mail adapter writes.
 */
abstract class ParseServerTest extends AppTest {
	static final String SERVER = "http://127.0.0.1:1337/parse";

	/** A new address for each test, so that runs against one server don't meet. */
	static String newEmail(String name) {
		return name + "." + System.nanoTime() + "@x.org";
	}

	static String http(String method, String url, String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		connection.setRequestProperty("X-Parse-Application-Id", "tripsplitter");
		connection.setRequestProperty("X-Parse-Master-Key", "trip-master-key");
		connection.setRequestProperty("Content-Type", "application/json");
		if (body != null) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static JSONObject rest(String method, String path, JSONObject body) throws Exception {
		return new JSONObject(http(method, SERVER + path, body == null ? null : body.toString()));
	}

	/** The rows of a class that match a where clause. */
	static JSONArray find(String className, JSONObject where) throws Exception {
		return rest("GET", "/classes/" + className + "?where=" + java.net.URLEncoder.encode(where.toString(), "UTF-8"), null).getJSONArray("results");
	}

	/** The latest mail to an address with a subject that starts so. */
	static JSONObject mail(String to, String subject) throws Exception {
		File[] files = new File("stubs/parse-server/mail").listFiles();
		JSONObject found = null;
		if (files != null)
			for (File file : files) {
				JSONObject mail = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
				if (to.equals(mail.optString("to")) && mail.optString("subject").startsWith(subject))
					found = mail;
			}
		return found;
	}
}
