/*
 * Plain holder for one saved SDK account login, and toJson turns it into a JSON object. Strings
 * default to "" and numbers to 0, so a fresh record serializes as empty values rather than as
 * missing keys.
 */
package cn.uc.gamesdk.lib.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地保存的SDK账号登录记录（ucid_history）。密码为加密（方式1）后的密文。
 */
public class UcAccountRecord {
	private int uid = 0;
	private String account = "";
	private String password = "";
	private long expireTime = 0;
	private boolean autoLogin = false;
	private int gameId = 0;
	private String gameName = "";
	private long loginTime = 0;

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @return 记住的登录信息过期的时间（毫秒），0表示不过期
	 */
	public long getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(long expireTime) {
		this.expireTime = expireTime;
	}

	public boolean isAutoLogin() {
		return autoLogin;
	}

	public void setAutoLogin(boolean autoLogin) {
		this.autoLogin = autoLogin;
	}

	public int getGameId() {
		return gameId;
	}

	public void setGameId(int gameId) {
		this.gameId = gameId;
	}

	public String getGameName() {
		return gameName;
	}

	public void setGameName(String gameName) {
		this.gameName = gameName;
	}

	public long getLoginTime() {
		return loginTime;
	}

	public void setLoginTime(long loginTime) {
		this.loginTime = loginTime;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		// Seven fields are written here, and expireTime is not among them.
		try {
			// The uid field is written under the key "ucid", so code reading this JSON must use
			// that name.
			json.put("ucid", uid);
			json.put("account", account);
			json.put("password", password);
			json.put("autoLogin", autoLogin);
			json.put("gameId", gameId);
			json.put("gameName", gameName);
			json.put("loginTime", loginTime);
		} catch (JSONException e) {
			// 键均不为null，不会出现
		}
		return json;
	}
}
