/*
 * A FrameLayout button whose background switches between a pressed icon and a normal icon from the
 * floater config, with an optional bubble view that shows a count. setBadgeCount stores the count
 * and passes it to the bubble if one is attached. showBubble checks that stored count, so the
 * count should be set before showing.
 */
package cn.uc.gamesdk.core.view.floater;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.StateListDrawable;

import android.widget.FrameLayout;

import cn.uc.gamesdk.core.view.DrawableUtil;
import cn.uc.gamesdk.lib.config.model.floater.FloaterConfig;

/**
 * 浮标按钮：按下与普通两种图标，右上角的气泡显示未读数。
 */
@SuppressLint("ViewConstructor")
public class FloatingButton extends FrameLayout {
	private BubbleView bubbleView = null;
	private int badgeCount = 0;

	public FloatingButton(Activity activity, FloaterConfig config) {
		super(activity);
		StateListDrawable background = new StateListDrawable();
		background.addState(new int[] { android.R.attr.state_pressed },
				DrawableUtil.loadBitmapDrawable(config.getPressedIcon()));
		// The empty state set matches every state, so it must come after the pressed state,
		// because StateListDrawable uses the first entry that matches.
		background.addState(new int[0], DrawableUtil.loadBitmapDrawable(config.getIcon()));
		setBackgroundDrawable(background);
		// 可点击，才能收到按下之后的移动与抬起
		setClickable(true);
		setButtonAlpha(config.getNormalAlpha());
	}

	public void setBubbleView(BubbleView bubbleView) {
		this.bubbleView = bubbleView;
	}

	public void setBadgeCount(int count) {
		badgeCount = count;
		// The count is stored even with no bubble attached, so showBubble can still check it. A
		// bubble attached later receives it only on the next call here.
		if (bubbleView != null) {
			bubbleView.setCount(count);
		}
	}

	/**
	 * 有未读数时显示气泡
	 */
	public void showBubble() {
		// A count of zero or less keeps the bubble hidden.
		if (bubbleView != null && badgeCount > 0) {
			bubbleView.show();
		}
	}

	public void hideBubble() {
		if (bubbleView != null) {
			bubbleView.hide();
		}
	}

	/**
	 * 清除按下状态
	 */
	public void resetState() {
		setPressed(false);
	}

	public void setButtonAlpha(float alpha) {
		setAlpha(alpha);
	}
}
