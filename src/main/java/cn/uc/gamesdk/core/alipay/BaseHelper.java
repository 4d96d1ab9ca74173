/*
 * Turns a separator-joined key=value result string into a JSON object, stripping one outer pair of
 * braces from each value.
 */
package cn.uc.gamesdk.core.alipay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付宝结果的解析。
 */
public class BaseHelper {
	/**
	 * 把支付结果串（如 resultStatus={9000};memo={};result={...}）转成JSON对象，值去掉外层的花括号
	 * 
	 * @param src 结果串
	 * @param separator 各项之间的分隔符
	 */
	public static JSONObject string2JSON(String src, String separator) throws JSONException {
		JSONObject json = new JSONObject();
		// separator is a regular expression for String.split, so a separator such as | must be
		// escaped.
		for (String item : src.split(separator)) {
			int eq = item.indexOf('=');
			// Items with no = or with = first (an empty key) are skipped; only the first = splits,
			// so a value may contain more of them.
			if (eq <= 0) {
				continue;
			}
			String value = item.substring(eq + 1);
			// For example, resultStatus={9000} is stored as resultStatus 9000, and a value of {}
			// becomes empty.
			if (value.startsWith("{") && value.endsWith("}")) {
				value = value.substring(1, value.length() - 1);
			}
			json.put(item.substring(0, eq), value);
		}
		return json;
	}
}
