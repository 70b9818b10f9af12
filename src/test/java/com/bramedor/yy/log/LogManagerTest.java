package com.bramedor.yy.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.bramedor.yy.net.JsonResponse;
import com.bramedor.yy.storage.DeviceInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogManagerTest {

	private Context context;

	@Before
	public void mountStorage() {
		context = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private File logFile() {
		return new File(DeviceInfo.getExternalStoragePath() + "/examplecorp/yy/sdk/ini/"
				+ InstallationId.getInstallationId(context) + ".log");
	}

	private List<String> logLines() throws Exception {
		return Files.readAllLines(logFile().toPath(), StandardCharsets.UTF_8);
	}

	static JsonResponse reply(String json) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("json", json);
		JsonResponse jr = new JsonResponse();
		jr.setParams(params);
		return jr;
	}

	@Test
	public void writeCommandLogAppendsAfterDeviceHeader() throws Exception {
		LogManager.writeCommandLog(context, reply("{\"cmd_id\":5}"), "call home", 0, "r1");

		List<String> lines = logLines();
		assertEquals(2, lines.size());
		assertTrue(lines.get(0), lines.get(0).endsWith(";networktype:0;EID:" + InstallationId.getInstallationId(context) + ";"));
		assertTrue(lines.get(1), lines.get(1).startsWith(
				"command_type;CMD_ID:5;INPUT_STRING:call home;RESPONSE_ID:r1;RESPONSE_TYPE:NORMAL;"));
	}

	@Test
	public void responseTypeFollowsTypeAndReply() throws Exception {
		JsonResponse jr = reply("{\"cmd_id\":5}");
		LogManager.writeCommandLog(context, jr, "a", 1, "r");
		LogManager.writeCommandLog(context, jr, "b", 2, "r");
		LogManager.writeCommandLog(context, jr, "c", 3, "r");
		LogManager.writeCommandLog(context, null, "d", 4, "r");
		LogManager.writeCommandLog(context, null, "e", 0, "r");

		List<String> lines = logLines();
		assertTrue(lines.get(1).contains("RESPONSE_TYPE:SERVER_ERROR;"));
		assertTrue(lines.get(2).contains("RESPONSE_TYPE:UNKNOWNCMDID_ERROR;"));
		assertTrue(lines.get(3).contains("RESPONSE_TYPE:DATA_ERROR;"));
		assertTrue(lines.get(4).contains("RESPONSE_TYPE:ABORT;"));
		assertTrue(lines.get(5).contains("RESPONSE_TYPE:NULL;"));
		assertFalse(lines.get(1).contains("CMD_ID"));
	}

	@Test
	public void nothingIsWrittenWhileStorageIsUnmounted() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		LogManager.writeCommandLog(context, null, "a", 0, "r");
		assertFalse(logFile().exists());
	}

	@Test
	public void installationIdIsKeptInAppFiles() throws Exception {
		Field cached = InstallationId.class.getDeclaredField("s_cachedId");
		cached.setAccessible(true);
		cached.set(null, null);
		String id = InstallationId.getInstallationId(context);
		assertEquals(id, InstallationId.getInstallationId(context));
		assertEquals(id, new String(Files.readAllBytes(new File(context.getFilesDir(), "INSTALLATION").toPath())));

		cached.set(null, null);
		assertEquals(id, InstallationId.getInstallationId(context));
	}
}
