/*
 * Polls on the main-thread global handler every 100 ms until ContextUtils holds a non-finishing
 * top activity, then hands it to the single waiting callback. Registering a new waiter replaces
 * the old one. GlobalVars.globalHandler must exist first; CoreDispatcher.setContext creates it.
 */
package cn.uc.gamesdk.core.activity;

import android.app.Activity;

import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.global.UniversalCallback;
import cn.uc.gamesdk.lib.util.ContextUtils;

/**
 * 等待游戏的Activity：ContextUtils跟踪到游戏的最上层Activity后，在主线程交给等待者。
 */
public class ActivityWatcher extends ContextUtils {
	/** 检查的间隔（毫秒） */
	private static final int CHECK_INTERVAL = 100;
	private static ActivityWatcher instance = null;
	private UniversalCallback<Activity> waiting = null;

	private final Runnable check = new Runnable() {
		@Override
		public void run() {
			// Reads waiting once, so a stopWaiting between the check and the call cannot lead to a
			// call on null.
			UniversalCallback<Activity> callback = waiting;
			if (callback == null) {
				return;
			}
			if (topActivity != null && !topActivity.isFinishing()) {
				// After a successful callback the check is not posted again, so each
				// waitForActivity gives at most one callback.
				callback.callback(0, topActivity);
			} else {
				GlobalVars.globalHandler.postDelayed(this, CHECK_INTERVAL);
			}
		}
	};

	public static synchronized ActivityWatcher getInstance() {
		if (instance == null) {
			instance = new ActivityWatcher();
		}
		return instance;
	}

	/**
	 * 等到游戏有Activity时，在主线程回调，直到stopWaiting
	 */
	public void waitForActivity(UniversalCallback<Activity> callback) {
		// Removing the check first keeps a single polling chain alive when this is called again.
		GlobalVars.globalHandler.removeCallbacks(check);
		waiting = callback;
		GlobalVars.globalHandler.post(check);
	}

	public void stopWaiting() {
		waiting = null;
		GlobalVars.globalHandler.removeCallbacks(check);
	}
}
