/*
 * Holds the timer, task, tick counter and view that the tips managers share as static state, plus
 * their common timer task. Each TipsTickTask run calls the subclass onTick, then the base tick,
 * which on every sixth run hides a showing view when the app is running but not in the foreground.
 */
package cn.uc.gamesdk.core.tips;

import cn.uc.gamesdk.core.view.tips.BaseTipsController;
import cn.uc.gamesdk.lib.app.AppContext;
import cn.uc.gamesdk.lib.log.Logger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 提示计时任务与Tips视图的公共管理类。
 */
public class TipsTaskManager {

	private static final String TAG = "TipsTaskManager";

	/** 每个检查点相隔Tick数 */
	protected static final int TICKS_PER_CHECK = 5;

	/** 计时器计数 */
	protected static int tickCount = 0;

	protected static Timer loopTimer = null;

	protected static TimerTask loopTask = null;

	/** 显示view */
	protected static BaseTipsController tipsView = null;

	public static class TipsTickTask extends TimerTask {

		public void onTick() {

		}

		@Override
		public void run() {
			onTick(); // 子类重写的onTick在这里被执行
			try {
				// An exception from the base tick stops and clears the timer; the task is not
				// retried.
				tick();
			} catch (Exception e) {
				stopTimer();
			}
		}

	}

	/**
	 * 处理计时器。
	 */
	private static void tick() {
		if (tipsView != null) {
			/** 说明到了检测点 */
			if (tickCount == TICKS_PER_CHECK) {

				/** 判断当前是否正在显示 */
				if (tipsView.isShowing()) {
					/** 程序不在前台时隐藏Tips */
					if (!AppContext.isForeground() && AppContext.isAppRunning()) {
						tipsView.hide();
					}
				}
				tickCount = 0;
			} else {
				// tickCount climbs from 0 to 5 and resets at the check, so checks fall six ticks
				// apart.
				tickCount++;
			}
		}
	}

	/**
	 * 设置Tips的View
	 * 
	 * @param view
	 */
	public static void setTipsView(BaseTipsController view) {
		tipsView = view;
	}

	public synchronized static void stop() {
		/** 计时器不一定会马上cancel掉不需要的任务，所以需要添加一次停止View等动画操作 **/
		TipsTaskManager.stopTimer();
		/** 这个方法不放在stopTimer()里面是因为启动时会先停止之前有可能还在播放的view */
		if (tipsView != null) {
			tipsView.stop();
		} else {
			Logger.debug(TAG, "stop", "_ucTip == null");
		}
	}

	/**
	 * 停止计时器。
	 */
	protected synchronized static void stopTimer() {
		Logger.debug(TAG, "stopTimer", "stop timer of detecting foreground or backgroud running");

		if (loopTask != null) {
			loopTask.cancel();
		}

		if (loopTimer != null) {
			loopTimer.cancel();
			// The references are cleared only here, after the timer itself is cancelled, so a
			// later startTimer can schedule again.
			loopTask = null;
			loopTimer = null;
		}
		tickCount = 0;
	}

}
