package cn.uc.gamesdk.lib.config.model.floater;

import org.json.JSONObject;

/**
 * 隐藏区域的配置：屏幕底部居中的拖放目标，尺寸（dp）与图标（普通、浮标进入时）。
 */
public class HiddenAreaConfig {
	private final int width;
	private final int height;
	private final String icon;
	private final String activeIcon;

	public HiddenAreaConfig(JSONObject json) {
		width = json.optInt("width", 120);
		height = json.optInt("height", 60);
		icon = json.optString("icon", "conf/floater/float_hidden.png");
		activeIcon = json.optString("activeIcon", "conf/floater/float_hidden_active.png");
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public String getIcon() {
		return icon;
	}

	public String getActiveIcon() {
		return activeIcon;
	}
}
