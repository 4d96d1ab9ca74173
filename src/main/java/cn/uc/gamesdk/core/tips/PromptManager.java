/*
 * Shows a loading or welcome text prompt in the shared tips view and keeps it visible while the
 * app is in the foreground. startLoadingPrompt and startWelcomePrompt build a TipsController,
 * store it as tipsView, set GlobalVars.isPrompting and start a 200 ms timer; each takes effect
 * only while no tips view is set. stopTipsShow undoes this, and changeToWelcomePrompt switches the
 * text of the prompt already set.
 */
package cn.uc.gamesdk.core.tips;

import cn.uc.gamesdk.core.view.tips.TipsController;
import cn.uc.gamesdk.lib.app.AppContext;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.log.Logger;

import java.util.Timer;

/**
 * 文字提示管理类。
 */
public class PromptManager extends TipsTaskManager {

	private static final String TAG = "PromptManager";

	/**
	 * 计时器间隔时间，200毫秒。
	 */
	private static final long INTERVAL_MS = 200;

	/** 显示view */
	private static TipsController promptView = null;

	/**
	 * 停止文字提示。
	 */
	public synchronized static void stopTipsShow() {
		if (tipsView != null) {
			stop();
			// Clearing the slot is what lets a later start call build a new prompt.
			setTipsView(null);
			GlobalVars.isPrompting = false;
		} else {
			Logger.debug("PromptManager", "stopTipsShow", "_ucTip 为 null，需检查是否方法调用错误");
		}
	}

	/**
	 * 开始文字提示。
	 * 
	 * @param promptInfo
	 *            提示文字
	 */
	public synchronized static void startLoadingPrompt(String promptInfo) {
		// A non-null tipsView, including one set by NotificationManager, makes this call only log;
		// stopTipsShow has to run first.
		if (tipsView == null) {
			promptView = new TipsController(GlobalVars.context);
			promptView.startLoading(promptInfo);
			setTipsView(promptView);
			GlobalVars.isPrompting = true;
			startTimer();
		} else {
			Logger.debug("PromptManager", "startLoadingPrompt", "_ucTip 不为 null，需检查是否方法调用错误");
		}
	}

	/**
	 * 启动计时器。
	 */
	private static void startTimer() {

		// If a timer already exists, such as the notification timer, it is kept and no
		// PromptTimerTask is scheduled.
		if (loopTimer == null && loopTask == null) {

			Logger.debug("PromptManager", "startTimer", "start timer of detecting foreground or backgroud running...");

			loopTimer = new Timer();
			loopTask = new PromptTimerTask();
			loopTimer.schedule(loopTask, 0, INTERVAL_MS);

		} else {
			Logger.debug("PromptManager", "startTimer", "aborted: _loopTimer or _loopTask is not null.");
		}
	}

	/**
	 * 处理计时器。
	 */
	public static class PromptTimerTask extends TipsTickTask {

		@Override
		public void onTick() {
			// onTick runs before the base tick, so it sees tickCount at 5 on the same run where
			// the base check resets it; at 200 ms per tick that is about every 1.2 s.
			if (tickCount == TICKS_PER_CHECK) {

				// 状态检查
				// 程序在前台且提示未显示时显示提示
				if (tipsView != null && !tipsView.isShowing() && AppContext.isForeground()) {
					tipsView.show();
				}
			}
		}
	}

	/**
	 * 开始欢迎文字提示。
	 * 
	 * @param promptInfo
	 *            提示文字
	 */
	public synchronized static void startWelcomePrompt(String promptInfo) {
		if (tipsView == null) {
			promptView = new TipsController(GlobalVars.context);
			promptView.startWelcome(promptInfo);
			setTipsView(promptView);
			GlobalVars.isPrompting = true;
			startTimer();
		} else {
			Logger.debug("PromptManager", "startWelcomePrompt", "_ucTip 不为 null，需检查是否方法调用错误");
		}
	}

	/**
	 * 改变提示文字。
	 * 
	 * @param promptInfo
	 *            提示文字
	 */
	public synchronized static void changeToWelcomePrompt(String promptInfo) {
		// Only the prompt's own view changes; a tips view another manager set is left alone.
		if (tipsView != null && tipsView == promptView) {
			promptView.changeToWelcome(promptInfo);
			// 事件跟踪
			Logger.stat("tips_welcome_t", "", "");
		} else {
			Logger.debug("PromptManager", "changeToWelcomePrompt", "_ucTip 为 null，需检查是否方法调用错误");
		}
	}
}
