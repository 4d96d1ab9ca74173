package cn.uc.gamesdk.lib.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON读取工具，对象为null或没有该键时返回默认值。
 */
public class JsonUtils {
	public static int getInt(JSONObject obj, String key, int def) {
		return obj == null ? def : obj.optInt(key, def);
	}

	public static String getString(JSONObject obj, String key, String def) {
		return obj == null || obj.isNull(key) ? def : obj.optString(key, def);
	}

	public static JSONArray getJSONArray(JSONObject obj, String key, JSONArray def) {
		JSONArray array = obj == null ? null : obj.optJSONArray(key);
		return array == null ? def : array;
	}
}
