/*
 * Field holder for the register-style panels. RegisterLayoutController.createBaseConfig fills
 * every field with design-pixel defaults, and RegisterWidgetLayout reads them to place its views.
 */
package cn.uc.gamesdk.core.view.widget.loginwidget.config;

import cn.uc.gamesdk.core.view.widget.config.BaseConfig;
import cn.uc.gamesdk.core.view.widget.config.ViewConfig;

/**
 * 注册界面（类型4）、注册成功界面（类型5）和修改密码界面（类型7）的配置
 */
public class RegisterLayoutConfig extends BaseConfig {
	public ViewConfig logoImageViewConfig = new ViewConfig();
	public ViewConfig titleConfig = new ViewConfig();
	public InputWidgetConfig accountInputWidgetConf = new InputWidgetConfig();
	/**
	 * This row's topMargin is added to the account row's top plus height when it is laid out, so
	 * it works as a gap below the account row.
	 */
	public InputWidgetConfig passwordInputWidgetConf = new InputWidgetConfig();
	public ViewConfig tipsConfig = new ViewConfig();
	public ViewConfig buttonConfig = new ViewConfig();
	/** 切换到登录界面的链接 */
	public ViewConfig switchConfig = new ViewConfig();
	/** 返回的链接 */
	public ViewConfig backConfig = new ViewConfig();
	/** 用户协议的链接 */
	public ViewConfig agreementConfig = new ViewConfig();

	public RegisterLayoutConfig(int width, int height, int bgWidth, int bgHeight, String bgColor, String bgImage) {
		super(width, height, bgWidth, bgHeight, bgColor, bgImage);
	}
}
