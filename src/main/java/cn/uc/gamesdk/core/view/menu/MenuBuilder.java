/*
 * Controller for the floating button's pop-up menu. The superclass calls createMenuConfig, which
 * parses floatmenu.json through a parser with no extra settings. The class also gives the names of
 * the left and right background images and refreshes each item's bubble once the menu is built.
 */
package cn.uc.gamesdk.core.view.menu;

import android.app.Activity;
import android.view.View;

import org.json.JSONObject;

import cn.uc.gamesdk.core.config.BasicMenuParser;
import cn.uc.gamesdk.lib.config.menu.model.MenuConfig;

/**
 * 浮标的弹出菜单：菜单项来自conf/floatmenu.json，背景为左右两张点九图。
 */
public class MenuBuilder extends BasicMenuViewCtrl {

	public MenuBuilder(Activity activity, View.OnClickListener clickListener) {
		super(activity, clickListener);
	}

	@Override
	protected MenuConfig createMenuConfig() {
		return new FloatMenuParser().getMenu(context);
	}

	/**
	 * @return 浮标在左侧时菜单背景点九图的文件名前缀
	 */
	public String getLeftBackgroundName() {
		// A fixed path prefix rather than a complete file name.
		return "conf/floater/float_menu_left";
	}

	public String getRightBackgroundName() {
		return "conf/floater/float_menu_right";
	}

	/**
	 * 弹出菜单建好后，刷新各菜单项的气泡
	 */
	public void onMenuCreated() {
		refreshAllBubbles();
	}

	/**
	 * Static, so it holds no reference to the builder. It only supplies the asset path and the
	 * file path.
	 */
	private static class FloatMenuParser extends BasicMenuParser {
		@Override
		protected String getAssetPath() {
			return "ucgamesdk/config/floatmenu.json";
		}

		@Override
		protected String getFilePath() {
			return "conf/floatmenu.json";
		}

		@Override
		protected void applyJson(JSONObject json) {
			// 浮标菜单没有菜单项以外的配置
		}
	}
}
