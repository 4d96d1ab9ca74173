/*
 * Remembers, for each screen type, the type that switched to it, so that goBack can reopen the
 * earlier screen through the factory.
 */
package cn.uc.gamesdk.core.view.widget.loginwidget;

import android.app.Activity;

import java.util.HashMap;

/**
 * 记录登录界面之间的切换（如SDK账号登录切到手机登录），返回键回到切换前的界面。
 */
public class LoginWidgetNavigator {
	/** 界面类型 -> 切换到它之前的界面类型 */
	private static final HashMap<Integer, Integer> backTargets = new HashMap<Integer, Integer>();

	public static synchronized void navigate(int fromType, int toType) {
		// A later switch to the same target overwrites the earlier source.
		backTargets.put(toType, fromType);
	}

	public static synchronized boolean hasBackTarget(int type) {
		return backTargets.containsKey(type);
	}

	/**
	 * 回到切换到该界面之前的界面
	 */
	public static void goBack(int type, Activity activity) {
		Integer target;
		synchronized (LoginWidgetNavigator.class) {
			// The entry is removed under the lock, but create runs outside it. A second back press
			// on the same type finds nothing and does nothing.
			target = backTargets.remove(type);
		}
		if (target != null) {
			LoginWidgetFactory.create(target, activity).show();
		}
	}

	static synchronized void clear() {
		backTargets.clear();
	}
}
