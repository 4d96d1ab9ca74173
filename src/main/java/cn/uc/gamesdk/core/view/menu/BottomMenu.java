package cn.uc.gamesdk.core.view.menu;

import android.content.Context;

import cn.uc.gamesdk.core.config.BottomMenuConfig;
import cn.uc.gamesdk.lib.config.menu.model.MenuConfig;

/**
 * 游戏中心页面（SdkWebView工作类型2）的底部菜单。
 */
public class BottomMenu extends BasicMenuViewCtrl {
	/** 由父类构造时的createMenuConfig设置，故不能有初始值 */
	private BottomMenuConfig config;

	public BottomMenu(Context context, MenuActionHandler handler) {
		super(context, handler);
	}

	@Override
	protected MenuConfig createMenuConfig() {
		config = new BottomMenuConfig();
		return config.getMenu(context);
	}

	public BottomMenuConfig getConfig() {
		return config;
	}
}
