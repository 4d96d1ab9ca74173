/*
 * Base for SDK widget controllers. It gives subclasses one helper that reads a file from the
 * current project and parses it as a JSON object.
 */
package cn.uc.gamesdk.core.view.widget.loginctrl;

import org.json.JSONObject;

import cn.uc.gamesdk.core.config.UiRexConfig;
import cn.uc.gamesdk.lib.log.Logger;

/**
 * SDK界面控制器的基类：读取界面的JSON配置（当前H5工程中的 conf/widgetconf/*.json）。
 */
public class WidgetController {
	private static final String TAG = "WidgetController";

	/**
	 * @param path 配置文件在当前工程中的路径
	 * @return 配置，文件不存在或无法解析时为null
	 */
	protected JSONObject loadJson(String path) {
		try {
			// Read errors and parse errors both land in the catch below. The path is logged so the
			// failing file can be told apart.
			return new JSONObject(UiRexConfig.readFileInCurrentRexProj(path));
		} catch (Exception e) {
			Logger.warn(TAG, "loadJson", "读取配置失败:" + path + " " + e.getMessage());
			return null;
		}
	}
}
