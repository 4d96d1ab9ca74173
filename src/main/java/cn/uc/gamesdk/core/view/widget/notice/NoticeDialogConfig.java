/*
 * Holds the notice dialog's title and message text, each an empty string by default, plus a button
 * visibility flag that defaults to true.
 */
package cn.uc.gamesdk.core.view.widget.notice;

/**
 * 公告对话框的配置：标题、内容和按钮
 */
public class NoticeDialogConfig {
	public TextConfig titleConfig = new TextConfig();
	public TextConfig contentConfig = new TextConfig();
	public ButtonConfig btnConfig = new ButtonConfig();

	public static class TextConfig {
		public String text = "";
	}

	/** 对话框不带按钮（调用方都设为不可见） */
	public static class ButtonConfig {
		public boolean visibile = true;
	}
}
