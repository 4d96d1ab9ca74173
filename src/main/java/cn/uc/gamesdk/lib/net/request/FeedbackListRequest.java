/*
 * When sent through ApiClient, sid and token become the "data" keys, and any that is null is
 * omitted.
 */
package cn.uc.gamesdk.lib.net.request;

/**
 * account.sogouFeedbackList的请求参数。
 */
public class FeedbackListRequest {
	private String sid;
	private String token;

	public void setSid(String sid) {
		this.sid = sid;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
