/*
 * Static registry of the listeners the game supplies for SDK results, with one slot per result
 * kind plus a map of listeners keyed by business name. Each setter replaces the previous listener,
 * and a null from a getter means nothing is registered. The map methods and releaseListeners share
 * the class lock, while the single slots are plain static fields. releaseListeners clears the
 * per-business map and the user-centre slot but leaves the other listeners in place.
 */
package cn.uc.gamesdk.core.global;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.lib.pay.PayOrder;

/**
 * 游戏注册的结果监听，由CpCallbackNotifier通知。
 */
public class CallbackRegistry {
	private static UCCallbackListener<String> initListener = null;
	private static UCCallbackListener<String> loginListener = null;
	private static UCCallbackListener<String> logoutListener = null;
	private static UCCallbackListener<String> guestLoginListener = null;
	private static UCCallbackListener<String> bindGuestListener = null;
	private static UCCallbackListener<String> userCenterListener = null;
	private static UCCallbackListener<Boolean> vipListener = null;
	private static UCCallbackListener<JSONObject> vipInfoListener = null;
	private static UCCallbackListener<PayOrder> payListener = null;
	/**
	 * Keyed by business name: putting the same name again replaces its listener, and HashMap
	 * accepts a null key and null values.
	 */
	private static final Map<String, UCCallbackListener<String>> businessListeners = new HashMap<String, UCCallbackListener<String>>();

	/**
	 * Single slot: a second call drops the earlier listener, and passing null clears it; the other
	 * single-slot setters below behave the same way.
	 */
	public static void setInitListener(UCCallbackListener<String> listener) {
		initListener = listener;
	}

	public static UCCallbackListener<String> getInitListener() {
		return initListener;
	}

	public static void setLoginListener(UCCallbackListener<String> listener) {
		loginListener = listener;
	}

	public static UCCallbackListener<String> getLoginListener() {
		return loginListener;
	}

	public static void setLogoutListener(UCCallbackListener<String> listener) {
		logoutListener = listener;
	}

	public static UCCallbackListener<String> getLogoutListener() {
		return logoutListener;
	}

	public static void setGuestLoginListener(UCCallbackListener<String> listener) {
		guestLoginListener = listener;
	}

	public static UCCallbackListener<String> getGuestLoginListener() {
		return guestLoginListener;
	}

	public static void setBindGuestListener(UCCallbackListener<String> listener) {
		bindGuestListener = listener;
	}

	public static UCCallbackListener<String> getBindGuestListener() {
		return bindGuestListener;
	}

	public static void setUserCenterListener(UCCallbackListener<String> listener) {
		userCenterListener = listener;
	}

	public static UCCallbackListener<String> getUserCenterListener() {
		return userCenterListener;
	}

	public static void setVipListener(UCCallbackListener<Boolean> listener) {
		vipListener = listener;
	}

	public static UCCallbackListener<Boolean> getVipListener() {
		return vipListener;
	}

	public static void setVipInfoListener(UCCallbackListener<JSONObject> listener) {
		vipInfoListener = listener;
	}

	public static UCCallbackListener<JSONObject> getVipInfoListener() {
		return vipInfoListener;
	}

	public static void setPayListener(UCCallbackListener<PayOrder> listener) {
		payListener = listener;
	}

	public static UCCallbackListener<PayOrder> getPayListener() {
		return payListener;
	}

	/**
	 * Synchronized with getBusinessListener and releaseListeners, because HashMap is not safe for
	 * concurrent modification.
	 */
	public static synchronized void setBusinessListener(String business, UCCallbackListener<String> listener) {
		businessListeners.put(business, listener);
	}

	/**
	 * Returns null for a business that was never set, or for any business after releaseListeners.
	 */
	public static synchronized UCCallbackListener<String> getBusinessListener(String business) {
		return businessListeners.get(business);
	}

	/**
	 * 释放一次性的监听：各业务界面与个人中心
	 */
	public static synchronized void releaseListeners() {
		businessListeners.clear();
		userCenterListener = null;
	}
}
