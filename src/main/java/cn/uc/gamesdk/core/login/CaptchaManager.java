/*
 * Shows, refreshes and closes a single captcha dialog, and fetches captcha images from the server.
 * show, dismiss and refresh each post their work to GlobalVars.globalHandler, so the shared
 * captchaDialog reference is read and replaced only inside those posted runnables, in the order
 * they were posted. loadImage instead calls the ucid.user.captcha API on a new thread and passes
 * the code and image to the callback on that thread.
 */
package cn.uc.gamesdk.core.login;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import org.json.JSONException;
import org.json.JSONObject;

import cn.uc.gamesdk.core.view.widget.captcha.CaptchaDialog;
import cn.uc.gamesdk.core.view.widget.captcha.CaptchaResponse;
import cn.uc.gamesdk.core.view.widget.captcha.CaptchaType;
import cn.uc.gamesdk.core.view.widget.captcha.DefaultCaptchaDialog;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.global.UniversalCallback;
import cn.uc.gamesdk.lib.log.EventTracker;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.net.ApiClient;
import cn.uc.gamesdk.lib.net.HttpResponse;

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
	 * 展示验证码窗口。
	 */
	public static void show(final CaptchaType captchaType, final Activity activity, final String imageUrl,
			final UniversalCallback<String> callback) {
		// Posting means a call from any thread builds the dialog on the handler's thread, and a
		// dismiss posted later runs after this show.
		GlobalVars.globalHandler.post(new Runnable() {

			@Override
			public void run() {
				// 事件跟踪，登录相关验证码
				switch (captchaType) {
				case Login:
					Logger.stat("login_captcha_dialog_show", "", "");
					break;
				case Reg:
					Logger.stat("reg_captcha_dialog_show", "", "");
					break;
				case SendSmsCode:
					Logger.stat("send_smscode_captcha_dialog_show", "", "");
					break;
				case SmsCodeLogin:
					Logger.stat("smscode_login_captcha_dialog_show", "", "");
					break;
				case TicketLogin:
					Logger.stat("ticket_login_captcha_dialog_show", "", "");
					break;
				default:
					break;
				}
				// Only the newest dialog is kept: one still open is closed first.
				if (captchaDialog != null) {
					captchaDialog.dismiss();
				}
				captchaDialog = new DefaultCaptchaDialog(activity, captchaType, imageUrl, callback);
				captchaDialog.show();
				EventTracker.track("LW_CAPTCHA_SHOW");
			}

		});
	}

	/**
	 * 关闭验证码窗口。
	 */
	public static void dismiss() {
		GlobalVars.globalHandler.post(new Runnable() {

			@Override
			public void run() {
				if (captchaDialog != null) {
					captchaDialog.dismiss();
					// Clearing the reference makes a later refresh do nothing and keeps the next
					// show from dismissing a dialog that is already closed.
					captchaDialog = null;
				}
			}

		});
	}

	/**
	 * 验证码输入错误等情况下，为当前的验证码窗口换一张图片
	 */
	public static void refresh() {
		GlobalVars.globalHandler.post(new Runnable() {

			@Override
			public void run() {
				if (captchaDialog != null) {
					// Asks the open dialog for a new image; if no dialog is open, or dismiss has
					// already run, nothing happens.
					captchaDialog.loadCaptchaImage();
				}
			}

		});
	}

	/**
	 * 向服务器取该账号的验证码图片（后台线程），回调得到图片，失败时为null
	 */
	public static void loadImage(final String account, final UniversalCallback<Drawable> callback) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				JSONObject params = new JSONObject();
				try {
					// If put fails, the error is only reported and the request still goes out with
					// whatever params holds.
					params.put("account", account);
				} catch (JSONException e) {
					Logger.report("CaptchaManager", "loadImage", "json", "", e, 2, "core_3.4.17");
				}
				HttpResponse response = ApiClient.request("ucid.user.captcha", params, "core_3.4.17");
				// An image is built only when the call succeeded and returned a data object;
				// otherwise the callback gets the response code with a null image.
				CaptchaResponse captcha = response.isSuccess() && response.getData() != null
						? new CaptchaResponse(response.getCode(), response.getData().optString("image"))
						: new CaptchaResponse(response.getCode(), (Drawable) null);
				// The callback runs on the worker thread, not the handler thread, so a caller that
				// touches views has to switch threads itself.
				callback.callback(captcha.getCode(), captcha.getImage());
			}

		}).start();
	}
}
