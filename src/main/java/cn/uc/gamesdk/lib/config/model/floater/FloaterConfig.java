/*
 * Reads the floating button's settings from a JSON object once, in the constructor, into final
 * fields. Any key that is absent or can't be read as the expected type falls back to a built-in
 * default, so an empty object still gives a usable configuration. Bubble styling is copied into a
 * BubbleConfig, and the hidden-area block is kept as raw JSON.
 */
package cn.uc.gamesdk.lib.config.model.floater;

import android.graphics.Color;

import org.json.JSONObject;

import cn.uc.gamesdk.lib.config.menu.model.BubbleConfig;

/**
 * 浮标的配置（conf/floater.json）：尺寸（dp）、拖动阈值、默认位置（屏幕百分比）、图标、透明度、气泡与隐藏区域。
 * 没有配置的项取默认值。
 */
public class FloaterConfig {
	private final int width;
	private final int height;
	private final int touchSlop;
	private final double defaultXPercent;
	private final double defaultYPercent;
	private final String icon;
	private final String pressedIcon;
	private final String expandIcon;
	private final float normalAlpha;
	private final BubbleConfig bubbleConfig = new BubbleConfig();
	private final JSONObject hiddenAreaConfig;

	public FloaterConfig(JSONObject json) {
		// For example, {"width":60} gives a width of 60, while height stays 48 and touchSlop stays
		// 5.
		width = json.optInt("width", 48);
		height = json.optInt("height", 48);
		touchSlop = json.optInt("touchSlop", 5);
		defaultXPercent = json.optDouble("defaultXPercent", 100);
		defaultYPercent = json.optDouble("defaultYPercent", 30);
		icon = json.optString("icon", "conf/floater/float_button.png");
		pressedIcon = json.optString("pressedIcon", "conf/floater/float_button_pressed.png");
		expandIcon = json.optString("expandIcon", "conf/floater/float_expand.png");
		// JSON numbers are read as doubles, so the value is narrowed to float.
		normalAlpha = (float) json.optDouble("normalAlpha", 1.0);
		JSONObject bubble = json.optJSONObject("bubble");
		// A missing or non-object bubble entry is replaced by an empty object, so the four lookups
		// below take their defaults instead of failing on null. The bubble's service is not read
		// and stays empty.
		if (bubble == null) {
			bubble = new JSONObject();
		}
		bubbleConfig.setBackgroundColor(bubble.optInt("backgroundColor", Color.RED));
		bubbleConfig.setBorderColor(bubble.optInt("borderColor", Color.RED));
		bubbleConfig.setFontColor(bubble.optInt("fontColor", Color.WHITE));
		bubbleConfig.setFontSize(bubble.optInt("fontSize", 10));
		JSONObject hiddenArea = json.optJSONObject("hiddenArea");
		// Never null: an empty object stands in when hiddenArea is absent, so callers can query it
		// directly.
		hiddenAreaConfig = hiddenArea == null ? new JSONObject() : hiddenArea;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getTouchSlop() {
		return touchSlop;
	}

	public double getDefaultXPercent() {
		return defaultXPercent;
	}

	public double getDefaultYPercent() {
		return defaultYPercent;
	}

	public String getIcon() {
		return icon;
	}

	public String getPressedIcon() {
		return pressedIcon;
	}

	public String getExpandIcon() {
		return expandIcon;
	}

	public float getNormalAlpha() {
		return normalAlpha;
	}

	public BubbleConfig getBubbleConfig() {
		return bubbleConfig;
	}

	/**
	 * @return 隐藏区域的配置：width、height（dp），icon、activeIcon（普通、浮标进入时的图标）
	 */
	public JSONObject getHiddenAreaConfig() {
		return hiddenAreaConfig;
	}
}
