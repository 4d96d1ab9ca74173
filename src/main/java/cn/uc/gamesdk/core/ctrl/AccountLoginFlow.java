/*
 * Drives account login against the server and records its outcome in global state, preferences and
 * local account tables. login builds the request, picks the service from the account type and
 * resource flag, and on success calls saveLoginResult, which fills GlobalVars, updates login
 * preferences and writes the record table that matches the account type. sessionSid mirrors the
 * session set by login, saveSid or startSession and is consumed by logout; captchaAccounts
 * remembers accounts that received code 13 until they log in successfully. Other methods cover SMS
 * codes, expiry checks, history import, password change and routing to info pages or back to the
 * login widget.
 */
package cn.uc.gamesdk.core.ctrl;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import cn.uc.gamesdk.core.callback.CpCallbackNotifier;
import cn.uc.gamesdk.core.ctrl2.WebViewCtrl;
import cn.uc.gamesdk.core.login.ThirdPartyLoginFacade;
import cn.uc.gamesdk.core.view.widget.loginwidget.LoginWidgetFactory;
import cn.uc.gamesdk.lib.db.AccountDbManager;
import cn.uc.gamesdk.lib.db.dao.UcAccountDao;
import cn.uc.gamesdk.lib.entity.ThirdPartyTicketRecord;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.global.LoginVo;
import cn.uc.gamesdk.lib.global.UniversalCallback;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.model.GameAccountRecord;
import cn.uc.gamesdk.lib.model.PhoneRecord;
import cn.uc.gamesdk.lib.model.QqLoginRecord;
import cn.uc.gamesdk.lib.model.QuickLoginRecord;
import cn.uc.gamesdk.lib.model.UcAccountRecord;
import cn.uc.gamesdk.lib.net.ApiCallback;
import cn.uc.gamesdk.lib.net.ApiClient;
import cn.uc.gamesdk.lib.net.HttpResponse;
import cn.uc.gamesdk.lib.prefs.SdkPrefs;
import cn.uc.gamesdk.lib.util.StringUtils;
import cn.uc.gamesdk.lib.util.crypto.CryptoUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * 账号登录流程：向服务器登录（账号密码、短信验证码、ticket、第三方凭证），登录成功后保存会话和账号记录。
 */
public class AccountLoginFlow {
	private static final String TAG = "AccountLoginFlow";
	private static final String VER = "core_3.4.17";

	/** 服务器要求先输入图片验证码的账号（登录返回13） */
	private static final Set<String> captchaAccounts = new HashSet<String>();
	/** 当前会话的sid，退出登录时通知服务器结束它 */
	private static String sessionSid = "";

	/** 自动登录需改为手动登录时调用 */
	public static UniversalCallback<Object> fallbackCallback = null;
	/** 游戏尚未开放时调用 */
	public static UniversalCallback<Object> notOpenCallback = null;
	/** 游戏只对内测用户开放时调用 */
	public static UniversalCallback<Object> alphaCallback = null;

	/**
	 * 登录（同步，需在后台线程调用）。accountType：0 SDK账号，3 手机号（短信验证码或ticket），其他为第三方账号；
	 * securityType为1时密码是已保存的密文，为0时是用户输入的明文。
	 */
	public static HttpResponse login(LoginVo vo) {
		// A null value, such as the null that encryptPassword returns for an empty password, makes
		// JSONObject.put remove the key, so absent fields are left out of the request.
		JSONObject params = new JSONObject();
		try {
			params.put("accountType", vo.getAccountType());
			params.put("account", vo.getAccount());
			params.put("password", encryptPassword(vo));
			params.put("smsCode", vo.getSmsCode());
			params.put("ticket", vo.getTicket());
			params.put("token", vo.getToken());
			params.put("thirdPartyUid", vo.get3rdPartyUid());
			params.put("captcha", vo.getCaptcha());
			params.put("securityType", vo.getSecurityType());
			params.put("autoLogin", vo.isAutoLogin());
		} catch (JSONException e) {
			Logger.report(TAG, "login", "json", "", e, 2, VER);
		}
		// 合作方渠道的合作方账号（501以上）用该渠道的登录接口
		String service = vo.getAccountType() > 500 && ThirdPartyLoginFacade.supportsAccount(GlobalVars.resFlag)
				? ThirdPartyLoginFacade.getLoginAction(GlobalVars.resFlag) : "ucid.user.login";
		// Synchronous network call; this is why login must not run on the UI thread.
		HttpResponse response = ApiClient.request(service, params, VER);
		// Only success and code 13 change local state; any other failure returns the response with
		// nothing recorded.
		if (response.isSuccess()) {
			captchaAccounts.remove(vo.getAccount());
			saveLoginResult(vo, response);
		} else if (response.getCode() == 13) {
			captchaAccounts.add(vo.getAccount());
		}
		return response;
	}

