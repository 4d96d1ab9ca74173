/*
 * Default layout, in design pixels, for the QQ login dialog without history: a 460 by 320 panel on
 * a nine-patch background. It holds an HTML title, a greeting tip, a hidden notice and a
 * full-width orange login button.
 */
package cn.uc.gamesdk.core.view.widget.login;

import cn.uc.gamesdk.core.view.widget.config.BaseConfig;
import cn.uc.gamesdk.core.view.widget.config.ViewConfig;

/**
 * 不带历史的QQ登录对话框配置（设计稿像素，用前调用resolutionAdapt）
 */
public class QqLoginConfig extends BaseConfig {
	/** 标题（HTML） */
	public ViewConfig htmlText = new ViewConfig();
	/** 提示文字，%s为玩家名 */
	public ViewConfig tipText = new ViewConfig();
	public ViewConfig notice = new ViewConfig();
	public ViewConfig loginButton = new ViewConfig();

	public QqLoginConfig() {
		// Panel and background are both 460 by 320, with no background colour.
		super(460, 320, 460, 320, "", "bg.9.png");
		htmlText.leftMargin = 24;
		htmlText.topMargin = 24;
		htmlText.text = "QQ登录";
		htmlText.textSize = 24;
		htmlText.textColor = "#ffffff";
		tipText.width = 410;
		tipText.height = 100;
		tipText.topMargin = 90;
		tipText.text = "亲爱的%s，请使用QQ账号授权登录游戏。";
		tipText.textSize = 18;
		tipText.textColor = "#a0a0a0";
		// The notice slot exists but stays hidden in this variant.
		notice.visibile = false;
		loginButton.width = 410;
		loginButton.height = 60;
		// A top of 220 plus a height of 60 ends at 280, which leaves 40 design pixels below the
		// button inside the 320-high panel.
		loginButton.topMargin = 220;
		loginButton.text = "QQ登录";
		loginButton.textSize = 24;
		loginButton.textColor = "#ffffffff";
		loginButton.bgNormalPath = "btn_orange.9.png";
		loginButton.bgFocusPath = "btn_orange_press.9.png";
	}
}
