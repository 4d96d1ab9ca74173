/*
 * Builds the update dialog's settings for each download state in code, without JSON. Every state
 * factory starts from createDialogConfig, changes the title, button texts and which parts show,
 * then calls resolutionAdapt once. createCacheSuccConfig reuses an already scaled result, so it
 * does not scale again. The btnLeft flag is unused by the base layout and only picks the main
 * button text in the browser, error and later states.
 */
package cn.uc.gamesdk.core.view.widget.config;

import android.view.ViewGroup.LayoutParams;

import cn.uc.gamesdk.core.ctrl.AdvertiseCtrl;

/**
 * 更新游戏对话框的配置：窗口、logo、标题、关闭按钮、进度条、扩展内容区（广告位XML）和两个按钮。
 * <p>
 * 没有JSON配置时用 create* 的默认配置：createDialogConfig 为各状态共用的基础配置（设计稿尺寸，未换算），
 * 其他 create* 为各状态的配置（已换算）。参数 btnLeft 为是否强制更新，按钮文字"A||B"强制时取A。
 */
public class UpdateGameDialogConfig extends BaseConfig {
	/** 窗口背景图片 */
	public String bgNormalPath = "";
	/** 对话框底部留白 */
	public int bottomPadding = 0;
	public ViewConfig logoConfig = new ViewConfig();
	public ViewConfig titleConfig = new ViewConfig();
	public ViewConfig closeBtnConfig = new ViewConfig();
	public ViewConfig progressBarConfig = new ViewConfig();
	public ViewConfig exContentLayoutConfig = new ViewConfig();
	public ViewConfig mainBtnConfig = new ViewConfig();
	public ViewConfig assistBtnConfig = new ViewConfig();

	/**
	 * Sets the size and all four margins in one call; the values are design pixels until
	 * resolutionAdapt runs.
	 */
	private static void place(ViewConfig config, int width, int height, int leftMargin, int topMargin,
			int rightMargin, int bottomMargin) {
		config.width = width;
		config.height = height;
		config.leftMargin = leftMargin;
		config.topMargin = topMargin;
		config.rightMargin = rightMargin;
		config.bottomMargin = bottomMargin;
	}

	/**
	 * @return 各状态共用的基础配置（未换算）
	 */
	public static UpdateGameDialogConfig createDialogConfig(boolean btnLeft) {
		UpdateGameDialogConfig config = new UpdateGameDialogConfig();
		config.width = 600;
		// WRAP_CONTENT is negative, so resolutionAdapt leaves it unchanged and the dialog takes
		// its content height.
		config.height = LayoutParams.WRAP_CONTENT;
		config.bgNormalPath = "update_bg.png";
		config.bottomPadding = 20;

		place(config.logoConfig, 48, 48, 20, 16, 0, 0);
		config.logoConfig.bgNormalPath = "logo.png";

		place(config.titleConfig, 420, 80, 10, 0, 0, 0);
		config.titleConfig.text = "发现新版本";
		config.titleConfig.textSize = 28;
		config.titleConfig.textColor = "#ffffff";

		place(config.closeBtnConfig, 32, 32, 16, 0, 20, 0);
		config.closeBtnConfig.icon = "update_close.png";

		// 560 wide plus 20 on each side fills the 600-pixel dialog width.
		place(config.progressBarConfig, 560, 12, 20, 0, 20, 10);
		// Hidden here; only the system-downloader state turns it on.
		config.progressBarConfig.visibile = false;
		config.progressBarConfig.bgColor = "#40ffffff";
		config.progressBarConfig.textColor = "#ff8800";

		// Width 0 is not scaled and stays 0, and the area stays hidden until a state puts XML in
		// source.
		place(config.exContentLayoutConfig, 0, 160, 20, 10, 20, 10);
		config.exContentLayoutConfig.visibile = false;

		place(config.mainBtnConfig, 0, 64, 20, 10, 20, 0);
		config.mainBtnConfig.text = "立即更新";
		config.mainBtnConfig.textSize = 26;
		config.mainBtnConfig.textColor = "#ffffff";
		config.mainBtnConfig.bgNormalPath = "btn_orange.9.png";
		config.mainBtnConfig.bgFocusPath = "btn_orange_press.9.png";

		place(config.assistBtnConfig, 0, 64, 10, 0, 0, 0);
		config.assistBtnConfig.text = "稍后更新";
		config.assistBtnConfig.textSize = 26;
		config.assistBtnConfig.textColor = "#ffffff";
		config.assistBtnConfig.bgNormalPath = "update_btn_assist.png";
		config.assistBtnConfig.bgFocusPath = "update_btn_assist_press.png";
		return config;
	}

