/*
 * Handles a menu item click by reading the item config stored as the view's tag. It logs that
 * item's stat, notifies the optional callback, then opens the item's business page. A selection
 * that comes from a message only marks the matching key as selected in the menu view.
 */
package cn.uc.gamesdk.core.view.menu;

import android.view.View;

import cn.uc.gamesdk.core.ctrl.PageRouter;
import cn.uc.gamesdk.lib.config.menu.model.MenuEvent;
import cn.uc.gamesdk.lib.config.menu.model.MenuItemConfig;
import cn.uc.gamesdk.lib.log.Logger;

/**
 * 底部菜单的动作：点击菜单项打开该业务的页面；页面打开时（菜单消息）选中对应的菜单项。
 */
public class MenuActionHandler implements View.OnClickListener, DialogClickListener {
	private static final String TAG = "MenuActionHandler";
	private final MenuCallback callback;

	public MenuActionHandler() {
		this(null);
	}

	public MenuActionHandler(MenuCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onClick(View v) {
		// Each menu item view must carry its MenuItemConfig as its tag; any other tag fails the
		// cast.
		MenuEvent action = ((MenuItemConfig) v.getTag()).getAction();
		Logger.stat(action.getMenuStat(), "", "");
		if (callback != null) {
			callback.onBackToGame();
		}
		// When the callback supplies a business, it is passed so the opened page reports back
		// under that business.
		PageRouter.openBusiness(action.getBusiness(), action.getHash(), action.getParams(),
				callback == null ? null : callback.getBusiness());
	}

	@Override
	public void onItemClick(String data, MenuView view) {
		Logger.debug(TAG, "onItemClick", "business=" + data);
		view.setSelectedKey(data);
	}
}
