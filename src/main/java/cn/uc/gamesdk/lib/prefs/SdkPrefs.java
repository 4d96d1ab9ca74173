/*
 * Wraps one private SharedPreferences file named "ucgamesdk" with typed getters and setters for
 * initialization and login state. Most accessors go through private helpers that use
 * GlobalVars.context, so that context must be set before any of them is called; only getInt and
 * putInt take a Context argument. Every write uses commit, which saves to disk synchronously on
 * the calling thread before returning.
 */
package cn.uc.gamesdk.lib.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import cn.uc.gamesdk.lib.global.GlobalVars;

/**
 * SDK的首选项存储（SharedPreferences "ucgamesdk"）。
 */
public class SdkPrefs {
	private static final String PREFS_NAME = "ucgamesdk";

	private static SharedPreferences prefs(Context context) {
		// MODE_PRIVATE limits the file to this app.
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private static SharedPreferences prefs() {
		return prefs(GlobalVars.context);
	}

	private static String getString(String key) {
		// A missing string key reads as "", so getString alone cannot tell a key never saved from
		// one saved as an empty string.
		return prefs().getString(key, "");
	}

	private static void putString(String key, String value) {
		prefs().edit().putString(key, value).commit();
	}

	private static boolean getBoolean(String key, boolean def) {
		return prefs().getBoolean(key, def);
	}

	private static void putBoolean(String key, boolean value) {
		prefs().edit().putBoolean(key, value).commit();
	}

	/**
	 * Unlike the other helpers, these two use the Context they are given, so they work with any
	 * Context rather than only GlobalVars.context.
	 */
	public static int getInt(Context context, String key, int def) {
		return prefs(context).getInt(key, def);
	}

	public static void putInt(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).commit();
	}

	private static long getLong(String key, long def) {
		return prefs().getLong(key, def);
	}

	private static void putLong(String key, long value) {
		prefs().edit().putLong(key, value).commit();
	}

	/* ---------- 初始化 ---------- */

	public static String getChannelId() {
		return getString("channelId");
	}

	public static void setChannelId(String channelId) {
		putString("channelId", channelId);
	}

	public static String getResFlag() {
		return getString("resFlag");
	}

	public static void setResFlag(String resFlag) {
		putString("resFlag", resFlag);
	}

	public static String getRexConfigOption() {
		return getString("rexConfigOption");
	}

	public static void setRexConfigOption(String option) {
		putString("rexConfigOption", option);
	}

	/**
	 * contains tells an absent key apart from one stored as "", which getOrientationFlag by itself
	 * cannot do.
	 */
	public static boolean hasOrientationFlag() {
		return prefs().contains("orientationFlag");
	}

	public static String getOrientationFlag() {
		return getString("orientationFlag");
	}

	public static void setOrientationFlag(String flag) {
		putString("orientationFlag", flag);
	}

	public static int getInitStatFlag() {
		return getInt(GlobalVars.context, "initStatFlag", 0);
	}

	public static int getForceResetFlag() {
		return getInt(GlobalVars.context, "forceResetFlag", 0);
	}

	public static long getLastSyncTime() {
		// -1 means no sync time has been saved yet.
		return getLong("lastSyncTime", -1L);
	}

	public static void setLastSyncTime(long time) {
		putLong("lastSyncTime", time);
	}

	/**
	 * @return 上次同步保存的系统配置（JSON），没有时为""
	 */
	public static String getSystemConfig() {
		return getString("systemConfig");
	}

	public static void setSystemConfig(String config) {
		putString("systemConfig", config);
	}

	public static void setHeartbeatInterval(int interval) {
		putInt(GlobalVars.context, "heartbeatInterval", interval);
	}

	public static void setCacheMode(int mode) {
		putInt(GlobalVars.context, "cacheMode", mode);
	}

	public static long getPayStartTime() {
		// -1 means no payment start time has been saved yet.
		return getLong("payStartTime", -1L);
	}

	public static void setPayStartTime(long time) {
		putLong("payStartTime", time);
	}

