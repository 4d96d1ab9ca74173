/*
 * Finds the UI configuration object for an H5 page URL. getUiConfig normalizes the URL with
 * getMatchUrl and returns the first array entry whose url pattern matches. loadConfigs caches the
 * array in static state together with the resource project URL it was read for, and reloads it
 * when the current project changes. The file is taken from the current project first and from the
 * bundled asset otherwise, and a read or parse failure caches an empty array.
 */
package cn.uc.gamesdk.core.ctrl.config;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;

import cn.uc.gamesdk.core.config.UiRexConfig;
import cn.uc.gamesdk.lib.app.AppContext;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.util.PatternUtils;
import cn.uc.gamesdk.lib.util.StreamUtils;

/**
 * H5页面的界面配置（顶栏、按钮、webview），按页面地址取。配置文件ui_config.json先从当前资源项目中读取，
 * 没有时读取asset ucgamesdk/config/ui_config.json，格式为数组：
 * [{"url":"地址模式（*为通配，对getMatchUrl的结果匹配）","topBar":{...},"topBarBtnBackPage":{...},
 * "topBarBtnBackGame":{...},"webview":{...}}]，取第一个匹配的项。
 */
public class UiConfigStore {
	private static final String TAG = "UiConfigStore";
	private static final String FILE_PATH = "ui_config.json";
	private static final String ASSET_PATH = "ucgamesdk/config/ui_config.json";

	/**
	 * configs and configsProjUrl are written together under the class lock in loadConfigs; as a
	 * pair they record which project the cached array belongs to.
	 */
	private static JSONArray configs = null;
	private static String configsProjUrl = null;

	/**
	 * @return 该页面的界面配置，没有时为null
	 */
	public static JSONObject getUiConfig(String url) {
		String matchUrl = getMatchUrl(url);
		JSONArray list = loadConfigs();
		for (int i = 0; i < list.length(); i++) {
			// Entries that are not objects are skipped; a missing url key gives an empty pattern
			// string.
			JSONObject config = list.optJSONObject(i);
			if (config != null && PatternUtils.matches(matchUrl, config.optString("url"))) {
				return config;
			}
		}
		return null;
	}

	/**
	 * 用于匹配的地址：去掉参数与hash；当前资源项目中的页面取项目内的相对路径（如"user/index.html"）
	 */
	public static String getMatchUrl(String url) {
		if (url == null) {
			return "";
		}
		// end becomes the earlier of '?' and '#': "a/b.html#x?y" is cut at '#' to "a/b.html", and
		// "a/b.html?x#y" is cut at '?'.
		int end = url.length();
		int query = url.indexOf('?');
		int hash = url.indexOf('#');
		if (query >= 0) {
			end = query;
		}
		if (hash >= 0 && hash < end) {
			end = hash;
		}
		url = url.substring(0, end);
		String projUrl = UiRexConfig.getCurrentRexProjUrl();
		if (projUrl != null && projUrl.length() > 0 && url.startsWith(projUrl)) {
			url = url.substring(projUrl.length());
			while (url.startsWith("/")) {
				url = url.substring(1);
			}
		}
		return url;
	}

	private static synchronized JSONArray loadConfigs() {
		String projUrl = UiRexConfig.getCurrentRexProjUrl();
		if (configs != null && projUrl.equals(configsProjUrl)) {
			return configs;
		}
		InputStream in = null;
		try {
			// In the inner try, a project without the file falls back to the asset; an IOException
			// from opening the asset reaches the outer catch.
			try {
				in = UiRexConfig.openFileInCurrentRexProj(FILE_PATH);
			} catch (IOException e) {
				in = AppContext.openAsset(ASSET_PATH);
			}
			configs = new JSONArray(StreamUtils.readAll(in));
		} catch (IOException e) {
			Logger.warn(TAG, "loadConfigs", "没有界面配置");
			configs = new JSONArray();
		} catch (JSONException e) {
			Logger.error(TAG, "loadConfigs", "界面配置格式错误", e);
			configs = new JSONArray();
		} finally {
			StreamUtils.closeQuietly(in);
		}
		// The project URL is recorded even after a failure, so a missing or broken file is not
		// read again until the project URL changes.
		configsProjUrl = projUrl;
		return configs;
	}
}