	/**
	 * Returns null for an empty password so no password key is sent. securityType 1 means the
	 * value is already stored ciphertext and passes through; any other value is encrypted with
	 * mode 1, the same mode used for stored passwords.
	 */
	private static String encryptPassword(LoginVo vo) {
		if (StringUtils.isEmpty(vo.getPassword())) {
			return null;
		}
		return vo.getSecurityType() == 1 ? vo.getPassword() : CryptoUtils.encrypt(1, vo.getPassword());
	}

	/**
	 * 登录成功：保存会话，记住账号（SDK账号、本游戏账号、手机号及其ticket、第三方账号）
	 */
	private static void saveLoginResult(LoginVo vo, HttpResponse response) {
		// A success without data is treated as an empty object, so each optX call below falls back
		// to its default or to the value from the LoginVo.
		JSONObject data = response.getData() == null ? new JSONObject() : response.getData();
		long now = System.currentTimeMillis();
		// 合作方及第三方账号（500以上）记住玩家的账号名：合作方接口和ticket登录认它，不认SDK账号名
		String account = vo.getAccountType() > 500 ? vo.getAccount() : data.optString("account", vo.getAccount());
		GlobalVars.currentSid = data.optString("sid");
		// sessionSid follows currentSid here so a later logout ends this session.
		sessionSid = GlobalVars.currentSid;
		GlobalVars.ucid = data.optInt("ucid");
		GlobalVars.ucAccount = account;
		GlobalVars.nickname = data.optString("nickName");
		GlobalVars.isRandomPassword = data.optBoolean("isRandomPassword", false);
		GlobalVars.curLoginVo = vo;
		GlobalVars.loginSucceeded = true;
		SdkPrefs.setLastLoginAccountType(vo.getAccountType());
		SdkPrefs.setLastAccount(account);
		// Incremented on every successful login; forceShowLogin and loggedOut are cleared so the
		// next start can auto-login again.
		SdkPrefs.setLoginCount(SdkPrefs.getLoginCount() + 1);
		SdkPrefs.setForceShowLogin(false);
		SdkPrefs.setLoggedOut(false);
		// 0 when no game parameters have been set.
		int gameId = GlobalVars.gameParam == null ? 0 : GlobalVars.gameParam.getGameId();

		// A game account row is written for every account type, before the type-specific record.
		GameAccountRecord gameAccount = new GameAccountRecord();
		gameAccount.setUcid(GlobalVars.ucid);
		gameAccount.setAccount(account);
		gameAccount.setLoginTime(now);
		AccountDbManager.getGameAccountDao().save(gameAccount);

		// The type thresholds overlap: 301 writes only the QQ record, 302 and above also save
		// third-party login preferences, and above 700 a ticket record is added too. Types 501 and
		// 502 get both a quick-login record and the third-party preferences.
		if (vo.getAccountType() == 0 || vo.getAccountType() == 1) {
			UcAccountRecord record = new UcAccountRecord();
			record.setAccount(account);
			// With rememberPwd off, an empty password is stored, so the account is still listed
			// but without a password.
			record.setPassword(vo.isRememberPwd() ? encryptPassword(vo) : "");
			record.setExpireTime(data.optLong("expireTime", 0));
			record.setAutoLogin(vo.isAutoLogin());
			record.setGameId(gameId);
			record.setGameName(GlobalVars.gameName);
			record.setLoginTime(now);
			AccountDbManager.getUcAccountDao().saveRecord(String.valueOf(GlobalVars.ucid), record);
		} else if (vo.getAccountType() == 3) {
			PhoneRecord record = new PhoneRecord();
			record.setPhone(vo.getAccount());
			// The ticket returned by the server wins; the one sent is the fallback, so a ticket
			// login keeps its ticket when the response omits it.
			record.setTicket(data.optString("ticket", vo.getTicket()));
			record.setLoginTime(now);
			AccountDbManager.getPhoneAccountDao().save(record);
		} else if (vo.getAccountType() == 501 || vo.getAccountType() == 502) {
			QuickLoginRecord record = new QuickLoginRecord();
			record.setAccountType(vo.getAccountType());
			record.setAccount(account);
			record.setPassword(vo.isRememberPwd() ? encryptPassword(vo) : "");
			record.setExpireTime(data.optLong("expireTime", 0));
			record.setLoginTime(now);
			AccountDbManager.getQuickLoginDao().save(record);
		} else if (vo.getAccountType() == 301) {
			// QQ credentials go both to preferences and to the QQ table, each preferring server
			// values over the request's.
			SdkPrefs.setQqLogin(data.optString("token", vo.getToken()), data.optString("ticket", vo.getTicket()),
					data.optString("siteId", vo.get3rdPartyUid()));
			QqLoginRecord qq = new QqLoginRecord();
			qq.setUcid(GlobalVars.ucid);
			qq.setAccount(account);
			qq.setNickname(GlobalVars.nickname);
			qq.setToken(data.optString("token", vo.getToken()));
			qq.setTicket(data.optString("ticket", vo.getTicket()));
			qq.setSiteId(data.optString("siteId", vo.get3rdPartyUid()));
			qq.setGameId(gameId);
			AccountDbManager.getQqLoginDao().save(qq, now);
		}
		// 第三方账号：下次自动登录用的账号及凭证
		if (vo.getAccountType() > 301) {
			SdkPrefs.setThirdPartyLogin(account, data.optString("token", vo.getToken()),
					data.optString("ticket", vo.getTicket()), data.optString("thirdPartyUid", vo.get3rdPartyUid()),
					GlobalVars.nickname);
		}
		if (vo.getAccountType() > 700) {
			ThirdPartyTicketRecord record = new ThirdPartyTicketRecord();
			record.accountType = vo.getAccountType();
			record.account = account;
			record.ticket = data.optString("ticket", vo.getTicket());
			// The display name falls back to the account name when the nickname is empty.
			record.displayName = StringUtils.isNotEmpty(GlobalVars.nickname) ? GlobalVars.nickname : account;
			AccountDbManager.getThirdPartyTicketDao().save(record);
		}
	}

