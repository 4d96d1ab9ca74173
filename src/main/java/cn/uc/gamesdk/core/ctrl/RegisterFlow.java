/*
 * Registers an account and keeps a LoginVo for it, so loginAfterRegister can later log in with it
 * through AccountLoginFlow.login. register encrypts the request password only for the call and
 * restores the plaintext afterwards; on success it builds the LoginVo from the server-returned
 * name and password when present. registeredVo is the state shared by the two calls and is
 * replaced by each successful registration.
 */
package cn.uc.gamesdk.core.ctrl;

import org.json.JSONObject;

import cn.uc.gamesdk.core.callback.CpCallbackNotifier;
import cn.uc.gamesdk.core.login.ThirdPartyLoginFacade;
import cn.uc.gamesdk.lib.app.AppContext;
import cn.uc.gamesdk.lib.app.request.RegisterRequest;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.global.LoginVo;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.net.ApiClient;
import cn.uc.gamesdk.lib.net.HttpResponse;
import cn.uc.gamesdk.lib.util.StringUtils;
import cn.uc.gamesdk.lib.util.crypto.CryptoUtils;

/**
 * 注册账号，注册后用新账号登录。
 */
public class RegisterFlow {
	private static final String TAG = "RegisterFlow";
	private static final String VER = "core_3.4.17";

	/** 最近注册成功的账号，用于注册后登录 */
	private static LoginVo registeredVo = null;

	/**
	 * 注册（同步）。request的密码为明文，发送前加密；随机密码注册时由服务器生成账号和密码（data.name、data.password）。
	 * 
	 * @param accountType 账号类型
	 */
	public static HttpResponse register(int accountType, RegisterRequest request) {
		String password = request.getPassword();
		if (StringUtils.isNotEmpty(password)) {
			// The request object is changed in place; the plaintext is put back after the call, so
			// the caller sees its original value whatever the result.
			request.setPassword(CryptoUtils.encrypt(1, password));
		}
		// 合作方渠道的合作方账号（501以上）用该渠道的注册接口
		String service = accountType > 500 && ThirdPartyLoginFacade.supportsAccount(GlobalVars.resFlag)
				? ThirdPartyLoginFacade.getRegisterAction(GlobalVars.resFlag) : "ucid.user.register";
		HttpResponse response = ApiClient.request(service, request, VER);
		request.setPassword(password);
		if (response.isSuccess()) {
			JSONObject data = response.getData() == null ? new JSONObject() : response.getData();
			LoginVo vo = new LoginVo();
			vo.setAccountType(accountType);
			vo.setAccount(data.optString("name", request.getName()));
			// Server values win: a random-password registration returns data.password, which
			// replaces the empty input. securityType 0 makes login encrypt it as plaintext.
			vo.setPassword(data.optString("password", password));
			// Makes saveLoginResult store the encrypted password for the new account.
			vo.setRememberPwd(true);
			vo.setSecurityType(0);
			registeredVo = vo;
		}
		Logger.debug(TAG, "register", "code=" + response.getCode());
		return response;
	}

	/**
	 * 用最近注册的账号登录（同步），成功时通知游戏登录成功
	 * 
	 * @return 登录结果，没有注册过账号时为null
	 */
	public static HttpResponse loginAfterRegister() {
		if (registeredVo == null) {
			Logger.warn(TAG, "loginAfterRegister", "没有注册的账号");
			return null;
		}
		HttpResponse response = AccountLoginFlow.login(registeredVo);
		// On success the game is notified with 0 and background tasks start. registeredVo is kept,
		// so calling again logs in with the same account.
		if (response.isSuccess()) {
			CpCallbackNotifier.notifyLoginResult(0, response.getMessage());
			CpCallbackNotifier.startBackgroundTasks();
		} else {
			// On failure the server message is shown as a toast.
			AppContext.showToast(response.getMessage());
		}
		return response;
	}

	/**
	 * 向服务器取一个推荐的注册账号（同步）：data.name、data.password
	 */
	public static HttpResponse requestRecommendAccount() {
		return ApiClient.request("ucid.user.recommendAccount", new JSONObject(), VER);
	}
}
