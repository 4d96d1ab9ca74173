/*
 * Lays out the message, image, spinner, input and confirm views that CaptchaDialog supplies,
 * inside its own dark vertical layout. prepareView makes the image reload when tapped. Cancel and
 * the back key send callback code 2. Confirm sends code 1 with the trimmed input and then stays
 * disabled. If a new image arrives while confirm is disabled, that is treated as a wrong code and
 * entry is allowed again.
 */
package cn.uc.gamesdk.core.view.widget.captcha;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.uc.gamesdk.lib.global.UniversalCallback;
import cn.uc.gamesdk.lib.util.DisplayUtil;
import cn.uc.gamesdk.lib.util.StringUtils;

/**
 * 图片验证码窗口：显示验证码图片（点击换一张），输入后确认回调1和输入的验证码，取消回调2。
 * 确认后窗口保持打开，由调用方在请求结束后关闭（CaptchaManager.dismiss）或换一张图片（CaptchaManager.refresh）。
 */
public class DefaultCaptchaDialog extends CaptchaDialog {

	public DefaultCaptchaDialog(Activity activity, CaptchaType type, String account,
			UniversalCallback<String> callback) {
		super(activity, account, callback);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setLoginType(type);
	}

	@Override
	protected void prepareView() {
		int padding = DisplayUtil.scale(20);
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(padding, padding, padding, padding);
		content.setBackgroundColor(Color.parseColor("#303030"));
		// The shared views may still belong to a layout from an earlier setup. They are removed
		// from their parent first, since a view that has a parent cannot be added to another.
		detach(messageView, imageView, progressView, inputView, confirmButton);

		messageView.setText("请输入图片中的验证码");
		messageView.setTextColor(Color.WHITE);
		messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtil.scale(22));
		content.addView(messageView);

		LinearLayout imageRow = new LinearLayout(context);
		imageRow.setGravity(Gravity.CENTER_VERTICAL);
		// Clear the old image so only the spinner shows until a new image arrives.
		imageView.setImageDrawable(null);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadImage();
			}
		});
		imageRow.addView(imageView, new LinearLayout.LayoutParams(DisplayUtil.scale(200), DisplayUtil.scale(70)));
		imageRow.addView(progressView);
		content.addView(imageRow);

		inputView.setText("");
		inputView.setSingleLine(true);
		inputView.setHint("验证码");
		content.addView(inputView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		LinearLayout buttons = new LinearLayout(context);
		Button cancelButton = new Button(context);
		cancelButton.setText("取消");
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog closes before the callback, so it is already gone when the caller
				// handles code 2.
				dismiss();
				callback.callback(2, null);
			}
		});
		buttons.addView(cancelButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		confirmButton.setText("确定");
		// Re-enabled in case a rebuild follows a confirm that left it disabled.
		confirmButton.setEnabled(true);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The input is trimmed. Empty or all-space input only changes the prompt and never
				// reaches the callback.
				String captcha = inputView.getText().toString().trim();
				if (StringUtils.isEmpty(captcha)) {
					messageView.setText("请输入验证码");
					return;
				}
				messageView.setText("正在验证...");
				// Disabled so that repeated taps send only one code 1 per image; showCaptchaImage
				// enables it again.
				confirmButton.setEnabled(false);
				callback.callback(1, captcha);
			}
		});
		buttons.addView(confirmButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		content.addView(buttons);

		setContentView(content);
		// Request the first image once the layout is in place.
		loadImage();
	}

	private void loadImage() {
		progressView.setVisibility(View.VISIBLE);
		loadCaptchaImage();
	}

	private static void detach(View... views) {
		for (View view : views) {
			// Only a LinearLayout parent is handled; a view under any other parent type stays
			// attached.
			if (view.getParent() instanceof LinearLayout) {
				((LinearLayout) view.getParent()).removeView(view);
			}
		}
	}

	/**
	 * 新的图片到达：可以重新输入
	 */
	@Override
	protected void showCaptchaImage(Drawable drawable) {
		progressView.setVisibility(View.GONE);
		imageView.setImageDrawable(drawable);
		// A disabled confirm means a code was sent and a new image came back instead of a dismiss,
		// so the input is cleared and entry is allowed again. Reloads started by tapping the image
		// keep the typed text.
		if (!confirmButton.isEnabled()) {
			messageView.setText("验证码错误，请重新输入");
			inputView.setText("");
			confirmButton.setEnabled(true);
		}
	}

	/**
	 * 返回键等同于取消
	 */
	@Override
	public void onBackPressed() {
		// Dialog.onBackPressed cancels the dialog when it is cancelable; code 2 is then sent, as
		// with the cancel button.
		super.onBackPressed();
		callback.callback(2, null);
	}
}
