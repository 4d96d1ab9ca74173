/*
 * Downloads APK files either through the system DownloadManager or through a plain HTTP thread,
 * and names each file after the MD5 of its URL plus its byte size inside a fixed SD-card folder.
 * On the manager path, the code enqueues a request and registers a completion BroadcastReceiver
 * and a ContentObserver on the downloads table. It also keeps a map from download id to task
 * details. The observer queries progress and posts it to a Handler, which turns it into a percent
 * for the callback and resets a stall counter that a one-second Timer counts down toward a
 * timeout. The receiver reports success or failure, starts installation of a finished APK, and
 * unregisters itself and the observer once no download is running. The HTTP path uses a static URL
 * set and a file lock so that only one writer works on a URL at a time.
 */
package cn.uc.gamesdk.core.view.updategame;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.app.DownloadManager.Query;
import android.app.DownloadManager.Request;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.uc.gamesdk.lib.app.AppContext;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.global.UniversalCallback;
import cn.uc.gamesdk.lib.util.BrowserLauncher;
import cn.uc.gamesdk.lib.util.StringUtils;
import cn.uc.gamesdk.lib.util.codec.Md5Utils;
import cn.uc.gamesdk.lib.util.net.NetworkTask;
import cn.uc.gamesdk.lib.util.net.NetworkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 下载APK
 */
public class AppDownloader extends NetworkTask {

	/**
	 * log tag
	 */
	private static final String LOG_TAG = "GameAppDownload";

	/**
	 * APK文件名格式：URL的MD5_文件大小.apk
	 */
	private static final String APK_NAME_FORMAT = "%s_%d.apk";

	/**
	 * 同步下载列表
	 */
	private static Set<String> activeUrls = new HashSet<String>();

	/**
	 * 挂起检测时间，异步检测中使用（秒）
	 */
	private static final int TIMEOUT_COUNT = 40;

	/**
	 * 挂起倒计时
	 */
	private int timeoutCounter = TIMEOUT_COUNT;

	/**
	 * 更新状态:空闲
	 */
	public static final int STATE_IDLE = 0;

	/**
	 * 更新状态:等待
	 */
	public static final int STATE_PENDING = 1;

	/**
	 * 更新状态:下载执行中
	 */
	public static final int STATE_RUNNING = 2;

	/**
	 * 更新状态:等待连接
	 */
	public static final int STATE_WAITING = 3;

	/**
	 * 更新状态:暂停下载
	 */
	public static final int STATE_PAUSED = 4;

	/**
	 * 更新状态:下载完成
	 */
	public static final int STATE_DONE = 5;

	/**
	 * 更新状态:下载失败
	 */
	public static final int STATE_FAILED = 6;

	/**
	 * 更新状态:取消下载
	 */
	public static final int STATE_ABORTED = 7;

	/**
	 * 更新状态:下载超时
	 */
	public static final int STATE_TIMEOUT = 7;

	/**
	 * 下载进度更新
	 */
	public static final int PROGRESS_UPDATE = 10;

	/**
	 * 回调进度
	 */
	public static final int PROGRESS_CALLBACK = 11;

	/**
	 * 下载进度更新频率
	 */
	public static final String UPDATE_RATE_KEY = "cn.uc.gamesdk.lib.util.net.updaterate";

	/**
	 * APK文件MIME类型
	 */
	public static final String MIME_APK = "application/vnd.android.package-archive";

	/**
	 * 系统下载管理器URI字符串
	 */
	public static final String DOWNLOADS_URI_STRING = "content://downloads/my_downloads";

	/**
	 * 每MB字节数
	 */
	public static final int BYTES_PER_MB = 1048576; // 1024*1024

	/**
	 * 每KB字节数
	 */
	public static final int BYTES_PER_KB = 1024;

	/**
	 * 下载目录
	 */
	public static final String DOWNLOAD_DIR = "ucgamesdk" + File.separator
			+ "downloads";

	/**
	 * 系统下载管理器URI
	 */
	public static final Uri DOWNLOADS_URI = Uri.parse(DOWNLOADS_URI_STRING);

	/**
	 * 下载完成 广播接收
	 */
	private BroadcastReceiver completeReceiver = null;

