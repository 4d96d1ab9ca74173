/*
 * Submits one billing request, built from the stored channel parameters plus the per-order values
 * given to the constructor, to the payUrl supplied by the page. pay returns the server response
 * unchanged. As a side effect, a successful call with a non-empty payKey for a channel writes the
 * returned identifier and key back into the same params object and saves it, so later orders reuse
 * them.
 */
package cn.uc.gamesdk.core.ctrl;

import org.json.JSONException;
import org.json.JSONObject;

import cn.uc.gamesdk.lib.db.AccountDbManager;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.model.CmccGameParams;
import cn.uc.gamesdk.lib.net.ApiClient;
import cn.uc.gamesdk.lib.net.HttpResponse;
import cn.uc.gamesdk.lib.util.StringUtils;

/**
 * 移动游戏计费：以页面给出的计费地址（payUrl）提交计费参数（浏览器Post方式），成功时按渠道缓存手机标识与计费key。
 */
public class CmccGamePayer {
	private static final String TAG = "CmccGamePayer";

	/**
	 * Changed by pay on success, so the caller's instance changes as well.
	 */
	private final CmccGameParams params;
	private final String token;
	private final String payUrl;
	private final String ver;
	private final int showGuide;
	private final int orderAmount;
	private final String tradeId;
	private final String serverDomain;

	public CmccGamePayer(CmccGameParams params, String token, String payUrl, String ver, int showGuide,
			int orderAmount, String tradeId, String serverDomain) {
		this.params = params;
		this.token = token;
		this.payUrl = payUrl;
		this.ver = ver;
		this.showGuide = showGuide;
		this.orderAmount = orderAmount;
		this.tradeId = tradeId;
		this.serverDomain = serverDomain;
	}

	/**
	 * 提交计费
	 */
	public HttpResponse pay() {
		JSONObject data = new JSONObject();
		try {
			data.put("token", token);
			data.put("ver", ver);
			data.put("showGuide", showGuide);
			data.put("orderAmount", orderAmount);
			data.put("tradeId", tradeId);
			data.put("serverDomain", serverDomain);
			data.put("channel", params.getChannel());
			data.put("im", params.getIm());
			data.put("payKey", params.getPayKey());
			data.put("loginUrl", params.getLoginUrl());
			data.put("downUrl", params.getDownUrl());
			data.put("referUrl", params.getReferUrl());
			data.put("ua", params.getUa());
			data.put("delayDown", params.getDelayDown());
			data.put("delayLogin", params.getDelayLogin());
		} catch (JSONException e) {
			// A JSON build failure becomes a local response with code -2, and no request is sent.
			return HttpResponse.create(-2, e.getMessage());
		}
		HttpResponse response = ApiClient.request(payUrl, "pay.cmcc.game.pay", data, "core_3.4.17");
		Logger.debug(TAG, "pay", "tradeId=" + tradeId + " code=" + response.getCode());
		JSONObject result = response.getData();
		// All four must hold: success, a data object, a non-empty channel and a non-empty payKey.
		// Example: success with payKey "" leaves the stored parameters untouched.
		if (response.isSuccess() && result != null && StringUtils.isNotEmpty(params.getChannel())
				&& StringUtils.isNotEmpty(result.optString("payKey"))) {
			// im keeps its old value when the response omits it.
			params.setIm(result.optString("im", params.getIm()));
			params.setPayKey(result.optString("payKey"));
			AccountDbManager.getCmccGameParamsDao().save(params);
		}
		return response;
	}
}
