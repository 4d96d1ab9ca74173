/*
 * Writes SDK logs to logcat and buffers ERROR and STAT lines per LogBizType in memory, appending
 * them to hourly files in the internal log directory. join builds each line as the current
 * milliseconds followed by backtick-separated fields. append collects lines and flushes once a
 * buffer reaches FLUSH_SIZE characters; report flushes at once so errors reach disk promptly;
 * release flushes and then drops all buffers. submitLog sends already-encoded content to the
 * server, apart from the file path.
 */
package cn.uc.gamesdk.lib.log;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.EnumMap;

import cn.uc.gamesdk.lib.config.SdkConfig;
import cn.uc.gamesdk.lib.consts.UCLogLevel;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.net.ApiClient;
import cn.uc.gamesdk.lib.net.HttpResponse;
import cn.uc.gamesdk.lib.util.StreamUtils;

/**
 * SDK日志：输出到logcat，错误与统计日志按行写入日志文件（字段以`分隔），由UploadLogCtrl上传。
 */
public class Logger {
	private static final String LOG_TAG = "UCGameSDK";
	private static final String VERSION = SdkConfig.VERSION;
	/** 缓冲超过此长度时写入文件 */
	private static final int FLUSH_SIZE = 4096;

	/**
	 * debug, info and warn compare UCLogLevel ordinals, so what gets printed depends on that
	 * enum's declaration order.
	 */
	private static UCLogLevel logLevel = UCLogLevel.DEBUG;
	private static final EnumMap<LogBizType, StringBuilder> buffers = new EnumMap<LogBizType, StringBuilder>(
			LogBizType.class);
	/**
	 * Kept per thread, so begin on one thread does not affect a cost measured by trace on another.
	 */
	private static final ThreadLocal<Long> beginTime = new ThreadLocal<Long>();

	public static void setLogLevel(UCLogLevel level) {
		logLevel = level;
	}

	public static void debug(String tag, String method, String msg) {
		// Prints only when the configured level's ordinal is at or below DEBUG's.
		if (logLevel.ordinal() <= UCLogLevel.DEBUG.ordinal()) {
			Log.d(LOG_TAG, format(tag, method, msg));
		}
	}

	public static void info(String tag, String method, String msg) {
		if (logLevel.ordinal() <= UCLogLevel.INFO.ordinal()) {
			Log.i(LOG_TAG, format(tag, method, msg));
		}
	}

	public static void warn(String tag, String method, String msg) {
		if (logLevel.ordinal() <= UCLogLevel.WARN.ordinal()) {
			Log.w(LOG_TAG, format(tag, method, msg));
		}
	}

	public static void error(String tag, String method, String msg) {
		error(tag, method, msg, null);
	}

	public static void error(String tag, String method, String msg, Throwable e) {
		report(tag, method, "error", msg, e, 3, VERSION);
	}

	/**
	 * 记录错误并写入错误日志文件
	 * 
	 * @param type 错误的类别（如json、io、net、INNER）
	 * @param level 错误等级
	 * @param ver 版本
	 */
	public static void report(String tag, String method, String type, String msg, Throwable e, int level,
			String ver) {
		// With a Throwable the text becomes msg, a space and the exception's toString; the stack
		// trace goes only to logcat.
		String text = e == null ? msg : msg + " " + e;
		Log.e(LOG_TAG, format(tag, method, type + " " + text), e);
		append(LogBizType.ERROR, join(tag, method, type, text, String.valueOf(level), ver));
		// Flushes every buffered type, not just ERROR, so pending STAT lines are written too.
		flush();
	}

	/**
	 * 记录统计项
	 * 
	 * @param name 统计项
	 * @param action 动作
	 * @param value 值
	 */
	public static void stat(String name, String action, String value) {
		debug("stat", name, action + " " + value);
		// After the timestamp the fields are "stat-" plus name, action, value, the current ucid
		// and the SDK version.
		append(LogBizType.STAT, join("stat-" + name, action, value, String.valueOf(GlobalVars.ucid), VERSION));
	}