	/**
	 * 请求服务器向手机发送登录用的短信验证码（同步）
	 * 
	 * @param captcha 图片验证码，没有时为空
	 */
	public static HttpResponse requestSmsCode(String phone, String captcha) {
		JSONObject params = new JSONObject();
		try {
			params.put("phone", phone);
			params.put("captcha", captcha);
		} catch (JSONException e) {
			Logger.report(TAG, "requestSmsCode", "json", "", e, 2, VER);
		}
		return ApiClient.request("ucid.user.sendSmsCode", params, VER);
	}

	/**
	 * 选中一个保存了登录信息的账号：登录时需检查其登录状态是否已失效
	 */
	public static void selectAccount(String account) {
		// LoginRecordStore.clear resets both globals when login ends.
		GlobalVars.checkLoginStateInvalidAccount = account;
		GlobalVars.isNeedToCheckLoginStateInvalid = true;
	}

	/**
	 * @return 该账号登录前需要先输入图片验证码
	 */
	public static boolean needCaptcha(String account) {
		return captchaAccounts.contains(account);
	}

	/**
	 * @param expireTime 保存的登录信息的过期时间（毫秒），0为不过期
	 * @return 保存的登录信息已过期
	 */
	public static boolean checkExpired(long expireTime, String account) {
		// Example: an expireTime of 0 never expires; an expireTime of 1000 counts as expired at
		// any current time later than that millisecond.
		boolean expired = expireTime > 0 && System.currentTimeMillis() > expireTime;
		if (expired) {
			Logger.info(TAG, "checkExpired", account + " 登录信息已过期");
		}
		return expired;
	}

