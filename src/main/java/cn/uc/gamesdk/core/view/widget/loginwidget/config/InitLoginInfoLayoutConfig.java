/*
 * Field holder for the complete-account-info dialog. It has a logo, a title and a hint, three
 * input rows (ucid, login name and password), an alarm line, an indicator, tips and a button.
 */
package cn.uc.gamesdk.core.view.widget.loginwidget.config;

import cn.uc.gamesdk.core.view.widget.config.BaseConfig;
import cn.uc.gamesdk.core.view.widget.config.ViewConfig;

/**
 * 完善账号信息弹窗（类型8）的配置
 */
public class InitLoginInfoLayoutConfig extends BaseConfig {
	public ViewConfig logoImageViewConfig = new ViewConfig();
	public ViewConfig titleConfig = new ViewConfig();
	public ViewConfig titleHintsConfig = new ViewConfig();
	public InputWidgetConfig ucidInputWidgetConfig = new InputWidgetConfig();
	public InputWidgetConfig loginNameInputWidgetConf = new InputWidgetConfig();
	public InputWidgetConfig passwordInputWidgetConf = new InputWidgetConfig();
	public ViewConfig alarmConfig = new ViewConfig();
	public ViewConfig indicatorConfig = new ViewConfig();
	public ViewConfig tipsConfig = new ViewConfig();
	public ViewConfig buttonConfig = new ViewConfig();

	public InitLoginInfoLayoutConfig(int width, int height, int bgWidth, int bgHeight, String bgColor, String bgImage) {
		// Sizes and background go straight to BaseConfig. Every child config starts as a new
		// default object, and each input row carries its own nested parts.
		super(width, height, bgWidth, bgHeight, bgColor, bgImage);
	}
}
