/*
 * Reports the init outcome to the game's init listener from CallbackRegistry, logging it first and
 * skipping the call when no listener is registered.
 */
package cn.uc.gamesdk.core.base;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.core.global.CallbackRegistry;
import cn.uc.gamesdk.lib.log.Logger;

/**
 * 通知游戏初始化的结果。
 */
public class CpCallbackNotifier {
	public static void notifyResult(int code, String msg) {
		Logger.info("CpCallbackNotifier", "notifyResult", "init code=" + code + " msg=" + msg);
		UCCallbackListener<String> listener = CallbackRegistry.getInitListener();
		if (listener != null) {
			listener.callback(code, msg);
		}
	}
}
