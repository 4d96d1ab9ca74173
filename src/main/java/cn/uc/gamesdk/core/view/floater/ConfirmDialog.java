/*
 * Confirmation dialog for hiding the floating button, built in code by a nested builder. The
 * builder stores optional confirm and cancel listeners. create then lays out a white vertical
 * panel with the message and a right-aligned row holding the cancel and confirm buttons. Each
 * button dismisses the dialog before running its listener.
 */
package cn.uc.gamesdk.core.view.floater;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.uc.gamesdk.lib.util.DisplayUtil;

/**
 * 隐藏浮标的确认框。
 */
public class ConfirmDialog extends Dialog {

	/**
	 * Private, so dialogs can be created only through the builder.
	 */
	private ConfirmDialog(Activity activity) {
		super(activity);
	}

	public static class Builder {
		private final Activity activity;
		private View.OnClickListener confirmListener = null;
		private View.OnClickListener cancelListener = null;

		public Builder(Activity activity) {
			this.activity = activity;
		}

		public Builder setConfirmListener(View.OnClickListener listener) {
			confirmListener = listener;
			return this;
		}

		public Builder setCancelListener(View.OnClickListener listener) {
			cancelListener = listener;
			return this;
		}

		public ConfirmDialog create() {
			final ConfirmDialog dialog = new ConfirmDialog(activity);
			// requestWindowFeature has to be called before setContentView; calling it after
			// content is added throws.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			int pad = DisplayUtil.dipToPx(16);
			LinearLayout root = new LinearLayout(activity);
			root.setOrientation(LinearLayout.VERTICAL);
			root.setBackgroundColor(Color.WHITE);
			root.setPadding(pad, pad, pad, pad);
			TextView message = new TextView(activity);
			message.setTextColor(Color.DKGRAY);
			message.setText("确定隐藏浮标吗？隐藏后摇一摇手机可以重新显示。");
			root.addView(message);
			LinearLayout buttons = new LinearLayout(activity);
			buttons.setGravity(Gravity.RIGHT);
			// The listeners are read when create runs, so they must be set before calling it;
			// later setter calls do not affect a dialog that was already built.
			buttons.addView(createButton(dialog, "取消", cancelListener));
			buttons.addView(createButton(dialog, "确定", confirmListener));
			root.addView(buttons);
			dialog.setContentView(root);
			return dialog;
		}

		private Button createButton(final Dialog dialog, String text, final View.OnClickListener listener) {
			Button button = new Button(activity);
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Dismissing first closes the dialog even when no listener was set or the
					// listener throws.
					dialog.dismiss();
					if (listener != null) {
						listener.onClick(v);
					}
				}
			});
			return button;
		}
	}
}
