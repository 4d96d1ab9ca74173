/*
 * Keeps the SDK's runtime state in public static fields: context and handlers, game and payment
 * parameters, login and session flags, and message timing settings. Other classes read these
 * fields directly; NotificationDao filters by ucid and Logger stamps ucid on stat lines. restore
 * copies five session values back from a saved Bundle.
 */
package cn.uc.gamesdk.lib.global;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import cn.uc.gamesdk.lib.data.GameRoleParams;

/**
 * SDK运行时的全局状态。
 */
public class GlobalVars {
	/** 游戏的Context */
	public static Context context = null;
	/** 主线程Handler */
	public static Handler globalHandler = null;
	/** 后台线程Handler */
	public static Handler globalAsyncHandler = null;

	public static boolean debugMode = false;
	public static boolean devMode = false;
	/**
	 * Stays null until some code assigns it, so readers must expect null.
	 */
	public static GameParamInfo gameParam = null;
	public static PaymentInfo paymentInfo = null;
	public static GameRoleParams gameRoleParams = null;
	public static String apiParams_RexConfigOption = "";
	/** 渠道号 */
	public static String packChannelId = "";
	/** H5资源标识 */
	public static String resFlag = "";
	/** 不上传耗时统计的业务 */
	public static List<String> unUploadBizs = new ArrayList<String>();

	public static boolean initSucceeded = false;
	public static boolean loginSucceeded = false;
	public static boolean isGuest = false;
	public static String currentSid = "";
	/**
	 * Stays 0 until login or restore sets it; while it is 0, stat lines carry 0 and message
	 * queries match only rows saved with ucid 0.
	 */
	public static int ucid = 0;
	public static String ucAccount = "";
	public static String nickname = "";
	public static String gameName = "";
	public static LoginVo curLoginVo = null;
	public static String defaultUcid = "";
	public static String gameAccountTitle = "";
	public static boolean bindResult = false;
	public static boolean isAlpha = false;
	public static boolean isOpen = true;
	public static boolean isRandomPassword = false;
	public static boolean isUsingLoginWidget = false;
	public static boolean isInLogining = false;
	public static boolean isLoginInteractionMode = false;
	public static boolean isJumpToH5FromWidget = false;
	public static boolean isQqLoginFromPreference = false;
	public static boolean isNeedToCheckLoginStateInvalid = false;
	public static String checkLoginStateInvalidAccount = "";
	public static boolean isPrompting = false;
	public static boolean isSdkShowing = false;
	public static boolean isFromFloatMenu = false;

	/** 拉取消息的间隔（秒） */
	public static int getMsgInterval = 300;
	/** 首次拉取消息的延时（秒） */
	public static int getTipsInfoDelay = 5;
	/** 首条Tips显示的延时（秒） */
	public static int firstTipsDispalyDelay = 10;
	/** 两条Tips之间的间隔（秒） */
	public static int tipsShowInterval = 30;

	/**
	 * 从保存的状态恢复会话信息
	 */
	public static void restore(Bundle state) {
		// Each read passes the current value as its default, so a key absent from the Bundle
		// leaves that field unchanged; a Bundle holding only "ucid"=42 updates ucid and keeps the
		// other four fields.
		initSucceeded = state.getBoolean("initSucceeded", initSucceeded);
		loginSucceeded = state.getBoolean("loginSucceeded", loginSucceeded);
		isGuest = state.getBoolean("isGuest", isGuest);
		// Read from the key "sid"; getString also returns the default when the key maps to null.
		currentSid = state.getString("sid", currentSid);
		ucid = state.getInt("ucid", ucid);
	}
}
