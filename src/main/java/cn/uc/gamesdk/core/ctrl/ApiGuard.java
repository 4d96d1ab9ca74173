/*
 * Holds the set of API names blocked by system configuration. SystemConfigCtrl replaces the set as
 * a whole and callers ask isAllowed before running an API. Both methods lock the class, so a check
 * never sees a half-replaced set.
 */
package cn.uc.gamesdk.core.ctrl;

import java.util.HashSet;
import java.util.Set;

import cn.uc.gamesdk.lib.log.Logger;

/**
 * 游戏接口的屏蔽状态：系统配置下发被屏蔽的接口，被屏蔽的调用不做处理。
 */
public class ApiGuard {
	private static final String TAG = "ApiGuard";
	private static final Set<String> blockedApis = new HashSet<String>();

	/**
	 * @param apiName 接口名，如"initSDK"、"enterUI"
	 * @param paramName 该接口的关键参数名，仅用于日志
	 * @return 接口未被屏蔽
	 */
	public static synchronized boolean isAllowed(String apiName, String paramName) {
		if (blockedApis.contains(apiName)) {
			Logger.warn(TAG, "isAllowed", "接口被屏蔽：" + apiName + "(" + paramName + ")");
			return false;
		}
		return true;
	}

	/**
	 * 设置被屏蔽的接口，替换之前的设置
	 */
	public static synchronized void setBlockedApis(Set<String> apis) {
		// Clear then add: an empty set unblocks every API.
		blockedApis.clear();
		blockedApis.addAll(apis);
	}
}
