/*
 * Shows stored tips messages after a delay. startTipsShow posts one reusable Runnable on
 * globalAsyncHandler. After firstTipsDispalyDelay seconds it stops any display it started, reads
 * the TYPE_TIPS queue, and passes a non-empty queue to NotificationManager. cancelTipsShow drops
 * the pending post, and release also disables the task and frees the shared tips view; enableTips
 * allows display again.
 */
package cn.uc.gamesdk.core.ctrl;

import cn.uc.gamesdk.core.msg.tips.MsgTipsCtrl;
import cn.uc.gamesdk.core.tips.NotificationManager;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.model.NotificationInfo;

import java.util.Queue;

/**
 * Tips消息显示管理控制，通过定时器方式延迟显示tips类消息
 */
public class TipsMsgDisplayCtrl extends MessageDisplayCtrl {

	private static final String TAG = "TipsMsgDisplayCtrl";
	/**
	 * tips消息的定时显示任务
	 */
	private static Runnable tipsRunnable = null;
	// 是否允许显示tips
	private static boolean isTipsEnabled = true;
	/**
	 * True only between a NotificationManager.start made here and the next stop made here.
	 */
	private static boolean isTipsShowing = false;


	/**
	 * 开启tips消息的定时显示任务
	 */
	public static void startTipsShow(){
		if(tipsRunnable == null){
			tipsRunnable = new Runnable() {
				public void run() {
					if(isTipsEnabled){
						if(isTipsShowing){
							NotificationManager.stop();
							isTipsShowing = false;
						}
						// 获取当前tips数据列表并显示
						Queue<NotificationInfo> msgArray = readNotifications(MsgTipsCtrl.getTipsArray(MsgTipsCtrl.TYPE_TIPS));
						if (!msgArray.isEmpty()){
							isTipsShowing = true;
							NotificationManager.start(msgArray);
						}else{	
							Logger.debug(TAG, "sentTipsShowRequest", "数据库中tips消息为空，不会开启显示任务。");
						}
					}
				}
			};
		}
		// Posts on every call, so two calls before the delay queue the Runnable twice, though
		// removeCallbacks clears both. isTipsEnabled is read when the task runs, so after release
		// nothing shows until enableTips.
		GlobalVars.globalAsyncHandler.postDelayed(tipsRunnable , GlobalVars.firstTipsDispalyDelay*1000);
	}

	/**
	 * 取消tips消息的定时显示任务
	 */
	public static void cancelTipsShow(){
		if(tipsRunnable != null){
			GlobalVars.globalAsyncHandler.removeCallbacks(tipsRunnable);
		}
	}
	
	/**
	 * 释放tips显示任务
	 */
	public static void release(){
		isTipsEnabled = false;// 释放后不再显示
		cancelTipsShow();
		if(isTipsShowing){
			NotificationManager.stop();
			// 放开共用的提示视图，之后的登录提示才能显示
			NotificationManager.setTipsView(null);
		}
		// After this, cancelTipsShow does nothing and the next startTipsShow builds a fresh task.
		tipsRunnable = null;
		isTipsShowing = false;
	}

	public static void enableTips() {
		isTipsEnabled = true;
	}

	public static void showTips() {
		NotificationManager.resumeTips();
	}

	public static void hideTips() {
		NotificationManager.pauseTips();
	}
}
