package cn.uc.gamesdk.lib.util;

import cn.uc.gamesdk.lib.db.AccountDbManager;

/**
 * 数据库工具。
 */
public class DbUtils {
	/**
	 * 清除上次运行留在数据库中的会话数据：进程重启后没有当前用户
	 */
	public static void clearDatabase() {
		AccountDbManager.getUserStore().clear();
	}
}