	/**
	 * 页面经callSdkServer得到新的会话时换用它
	 * 
	 * @param timeout 会话的有效秒数
	 */
	public static void saveSid(String sid, int timeout) {
		GlobalVars.currentSid = sid;
		sessionSid = sid;
		Logger.info(TAG, "saveSid", "会话更新，有效期" + timeout + "秒");
	}

	/**
	 * 开始新登录的会话：保存sid，启动心跳等后台任务
	 */
	public static void startSession(String sid, int timeout) {
		// saveSid also refreshes sessionSid, so logout ends this new session.
		saveSid(sid, timeout);
		CpCallbackNotifier.startBackgroundTasks();
	}

	/**
	 * 处理带会话的应答（如话费充值的提交）：应答中有新的sid时换用它
	 */
	public static void handleResult(HttpResponse response) {
		JSONObject data = response.getData();
		// Unlike saveSid, this updates only currentSid, so logout keeps using the sid from login;
		// an empty or missing sid leaves the session unchanged.
		if (data != null && StringUtils.isNotEmpty(data.optString("sid"))) {
			GlobalVars.currentSid = data.optString("sid");
		}
	}

	/**
	 * 退出登录：通知服务器结束当前会话（异步）
	 */
	public static void logout() {
		JSONObject params = new JSONObject();
		try {
			params.put("sid", sessionSid);
		} catch (JSONException e) {
			Logger.report(TAG, "logout", "json", "", e, 2, VER);
		}
		// Cleared before the request is sent, so a second logout sends an empty sid.
		sessionSid = "";
		ApiClient.request("ucid.user.logout", params, new ApiCallback() {
			@Override
			public void onResponse(HttpResponse response) {
				Logger.info(TAG, "logout", "结束会话, code=" + response.getCode());
			}
		}, VER);
	}

	/**
	 * 登录后游戏尚未开放时退出：结束会话和后台任务，关闭SDK界面（界面关闭时通知游戏登录退出）
	 */
	public static void exit() {
		// currentSid is cleared before logout runs; logout reads sessionSid instead, so the server
		// still receives the real session.
		GlobalVars.loginSucceeded = false;
		GlobalVars.currentSid = "";
		logout();
		TokenStore.stop();
		MessageCtrl.stop();
		WebViewCtrl.getInstance().finish();
	}

	/**
	 * @return 该账号记住的登录信息，没有时为null
	 */
	public static UcAccountRecord getAccountRecord(String account) {
		return AccountDbManager.getUcAccountDao().find(account);
	}

	/**
	 * @return 不自动登录：玩家已主动退出了登录
	 */
	public static boolean isAutoLoginDisabled(String account) {
		// Depends only on the global logged-out preference, which saveLoginResult clears; the
		// account is used only in the log line.
		boolean disabled = SdkPrefs.isLoggedOut();
		Logger.info(TAG, "isAutoLoginDisabled", account + " 已退出登录: " + disabled);
		return disabled;
	}

	/**
	 * @return 跳过该账号的自动登录：它记住的登录信息已过期
	 */
	public static boolean shouldSkipAutoLogin(int uid, String account) {
		UcAccountRecord record = getAccountRecord(account);
		// A missing record counts as skip, the same as an expired one.
		boolean skip = record == null || checkExpired(record.getExpireTime(), account);
		Logger.info(TAG, "shouldSkipAutoLogin", "uid=" + uid + " skip=" + skip);
		return skip;
	}

