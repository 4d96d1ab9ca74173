/*
 * Field holder for the SDK account login screen. It matches the phone screen's fields except that
 * it has separate username and password rows instead of a single input row.
 */
package cn.uc.gamesdk.core.view.widget.loginwidget.config;

import cn.uc.gamesdk.core.view.widget.config.BaseConfig;
import cn.uc.gamesdk.core.view.widget.config.ViewConfig;

/**
 * SDK账号登录界面（类型6、100）的配置
 */
public class UCLoginLayoutConfig extends BaseConfig {
	public ViewConfig logoImageViewConfig = new ViewConfig();
	public ViewConfig titleConfig = new ViewConfig();
	public ViewConfig titleHintsConfig = new ViewConfig();
	public InputWidgetConfig usernameInputWidgetConf = new InputWidgetConfig();
	public InputWidgetConfig passwordInputWidgetConf = new InputWidgetConfig();
	public ViewConfig tipsConfig = new ViewConfig();
	public ViewConfig buttonConfig = new ViewConfig();
	public ViewConfig registerConfig = new ViewConfig();
	public ViewConfig noticeConfig = new ViewConfig();
	public ThirdPartyConfig thirdPartyConfig = new ThirdPartyConfig();

	/**
	 * Leaves the BaseConfig fields as BaseConfig's own no-argument constructor sets them.
	 */
	public UCLoginLayoutConfig() {
	}

	public UCLoginLayoutConfig(int width, int height, int bgWidth, int bgHeight, String bgColor, String bgImage) {
		super(width, height, bgWidth, bgHeight, bgColor, bgImage);
	}
}
