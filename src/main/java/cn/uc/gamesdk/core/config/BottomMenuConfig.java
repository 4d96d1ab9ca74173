package cn.uc.gamesdk.core.config;

import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 游戏中心页面底部菜单的配置（bottom_menu.json，先读资源项目中的，没有时读asset）：菜单项，以及显示底部菜单的页面地址模式
 * "urlPatterns"。
 */
public class BottomMenuConfig extends BasicMenuParser {
	private final List<String> urlPatterns = new ArrayList<String>();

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
		urlPatterns.clear();
		JSONArray patterns = json.optJSONArray("urlPatterns");
		for (int i = 0; patterns != null && i < patterns.length(); i++) {
			urlPatterns.add(patterns.optString(i));
		}
	}

	/**
	 * @return 显示底部菜单的页面地址模式（*为通配）
	 */
	public List<String> getUrlPatterns() {
		return urlPatterns;
	}
}
