/*
 * Clears the top activity inherited from ContextUtils when that activity is already finishing, and
 * leaves a live one untouched.
 */
package cn.uc.gamesdk.core.activity;

import cn.uc.gamesdk.lib.util.ContextUtils;

/**
 * 跟踪到的游戏Activity的状态。
 */
public class ActivityState extends ContextUtils {
	/**
	 * 初始化时丢弃正在结束的Activity，使初始化只附着在存活的Activity上
	 */
	public static void reset() {
		if (topActivity != null && topActivity.isFinishing()) {
			topActivity = null;
		}
	}
}
