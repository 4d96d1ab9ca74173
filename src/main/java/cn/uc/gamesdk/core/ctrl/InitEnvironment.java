/*
 * Makes sure the UI resource root directory exists before resources are checked or updated; if it
 * cannot be created this is only logged, and later steps still run.
 */
package cn.uc.gamesdk.core.ctrl;

import java.io.File;

import cn.uc.gamesdk.core.config.UiRexConfig;
import cn.uc.gamesdk.lib.log.Logger;

/**
 * 初始化的运行环境：资源检查与资源更新之前准备SDK的工作目录。
 */
public class InitEnvironment {
	private static final String TAG = "InitEnvironment";

	public static void setup() {
		File uiRoot = new File(UiRexConfig.getUiRootDir(false));
		// mkdirs runs only when the path is not already a directory.
		if (!uiRoot.isDirectory() && !uiRoot.mkdirs()) {
			Logger.warn(TAG, "setup", "无法创建资源目录：" + uiRoot.getPath());
		}
	}
}
