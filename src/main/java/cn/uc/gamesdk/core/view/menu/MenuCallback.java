/*
 * Base callback for menu actions whose methods do nothing by default, so subclasses override only
 * what they need.
 */
package cn.uc.gamesdk.core.view.menu;

/**
 * 菜单的回调，使用者只需覆盖关心的方法。
 */
public abstract class MenuCallback {
	/**
	 * 点击了返回游戏
	 */
	public void onBackToGame() {
	}

	/**
	 * 菜单项处理完毕，菜单应关闭
	 */
	public void onClose() {
	}

	/**
	 * @return 菜单所在界面的业务，菜单项打开的界面关闭时仍以它回调游戏；为空时用菜单项的业务
	 */
	public String getBusiness() {
		// Null by default, so the menu item's own business is used.
		return null;
	}
}