	/**
	 * @return 保存的话费计费KUL信息（JSON），没有时为""
	 */
	public static String getCmccKulInfo() {
		return getString("cmccKulInfo");
	}

	public static void setCmccKulInfo(String kulInfo) {
		putString("cmccKulInfo", kulInfo);
	}

	public static boolean isHideConfirmDisabled() {
		return getBoolean("hideConfirmDisabled", false);
	}

	/* ---------- 登录 ---------- */

	public static boolean isLoggedOut() {
		return getBoolean("loggedOut", false);
	}

	public static void setLoggedOut(boolean loggedOut) {
		putBoolean("loggedOut", loggedOut);
	}

	public static boolean isAutoLogin() {
		// Defaults to true, so auto-login stays on until setAutoLogin(false) is stored.
		return getBoolean("autoLogin", true);
	}

	public static void setAutoLogin(boolean autoLogin) {
		putBoolean("autoLogin", autoLogin);
	}

	public static boolean isForceShowLogin() {
		return getBoolean("forceShowLogin", false);
	}

	public static void setForceShowLogin(boolean force) {
		putBoolean("forceShowLogin", force);
	}

	public static String getLastAccount() {
		return getString("lastAccount");
	}

	/**
	 * @return 上次登录的账号，上次登录的不是该类型时为""
	 */
	public static String getLastAccount(int accountType) {
		// Returns the stored account only when the last login used the same type. With type 501
		// saved, getLastAccount(501) gives the account and getLastAccount(502) gives "". Before
		// any type is saved the stored type reads as 0.
		return getLastLoginAccountType() == accountType ? getLastAccount() : "";
	}

	public static void setLastAccount(String account) {
		putString("lastAccount", account);
	}

	public static int getLastLoginAccountType() {
		return getInt(GlobalVars.context, "lastAccountType", 0);
	}

	public static void setLastLoginAccountType(int type) {
		putInt(GlobalVars.context, "lastAccountType", type);
	}

	public static boolean isTicketLastLoginType() {
		return getBoolean("ticketLastLoginType", false);
	}

	public static String getDefaultUcid() {
		return getString("defaultUcid");
	}

	public static void setDefaultUcid(String ucid) {
		putString("defaultUcid", ucid);
	}

	public static int getLoginCount() {
		// Reads as 0 until the first count is stored.
		return getInt(GlobalVars.context, "loginCount", 0);
	}

	public static void setLoginCount(int count) {
		putInt(GlobalVars.context, "loginCount", count);
	}

	public static String getQqToken() {
		return getString("qqToken");
	}

	public static String getQqTicket() {
		return getString("qqTicket");
	}

	public static String getQqSiteId() {
		return getString("qqSiteId");
	}

	/**
	 * 保存QQ登录的凭证
	 */
	public static void setQqLogin(String token, String ticket, String siteId) {
		// All three values go into one editor and one commit, so they are saved together rather
		// than one key at a time.
		prefs().edit().putString("qqToken", token).putString("qqTicket", ticket).putString("qqSiteId", siteId)
				.commit();
	}

	public static String getThirdPartyAccountId() {
		return getString("thirdPartyAccountId");
	}

	public static String getThirdPartyToken() {
		return getString("thirdPartyToken");
	}

	public static String getThirdPartyTicket() {
		return getString("thirdPartyTicket");
	}

	public static String getThirdPartyUid() {
		return getString("thirdPartyUid");
	}

	public static String getThirdPartyNickname() {
		return getString("thirdPartyNickname");
	}

	/**
	 * 保存第三方账号登录的凭证
	 */
	public static void setThirdPartyLogin(String accountId, String token, String ticket, String uid, String nickname) {
		// The five third-party values are likewise saved in a single commit.
		prefs().edit().putString("thirdPartyAccountId", accountId).putString("thirdPartyToken", token)
				.putString("thirdPartyTicket", ticket).putString("thirdPartyUid", uid)
				.putString("thirdPartyNickname", nickname).commit();
	}
}
