/*
 * Turns a server JSON reply, passed in a parameter map, into typed reply fields. setParams stores
 * the map and parses its "json" entry. When the reply has a "final_result" array, the fields come
 * from one entry of it: entry 0 at first, then whichever entry selectResult picks. Otherwise they
 * come from the top-level object. The map is shared with the caller and holds its reference:
 * parseFields writes the result text back into it under "xml" or "res_json" and reads it from
 * there later, so setParams must run before any parse. If parsing fails, the raw text is saved to
 * a log file.
 */
package com.bramedor.yy.net;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.bramedor.yy.storage.DeviceInfo;

/**
 * Json响应<br />
 * 由JSON结果封装成JSONResponse对象<br />
 */
public class JsonResponse {

	/**
	 * These fields are refilled on every parseFields call from whichever object was read last;
	 * only whosContactType keeps its previous value when its key is absent.
	 */
	private int nameType = 0;
	private String name = null;
	private int selectCount = 0;
	private int stateId = 0;
	private int cmdId = 0;
	private String answer = null;
	private String phoneNumber = null;
	private String content = null;
	private String whosContact = null;
	private int whosContactType = 0;
	private String speechPath;
	private String tag = null;

	private Date timestamp = null;

	/** xml结果 */
	private String xmlResult = null;

	/** json原始数据 */
	private JSONObject json = null;

	/** 返回的json字符创内容 */
	private String jsonResult = null;

	private String rawText = null;

	/**
	 * Index of the final_result entry last applied by selectResult; it stays 0 when the reply has
	 * no array.
	 */
	private int currentIndex = 0;
	/**
	 * Stays null when the top-level object has no final_result; parseJson and setParams use this
	 * to choose between per-entry and top-level parsing.
	 */
	private JSONArray finalResults = null;

	/**
	 * @return the json
	 */
	public JSONObject getJson() {
		return json;
	}

	/**
	 * @return the cmdId
	 */
	public int getCmdId() {
		return cmdId;
	}

	/**
	 * Any failure gives defaultValue: a missing key (parseInt(null) throws), a non-String value
	 * (ClassCastException), non-numeric text, or a null map. For example, "42" gives 42 and "abc"
	 * gives the default.
	 */
	public int parseIntParam(String key, int defaultValue) {
		int value;
		try {
			value = Integer.parseInt((String) params.get(key));
		} catch (Exception e) {
			value = defaultValue;
		}

		return value;
	}

	/**
	 * Holds the caller's map itself, not a copy; parseFields writes into it, so a null map would
	 * make the result-type branches throw.
	 */
	HashMap params;

	private void parseJson(String jsonText) throws JSONException {
		JSONObject json = new JSONObject(jsonText);

		if (json.has("final_result")) {
			finalResults = json.getJSONArray("final_result");
		}

		// The top-level object is stored even when fields come from an entry, so dump always lists
		// the top-level keys.
		this.json = json;

		if (finalResults != null) {
			selectResult(0);
		} else {
			parseFields(json);
		}

	}

	public void selectResult(int index) throws JSONException {
		// An out-of-range index or a missing array returns silently and leaves the fields from the
		// earlier selection. For example, with 3 entries, index 3 is ignored.
		if (finalResults == null || index < 0 || index > finalResults.length() - 1) {
			return;
		}

		JSONObject res = finalResults.getJSONObject(index);
		currentIndex = index;
		parseFields(res);
	}

