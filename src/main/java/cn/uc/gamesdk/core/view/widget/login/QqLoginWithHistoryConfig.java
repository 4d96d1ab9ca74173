package cn.uc.gamesdk.core.view.widget.login;

import cn.uc.gamesdk.core.view.widget.config.BaseConfig;
import cn.uc.gamesdk.core.view.widget.config.ViewConfig;

/**
 * 带登录历史的QQ登录对话框配置（设计稿像素，用前调用resolutionAdapt）
 */
public class QqLoginWithHistoryConfig extends BaseConfig {
	/** 标题（HTML） */
	public ViewConfig htmlText = new ViewConfig();
	/** 历史记录列表 */
	public ViewConfig historyView = new ViewConfig();
	public ViewConfig loginButton = new ViewConfig();
	public ViewConfig notice = new ViewConfig();
	/** 切换QQ账号 */
	public ViewConfig switchButton = new ViewConfig();

	public QqLoginWithHistoryConfig() {
		super(460, 320, 460, 320, "", "bg.9.png");
		htmlText.leftMargin = 24;
		htmlText.topMargin = 24;
		htmlText.text = "QQ登录";
		htmlText.textSize = 24;
		htmlText.textColor = "#ffffff";
		historyView.width = 410;
		historyView.height = 60;
		historyView.topMargin = 80;
		loginButton.width = 410;
		loginButton.height = 60;
		loginButton.topMargin = 170;
		loginButton.text = "进入游戏";
		loginButton.textSize = 24;
		loginButton.textColor = "#ffffffff";
		loginButton.bgNormalPath = "btn_orange.9.png";
		loginButton.bgFocusPath = "btn_orange_press.9.png";
		notice.visibile = false;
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
