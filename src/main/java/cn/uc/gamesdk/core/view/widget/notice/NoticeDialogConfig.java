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

	public static class ButtonConfig {
		public String text = "";
		public boolean visibile = true;
	}
}
