/*
 * Builds log paths from GlobalVars.context: one directory per LogBizType under ucgamesdk/log, and
 * a file name that changes every hour.
 */
package cn.uc.gamesdk.lib.log;

import android.content.Context;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import cn.uc.gamesdk.lib.global.GlobalVars;

/**
 * 日志文件的目录与命名：每种类型一个目录，每小时一个文件。
 */
public class LogFileManager {

	/**
	 * @return 日志目录的路径，没有Context或外部存储不可用时为null
	 */
	public static String getLogDir(LogBizType type, LogSource source) {
		Context context = GlobalVars.context;
		if (context == null) {
			return null;
		}
		// getExternalFilesDir returns null when external storage is unavailable, and the check
		// below turns that into a null result.
		File root = source == LogSource.PRIMARY ? context.getFilesDir() : context.getExternalFilesDir(null);
		if (root == null) {
			return null;
		}
		return new File(root, "ucgamesdk/log/" + type.name().toLowerCase(Locale.US)).getPath();
	}

	/**
	 * @return 当前正在写入的日志文件名
	 */
	public static String getCurrentLogFileName(LogBizType type) {
		// The name is the lower-case type, a year-month-day-hour stamp in the device's default
		// time zone, and ".log", e.g. "error_" plus ten digits plus ".log", so writes in a new
		// hour go to a new file.
		return type.name().toLowerCase(Locale.US) + "_"
				+ new SimpleDateFormat("yyyyMMddHH", Locale.US).format(new Date()) + ".log";
	}
}
