/*
 * Entry point for the host app: it keeps the application context for static access, writes the app
 * id, API URL and environment into the saved config, then has AgentConfigHelper check for config
 * updates.
 */
package com.sylefen.embeddedagent;

import android.content.Context;

import java.util.HashMap;

/**
 * An app calls init from its Application's onCreate.
 */
public class EmbeddedAgent {
	private static Context context;
	
	public static void init(Context context, String applicationId, String apiUrl, String appEnvironment) {
		EmbeddedAgent.context = context.getApplicationContext();
		HashMap<Integer, String> config = AgentConfigIOHelper.loadConfig(context);
		config.put(AgentConfigHelper.APPLICATION_ID, applicationId);
		config.put(AgentConfigHelper.API_URL, apiUrl);
		config.put(AgentConfigHelper.APP_ENVIRONMENT, appEnvironment);
		// The service reads its config from storage, so it sees these values only because they are
		// saved before the update check.
		AgentConfigIOHelper.saveConfig(context, config);
		AgentConfigHelper.checkForConfigUpdates(context);
	}
	
	public static Context getContext() {
		return context;
	}
}