	private void parseFields(JSONObject json) {
		assert json != null;

		// optInt gives 0 for a missing or non-numeric key, so absent counters and ids read as 0.
		this.nameType = json.optInt("name_type");
		this.name = nullIfEmpty(json.optString("name"));
		if (this.name == null) {
			this.name = nullIfEmpty(json.optString("person_name"));
		}
		this.selectCount = json.optInt("select_count");
		this.stateId = json.optInt("state_id");

		// "cmd_id" wins over "cmd"; with neither key present, cmdId becomes 0.
		if (json.has("cmd_id")) {
			this.cmdId = json.optInt("cmd_id");
		} else {
			this.cmdId = json.optInt("cmd");
		}

		this.answer = nullIfEmpty(json.optString("answer"));

		// isNull is true for a missing key or a JSON null. Unlike name, an empty "number" string
		// is kept as-is rather than turned into null.
		if (!json.isNull("number")) {
			this.phoneNumber = json.optString("number");
		} else {
			this.phoneNumber = null;
		}

		this.content = nullIfEmpty(json.optString("content"));

		if (!json.isNull("whoscontact")) {
			this.whosContact = json.optString("whoscontact");
		} else {
			this.whosContact = null;
		}

		if (json.has("whoscontact_type")) {
			this.whosContactType = json.optInt("whoscontact_type");
		}

		// The result text is copied into the shared map, so a later entry without result_type, or
		// the re-read in setParams, still sees it. An unknown type or a missing "result" clears
		// both fields but leaves the map untouched.
		if (json.has("result_type")) {
			String resultType = json.optString("result_type");

			if ("xml".equals(resultType) && json.has("result")) {
				this.xmlResult = json.optString("result");
				this.params.put("xml", this.xmlResult);
				this.jsonResult = null;
			} else if ("json".equals(resultType) && json.has("result")) {
				this.jsonResult = json.optString("result");
				params.put("res_json", this.jsonResult);
				this.xmlResult = null;
			} else {
				this.xmlResult = null;
				this.jsonResult = null;
			}
		} else {
			// With no result_type, the last xml or res_json value stored in the map is used,
			// whether it came from an earlier entry or from the caller.
			this.xmlResult = (String) params.get("xml");
			this.jsonResult = (String) params.get("res_json");
		}

	}

	/**
	 * optString can return the text "null", so both that literal and the empty string become null.
	 */
	private String nullIfEmpty(String value) {
		if (!"null".equals(value) && !"".equals(value))
			return value;
		else
			return null;
	}

	/**
	 * 从参数表中取出json并解析
	 * @param params
	 */
	public void setParams(HashMap params) {
		this.params = params;
		String jsonText = (String) params.get("json");
		// A missing or empty "json" entry skips parsing entirely; all fields keep their defaults.
		if (jsonText != null && jsonText.length() > 0) {
			try {
				this.parseJson(jsonText);
			} catch (JSONException e) {
				saveCrashLog(jsonText);
				e.printStackTrace();
			}
		}
		// Without a final_result array, both results are re-read from the map, which already holds
		// anything parseFields wrote there.
		if (this.finalResults == null) {
			this.xmlResult = (String) params.get("xml");
			this.jsonResult = (String) params.get("res_json");
		}

	}

	/**
	 * Writes the unparsed text to a crash-log folder under external storage, in a file named with
	 * the current millisecond time. If that file already exists, nothing is written. All I/O
	 * errors are only printed.
	 */
	private void saveCrashLog(String jsonText) {
		String storagePath = DeviceInfo.getExternalStoragePath();
		String path = storagePath + "/sogou/yy/crashlog/";
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}

		String filename = "jsonlog-" + System.currentTimeMillis();
		File writename = new File(path + filename + ".log");
		OutputStream out = null;
		try {
			if (!writename.exists()) {
				writename.createNewFile();
				out = new FileOutputStream(writename);
				out.write(jsonText.getBytes(), 0, jsonText.getBytes().length);
				out.flush();
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void setSpeechPath(String speechPath) {
		this.speechPath = speechPath;
	}

	@Override
	public String toString() {
		return "JsonResponse [nameType=" + nameType + ", name=" + name + ", selectCount="
				+ selectCount + ", stateId=" + stateId + ", cmdId=" + cmdId + ", answer=" + answer
				+ ", phoneNumber=" + this.phoneNumber + ", content=" + this.content + "]";
	}

	/**
	 * Lists each top-level key as "key:value" on its own line, then appends the XML result length
	 * with no trailing newline; it returns an empty string when nothing was parsed.
	 */
	public String dump() {

		StringBuilder sb = new StringBuilder();
		if (this.json != null) {
			for (Iterator iterator = this.json.keys(); iterator.hasNext();) {
				String key = (String) iterator.next();
				sb.append(key).append(":").append(this.json.optString(key)).append("\n");
			}
		}
		if (this.xmlResult != null) {
			sb.append("xml_length:").append(xmlResult.length());
		}

		return sb.toString();
	}

}
