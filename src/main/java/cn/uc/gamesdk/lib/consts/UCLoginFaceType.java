/*
 * This overload maps an int by ordinal, so reordering the constants changes which number selects
 * which type. Out-of-range values give DEFAULT.
 */
package cn.uc.gamesdk.lib.consts;

/**
 * 登录界面的类型（0默认，1标准H5页面，2登录控件）。
 */
public enum UCLoginFaceType {
	DEFAULT, USE_STANDARD, USE_WIDGET;

	/**
	 * @return 对应的类型，未知的值为DEFAULT
	 */
	public static UCLoginFaceType valueOf(int value) {
		for (UCLoginFaceType type : values()) {
			if (type.ordinal() == value) {
				return type;
			}
		}
		return DEFAULT;
	}
}
