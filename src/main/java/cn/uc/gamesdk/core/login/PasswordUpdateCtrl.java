/*
 * Changes the current account's password on the server and reports the login counts at which a
 * change is suggested or required. updatePassword encrypts the new password and sends it with the
 * current sid. On success it marks the password as changed in memory and replaces the stored
 * encrypted password in the local account record.
 */
package cn.uc.gamesdk.core.login;

import org.json.JSONException;
import org.json.JSONObject;

import cn.uc.gamesdk.lib.db.AccountDbManager;
import cn.uc.gamesdk.lib.db.dao.UcAccountDao;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.model.UcAccountRecord;
import cn.uc.gamesdk.lib.net.ApiClient;
import cn.uc.gamesdk.lib.net.HttpResponse;
import cn.uc.gamesdk.lib.util.StringUtils;
import cn.uc.gamesdk.lib.util.crypto.CryptoUtils;

/**
 * 随机密码账号的密码修改：累计登录达到提醒次数时建议修改，达到强制次数时必须修改。
 */
public class PasswordUpdateCtrl {
	private static final String TAG = "PasswordUpdateCtrl";
	/** 建议修改密码的累计登录次数 */
	private static final int REMIND_COUNT = 3;
	/** 必须修改密码的累计登录次数 */
	private static final int FORCE_COUNT = 10;

	/**
	 * Process-wide flag that is set only by a successful updatePassword and is never reset here.
	 */
	private static boolean passwordUpdated = false;

	public static int getRemindCount() {
		return REMIND_COUNT;
	}

	public static int getForceCount() {
		return FORCE_COUNT;
	}

	/**
	 * @return 随机密码已修改过
	 */
	public static boolean isPasswordUpdated() {
		return passwordUpdated;
	}

	/**
	 * 修改当前账号的密码（同步）；成功后本地保存的密码一并更新
	 */
	public static HttpResponse updatePassword(String newPassword) {
		// The same encrypted string is sent to the server and stored locally, so the saved record
		// matches what the server received.
		String encrypted = CryptoUtils.encrypt(1, newPassword);
		JSONObject params = new JSONObject();
		try {
			params.put("sid", GlobalVars.currentSid);
			params.put("password", encrypted);
		} catch (JSONException e) {
			Logger.report(TAG, "updatePassword", "json", "", e, 2, "core_3.4.17");
		}
		HttpResponse response = ApiClient.request("ucid.user.updatePassword", params, "core_3.4.17");
		if (response.isSuccess()) {
			passwordUpdated = true;
			GlobalVars.isRandomPassword = false;
			UcAccountDao dao = AccountDbManager.getUcAccountDao();
			UcAccountRecord record = dao.find(GlobalVars.ucAccount);
			// Only a record that already holds a password is updated; accounts saved without one
			// stay that way.
			if (record != null && StringUtils.isNotEmpty(record.getPassword())) {
				record.setPassword(encrypted);
				// The record is saved under its uid converted to a string key.
				dao.saveRecord(String.valueOf(record.getUid()), record);
			}
		}
		return response;
	}
}
