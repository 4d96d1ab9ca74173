/*
 * A ViewConfig for a whole input row that also holds one nested ViewConfig for each of its four
 * parts, each created as a new default.
 */
package cn.uc.gamesdk.core.view.widget.loginwidget.config;

import cn.uc.gamesdk.core.view.widget.config.ViewConfig;

/**
 * 输入行的配置：左侧标签、输入框、输入框右端的按钮和右侧标签。
 */
public class InputWidgetConfig extends ViewConfig {
	public ViewConfig labelTextViewConfig = new ViewConfig();
	public ViewConfig inputEditTextConfig = new ViewConfig();
	public ViewConfig rightButtonConfig = new ViewConfig();
	public ViewConfig rightLabelTextViewConfig = new ViewConfig();
}
