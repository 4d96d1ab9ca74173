/*
 * Guest login and binding. login sends the install id asynchronously; on success it stores the
 * returned session in guestSid and in the global session fields, then notifies the game's guest
 * listener with 0, or with -200 on failure. bind later sends guestSid together with a real
 * account's sid synchronously and clears guestSid only when the server accepts, so a failed bind
 * can be retried with the same guest session.
 */
package cn.uc.gamesdk.core.ctrl;

import android.os.Bundle;

import cn.uc.gamesdk.core.callback.CpCallbackNotifier;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.net.ApiCallback;
import cn.uc.gamesdk.lib.net.ApiClient;
import cn.uc.gamesdk.lib.net.HttpResponse;
import cn.uc.gamesdk.lib.util.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游客登录：服务器按本机的安装标识给出游客账号的会话，结果通知游戏的游客登录监听。
 * 游客的会话保存在这里，外壳（回调code 2）用它把游客绑定到正式账号。
 */
public class GuestLoginCtrl {
	private static final String TAG = "GuestLoginCtrl";
	/** 当前游客的会话 */
	private static String guestSid = "";

	/**
	 * 游客登录（异步）
	 */
	public static void login() {
		JSONObject params = new JSONObject();
		try {
			params.put("deviceId", DeviceInfo.getInstallId(GlobalVars.context));
		} catch (JSONException e) {
			Logger.error(TAG, "login", "参数错误", e);
		}
		ApiClient.request("ucid.user.guestLogin", params, new ApiCallback() {
			@Override
			public void onResponse(HttpResponse response) {
				// A success without data is handled as a failure and reported as -200.
				if (response.isSuccess() && response.getData() != null) {
					JSONObject data = response.getData();
					guestSid = data.optString("sid");
					// The guest session also becomes the current session, so later requests run as
					// the guest.
					GlobalVars.currentSid = guestSid;
					GlobalVars.ucid = data.optInt("ucid");
					GlobalVars.nickname = data.optString("nickName");
					GlobalVars.isGuest = true;
					Logger.info(TAG, "login", "游客登录成功, ucid=" + GlobalVars.ucid);
					CpCallbackNotifier.notifyGuestLoginResult(0, response.getMessage());
				} else {
					Logger.warn(TAG, "login", "游客登录失败, code=" + response.getCode());
					CpCallbackNotifier.notifyGuestLoginResult(-200, response.getMessage());
				}
			}
		}, "core_3.4.17");
	}

	/**
	 * 把当前游客绑定到sid所属的账号（同步，外壳回调code 2）
	 * 
	 * @return {isSuccess, msg}
	 */
	public static Bundle bind(String sid) {
		JSONObject params = new JSONObject();
		try {
			params.put("guestSid", guestSid);
			params.put("sid", sid);
		} catch (JSONException e) {
			Logger.error(TAG, "bind", "参数错误", e);
		}
		HttpResponse response = ApiClient.request("ucid.user.bindGuest", params, "core_3.4.17");
		Logger.info(TAG, "bind", "绑定游客, code=" + response.getCode());
		if (response.isSuccess()) {
			guestSid = "";
		}
		Bundle result = new Bundle();
		result.putBoolean("isSuccess", response.isSuccess());
		// msg is a fixed text on success and the server message otherwise.
		result.putString("msg", response.isSuccess() ? "绑定成功" : response.getMessage());
		return result;
	}
}
