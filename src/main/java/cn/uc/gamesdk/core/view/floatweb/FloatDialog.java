/*
 * A Dialog with no title bar and a transparent window background, so only its content shows.
 * setLocation places it at an absolute pixel position over the activity.
 */
package cn.uc.gamesdk.core.view.floatweb;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

/**
 * 悬浮的对话框：无标题、透明背景，按所给的位置显示在Activity上。
 */
public class FloatDialog extends Dialog {

	public FloatDialog(Activity activity, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(activity, cancelable, cancelListener);
		// requestWindowFeature has to come before any content is set, so it is called in the
		// constructor.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	/**
	 * @param xy 对话框左上角的位置（像素）：{x, y}
	 */
	public void setLocation(int[] xy) {
		Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// With TOP|LEFT gravity, x and y are offsets from the top-left corner instead of from the
		// centred default. For example, {100, 200} puts the dialog's corner 100 px right and 200
		// px down.
		lp.gravity = Gravity.TOP | Gravity.LEFT;
		lp.x = xy[0];
		lp.y = xy[1];
		window.setAttributes(lp);
	}
}
