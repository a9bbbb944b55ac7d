/*
 * Runs on the IntentService's worker thread. It loads the stored config, then registers with the
 * server when no agent id is stored and sends an update otherwise. It merges the reply into the
 * config, records the clock offset and the update time, saves, and broadcasts so that listeners
 * can reread the config. Intents without a true "update" extra, and failed requests, leave storage
 * untouched.
 */
package com.sylefen.embeddedagent;

import android.app.IntentService;
import android.content.Intent;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Registers the agent, or updates its registration, and stores the config in the reply.
 */
public class AgentConfigService extends IntentService {

	public AgentConfigService() {
		super("AgentConfigService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (!intent.getBooleanExtra("update", false))
			return;
		
		HashMap<Integer, String> config = AgentConfigIOHelper.loadConfig(this);
		JSONObject reply = config.get(AgentConfigHelper.AGENT_ID) == null
				? AgentConfigConnection.makeInitialRequest(this, config)
				: AgentConfigConnection.makeUpdateRequest(this, config);
		if (reply == null)
			return;
		
		// A reply key is a config field's name in lower case, e.g. "agent_id".
		try {
			// Each public int field's value is used as the config key, so a reply's "agent_id" is
			// stored under the value of AGENT_ID; reply keys with no matching field are dropped.
			for (Field field : AgentConfigHelper.class.getFields()) {
				String key = field.getName().toLowerCase(Locale.US);
				if (field.getType() == int.class && reply.has(key))
					config.put(field.getInt(null), reply.optString(key));
			}
		} catch (IllegalAccessException e) {}
		
		long now = System.currentTimeMillis() / 1000;
		// The offset is server time minus local time, in seconds: a server at 1000 and a device at
		// 400 give 600. A reply without server_time_epoch gives 0.
		config.put(AgentConfigHelper.SERVER_TIME_EPOCH_OFFSET, String.valueOf(reply.optLong("server_time_epoch", now) - now));
		config.put(AgentConfigHelper.LAST_CONFIG_UPDATE, String.valueOf(now));
		AgentConfigIOHelper.saveConfig(this, config);
		sendBroadcast(new Intent(AgentConfigHelper.BROADCAST_ACTION));
	}
}
