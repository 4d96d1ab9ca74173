package cn.uc.gamesdk.lib.net;

import java.util.HashMap;
import java.util.Map;

import cn.uc.gamesdk.lib.util.StringUtils;

/**
 * 各类SDK服务（ucid、account、msg、system、pay……）的服务器地址。
 * 调试地址（初始化参数debugConfig.debugHost）设置后，所有服务都使用它。
 */
public class HostConfigs {
	private static String debugHost = null;
	private static final Map<String, String> urls = new HashMap<String, String>();

	public static void setDebugHost(String host) {
		debugHost = host;
	}

	/**
	 * 设置服务器下发的服务地址
	 */
	public static void setUrl(String name, String url) {
		urls.put(name, url);
	}

	/**
	 * @param name 服务类别或接口名（如"ucid"、"msg.tips.list"）
	 * @return 服务器地址，没有时为""
	 */
	public static String getUrl(String name) {
		if (StringUtils.isNotEmpty(debugHost)) {
			return debugHost;
		}
		String url = urls.get(name);
		if (url == null && name != null && name.indexOf('.') > 0) {
			url = urls.get(name.substring(0, name.indexOf('.')));
		}
		return url == null ? "" : url;
	}
}
