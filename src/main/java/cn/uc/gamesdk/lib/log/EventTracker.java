/*
 * Records business events and timed flow steps as STAT lines through Logger, using one static
 * session name and start time shared by all callers. begin sets both; track tags events with the
 * session, and trackStat logs the milliseconds since begin. trackWithListener also sends the event
 * straight to the server with Logger.submitLog at level 2 and reports the outcome to an optional
 * StatListener.
 */
package cn.uc.gamesdk.lib.log;

import cn.uc.gamesdk.lib.log.stat.StatListener;
import cn.uc.gamesdk.lib.net.HttpResponse;
import cn.uc.gamesdk.lib.util.TextEncoder;

/**
 * 业务事件统计：事件与流程步骤写入统计日志，需要时立即上传。
 */
public class EventTracker {
	private static final String TAG = "EventTracker";
	private static String session = "";
	private static long beginTime = System.currentTimeMillis();

	public static void init() {
		session = "";
		beginTime = System.currentTimeMillis();
	}

	/**
	 * 开始一个流程，之后的步骤记录相对于此刻的耗时
	 */
	public static void begin(String name) {
		session = name;
		beginTime = System.currentTimeMillis();
	}

	/**
	 * 记录一个事件
	 */
	public static void track(String event) {
		Logger.stat(event, "event", session);
	}

	/**
	 * 记录流程的一个步骤及其耗时（毫秒）
	 */
	public static void trackStat(String step) {
		// If begin ran at t and trackStat runs 1500 ms later, the value is "1500"; without begin,
		// timing counts from class load or the last init.
		Logger.stat(step, session, String.valueOf(System.currentTimeMillis() - beginTime));
	}

	/**
	 * 记录事件并立即上传
	 * 
	 * @param async 是否在后台线程上传
	 */
	public static void trackImmediately(final String event, boolean async) {
		trackWithListener(event, null, async);
	}

	/**
	 * 记录事件并立即上传，上传的结果通知listener
	 */
	public static void trackWithListener(final String event, final StatListener listener, boolean async) {
		track(event);
		Runnable task = new Runnable() {
			@Override
			public void run() {
				// session is read when the task runs, so on the async path a begin called in
				// between changes the session that is sent.
				String line = System.currentTimeMillis() + "`stat-" + event + "`event`" + session;
				HttpResponse response = Logger.submitLog(TextEncoder.encode(line), 2);
				Logger.debug(TAG, "trackWithListener", event + " code=" + response.getCode());
				if (listener == null) {
					return;
				}
				if (response.isSuccess()) {
					listener.onSuccess();
				} else {
					listener.onFailure();
				}
			}
		};
		if (async) {
			new Thread(task).start();
		} else {
			// The sync path runs the network request on the caller's thread and blocks until it
			// returns.
			task.run();
		}
	}
}
