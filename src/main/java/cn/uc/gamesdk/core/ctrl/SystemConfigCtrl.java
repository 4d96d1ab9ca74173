/*
 * Fetches system configuration from the server and pushes each known section to its owner:
 * switches, blocked APIs, login face type, ads, third-party login, heartbeat interval, log upload
 * settings, exit dialog content and float menu. The full sync and the float-menu request both go
 * through request, whose callback applies the data; only the full type is saved together with its
 * sync time, and readSystemConfigFromLocal re-applies that saved copy. requesting is set when a
 * request starts and cleared in the callback's finally block.
 */
package cn.uc.gamesdk.core.ctrl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import cn.uc.gamesdk.core.global.SdkSettings;
import cn.uc.gamesdk.core.view.floater.FloatMenu;
import cn.uc.gamesdk.core.view.widget.config.ThirdPartyLoginConfig;
import cn.uc.gamesdk.core.view.widget.exdialog.ExContentLayoutFactory;
import cn.uc.gamesdk.lib.app.SwitchStore;
import cn.uc.gamesdk.lib.consts.UCLoginFaceType;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.net.ApiCallback;
import cn.uc.gamesdk.lib.net.ApiClient;
import cn.uc.gamesdk.lib.net.HttpResponse;
import cn.uc.gamesdk.lib.prefs.SdkPrefs;
import cn.uc.gamesdk.lib.util.StringUtils;

/**
 * 系统配置：从服务器同步（system.config.sync）并保存在本地，应用于功能开关、接口屏蔽、登录界面类型、
 * 心跳间隔、浮标菜单与广告位。
 */
public class SystemConfigCtrl {
	private static final String TAG = "SystemConfigCtrl";
	private static final String SERVICE = "system.config.sync";
	/** 配置类型：全部 */
	private static final int TYPE_ALL = 0;
	/**
	 * A single flag, not a count: it reads false as soon as the callback of any outstanding
	 * request finishes.
	 */
	private static volatile boolean requesting = false;

	/**
	 * 应用上次同步保存在本地的系统配置
	 */
	public static void readSystemConfigFromLocal() {
		String local = SdkPrefs.getSystemConfig();
		// Nothing saved yet, for example before the first full sync, so the current settings stay.
		if (StringUtils.isEmpty(local)) {
			return;
		}
		try {
			// A parse error, in the saved text or in any section during apply, stops applying at
			// that point; sections already applied stay in effect.
			apply(new JSONObject(local));
		} catch (JSONException e) {
			Logger.error(TAG, "readSystemConfigFromLocal", "本地系统配置无法解析", e);
		}
	}

	/**
	 * @return 正在向服务器请求配置
	 */
	public static boolean isRequesting() {
		return requesting;
	}

	/**
	 * 后台同步全部系统配置，保存到本地并应用
	 */
	public static void asyncSystemConfig() {
		request(TYPE_ALL);
	}

	/**
	 * 后台获取浮标菜单的配置并应用
	 * 
	 * @param type 配置类型
	 */
	public static void asyncGetFloatMenuConfig(int type) {
		request(type);
	}

	private static void request(final int type) {
		requesting = true;
		JSONObject params = new JSONObject();
		try {
			params.put("type", type);
			// Only full syncs update this time, so a float-menu request sends the time of the last
			// full sync.
			params.put("lastSyncTime", SdkPrefs.getLastSyncTime());
		} catch (JSONException e) {
			// 不会发生
		}
		ApiClient.request(SERVICE, params, new ApiCallback() {
			@Override
			public void onResponse(HttpResponse response) {
				try {
					if (!response.isSuccess()) {
						Logger.warn(TAG, "request", "同步系统配置失败，code=" + response.getCode() + " type=" + type);
						return;
					}
					JSONObject data = response.getData();
					// Only the full type is saved, so a partial float-menu response never
					// overwrites the stored complete configuration.
					if (type == TYPE_ALL) {
						// Saved before apply, so a section that fails to parse is still stored and
						// fails again on the next local read.
						SdkPrefs.setSystemConfig(data.toString());
						SdkPrefs.setLastSyncTime(System.currentTimeMillis());
					}
					apply(data);
				} catch (JSONException e) {
					Logger.error(TAG, "request", "系统配置无法解析", e);
				} finally {
					// Runs on every path, including the early return on failure and a parse
					// exception.
					requesting = false;
				}
			}
		}, "core_3.4.17");
	}

	private static void apply(JSONObject config) throws JSONException {
		// Each section is optional; a missing key leaves that setting as it was.
		JSONObject switches = config.optJSONObject("switches");
		if (switches != null) {
			for (Iterator<String> it = switches.keys(); it.hasNext();) {
				String name = it.next();
				// getBoolean throws when a value cannot be read as a boolean, which aborts apply
				// for all later sections.
				SwitchStore.set(name, switches.getBoolean(name));
			}
		}
		JSONArray blocked = config.optJSONArray("blockedApis");
		if (blocked != null) {
			Set<String> apis = new HashSet<String>();
			for (int i = 0; i < blocked.length(); i++) {
				apis.add(blocked.getString(i));
			}
			// Replaces the whole blocked set: an empty array unblocks every API, while a missing
			// key keeps the previous set.
			ApiGuard.setBlockedApis(apis);
		}
		if (config.has("loginFaceType")) {
			SdkSettings.loginFaceType = UCLoginFaceType.valueOf(config.getInt("loginFaceType"));
		}
		// Unlike the other sections, this is called even when adv is absent, and then passes null.
		AdvertiseCtrl.saveAdConfig(config.optJSONArray("adv"));
		if (config.has("thirdPartyLogin")) {
			ThirdPartyLoginConfig.loadConfig(config.getJSONArray("thirdPartyLogin"));
		}
		if (config.has("heartbeatInterval")) {
			TokenStore.setInterval(config.getInt("heartbeatInterval"));
		}
		if (config.has("logUploadFlags")) {
			UploadLogCtrl.setUploadFlags(config.getInt("logUploadFlags"));
		}
		if (config.has("logLimit")) {
			UploadLogCtrl.setLogLimit(config.getInt("logLimit"));
		}
		JSONArray exitDialogContent = config.optJSONArray("exitDialogContent");
		if (exitDialogContent != null) {
			ExContentLayoutFactory.configArray = exitDialogContent;
		}
		JSONObject floatMenu = config.optJSONObject("floatMenu");
		if (floatMenu != null) {
			JSONArray items = floatMenu.optJSONArray("items");
			if (items != null) {
				// Menu items are replaced only when the array is present; flags below are set one
				// by one, so flags not listed keep their values.
				FloatMenu.setMenuItemsConfig(items);
			}
			JSONObject flags = floatMenu.optJSONObject("flags");
			if (flags != null) {
				for (Iterator<String> it = flags.keys(); it.hasNext();) {
					String name = it.next();
					FloatMenu.setFlag(name, flags.getBoolean(name));
				}
			}
		}
		Logger.info(TAG, "apply", "系统配置已应用");
	}
}
