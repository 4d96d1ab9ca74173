/*
 * Builds one backtick-separated log line from the current time, the type, the device info captured
 * by TenraiSetup, the pack channel id and the resource flag. It submits that line synchronously
 * through Logger.submitLog, and isEnabled gates it on the "tenraiLog" switch.
 */
package cn.uc.gamesdk.addon.tenrai;

import cn.uc.gamesdk.lib.app.SwitchStore;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.log.stat.StatListener;
import cn.uc.gamesdk.lib.net.HttpResponse;
import cn.uc.gamesdk.lib.util.TextEncoder;

/**
 * 设备日志插件：开关"tenraiLog"打开时，上报设备、渠道与资源信息。
 */
public class TenraiLog {
	private static final String TAG = "TenraiLog";

	public static boolean isEnabled() {
		return SwitchStore.isOn("tenraiLog");
	}

	/**
	 * 同步上报一条设备日志
	 * 
	 * @param type 日志类型
	 * @param listener 未使用（调用处传入null）
	 */
	public static void send(int type, StatListener listener) {
		// TenraiSetup.init must run first, or the device segment of the line stays empty.
		String line = System.currentTimeMillis() + "`tenrai-" + type + "`" + TenraiSetup.deviceInfo + "`"
				+ GlobalVars.packChannelId + "`" + GlobalVars.resFlag;
		HttpResponse response = Logger.submitLog(TextEncoder.encode(line), 2);
		Logger.debug(TAG, "send", "type=" + type + " code=" + response.getCode());
	}
}
