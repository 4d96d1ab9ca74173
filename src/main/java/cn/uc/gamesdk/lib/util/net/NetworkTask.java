package cn.uc.gamesdk.lib.util.net;

import android.content.Context;

import cn.uc.gamesdk.lib.global.GlobalVars;

/**
 * 网络任务基类：持有应用Context与任务状态。
 */
public class NetworkTask {
	/**
	 * 应用Context
	 */
	protected Context context;

	/**
	 * 任务状态，-1 表示网络不可用
	 */
	protected int state = 0;

	public NetworkTask() {
		context = GlobalVars.context.getApplicationContext();
	}
}
