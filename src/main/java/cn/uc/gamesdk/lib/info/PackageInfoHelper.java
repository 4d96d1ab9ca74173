/*
 * Reads the host app's own package name, version code and version name through PackageManager.
 * getPackageInfo turns NameNotFoundException into null, and both version getters map that null to
 * 0 or "" so callers get neither an exception nor null.
 */
package cn.uc.gamesdk.lib.info;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * 游戏应用自身的包信息。
 */
public class PackageInfoHelper {

	private static PackageInfo getPackageInfo(Context context) {
		try {
			// Flags 0 asks only for basic package info, which already includes versionCode and
			// versionName.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}

	/**
	 * @return 游戏的版本号，取不到时为0
	 */
	public static int getVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? 0 : info.versionCode;
	}

	/**
	 * @return 游戏的版本名，取不到时为""
	 */
	public static String getVersionName(Context context) {
		PackageInfo info = getPackageInfo(context);
		// versionName can itself be null, hence the second check.
		return info == null || info.versionName == null ? "" : info.versionName;
	}
}
