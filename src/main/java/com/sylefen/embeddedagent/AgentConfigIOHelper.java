/*
 * Keeps the agent's settings in two private SharedPreferences files: an Integer-keyed config map,
 * stored with its keys as decimal strings, and a cache of config groups held as JSON text. Config
 * is always read whole and written back whole. A group is fetched from the server, using the saved
 * config, only when the cache has no readable copy of it.
 */
package com.sylefen.embeddedagent;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class AgentConfigIOHelper {
	private static final String CONFIG_PREFERENCES = "com.sylefen.embeddedagent.config";
	private static final String GROUP_PREFERENCES = "com.sylefen.embeddedagent.groups";
	
	public static HashMap<Integer, String> loadConfig(Context context) {
		HashMap<Integer, String> config = new HashMap<Integer, String>();
		for (Map.Entry<String, ?> entry : context.getSharedPreferences(CONFIG_PREFERENCES, Context.MODE_PRIVATE).getAll().entrySet())
			config.put(Integer.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
		return config;
	}
	
	public static void saveConfig(Context context, HashMap<Integer, String> config) {
		// clear() drops every key missing from the map, so callers must pass the full loaded
		// config, not just the changed entries; commit() writes synchronously.
		SharedPreferences.Editor editor = context.getSharedPreferences(CONFIG_PREFERENCES, Context.MODE_PRIVATE).edit().clear();
		for (Map.Entry<Integer, String> entry : config.entrySet())
			editor.putString(String.valueOf(entry.getKey()), entry.getValue());
		editor.commit();
	}
	
	/**
	 * The stored group, fetched and stored on its first use.
	 */
	public static JSONObject loadConfigGroup(Context context, String group) {
		SharedPreferences groups = context.getSharedPreferences(GROUP_PREFERENCES, Context.MODE_PRIVATE);
		String stored = groups.getString(group, null);
		// Stored text that fails to parse falls through to a fresh fetch, whose result then
		// overwrites it.
		try {
			if (stored != null)
				return new JSONObject(stored);
		} catch (JSONException e) {}
		
		JSONObject fetched = AgentConfigConnection.makeConfigGroupRequest(loadConfig(context), group);
		// A failed fetch is not cached, so the next call asks the server again.
		if (fetched != null)
			groups.edit().putString(group, fetched.toString()).commit();
		return fetched;
	}
}
