/*
 * Field holder for the phone login screens. It has a logo, a title and a hint, one input row,
 * tips, a button, a register link, a notice, and a row of other login icons.
 */
package cn.uc.gamesdk.core.view.widget.loginwidget.config;

import cn.uc.gamesdk.core.view.widget.config.BaseConfig;
import cn.uc.gamesdk.core.view.widget.config.ViewConfig;

/**
 * 手机号登录界面（类型1、2、3）的配置
 */
public class PhoneLoginLayoutConfig extends BaseConfig {
	public ViewConfig logoImageViewConfig = new ViewConfig();
	public ViewConfig titleConfig = new ViewConfig();
	public ViewConfig titleHintsConfig = new ViewConfig();
	public InputWidgetConfig inputWidgetConfig = new InputWidgetConfig();
	public ViewConfig tipsConfig = new ViewConfig();
	public ViewConfig buttonConfig = new ViewConfig();
	public ViewConfig registerConfig = new ViewConfig();
	public ViewConfig noticeConfig = new ViewConfig();
	public ThirdPartyConfig thirdPartyConfig = new ThirdPartyConfig();

	/**
	 * Leaves the BaseConfig fields as BaseConfig's own no-argument constructor sets them.
	 */
	public PhoneLoginLayoutConfig() {
	}

	public PhoneLoginLayoutConfig(int width, int height, int bgWidth, int bgHeight, String bgColor, String bgImage) {
		super(width, height, bgWidth, bgHeight, bgColor, bgImage);
	}
}
