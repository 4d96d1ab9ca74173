/*
 * Decides whether a page URL may be shown in landscape by matching its normalized form against
 * wildcard patterns read from an asset. matches first reduces the URL with
 * UiConfigStore.getMatchUrl, then tests each pattern in order. load fills the cached array on
 * first use, and an unreadable or malformed asset becomes an empty array, so no page matches.
 */
package cn.uc.gamesdk.core.ctrl.config;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;

import cn.uc.gamesdk.lib.app.AppContext;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.util.PatternUtils;
import cn.uc.gamesdk.lib.util.StreamUtils;

/**
 * 可随游戏横屏显示的页面：asset ucgamesdk/config/orientation_rules.json中的地址模式数组
 * （*为通配，对UiConfigStore.getMatchUrl的结果匹配），其余页面竖屏显示。
 */
public class OrientationRules {
	private static final String TAG = "OrientationRules";
	private static final String ASSET_PATH = "ucgamesdk/config/orientation_rules.json";

	/**
	 * Null until the first load and never null afterwards, so later calls reuse the array without
	 * reading the asset again.
	 */
	private JSONArray patterns = null;

	/**
	 * @return 该页面可随游戏横屏显示
	 */
	public boolean matches(String url) {
		// A null URL never matches, and the patterns are not consulted.
		if (url == null) {
			return false;
		}
		String matchUrl = UiConfigStore.getMatchUrl(url);
		JSONArray list = load();
		for (int i = 0; i < list.length(); i++) {
			if (PatternUtils.matches(matchUrl, list.optString(i))) {
				return true;
			}
		}
		return false;
	}

	private JSONArray load() {
		if (patterns == null) {
			InputStream in = null;
			try {
				in = AppContext.openAsset(ASSET_PATH);
				patterns = new JSONArray(StreamUtils.readAll(in));
			} catch (IOException e) {
				Logger.warn(TAG, "load", "没有横屏页面的配置");
				// An empty array is cached when the asset is missing, so later calls do not retry
				// the read.
				patterns = new JSONArray();
			} catch (JSONException e) {
				Logger.error(TAG, "load", "横屏页面的配置格式错误", e);
				patterns = new JSONArray();
			} finally {
				StreamUtils.closeQuietly(in);
			}
		}
		return patterns;
	}
}
