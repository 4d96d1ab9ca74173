package cn.uc.gamesdk.core.login;

import android.app.Activity;

import cn.uc.gamesdk.core.ctrl.CaptchaCtrl;
import cn.uc.gamesdk.core.view.widget.captcha.CaptchaDialog;
import cn.uc.gamesdk.core.view.widget.captcha.CaptchaType;
import cn.uc.gamesdk.core.view.widget.captcha.DefaultCaptchaDialog;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.global.UniversalCallback;
import cn.uc.gamesdk.lib.log.EventTracker;
import cn.uc.gamesdk.lib.log.Logger;

/**
 * 验证码窗口管理类。
 * 用于管理{@link CaptchaDialog}的显示与关闭。
 */
public class CaptchaManager {
	/**
	 * 保存当前CaptchaDialog的引用。
	 */
	private static CaptchaDialog captchaDialog = null;

	/**
	 * CaptchaCtrl calls this to close the dialog opened here. Its code and data are ignored.
	 */
	private static UniversalCallback<Object> dismissCallback = null;

	static {
		dismissCallback = new UniversalCallback<Object>() {

			@Override
			public void callback(Integer code, Object data) {
				dismiss();
			}

		};
	}

	/**
	 * 展示验证码窗口。
	 */
	public static void show(final CaptchaType captchaType, final Activity activity, final String imageUrl,
			final UniversalCallback<String> callback) {
		// Showing and dismissing are both posted to globalHandler, so they run in posting order on
		// that handler's thread.
		GlobalVars.globalHandler.post(new Runnable() {

			@Override
			public void run() {
				// 事件跟踪，登录相关验证码
				switch (captchaType) {
				case Login:
					Logger.logEvent("login_captcha_dialog_show", "", "");
					break;
				case Reg:
					Logger.logEvent("reg_captcha_dialog_show", "", "");
					break;
				case SendSmsCode:
					Logger.logEvent("send_smscode_captcha_dialog_show", "", "");
					break;
				case SmsCodeLogin:
					Logger.logEvent("smscode_login_captcha_dialog_show", "", "");
					break;
				case TicketLogin:
					Logger.logEvent("ticket_login_captcha_dialog_show", "", "");
					break;
				// Other types still show the dialog and track LW_CAPTCHA_SHOW, but log no
				// type-specific event.
				default:
					break;
				}
				// Only the newest dialog is kept. dismiss() closes this one, not any earlier
				// dialog.
				captchaDialog = new DefaultCaptchaDialog(activity, captchaType, imageUrl, callback);
				// CaptchaCtrl is given the dialog and the dismiss callback before the dialog is
				// shown.
				CaptchaCtrl.captchaDialog = captchaDialog;
				CaptchaCtrl.dismissCallback = dismissCallback;
				captchaDialog.show();
				EventTracker.track("LW_CAPTCHA_SHOW");
			}

		});
	}

	/**
	 * 关闭验证码窗口。
	 */
	private static void dismiss() {
		GlobalVars.globalHandler.post(new Runnable() {

			@Override
			public void run() {
				// The null check makes repeated dismiss calls harmless.
				if (captchaDialog != null) {
					captchaDialog.dismiss();
					captchaDialog = null;
				}
			}

		});
	}
}
