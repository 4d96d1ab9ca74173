/*
 * Badge text view that shows an unread count at the top-right corner of a target view. The
 * constructor styles it from the bubble config and, when the target is a ViewGroup, adds it with
 * FrameLayout params that place it at the top-right. The badge starts hidden, and show, hide and
 * setCount control it from then on.
 */
package cn.uc.gamesdk.core.view.floater;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.uc.gamesdk.lib.config.menu.model.BubbleConfig;
import cn.uc.gamesdk.lib.util.DisplayUtil;

/**
 * 气泡：显示在目标视图右上角的未读数。目标为ViewGroup时气泡加入其中。
 */
@SuppressLint("ViewConstructor")
public class BubbleView extends TextView {

	public BubbleView(Context context, View target, BubbleConfig config) {
		super(context);
		GradientDrawable background = new GradientDrawable();
		background.setCornerRadius(DisplayUtil.dipToPx(8));
		background.setColor(config.getBackgroundColor());
		background.setStroke(DisplayUtil.dipToPx(1), config.getBorderColor());
		setBackgroundDrawable(background);
		setTextColor(config.getFontColor());
		setTextSize(TypedValue.COMPLEX_UNIT_SP, config.getFontSize());
		setGravity(Gravity.CENTER);
		setMinWidth(DisplayUtil.dipToPx(16));
		setPadding(DisplayUtil.dipToPx(3), 0, DisplayUtil.dipToPx(3), 0);
		setVisibility(View.GONE);
		// For any other kind of target, the bubble is not attached to a parent here.
		if (target instanceof ViewGroup) {
			((ViewGroup) target).addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		}
	}

	public void setCount(int count) {
		// Counts above 99 are shown as "99+", so 120 becomes "99+" while 7 stays "7"; zero and
		// negative values are shown as given.
		setText(count > 99 ? "99+" : String.valueOf(count));
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
