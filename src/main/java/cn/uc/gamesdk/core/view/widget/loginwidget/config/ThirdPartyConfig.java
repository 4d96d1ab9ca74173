/*
 * Settings for the row of other login methods: a shared icon size and spacing, a caption config,
 * and an ordered list of icons added one at a time.
 */
package cn.uc.gamesdk.core.view.widget.loginwidget.config;

import android.view.View;

import cn.uc.gamesdk.core.view.widget.config.ViewConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * 其他登录方式一行的配置：说明文字和按加入顺序排列的图标。
 */
public class ThirdPartyConfig extends ViewConfig {
	public int iconWidth = 0;
	public int iconHeight = 0;
	public int iconMargin = 0;
	public ViewConfig captionConfig = new ViewConfig();

	/** 一个图标：图片名和点击响应（可为null） */
	public static class Icon {
		public final String icon;
		public final View.OnClickListener listener;

		Icon(String icon, View.OnClickListener listener) {
			this.icon = icon;
			this.listener = listener;
		}
	}

	/**
	 * Kept in insertion order; duplicate icons are not filtered out.
	 */
	private final List<Icon> icons = new ArrayList<Icon>();

	/**
	 * @param listener 点击响应，为null时图标不可点击
	 */
	public void addIcon(String icon, View.OnClickListener listener) {
		icons.add(new Icon(icon, listener));
	}

	public List<Icon> getIcons() {
		// Returns the live list, so changes made through it change this config.
		return icons;
	}
}
