/*
 * Shows notices as AlertDialogs and keeps the last one in a static field, so a new notice first
 * dismisses the one still on screen.
 */
package cn.uc.gamesdk.core.view.widget.notice;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import cn.uc.gamesdk.lib.log.Logger;

/**
 * 公告对话框：同一时刻只显示一个，新的公告替换正在显示的
 */
public class NoticeDialogManager {
	private static final String TAG = "NoticeDialogManager";
	private static NoticeDialogManager instance = null;
	/**
	 * Shared across calls because show is static; holds the last dialog created, which may already
	 * be dismissed.
	 */
	private static Dialog dialog = null;

	private NoticeDialogManager() {
	}

	public static synchronized NoticeDialogManager getInstance() {
		if (instance == null) {
			instance = new NoticeDialogManager();
		}
		return instance;
	}

	/**
	 * @return 新的默认配置，调用者可修改
	 */
	public NoticeDialogConfig getDefaultConfig() {
		return new NoticeDialogConfig();
	}

	/**
	 * 显示公告（在主线程调用），以返回键或点击对话框外关闭。
	 */
	public static synchronized void show(Context context, NoticeDialogConfig config) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		// Title and message come straight from the config, and cancelable lets the back key close
		// the dialog.
		dialog = new AlertDialog.Builder(context).setTitle(config.titleConfig.text)
				.setMessage(config.contentConfig.text).setCancelable(true).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		Logger.info(TAG, "show", "公告：" + config.titleConfig.text);
	}
}