	/**
	 * 下载监视器
	 */
	private DownloadObserver observer = null;

	/**
	 * 任务Map
	 */
	private HashMap<Long, DownloadTask> taskMap = null;

	/**
	 * 下载进度处理器
	 */
	private ProgressHandler handler = new ProgressHandler();

	/**
	 * 上一次的值
	 */
	private int lastBytes = 0;

	/**
	 * 回调函数接口
	 */
	private UniversalCallback<Object> callback = null;

	/**
	 * 定时器
	 */
	private Timer timer = null;

	/**
	 * 定时任务
	 */
	private TimerTask timerTask = null;

	/**
	 * 启动计数倒计时
	 */
	private boolean counting = false;

	/**
	 * The callback may be null, and each use below checks for that. It receives code 1 with an
	 * error message, 3 with the local URI on success, PROGRESS_CALLBACK with a percent, and
	 * STATE_TIMEOUT with a message.
	 */
	public AppDownloader(UniversalCallback<Object> cb) {
		callback = cb;
	}

	/**
	 * 转换成M单位
	 * 
	 * @param pBytes
	 * @return
	 */
	public static int toUnit(int pBytes) {
		// Picks the level by size: 3,145,728 bytes reaches BYTES_PER_MB and gives 3, 2,048 bytes
		// gives 2, and 500 bytes stays 500. Zero or negative input returns 0, and the unit itself
		// is not returned.
		int dis = 0;
		if (pBytes > 0) {
			if (pBytes >= BYTES_PER_MB) {
				dis = convertBytes(pBytes, 2);
			} else if (pBytes >= BYTES_PER_KB) {
				dis = convertBytes(pBytes, 1);
			} else {
				dis = convertBytes(pBytes, 0);
			}
		}
		return dis;
	}

	/**
	 * 字节转换
	 * 
	 * @param pBytes
	 * @param pLevel
	 * @return
	 */
	public static int convertBytes(int pBytes, int pLevel) {
		// The division is integer division done before Math.round, so 1,572,864 bytes at level 2
		// gives 1. Any level other than 0, 1 or 2 returns 0.
		int valueInt = 0;
		if (pBytes > 0) {
			if (pLevel == 1) {
				valueInt = Math.round(pBytes / BYTES_PER_KB);
			} else if (pLevel == 2) {
				valueInt = Math.round(pBytes / BYTES_PER_MB);
			} else if (pLevel == 0) {
				valueInt = pBytes;
			}
		}
		return valueInt;
	}

	/**
	 * 查找指定url下载的apk缓存文件 格式为[MD5_size.apk]<br>
	 * 此文件存储在默认downloads目录下
	 * 
	 * @param aUrl
	 *            下载url
	 * @return 文件名，未找到返回空字符串
	 */
	public static String findCachedApk(String aUrl) {
		// Applies the naming scheme used by both download paths. Group 1 must equal the MD5 of the
		// URL, and group 2 must equal the file's current length as a decimal string, so a file
		// still shorter than the size in its name is not returned. The result is a bare file name,
		// not a path.
		String hash = "";
		// 获取存储缓存文件的路径
		hash = Md5Utils.hash(aUrl);
		File dir = new File(BrowserLauncher.getSdCardPath() + File.separator
				+ DOWNLOAD_DIR);
		if (dir.exists()) {
			File[] files = dir.listFiles();
			// The pattern is anchored at both ends, so only whole names of the form
			// hash_digits.apk are considered.
			Pattern pattern = Pattern
					.compile("^([a-zA-Z0-9]+)_([0-9]+)\\.apk$");
			Matcher matcher = null;
			for (File file : files) {
				String filename = file.getName();
				matcher = pattern.matcher(filename);
				if (matcher.find()) {
					if (matcher.groupCount() >= 2) {
						String chash = matcher.group(1);
						String csize = matcher.group(2);
						// HASH及文件大小精确匹配
						if (StringUtils.isEqual(chash, hash)
								&& StringUtils.isEqual(csize, file
										.length() + "")) {
							return filename;
						}
					}
				}
			}
		}
		return "";
	}

