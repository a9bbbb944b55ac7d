/*
 * Robolectric tests that run the agent against a local okhttp MockWebServer. Each test queues
 * canned replies, starts the agent through EmbeddedAgent.init, then checks the requests the server
 * recorded and the config left in SharedPreferences. Replies are served in queue order, so the
 * replies given to start must follow the order of the requests the code makes.
 */
package com.sylefen.embeddedagent;

import static com.sylefen.embeddedagent.AgentConfigHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmbeddedAgentTest {
	private final Application app = RuntimeEnvironment.getApplication();
	@Rule
	public final MockWebServer server = new MockWebServer();
	private final String url = server.url("/api").toString();
	
	/** Starts the agent as an app does, the server's replies lined up (null: an error). */
	private HashMap<Integer, String> start(String... replies) {
		for (String reply : replies)
			server.enqueue(new MockResponse().setResponseCode(reply == null ? 500 : 200).setBody(reply == null ? "{}" : reply));
		// A fixed ANDROID_ID makes the raw device id "a0d1e2" in the assertions.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a0d1e2");
		EmbeddedAgent.init(app, "app-1", url, "Test");
		return AgentConfigIOHelper.loadConfig(app);
	}
	
	private JSONObject sent(String request) throws Exception {
		// takeRequest gives null after 9 seconds with no request, so a request that never came
		// fails here with NullPointerException.
		RecordedRequest sent = server.takeRequest(9, TimeUnit.SECONDS);
		assertEquals(request, sent.getMethod() + " " + sent.getPath());
		// A request without a body, such as a GET, yields an empty object.
		return new JSONObject(sent.getBodySize() > 0 ? sent.getBody().readUtf8() : "{}");
	}
	
	@Test
	public void failedRequestsGiveNull() {
		HashMap<Integer, String> config = start("[1, 2]");
		
		assertNull(AgentConfigConnection.makeConfigGroupRequest(config, "colors"));
		assertNull(AgentConnection.makePostRequest(url, null));
		assertNull(AgentConfigConnection.makeInitialRequest(app, new HashMap<Integer, String>()));
		// The count of 1 means only the config-group call reaches the server, where the queued
		// array does not parse as an object; the null payload and the empty config, which has no
		// API URL, fail before sending.
		assertEquals(1, server.getRequestCount());
	}
	
	@Test
	public void initStartsTheServiceThatRegistersThenUpdates() throws Exception {
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "3.2";
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location location = new Location("gps");
		location.setLatitude(51.5);
		location.setLongitude(-0.25);
		shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation("gps", location);
		// The server clock is set one hour ahead of the device, so the stored offset should be
		// 3600, within one second of drift.
		long epoch = System.currentTimeMillis() / 1000 + 3600;
		// One reply for each run of the service: registration, one update, then a 500 for the
		// third run.
		start("{\"agent_id\": \"a1\", \"agent_enabled\": \"yes\", \"send_actual_device_id\": \"no\", \"server_time_epoch\": " + epoch + "}", "{\"capture_sessions\": \"true\"}", null);
		// Robolectric records started services without running them, so the test builds the
		// service and calls onHandleIntent itself; the intent from init must carry the update
		// extra for any request to be made.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(AgentConfigService.class.getName(), intent.getComponent().getClassName());
		AgentConfigService service = Robolectric.buildService(AgentConfigService.class, intent).create().get();
		
		service.onHandleIntent(intent);
		JSONObject body = sent("POST /api/agent");
		assertEquals(13, body.length());
		assertEquals("a0d1e2 3.2 app-1 Test 51.5 -0.25", body.get("device_unique_identifier") + " " + body.get("app_version") + " " + body.get("app_id")
				+ " " + body.get("app_environment") + " " + body.get("location_lat") + " " + body.get("location_long"));
		HashMap<Integer, String> config = AgentConfigIOHelper.loadConfig(app);
		// Reply keys land in config by field name: agent_id under AGENT_ID and server_time_epoch
		// under SERVER_TIME_EPOCH.
		assertEquals("a1 " + epoch, config.get(AGENT_ID) + " " + config.get(SERVER_TIME_EPOCH));
		assertEquals(3600, getSafeEpochOffset(config), 1);
		assertTrue(agentIsEnabled(app));
		
		// Without the permission getGPS gives null, so the update body should carry no location
		// keys.
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		service.onHandleIntent(intent);
		body = sent("PUT /api/agent/a1");
		// The registration reply set send_actual_device_id to "no", so the update sends the UUID
		// hashed from "a0d1e2" in both id fields.
		assertNotEquals("a0d1e2", body.get("device_identifier"));
		assertEquals(body.get("device_identifier"), body.get("device_unique_identifier"));
		assertFalse(body.has("location_lat"));
		assertTrue(captureSessions(app));
		config = AgentConfigIOHelper.loadConfig(app);
		// The third reply is a 500, so the config must stay as it was and no broadcast follows,
		// leaving two.
		service.onHandleIntent(intent);
		assertEquals(config, AgentConfigIOHelper.loadConfig(app));
		assertEquals(2, shadowOf(app).getBroadcastIntents().stream().filter(sent -> BROADCAST_ACTION.equals(sent.getAction())).count());
	}
	
	@Test
	public void switchesAndEpochOffsetFollowTheStoredConfig() {
		HashMap<Integer, String> config = new HashMap<>();
		config.put(AGENT_ENABLED, "1");
		// The values mix letter cases; "on" is not an accepted word and reads as false, and
		// CAPTURE_TIMED_EVENTS, never set, is expected to be false.
		config.put(ENFORCE_ACTIVE_VERSION, "TRUE");
		config.put(CAPTURE_SESSIONS, "Yes");
		config.put(CAPTURE_GENERIC_EVENTS, "on");
		config.put(INSTALL_CRASH_HANDLER, "false");
		AgentConfigIOHelper.saveConfig(app, config);
		assertEquals("true true true false false true", agentIsEnabled(app) + " " + enforceActiveVersion(app) + " " + captureSessions(app)
				+ " " + captureGenericEvents(app) + " " + captureTimedEvents(app) + " " + installCrashHandler(app));
		// With no stored offset, and again with the non-numeric "abc", getSafeEpochOffset is
		// expected to give 0.
		assertEquals(0, (long) getSafeEpochOffset(config));
		
		config.put(INSTALL_CRASH_HANDLER, "None");
		config.put(SERVER_TIME_EPOCH_OFFSET, "abc");
		AgentConfigIOHelper.saveConfig(app, config);
		assertFalse(installCrashHandler(app));
		assertEquals(0, (long) getSafeEpochOffset(config));
	}
	
	@Test
	public void configGroupIsFetchedOnceThenReadFromStorage() throws Exception {
		HashMap<Integer, String> config = start("{\"blue\": {\"hex\": \"#0000ff\"}}");
		// No registration ran here, so the agent id is stored by hand; the group path checked
		// below is built from it.
		config.put(AGENT_ID, "a1");
		AgentConfigIOHelper.saveConfig(app, config);
		
		assertEquals("#0000ff", getConfigGroupItem("colors", "blue").get("hex"));
		// The repeat lookup and the missing "red" item are expected to come from the cached group,
		// as the single recorded request confirms; an item that is absent gives null.
		assertEquals("#0000ff", getConfigGroupItem("colors", "blue").get("hex"));
		assertNull(getConfigGroupItem("colors", "red"));
		sent("GET /api/app/a1/configuration/colors");
		assertEquals(1, server.getRequestCount());
	}
}
