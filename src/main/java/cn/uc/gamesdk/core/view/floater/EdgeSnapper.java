/*
 * Slides a floating button half its configured width past the left or right screen edge, either at
 * once or with a 300 ms animation, and cancel puts it back.
 */
package cn.uc.gamesdk.core.view.floater;

import cn.uc.gamesdk.lib.config.model.floater.FloaterConfig;
import cn.uc.gamesdk.lib.util.DisplayUtil;

/**
 * 浮标吸附在屏幕边缘后，向边缘外收起半个按钮。
 */
public class EdgeSnapper {
	private static final int DURATION = 300;
	private final FloatingButton button;
	private final int halfWidth;
	private final boolean disableAnimation;

	public EdgeSnapper(FloatingButton button, FloaterConfig config, boolean disableAnimation) {
		this.button = button;
		// Half the configured width, converted from dp to pixels. For example, a 48 dp width at
		// density 2 gives 96 px, so halfWidth is 48; integer division drops the odd pixel.
		this.halfWidth = DisplayUtil.dipToPx(config.getWidth()) / 2;
		this.disableAnimation = disableAnimation;
	}

	/**
	 * 收起到右边缘或左边缘外
	 */
	public void snapToSide(boolean toRight) {
		float x = toRight ? halfWidth : -halfWidth;
		if (disableAnimation) {
			button.setTranslationX(x);
		} else {
			button.animate().translationX(x).setDuration(DURATION);
		}
	}

	/**
	 * 取消收起，按钮回到原位
	 */
	public void cancel() {
		// Cancel any running slide first, or the animation would keep moving the button after the
		// translation is reset to zero.
		button.animate().cancel();
		button.setTranslationX(0);
	}
}
