/*
 * Row with a rounded border and a transparent fill. The border drawable is kept in a field, so
 * setHighlightColor restyles it in place.
 */
package cn.uc.gamesdk.core.view.widget.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;

import cn.uc.gamesdk.lib.util.DisplayUtil;

/**
 * 带边框的行布局，边框颜色可切换（按下时高亮）。
 */
public class HighlightLayout extends LinearLayout {
	private final GradientDrawable border = new GradientDrawable();

	/**
	 * @param colorHex 边框颜色，如 "#ffffff"
	 */
	public HighlightLayout(Context context, String colorHex) {
		super(context);
		border.setColor(Color.TRANSPARENT);
		border.setCornerRadius(DisplayUtil.scale(6));
		setBackgroundDrawable(border);
		setHighlightColor(colorHex);
	}

	public void setHighlightColor(String colorHex) {
		// The stroke is at least 1 pixel wide, even if scaling 2 yields 0.
		border.setStroke(Math.max(1, DisplayUtil.scale(2)), Color.parseColor(colorHex));
		invalidate();
	}
}
