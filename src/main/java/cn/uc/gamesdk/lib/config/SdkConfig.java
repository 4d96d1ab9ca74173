package cn.uc.gamesdk.lib.config;

/**
 * SDK的版本配置。
 */
public class SdkConfig {
	/**
	 * 上报日志时使用的SDK版本
	 */
	public static final String VERSION = "core_3.4.17";
}
