/*
 * Static helpers that hand work to the Android system: opening links, checking and launching other
 * apps, starting the package installer, checking external storage and permissions, probing a
 * download's size, and exiting the game. openUrl, launchApp and installApk catch
 * ActivityNotFoundException and report it with a false return or a log line instead. exitApp
 * finishes the Activity that ContextUtils last recorded as the topmost one.
 */
package cn.uc.gamesdk.lib.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import cn.uc.gamesdk.lib.app.AppContext;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.log.Logger;

/**
 * 与系统及其他应用的交互：浏览器、安装包、存储卡、权限、退出游戏。
 */
public class BrowserLauncher {
	private static final String TAG = "BrowserLauncher";
	private static final String APK_MIME = "application/vnd.android.package-archive";

	/**
	 * @return 应用拥有该权限
	 */
	public static boolean hasPermission(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * @param name 所选文件的地址的最后一段
	 * @return 文件在网络上（不在本机）
	 */
	public static boolean isRemoteFile(String name) {
		return name != null && name.matches("(?i)^(https?|ftp)://.*");
	}

	/**
	 * 用浏览器打开地址
	 * 
	 * @return 有可打开的应用
	 */
	public static boolean openUrl(Context context, String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// Starting an Activity from a non-Activity Context without FLAG_ACTIVITY_NEW_TASK
			// throws, so the flag is added only in that case.
			if (!(context instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			Logger.warn(TAG, "openUrl", "没有可打开地址的应用:" + url);
			return false;
		}
	}

	public static boolean isAppInstalled(String packageName) {
		try {
			GlobalVars.context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 启动已安装的应用
	 * 
	 * @return 已启动
	 */
	public static boolean launchApp(Activity activity, String packageName) {
		Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
		// getLaunchIntentForPackage gives null when the package is not installed or has no
		// launcher entry.
		if (intent == null) {
			return false;
		}
		try {
			activity.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/**
	 * 打开系统安装界面
	 * 
	 * @param apk 文件路径，或file://、content://地址
	 */
	public static void installApk(String apk) {
		Uri uri = apk.contains("://") ? Uri.parse(apk) : Uri.fromFile(new File(apk));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, APK_MIME);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			GlobalVars.context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Logger.warn(TAG, "installApk", "无法打开安装界面:" + apk);
		}
	}

	public static String getSdCardPath() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	public static boolean isSdcardMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 下载前取文件的大小（阻塞，须在后台线程调用）
	 * 
	 * @return 文件的字节数，取不到时为-1
	 */
	public static long prepareDownload(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("HEAD");
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			// Any non-2xx status gives -1: 404 / 100 is 4, while 200 and 206 both give 2.
			if (conn.getResponseCode() / 100 != 2) {
				return -1;
			}
			long length = conn.getContentLength();
			// getContentLength gives -1 when no length is sent, and a zero length is also reported
			// as -1.
			return length > 0 ? length : -1;
		} catch (IOException e) {
			Logger.warn(TAG, "prepareDownload", "取文件大小失败:" + url);
			return -1;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 提示后延时退出游戏：结束最上层的Activity，keepProcess为false时再结束进程
	 * 
	 * @param msg 提示，为空时不提示
	 */
	public static void exitApp(String msg, int delayMs, final boolean keepProcess) {
		if (StringUtils.isNotEmpty(msg)) {
			AppContext.showToast(msg);
		}
		// The work is posted to globalHandler and runs after delayMs, while the toast has already
		// been shown.
		GlobalVars.globalHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Logger.info(TAG, "exitApp", "退出游戏");
				// Logs are flushed first because nothing after killProcess gets to run.
				Logger.flush();
				if (ContextUtils.topActivity != null) {
					ContextUtils.topActivity.finish();
				}
				if (!keepProcess) {
					Process.killProcess(Process.myPid());
				}
			}
		}, delayMs);
	}
}
