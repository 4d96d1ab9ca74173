/*
 * Lists the four log kinds; each name, lower-cased, becomes a log directory and a file prefix.
 */
package cn.uc.gamesdk.lib.log;

/**
 * 日志文件的业务类型。
 */
public enum LogBizType {
	ERROR, STAT, WARN, DEBUG
}
