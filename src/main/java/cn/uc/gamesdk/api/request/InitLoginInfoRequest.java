/*
 * Holds the session id, login name and password for that request, filled only through its three
 * setters.
 */
package cn.uc.gamesdk.api.request;

/**
 * ucid.account.initLoginNameAndPassword的请求参数。
 */
public class InitLoginInfoRequest {
	private String sid;
	private String loginName;
	private String password;

	public void setSid(String sid) {
		this.sid = sid;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
