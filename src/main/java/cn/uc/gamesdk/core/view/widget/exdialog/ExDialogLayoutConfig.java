/*
 * Settings for the exit dialog: the six public ViewConfig fields, plus the inherited size and
 * background, are the keys the JSON file may set. Each is filled recursively and scaled by
 * resolutionAdapt.
 */
package cn.uc.gamesdk.core.view.widget.exdialog;

import cn.uc.gamesdk.core.view.widget.config.BaseConfig;
import cn.uc.gamesdk.core.view.widget.config.ViewConfig;

/**
 * 退出对话框（ExDialogLayout）的配置，读自当前H5工程的conf/widgetconf/exitDialog.json。
 */
public class ExDialogLayoutConfig extends BaseConfig {
	public ViewConfig logoImageViewConfig = new ViewConfig();
	public ViewConfig closeButtonConfig = new ViewConfig();
	public ViewConfig titleConfig = new ViewConfig();
	public ViewConfig exContentLayoutConfig = new ViewConfig();
	public ViewConfig rightButtonConfig = new ViewConfig();
	public ViewConfig leftButtonConfig = new ViewConfig();
}
