/*
 * When sent through ApiClient, the data object is nested as-is under the key "data" inside the
 * request's "data", next to sid.
 */
package cn.uc.gamesdk.lib.net.request;

/**
 * ucid.game.gameData的请求参数。
 */
public class GameDataRequest {
	private String sid;
	private org.json.JSONObject data;

	public void setSid(String sid) {
		this.sid = sid;
	}

	public void setData(org.json.JSONObject data) {
		this.data = data;
	}
}
