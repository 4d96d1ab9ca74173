/*
 * Controller for the type 7 change-password screen. It reuses the register panel, with the account
 * row locked to the current SDK account. The static forceUpdate flag and loginCallback must be set
 * before the screen is built. The flag is read when the panel is built and again on each back
 * press. A valid new password is sent from a worker thread; on success, or on skipping, every
 * login screen is dismissed and the stored callback gets the current login data.
 */
package cn.uc.gamesdk.core.view.widget.loginwidget.phone;

import android.app.Activity;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;

import cn.uc.gamesdk.core.login.PasswordUpdateCtrl;
import cn.uc.gamesdk.core.view.widget.config.BaseConfig;
import cn.uc.gamesdk.core.view.widget.layout.BaseLayout;
import cn.uc.gamesdk.core.view.widget.loginctrl.AbsLoginWidgetCtrl;
import cn.uc.gamesdk.core.view.widget.loginwidget.LoginWidgetFactory;
import cn.uc.gamesdk.core.view.widget.loginwidget.config.RegisterLayoutConfig;
import cn.uc.gamesdk.core.view.widget.loginwidget.layout.RegisterWidgetLayout;
import cn.uc.gamesdk.lib.app.AppContext;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.global.UniversalCallback;
import cn.uc.gamesdk.lib.log.EventTracker;
import cn.uc.gamesdk.lib.net.HttpResponse;
import cn.uc.gamesdk.lib.util.StringUtils;

/**
 * 修改随机密码的界面（类型7）。修改成功或选择以后再说后，由登录回调继续完成登录；强制修改时不能跳过。
 */
public class LoginWidgetHelper extends AbsLoginWidgetCtrl {
	/**
	 * Static, so it is shared by every instance and stays set until it is changed.
	 */
	private static boolean forceUpdate = false;
	/**
	 * Static as well; it is read only inside finish.
	 */
	private static LoginCallback loginCallback = null;

	public LoginWidgetHelper(Activity activity, UniversalCallback<Activity> finishCallback) {
		super(activity, finishCallback);
	}

	/**
	 * @param force 必须修改密码，不能跳过
	 */
	public static void setForceUpdate(boolean force) {
		forceUpdate = force;
	}

	/**
	 * @param callback 修改成功或跳过后调用onSuccess（跳过时response为null）
	 */
	public static void setLoginCallback(LoginCallback callback) {
		loginCallback = callback;
	}

	@Override
	protected BaseConfig getConfig() {
		// Starts from the register defaults and relabels them. The account row keeps its register
		// label and hint.
		RegisterLayoutConfig config = RegisterLayoutController.createBaseConfig("修改密码", "确认修改");
		config.passwordInputWidgetConf.labelTextViewConfig.text = "新密码";
		// The password variation masks typed characters, unlike the plain-text rows of the
		// register screen.
		config.passwordInputWidgetConf.inputEditTextConfig.inputType = InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD;
		// The tip follows the flag as it is at build time, so the flag must already be set.
		config.tipsConfig.text = forceUpdate ? "您的账号使用随机密码，请修改后进入游戏" : "您的账号使用随机密码，建议修改";
		config.switchConfig.text = "以后再说";
		// Scaling runs after every text change and before the layout reads the config.
		config.resolutionAdapt();
		return config;
	}

	@Override
	public BaseLayout createLayout(int type) {
		RegisterWidgetLayout layout = new RegisterWidgetLayout(activity, type, (RegisterLayoutConfig) getConfig());
		// Fills the account row from the global SDK account. Dropping the key listener stops it
		// from being typed into.
		layout.getAccountInput().setText(GlobalVars.ucAccount);
		layout.getAccountInput().getEditText().setKeyListener(null);
		layout.setConfirmListener(updateListener);
		// 不强制修改时可以“以后再说”
		layout.setSwitchListener(forceUpdate ? null : laterListener);
		return layout;
	}

	private View.OnClickListener updateListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The password is not trimmed; any space is caught by the check below instead.
			final String password = ((RegisterWidgetLayout) currentLayout).getPasswordInput().getText();
			// Accepts 6 to 20 characters with no spaces. A 5- or 21-character password, or one
			// containing a space, is refused with a toast and no request is sent.
			if (password.length() < 6 || password.length() > 20 || StringUtils.containsSpace(password)) {
				AppContext.showToast("密码要求6~20位之间，不能包含空格");
				return;
			}
			EventTracker.track("LW_CHANGEPASSWORD_B");
			// The progress indicator is shown through the handler, and the worker hides it again
			// before it looks at the result.
			handler.sendEmptyMessage(ACTION_SHOW);
			new Thread(new Runnable() {
				@Override
				public void run() {
					// This runs on the worker thread, so the toasts and finish call below also run
					// off the handler's thread.
					HttpResponse response = PasswordUpdateCtrl.updatePassword(password);
					handler.sendEmptyMessage(ACTION_HIDE);
					if (response.isSuccess()) {
						AppContext.showToast("密码修改成功");
						// The response is passed on so the login callback can tell a real update
						// from a skip, which passes null.
						finish(response);
					} else {
						// Falls back to a generic message when the server's message is empty. The
						// screen stays open for another try.
						AppContext.showToast(StringUtils.isNotEmpty(response.getMessage()) ? response.getMessage()
								: "密码修改失败");
					}
				}
			}).start();
		}
	};

	private View.OnClickListener laterListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Skipping continues the login with a null response.
			finish(null);
		}
	};

	/**
	 * 关闭所有登录界面，由登录回调继续完成登录
	 */
	private void finish(HttpResponse response) {
		// Dismisses every controller, this one included, before the callback continues the login.
		LoginWidgetFactory.dismiss();
		// With no callback set, the screens close and nothing else happens.
		if (loginCallback != null) {
			loginCallback.onSuccess(response, GlobalVars.curLoginVo);
		}
	}

	@Override
	protected boolean onBackKey(int keyCode, KeyEvent event) {
		// Only the first down event of the back key is handled. Key repeats, the up event and
		// other keys fall through and return false.
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0
				&& KeyEvent.KEYCODE_BACK == keyCode) {
			// 强制修改时返回键无效，否则等同于以后再说
			if (!forceUpdate) {
				finish(null);
			}
			// The key is consumed in both cases, so a forced update cannot be backed out of.
			return true;
		}
		return false;
	}
}
