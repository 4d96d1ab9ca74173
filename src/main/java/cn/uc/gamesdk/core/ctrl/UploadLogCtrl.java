/*
 * Uploads the SDK's error and statistics log files on a background thread. startUploadThread
 * checks uploadFlags, where bit 1 means error logs and bit 2 means stat logs, and calls uploadLogs
 * for the primary and secondary log sources. Each call lists the log directory and lets
 * selectLogFiles pick files up to the size limit. Oversized files are reported and deleted through
 * handleOversizedLog. The picked files are joined into one encoded body by buildUploadContent and
 * submitted through Logger. Files are deleted only after a successful upload, or when nothing was
 * left to send. The static fields uploadFlags, logLimitKb and uploadRunning are shared by the
 * setters and the thread.
 */
package cn.uc.gamesdk.core.ctrl;

import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.log.LogBizType;
import cn.uc.gamesdk.lib.log.LogFileManager;
import cn.uc.gamesdk.lib.log.LogSource;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.net.HttpResponse;
import cn.uc.gamesdk.lib.util.TextEncoder;
import cn.uc.gamesdk.lib.util.DeviceInfo;
import cn.uc.gamesdk.lib.util.StreamUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class UploadLogCtrl {
	// 上传日志控制类

	private static final String logTag = "UploadLogCtrl";
	/**
	 * The size budget in kilobytes for one upload batch. selectLogFiles multiplies it by 1024, so
	 * the default of 10 means 10240 bytes.
	 */
	private static int logLimitKb = 10;
	// 日志文件内容以Kb为记
	private static int uploadFlags = 0;
	// 上传日志条件 //1 上传错误日志 //2 上传统计日志
	private static Thread uploadThread = null;
	/**
	 * Set before the thread starts and cleared when it finishes, so a second call to
	 * startUploadThread during an upload does nothing.
	 */
	private static boolean uploadRunning = false;

	/**
	 * 获取日志文件总量限制
	 * 
	 * @return int
	 */
	public static int getLogLimit() {
		return logLimitKb;
	}

	/**
	 * 计算文件行数
	 * 
	 * @param file
	 *            日志文件
	 * @return 行数
	 */
	private static long countLines(File file) {

		FileInputStream is = null;
		BufferedReader buff = null;
		String line = "";
		// A 3-line file returns 3, an empty file returns 0, and a read failure returns whatever
		// had been counted.
		long countLines = 0;
		try {
			is = new FileInputStream(file);
			buff = new BufferedReader(new InputStreamReader(is));
			line = buff.readLine();
			while (line != null) {
				countLines++;
				line = buff.readLine();
			}
		} catch (Exception e) {
		} finally {
			StreamUtils.closeQuietly(is);
		}
		return countLines;

	}

	/**
	 * 根据日志类型，获取类型名称
	 * 
	 * @param logBizType
	 *            日志类型
	 * @return String 类型名称
	 */
	private static String getLogTypeName(LogBizType logBizType) {

		String logTypeName = "";

		switch (logBizType) {
		case ERROR:
			logTypeName = "错误日志";
			break;
		case STAT:
			logTypeName = "统计日志";
			break;
		case WARN:
			logTypeName = "警告日志";
			break;
		case DEBUG:
			logTypeName = "调试日志";
			break;
		default:
			logTypeName = "未知日志";
			break;
		}

		return logTypeName;
	}

	/**
	 * 生成log文件过大错误日志内容
	 * 
	 * @param logErrInfoContent
	 *            错误内容
	 */
	private static String buildTooLargeErrReport(String logErrInfoContent) {
		String sdkTag = "UploadLogCtrl";
		String url = "submitFileTooLargeErr";

		int type = 2;
		String desc = "large log";
		String from = DeviceInfo.getInstallId(GlobalVars.context);

		if (from == null) {
			from = "";
		}

		// Seven backquote-separated fields: tag, method name, ucid, type 2, "large log", the
		// install id (or "" when there is none), and the message. The joined string is passed
		// through TextEncoder.
		String reportValue = String.format("%s`%s`%d`%d`%s`%s`%s", sdkTag,
				url, GlobalVars.ucid, type, desc, from, logErrInfoContent);

		return TextEncoder.encode(reportValue);

	}

	/**
	 * 生成日志内容
	 * 
	 * @param files
	 *            列表
	 * @return String 内容
	 */
	private static String buildUploadContent(ArrayList<File> files,
			LogBizType logBizType) {

		String content = "";

		// An empty list returns "" without encoding, and uploadLogs then takes the empty-content
		// branch.
		if (files.size() == 0) {
			return content;
		}

		StringBuffer contentSb = new StringBuffer();
		for (int i = 0; i < files.size(); i++) {

			File logFile = files.get(i);

			try {
				FileReader fr = new FileReader(logFile);
				BufferedReader br = new BufferedReader(fr, 1024);
				String line;
				while ((line = br.readLine()) != null) {
					// Only lines with 6 to 9 backquote-separated fields are kept. For example,
					// "a`b`c`d`e`f" has 6 fields and is sent, while "a`b" is dropped.
					int infoLen = line.split("`").length;
					if (infoLen == 8 || infoLen == 6 || 
							infoLen == 7 || infoLen == 9) { // 去除字段数不符的数据，属于异常
						if (logBizType == LogBizType.STAT) {
							if (isUnUploadBiz(line)) { // 特殊日志不上传
								continue;
							}
						}
						// Every "cost-" substring is removed, and each kept line ends with CRLF.
						contentSb.append(line.replace("cost-", "") + "\r\n");
					}
				}
				if (br != null) {
					br.close();
				}
			} catch (Exception e) {
				Logger.report(logTag, "genUploadingContent", "io", "读取日志文件内容出错",
						e, 3, "core_3.4.17");
				// An unread file stays on disk for the next run; only uploaded files are deleted.
				files.remove(i--);
			}
		}

		content = contentSb.toString();
		content = TextEncoder.encode(content);

		return content;
	}

	/**
	 * 筛选上传文件列表
	 * 
	 * @param logFiles
	 *            日志路径
	 * @param logBizType
	 *            日志类型
	 * @return ArrayList<File> 列表
	 */
	private static ArrayList<File> selectLogFiles(File[] logFiles,
			LogBizType logBizType) {

		long logUploadSizeSum = 0l;
		// With the default 10 KB this is 10240 bytes.
		long logUploadLimitBytes = logLimitKb * 1024;
		ArrayList<File> fileList = new ArrayList<File>();

		String currentLogName = LogFileManager.getCurrentLogFileName(logBizType);

		for (int i = 0; i < logFiles.length; i++) {

			File logFile = logFiles[i];

			if (logFile.isFile()) {

				// The file currently being written is skipped, so only finished files are uploaded
				// or deleted.
				if (currentLogName.equals(logFile.getName()))
					continue;

				// Files over 512000 bytes are never uploaded. Only a report with their size and
				// line count is sent. The file is deleted if that report succeeds, and kept for a
				// later run if it does not.
				if (logFile.length() > 512000L) {

					long countLines = UploadLogCtrl.countLines(logFile);

					if (UploadLogCtrl.handleOversizedLog(logBizType,
							logFile.length(), countLines)) {

						logFile.delete();
					} else {
						// 上传日志过大报错失败 跳过本次处理
						continue;
					}

				} else {

					fileList.add(logFile);
					logUploadSizeSum += logFile.length();
				}
			}

			// The check runs after each file is added, so the batch may exceed the limit by one
			// file. For example, 6000 + 5000 = 11000 ≥ 10240 stops the loop after the second file.
			if (logUploadSizeSum >= logUploadLimitBytes) {
				break;
			}
		}

		return fileList;

	}

	/**
	 * 设置日志文件总量限制
	 * 
	 * @param limit
	 *            文件限制大小
	 */
	public static void setLogLimit(int limit) {
		logLimitKb = limit;
	}

	/**
	 * 删除上传文件
	 * 
	 * @param files
	 *            文件列表
	 */
	private static void deleteFiles(ArrayList<File> files) {
		if (files.size() != 0) {
			for (int i = 0; i < files.size(); i++) {
				File f = files.get(i);
				Logger.info(logTag, "deleteUploadedLogFile", "delete log file:"
						+ f.getName());
				f.delete();
			}
		}

	}

	/**
	 * 日志文件过大的错误处理
	 * 
	 * @param logBizType
	 *            日志类型
	 * @param fileSize
	 *            日志文件大小
	 * @param countLines
	 *            日志包含的行数
	 * @return boolean 是否错误处理成功
	 */
	private static boolean handleOversizedLog(LogBizType logBizType, long fileSize,
			long countLines) {

		String logErrInfoContent = "";
		boolean processStatus = true;
		String logTypeName = "";

		try {
			logTypeName = getLogTypeName(logBizType);

			logErrInfoContent = String.format(
					"%s内容过长，文件长度为：%d,共涉及错误及崩溃总数 : %d ", logTypeName, fileSize,
					countLines);

			String logErrorContent = UploadLogCtrl
					.buildTooLargeErrReport(logErrInfoContent);

			// If the encoded report is empty, nothing is submitted and the result stays true, so
			// the caller still deletes the file.
			if (logErrorContent != null && logErrorContent.length() > 0) {

				Logger.info(logTag, "genLogTooLargeErrContent", "upload log "
						+ logBizType.ordinal() + " content:" + logErrorContent);

				HttpResponse resp = Logger.submitLog(logErrorContent, 1);

				// A report the server does not accept returns false, so the file is kept.
				if (resp.isSuccess()) {

					return processStatus;
				}
				processStatus = false;
			}

			Logger.info(logTag, "submitFileTooLargeErr", logErrInfoContent);
		} catch (Exception e) {
			e.printStackTrace();
			processStatus = false;
		}

		return processStatus;
	}

	/**
	 * 设置uploadFlags
	 * 
	 * @param uploadFlags
	 */
	public static void setUploadFlags(int uploadFlags) {
		UploadLogCtrl.uploadFlags = uploadFlags;
	}

	/**
	 * 上传方法
	 * 
	 * @param logSourceFlags
	 *            日志来源位置
	 * @param logBizType
	 *            日志类型
	 */
	private static void uploadLogs(LogSource logSourceFlags, LogBizType logBizType) {
		String logPath = null;
		int logLevel = 0;
		// ERROR is submitted at level 1 and STAT at level 2. Any other type keeps level 0.
		switch (logBizType) {
		case ERROR:
			logLevel = 1;
			break;
		case STAT:
			logLevel = 2;
			break;
		default:
			break;
		}
		logPath = LogFileManager.getLogDir(logBizType, logSourceFlags);

		if (null != logPath) {

			File file = new File(logPath);

			if (file != null && file.canWrite()) {
				if (!file.exists()) {
					file.mkdirs();
				}

				ArrayList<File> fileList = selectLogFiles(file.listFiles(),
						logBizType);

				String logContent = null;
				logContent = UploadLogCtrl.buildUploadContent(fileList,
						logBizType);

				// Nothing to send, for example when every line was filtered out, means the
				// selected files are deleted anyway so they are not read again.
				if (logContent == null || logContent.length() <= 0) {
					deleteFiles(fileList);
					return;
				}

				HttpResponse resp = Logger.submitLog(logContent, logLevel);
				// On failure the files stay on disk and are picked up by the next upload run.
				if (resp.isSuccess()) {
					deleteFiles(fileList);
				}
			}
		}
	}

	/**
	 * 是否允许上传错误日志
	 * 
	 * @return boolean
	 */
	public static boolean isErrorLogEnabled() {
		return (uploadFlags & 1) != 0 ? true : false;
	}

	/**
	 * 是否是不需要上传的特殊业务日志
	 * 
	 * @param cont
	 * @return
	 */
	private static boolean isUnUploadBiz(String cont) {

		String[] tmp = cont.split("`");
		boolean isSp = false;
		// The second field must be at least 5 characters long. Whatever follows its first five
		// characters is prefix-matched against GlobalVars.unUploadBizs. A field of exactly five
		// characters gives an empty remainder, which never matches.
		if (tmp.length > 2) {
			String info = tmp[1];
			if (info.length() >= 5) {
				String biz = info.substring(5, info.length());
				for (String tag : GlobalVars.unUploadBizs) {
					if (biz.length() > 0 && biz.startsWith(tag)) {
						isSp = true;
						break;
					}
				}
			}
		}

		return isSp;
	}

	/**
	 * 是否允许上传统计日志
	 * 
	 * @return boolean
	 */
	public static boolean isLogStatEnabled() {
		return (uploadFlags & 2) != 0 ? true : false;
	}

	/**
	 * 启动上传日志文件的子线程
	 */
	public static void startUploadThread() {

		// uploadFlags ANDed with itself is just uploadFlags, so the thread starts only when no
		// upload is running and some flag value above zero is set.
		if (uploadRunning == false
				&& (uploadFlags & UploadLogCtrl.uploadFlags) > 0) {

			uploadRunning = true;

			uploadThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// Error logs are handled before stat logs, and within each type the primary
					// source is handled before the secondary one.
					synchronized (this) {
						// 上传错误日志
						if (UploadLogCtrl.isErrorLogEnabled()) {
							uploadLogs(LogSource.PRIMARY,
									LogBizType.ERROR);
							uploadLogs(LogSource.SECONDARY,
									LogBizType.ERROR);
						}
						// 上传统计日志
						if (UploadLogCtrl.isLogStatEnabled()) {
							uploadLogs(LogSource.PRIMARY,
									LogBizType.STAT);
							uploadLogs(LogSource.SECONDARY,
									LogBizType.STAT);
						}
						// Cleared only after all four uploadLogs calls have returned, which lets
						// the next startUploadThread call begin a new run.
						uploadRunning = false;
					}
				}
			});
			uploadThread.start();
		}
	}

}
