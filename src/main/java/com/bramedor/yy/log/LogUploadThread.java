/*
 * Uploads the offline log on a separate thread; appendLog starts one when that log grows too
 * large.
 */
package com.bramedor.yy.log;

import android.content.Context;

class LogUploadThread extends Thread{

	private final Context appContext;
	
	LogUploadThread(Context appContext){
		this.appContext = appContext;
	}

	@Override
	public void run() {
		LogManager.uploadPendingLog(appContext, false);
	}
}
