package com.bramedor.yy.log;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.bramedor.yy.net.ServerClient;
import com.bramedor.yy.storage.DeviceInfo;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.VoiceServerStub;

@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Context context;
	private HttpServer server;
	private File uploads;
	private File log;

	@Before
	public void startServer() throws Exception {
		context = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		uploads = tmp.newFolder("uploads");
		server = VoiceServerStub.start(0, uploads);
		ServerClient.serverAddress = "http://127.0.0.1:" + server.getAddress().getPort();
		String dir = DeviceInfo.getExternalStoragePath() + "/examplecorp/yy/sdk/ini/";
		log = new File(dir + InstallationId.getInstallationId(context) + ".log");
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** @return the text of the log that the stand-in holds, once zip and log are gone here */
	private byte[] uploadedLog() throws Exception {
		assertFalse(log.exists());
		assertFalse(new File(log.getParent(), log.getName().replace(".log", ".zip")).exists());
		File[] kept = uploads.listFiles();
		assertEquals(1, kept.length);
		try (ZipFile zip = new ZipFile(kept[0])) {
			ZipEntry entry = zip.entries().nextElement();
			assertEquals(log.getName(), entry.getName());
			return zip.getInputStream(entry).readAllBytes();
		}
	}

	@Test
	public void uploadPendingLogSendsZipAndDeletesIt() throws Exception {
		LogManager.writeCommandLog(context, null, "call home", 0, "r1");
		byte[] logText = Files.readAllBytes(log.toPath());

		LogManager.uploadPendingLog(context, false);
		assertArrayEquals(logText, uploadedLog());
	}

	@Test
	public void logPast51200BytesUploadsByItself() throws Exception {
		String input = new String(new char[2000]).replace('\0', 'x');
		while (log.length() <= 51200) {
			LogManager.writeCommandLog(context, null, input, 0, "r1");
		}
		for (int i = 0; i < 100 && log.exists(); i++) {
			Thread.sleep(100);
		}
		assertTrue(uploadedLog().length > 51200);
	}

	@Test
	public void logIsKeptWhenServerIsDown() throws Exception {
		LogManager.writeCommandLog(context, null, "call home", 0, "r1");
		server.stop(0);
		LogManager.uploadPendingLog(context, false);
		assertTrue(log.exists());
	}
}
