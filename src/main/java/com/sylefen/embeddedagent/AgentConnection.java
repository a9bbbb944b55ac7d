/*
 * Sends one HTTP request per call through HttpURLConnection, with a UTF-8 JSON body or none, and
 * parses the entire response body as a single JSON object. Every exception, including timeouts, a
 * status outside 2xx and a body that is not an object, is logged under the tag "EA".
 */
package com.sylefen.embeddedagent;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Returns the JSON object that the server replies with, or null on any failure.
 */
class AgentConnection {

	protected static JSONObject makePostRequest(String url, JSONObject data) {
		return makeRequest("POST", url, data);
	}
	
	protected static JSONObject makePutRequest(String url, JSONObject data) {
		return makeRequest("PUT", url, data);
	}
	
	protected static JSONObject makeGetRequest(String url) {
		return makeRequest("GET", url, null);
	}
	
	private static JSONObject makeRequest(String method, String url, JSONObject data) {
		try {
			// POST and PUT need a body; a null body fails before any connection opens, so nothing
			// reaches the server.
			if (data == null && !method.equals("GET"))
				throw new IOException("no payload");
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(method);
			// The connect and read waits are up to 9 seconds each, so one call can block for about
			// 18 seconds; Android forbids network calls on the main thread.
			connection.setConnectTimeout(9000);
			connection.setReadTimeout(9000);
			if (data != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = connection.getOutputStream();
				out.write(data.toString().getBytes("UTF-8"));
				out.close();
			}
			// Integer division keeps only the status class: any code from 200 to 299 gives 2.
			if (connection.getResponseCode() / 100 != 2)
				throw new IOException("status " + connection.getResponseCode());
			// The \A delimiter matches only at the start of input, so next() returns the whole
			// stream as one token; an empty body makes next() throw, which also ends in null.
			return new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
		} catch (Exception e) {
			Log.w("EA", method + " to " + url + " failed", e);
			return null;
		}
	}
}
