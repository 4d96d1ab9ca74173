/*
 * Keeps one settable debug host and returns it for every service name. Until setDebugHost is given
 * a non-null value, getUrl returns "", and ApiClient's post then answers with a network error.
 */
package cn.uc.gamesdk.lib.net;

/**
 * SDK服务（ucid、account、msg、system、pay……）的服务器地址：调试地址（初始化参数debugConfig.debugHost），
 * 没有设置时为""。
 */
public class HostConfigs {
	private static String debugHost = null;

	public static void setDebugHost(String host) {
		debugHost = host;
	}

	/**
	 * @param name 服务类别或接口名（如"ucid"、"msg.tips.list"）
	 * @return 服务器地址，没有时为""
	 */
	public static String getUrl(String name) {
		return debugHost == null ? "" : debugHost;
	}
}
