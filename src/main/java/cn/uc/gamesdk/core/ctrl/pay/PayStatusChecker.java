/*
 * Holds one KulInfo for the carrier billing flow and drives its steps against the server, using -1
 * for success throughout. The record comes either from preferences via loadSavedKul or from the
 * server via queryKul. login and submitPay then send its user id and, for login, its auth key with
 * the current sid, and saveKulInfo writes it back as JSON for the next payment. queryKul replaces
 * the held record on every successful reply with a new object built only from userId, authKey,
 * authUrl and waitSeconds.
 */
package cn.uc.gamesdk.core.ctrl.pay;

import org.json.JSONException;
import org.json.JSONObject;

import cn.uc.gamesdk.lib.data.KulInfo;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.global.PaymentInfo;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.net.ApiClient;
import cn.uc.gamesdk.lib.net.HttpResponse;
import cn.uc.gamesdk.lib.prefs.SdkPrefs;
import cn.uc.gamesdk.lib.util.StringUtils;

/**
 * 中国移动话费充值的计费状态：KUL信息的保存与查询，计费登录，提交充值。状态码-1表示成功。
 */
public class PayStatusChecker {
	private static final String TAG = "PayStatusChecker";
	private static final String VER = "core_3.4.17";

	private KulInfo kulInfo = null;

	/**
	 * 读取本机保存的KUL信息
	 * 
	 * @return -1 可用，1 没有保存
	 */
	public int loadSavedKul() {
		String saved = SdkPrefs.getCmccKulInfo();
		if (StringUtils.isEmpty(saved)) {
			return 1;
		}
		try {
			JSONObject json = new JSONObject(saved);
			// toKulInfo fills the shared fields; deviceId and the timeouts exist only in the saved
			// form, so they are restored here, with 30 as the default for each timeout.
			KulInfo kul = toKulInfo(json);
			kul.setDeviceId(json.optString("deviceId"));
			kul.setConnectTimeout(json.optInt("connectTimeout", 30));
			kul.setReadTimeout(json.optInt("readTimeout", 30));
			// A record without a user id or auth key cannot log in, so it counts as not saved and
			// the held record is left unchanged.
			if (StringUtils.isEmpty(kul.getUserId()) || StringUtils.isEmpty(kul.getAuthKey())) {
				return 1;
			}
			kulInfo = kul;
			return -1;
		} catch (JSONException e) {
			Logger.warn(TAG, "loadSavedKul", "保存的KUL信息无法解析");
			return 1;
		}
	}

	/**
	 * 向服务器查询本用户的KUL信息
	 * 
	 * @return -1 取到已鉴权的KUL信息，0 需要先下载鉴权，1 查询失败
	 */
	public int queryKul() {
		JSONObject params = new JSONObject();
		try {
			params.put("sid", GlobalVars.currentSid);
			// Before any record exists, the device id is sent as an empty string.
			params.put("deviceId", kulInfo == null ? "" : kulInfo.getDeviceId());
		} catch (JSONException e) {
			return 1;
		}
		HttpResponse response = ApiClient.request("pay.cmcc.kul.query", params, VER);
		if (!response.isSuccess() || response.getData() == null) {
			Logger.warn(TAG, "queryKul", "查询KUL失败:" + response.getCode());
			return 1;
		}
		kulInfo = toKulInfo(response.getData());
		// A reply with authorized false still replaces kulInfo, and the result 0 tells the caller
		// to download authorization first, for example with PayOrderRequest.
		return response.getData().optBoolean("authorized") ? -1 : 0;
	}

	/**
	 * 以KUL信息登录计费
	 * 
	 * @return -1 成功，否则为服务器的错误码
	 */
	public int login() {
		JSONObject params = new JSONObject();
		try {
			params.put("sid", GlobalVars.currentSid);
			params.put("userId", kulInfo.getUserId());
			params.put("authKey", kulInfo.getAuthKey());
			params.put("deviceId", kulInfo.getDeviceId());
		} catch (JSONException e) {
			return 1;
		}
		HttpResponse response = ApiClient.request("pay.cmcc.login", params, VER);
		// Any non-success code from the server is passed through unchanged as the result.
		return response.isSuccess() ? -1 : response.getCode();
	}

	/**
	 * 提交充值订单
	 * 
	 * @param amount 金额（元）
	 */
	public HttpResponse submitPay(float amount, PaymentInfo paymentInfo) {
		JSONObject params = new JSONObject();
		try {
			params.put("sid", GlobalVars.currentSid);
			params.put("userId", kulInfo.getUserId());
			// The float is widened to double, which can expose float rounding: 0.1f is sent as
			// 0.10000000149011612.
			params.put("amount", (double) amount);
			params.put("roleId", paymentInfo.getRoleId());
			params.put("roleName", paymentInfo.getRoleName());
			params.put("grade", paymentInfo.getGrade());
			params.put("customInfo", paymentInfo.getCustomInfo());
		} catch (JSONException e) {
			// A local JSON failure becomes a response with code -2 and the exception message, so
			// callers can handle it like a server error.
			return HttpResponse.create(-2, e.getMessage());
		}
		return ApiClient.request("pay.cmcc.order.submit", params, VER);
	}

	public KulInfo getKulInfo() {
		return kulInfo;
	}

	public void setKulInfo(KulInfo kulInfo) {
		this.kulInfo = kulInfo;
	}

	/**
	 * 在本机保存KUL信息，下次充值时直接登录
	 */
	public void saveKulInfo() {
		// Writes every field that loadSavedKul reads back, including deviceId and the timeouts,
		// which the query path does not carry.
		JSONObject json = new JSONObject();
		try {
			json.put("userId", kulInfo.getUserId());
			json.put("authKey", kulInfo.getAuthKey());
			json.put("authUrl", kulInfo.getAuthUrl());
			json.put("deviceId", kulInfo.getDeviceId());
			json.put("connectTimeout", kulInfo.getConnectTimeout());
			json.put("readTimeout", kulInfo.getReadTimeout());
			json.put("waitSeconds", kulInfo.getWaitSeconds());
		} catch (JSONException e) {
			return;
		}
		SdkPrefs.setCmccKulInfo(json.toString());
	}

	/**
	 * Builds a new record from the fields common to the saved form and the query reply; optString
	 * gives an empty string and optInt gives 0 for a missing key.
	 */
	private static KulInfo toKulInfo(JSONObject json) {
		KulInfo kul = new KulInfo();
		kul.setUserId(json.optString("userId"));
		kul.setAuthKey(json.optString("authKey"));
		kul.setAuthUrl(json.optString("authUrl"));
		kul.setWaitSeconds(json.optInt("waitSeconds"));
		return kul;
	}
}
