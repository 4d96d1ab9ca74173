package cn.uc.gamesdk.lib.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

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
			resumedCount++;
			track(activity);
			topActivity = activity;
		}

		@Override
		public void onActivityPaused(Activity activity) {
			resumedCount = Math.max(0, resumedCount - 1);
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

	/**
	 * 开始跟踪该应用的Activity，重复调用只注册一次；context是游戏的Activity时，它也计入
	 */
	public static synchronized void init(Context context) {
		Application app = (Application) context.getApplicationContext();
		if (application != app) {
			app.registerActivityLifecycleCallbacks(callbacks);
			application = app;
		}
		if (context instanceof Activity) {
			track((Activity) context);
		}
	}
}
