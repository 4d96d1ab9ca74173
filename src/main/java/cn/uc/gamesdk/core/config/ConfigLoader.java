/*
 * Builds the floater configuration from a JSON file opened through the inherited openConfigStream,
 * which prefers the current resource project's copy over the bundled asset. A missing stream, a
 * read error or a parse error leaves the JSON object empty, and that empty object is still handed
 * to FloaterConfig.
 */
package cn.uc.gamesdk.core.config;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;

import cn.uc.gamesdk.lib.config.model.floater.FloaterConfig;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.util.StreamUtils;

/**
 * 读取浮标的配置：当前资源项目的conf/floater.json，没有时取asset中的；都读不到时用默认值。
 */
public class ConfigLoader extends ConfigParser {
	private static final String TAG = "ConfigLoader";

	public FloaterConfig loadConfig(Activity activity) {
		// Starts empty, so every failure path below still reaches the FloaterConfig constructor
		// with a usable object.
		JSONObject json = new JSONObject();
		InputStream in = openConfigStream("conf/floater.json", "ucgamesdk/config/floater.json");
		if (in != null) {
			try {
				json = new JSONObject(StreamUtils.readAll(in));
			} catch (IOException e) {
				Logger.report(TAG, "loadConfig", "io", "floater config read error!", e, 3, "core_3.4.17");
			} catch (JSONException e) {
				Logger.report(TAG, "loadConfig", "json", "floater config JSON parse error!", e, 3, "core_3.4.17");
			} finally {
				// Closed here because openConfigStream leaves closing to its caller; this runs
				// after either caught exception as well.
				StreamUtils.closeQuietly(in);
			}
		}
		return new FloaterConfig(json);
	}
}
