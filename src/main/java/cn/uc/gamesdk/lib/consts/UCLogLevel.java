/*
 * Maps the integer log level a game passes in to a constant by searching the constants in order.
 */
package cn.uc.gamesdk.lib.consts;

/**
 * 日志级别，游戏初始化时以整数传入。
 */
public enum UCLogLevel {
	DEBUG(0), INFO(1), WARN(2), ERROR(3);

	private final int value;

	UCLogLevel(int value) {
		this.value = value;
	}

	/**
	 * @return 对应的级别，未知的值为DEBUG
	 */
	public static UCLogLevel fromValue(int value) {
		for (UCLogLevel level : values()) {
			if (level.value == value) {
				return level;
			}
		}
		// For example, 2 gives WARN, while 7 or -1 falls through to DEBUG.
		return DEBUG;
	}
}