	/**
	 * 当前版本是否可用系统下载管理器
	 * 
	 * @return
	 */
	public boolean isDownloadManagerAvailable() {
		// Needs API 9 or later and a non-null cursor from the downloads provider. The cursor is
		// closed at once because only its existence matters.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			Cursor cursor = AppContext
					.getContext()
					.getContentResolver()
					.query(Uri.parse(DOWNLOADS_URI_STRING), null, null, null,
							null);
			if (cursor != null) {
				cursor.close();
				return true;
			}
		}
		return false;
	}

	/**
	 * 下载状态是否活跃（正在下载或准备下载）
	 * 
	 * @param status
	 * @return
	 */
	@TargetApi(9)
	private boolean isActiveStatus(int status) {
		// Successful and failed statuses, and the 0 that queryStatus returns when no row exists,
		// count as inactive. ProgressHandler uses this to choose between reporting progress and
		// firing the completion broadcast.
		return status == DownloadManager.STATUS_RUNNING
				|| status == DownloadManager.STATUS_PAUSED
				|| status == DownloadManager.STATUS_PENDING;
	}

	/**
	 * 通过下载管理器下载应用
	 * 
	 * @param aUrl
	 *            应用下载URL
	 */
	@TargetApi(11)
	public long downloadByManager(final String aUrl, final String aDisposition,
			final String aMime, long aLength, boolean silent) {
		// Returns the DownloadManager id, or -1 when there is no network, no SD card, no download
		// folder or an empty URL. Only the network and folder cases call back with code 1; the
		// others only show a toast.
		String logsTag = "DownloadByManager";
		Logger.debug(LOG_TAG, logsTag, String.format("下载管理器下载：url=%s,"
				+ "contentDisposition=%s,mimeType=%s", aUrl, aDisposition,
				aMime));
		// 网络不可用
		if (!NetworkUtils.isNetworkAvailable(context)) {
			state = -1;
			if (callback != null) {
				callback.callback(1, "下载失败,请检查网络设置");
			}
			return -1;
		} else if (!BrowserLauncher.isSdcardMounted()) {
			AppContext.showToast("未找到存储卡，请启用后重试");
			return -1;
		}
		// 创建下载目录
		File folder = new File(BrowserLauncher.getSdCardPath() + File.separator
				+ DOWNLOAD_DIR);
		if ((!folder.exists())) {
			if (!folder.mkdirs()) {
				AppContext.showToast("创建下载目录失败,请尝试重启游戏");
				if (callback != null) {
					callback.callback(1, "下载失败,请检查SD卡");
				}
				return -1;
			}
		}
		if (!StringUtils.isNotEmpty(aUrl)) {
			Logger.error(LOG_TAG, "HttpDownload", "url为空");
			AppContext.showToast("url为空");
			return -1;
		}
		// The size in the name comes from the caller's aLength. With a length of 2,000,000 the
		// name is hash_2000000.apk, and findCachedApk matches it only once the file reaches
		// exactly that size.
		String filename = String.format(APK_NAME_FORMAT,
				Md5Utils.hash(aUrl), aLength);
		// 删除文件
		File file = new File(folder.getAbsoluteFile() + File.separator
				+ filename);
		// An existing file at the destination is removed first; CompleteReceiver separately
		// handles ERROR_FILE_ALREADY_EXISTS by deleting the file.
		if (file.exists()) {
			file.delete();
		}
		Logger.debug(LOG_TAG, "DownloadMyManager", "开始下载：" + filename);
		Request request = new Request(Uri.parse(aUrl));
		request.setDestinationUri(Uri.fromFile(file));
		request.setVisibleInDownloadsUi(true);
		request.setShowRunningNotification(true);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
			request.setNotificationVisibility(Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		}
		// The receiver and taskMap are created together here and cleared together in
		// CompleteReceiver, so while the receiver exists the map exists. Later downloads reuse
		// both.
		if (completeReceiver == null) {
			// 初始化广播接收器
			completeReceiver = new CompleteReceiver();
			// 任务Map
			taskMap = new HashMap<Long, DownloadTask>();
			// 注册下载完成广播回调
			context.registerReceiver(completeReceiver, new IntentFilter(
					DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		}
		// The observer is created once and shared, so its silent flag comes from the first call
		// while it stays registered. Later calls only move its task id at the setTaskId call, so
		// progress follows the most recently enqueued download.
		if (observer == null) {
			observer = new DownloadObserver();
			observer.setSilent(silent);
			// 注册下载进度监视器
			context.getContentResolver().registerContentObserver(DOWNLOADS_URI,
					true, observer);
		}
		request.setMimeType(aMime);
		request.setVisibleInDownloadsUi(true);
		DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        final long taskId = dm.enqueue(request);

		// 定时器,检测超时
		timeoutCounter = TIMEOUT_COUNT;
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer(true);
		timerTask = new TimerTask() {
			@Override
			public void run() {
				// The timer ticks once per second on a daemon thread and decrements only while
				// counting is true. ProgressHandler resets the counter whenever the byte count
				// changes, so 40 ticks in a row without progress end the download.
				if (counting) {
					timeoutCounter--;
					if (timeoutCounter <= 0) {
						if (callback != null) {
							cancel();
							timer.cancel();
							// 在主线程执行
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									removeDownload(taskId);
									callback.callback(STATE_TIMEOUT, "连接超时！");
									Logger.debug(LOG_TAG, "DownloadMyManager", "下载连接超时");
								}
							});
						}
					}
				}
			}
		};
		// 静默下载不查询进度，不做挂起检测
		if (!silent) {
			startCounting();
		}
		timer.schedule(timerTask, 0, 1000);
		observer.setTaskId(taskId);
		// Locked because CompleteReceiver and cancelAll also change this map.
		synchronized (taskMap) {
			DownloadTask task = new DownloadTask();
			task.setSilent(silent);
			task.setContentDisposition(aDisposition);
			task.setMimeType(aMime);
			task.setUrl(aUrl);
			taskMap.put(taskId, task);
		}
		return taskId;
	}

	/**
	 * 通过浏览器打开应用下载地址打开网页
	 * 
	 * @param aUrl
	 */
	public void openUrl(String aUrl) {
		// FLAG_ACTIVITY_NEW_TASK lets the activity start from a non-Activity context. When no app
		// handles the URL, the exception is caught and turned into a toast.
		Intent t = new Intent();
		t.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		t.setAction(Intent.ACTION_VIEW);
		t.setData(Uri.parse(aUrl));
		try {
			context.startActivity(t);
		} catch (ActivityNotFoundException ex) {
			AppContext.showToast("下载失败,不存在下载程序");
			Logger.error(LOG_TAG, "DownloadByManager", "下载失败,不存在下载程序");
		}
	}

	/**
	 * Returns false only when the folder cannot be created. It returns true both when a thread
	 * starts and when the URL is already active, and the thread's result is never reported.
	 * activeUrls is static, so duplicate detection spans every instance in the process.
	 */
	public synchronized boolean downloadByHttp(final String aUrl,
			String aDisposition, String aMime) {
		String logsTag = "downloadByHttp";
		Logger.debug(LOG_TAG, logsTag, String.format("HTTP后台下载：url=%s,"
				+ "contentDisposition=%s,mimeType=%s", aUrl, aDisposition,
				aMime));
		File dir = new File(BrowserLauncher.getSdCardPath() + File.separator
				+ DOWNLOAD_DIR);
		if (!dir.exists() && !dir.mkdirs()) {
			Logger.error(LOG_TAG, logsTag, "创建下载目录失败");
			return false;
		}
		boolean exist = false;
		synchronized (activeUrls) {
			exist = activeUrls.contains(aUrl);
			if (exist) {
				Logger.debug(LOG_TAG, logsTag, "已经存在下载");
			} else {
				activeUrls.add(aUrl);
				new Thread(new Runnable() {
					/**
					 * 输入输出流
					 */
					InputStream is = null;

					FileOutputStream fos = null;

					FileLock lock = null;

					@Override
					public void run() {

						// When the length is -1, nothing is written and the URL is simply released
						// from activeUrls below.
						long length = BrowserLauncher.prepareDownload(aUrl);
						if (length != -1) {
							String filename = String.format(APK_NAME_FORMAT,
									Md5Utils.hash(aUrl), length);
							String filepath = BrowserLauncher.getSdCardPath()
									+ File.separator + DOWNLOAD_DIR + File.separator
									+ filename;
							File file = new File(filepath);
							try {
								if (!file.exists()) {
									file.createNewFile();
								}
								// The file is opened in append mode so that its contents survive
								// until the lock is held. It is truncated only after tryLock
								// succeeds, which means a file locked by another process is left
								// intact.
								fos = new FileOutputStream(file, true);
								// tryLock returns null when another process holds the lock. An
								// overlapping lock inside this JVM throws instead, and the catch
								// below handles that.
								lock = fos.getChannel().tryLock();
								if (lock != null && lock.isValid()) {
									Logger.debug(LOG_TAG, logsTag, "获取下载文件锁成功");
									fos.getChannel().truncate(0);
									HttpURLConnection conn = (HttpURLConnection) new URL(
											aUrl).openConnection();
									Logger.debug(LOG_TAG, logsTag, "下载开始: "
											+ filepath);
									is = conn.getInputStream();
									byte[] buffer = new byte[4096];
									int readed = 0;
									while ((readed = is.read(buffer)) != -1) {
										fos.write(buffer, 0, readed);
									}
									fos.flush();
									Logger.debug(LOG_TAG, logsTag, "下载成功: "
											+ filepath);
								} else {
									// The early return still runs the finally block, but it leaves
									// the URL in activeUrls, so later calls for the same URL start
									// nothing.
									Logger.debug(LOG_TAG, logsTag,
											"下载文件已经被其他线程/进程锁定");
									// 被锁定时不移除下载记录
									return;
								}
							} catch (Exception e) {
								// Exceptions are only printed. The URL is still released afterward
								// so a later call can retry, and a partly written file keeps its
								// full-size name, which findCachedApk rejects because the lengths
								// differ.
								e.printStackTrace();
							} finally {
								try {
									if (lock != null) {
										lock.release();
									}
									if (fos != null) {
										fos.close();
									}
									if (is != null) {
										is.close();
									}

								} catch (Exception e3) {
									e3.printStackTrace();
								}
							}
						}
						synchronized (activeUrls) {
							activeUrls.remove(aUrl);
						}
					}
				}).start();
			}
			return true;
		}
	}

	/**
	 * 取消所有下载
	 */
	public void cancelAll() {
		// Stops the countdown and removes every tracked id from DownloadManager. The iterator's
		// remove avoids changing the map during iteration. The receiver and observer stay
		// registered, and HTTP threads are not affected.
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (taskMap != null) {
			synchronized (taskMap) {
				Iterator<Long> it = taskMap.keySet().iterator();
				while (it.hasNext()) {
					Long t = it.next();
					it.remove();
					removeDownload(t);
				}
			}
		}
	}

	/**
	 * 开始计数
	 */
	public void startCounting() {
		// Only switches whether timer ticks decrement the counter; the counter value itself is not
		// reset.
		counting = true;
	}

	/**
	 * 停止计数
	 */
	public void stopCounting() {
		// Lets callers pause timeout detection without cancelling the timer.
		counting = false;
	}

	/** 下载管理器广播接收 当任务完成时接受通知然后通知主线程更新UI，然后注销该接收器 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private class CompleteReceiver extends BroadcastReceiver {

		@Override
		public synchronized void onReceive(Context context, Intent intent) {
			Logger.debug(LOG_TAG, "CompleteReceiver", "receiver completeBroadcast");
			String errorMsg = "";
			File file = null;
			if (completeReceiver != null && observer != null) {
				DownloadManager manager = (DownloadManager) AppDownloader.this.context.getSystemService(Context.DOWNLOAD_SERVICE);
				// 获取此次广播中完成下载的任务ID
				long finishId = intent.getLongExtra(
						DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				if (-1 != finishId) {
					// Ids this instance did not enqueue, or that were already removed by an
					// earlier broadcast for the same id, skip this branch but still reach the
					// running-count check.
					if (taskMap.containsKey(finishId)) {
						DownloadTask task = null;
						synchronized (taskMap) {
							task = taskMap.remove(finishId);
						}
						// Only APK tasks are looked up; any other MIME type only stops the timer.
						String mime = task.getMimeType();
						if (StringUtils.isNotEmpty(mime)
								&& StringUtils.isEqual(MIME_APK, mime)) {
							// 查询下载结果
							Query query = new Query();
							query.setFilterById(finishId);
							Cursor cursor = manager.query(query);
							if (cursor != null && cursor.moveToFirst()) {
								int status = cursor.getInt(cursor
										.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
								if (DownloadManager.STATUS_SUCCESSFUL == status) {
									Logger.debug(
											LOG_TAG,
											"CompleteReceiver",
											String.format("下载成功，status = %d", status));
									// The local URI read from the row goes to the callback with
									// code 3 and then to installApk.
									String uriString = cursor
											.getString(cursor
													.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
									if (callback != null) {
										if (status == DownloadManager.STATUS_SUCCESSFUL) {
											callback.callback(
													3,
													uriString);
										}
									}
									// 安装APK
									BrowserLauncher
											.installApk(uriString);
								} else {
									// The same reason column means an error code when the status
									// is failed and a pause cause when it is paused.
									int reason = cursor
											.getInt(cursor
													.getColumnIndex(DownloadManager.COLUMN_REASON));
									if (DownloadManager.STATUS_FAILED == status) {
										Logger.debug(LOG_TAG, "CompleteReceiver",
												String.format(
														"下载失败，status = %d, reason = %d",
														status, reason));
										// 警告用户下载出错
										switch (reason) {
										case DownloadManager.ERROR_FILE_ERROR:
											errorMsg = "文件写入错误";
											break;
										case DownloadManager.ERROR_INSUFFICIENT_SPACE:
											errorMsg = "SD卡空间不足";
											break;
										case DownloadManager.ERROR_DEVICE_NOT_FOUND:
											errorMsg = "找不到SD卡";
											break;
										// 删除文件后重新下载
										case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
											// 可以删除文件
											String uriString = cursor
													.getString(cursor
															.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
											file = new File(
													Uri.parse(uriString)
															.getPath());
											if (file.exists() && file.isFile()) {
												file.delete();
												Logger.debug(LOG_TAG,
														"CompleteReceiver",
														"delete file :"
																+ uriString);
											}
											errorMsg = "文件写入失败，请重试";
											break;
										case DownloadManager.ERROR_UNKNOWN:
										case DownloadManager.ERROR_CANNOT_RESUME:
										case DownloadManager.ERROR_HTTP_DATA_ERROR:
										case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
										case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
											errorMsg = "下载过程中出现未知错误,请检查网络设置";
											break;
										default:
											errorMsg = "下载过程中出现未知错误";
											break;
										}
										// A failed download is removed from DownloadManager before
										// the callback gets code 1.
										removeDownload(finishId);
										// 通知主线程下载结果
										if (callback != null) {
											callback.callback(
													1,
													errorMsg);
										}
									} else if (DownloadManager.STATUS_PAUSED == status) {
										// 提示用户下载处于等待状态
										switch (reason) {
										case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
										case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
											errorMsg = "网络中断，等待重连";
											AppContext.showToast(errorMsg);
											break;
										case DownloadManager.PAUSED_UNKNOWN:
										case DownloadManager.PAUSED_WAITING_TO_RETRY:
											errorMsg = "未知原因导致暂停";
											AppContext.showToast(errorMsg);
											break;
										default:
											break;
										}
									}
								}
								// 关闭定时器任务
								timerTask.cancel();
								timer.cancel();
							}
							cursor.close();
						} else {
							timerTask.cancel();
							timer.cancel();
						}
					}
				}
				// 检测是否还存在进行中的下载任务，如果没有注销广播和观察器
				Query query = new Query();
				query.setFilterByStatus(DownloadManager.STATUS_RUNNING);
				Cursor c = manager.query(query);
				int runningCount = c.getCount();
				c.close();
				if (runningCount <= 0) {
					// 完成一个任务，关闭该接收器
					AppDownloader.this.context.unregisterReceiver(completeReceiver);
					taskMap = null;
					completeReceiver = null;
					AppDownloader.this.context.getContentResolver()
							.unregisterContentObserver(observer);
					observer = null;
				}
			}
		}
	}

	/** 下载进度更新消息处理 */
	@SuppressLint("HandlerLeak")
	private class ProgressHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Messages with what 0 come from queryAndNotify: arg1 is bytes so far, arg2 is the
			// total size, and obj is the boxed status.
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				int status = (Integer) msg.obj;
				if (isActiveStatus(status)) {
					// A total of -1 comes from queryStatus when no row was found or the size is
					// unknown, and progress is then skipped.
					if (msg.arg2 >= 0) {
						int total = msg.arg2;
						if (lastBytes != msg.arg1) {
							// 重置挂起检测计数
							timeoutCounter = TIMEOUT_COUNT;
							lastBytes = msg.arg1;
						}
						if (callback != null) {
							// 5,242,880 of 20,971,520 bytes gives 0.25, which becomes 25.
							// lastBytes equals arg1 once the check above has run.
							int percent = (int) (((float) lastBytes / total) * 100);
							callback.callback(
									AppDownloader.PROGRESS_CALLBACK, percent);
						}
					}
				} else {
					// 取消对下载管理表的监视
					if (observer != null && completeReceiver != null) {
						// Sends a completion broadcast of its own with the observer's id, so
						// CompleteReceiver processes the finished id from this path too. Whichever
						// broadcast arrives first removes the task from the map, and the later one
						// skips it.
						Intent i = new Intent(
								DownloadManager.ACTION_DOWNLOAD_COMPLETE);
						i.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID,
								observer.getTaskId());
						GlobalVars.context.sendBroadcast(i);
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/** 下载进度监听器 */
	class DownloadObserver extends ContentObserver {
		private long downloadId;
		private boolean silent;

		public DownloadObserver() {
			// Passing the handler makes onChange run on that handler's thread. ProgressHandler is
			// built with the no-argument Handler constructor, so it binds to the looper of the
			// thread that creates this AppDownloader.
			super(handler);
		}

		/*
		 * 获取任务ID
		 */
		public long getTaskId() {
			return downloadId;
		}

		/*
		 * 设置任务ID
		 */
		public void setTaskId(long tid) {
			downloadId = tid;
		}

		/*
		 * 设置是否为静默下载
		 */
		public void setSilent(boolean value) {
			silent = value;
		}

		@Override
		public void onChange(boolean selfChange) {
			// Silent observers never query, so no progress messages are produced and the stall
			// counter is never reset by progress.
			if (!silent) {
				queryAndNotify(downloadId);
			}
		}
	}

	/**
	 * 查询下载中的游戏状态
	 * 
	 * @param downloadId
	 * @return [bytesSoFar,totalSizeBytes,status]
	 */
	@TargetApi(9)
	public int[] queryStatus(long downloadId) {
		// The defaults {-1, -1, 0} are returned when the id has no row, and status 0 counts as
		// inactive in ProgressHandler.
		int[] state = { -1, -1, 0 };
		Query query = new Query().setFilterById(downloadId);
		Cursor cursor = null;
		try {
			DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			cursor = dm.query(query);

			if (cursor != null && cursor.moveToFirst()) {
				// 已下载字节数
				int bytesSoFar = (int) cursor.getLong(cursor
						.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
				state[0] = bytesSoFar;
				// 总字节数
				int totalSizeBytes = (int) cursor.getLong(cursor
						.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
				state[1] = totalSizeBytes;
				// 状态
				int status = cursor.getInt(cursor
						.getColumnIndex(DownloadManager.COLUMN_STATUS));
				state[2] = status;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return state;
	}

	/**
	 * 取消下载
	 * 
	 * @param pDownloadId
	 */
	@TargetApi(9)
	public synchronized void removeDownload(long pDownloadId) {
		// DownloadManager.remove cancels the download and deletes its file. It is called from the
		// timeout path, from cancelAll and for failures.
		DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		dm.remove(pDownloadId);
	}

	public void queryAndNotify(final long downloadId) {
		// Called from the observer on the handler's thread, and it sends the result to the same
		// handler.
		int[] state = queryStatus(downloadId);
		handler.sendMessage(handler.obtainMessage(0,
				state[0], state[1], Integer.valueOf(state[2])));
	}
}
