/*
 * Holds one game login entry of ucid, account, gameId and loginTime, and toJson turns it into a
 * JSONObject under those same four keys.
 */
package cn.uc.gamesdk.lib.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 在本游戏登录过的账号（ucid_game）：UC号与其账号名。
 */
public class GameAccountRecord {
	private int ucid = 0;
	private String account = "";
	private int gameId = 0;
	private long loginTime = 0;

	public int getUcid() {
		return ucid;
	}

	public void setUcid(int ucid) {
		this.ucid = ucid;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public int getGameId() {
		return gameId;
	}

	public void setGameId(int gameId) {
		this.gameId = gameId;
	}

	public long getLoginTime() {
		return loginTime;
	}

	public void setLoginTime(long loginTime) {
		this.loginTime = loginTime;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("ucid", ucid);
			// If account was set to null, JSONObject.put removes the key, so the JSON then has no
			// account entry.
			json.put("account", account);
			json.put("gameId", gameId);
			json.put("loginTime", loginTime);
		} catch (JSONException e) {
			// 键均不为null，不会出现
		}
		return json;
	}
}
