/*
 * Routes each SDK outcome to the matching listener in CallbackRegistry through one generic notify
 * helper. The helper logs the code and data, and when the game set no listener it logs a warning
 * instead of calling. The login notification and reset also clear the global logging-in flags, and
 * startBackgroundTasks starts the token and message tasks after login.
 */
package cn.uc.gamesdk.core.callback;

import org.json.JSONObject;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.core.ctrl.MessageCtrl;
import cn.uc.gamesdk.core.ctrl.TokenStore;
import cn.uc.gamesdk.core.global.CallbackRegistry;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.pay.PayOrder;

/**
 * 把登录、退出、业务界面、VIP等结果通知游戏注册的监听（CallbackRegistry）。
 */
public class CpCallbackNotifier {
	private static final String TAG = "CpCallbackNotifier";

	/**
	 * Generic, so each caller's data, such as a PayOrder or a Boolean, must match its listener's
	 * type.
	 */
	private static <T> void notify(String what, UCCallbackListener<T> listener, int code, T data) {
		Logger.info(TAG, what, "code=" + code + " data=" + data);
		if (listener != null) {
			listener.callback(code, data);
		} else {
			Logger.warn(TAG, what, "游戏没有设置监听");
		}
	}

	/**
	 * 通知登录结果
	 */
	public static void notifyLoginResult(int code, String msg) {
		// The in-progress flag is cleared before the game is called, so it already reads false
		// inside the callback.
		GlobalVars.isInLogining = false;
		notify("notifyLoginResult", CallbackRegistry.getLoginListener(), code, msg);
	}

	/**
	 * 登录流程结束，复位登录中的状态
	 */
	public static void reset() {
		GlobalVars.isInLogining = false;
		GlobalVars.isLoginInteractionMode = false;
	}

	/**
	 * 登录成功后启动后台任务：心跳、消息获取
	 */
	public static void startBackgroundTasks() {
		TokenStore.start();
		MessageCtrl.start();
	}

	public static void notifyLogout(int code, String msg) {
		notify("notifyLogout", CallbackRegistry.getLogoutListener(), code, msg);
	}

	/**
	 * 通知游客登录的结果：0成功，-200失败
	 */
	public static void notifyGuestLoginResult(int code, String msg) {
		notify("notifyGuestLoginResult", CallbackRegistry.getGuestLoginListener(), code, msg);
	}

	/**
	 * 通知绑定游客的结果：绑定页退出时，已绑定成功的为0，否则为给出的code
	 */
	public static void notifyBindGuestResult(int code, String msg, boolean bindResult) {
		// bindResult overrides code: true sends 0 whatever code was passed, so (-1, msg, true)
		// reports 0.
		notify("notifyBindGuestResult", CallbackRegistry.getBindGuestListener(), bindResult ? 0 : code, msg);
	}

	public static void notifyBusinessResult(String business, int code, String msg) {
		// The listener is looked up by business name, so each business can have its own.
		notify("notifyBusinessResult", CallbackRegistry.getBusinessListener(business), code, msg);
	}

	public static void notifyUserCenterResult(int code, String msg) {
		notify("notifyUserCenterResult", CallbackRegistry.getUserCenterListener(), code, msg);
	}

	/**
	 * 通知支付结果：0成功，-500支付界面退出，其他为失败
	 */
	public static void notifyPayResult(int code, PayOrder order) {
		notify("notifyPayResult", CallbackRegistry.getPayListener(), code, order);
	}

	public static void notifyIsVip(int code, Boolean isVip) {
		notify("notifyIsVip", CallbackRegistry.getVipListener(), code, isVip);
	}

	public static void notifyVipInfo(int code, JSONObject info) {
		notify("notifyVipInfo", CallbackRegistry.getVipInfoListener(), code, info);
	}

	/**
	 * 通知SDK界面的打开（-700）与关闭（-701）
	 */
	public static void sendEvent(int code, String msg) {
		// Events go to the init listener rather than a separate one, so the game receives -700 and
		// -701 there alongside init results.
		notify("sendEvent", CallbackRegistry.getInitListener(), code, msg);
	}

	/**
	 * 释放一次性的监听
	 */
	public static void releaseListeners() {
		CallbackRegistry.releaseListeners();
	}
}
