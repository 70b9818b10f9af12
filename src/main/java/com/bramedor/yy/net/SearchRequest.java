/*
 * Builds the query string for one search request sent to the server. buildQuery writes the fixed
 * parameters, then the URL-encoded JSON body: either the preset json string or the one toJson
 * builds. It then adds "poi_points" and the version parameters, and ends with "&data=" so the
 * caller can append the payload whose length was set through setDataLength. toJson combines the
 * request fields with location data from AppState and with user settings read from PrefsStore. As
 * it reads, it writes defaults back for any setting not yet stored, so calling it changes the
 * stored preferences.
 */
package com.bramedor.yy.net;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.bramedor.yy.app2.AppState;
import com.bramedor.yy.storage.DeviceInfo;
import com.bramedor.yy.storage.PrefsStore;

/**
 * 查询请求<br />
 *
 * http请求url由以下几部分组成<br />
 * <li>uid</li> <li>requestid</li> <li>type</li> <li>json</li> <li>poi_points</li>
 * <li>data</li> <li>version</li> <li>version_type</li> <li>datalen</li>
 *
 */
public class SearchRequest {
	/**
	 * Sent as the "uid" query parameter by buildQuery.
	 */
	private String uid;//用户标识

	/** 语音识别后的字符创 */
	private String inputStr = null;

	/** 表示sdk传递来的数据 */
	private String json;

	/**
	 * Only stored and returned here; neither the query nor the JSON body includes it.
	 */
	private String sourceId;

	/** 数据包大小 */

	private int dataLength = 0;

	/** 发送到服务器的版本类型 */
	private String versionType = null;

	/**
	 * Sent as "requestid"; buildQuery writes the text "null" if it was never set.
	 */
	private String requestId = null;

	private String imei = null;

	/**
	 * Sent both as the "type" query parameter and inside the JSON body.
	 */
	private int type = 0;
	private String name = null;
	private int count = 0;
	private int stateId = 0;

	// 拒绝列表
	private List nonSelectList = null;

	private String version = null;
	/**
	 * Sent as "is_voice"; defaults to 1.
	 */
	private int isVoice = 1;// 语音识别结果状态

	private int unusedFlag = 0;// ---客户端不需要此字段

	/** 使用本地音乐，默认选择1，当前不想用服务器音乐时选择0 */
	private int useLocalMusic = 1;

	private int appPage = 1;

	private String eid = null;
	private String sdkId = null;// 第三方sdkId

	private int fullResp = 0;

	private String tag = null;

	public int maxResults = 0;

	public long lastUpdateTime = 0;

	/**
	 * 查询开始的时间
	 */
	public long startTime = 0;

	/**
	 * 查询结束的时间
	 */
	public long endTime = 0;

	private Context context;

	private String tripFrom;

	private String tripTo;

	private String tripMode;

	/**
	 * Boxed so that null can mean "do not send"; toJson adds the key only when a value is set.
	 */
	private Integer musicClientState = null;

	private Integer multiAnswerSelect = null;

	public void setTag(String tag) {
		this.tag = tag;
	}

	/**
	 * The three constructors differ only in which of json and stateId they fill. A non-null json
	 * makes buildQuery send that text unchanged and skip toJson.
	 */
	public SearchRequest(Context context, String uid, int type) {
		super();
		this.context = context;
		this.uid = uid;
		this.type = type;
	}

	public SearchRequest(Context context, String uid, int type, String json) {
		super();
		this.context = context;
		this.uid = uid;
		this.type = type;
		this.json = json;
	}

	public SearchRequest(Context context, String uid, int type, int stateid) {
		super();
		this.context = context;
		this.uid = uid;
		this.type = type;
		this.stateId = stateid;
	}

