package com.bramedor.yy.app2;

import java.util.HashMap;

/**
 * 进程内的全局状态, 由宿主应用设置
 */
public class AppState {

	private static final AppState instance = new AppState();

	public final HashMap<String, Object> extras = new HashMap<String, Object>();

	public String locationLongitude = null;
	public String locationLatitude = null;

	public String appKey = null;
	public String appVersion = null;
	public String eid = null;

	public static AppState getInstance() {
		return instance;
	}

	public String getAppKey() {
		return appKey;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public String getEid() {
		return eid;
	}

	/**
	 * @return "经度,纬度", 未知位置时为null
	 */
	public String getLocationText() {
		if (locationLongitude == null || locationLatitude == null) {
			return null;
		}
		return locationLongitude + "," + locationLatitude;
	}
}
