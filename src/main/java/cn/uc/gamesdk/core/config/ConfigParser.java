/*
 * Base for config readers: openConfigStream tries the current resource project first, falls back
 * to the bundled asset, and returns null when neither opens. The caller owns the returned stream
 * and must close it, as ConfigLoader does.
 */
package cn.uc.gamesdk.core.config;

import cn.uc.gamesdk.lib.app.AppContext;
import cn.uc.gamesdk.lib.log.Logger;

import java.io.IOException;
import java.io.InputStream;

/**
 * 配置文件解析的基类：配置先从当前资源项目中读取，没有时读取SDK自带的asset。
 */
public abstract class ConfigParser {
	private static final String TAG = "ConfigParser";

	/**
	 * @param filePath 资源项目中的相对路径
	 * @param assetPath SDK自带的asset路径
	 * @return 配置的输入流（调用者关闭），都读取不到时为null
	 */
	protected InputStream openConfigStream(String filePath, String assetPath) {
		try {
			return UiRexConfig.openFileInCurrentRexProj(filePath);
		} catch (IOException e) {
			Logger.info(TAG, "openConfigStream", "资源项目中没有" + filePath + "，使用asset配置");
		}
		try {
			return AppContext.openAsset(assetPath);
		} catch (IOException e) {
			Logger.warn(TAG, "openConfigStream", "asset中没有" + assetPath);
			// Null tells the caller to fall back to defaults; nothing is thrown.
			return null;
		}
	}
}
