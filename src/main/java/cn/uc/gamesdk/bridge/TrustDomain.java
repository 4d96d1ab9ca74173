/*
 * Decides whether a page URL may call into the native bridge. Empty URLs are rejected and file:
 * URLs follow the caller's flag. Any other URL passes only if it is http or https and its host
 * matches the host of HostConfigs.getUrl("ucid"), a subdomain of that host, or the host of a
 * configured third-party login page.
 */
package cn.uc.gamesdk.bridge;

import android.net.Uri;

import cn.uc.gamesdk.core.view.widget.config.ThirdPartyInfo;
import cn.uc.gamesdk.core.view.widget.config.ThirdPartyLoginConfig;
import cn.uc.gamesdk.lib.net.HostConfigs;
import cn.uc.gamesdk.lib.util.StringUtils;

/**
 * 可信域名：SDK服务器地址的域名（及其子域名）和已配置的第三方登录页面的域名；本地页面（file:）视参数而定。
 */
public class TrustDomain {

	/**
	 * @param url 页面地址
	 * @param allowLocal 本地页面（file:）是否可信
	 */
	public static boolean isUrlFromTrustDomain(String url, boolean allowLocal) {
		if (StringUtils.isEmpty(url)) {
			return false;
		}
		Uri uri = Uri.parse(url);
		if ("file".equals(uri.getScheme())) {
			return allowLocal;
		}
		String host = uri.getHost();
		if (host == null || !("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))) {
			return false;
		}
		String domain = Uri.parse(HostConfigs.getUrl("ucid")).getHost();
		// The leading dot means only true subdomains match: for domain a.b, host x.a.b passes but
		// xa.b does not.
		if (domain != null && (host.equals(domain) || host.endsWith("." + domain))) {
			return true;
		}
		for (ThirdPartyInfo info : ThirdPartyLoginConfig.thirdPartyList.values()) {
			if (host.equals(Uri.parse(info.getUrl()).getHost())) {
				return true;
			}
		}
		return false;
	}
}
