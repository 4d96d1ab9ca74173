/*
 * Holds pixel sizes for SDK screens and fills them by reflection. parseJson copies JSON values
 * into the public fields whose names equal the keys, descending into nested config objects.
 * resolutionAdapt multiplies every positive size by the display scale. Both walk the same public
 * fields, so a subclass only needs public fields to become configurable. Parse first, then adapt
 * once, because each adapt call scales again.
 */
package cn.uc.gamesdk.core.view.widget.config;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Iterator;

import org.json.JSONObject;

import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.util.DisplayUtil;

/**
 * 界面配置的基类。尺寸按设计稿像素填写，resolutionAdapt按屏幕换算；JSON配置的键为字段名。
 */
public class BaseConfig {
	private static final String TAG = "BaseConfig";

	public int width = 0;
	public int height = 0;
	/** 面板背景 */
	public ViewConfig background = new ViewConfig();

	public BaseConfig() {
	}

	/**
	 * @param width 整体宽度
	 * @param height 整体高度
	 * @param bgWidth 面板宽度
	 * @param bgHeight 面板高度
	 * @param bgColor 面板背景色
	 * @param bgImage 面板背景图片
	 */
	public BaseConfig(int width, int height, int bgWidth, int bgHeight, String bgColor, String bgImage) {
		this.width = width;
		this.height = height;
		this.background.width = bgWidth;
		this.background.height = bgHeight;
		this.background.bgColor = bgColor;
		this.background.bgNormalPath = bgImage;
	}

	/**
	 * 用JSON中的值填充target的同名字段（子配置递归填充）
	 * 
	 * @return target，解析失败时为null
	 */
	public BaseConfig parseJson(JSONObject json, BaseConfig target) {
		try {
			fill(target, json);
			return target;
		} catch (Exception e) {
			Logger.error(TAG, "parseJson", "解析配置失败", e);
			return null;
		}
	}

	/**
	 * getField finds only public fields, declared or inherited; keys with no such field are
	 * skipped. A key whose value has the wrong type throws, and parseJson then returns null, while
	 * fields set from earlier keys keep their new values.
	 */
	private static void fill(Object target, JSONObject json) throws Exception {
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Field field;
			try {
				field = target.getClass().getField(key);
			} catch (NoSuchFieldException e) {
				continue;
			}
			Class<?> type = field.getType();
			if (type == int.class) {
				field.setInt(target, json.getInt(key));
			} else if (type == boolean.class) {
				field.setBoolean(target, json.getBoolean(key));
			} else if (type == String.class) {
				field.set(target, json.getString(key));
			} else if (field.get(target) != null) {
				fill(field.get(target), json.getJSONObject(key));
			}
		}
	}

	/**
	 * 把所有尺寸（宽高、边距、字号...）从设计稿像素换算为屏幕像素，MATCH_PARENT等负值不变
	 */
	public void resolutionAdapt() {
		try {
			adapt(this, DisplayUtil.getScale());
		} catch (IllegalAccessException e) {
			Logger.error(TAG, "resolutionAdapt", "换算尺寸失败", e);
		}
	}

	private static void adapt(Object target, float scale) throws IllegalAccessException {
		for (Field field : target.getClass().getFields()) {
			if (Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			if (field.getType() == int.class) {
				String name = field.getName();
				int value = field.getInt(target);
				// Zero and negative values stay as they are, so WRAP_CONTENT and MATCH_PARENT
				// survive, and the three named fields hold codes rather than sizes. Example: 600
				// at scale 1.5 becomes 900, and 48 at 0.75 becomes 36.
				if (value > 0 && !"inputType".equals(name) && !"iconDirection".equals(name)
						&& !"progress".equals(name)) {
					field.setInt(target, Math.round(value * scale));
				}
			} else if (!field.getType().isPrimitive() && field.getType() != String.class) {
				// A null child fails both instanceof checks and is skipped.
				Object child = field.get(target);
				if (child instanceof ViewConfig || child instanceof BaseConfig) {
					adapt(child, scale);
				}
			}
		}
	}
}
