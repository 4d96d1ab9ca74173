/*
 * Counts the app's live and resumed Activities and remembers the topmost one, using lifecycle
 * callbacks that init registers once per Application. The two sets make each count change happen
 * once per Activity. track is called on create, start and resume but counts an Activity only the
 * first time, and pause and destroy decrement only for Activities already counted, so the counts
 * cannot drop below zero. Activities that existed before init are picked up at their next start or
 * resume.
 */
package cn.uc.gamesdk.lib.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

/**
 * 跟踪游戏的Activity：存活与前台的数量，以及最上层的Activity。
 */
public class ContextUtils {
	private static Application application = null;
	protected static int createdCount = 0;
	protected static int resumedCount = 0;
	protected static Activity topActivity = null;
	/** 已计为存活的Activity */
	private static final Set<Activity> liveActivities = new HashSet<Activity>();
	/** 已计为前台的Activity */
	private static final Set<Activity> resumedActivities = new HashSet<Activity>();

	private static final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			track(activity);
		}

		@Override
		public void onActivityStarted(Activity activity) {
			track(activity);
		}

		@Override
		public void onActivityResumed(Activity activity) {
			resume(activity);
			track(activity);
			// Resume always makes this Activity the top one, while track sets it only on first
			// sighting. For example, returning from B to A sets top back to A.
			topActivity = activity;
		}

		@Override
		public void onActivityPaused(Activity activity) {
			if (resumedActivities.remove(activity)) {
				resumedCount--;
			}
		}

		@Override
		public void onActivityStopped(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			if (liveActivities.remove(activity)) {
				createdCount--;
			}
			if (topActivity == activity) {
				// Only the top reference is cleared here; it stays null until another Activity
				// resumes or is tracked for the first time.
				topActivity = null;
			}
		}
	};

	/**
	 * 第一次见到的Activity（创建、启动、恢复时，或由游戏交来）计为存活并在最上层，直到销毁
	 */
	private static void track(Activity activity) {
		if (liveActivities.add(activity)) {
			createdCount++;
			topActivity = activity;
		}
	}

	private static void resume(Activity activity) {
		if (resumedActivities.add(activity)) {
			resumedCount++;
		}
	}

	/**
	 * 开始跟踪该应用的Activity，重复调用只注册一次；context是游戏的Activity时，它也计入，已显示在窗口中的计为前台
	 */
	public static synchronized void init(Context context) {
		Application app = (Application) context.getApplicationContext();
		if (application != app) {
			app.registerActivityLifecycleCallbacks(callbacks);
			application = app;
			// 新注册的应用从零计数
			liveActivities.clear();
			resumedActivities.clear();
			createdCount = resumedCount = 0;
			topActivity = null;
		}
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			View decor = activity.getWindow().peekDecorView();
			// An Activity already on screen is counted as resumed, because its onActivityResumed
			// came before the callbacks were registered.
			if (decor != null && decor.isShown()) {
				resume(activity);
			}
			track(activity);
		}
	}
}
