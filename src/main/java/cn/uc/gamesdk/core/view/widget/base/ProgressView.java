/*
 * An indeterminate ProgressBar, so it spins without showing any amount of progress.
 */
package cn.uc.gamesdk.core.view.widget.base;

import android.content.Context;
import android.widget.ProgressBar;

/**
 * 转圈的等待提示，用于等待服务器结果的对话框。
 */
public class ProgressView extends ProgressBar {

	public ProgressView(Context context) {
		super(context);
		setIndeterminate(true);
	}
}
