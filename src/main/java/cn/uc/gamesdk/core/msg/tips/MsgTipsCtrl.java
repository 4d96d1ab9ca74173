/*
 * Serves message-type settings from a JSON asset that is read once and cached in a static field.
 * Each getter reads one part of it: requestMsgTypes, the display map keyed by display type such as
 * tips, and the markup list that links menu businesses to bubble message types. Any failure to
 * open or parse the asset caches an empty object, so the read is not retried and the getters fall
 * back.
 */
package cn.uc.gamesdk.core.msg.tips;

import cn.uc.gamesdk.lib.app.AppContext;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.util.StreamUtils;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 消息类型配置：向服务器请求的消息类型、作为tips显示的消息类型、菜单业务对应的气泡消息类型。
 * 配置读自assets的ucgamesdk/config/msg_tips.json。
 */
public class MsgTipsCtrl {
	private static final String TAG = "MsgTipsCtrl";
	private static final String CONFIG_PATH = "ucgamesdk/config/msg_tips.json";

	/** 以tips方式显示的消息 */
	public static final String TYPE_TIPS = "tips";
	/** 气泡配置中的业务标识 */
	public static final String BUSINESS_KEY = "business";
	/** 气泡配置中该业务的消息类型 */
	public static final String MSG_TYPES_KEY = "msgTypes";

	/**
	 * Guarded by the class lock in getConfig, and never null after the first call.
	 */
	private static JSONObject config = null;

	private static synchronized JSONObject getConfig() {
		if (config == null) {
			InputStream in = null;
			try {
				in = AppContext.openAsset(CONFIG_PATH);
				config = new JSONObject(StreamUtils.readAll(in));
			} catch (Exception e) {
				Logger.error(TAG, "getConfig", "读取消息类型配置失败", e);
				config = new JSONObject();
			} finally {
				StreamUtils.closeQuietly(in);
			}
		}
		return config;
	}

	/**
	 * @return 向服务器请求的消息类型，如[2,3,4]
	 */
	public static JSONArray getRequestMsgTypes() {
		// optJSONArray returns null when the key is absent or not an array, so callers get null on
		// an empty config.
		return getConfig().optJSONArray("requestMsgTypes");
	}

	/**
	 * @return 以该方式显示的消息类型
	 */
	public static JSONArray getTipsArray(String displayType) {
		JSONObject display = getConfig().optJSONObject("display");
		JSONArray types = display == null ? null : display.optJSONArray(displayType);
		// Unlike the other getters, this one never returns null: a missing display map or type
		// gives a new empty array, so getTipsArray(TYPE_TIPS) on an empty config yields [].
		return types == null ? new JSONArray() : types;
	}

	/**
	 * @return 菜单业务与消息类型的对应：[{business, msgTypes:[...]}]
	 */
	public static JSONArray getMarkupData() {
		// Like getRequestMsgTypes, this returns null when markup is absent.
		return getConfig().optJSONArray("markup");
	}
}
