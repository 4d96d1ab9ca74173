/*
 * Carries a status ordinal and a message already rendered as JSON text. It serializes them, with
 * the keepCallback flag, into the object the page receives, either as exec's return value or
 * inside a callbackSuccess or callbackError script.
 */
package cn.uc.gamesdk.bridge.api;

import org.json.JSONObject;

/**
 * 桥接服务动作的结果：状态、消息（JSON文本）以及是否保留页面的回调。
 */
public class ServiceResult {
	public enum Status {
		/**
		 * Statuses travel as ordinals, so reordering or inserting constants changes the numbers
		 * the page sees; NO_RESULT is 0 and OK is 1.
		 */
		NO_RESULT, OK, CLASS_NOT_FOUND_EXCEPTION, ILLEGAL_ACCESS_EXCEPTION, INVALID_ACTION, JSON_EXCEPTION, ERROR
	}

	private final int status;
	private final String message;
	private boolean keepCallback = false;

	public ServiceResult(Status status) {
		this.status = status.ordinal();
		// A result without a message encodes it as the JSON literal null.
		this.message = "null";
	}

	public ServiceResult(Status status, String message) {
		this.status = status.ordinal();
		// The text is quoted and escaped into a JSON string literal, so getJSONString can splice
		// it in unchanged.
		this.message = JSONObject.quote(message);
	}

	public ServiceResult(Status status, JSONObject message) {
		this.status = status.ordinal();
		this.message = message.toString();
	}

	public void setKeepCallback(boolean keepCallback) {
		this.keepCallback = keepCallback;
	}

	/**
	 * @return Status的序号
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * @return 消息的JSON文本（对象、数组或带引号的字符串）
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @return {"status":..,"message":..,"keepCallback":..}
	 */
	public String getJSONString() {
		// Built by concatenation, which relies on message already being valid JSON text: status 1
		// with message "ok" gives {"status":1,"message":"ok","keepCallback":false}.
		return "{\"status\":" + status + ",\"message\":" + message + ",\"keepCallback\":" + keepCallback + "}";
	}

	/**
	 * @return 调用页面成功回调的脚本
	 */
	public String toSuccessCallbackString(String callbackId) {
		// Quoting callbackId keeps it a string literal inside the generated script call.
		return "bridge.callbackSuccess(" + JSONObject.quote(callbackId) + "," + getJSONString() + ");";
	}

	/**
	 * @return 调用页面失败回调的脚本
	 */
	public String toErrorCallbackString(String callbackId) {
		return "bridge.callbackError(" + JSONObject.quote(callbackId) + "," + getJSONString() + ");";
	}
}
