/*
 * Plain holder for a menu's pixel width and its ordered list of item configurations.
 */
package cn.uc.gamesdk.lib.config.menu.model;

import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 菜单的配置：宽度与菜单项。
 */
public class MenuConfig {
	/** 菜单宽度（像素），WRAP_CONTENT时按菜单项数量计算 */
	private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
	/**
	 * getItems returns this live list, so callers can add items in place; setMenuItems replaces it
	 * with another list.
	 */
	private List<MenuItemConfig> items = new ArrayList<MenuItemConfig>();

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public List<MenuItemConfig> getItems() {
		return items;
	}

	public void setMenuItems(List<MenuItemConfig> items) {
		this.items = items;
	}
}
