/*
 * Stores the settings of one third-party login method, filled through setters and read by the
 * login flow. Several getters expose fields under other names: getSource returns src, getAppKey
 * the value from setAppId, getTokenKey the interceptKey and getType the hideInitLoginName flag.
 * Every string defaults to empty and every flag to 0 except allowedLogin. An unset method
 * therefore still builds a URL and counts as enabled.
 */
package cn.uc.gamesdk.core.view.widget.config;

import android.net.Uri;

/**
 * 一个第三方登录方式的配置（由ThirdPartyLoginConfig填充）。
 */
public class ThirdPartyInfo {
	private String src = "";
	private String appId = "";
	private String loginUrl = "";
	private String callbackUrl = "";
	private String interceptRegex = "";
	private String scope = "";
	private String interceptKey = "";
	private int disableUrlRegexSwitch = 0;
	private int switchValue = 0;
	private int allowedLogin = 1;
	private String appealRoleUrl = "";
	private String loginNameVerifyTips = "";
	private String passwordVerifyTips = "";
	private int hideInitLoginName = 0;

	/**
	 * @return 第三方标识，如qq、alipay
	 */
	public String getSource() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	/**
	 * @return 登录方式图标（图片名为第三方标识）
	 */
	public String getIconPath() {
		// Example: src "qq" gives "qq.png".
		return src + ".png";
	}

	public String getAppKey() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	/**
	 * @return 登录授权页面地址：有appId时带上appId、回调地址和授权范围
	 */
	public String getUrl() {
		// Without an appId the login URL is returned exactly as configured.
		if (appId.length() == 0) {
			return loginUrl;
		}
		// Parameters are appended with no separator, so loginUrl must already end in "?" or "&".
		// Example: appId "123", callbackUrl "a b" and scope "all" add
		// "client_id=123&redirect_uri=a%20b&scope=all".
		return loginUrl + "client_id=" + Uri.encode(appId) + "&redirect_uri=" + Uri.encode(callbackUrl) + "&scope="
				+ Uri.encode(scope);
	}

	public void setLoginUrl(String loginUrl) {
		this.loginUrl = loginUrl;
	}

	/**
	 * @return 授权成功后跳转到的回调地址
	 */
	public String getCallbackUrl() {
		return callbackUrl;
	}

	public void setCallbackUrl(String callbackUrl) {
		this.callbackUrl = callbackUrl;
	}

	/**
	 * @return 识别授权回调地址的正则表达式
	 */
	public String getInterceptRegex() {
		return interceptRegex;
	}

	public void setInterceptRegex(String interceptRegex) {
		this.interceptRegex = interceptRegex;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	/**
	 * @return 授权结果中凭证的键名
	 */
	public String getTokenKey() {
		return interceptKey;
	}

	public void setInterceptKey(String interceptKey) {
		this.interceptKey = interceptKey;
	}

	/**
	 * @return 1表示按回调地址前缀识别授权回调，0表示按正则表达式识别
	 */
	public int getDisableUrlRegexSwitch() {
		return disableUrlRegexSwitch;
	}

	public void setDisableUrlRegexSwitch(int disableUrlRegexSwitch) {
		this.disableUrlRegexSwitch = disableUrlRegexSwitch;
	}

	public void setSwitch(int switchValue) {
		this.switchValue = switchValue;
	}

	/**
	 * @return 开关为1时不提供这种登录方式
	 */
	public boolean isDisabled() {
		// Only the value 1 disables the method; 0 and any other value keep it offered.
		return switchValue == 1;
	}

	public void setAllowedLogin(int allowedLogin) {
		this.allowedLogin = allowedLogin;
	}

	public void setAppealRoleUrl(String appealRoleUrl) {
		this.appealRoleUrl = appealRoleUrl;
	}

	/**
	 * @return 完善账号信息时用户名输入框的提示
	 */
	public String getLoginNameHint() {
		return loginNameVerifyTips;
	}

	public void setLoginNameVerifyTips(String loginNameVerifyTips) {
		this.loginNameVerifyTips = loginNameVerifyTips;
	}

	/**
	 * @return 完善账号信息时密码输入框的提示
	 */
	public String getPasswordHint() {
		return passwordVerifyTips;
	}

	public void setPasswordVerifyTips(String passwordVerifyTips) {
		this.passwordVerifyTips = passwordVerifyTips;
	}

	/**
	 * @return 1表示完善账号信息时不需要设置用户名，0为普通
	 */
	public int getType() {
		return hideInitLoginName;
	}

	public void setHideInitLoginName(int hideInitLoginName) {
		this.hideInitLoginName = hideInitLoginName;
	}
}
