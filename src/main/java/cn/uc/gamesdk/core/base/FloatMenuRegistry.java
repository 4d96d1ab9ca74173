/*
 * Keeps one floating menu per game activity in a static map and shows it on request unless the
 * player disabled it for this run; destroyAll tears every menu down and empties the map.
 */
package cn.uc.gamesdk.core.base;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

import cn.uc.gamesdk.core.view.floater.FloatMenu;

/**
 * 游戏各Activity上的浮标，以及浮标是否被玩家关闭到下次启动游戏。
 */
public class FloatMenuRegistry {
	/** 玩家选择了隐藏菜单：本次运行不再显示浮标 */
	public static boolean floaterDisabled = false;
	/**
	 * Entries are removed only in destroyAll.
	 */
	public static final Map<Activity, FloatMenu> floatMenus = new HashMap<Activity, FloatMenu>();

	/**
	 * 在游戏的Activity上显示浮标，该Activity还没有浮标时创建；玩家关闭了浮标时不显示
	 */
	public static synchronized void show(Activity activity) {
		if (floaterDisabled) {
			return;
		}
		FloatMenu floatMenu = floatMenus.get(activity);
		if (floatMenu == null) {
			floatMenu = new FloatMenu();
			floatMenu.attach(activity);
			floatMenus.put(activity, floatMenu);
		}
		// Shown on every call, including for a menu that already existed.
		floatMenu.setFloaterVisible(-1, -1, true);
	}

	/**
	 * 退出SDK时移除所有浮标
	 */
	public static synchronized void destroyAll() {
		for (FloatMenu floatMenu : floatMenus.values()) {
			floatMenu.destroy();
		}
		floatMenus.clear();
	}
}
