/*
 * Holds the look of an unread-count bubble (colours as packed ARGB ints and a font size) plus the
 * service its count belongs to. FloaterConfig fills every style field from JSON, with defaults.
 */
package cn.uc.gamesdk.lib.config.menu.model;

/**
 * 气泡（未读数）的样式，以及其数量所属的服务。
 */
public class BubbleConfig {
	private int backgroundColor;
	private int borderColor;
	private int fontColor;
	/** 字号（sp） */
	private int fontSize;
	/**
	 * This field has a setter but no getter here, and starts as an empty string.
	 */
	private String service = "";

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public int getBorderColor() {
		return borderColor;
	}

	public void setBorderColor(int borderColor) {
		this.borderColor = borderColor;
	}

	public int getFontColor() {
		return fontColor;
	}

	public void setFontColor(int fontColor) {
		this.fontColor = fontColor;
	}

	public int getFontSize() {
		return fontSize;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public void setService(String service) {
		this.service = service;
	}
}
