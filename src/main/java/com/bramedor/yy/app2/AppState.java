package com.bramedor.yy.app2;

import java.util.HashMap;

/**
 * 进程内的全局状态, 由宿主应用设置
 */
public class AppState {

	private static final AppState instance = new AppState();

	public final HashMap<String, Object> extras = new HashMap<String, Object>();

	/** 默认经纬度 */
	public String locationLongitude = null;
	public String locationLatitude = null;

	/** 当前定位的经纬度, 设置后优先于默认经纬度 */
	public String longitude = null;
	public String latitude = null;

	public static AppState getInstance() {
		return instance;
	}

	public String getLongitude() {
		return longitude;
	}

	public String getLatitude() {
		return latitude;
	}

	/**
	 * @return 当前定位的"经度,纬度", 未定位时为null
	 */
	public String getPoi() {
		if (longitude == null || latitude == null) {
			return null;
		}
		return longitude + "," + latitude;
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
