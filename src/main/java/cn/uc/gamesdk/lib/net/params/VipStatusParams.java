/*
 * Sent through ApiClient, sid is the only "data" key, and it is omitted while null.
 */
package cn.uc.gamesdk.lib.net.params;

/**
 * ucid.vip.isVip的请求参数。
 */
public class VipStatusParams {
	private String sid;

	public void setSid(String sid) {
		this.sid = sid;
	}
}
