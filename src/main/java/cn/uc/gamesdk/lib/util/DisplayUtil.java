package cn.uc.gamesdk.lib.util;

import android.util.DisplayMetrics;

import cn.uc.gamesdk.lib.global.GlobalVars;

/**
 * 屏幕尺寸换算。界面按720像素宽的设计稿布局，按屏幕的短边缩放。
 */
public class DisplayUtil {
	private static final float DESIGN_WIDTH = 720f;

	private static DisplayMetrics getMetrics() {
		return GlobalVars.context.getResources().getDisplayMetrics();
	}

	public static float getDensity() {
		return getMetrics().density;
	}

	/**
	 * @return 屏幕短边相对于设计稿宽度的比例
	 */
	public static float getScale() {
		DisplayMetrics dm = getMetrics();
		return Math.min(dm.widthPixels, dm.heightPixels) / DESIGN_WIDTH;
	}

	public static int dipToPx(int dip) {
		return Math.round(dip * getDensity());
	}

	/**
	 * @return 设计稿上的尺寸在屏幕上的像素数
	 */
	public static int scale(int designPx) {
		return Math.round(designPx * getScale());
	}

	/**
	 * @param size 已按比例factor换算到屏幕的像素值，不再缩放
	 * @return setTextSize使用的sp值
	 */
	public static float scaleSize(float size, float factor) {
		return toTextSize(size, getDensity());
	}

	/**
	 * @return 像素值换算成setTextSize使用的sp值
	 */
	public static float toTextSize(float px, float density) {
		return px / density;
	}
}
