/*
 * Keeps each dialog added here in a static list so they can be closed together; dismissAll closes
 * those still showing and then empties the list, both under the class lock.
 */
package cn.uc.gamesdk.core.view;

import android.app.Dialog;

import java.util.ArrayList;
import java.util.List;

/**
 * SDK界面上弹出的对话框：界面销毁时一并关闭。
 */
public class PopupManager {
	private static final List<Dialog> popups = new ArrayList<Dialog>();

	public static synchronized void add(Dialog dialog) {
		popups.add(dialog);
	}

	/**
	 * 关闭所有弹出的对话框
	 */
	public static synchronized void dismissAll() {
		for (Dialog dialog : popups) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
		// Dialogs that were already dismissed are removed as well, so the list does not keep
		// holding them.
		popups.clear();
	}
}
