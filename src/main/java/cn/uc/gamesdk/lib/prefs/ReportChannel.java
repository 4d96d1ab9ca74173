/*
 * Passes the channel id to Logger.stat under "channel" and "report".
 */
package cn.uc.gamesdk.lib.prefs;

import cn.uc.gamesdk.lib.log.Logger;

/**
 * 上报游戏使用的渠道号。
 */
public class ReportChannel {
	public static void report(String channelId) {
		Logger.stat("channel", "report", channelId);
	}
}
