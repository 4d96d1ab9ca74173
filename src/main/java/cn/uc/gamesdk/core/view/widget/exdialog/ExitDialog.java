/*
 * Builds the exit dialog from a JSON config with a coded fallback, and can replace the two buttons
 * with buttons from the current ad content. The Builder collects the content view and two
 * listeners, build creates and wires the dialog, and show displays it. show must come after build,
 * because the dialog field is null until then. The right button dismisses and then calls the exit
 * listener, while the close button, left button and cancel all go to the continue listener.
 */
package cn.uc.gamesdk.core.view.widget.exdialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

import cn.uc.gamesdk.core.config.UiRexConfig;
import cn.uc.gamesdk.core.view.widget.config.ViewConfig;
import cn.uc.gamesdk.core.view.widget.layout.BaseLayout;
import cn.uc.gamesdk.lib.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 退出对话框：中间内容放在ExDialogLayout中，右按钮退出，左按钮、关闭和返回键继续游戏。
 */
public class ExitDialog extends Dialog {
	private static final String TAG = "ExitDialog";
	private static final String CONFIG_PATH = "conf/widgetconf/exitDialog.json";

	public ExitDialog(Activity activity) {
		super(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The window background is transparent, so only the layout's own background shows.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	/**
	 * @return 当前H5工程中的配置，读取失败时为只有内容和两个按钮的配置
	 */
	private static ExDialogLayoutConfig loadConfig() {
		ExDialogLayoutConfig config = new ExDialogLayoutConfig();
		try {
			// parseJson handles its own errors and returns null, and that return value is ignored
			// here. The fallback below runs only when reading the file or building the JSONObject
			// throws.
			config.parseJson(new JSONObject(UiRexConfig.readFileInCurrentRexProj(CONFIG_PATH)), config);
		} catch (Exception e) {
			Logger.error(TAG, "loadConfig", "读取退出对话框配置失败", e);
			// A fresh object drops any values set before the failure.
			config = new ExDialogLayoutConfig();
			config.width = 600;
			config.height = 400;
			config.background.bgColor = "#E0222222";
			config.logoImageViewConfig.visibile = false;
			config.closeButtonConfig.visibile = false;
			config.titleConfig.visibile = false;
			config.exContentLayoutConfig.height = 260;
			// Worked layout in design pixels: buttons 260 wide at left 20 and 320 span 20 to 280
			// and 320 to 580 of the 600 width. A top margin of 300 plus a height of 80 ends at
			// 380, inside the 400 height.
			setButton(config.leftButtonConfig, 20, "继续游戏");
			setButton(config.rightButtonConfig, 320, "退出游戏");
		}
		// The loaded config and the fallback are both scaled here, once.
		config.resolutionAdapt();
		return config;
	}

	private static void setButton(ViewConfig button, int leftMargin, String text) {
		button.width = 260;
		button.height = 80;
		button.leftMargin = leftMargin;
		button.topMargin = 300;
		button.text = text;
		button.textSize = 30;
		button.textColor = "#FFFFFF";
	}

	public static class Builder {
		private final Activity activity;
		private View contentView = null;
		private DialogInterface.OnClickListener continueListener = null;
		private DialogInterface.OnClickListener exitListener = null;
		private ExitDialog dialog = null;

		private Builder(Activity activity) {
			this.activity = activity;
		}

		public static Builder create(Activity activity) {
			return new Builder(activity);
		}

		/**
		 * @param view 中间内容（ExContentLayoutFactory.getExContentView）
		 */
		public Builder setContentView(View view) {
			this.contentView = view;
			return this;
		}

		public Builder setContinueListener(DialogInterface.OnClickListener listener) {
			this.continueListener = listener;
			return this;
		}

		public Builder setExitListener(DialogInterface.OnClickListener listener) {
			this.exitListener = listener;
			return this;
		}

		public ExitDialog build() {
			dialog = new ExitDialog(activity);
			ExDialogLayoutConfig config = loadConfig();
			// 广告内容时，两个按钮是内容配置中的buttons（文字、图标与打开的业务）
			JSONArray buttons = ExContentLayoutFactory.currentConfig == null ? null
					: ExContentLayoutFactory.currentConfig.optJSONArray("buttons");
			// Ad buttons apply only when the content view is tagged TYPE_IMAGE and the array has
			// at least two entries. Entry 0 fills the left button and entry 1 the right, through
			// the same field-name matching as the file, and any further entries are ignored.
			if (contentView != null && Integer.valueOf(ExContentLayoutFactory.TYPE_IMAGE).equals(contentView.getTag())
					&& buttons != null && buttons.length() >= 2) {
				try {
					config.parseJson(new JSONObject().put("leftButtonConfig", buttons.getJSONObject(0))
							.put("rightButtonConfig", buttons.getJSONObject(1)), config);
				} catch (JSONException e) {
					Logger.error(TAG, "build", "广告按钮配置有误", e);
				}
			}
			ExDialogLayout layout = new ExDialogLayout(dialog, config, contentView);
			BaseLayout.applyBackground(layout, config.background);
			layout.setCloseClickListener(continueListener);
			layout.setLeftButtonClickListener(continueListener, false);
			layout.setRightButtonClickListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					// Dismiss first, then hand off to the exit listener.
					d.dismiss();
					exitListener.onClick(d, which);
				}
			}, false);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface d) {
					// Cancel counts as continuing, with 0 passed as the button index.
					continueListener.onClick(d, 0);
				}
			});
			dialog.setContentView(layout);
			return dialog;
		}

		public void show() {
			dialog.show();
		}
	}
}
