package com.bramedor.yy.example;

import android.content.Context;
import android.os.Environment;

import com.bramedor.yy.log.LogManager;
import com.bramedor.yy.net.JsonResponse;
import com.bramedor.yy.net.SearchRequest;
import com.bramedor.yy.net.ServerClient;
import com.bramedor.yy.storage.DeviceInfo;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The SDK as a host app uses it, with Robolectric as the host: two queries to the server at
 * yy.server (default http://127.0.0.1:8080), a command log for each, then the log's upload.
 * Run: mvn -q test -Dtest=YyExample -Dyy.server=http://127.0.0.1:8080
 */
@RunWith(RobolectricTestRunner.class)
public class YyExample {

	@Test
	public void run() {
		Context context = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ServerClient.serverAddress = System.getProperty("yy.server", "http://127.0.0.1:8080");

		String[] inputs = { "what is the weather today", "\u6253\u7535\u8bdd\u7ed9\u5988\u5988" };
		for (int i = 0; i < inputs.length; i++) {
			String input = inputs[i];
			SearchRequest request = new SearchRequest(context, "example-user", 1);
			request.setInputStr(input);
			JsonResponse response = ServerClient.sendRequest(request);
			System.out.println("sent \"" + input + "\", got: " + response);
			LogManager.writeCommandLog(context, response, input, 0, "example-" + i);
		}

		File log = new File(DeviceInfo.getExternalStoragePath() + "/examplecorp/yy/sdk/ini/"
				+ LogManager.getLogName(false, context) + ".log");
		System.out.println("log written: " + log.exists());
		LogManager.uploadPendingLog(context, false);
		System.out.println("log uploaded and gone: " + !log.exists());
	}
}
