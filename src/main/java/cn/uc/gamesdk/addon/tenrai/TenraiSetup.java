/*
 * Captures the device id, model, OS release and game id once, joined by backticks, for TenraiLog
 * to append to each log line it sends.
 */
package cn.uc.gamesdk.addon.tenrai;

import android.os.Build;

import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.util.DeviceInfo;

/**
 * 设备日志插件的初始化：记下随日志上报的设备与游戏信息。
 */
public class TenraiSetup {
	static String deviceInfo = "";

	public static void init() {
		// The game id falls back to 0 while no game parameters are set, giving id`model`release`0.
		deviceInfo = DeviceInfo.getDeviceId(GlobalVars.context) + "`" + Build.MODEL + "`" + Build.VERSION.RELEASE
				+ "`" + (GlobalVars.gameParam == null ? 0 : GlobalVars.gameParam.getGameId());
	}
}
