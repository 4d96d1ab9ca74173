/*
 * Reads the SDK server service list as a JSON array from a config stream opened on a conf path and
 * an SDK path, logging read or parse failures and returning null in that case.
 */
package cn.uc.gamesdk.core.config;

import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;

public class ServiceConfigParser extends ConfigParser {
    public static final String sdkConfigPath = "ucgamesdk/config/sdkServer_service_config.json";
    public static final String confConfigPath = "conf/sdkServer_service_config.json";
    
    private static final String TAG = "SdkServiceServiceConfigParser";
    
    /**
     * Reads anew on every call with no caching; the result is null when reading or parsing fails,
     * so callers must check for null.
     */
    public JSONArray loadServiceConfig() {
        InputStream in = null;
        JSONArray services = null;

        try {
            in = openConfigStream(confConfigPath, sdkConfigPath);
            String jsonStr = StreamUtils.readAll(in);
            services = new JSONArray(jsonStr);
        } catch (IOException e) {
            Logger.report(TAG, "parseConfig", "io", "读取sdkServer_service_config.json文件失败", e, 3,"core_3.4.17");
        } catch (JSONException e) {
            Logger.report(TAG, "parseConfig", "json", "将sdkServer_service_config.json文件内容转化为JSON数组时失败", e, 3,"core_3.4.17");
        } finally {
            // The stream is closed whether parsing succeeded or not; a close failure is only
            // logged and does not change the returned array.
            if (in != null)
                try {
                    in.close();
                } catch (IOException e) {
                    Logger.error(TAG, "parseConfig", "关闭文件输入流时失败");
                }
        }
        return services;
    }
}
