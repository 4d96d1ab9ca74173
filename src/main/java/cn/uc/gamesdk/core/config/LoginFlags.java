/*
 * Static helpers for installed H5 resource projects. Project keys combine the saved config option
 * with a resource flag; checkResource decides whether the entry table could be rebuilt and reports
 * that through the callback; resetResources wipes the project and node tables and optionally the
 * unzipped files. rexInitEnabled is shared state that lets checkResource skip the flag validity
 * check.
 */
package cn.uc.gamesdk.core.config;

import cn.uc.gamesdk.lib.db.AccountDbManager;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.global.UniversalCallback;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.prefs.SdkPrefs;

import java.io.File;

/**
 * H5资源的状态：已安装项目的键、初始化时的资源检查、资源重置。
 */
public class LoginFlags {
	private static final String TAG = "LoginFlags";

	/** 初始化时是否检查H5资源（初始化参数debugConfig.rexInitEnable），关闭时直接使用现有资源 */
	public static boolean rexInitEnabled = true;

	/**
	 * @return 当前资源配置选项与资源标记下已安装项目的键
	 */
	public static String getCurrentRexProjKey() {
		return getRexProjKey(GlobalVars.resFlag);
	}

	/**
	 * @return 当前资源配置选项下，该资源标记的项目的键
	 */
	public static String getRexProjKey(String resFlag) {
		// Example: option "a" and flag "b" give the key "a/b", so the same flag under another
		// option maps to a different project key.
		return SdkPrefs.getRexConfigOption() + "/" + resFlag;
	}

	/**
	 * @return 入口表中有该业务的页面
	 */
	public static boolean hasBusiness(String business) {
		return UiRexConfig.getEntryUrl(business) != null;
	}

	/**
	 * 检查H5资源：该资源标记有可用的项目时重建入口表。callback的Boolean为H5入口是否就绪。
	 * 
	 * @param option 资源配置选项（已由UiRexConfig.setRexConfigOption保存）
	 */
	public static void checkResource(String option, String resFlag, UniversalCallback<Boolean> callback) {
		// When rexInitEnabled is false the flag check is skipped, but initUIHtmlEntryConf still
		// runs and its result alone decides ready; when it is enabled and the flag is invalid, the
		// entry table is not rebuilt and ready is false.
		boolean ready = (!rexInitEnabled || UiRexConfig.isResFlagValid(resFlag)) && UiRexConfig.initUIHtmlEntryConf();
		Logger.info(TAG, "checkResource", "option=" + option + ", resFlag=" + resFlag + ", ready=" + ready);
		// The code is 0 in every case; only the Boolean carries readiness.
		callback.callback(0, ready);
	}

	/**
	 * 清除已安装的H5资源项目，之后入口表取asset中的项目
	 * 
	 * @param keepFiles 为false时同时删除解压的文件
	 */
	public static void resetResources(boolean keepFiles) {
		Logger.info(TAG, "resetResources", "keepFiles=" + keepFiles);
		// Both tables are cleared first, so lookups by project key stop finding the project even
		// when keepFiles leaves the directory in place.
		AccountDbManager.getRexProjectDao().deleteAll();
		AccountDbManager.getRexNodeDao().deleteAll();
		if (!keepFiles) {
			deleteFile(new File(UiRexConfig.getUiRootDir(false)));
		}
	}

	/**
	 * Depth-first recursive delete: children go first because File.delete fails on a non-empty
	 * directory. listFiles returns null for a plain file, which ends the recursion. Delete results
	 * are not checked.
	 */
	public static void deleteFile(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		file.delete();
	}

	/**
	 * 登录结束时复位登录标记：从登录控件跳转H5界面的标记
	 */
	public static void reset() {
		GlobalVars.isJumpToH5FromWidget = false;
	}
}
