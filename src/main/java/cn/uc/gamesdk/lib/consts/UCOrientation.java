/*
 * Compares the integer with LANDSCAPE's ordinal: 1 gives LANDSCAPE, while 0, 5 or -1 give
 * PORTRAIT.
 */
package cn.uc.gamesdk.lib.consts;

/**
 * 游戏的屏幕方向，游戏初始化时以整数传入（0竖屏，1横屏）。
 */
public enum UCOrientation {
	PORTRAIT, LANDSCAPE;

	/**
	 * @return 对应的方向，未知的值为竖屏
	 */
	public static UCOrientation valueOf(int value) {
		return value == LANDSCAPE.ordinal() ? LANDSCAPE : PORTRAIT;
	}
}
