/*
 * Static helpers built on GlobalVars.context and the lifecycle state inherited from ContextUtils.
 * They cover assets, orientation, free storage and memory checks, toasts, and foreground, running
 * and exiting state. Most methods read GlobalVars.context, so it has to be set before they are
 * called.
 */
package cn.uc.gamesdk.lib.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.StatFs;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.util.ContextUtils;

/**
 * 游戏应用的运行环境：Context、资源、存储、前后台状态与提示。
 */
public class AppContext extends ContextUtils {
	private static final long MB = 1024L * 1024L;

	public static Context getContext() {
		return GlobalVars.context;
	}

	public static InputStream openAsset(String path) throws IOException {
		return GlobalVars.context.getAssets().open(path);
	}

	public static boolean isLandscape() {
		return GlobalVars.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * @return 机身存储的剩余空间（MB）
	 */
	public static long getFreeStorageMb() {
		// Integer division rounds down to whole megabytes: 1,572,864 free bytes give 1.
		return new StatFs(GlobalVars.context.getFilesDir().getPath()).getAvailableBytes() / MB;
	}

	/**
	 * @return 可用内存不少于mb兆字节
	 */
	public static boolean hasEnoughMemory(int mb) {
		ActivityManager am = (ActivityManager) GlobalVars.context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(info);
		// mb is widened to long before the multiplication, so 4096 gives 4,294,967,296 bytes
		// without int overflow.
		return info.availMem >= mb * MB;
	}

	/**
	 * @return SD卡的剩余空间不少于mb兆字节
	 */
	public static boolean hasEnoughSdSpace(int mb) {
		return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes() >= mb * MB;
	}

	/**
	 * 在主线程显示Toast
	 */
	public static void showToast(final String msg) {
		// Posted to the global handler, so it can be called from any thread and the toast is made
		// on that handler's thread.
		GlobalVars.globalHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(GlobalVars.context, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * @return 游戏有Activity在前台
	 */
	public static boolean isForeground() {
		return resumedCount > 0;
	}

	/**
	 * @return 最上层的Activity，没有时为null
	 */
	public static Activity getTopActivity() {
		return topActivity;
	}

	/**
	 * @return 游戏有存活的Activity
	 */
	public static boolean isAppRunning() {
		return createdCount > 0;
	}

	/**
	 * @return 游戏正在退出：没有存活的Activity，或最上层的Activity正在结束
	 */
	public static boolean isExiting() {
		// True when no activity is alive or when the top one is finishing; a null top activity on
		// its own counts as not exiting.
		return !isAppRunning() || (topActivity != null && topActivity.isFinishing());
	}

	public static boolean isInitialized() {
		return GlobalVars.initSucceeded;
	}

	/**
	 * @return 正在登录界面
	 */
	public static boolean isInLoginScreen() {
		return GlobalVars.isInLogining;
	}

	public static boolean isScreenLocked() {
		KeyguardManager km = (KeyguardManager) GlobalVars.context.getSystemService(Context.KEYGUARD_SERVICE);
		// A missing keyguard service reads as unlocked.
		return km != null && km.isKeyguardLocked();
	}
}
