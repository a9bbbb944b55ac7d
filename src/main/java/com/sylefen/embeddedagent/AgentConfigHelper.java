/*
 * Holds the integer keys and fixed string values for the agent's configuration map, and reads that
 * map through AgentConfigIOHelper to answer yes/no questions about agent behaviour. Each flag
 * method loads the stored config afresh on every call. That means each answer reflects the latest
 * saved values, but every call costs a load. checkForConfigUpdates asks AgentConfigService to run,
 * and getConfigGroupItem reads one entry from a stored configuration group.
 */
package com.sylefen.embeddedagent;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The int constants 0 to 30 below are keys into the HashMap<Integer, String> used across the
 * agent. Every value in that map is a string, so callers must parse numbers and flags themselves.
 */
class AgentConfigHelper {
	/* Default Values */
	public static final String DEFAULT_SEND_ACTUAL_DEVICE_IDENTIFIER = "true";
	public static final String APP_ENVIRONMENT_TEST = "Test";
	public static final String APP_ENVIRONMENT_PRODUCTION = "Production";
	
	/* Config Fields */
	public static final int LAST_CONFIG_UPDATE = 0;
	public static final int APPLICATION_ID = 1;
	public static final int CONFIG_UPDATE_FREQUENCY = 2;
	public static final int DELAY_DATA_UPLOAD_INTERVAL = 3;
	public static final int SEND_ACTUAL_DEVICE_ID = 4;
	public static final int AGENT_ENABLED = 5;
	public static final int AGENT_ID = 6;
	public static final int AGENT_LOG_LEVEL = 7;
	public static final int REALTIME_DATA_ENDPOINT = 8;
	public static final int SESSION_DATA_ENDPOINT = 9;
	public static final int DEVICE_ENABLED = 10;
	public static final int SERVER_TIME_EPOCH = 11;
	public static final int SERVER_TIME_EPOCH_OFFSET = 12;
	public static final int API_URL = 13;
	public static final int ACTIVE_VERSION = 14;
	public static final int ACTIVE_VERSION_URL = 15;
	public static final int ENFORCE_ACTIVE_VERSION = 16;
	public static final int APP_ENVIRONMENT = 17;
	public static final int APP_VERSION = 18;
	public static final int NOTIFY_USER_UPGRADE_LIMIT = 19;
	public static final int NOTIFY_USER_UPGRADE_COUNT = 20;
	public static final int NOTIFY_USER_UPGRADE_COUNT_TIME = 21;
	public static final int NOTIFY_USER_UPGRADE_MESSAGE = 22;
	public static final int PREVIOUS_APP_IDS = 23;
	public static final int DEVICE_DISABLED_MESSAGE = 24;
	public static final int DEVICE_CLEAN = 25;
	public static final int INSTALL_CRASH_HANDLER = 26;
	public static final int REREGISTER_AGENT = 27;
	public static final int CAPTURE_SESSIONS = 28;
	public static final int CAPTURE_GENERIC_EVENTS = 29;
	public static final int CAPTURE_TIMED_EVENTS = 30;
	
	/* Other Config Items */
	public static final String APPS_AGENTS_KEY = "apps_agents";
	
	public static String BROADCAST_ACTION = "com.sylefen.embeddedagent.CONFIG_UPDATED";
	
	/**
	 * Android's startService returns without waiting. How the update extra is handled is decided
	 * by AgentConfigService.
	 */
	public static void checkForConfigUpdates(Context context) {
		Intent check = new Intent(context, AgentConfigService.class);
		check.putExtra("update", true);
		context.startService(check);
	}
	
	/**
	 * Long.valueOf throws NumberFormatException both for text like "abc" and for a missing key
	 * (null), so both yield 0. For example, "3600" yields 3600.
	 */
	public static Long getSafeEpochOffset(Map<Integer, String> config) {
		Long epoch_offset = 0L;
		
		try {
			epoch_offset = Long.valueOf(config.get(AgentConfigHelper.SERVER_TIME_EPOCH_OFFSET));
		} catch (NumberFormatException e) {
			epoch_offset = 0L;
		}
		
		return epoch_offset;
	}
	
