/*
 * Carries the inputs of one login attempt in private fields with getters and setters: account,
 * account type, password, captcha, SMS code, ticket, token, third-party uid, several flags and a
 * security type. Strings default to null and ints to 0, so a caller such as
 * ThirdPartyTicketRecord.toLoginVo sets only what its login method needs.
 */
package cn.uc.gamesdk.lib.global;

/**
 * 一次登录请求的参数。
 */
public class LoginVo {
	private String account = null;
	private int accountType = 0;
	private String password = null;
	private String captcha = null;
	private String smsCode = null;
	private String ticket = null;
	private String token = null;
	private String thirdPartyUid = null;
	private boolean autoLogin = false;
	private boolean rememberPwd = false;
	private boolean fromCaptcha = false;
	private int securityType = 0;
	private int loginFrom = 0;

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public int getAccountType() {
		return accountType;
	}

	public void setAccountType(int accountType) {
		this.accountType = accountType;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getCaptcha() {
		return captcha;
	}

	public void setCaptcha(String captcha) {
		this.captcha = captcha;
	}

	public String getSmsCode() {
		return smsCode;
	}

	public void setSmsCode(String smsCode) {
		this.smsCode = smsCode;
	}

	public String getTicket() {
		return ticket;
	}

	public void setTicket(String ticket) {
		this.ticket = ticket;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * The getter and setter say "3rdParty" while the field says thirdPartyUid, so search for both
	 * spellings when renaming.
	 */
	public String get3rdPartyUid() {
		return thirdPartyUid;
	}

	public void set3rdPartyUid(String thirdPartyUid) {
		this.thirdPartyUid = thirdPartyUid;
	}

	public boolean isAutoLogin() {
		return autoLogin;
	}

	public void setAutoLogin(boolean autoLogin) {
		this.autoLogin = autoLogin;
	}

	public boolean isRememberPwd() {
		return rememberPwd;
	}

	public void setRememberPwd(boolean rememberPwd) {
		this.rememberPwd = rememberPwd;
	}

	public boolean isFromCaptcha() {
		return fromCaptcha;
	}

	public void setFromCaptcha(boolean fromCaptcha) {
		this.fromCaptcha = fromCaptcha;
	}

	public int getSecurityType() {
		return securityType;
	}

	public void setSecurityType(int securityType) {
		this.securityType = securityType;
	}

	public void setLoginFrom(int loginFrom) {
		this.loginFrom = loginFrom;
	}
}