	/**
	 * 开始计时，之后的trace(..., "cost", ...)记录从此刻起的耗时
	 */
	public static void begin() {
		beginTime.set(System.currentTimeMillis());
	}

	/**
	 * 记录流程的阶段：phase为"enter"时开始计时，为"cost"时记录耗时（毫秒）
	 */
	public static void trace(String tag, String method, String phase, String msg) {
		debug(tag, method, phase + " " + msg);
		if ("cost".equals(phase)) {
			Long start = beginTime.get();
			// Without a prior begin on this thread, the cost is logged as 0.
			long cost = start == null ? 0 : System.currentTimeMillis() - start;
			append(LogBizType.STAT,
					join("cost-" + tag + "." + method, String.valueOf(cost), msg, String.valueOf(GlobalVars.ucid), VERSION));
		} else {
			// "enter" restarts the timer before its own line is appended; any other phase is
			// logged without touching the timer.
			if ("enter".equals(phase)) {
				begin();
			}
			append(LogBizType.STAT,
					join("stat-" + tag + "." + method, phase, msg, String.valueOf(GlobalVars.ucid), VERSION));
		}
	}

	/**
	 * 把缓冲的日志写入当前日志文件
	 */
	public static void flush() {
		// The lock is held through the file I/O, so append calls on other threads wait while files
		// are written.
		synchronized (buffers) {
			for (LogBizType type : buffers.keySet()) {
				StringBuilder sb = buffers.get(type);
				if (sb.length() == 0) {
					continue;
				}
				String dir = LogFileManager.getLogDir(type, LogSource.PRIMARY);
				// Without a context the buffer is kept and retried on the next flush.
				if (dir == null) {
					continue;
				}
				File file = new File(dir, LogFileManager.getCurrentLogFileName(type));
				file.getParentFile().mkdirs();
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(file, true);
					out.write(sb.toString().getBytes("UTF-8"));
					// Cleared only after a successful write, so on IOException the text stays
					// buffered and keeps growing until a later write succeeds.
					sb.setLength(0);
				} catch (IOException e) {
					Log.w(LOG_TAG, "write log file failed", e);
				} finally {
					StreamUtils.closeQuietly(out);
				}
			}
		}
	}

	/**
	 * 写出缓冲并清空
	 */
	public static void release() {
		flush();
		synchronized (buffers) {
			// Anything a failed flush left behind is discarded here.
			buffers.clear();
		}
	}

	/**
	 * 上传日志内容
	 * 
	 * @param content 编码后的日志内容
	 * @param level 日志等级（1错误，2统计）
	 */
	public static HttpResponse submitLog(String content, int level) {
		JSONObject data = new JSONObject();
		try {
			data.put("level", level);
			data.put("content", content);
		} catch (JSONException e) {
			// If building the payload fails, a response with code -2 and the exception message is
			// returned and the server is not called.
			return HttpResponse.create(-2, e.getMessage());
		}
		return ApiClient.request("system.log.submit", data, VERSION);
	}

	private static void append(LogBizType type, String line) {
		synchronized (buffers) {
			StringBuilder sb = buffers.get(type);
			if (sb == null) {
				sb = new StringBuilder();
				buffers.put(type, sb);
			}
			sb.append(line).append('\n');
			// Below 4096 characters the line just waits; at or above, flush runs outside this
			// block and takes the lock again itself.
			if (sb.length() < FLUSH_SIZE) {
				return;
			}
		}
		flush();
	}

	private static String join(String... fields) {
		StringBuilder sb = new StringBuilder(String.valueOf(System.currentTimeMillis()));
		for (String field : fields) {
			// Backticks become apostrophes and CR/LF become spaces so a field can't break the
			// one-line, backtick-separated format, and null becomes ""; join("a`b", null) gives
			// the timestamp + "`a'b`".
			sb.append('`').append(field == null ? "" : field.replace('`', '\'').replace('\n', ' ').replace('\r', ' '));
		}
		return sb.toString();
	}

	private static String format(String tag, String method, String msg) {
		// format("Net", "send", "ok") gives "[Net][send] ok".
		return "[" + tag + "][" + method + "] " + msg;
	}
}
