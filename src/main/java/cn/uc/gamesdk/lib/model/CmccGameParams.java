/*
 * Holds the fields named in its class comment with getters and setters: two int delays, three
 * URLs, and the ua, channel, payKey and im strings. Strings start as "" so unset values read as
 * empty rather than null, and both delays start at 0.
 */
package cn.uc.gamesdk.lib.model;

/**
 * 移动游戏计费的参数：页面给出的地址与延时，本机的渠道、手机标识与计费key。
 */
public class CmccGameParams {
	private int delayDown;
	private int delayLogin;
	private String loginUrl = "";
	private String downUrl = "";
	private String referUrl = "";
	private String ua = "";
	private String channel = "";
	private String payKey = "";
	private String im = "";

	public int getDelayDown() {
		return delayDown;
	}

	public void setDelayDown(int delayDown) {
		this.delayDown = delayDown;
	}

	public int getDelayLogin() {
		return delayLogin;
	}

	public void setDelayLogin(int delayLogin) {
		this.delayLogin = delayLogin;
	}

	public String getLoginUrl() {
		return loginUrl;
	}

	public void setLoginUrl(String loginUrl) {
		this.loginUrl = loginUrl;
	}

	public String getDownUrl() {
		return downUrl;
	}

	public void setDownUrl(String downUrl) {
		this.downUrl = downUrl;
	}

	public String getReferUrl() {
		return referUrl;
	}

	public void setReferUrl(String referUrl) {
		this.referUrl = referUrl;
	}

	public String getUa() {
		return ua;
	}

	public void setUa(String ua) {
		this.ua = ua;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getPayKey() {
		return payKey;
	}

	public void setPayKey(String payKey) {
		this.payKey = payKey;
	}

	public String getIm() {
		return im;
	}

	public void setIm(String im) {
		this.im = im;
	}
}
