/*
 * Represents one API result, either parsed from the server's text by parse or made by create for
 * client-side failures. Both paths go through the private constructor, so code, message, data and
 * content are fixed once the object is built. The static handler is shared by all requests in the
 * process, and ApiClient reads it after each call.
 */
package cn.uc.gamesdk.lib.net;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK服务器接口的响应：{"state":{"code":1,"msg":""},"data":{...}}，code为1表示成功。
 * 客户端产生的错误码：-2响应无法解析，-3网络错误，-5网络没有响应（超时）。
 */
public class HttpResponse {
	public static final int CODE_SUCCESS = 1;
	public static final int CODE_BAD_RESPONSE = -2;
	public static final int CODE_NETWORK_ERROR = -3;
	public static final int CODE_TIMEOUT = -5;

	/**
	 * Process-wide: setting a handler replaces the earlier one, and setting null turns the common
	 * handling off.
	 */
	private static ResponseHandler responseHandler = null;

	private int code;
	private String message;
	private JSONObject data;
	private String content;

	private HttpResponse(int code, String message, JSONObject data, String content) {
		this.code = code;
		this.message = message;
		this.data = data;
		this.content = content;
	}

	/**
	 * 解析服务器返回的内容，无法解析时code为-2
	 */
	public static HttpResponse parse(String content) {
		try {
			JSONObject json = new JSONObject(content);
			JSONObject state = json.optJSONObject("state");
			if (state == null) {
				return new HttpResponse(CODE_BAD_RESPONSE, "响应格式错误", null, content);
			}
			// A state without "code" yields CODE_BAD_RESPONSE, and a missing "msg" yields "". For
			// example, {"state":{"code":1}} gives a success with an empty message and null data.
			return new HttpResponse(state.optInt("code", CODE_BAD_RESPONSE), state.optString("msg"),
					json.optJSONObject("data"), content);
		} catch (JSONException e) {
			return new HttpResponse(CODE_BAD_RESPONSE, "响应格式错误", null, content);
		}
	}

	/**
	 * 创建客户端产生的响应
	 */
	public static HttpResponse create(int code, String message) {
		// Client-made responses carry no data and null content.
		return new HttpResponse(code, message, null, null);
	}

	public static void setResponseHandler(ResponseHandler handler) {
		responseHandler = handler;
	}

	static ResponseHandler getResponseHandler() {
		return responseHandler;
	}

	public boolean isSuccess() {
		return code == CODE_SUCCESS;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * @return 响应中的data，没有时为null
	 */
	public JSONObject getData() {
		return data;
	}

	/**
	 * @return 服务器返回的原始内容
	 */
	public String getContent() {
		return content;
	}

	/**
	 * @return 内测用户（data.isAlpha）
	 */
	public boolean isAlpha() {
		return data != null && data.optBoolean("isAlpha", false);
	}

	/**
	 * @return 游戏已开服（data.isOpen，默认为true）
	 */
	public boolean isOpen() {
		// With no data at all the game counts as open, and only an explicit "isOpen":false marks
		// it as closed.
		return data == null || data.optBoolean("isOpen", true);
	}

	/**
	 * @return 整个响应：{"state":{"code","msg"},"data"}
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			JSONObject state = new JSONObject();
			state.put("code", code);
			state.put("msg", message == null ? "" : message);
			json.put("state", state);
			if (data != null) {
				json.put("data", data);
			}
		} catch (JSONException e) {
			// 键值均不为null，不会出现
		}
		return json;
	}
}
