package cn.uc.gamesdk.lib.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * 跟踪游戏的Activity：存活与前台的数量，以及最上层的Activity。
 */
public class ContextUtils {
	private static Application application = null;
	protected static int createdCount = 0;
	protected static int resumedCount = 0;
	protected static Activity topActivity = null;

	private static final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			createdCount++;
			topActivity = activity;
		}

		@Override
		public void onActivityStarted(Activity activity) {
		}

		@Override
		public void onActivityResumed(Activity activity) {
			resumedCount++;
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
			createdCount = Math.max(0, createdCount - 1);
			if (topActivity == activity) {
				topActivity = null;
			}
		}
	};

	/**
	 * 开始跟踪该应用的Activity，重复调用只注册一次
	 */
	public static synchronized void init(Context context) {
		Application app = (Application) context.getApplicationContext();
		if (application != app) {
			app.registerActivityLifecycleCallbacks(callbacks);
			application = app;
		}
	}
}
