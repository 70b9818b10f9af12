package com.bramedor.yy.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bramedor.yy.app2.AppState;
import com.bramedor.yy.storage.PrefsStore;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.VoiceServerStub;

@RunWith(RobolectricTestRunner.class)
public class ServerClientTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Context context;
	private HttpServer server;
	private final AppState state = AppState.getInstance();

	@Before
	public void startServer() throws Exception {
		context = RuntimeEnvironment.getApplication();
		server = VoiceServerStub.start(0, tmp.newFolder("uploads"));
		ServerClient.serverAddress = "http://127.0.0.1:" + server.getAddress().getPort();
		ServerClient.serverMode = 1;
		state.extras.clear();
		state.locationLongitude = state.locationLatitude = null;
		state.longitude = state.latitude = null;
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void sendRequestAnswersEachInput() throws Exception {
		SearchRequest req = new SearchRequest(context, "u1", 1);
		req.setInputStr("what time is it");
		JsonResponse jr = ServerClient.sendRequest(req);
		assertEquals("what time is it", jr.getJson().getString("answer"));
		assertEquals(1, jr.getCmdId());
		assertTrue(jr.toString(), jr.toString().contains("answer=what time is it"));

		File voice = tmp.newFile("voice.wav");
		Files.write(voice.toPath(), new byte[3000]);
		req = new SearchRequest(context, "u1", 1);
		req.setInputStr("\u5317\u4eac\u5929\u6c14");
		req.setSourceId(voice.getPath());
		req.setDataLength(3000);
		jr = ServerClient.sendRequest(req);
		assertEquals("\u5317\u4eac\u5929\u6c14", jr.getJson().getString("answer"));
		assertEquals(3000, jr.getJson().getInt("voice_len"));
		assertTrue(jr.dump(), jr.dump().contains("path:/sdk_rooter\n"));
	}

	@Test
	public void serverModeZeroPicksTestAddressAndNoServerGivesNull() throws Exception {
		ServerClient.serverMode = 0;
		SearchRequest req = new SearchRequest(context, "u1", 1);
		req.setInputStr("hi");
		assertEquals("/sdk_test", ServerClient.sendRequest(req).getJson().getString("path"));

		server.stop(0);
		assertNull(ServerClient.sendRequest(req));
		assertEquals(1, req.maxResults);
	}

	@Test
	public void firstRequestWritesSettingsDefaults() throws Exception {
		PrefsStore settings = new PrefsStore(context);
		JSONObject json = json();
		assertEquals(1, json.getInt("search_engine"));
		assertEquals(1, json.getInt("map_view_type"));
		assertEquals(1, json.getInt("map_use_subway"));
		assertEquals(1500, json.getInt("map_max_walk"));
		assertEquals("\u5317\u4eac", json.getString("map_default_city"));
		assertEquals(0, json.getInt("map_lukuang"));
		assertEquals(1, json.getInt("music_search_online"));
		assertTrue(settings.contains("search_engine"));
		assertEquals("mapDisplay", settings.getString("map_display_type"));
		assertEquals("1500", settings.getString("max_walking_distance"));
		assertFalse(settings.getBoolean("real_time_traffic"));
		assertTrue(settings.getBoolean("search_online_music"));

		settings.putString("search_engine", "googleSearch");
		settings.putString("map_display_type", "satelliteAndRoute");
		settings.putString("max_walking_distance", "500");
		settings.putString("current_city", "\u4e0a\u6d77\u5e02_shanghaishi");
		settings.putBoolean("search_online_music", false);
		json = json();
		assertEquals(3, json.getInt("search_engine"));
		assertEquals(3, json.getInt("map_view_type"));
		assertEquals(1, json.getInt("map_use_subway"));
		assertEquals(500, json.getInt("map_max_walk"));
		assertEquals("\u4e0a\u6d77", json.getString("map_default_city"));
		assertEquals(0, json.getInt("map_lukuang"));
		assertEquals(0, json.getInt("music_search_online"));
	}

	private JSONObject json() throws Exception {
		return new JSONObject(new SearchRequest(context, "u1", 1).toJson());
	}

	private String poi() throws Exception {
		return ServerClient.parseQuery(new SearchRequest(context, "u1", 1).buildQuery()).get("poi_points");
	}

	@Test
	public void locationPrecedence() throws Exception {
		state.locationLongitude = "116.3";
		state.locationLatitude = "39.9";
		assertEquals("116.3", json().getString("longitude"));
		assertEquals("116.3", json().getString("baidu_longitude"));
		assertEquals("116.3,39.9", json().getString("baidu_poi"));
		assertEquals("116.3,39.9", poi());

		state.longitude = "1.1";
		state.latitude = "2.2";
		assertEquals("1.1", json().getString("longitude"));
		assertEquals("2.2", json().getString("latitude"));
		assertEquals("1.1,2.2", poi());

		PrefsStore settings = new PrefsStore(context);
		settings.putBoolean("location_setting", true);
		settings.putString("location", "5.5");
		settings.putString("latitude", "6.6");
		assertEquals("5.5", json().getString("longitude"));
		assertEquals("5.5,6.6", poi());

		state.extras.put("setting_longitude", "7.7");
		state.extras.put("setting_latitude", "8.8");
		assertEquals("7.7", json().getString("longitude"));
		assertEquals("8.8", json().getString("latitude"));
		assertEquals("7.7,8.8", poi());

		state.extras.put("setting_baidu_longitude", "9.9");
		state.extras.put("setting_baidu_latitude", "0.1");
		assertEquals("5.5", json().getString("longitude"));
	}

	@Test
	public void base64PadsLikeTheStandard() {
		byte[] bytes = { -1, 0, 127, -128, 64 };
		for (int n = 0; n <= bytes.length; n++) {
			byte[] part = Arrays.copyOf(bytes, n);
			assertArrayEquals(Base64.getEncoder().encode(part), Base64Util.encode(part));
		}
	}
}
