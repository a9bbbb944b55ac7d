/*
 * Sends device and app details to the agent API and fetches configuration groups. Each URL is
 * built from the API_URL and AGENT_ID entries of the config map. buildData gathers the payload
 * shared by the register call (POST) and the update call (PUT), while the group fetch sends no
 * body. The HTTP work itself is inherited from AgentConnection.
 */
package com.sylefen.embeddedagent;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONObject;

class AgentConfigConnection extends AgentConnection {

	/**
	 * Returns null if any put or helper call throws, and that null is then passed on unchanged as
	 * the request body.
	 */
	private static JSONObject buildData(Context context, HashMap<Integer, String> config) {
		JSONObject data = null;
		
		try {
			data = new JSONObject();
			data.put("device_unique_identifier", AgentEnvironmentHelper.getDeviceID(context, config));
			data.put("device_identifier", AgentEnvironmentHelper.getDeviceID(context, config));
			data.put("device_model", Build.MODEL);
			data.put("device_manufacture", Build.MANUFACTURER);
			data.put("device_platform", "Android");
			data.put("device_os_version", String.valueOf(Build.VERSION.SDK_INT));
			data.put("device_capacity", AgentEnvironmentHelper.getDeviceCapacity());
			data.put("app_version", AgentEnvironmentHelper.getAppVersion(context));
			data.put("app_id", config.get(AgentConfigHelper.APPLICATION_ID));
			data.put("agent_version", "2.1.0");
			data.put("app_environment", config.get(AgentConfigHelper.APP_ENVIRONMENT));
			// Location is optional: when getGPS gives null, both location keys are left out.
			// Otherwise index 0 becomes location_lat and index 1 becomes location_long, both as
			// strings.
			double[] gps = AgentEnvironmentHelper.getGPS(context); if (gps != null) { data.put("location_lat", String.valueOf(gps[0])); data.put("location_long", String.valueOf(gps[1])); }
		} catch (Exception e) {
			Log.w("EA", "Normal behavior: Exception caught trying buildData, returning null", e);
			return null;
		}
		
		return data;
	}
	
	public static JSONObject makeInitialRequest(Context context, HashMap<Integer, String> config) {
		String url = config.get(AgentConfigHelper.API_URL) + "/agent";
		Log.d("EA", "makeInitialRequest to URL : " + url);
		return makePostRequest(url, buildData(context, config));
	}
	
	public static JSONObject makeUpdateRequest(Context context, HashMap<Integer, String> config) {
		// With API_URL equal to base and AGENT_ID equal to 42, the request goes to base/agent/42.
		String url = config.get(AgentConfigHelper.API_URL) + "/agent/" + config.get(AgentConfigHelper.AGENT_ID);
		Log.d("EA", "makeUpdateRequest to URL: "+url);
		return makePutRequest(url, buildData(context, config));
	}
	
	public static JSONObject makeConfigGroupRequest(HashMap<Integer, String> config, String group) {
		String url = config.get(AgentConfigHelper.API_URL) + "/app/" + config.get(AgentConfigHelper.AGENT_ID) + "/configuration/" + group;
		Log.d("EA", "makeConfigGroupRequest to URL: " + url);
		return makeGetRequest(url);
	}
}
