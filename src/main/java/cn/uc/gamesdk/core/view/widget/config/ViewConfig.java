/*
 * Plain holder for one widget's settings; its public field names are the JSON keys read by
 * BaseConfig.parseJson. resolutionAdapt scales every positive int here as a size, except
 * inputType, iconDirection and progress. Parts default to visible and enabled.
 */
package cn.uc.gamesdk.core.view.widget.config;

/**
 * 界面上一个控件的配置：位置、大小（设计稿像素，由BaseConfig.resolutionAdapt换算）、文字、颜色和图片。
 */
public class ViewConfig {
	public boolean visibile = true;
	public boolean enabled = true;
	public int width = 0;
	public int height = 0;
	public int leftMargin = 0;
	public int topMargin = 0;
	public int rightMargin = 0;
	public int bottomMargin = 0;
	public int leftPadding = 0;
	public int topPadding = 0;
	public String text = "";
	public int textSize = 0;
	public String textColor = "";
	public String textPressColor = "";
	public String hint = "";
	public String hintTextColor = "";
	public int inputType = 0;
	public String bgColor = "";
	public String bgNormalPath = "";
	public String bgFocusPath = "";
	public String src = "";
	public String icon = "";
	/** 图标相对文字的位置：1上，2右，3下，4无，其他为左 */
	public int iconDirection = 0;
	public String business = "";
	public String action = "";
	public String url = "";
	/** 扩展内容区的广告位XML（&lt;adv&gt;） */
	public String source = "";
	/** 进度条的起始进度 */
	public int progress = 0;
}
