/*
 * Sent through ApiClient, sid is the only "data" key.
 */
package cn.uc.gamesdk.lib.net.request;

/**
 * ucid.user.keepalive的请求参数。
 */
public class KeepAliveRequest {
	private String sid;

	public void setSid(String sid) {
		this.sid = sid;
	}
}
