package cn.uc.gamesdk.lib.util;

import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.log.Logger;

/**
 * 退出登录后清除内存中当前用户的数据。
 */
public class UserDataCleaner {
	private static final String TAG = "UserDataCleaner";

	public static void clear() {
		Logger.info(TAG, "clear", "清除当前用户数据");
		GlobalVars.ucid = 0;
		GlobalVars.ucAccount = "";
		GlobalVars.nickname = "";
		GlobalVars.gameName = "";
		GlobalVars.curLoginVo = null;
		GlobalVars.isRandomPassword = false;
	}
}
