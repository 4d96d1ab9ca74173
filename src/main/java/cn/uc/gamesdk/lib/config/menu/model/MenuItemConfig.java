/*
 * Mutable bean for one menu item: icon paths for the normal, selected and selected-background
 * states, a title with its font size and two font colours, left and right margins, the action run
 * on tap and an optional count bubble. The strings start empty, and the action and bubble stay
 * null until set.
 */
package cn.uc.gamesdk.lib.config.menu.model;

/**
 * 菜单项的配置：图标、标题、边距（dp）、字体与颜色、动作、气泡。
 */
public class MenuItemConfig {
	private String defaultIcon = "";
	private String selectedIcon = "";
	private String selectedBackgroundIcon = "";
	private String title = "";
	private int titleFontSize;
	private int defaultFontColor;
	private int selectedFontColor;
	private int marginLeft;
	private int marginRight;
	/**
	 * Written by setEvent and read by getAction; null until setEvent runs.
	 */
	private MenuEvent action;
	/**
	 * Written by setBubble and read by getBubbleStyle; null means no bubble has been configured.
	 */
	private BubbleConfig bubble;

	public String getDefaultIcon() {
		return defaultIcon;
	}

	public void setDefaultIcon(String defaultIcon) {
		this.defaultIcon = defaultIcon;
	}

	public String getSelectedIcon() {
		return selectedIcon;
	}

	public void setSelectedIcon(String selectedIcon) {
		this.selectedIcon = selectedIcon;
	}

	public String getSelectedBackgroundIcon() {
		return selectedBackgroundIcon;
	}

	public void setSelectedBackgroundIcon(String selectedBackgroundIcon) {
		this.selectedBackgroundIcon = selectedBackgroundIcon;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getTitleFontSize() {
		return titleFontSize;
	}

	public void setTitleFontSize(int titleFontSize) {
		this.titleFontSize = titleFontSize;
	}

	public int getDefaultFontColor() {
		return defaultFontColor;
	}

	public void setDefaultFontColor(int defaultFontColor) {
		this.defaultFontColor = defaultFontColor;
	}

	public int getSelectedFontColor() {
		return selectedFontColor;
	}

	public void setSelectedFontColor(int selectedFontColor) {
		this.selectedFontColor = selectedFontColor;
	}

	public int getMarginLeft() {
		return marginLeft;
	}

	public void setMarginLeft(int marginLeft) {
		this.marginLeft = marginLeft;
	}

	public int getMarginRight() {
		return marginRight;
	}

	public void setMarginRight(int marginRight) {
		this.marginRight = marginRight;
	}

	public MenuEvent getAction() {
		return action;
	}

	/**
	 * The setter's name differs from the getter's name, getAction, but both use the action field.
	 */
	public void setEvent(MenuEvent action) {
		this.action = action;
	}

	public BubbleConfig getBubbleStyle() {
		return bubble;
	}

	public void setBubble(BubbleConfig bubble) {
		this.bubble = bubble;
	}
}