	/**
	 * @param advXml 更新说明（广告位XML）
	 */
	public static UpdateGameDialogConfig createNewVersionConfig(boolean btnLeft, String advXml) {
		// The caller's XML replaces the empty source, so the extra area shows the update notes.
		UpdateGameDialogConfig config = createDialogConfig(btnLeft);
		config.exContentLayoutConfig.visibile = true;
		config.exContentLayoutConfig.source = advXml;
		config.resolutionAdapt();
		return config;
	}

	/**
	 * 系统下载器下载中：进度条和广告位
	 */
	public static UpdateGameDialogConfig createDownloadManagerConfig(boolean btnLeft) {
		UpdateGameDialogConfig config = createDialogConfig(btnLeft);
		// The title is a format pattern: formatting it with 45 gives "正在下载新版本 45%", since %%
		// prints a single percent sign.
		config.titleConfig.text = "正在下载新版本 %d%%";
		config.progressBarConfig.visibile = true;
		config.exContentLayoutConfig.visibile = true;
		// The ad XML is read from AdvertiseCtrl.loadAdConfigData at the moment this config is
		// built.
		config.exContentLayoutConfig.source = AdvertiseCtrl.loadAdConfigData();
		config.mainBtnConfig.text = "立即体验";
		config.resolutionAdapt();
		return config;
	}

	/**
	 * 浏览器下载中
	 */
	public static UpdateGameDialogConfig createBrowserConfig(boolean btnLeft) {
		UpdateGameDialogConfig config = createDialogConfig(btnLeft);
		config.titleConfig.text = "正在用浏览器下载新版本";
		config.exContentLayoutConfig.visibile = true;
		config.exContentLayoutConfig.source = "<adv><text>下载完成后请安装新版本</text></adv>";
		// With btnLeft true the main button reads "退出游戏", otherwise "继续游戏". The assist button is
		// hidden, which leaves a single choice.
		config.mainBtnConfig.text = btnLeft ? "退出游戏" : "继续游戏";
		config.assistBtnConfig.visibile = false;
		config.resolutionAdapt();
		return config;
	}

	/**
	 * 下载出错，扩展内容区显示出错信息
	 */
	public static UpdateGameDialogConfig createExceptionConfig(boolean btnLeft) {
		UpdateGameDialogConfig config = createDialogConfig(btnLeft);
		config.titleConfig.text = "下载失败";
		config.exContentLayoutConfig.visibile = true;
		config.exContentLayoutConfig.source = "<adv><text>下载失败,请检查网络设置</text></adv>";
		// The same btnLeft choice applies here, and the assist button becomes the retry action.
		config.mainBtnConfig.text = btnLeft ? "退出游戏" : "取消更新";
		config.assistBtnConfig.text = "重试";
		config.resolutionAdapt();
		return config;
	}

	public static UpdateGameDialogConfig createDownloadSuccConfig(boolean btnLeft) {
		UpdateGameDialogConfig config = createDialogConfig(btnLeft);
		config.titleConfig.text = "下载完成";
		config.mainBtnConfig.text = "立即安装";
		config.assistBtnConfig.text = "稍后安装";
		config.resolutionAdapt();
		return config;
	}

	/**
	 * 安装包已在缓存中，无需下载
	 */
	public static UpdateGameDialogConfig createCacheSuccConfig(boolean btnLeft) {
		// createDownloadSuccConfig has already scaled the result, so only the title changes here.
		// resolutionAdapt is not called again because a second call would scale every size twice.
		UpdateGameDialogConfig config = createDownloadSuccConfig(btnLeft);
		config.titleConfig.text = "新版本已下载";
		return config;
	}

	/**
	 * 稍后更新：主按钮放弃更新，其他按钮返回上一状态
	 */
	public static UpdateGameDialogConfig createLaterConfig(boolean btnLeft) {
		UpdateGameDialogConfig config = createDialogConfig(btnLeft);
		config.titleConfig.text = "稍后更新";
		config.exContentLayoutConfig.visibile = true;
		config.exContentLayoutConfig.source = "<adv><text>暂不更新吗？</text></adv>";
		config.mainBtnConfig.text = btnLeft ? "退出游戏" : "暂不更新";
		config.assistBtnConfig.text = "返回";
		config.resolutionAdapt();
		return config;
	}
}
