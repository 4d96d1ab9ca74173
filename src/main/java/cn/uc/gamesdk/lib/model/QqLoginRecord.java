/*
 * Holds one saved QQ login for a game. Every String field starts as "" and each int as 0, so the
 * getters never return null unless a setter is given null. toJson writes only ucid, account,
 * nickname and gameId; token, ticket and siteId stay out of the JSON.
 */
package cn.uc.gamesdk.lib.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地保存的QQ登录记录（qq_history），每个游戏一条：QQ账号绑定的UC账号、昵称和登录凭证。
 */
public class QqLoginRecord {
	private int ucid = 0;
	private String account = "";
	private String nickname = "";
	private String token = "";
	private String ticket = "";
	private String siteId = "";
	private int gameId = 0;

	public int getUcid() {
		return ucid;
	}

	public void setUcid(int ucid) {
		this.ucid = ucid;
	}

	/**
	 * @return QQ账号绑定的UC账号名，未设置时为空
	 */
	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getTicket() {
		return ticket;
	}

	public void setTicket(String ticket) {
		this.ticket = ticket;
	}

	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public int getGameId() {
		return gameId;
	}

	public void setGameId(int gameId) {
		this.gameId = gameId;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("ucid", ucid);
			json.put("account", account);
			// The key is spelled "nickName" with a capital N, unlike the field, so any reader of
			// this JSON must use that spelling.
			json.put("nickName", nickname);
			json.put("gameId", gameId);
		} catch (JSONException e) {
			// 键均不为null，不会出现
		}
		return json;
	}
}
