/*
 * Value describing what tapping a menu item opens: a business entry, a page hash and parameters,
 * plus a statistics key that is the only field that can change after construction.
 */
package cn.uc.gamesdk.lib.config.menu.model;

/**
 * 菜单项的动作：打开的业务（H5入口），页面的hash与参数，以及点击统计的key。
 */
public class MenuEvent {
	private String business;
	private String hash;
	private String params;
	private String menuStat;

	/**
	 * Delegates with an empty statistics key, so menuStat is "" rather than null for events built
	 * this way.
	 */
	public MenuEvent(String business, String hash, String params) {
		this(business, hash, params, "");
	}

	public MenuEvent(String business, String hash, String params, String menuStat) {
		this.business = business;
		this.hash = hash;
		this.params = params;
		this.menuStat = menuStat;
	}

	public String getBusiness() {
		return business;
	}

	public String getHash() {
		return hash;
	}

	public String getParams() {
		return params;
	}

	public String getMenuStat() {
		return menuStat;
	}

	public void setMenuStat(String menuStat) {
		this.menuStat = menuStat;
	}

	/**
	 * @return 事件所指的菜单项，即业务的key
	 */
	public String getData() {
		// Returns the same field as getBusiness.
		return business;
	}
}
