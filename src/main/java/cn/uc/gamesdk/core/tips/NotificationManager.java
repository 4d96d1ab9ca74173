/*
 * Shows a queue of notification tips one at a time on a one-second timer, pacing them by the
 * shared nextShowTime. start installs the queue and a fresh notification view in the shared
 * TipsTaskManager slot, then startTimer schedules NotificationTimerTask. Each tick either waits,
 * hides the showing tip and sets when the next is due, or polls the next unexpired tip and shows
 * it. pauseTips and resumeTips only flip tipsEnabled and move the due time, and reset clears the
 * queue and restores the starting flags.
 */
package cn.uc.gamesdk.core.tips;

import cn.uc.gamesdk.core.ctrl.TipsMsgDisplayCtrl;
import cn.uc.gamesdk.core.view.tips.NotificationTipsController;
import cn.uc.gamesdk.lib.app.AppContext;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.log.EventTracker;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.model.NotificationInfo;

import java.util.Queue;
import java.util.Timer;

/**
 * 状态通知管理类。
 */
public class NotificationManager extends TipsTaskManager {

	private static final String TAG = "NotificationManager";

	/**
	 * 计时器间隔时间，1秒。
	 */
	private static final long INTERVAL_MS = 1000;

	/**
	 * 下次提示时间
	 */
	private static long nextShowTime = 0;

	/**
	 * 各种情况下的提示信息队列
	 */
	private static Queue<NotificationInfo> tipsQueue = null;

	/**
	 * 无需按循环间隔直接提示
	 */
	private static boolean immediateShow = true;

	/**
	 * 是否可以显示Tips
	 */
	private static boolean tipsEnabled = true;

	/**
	 * 需要上报显示情况的提示频率值
	 */
	public static final int SINGLE_TIPS_RATE = 1;

	/**
	 * 通知提示的视图
	 */
	private static NotificationTipsController notificationView = null;

	/**
	 * 停止提示并重置各项参数。
	 */
	public static void reset() {
		stop();
		// 清空提示信息队列
		if (tipsQueue != null) {
			tipsQueue.clear();
		}
		nextShowTime = 0;
		tipsEnabled = true;
		immediateShow = true;
	}

	/**
	 * 启动提示任务计时器。
	 * 
	 * @param tips
	 */
	public static void start(Queue<NotificationInfo> tips) {
		// An empty queue is ignored entirely, so the previous queue, view and timer stay as they
		// were.
		if (!tips.isEmpty()) {
			tipsQueue = tips;

			// The view slot is shared with other tips managers, so whatever view is in it is
			// stopped before the notification view replaces it.
			if (tipsView != null) {
				tipsView.stop();
			}
			notificationView = new NotificationTipsController(GlobalVars.context);
			setTipsView(notificationView);
			startTimer();
		}
	}

	/**
	 * 继续显示tips。
	 */
	public static void resumeTips() {
		tipsEnabled = true;
		// Resuming does not show at once: the next tip waits a full interval, e.g.
		// tipsShowInterval 30 puts it 30000 ms from now.
		nextShowTime = System.currentTimeMillis() + GlobalVars.tipsShowInterval * 1000;
	}

	/**
	 * 暂停tips。
	 */
	public static void pauseTips() {
		tipsEnabled = false;
	}

	/**
	 * 启动计时器。
	 */
	private static void startTimer() {

		// A restart always cancels the running timer first, then resets nextShowTime and
		// immediateShow so the first tick can show at once.
		if (loopTimer != null || loopTask != null) {

			Logger.debug(TAG, "startTimer", "aborted: _loopTimer or _loopTask is not null.");

			stopTimer();
		}

		if (loopTimer == null && loopTask == null) {

			Logger.debug(TAG, "startTimer", "start timer of detecting foreground or backgroud running...");

			nextShowTime = 0;
			immediateShow = true;

			loopTimer = new Timer();
			loopTask = new NotificationTimerTask();
			// Delay 0 runs the first tick at once; later ticks follow every INTERVAL_MS, and the
			// shared base check fires on every sixth of them.
			loopTimer.schedule(loopTask, 0, INTERVAL_MS);

		} else {

			// Reached only when stopTimer left loopTask set, which happens if loopTask existed
			// without loopTimer.
			Logger.report(TAG, "startTimer", "INNER", "aborted: _loopTimer or _loopTask can not cancel.", null,
					3, "core_3.4.17");

		}
	}

