/*
 * Selects the log root: PRIMARY is the app's internal files directory, SECONDARY its external
 * files directory.
 */
package cn.uc.gamesdk.lib.log;

/**
 * 日志文件的存放位置：应用内部目录，或外部存储目录。
 */
public enum LogSource {
	PRIMARY, SECONDARY
}
