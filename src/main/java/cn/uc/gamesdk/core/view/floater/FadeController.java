/*
 * Fades a view to a set alpha over a set duration, and restore brings it back to fully opaque at
 * once.
 */
package cn.uc.gamesdk.core.view.floater;

import android.view.View;

/**
 * 浮标闲置时渐变为半透明，触摸时恢复。
 */
public class FadeController {
	private final View target;
	private final float fadedAlpha;
	private final int duration;

	/**
	 * @param fadedAlpha 渐变后的透明度
	 * @param duration 渐变时长（毫秒）
	 */
	public FadeController(View target, float fadedAlpha, int duration) {
		this.target = target;
		this.fadedAlpha = fadedAlpha;
		this.duration = duration;
	}

	public void fade() {
		target.animate().alpha(fadedAlpha).setDuration(duration);
	}

	public void restore() {
		// Stop an unfinished fade so it cannot lower the alpha again after it is reset to 1.
		target.animate().cancel();
		target.setAlpha(1f);
	}
}