	/**
	 * @return json格式数据
	 */
	public String toJson() {
		JSONObject json = new JSONObject();
		try {
			// The settings store is created lazily from the context, because buildQuery may run
			// without toJson first. If creating it fails, settings stays null and each later block
			// that uses it is cut short by its own catch.
			if (settings == null) {
				this.settings = new PrefsStore(context);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			json.put("type", type);
			if (this.name != null) {
				json.put("name", name);
			}
			json.put("count", count);
			json.put("state_id", stateId);
			json.put("is_voice", isVoice);
			json.put("is_sdk", 1);

			// JSONObject.put with a null value removes the key, so a missing sdkId, eid or imei is
			// simply left out of the body.
			json.put("sdk_id", sdkId);
			json.put("app_page", appPage);
			json.put("device", "android");
			json.put("eid", eid);
			json.put("imei", this.imei);
			json.put("full_resp", this.fullResp);
			json.put("use_local_music", this.useLocalMusic);

			if (this.nonSelectList != null) {
				JSONArray nonSelect = new JSONArray(this.nonSelectList);
				json.put("list_nselect", nonSelect);
			}

			if (this.inputStr != null) {
				json.put("input_str", this.inputStr);
			}

			try {
				// SDK设置界面经纬度信息
				String sdkLongitude = (String) AppState.getInstance().extras
						.get("setting_longitude");
				String sdkLatitude = (String) AppState.getInstance().extras
						.get("setting_latitude");

				// 百度经纬度信息
				String baiduLongitude = (String) AppState.getInstance().extras
						.get("setting_baidu_longitude");
				String baiduLatitude = (String) AppState.getInstance().extras
						.get("setting_baidu_latitude");

				// The SDK coordinate pair is used only when it is complete and the second pair is
				// entirely absent. In every other case the choice falls to the saved location
				// setting or to AppState.
				if(sdkLongitude != null && sdkLatitude != null && baiduLatitude == null && baiduLongitude == null) {

					json.put("longitude", sdkLongitude);
					json.put("latitude", sdkLatitude);

				} else {
					// setting->Location Setting
					if(settings.contains("location_setting") && settings.getBoolean("location_setting")) {

						// setting->Location
						if(settings.contains("location") && settings.contains("latitude")) {

							// The saved longitude is stored under the key "location" and the
							// latitude under "latitude".
							String lon = settings.getString("location");
							String lat = settings.getString("latitude");
							if(lon != null && lat != null) {
								json.put("longitude", lon);
								json.put("latitude", lat);
							}

						}

					} else {

						String longitude = AppState.getInstance().getLongitude();
						String latitude = AppState.getInstance().getLatitude();
						if(longitude != null && latitude != null) {
							json.put("longitude", longitude);
							json.put("latitude", latitude);
						} else {
							// 默认经纬度信息
							String defaultLongitude = AppState.getInstance().locationLongitude;
							String defaultLatitude = AppState.getInstance().locationLatitude;

							json.put("longitude", defaultLongitude);
							json.put("latitude", defaultLatitude);
						}

						if(baiduLongitude != null && baiduLatitude != null) {

							json.put("baidu_longitude", baiduLongitude);
							json.put("baidu_latitude", baiduLatitude);

							String baiduPoi = baiduLongitude + "," + baiduLatitude;

							json.put("baidu_poi", baiduPoi);

						} else {

							// If the second pair is missing from the extras, the default location
							// fills it, and getLocationText supplies its combined point text.
							String defaultLongitude = AppState.getInstance().locationLongitude;
							String defaultLatitude = AppState.getInstance().locationLatitude;
							if(defaultLongitude != null && defaultLatitude != null) {
								json.put("baidu_longitude", defaultLongitude);
								json.put("baidu_latitude", defaultLatitude);

								String baiduPoi = AppState.getInstance().getLocationText();
								if(baiduPoi != null) {
									json.put("baidu_poi", baiduPoi);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				// setting->Search Engine
				String searchEngine = settings.getString("search_engine");
				// An unset engine is stored as the first name and sent as 1. A stored name outside
				// the three known ones leaves "search_engine" out of the body.
				if((searchEngine == null) || ("".equals(searchEngine))) {
					// 设置未提交的情况下，默认是sogouSearch
					settings.putString("search_engine", "sogouSearch");
					json.put("search_engine", 1);
				} else {
					if (searchEngine.equals("sogouSearch")) {
						json.put("search_engine", 1);
					} else if (searchEngine.equals("baiduSearch")) {
						json.put("search_engine", 2);
					} else if (searchEngine.equals("googleSearch")) {
						json.put("search_engine", 3);
					}
				}

				// setting->Map Display Type
				String mapDisplayType = settings.getString("map_display_type");
				// Mapped the same way as the engine: unset stores the default and sends 1, and an
				// unknown value sends nothing.
				if((mapDisplayType == null) || ("".equals(mapDisplayType))) {
					// 设置未提交的情况下，默认是mapDisplay
					settings.putString("map_display_type", "mapDisplay");
					json.put("map_view_type", 1);
				} else {
					if (mapDisplayType.equals("mapDisplay")) {
						json.put("map_view_type", 1);
					} else if (mapDisplayType.equals("satelliteDisplay")) {
						json.put("map_view_type", 2);
					} else if (mapDisplayType.equals("satelliteAndRoute")) {
						json.put("map_view_type", 3);
					}
				}

				// setting->Not taking subway
				if(settings.contains("not_taking_subway")) {
					// The setting is negated: true means avoid the subway, so it is sent as 0.
					if(settings.getBoolean("not_taking_subway")) {
						json.put("map_use_subway", 0);
					} else {
						json.put("map_use_subway", 1);
					}
				} else {
					// 设置未提交的情况下，默认状态是未选择
					settings.putBoolean("not_taking_subway", false);
					json.put("map_use_subway", 1);
				}

				// setting->Maximum Walking Distance
				String maxWalkingDistance = settings.getString("max_walking_distance");
				// Only "500", "1000" and "1500" are sent; any other stored distance leaves
				// "map_max_walk" out of the body.
				if((maxWalkingDistance == null) || ("".equals(maxWalkingDistance))) {
					// 设置未提交的情况下，默认值是1500m
					settings.putString("max_walking_distance", "1500");
					json.put("map_max_walk", 1500);
				} else {
					if(maxWalkingDistance.equals("500")) {
						json.put("map_max_walk", 500);
					} else if(maxWalkingDistance.equals("1000")) {
						json.put("map_max_walk", 1000);
					} else if(maxWalkingDistance.equals("1500")) {
						json.put("map_max_walk", 1500);
					}
				}


				// setting->current city
				String city = "\u5317\u4eac";
				String current =  settings.getString("current_city");
				if((current == null) || ("".equals(current))) {
					// The stored default has the same form as a user value: a name, a suffix
					// character, an underscore, then a romanized name.
					settings.putString("current_city", "\u5317\u4eac\u5e02_beijingshi");
					json.put("map_default_city", city);
				} else {
					// Removes the suffix character, then keeps the text before the first
					// underscore. If there is no underscore, indexOf gives -1 and substring
					// throws; the catch then leaves out every later key in this block, including
					// "client_version".
					String cityText = current.replace("\u5e02", "");
					int pos = cityText.indexOf("_");
					city = cityText.substring(0, pos);
					json.put("map_default_city", city);
				}

				// setting->real time traffic
				if(settings.contains("real_time_traffic")) {
					if(settings.getBoolean("real_time_traffic")) {
						json.put("map_lukuang", 1);
					} else {
						json.put("map_lukuang", 0);
					}
				} else {
					// Real-time traffic defaults to off, while online music search below defaults
					// to on.
					settings.putBoolean("real_time_traffic", false);
					json.put("map_lukuang", 0);
				}

				// setting->Search Online Music
				if(settings.contains("search_online_music")) {
					if(settings.getBoolean("search_online_music")) {
						json.put("music_search_online", 1);
					} else {
						json.put("music_search_online", 0);
					}
				} else {
					// 设置未提交的情况下，默认状态是选择
					settings.putBoolean("search_online_music", true);
					json.put("music_search_online", 1);
				}

				//旅程功能
				if (tripFrom != null) {
					json.put("trip_from", tripFrom);
				}
				if(tripTo != null){
					json.put("trip_to", tripTo);
				}
				if (tripMode != null) {
					json.put("trip_mode", tripMode);
				}

				if (musicClientState != null) {
					json.put("music_client_state", musicClientState);
				}
				if (multiAnswerSelect != null) {
					json.put("multi_answer_select", multiAnswerSelect);
				}
				/*
				 * 客户端版本号
				 */
				json.put("client_version", DeviceInfo.getVersionCode(context));

			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json.toString();

	}

	/**
	 * Parameters are added in a fixed order, and only the JSON part is URL-encoded. The result
	 * ends with "&data=", so the caller must append the payload right after it.
	 */
	public String buildQuery() throws UnsupportedEncodingException {

		StringBuilder q = new StringBuilder();
		q.append("device").append("=android");
		q.append("&" + "uid" + "=").append(uid);
		q.append("&" + "requestid" + "=").append(requestId);
		q.append("&" + "type" + "=").append(type);
		q.append("&" + "json" + "=");


		String jsonText = json;
		if (jsonText == null) {
			// Building the body here also writes default settings back to the preferences as a
			// side effect.
			jsonText = toJson();
		}

		/** 注意字符集转换！ */
		String req = URLEncoder.encode(jsonText, "GBK");
		q.append(req);

		try {
			if (settings == null) {
				this.settings = new PrefsStore(context);
			}

			// SDK设置界面经纬度信息
			String sdkLongitude = (String) AppState.getInstance().extras
					.get("setting_longitude");
			String sdkLatitude = (String) AppState.getInstance().extras
					.get("setting_latitude");

			// Unlike toJson, this uses the SDK pair whenever both values are set, even if the
			// second coordinate pair also exists.
			if(sdkLongitude != null && sdkLatitude != null) {

				q.append("&" + "poi_points" + "=");
				String sdkPoi = sdkLongitude + "," + sdkLatitude;
				q.append(sdkPoi);

			} else {
				// setting->Location Setting
				if(settings.contains("location_setting") && settings.getBoolean("location_setting")) {

					// setting->Location
					if(settings.contains("location") && settings.contains("latitude")) {

						String lon = settings.getString("location");
						String lat = settings.getString("latitude");
						if(lon != null && lat != null) {
							q.append("&" + "poi_points" + "=");
							String setPoi = lon + "," + lat;
							q.append(setPoi);
						}

					}

				} else {
					// With no AppState point, getLocationText is appended instead; if that is null
					// too, "poi_points" carries the text "null".
					String poi = AppState.getInstance().getPoi();
					if(poi != null) {
						q.append("&" + "poi_points" + "=");
						q.append(poi);
					} else {
						q.append("&" + "poi_points" + "=");
						q.append(AppState.getInstance().getLocationText());
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}


		if (version != null) {
			q.append("&" + "version" + "=").append(version);
		}

		if (versionType != null) {
			q.append("&" + "version_type" + "=").append(versionType);
		}

		// datalen is always sent, and is 0 unless setDataLength was called.
		q.append("&" + "datalen" + "=").append(dataLength);
		q.append("&data=");

		return q.toString();
	}

	public int getStateId() {
		return stateId;
	}

	public String getSourceId() {
		return sourceId;
	}

	public int getDataLength() {
		return dataLength;
	}

	public void setIsVoice(int isVoice) {
		this.isVoice = isVoice;
	}

	public void setInputStr(String inputStr) {
		this.inputStr = inputStr;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public void setDataLength(int dataLength) {
		this.dataLength = dataLength;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setEid(String eid) {
		this.eid = eid;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	/**
	 * Package-visible and lazily created; it is shared by toJson and buildQuery so both read the
	 * same preferences.
	 */
	PrefsStore settings = null;

	public Context getContext() {
		return this.context;
	}

	public void setFullResp(int fullResp) {
		this.fullResp = fullResp;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}
}
