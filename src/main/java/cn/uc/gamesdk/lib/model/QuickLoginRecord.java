/*
 * Plain holder for one saved partner-account login, told apart by its account type. All fields
 * start at "" or 0 and pass through their getters and setters unchecked. The password field keeps
 * whatever string the caller stores, since nothing here encrypts or decrypts it.
 */
package cn.uc.gamesdk.lib.model;

/**
 * 本地保存的合作方账号（快速登录）记录，按账号类型（501、502...）区分。密码为加密（方式1）后的密文。
 */
public class QuickLoginRecord {
	private int accountType = 0;
	private String account = "";
	private String password = "";
	private long expireTime = 0;
	private long loginTime = 0;

	public int getAccountType() {
		return accountType;
	}

	public void setAccountType(int accountType) {
		this.accountType = accountType;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public long getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(long expireTime) {
		this.expireTime = expireTime;
	}

	public long getLoginTime() {
		return loginTime;
	}

	public void setLoginTime(long loginTime) {
		this.loginTime = loginTime;
	}
}
