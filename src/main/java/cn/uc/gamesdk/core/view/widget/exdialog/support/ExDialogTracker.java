/*
 * Static helpers for the exit dialog. trackClick reports events tagged with the current content
 * type and ad suffix, which callers set in the static fields beforehand. The other two load an ad
 * image and open an ad link, and each logs a warning on failure.
 */
package cn.uc.gamesdk.core.view.widget.exdialog.support;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import cn.uc.gamesdk.core.view.DrawableUtil;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.util.BrowserLauncher;

/**
 * 退出对话框的统计（显示与点击）、广告图片与广告链接。
 */
public class ExDialogTracker {
	private static final String TAG = "ExDialogTracker";

	/** 当前广告的编号后缀，如"_0001"，非广告内容时为空 */
	public static String idSuffix = "";
	/** 当前中间内容的类型（0按钮，1文字，2广告） */
	public static int contentType = 0;
	/** 玩家是否已操作本次显示的对话框 */
	public static boolean handled = false;

	/**
	 * 记录对话框的显示与点击
	 * 
	 * @param action 动作，如show、exit、close或配置的action
	 * @param area 区域：E对话框，L中间内容，B按钮
	 */
	public static void trackClick(String action, String area) {
		// Showing the dialog (area E) is not a player action; any other area marks the dialog as
		// handled.
		if (!"E".equals(area)) {
			handled = true;
		}
		// Example: action "exit", area "B", idSuffix "_0001" and contentType 2 report
		// "B_exit_0001" with the value "2".
		Logger.stat("exdialog", area + "_" + action + idSuffix, String.valueOf(contentType));
	}

	/**
	 * 读取广告图片（当前工程的界面图片）
	 * 
	 * @return 读取失败时为null
	 */
	public static Bitmap loadBannerBitmap(String iconPath, String id) {
		Drawable drawable = DrawableUtil.loadDrawable(GlobalVars.context, iconPath);
		if (drawable == null) {
			Logger.warn(TAG, "loadBannerBitmap", "读取广告图片失败:" + iconPath + " id=" + id);
			return null;
		}
		return DrawableUtil.toBitmap(drawable);
	}

	/**
	 * 用浏览器打开广告链接
	 */
	public static void openBanner(String url) {
		if (!BrowserLauncher.openUrl(GlobalVars.context, url)) {
			Logger.warn(TAG, "openBanner", "打开广告链接失败:" + url);
		}
	}
}
