package com.bramedor.yy.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.bramedor.yy.storage.DeviceInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.DeflaterOutputStream;

import org.apache.http.entity.ByteArrayEntity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParseResponseTest {

	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private static byte[] body(String json) throws Exception {
		return ("json=" + URLEncoder.encode(json, "UTF-8")).getBytes("GBK");
	}

	private static JsonResponse parse(String json) throws Exception {
		return ServerClient.parseResponse(new ByteArrayEntity(body(json)), 0, false);
	}

	@Test
	public void speechReplyGivesParamsAndAudioFile() throws Exception {
		File audioDir = new File(DeviceInfo.getExternalStoragePath(), "AudioRecord");
		audioDir.mkdirs();
		byte[] params = (new String(body("{\"answer\":\"hello\",\"cmd_id\":3}")) + "&speech_len=4").getBytes("GBK");
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		reply.write(params);
		reply.write(new byte[] { 1, 2, 3, 4 });

		JsonResponse jr = ServerClient.parseResponse(new ByteArrayEntity(reply.toByteArray()), params.length, false);
		assertEquals("hello", jr.getJson().getString("answer"));
		assertEquals(3, jr.getCmdId());
		File[] audio = audioDir.listFiles();
		assertEquals(1, audio.length);
		assertTrue(audio[0].getName().startsWith("speech_"));
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, Files.readAllBytes(audio[0].toPath()));
	}

	@Test
	public void zlibReplyIsInflated() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (DeflaterOutputStream deflater = new DeflaterOutputStream(out)) {
			deflater.write(body("{\"answer\":\"\u4f60\u597d\"}"));
		}
		JsonResponse jr = ServerClient.parseResponse(new ByteArrayEntity(out.toByteArray()), 0, true);
		assertEquals("\u4f60\u597d", jr.getJson().getString("answer"));

		File audioDir = new File(DeviceInfo.getExternalStoragePath(), "AudioRecord");
		audioDir.mkdirs();
		byte[] params = (new String(body("{\"answer\":\"hi\"}")) + "&speech_len=3000").getBytes("GBK");
		byte[] audio = new byte[3000];
		new Random(1).nextBytes(audio);
		out.reset();
		try (DeflaterOutputStream deflater = new DeflaterOutputStream(out)) {
			deflater.write(params);
			deflater.write(audio);
		}
		ServerClient.parseResponse(new ByteArrayEntity(out.toByteArray()), params.length, true);
		assertArrayEquals(audio, Files.readAllBytes(audioDir.listFiles()[0].toPath()));
	}

	@Test
	public void finalResultListSelectsEachResult() throws Exception {
		JsonResponse jr = parse("{\"final_result\":[{\"answer\":\"a\",\"cmd_id\":1},{\"answer\":\"b\",\"cmd\":2}]}");
		assertEquals(1, jr.getCmdId());
		jr.selectResult(1);
		assertEquals(2, jr.getCmdId());
		assertTrue(jr.toString(), jr.toString().contains("answer=b"));
		jr.selectResult(2);
		jr.selectResult(-1);
		assertEquals(2, jr.getCmdId());
	}

	@Test
	public void xmlAndJsonResultsLandInParams() throws Exception {
		JsonResponse jr = parse("{\"result_type\":\"xml\",\"result\":\"<a>1</a>\"}");
		assertEquals("<a>1</a>", jr.params.get("xml"));
		assertTrue(jr.dump(), jr.dump().endsWith("xml_length:8"));

		jr = parse("{\"result_type\":\"json\",\"result\":\"{\\\"k\\\":1}\"}");
		assertEquals("{\"k\":1}", jr.params.get("res_json"));
		assertNull(jr.params.get("xml"));
	}

	@Test
	public void badJsonIsKeptAsCrashLog() throws Exception {
		JsonResponse jr = parse("{not json");
		assertNull(jr.getJson());
		try (Stream<Path> files = Files.walk(new File(DeviceInfo.getExternalStoragePath()).toPath())) {
			List<Path> logs = files.filter(p -> p.getFileName().toString().startsWith("jsonlog-")).collect(Collectors.toList());
			assertEquals(1, logs.size());
			assertEquals("{not json", new String(Files.readAllBytes(logs.get(0))));
		}
	}
}
