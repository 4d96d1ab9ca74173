package cn.uc.gamesdk.service;

import org.json.JSONObject;

/**
 * 页面的公共状态。
 */
public class CommonService {
	/**
	 * 打开当前H5页面的本地界面的信息（pageTitle：界面名称），没有时为null：此时顶栏的"返回游戏"按钮返回游戏，
	 * 否则按钮为"返回"+界面名称，返回该界面。
	 */
	public static JSONObject currentNativeSourcePageInfo = null;
}
