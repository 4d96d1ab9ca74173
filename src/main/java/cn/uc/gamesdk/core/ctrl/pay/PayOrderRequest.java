/*
 * Requests a fresh authorization for a KUL record from a given auth URL. The caller sets the
 * KulInfo first, because its device id is sent in the request. On success the record's user id,
 * auth URL, auth key and wait seconds are overwritten in place, and the int result uses -1 for
 * success.
 */
package cn.uc.gamesdk.core.ctrl.pay;

import org.json.JSONException;
import org.json.JSONObject;

import cn.uc.gamesdk.lib.data.KulInfo;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.net.ApiClient;
import cn.uc.gamesdk.lib.net.HttpResponse;

/**
 * 向计费的鉴权地址下载鉴权（KUL授权），成功后KUL信息可用于登录计费。
 */
public class PayOrderRequest {
	private static final String TAG = "PayOrderRequest";

	private final String userId;
	private final String authKey;
	private final String authUrl;
	private KulInfo kulInfo = null;

	public PayOrderRequest(String userId, String authKey, String authUrl) {
		this.userId = userId;
		this.authKey = authKey;
		this.authUrl = authUrl;
	}

	public void setKulInfo(KulInfo kulInfo) {
		this.kulInfo = kulInfo;
	}

	public KulInfo getKulInfo() {
		return kulInfo;
	}

	/**
	 * 下载鉴权
	 * 
	 * @return -1 成功；1 鉴权请求失败，2 应答中没有授权码
	 */
	public int requestAuth() {
		JSONObject params = new JSONObject();
		try {
			params.put("userId", userId);
			params.put("authKey", authKey);
			params.put("deviceId", kulInfo.getDeviceId());
		} catch (JSONException e) {
			// A failure to build the parameters is reported with the same code as a failed
			// request.
			return 1;
		}
		HttpResponse response = ApiClient.request(authUrl, "pay.cmcc.auth", params, "core_3.4.17");
		if (!response.isSuccess()) {
			Logger.warn(TAG, "requestAuth", "鉴权失败:" + response.getCode() + " " + response.getMessage());
			return 1;
		}
		JSONObject data = response.getData();
		// A successful response without a non-empty authKey yields code 2 and leaves kulInfo
		// untouched.
		if (data == null || data.optString("authKey").length() == 0) {
			return 2;
		}
		kulInfo.setUserId(userId);
		kulInfo.setAuthUrl(authUrl);
		kulInfo.setAuthKey(data.optString("authKey"));
		// waitSeconds from the response takes precedence; when the key is absent, the record keeps
		// its current value.
		kulInfo.setWaitSeconds(data.optInt("waitSeconds", kulInfo.getWaitSeconds()));
		return -1;
	}
}