	/**
	 * True only for "1", "true" or "yes", in any case: "TRUE" gives true, while "0", "on" or a
	 * missing key give false.
	 */
	public static boolean enforceActiveVersion(Context context) {
		HashMap<Integer, String> config = AgentConfigIOHelper.loadConfig(context);
		return (config != null && config.get(AgentConfigHelper.ENFORCE_ACTIVE_VERSION) != null && (config.get(AgentConfigHelper.ENFORCE_ACTIVE_VERSION).equalsIgnoreCase("1") || config.get(AgentConfigHelper.ENFORCE_ACTIVE_VERSION).equalsIgnoreCase("true") || config.get(AgentConfigHelper.ENFORCE_ACTIVE_VERSION).equalsIgnoreCase("yes")));
	}
	
	/**
	 * Uses the same 1/true/yes rule as enforceActiveVersion. The capture flags below follow it
	 * too, each reading its own key.
	 */
	public static boolean agentIsEnabled(Context context) {
		HashMap<Integer, String> config = AgentConfigIOHelper.loadConfig(context);
		return (config != null && config.get(AgentConfigHelper.AGENT_ENABLED) != null && (config.get(AgentConfigHelper.AGENT_ENABLED).equalsIgnoreCase("1") || config.get(AgentConfigHelper.AGENT_ENABLED).equalsIgnoreCase("true") || config.get(AgentConfigHelper.AGENT_ENABLED).equalsIgnoreCase("yes")));
	}
	
	public static boolean captureSessions(Context context) {
		HashMap<Integer, String> config = AgentConfigIOHelper.loadConfig(context);
		return (config != null && config.get(AgentConfigHelper.CAPTURE_SESSIONS) != null && (config.get(AgentConfigHelper.CAPTURE_SESSIONS).equalsIgnoreCase("1") || config.get(AgentConfigHelper.CAPTURE_SESSIONS).equalsIgnoreCase("true") || config.get(AgentConfigHelper.CAPTURE_SESSIONS).equalsIgnoreCase("yes")));
	}
	
	public static boolean captureGenericEvents(Context context) {
		HashMap<Integer, String> config = AgentConfigIOHelper.loadConfig(context);
		return (config != null && config.get(AgentConfigHelper.CAPTURE_GENERIC_EVENTS) != null && (config.get(AgentConfigHelper.CAPTURE_GENERIC_EVENTS).equalsIgnoreCase("1") || config.get(AgentConfigHelper.CAPTURE_GENERIC_EVENTS).equalsIgnoreCase("true") || config.get(AgentConfigHelper.CAPTURE_GENERIC_EVENTS).equalsIgnoreCase("yes")));
	}
	
	public static boolean captureTimedEvents(Context context) {
		HashMap<Integer, String> config = AgentConfigIOHelper.loadConfig(context);
		return (config != null && config.get(AgentConfigHelper.CAPTURE_TIMED_EVENTS) != null && (config.get(AgentConfigHelper.CAPTURE_TIMED_EVENTS).equalsIgnoreCase("1") || config.get(AgentConfigHelper.CAPTURE_TIMED_EVENTS).equalsIgnoreCase("true") || config.get(AgentConfigHelper.CAPTURE_TIMED_EVENTS).equalsIgnoreCase("yes")));
	}
	
	/**
	 * Uses the opposite rule: any value except "none" (in any case) enables the handler. So
	 * "default" gives true, while "NONE" or a missing key give false.
	 */
	public static boolean installCrashHandler(Context context) {
		HashMap<Integer, String> config = AgentConfigIOHelper.loadConfig(context);
		return (config != null && config.get(AgentConfigHelper.INSTALL_CRASH_HANDLER) != null && !config.get(AgentConfigHelper.INSTALL_CRASH_HANDLER).equalsIgnoreCase("none"));
	}
	
	/**
	 * Returns null when the group is not stored, or when name is absent or not a JSON object,
	 * since the JSONException is swallowed.
	 */
	public static JSONObject getConfigGroupItem(String group, String name) {
		JSONObject group_obj = AgentConfigIOHelper.loadConfigGroup(EmbeddedAgent.getContext(), group);
		JSONObject result = null;
		
		if (group_obj == null)
			return null;
		
		try {
			result = group_obj.getJSONObject(name);
		} catch (JSONException e) {}
		return result;
	}
}
