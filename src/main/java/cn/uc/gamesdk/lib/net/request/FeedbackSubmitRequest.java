/*
 * Carries the feedback text and contact details along with sid and token. When sent through
 * ApiClient, all four fields become "data" keys by name, including token, which has no getter.
 */
package cn.uc.gamesdk.lib.net.request;

/**
 * account.sogouFeedbackSubmit的请求参数。
 */
public class FeedbackSubmitRequest {
	private String sid;
	private String token;
	private String content;
	private String contact;

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getContact() {
		return contact;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}
}
