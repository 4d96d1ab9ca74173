/*
 * Builds a two-state rounded background from the colours and radius given at construction; each
 * call to build returns a new StateListDrawable with fresh shapes.
 */
package cn.uc.gamesdk.core.view.drawable;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

/**
 * 圆角按钮背景：常态与按下两种底色，1像素边框
 */
public class RoundedDrawableBuilder {
	private final int bgColor;
	private final int bgPressColor;
	private final int borderColor;
	private final int cornerRadius;

	public RoundedDrawableBuilder(int bgColor, int bgPressColor, int borderColor, int cornerRadius) {
		this.bgColor = bgColor;
		this.bgPressColor = bgPressColor;
		this.borderColor = borderColor;
		this.cornerRadius = cornerRadius;
	}

	public Drawable build() {
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] { android.R.attr.state_pressed }, shape(bgPressColor));
		// Order matters: StateListDrawable uses the first entry whose state matches, and the empty
		// set matches every state, so the pressed entry has to come first.
		drawable.addState(new int[] {}, shape(bgColor));
		return drawable;
	}

	private Drawable shape(int color) {
		GradientDrawable shape = new GradientDrawable();
		shape.setColor(color);
		shape.setCornerRadius(cornerRadius);
		// The stroke is 1 pixel wide and is not scaled by density, and the corner radius is also
		// used as given, in pixels.
		shape.setStroke(1, borderColor);
		return shape;
	}
}
