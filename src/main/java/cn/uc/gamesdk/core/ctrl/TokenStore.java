/*
 * Runs a repeating keepalive request to the "ucid.user.keepalive" API on a java.util.Timer,
 * sending only while the app is in the foreground and the screen is unlocked. start and stop share
 * the static timer under the class lock. start always cancels any existing timer first, so at most
 * one heartbeat runs.
 */
package cn.uc.gamesdk.core.ctrl;

import cn.uc.gamesdk.lib.app.AppContext;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.net.ApiClient;
import cn.uc.gamesdk.lib.net.HostConfigs;
import cn.uc.gamesdk.lib.net.HttpResponse;
import cn.uc.gamesdk.lib.net.request.KeepAliveRequest;
import cn.uc.gamesdk.lib.prefs.SdkPrefs;
import cn.uc.gamesdk.lib.global.GlobalVars;

import java.util.Timer;
import java.util.TimerTask;

public class TokenStore {
	private static final String logTag = "HeartBeatCtrl";
	public final static int DEFAULT_INTERVAL = 60;
	private static int interval = DEFAULT_INTERVAL;
	private static Timer timer = null;

	/*
	 * 启动心跳，并发送心跳包
	 */
	public static synchronized void start() {
		// 删除已有的心跳
		stop();

		// 重新创建心跳
		if (interval > 0) {
			Logger.debug(logTag, "heartbeatTask", "触发心跳机制");
			// The interval is read when start runs, so a later setInterval changes the period only
			// after the next start; an interval of zero or less schedules nothing.
			timer = new Timer();
			// The first run is immediate, then one run every interval * 1000 ms; the default of 60
			// gives 60000 ms.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// A NullPointerException anywhere in the task, such as from a null response,
					// cancels the timer through stop.
					try {
						if (AppContext.isForeground() && !AppContext.isScreenLocked()) {
							/*
							 * 向服务器发送心跳包
							 */
							KeepAliveRequest keepAliveRequest = new KeepAliveRequest();
							keepAliveRequest.setSid(GlobalVars.currentSid);
							HttpResponse response = ApiClient.request(HostConfigs.getUrl("ucid"),
									"ucid.user.keepalive", keepAliveRequest,
									"core_3.4.17");
							if (response.isSuccess()) {
								Logger.debug(logTag, "heartbeatTask", "发送心跳包成功");
							} else {
								Logger.warn(logTag, "heartbeatTask", "发送心跳包失败,code="
										+ response.getCode());
							}
						} else {
							Logger.debug(logTag, "heartbeatTask", "后台运行时或锁屏中，不向服务器发送心跳");
						}
					} catch (NullPointerException e) {
						// 出错时停止心跳
						stop();
					}
				}
			}, 0, interval * 1000);
		} else {
			Logger.debug(logTag, "Start", String.format(
					"无效的心跳间隔，不向服务器发送心跳，heartbeatInterval=<%ds>",
					interval));
		}
	}

	/*
	 * 设置心跳发送的间隔时间
	 */
	public static void setInterval(int interval) {
		TokenStore.interval = interval;
		SdkPrefs.setHeartbeatInterval(interval);
	}

	/*
	 * 停止心跳
	 */
	public static synchronized void stop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
			Logger.debug(logTag, "Stop", "心跳停止");
		}
	}
}
