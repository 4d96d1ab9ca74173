/*
 * Builds the bottom menu from bottom_menu.json through an anonymous BasicMenuParser. The parser
 * supplies the file and asset paths, and while applying the JSON it sets the menu to full width
 * and collects urlPatterns. The superclass constructor calls createMenuConfig, so the pattern list
 * is already filled when construction ends.
 */
package cn.uc.gamesdk.core.view.menu;

import android.content.Context;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import cn.uc.gamesdk.core.config.BasicMenuParser;
import cn.uc.gamesdk.lib.config.menu.model.MenuConfig;

/**
 * 游戏中心页面（SdkWebView工作类型2）的底部菜单：配置bottom_menu.json（先读资源项目中的，没有时读asset）中有菜单项，
 * 以及显示底部菜单的页面地址模式"urlPatterns"。
 */
public class BottomMenu extends BasicMenuViewCtrl {
	/** 由父类构造时的createMenuConfig设置，故不能有初始值 */
	private List<String> urlPatterns;

	public BottomMenu(Context context, MenuActionHandler handler) {
		super(context, handler);
	}

	@Override
	protected MenuConfig createMenuConfig() {
		urlPatterns = new ArrayList<String>();
		return new BasicMenuParser() {
			@Override
			protected String getAssetPath() {
				return "ucgamesdk/config/bottom_menu.json";
			}

			@Override
			protected String getFilePath() {
				return "bottom_menu.json";
			}

			@Override
			protected void applyJson(JSONObject json) {
				// 底部菜单占满页面宽度，菜单项平分
				menu.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
				JSONArray patterns = json.optJSONArray("urlPatterns");
				// A missing urlPatterns array leaves the list empty. optString turns each entry
				// into a string and gives an empty string for null.
				for (int i = 0; patterns != null && i < patterns.length(); i++) {
					urlPatterns.add(patterns.optString(i));
				}
			}
		}.getMenu(context);
	}

	/**
	 * @return 菜单的配置即菜单自身
	 */
	public BottomMenu getConfig() {
		// Returns itself, so callers asking for the config get this controller.
		return this;
	}

	/**
	 * @return 显示底部菜单的页面地址模式（*为通配）
	 */
	public List<String> getUrlPatterns() {
		return urlPatterns;
	}
}
