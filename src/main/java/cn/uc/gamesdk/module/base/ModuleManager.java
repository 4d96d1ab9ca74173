package cn.uc.gamesdk.module.base;

import cn.uc.gamesdk.core.callback.CpCallbackNotifier;
import cn.uc.gamesdk.lib.log.Logger;

/**
 * SDK各模块的释放：退出SDK时写出日志、释放游戏的监听。
 */
public class ModuleManager {
	private static final String TAG = "ModuleManager";

	public static void release() {
		Logger.debug(TAG, "release", "释放模块");
		CpCallbackNotifier.releaseListeners();
		Logger.release();
	}
}
