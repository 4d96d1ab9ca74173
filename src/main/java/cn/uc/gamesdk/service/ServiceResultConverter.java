package cn.uc.gamesdk.service;

import cn.uc.gamesdk.bridge.api.ServiceResult;
import cn.uc.gamesdk.bridge.api.ServiceResult.Status;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.net.HttpResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务结果的构造：成功结果的消息与服务器响应同形，{"state":{"code":1,"msg":""},"data":...}。
 */
public class ServiceResultConverter {
	private static final String TAG = "ServiceResultConverter";

	/**
	 * @param json 已是响应格式的JSON（如HttpResponse.toJson()）
	 */
	public static ServiceResult toSuccessResult(JSONObject json) {
		return new ServiceResult(Status.OK, json);
	}

	/**
	 * 把本地数据（JSONObject、JSONArray或null）包装成成功响应
	 */
	public static ServiceResult toWrapSuccessResult(Object data) {
		JSONObject json = new JSONObject();
		try {
			JSONObject state = new JSONObject();
			state.put("code", HttpResponse.CODE_SUCCESS);
			state.put("msg", "");
			json.put("state", state);
			json.put("data", data == null ? JSONObject.NULL : data);
		} catch (JSONException e) {
			return toErrorResult("toWrapSuccessResult", e);
		}
		return new ServiceResult(Status.OK, json);
	}

	public static ServiceResult toErrorResult(String msg) {
		return new ServiceResult(Status.ERROR, msg);
	}

	public static ServiceResult toErrorResult(String msg, Exception e) {
		Logger.error(TAG, "toErrorResult", msg, e);
		return new ServiceResult(e instanceof JSONException ? Status.JSON_EXCEPTION : Status.ERROR, msg + ": " + e.getMessage());
	}
}
