/*
 * Holds a phone number, its ticket and a loginTime through getters and setters; the strings start
 * as "" and loginTime as 0.
 */
package cn.uc.gamesdk.lib.model;

/**
 * 本地保存的手机号登录记录：手机号和短信登录后服务器下发的ticket。
 */
public class PhoneRecord {
	private String phone = "";
	private String ticket = "";
	private long loginTime = 0;

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getTicket() {
		return ticket;
	}

	public void setTicket(String ticket) {
		this.ticket = ticket;
	}

	public long getLoginTime() {
		return loginTime;
	}

	public void setLoginTime(long loginTime) {
		this.loginTime = loginTime;
	}
}
