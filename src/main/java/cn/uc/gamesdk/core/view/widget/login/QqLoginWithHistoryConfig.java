/*
 * Starts from the no-history QQ layout, adds a history row and a switch-account link, and moves
 * the login button up to make room.
 */
package cn.uc.gamesdk.core.view.widget.login;

import cn.uc.gamesdk.core.view.widget.config.ViewConfig;

/**
 * 带登录历史的QQ登录对话框配置：不带历史的配置加上历史列表和切换账号（设计稿像素，用前调用resolutionAdapt）
 */
public class QqLoginWithHistoryConfig extends QqLoginConfig {
	/** 历史记录列表 */
	public ViewConfig historyView = new ViewConfig();
	/** 切换QQ账号 */
	public ViewConfig switchButton = new ViewConfig();

	public QqLoginWithHistoryConfig() {
		historyView.width = 410;
		historyView.height = 60;
		historyView.topMargin = 80;
		// Moved up from 220 to 170 so the button sits below the history row, which ends at 80 plus
		// 60, or 140.
		loginButton.topMargin = 170;
		loginButton.text = "进入游戏";
		// Only height, right and bottom margins are set for the link, so its width keeps the
		// ViewConfig default.
		switchButton.height = 40;
		switchButton.rightMargin = 12;
		switchButton.bottomMargin = 12;
		switchButton.text = "切换QQ账号";
		switchButton.textSize = 18;
		switchButton.textColor = "#a0a0a0";
		switchButton.textPressColor = "#ffffff";
		switchButton.bgNormalPath = "loginup_bg.9.png";
		switchButton.bgFocusPath = "loginup_bg.9.png";
	}
}
