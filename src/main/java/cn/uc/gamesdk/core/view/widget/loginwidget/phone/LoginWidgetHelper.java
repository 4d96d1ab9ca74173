package cn.uc.gamesdk.core.view.widget.loginwidget.phone;

import android.app.Activity;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import cn.uc.gamesdk.core.login.PasswordUpdateCtrl;
import cn.uc.gamesdk.core.view.widget.config.BaseConfig;
import cn.uc.gamesdk.core.view.widget.layout.BaseLayout;
import cn.uc.gamesdk.core.view.widget.loginctrl.AbsLoginWidgetCtrl;
import cn.uc.gamesdk.core.view.widget.loginwidget.LoginWidgetFactory;
import cn.uc.gamesdk.core.view.widget.loginwidget.config.InputWidgetConfig;
import cn.uc.gamesdk.core.view.widget.loginwidget.config.UCLoginLayoutConfig;
import cn.uc.gamesdk.core.view.widget.loginwidget.view.LoginWidgetLayout;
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
	private static boolean forceUpdate = false;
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
		UCLoginLayoutConfig config = new UCLoginLayoutConfig(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
				460, 405, "", "bg.9.png");
		config.logoImageViewConfig.src = "logo.png";
		config.logoImageViewConfig.width = 80;
		config.logoImageViewConfig.height = 45;
		config.logoImageViewConfig.leftMargin = 24;
		config.logoImageViewConfig.topMargin = 24;
		config.titleConfig.width = 300;
		config.titleConfig.height = 45;
		config.titleConfig.leftMargin = 115;
		config.titleConfig.topMargin = 33;
		config.titleConfig.textColor = "#ffffff";
		config.titleConfig.textSize = 24;
		config.titleConfig.text = "<font color='#a0a0a0'>|</font> 修改密码";
		config.titleHintsConfig.visibile = false;

		setInputConfig(config.usernameInputWidgetConf, 94, "");
		config.usernameInputWidgetConf.rightButtonConfig.visibile = false;
		setInputConfig(config.passwordInputWidgetConf, 0, "请设置新密码(6-20位)");
		config.passwordInputWidgetConf.inputEditTextConfig.inputType = InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD;
		// 不强制修改时，密码行右端为“以后再说”
		config.passwordInputWidgetConf.rightButtonConfig.visibile = !forceUpdate;
		config.passwordInputWidgetConf.rightButtonConfig.text = "以后再说";
		config.passwordInputWidgetConf.rightButtonConfig.textColor = "#000000";
		config.passwordInputWidgetConf.rightButtonConfig.textSize = 18;
		config.passwordInputWidgetConf.rightButtonConfig.width = 100;
		config.passwordInputWidgetConf.rightButtonConfig.height = 50;
		config.passwordInputWidgetConf.rightButtonConfig.rightMargin = 7;
		config.passwordInputWidgetConf.rightButtonConfig.bgNormalPath = "btn_white.9.png";
		config.passwordInputWidgetConf.rightButtonConfig.bgFocusPath = "btn_white_press.9.png";

		config.tipsConfig.width = 386;
		config.tipsConfig.height = 40;
		config.tipsConfig.leftMargin = 24;
		config.tipsConfig.topMargin = 218;
		config.tipsConfig.textColor = "#a0a0a0";
		config.tipsConfig.textSize = 18;
		config.tipsConfig.text = forceUpdate ? "您的账号使用随机密码，请修改后进入游戏" : "您的账号使用随机密码，建议修改";

		config.buttonConfig.width = 410;
		config.buttonConfig.height = 60;
		config.buttonConfig.topMargin = 262;
		config.buttonConfig.bgNormalPath = "btn_orange.9.png";
		config.buttonConfig.bgFocusPath = "btn_orange_press.9.png";
		config.buttonConfig.textColor = "#ffffffff";
		config.buttonConfig.textSize = 24;
		config.buttonConfig.text = "确认修改";
		config.registerConfig.visibile = false;
		config.noticeConfig.visibile = false;
		config.thirdPartyConfig.visibile = false;
		config.resolutionAdapt();
		return config;
	}

	private static void setInputConfig(InputWidgetConfig config, int topMargin, String hint) {
		config.width = 410;
		config.height = 60;
		config.topMargin = topMargin;
		config.bgColor = "#ffffff";
		config.bgNormalPath = "input_bg.9.png";
		config.labelTextViewConfig.visibile = false;
		config.rightLabelTextViewConfig.visibile = false;
		config.inputEditTextConfig.height = 51;
		config.inputEditTextConfig.leftMargin = 5;
		config.inputEditTextConfig.textColor = "#000000";
		config.inputEditTextConfig.textSize = 24;
		config.inputEditTextConfig.hint = hint;
	}

	@Override
	public BaseLayout createLayout(int type) {
		LoginWidgetLayout layout = new LoginWidgetLayout(activity, type, (UCLoginLayoutConfig) getConfig());
		layout.setUsername(GlobalVars.ucAccount);
		layout.getUsernameInput().getEditText().setKeyListener(null);
		layout.setLoginListener(updateListener);
		layout.setForgetPasswordListener(laterListener);
		return layout;
	}

	private View.OnClickListener updateListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final String password = ((LoginWidgetLayout) currentLayout).getPasswordText();
			if (password.length() < 6 || password.length() > 20 || StringUtils.containsSpace(password)) {
				AppContext.showToast("密码要求6~20位之间，不能包含空格");
				return;
			}
			EventTracker.track("LW_CHANGEPASSWORD_B");
			handler.sendEmptyMessage(ACTION_SHOW);
			new Thread(new Runnable() {
				@Override
				public void run() {
					HttpResponse response = PasswordUpdateCtrl.updatePassword(password);
					handler.sendEmptyMessage(ACTION_HIDE);
					if (response.isSuccess()) {
						AppContext.showToast("密码修改成功");
						finish(response);
					} else {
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
			finish(null);
		}
	};

	/**
	 * 关闭所有登录界面，由登录回调继续完成登录
	 */
	private void finish(HttpResponse response) {
		LoginWidgetFactory.dismiss();
		if (loginCallback != null) {
			loginCallback.onSuccess(response, GlobalVars.curLoginVo);
		}
	}

	@Override
	protected boolean onBackKey(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0
				&& KeyEvent.KEYCODE_BACK == keyCode) {
			// 强制修改时返回键无效，否则等同于以后再说
			if (!forceUpdate) {
				finish(null);
			}
			return true;
		}
		return false;
	}
}