	/**
	 * 导入登录历史：在本游戏登录过（ucid_game）而不在SDK账号历史（ucid_history）中的账号补进SDK账号历史，不带密码
	 * 
	 * @return 导入已完成
	 */
	public static boolean importLoginHistory(Context context) {
		UcAccountDao ucAccounts = AccountDbManager.getUcAccountDao();
		Set<Integer> ucids = new HashSet<Integer>();
		// Collects the ucids already in history so their accounts are not imported twice.
		for (UcAccountRecord record : ucAccounts.getAll()) {
			ucids.add(record.getUid());
		}
		int count = 0;
		for (GameAccountRecord gameAccount : AccountDbManager.getGameAccountDao().getAll()) {
			// Rows with ucid 0 are skipped, and the name lookup also skips an account already
			// saved under another ucid. Imported records carry no password or expiry.
			if (gameAccount.getUcid() != 0 && !ucids.contains(gameAccount.getUcid())
					&& ucAccounts.find(gameAccount.getAccount()) == null) {
				UcAccountRecord record = new UcAccountRecord();
				record.setAccount(gameAccount.getAccount());
				record.setGameId(gameAccount.getGameId());
				record.setGameName(GlobalVars.gameName);
				record.setLoginTime(gameAccount.getLoginTime());
				ucAccounts.saveRecord(String.valueOf(gameAccount.getUcid()), record);
				count++;
			}
		}
		Logger.info(TAG, "importLoginHistory", "导入登录历史" + count + "条");
		// Returns true whenever the loops finish; the count only goes to the log.
		return true;
	}

	/**
	 * 修改当前账号的密码（同步）；成功后本地记住的密码一并更新
	 * 
	 * @param mode 发送密码的加密方式（CryptoUtils.encrypt）
	 */
	public static HttpResponse changePassword(int mode, String oldPassword, String newPassword) {
		JSONObject params = new JSONObject();
		try {
			params.put("sid", GlobalVars.currentSid);
			// Both passwords use the caller's mode for sending, while the local copy below always
			// uses mode 1, matching encryptPassword.
			params.put("oldPassword", CryptoUtils.encrypt(mode, oldPassword));
			params.put("password", CryptoUtils.encrypt(mode, newPassword));
		} catch (JSONException e) {
			Logger.report(TAG, "changePassword", "json", "", e, 2, VER);
		}
		HttpResponse response = ApiClient.request("ucid.user.changePassword", params, VER);
		if (response.isSuccess()) {
			UcAccountRecord record = getAccountRecord(GlobalVars.ucAccount);
			// The stored password is refreshed only when one was remembered, so an account saved
			// without a password stays that way.
			if (record != null && StringUtils.isNotEmpty(record.getPassword())) {
				record.setPassword(CryptoUtils.encrypt(1, newPassword));
				AccountDbManager.getUcAccountDao().saveRecord(String.valueOf(record.getUid()), record);
			}
		}
		return response;
	}

	/**
	 * 游戏只对内测用户开放：打开内测提示页面
	 */
	public static void showAlphaPage() {
		PageRouter.openBusiness("alpha_code", "", "", "alpha_code");
	}

	/**
	 * 游戏尚未开放：打开未开放提示页面
	 */
	public static void showNotOpenPage() {
		PageRouter.openBusiness("game_not_open", "", "", "game_not_open");
	}

	/**
	 * 第三方登录失败后回到SDK账号登录界面（SDK界面已关闭时不做什么；登录控件仍在第三方页面之下时，关闭页面即回到它）
	 */
	public static void returnToLogin() {
		if (LoginWidgetFactory.isShowing()) {
			return;
		}
		final Activity activity = WebViewCtrl.getInstance().getActivity();
		// A null activity and one that is no longer alive both abort the return.
		if (activity == null || !WebViewCtrl.getInstance().isActivityAlive()) {
			Logger.warn(TAG, "returnToLogin", "SDK界面已关闭");
			return;
		}
		// Widget creation is posted through GlobalVars.globalHandler, so it runs on that handler's
		// thread rather than the caller's.
		GlobalVars.globalHandler.post(new Runnable() {
			@Override
			public void run() {
				LoginWidgetFactory.create(6, activity).show();
			}
		});
	}
}