	/**
	 * 处理计时器。
	 */
	public static class NotificationTimerTask extends TipsTickTask {
		@Override
		public void onTick() {
			if (tipsView == null) {
				Logger.debug(TAG, "showTips", "NotificationTimerTask showTips _ucTip == null ");
				stopTimer();
				return;
			}
			// 已暂停时不显示Tips
			if (!tipsEnabled) {
				Logger.debug(TAG, "showTips", "entered page which can't show tips");
				return;
			}
			long currentTime = System.currentTimeMillis();
			// A negative offset means nextShowTime is still ahead; immediateShow lets the first
			// tick after a start or reset skip this wait.
			long timeOffset = currentTime - nextShowTime;
			/** 没有到显示时间，不显示 */
			if (!immediateShow && timeOffset < 0) {
				return;
			}
			NotificationInfo notificationInfo = null;
			immediateShow = false;
			/** 判断现在是否正处于显示状态 */
			if (tipsView.isShowing()) {
				// A tip still showing when its time is due is hidden here; this tick shows nothing
				// else, and the next tip waits for the interval set by finishCurrentTip.
				tipsView.hide();
				// 将新Tips放入到下一个Tips显示队列的时间
				finishCurrentTip();
				return;
			}
			// In the background or on the login screen nothing is polled, and the next try moves a
			// full tipsShowInterval away.
			if (AppContext.isForeground() && !AppContext.isInLoginScreen()) { /**
													 * 在前台运行并且不在登录画面
													 * ，则显示消息
													 */
				/** 取出未过期的提示消息 */
				do {
					// Expired tips are skipped: polling continues while the current time is at or
					// past a tip's end time, and running out stops the timer and clears the shared
					// view.
					notificationInfo = tipsQueue.poll();
					if (notificationInfo == null) {
						stopTimer();
						TipsTaskManager.tipsView = null;
						break;
					}
				} while (currentTime >= notificationInfo.getEndTime());
				/** 有满足条件的Info */
				if (notificationInfo != null) {
					/** 显示信息到界面。 */
					notificationView.bind(notificationInfo, TipsTaskManager.tipsView);

					/***** 事件跟踪 *****/
					EventTracker.trackImmediately("tips_promo_t{" + notificationInfo.getMsgId() + "}", true);

					// The next due time, when the tip is hidden, is displayTime seconds after now.
					// For example, 5 gives now plus 5000 ms.
					TipsTaskManager.tipsView.showFor(notificationInfo.getDisplayTime());
					/** 记录下次消息的提示时间 */
					nextShowTime = System.currentTimeMillis() + notificationInfo.getDisplayTime() * 1000;

					/** 上报显示提示的信息 */
					if (notificationInfo.getMsgRate() == SINGLE_TIPS_RATE) {
						// A tip whose rate equals SINGLE_TIPS_RATE is shown once: it leaves the store now.
						TipsMsgDisplayCtrl.deleteNotification(notificationInfo.getMsgId());
						Logger.debug(TAG, "showTips", "notificationInfo.getId() is  SINGLE_TIPS_RATE");
					}
					return;
				} else {
					Logger.debug(TAG, "showTips", "queue is empty, timer already cancel ");
				}
			} else {
				/** 转到程序后台 */
				nextShowTime = System.currentTimeMillis() + GlobalVars.tipsShowInterval * 1000;
			}
		}
	}

	private static void finishCurrentTip() {
		// Worked timing: a tip with displayTime 5 shown at t is hidden on the first tick at or
		// after t+5 s, and with tipsShowInterval 30 the next one is due about 30 s after that
		// hide.
		if (tipsQueue.isEmpty()) {
			// 已经提示完所有的消息，可以取消计时器
			stopTimer();
			TipsTaskManager.tipsView = null;
		} else {
			nextShowTime = System.currentTimeMillis() + GlobalVars.tipsShowInterval * 1000;
		}
	}
}
