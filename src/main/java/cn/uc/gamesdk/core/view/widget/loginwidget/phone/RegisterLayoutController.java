/*
 * Controller for the type 4 register screen and the type 5 success screen. Both are built on
 * RegisterWidgetLayout with configs made by createBaseConfig. Register checks the inputs,
 * registers on a worker thread and, on success, swaps in a read-only success panel filled with the
 * returned name and password. Enter game logs in with the new account on another worker thread and
 * dismisses every login screen on success. Leaving either screen calls the refresh callback, or
 * opens type 6 when none is set, then closes this controller's screens. Subclasses can change the
 * account type, the configs and the input checks through the protected methods.
 */
package cn.uc.gamesdk.core.view.widget.loginwidget.phone;

import android.app.Activity;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import org.json.JSONObject;

import cn.uc.gamesdk.core.callback.CpCallbackNotifier;
import cn.uc.gamesdk.core.config.LoginFlags;
import cn.uc.gamesdk.core.config.LoginRecordStore;
import cn.uc.gamesdk.core.ctrl.AccountLoginFlow;
import cn.uc.gamesdk.core.ctrl.RegisterFlow;
import cn.uc.gamesdk.core.ctrl.UploadLogCtrl;
import cn.uc.gamesdk.core.view.widget.config.BaseConfig;
import cn.uc.gamesdk.core.view.widget.config.ViewConfig;
import cn.uc.gamesdk.core.view.widget.layout.BaseLayout;
import cn.uc.gamesdk.core.view.widget.loginctrl.AbsLoginWidgetCtrl;
import cn.uc.gamesdk.core.view.widget.loginwidget.LoginWidgetFactory;
import cn.uc.gamesdk.core.view.widget.loginwidget.config.InputWidgetConfig;
import cn.uc.gamesdk.core.view.widget.loginwidget.config.RegisterLayoutConfig;
import cn.uc.gamesdk.core.view.widget.loginwidget.layout.RegisterWidgetLayout;
import cn.uc.gamesdk.lib.app.AppContext;
import cn.uc.gamesdk.lib.app.request.RegisterRequest;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.global.UniversalCallback;
import cn.uc.gamesdk.lib.log.EventTracker;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.net.HttpResponse;
import cn.uc.gamesdk.lib.util.StringUtils;
import cn.uc.gamesdk.service.CommonService;

/**
 * 注册界面（类型4）和注册成功界面（类型5）：注册账号，成功后显示账号和密码，进入游戏时用新账号登录。
 */
public class RegisterLayoutController extends AbsLoginWidgetCtrl {
	private static final String TAG = "RegisterLayoutCtrl";

	/** 回到打开注册界面的登录界面 */
	private UniversalCallback<Object> refreshCallback = null;

	public RegisterLayoutController(Activity activity, UniversalCallback<Activity> finishCallback) {
		super(activity, finishCallback);
	}

	/**
	 * @param callback 离开注册界面回到登录界面时调用
	 */
	public void setRefreshCallback(UniversalCallback<Object> callback) {
		this.refreshCallback = callback;
	}

	/**
	 * 显示后把输入焦点放到账号输入框
	 */
	public void focusInput() {
		((RegisterWidgetLayout) currentLayout).getAccountInput().getEditText().requestFocus();
	}

	/**
	 * 注册的账号类型
	 */
	protected int getAccountType() {
		// Passed to RegisterFlow.register; a subclass can return a different type.
		return 0;
	}

	@Override
	protected BaseConfig getConfig() {
		// Builds a fresh, adapted register config on every call.
		return loadRegisterConfig();
	}

	@Override
	public BaseLayout createLayout(int type) {
		return createStepWidget(type);
	}

	/**
	 * 生成注册的界面：4 注册，5 注册成功
	 */
	public RegisterWidgetLayout createStepWidget(int type) {
		RegisterWidgetLayout layout;
		// Only type 5 gets the success panel. Any other type, not just 4, gets the register form.
		if (type == 5) {
			layout = new RegisterWidgetLayout(activity, type, loadRegisterSuccessConfig());
			// Both rows become read-only when their key listeners are dropped, so the account and
			// password shown cannot be edited.
			layout.getAccountInput().getEditText().setKeyListener(null);
			layout.getPasswordInput().getEditText().setKeyListener(null);
			layout.setConfirmListener(enterGameListener);
		} else {
			layout = new RegisterWidgetLayout(activity, type, loadRegisterConfig());
			layout.setConfirmListener(registerListener);
		}
		// Both panels get the same switch link back to login. The back and agreement links stay
		// hidden because no listener is set for them here.
		layout.setSwitchListener(switchToUcOrPhoneListener);
		return layout;
	}

	/**
	 * 注册界面的基础配置（未换算）：账号、密码两行，提示，按钮和三个链接
	 */
	static RegisterLayoutConfig createBaseConfig(String title, String button) {
		// The outer size fills the parent, while the panel and its nine-patch background are 460
		// by 405 design pixels.
		RegisterLayoutConfig config = new RegisterLayoutConfig(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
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
		// The title is HTML: a grey bar followed by the given title text.
		config.titleConfig.text = "<font color='#a0a0a0'>|</font> " + title;

		// The account row starts at 94. The password row's 0 is a gap, because the layout stacks
		// it below the account row at 154.
		setInputConfig(config.accountInputWidgetConf, 94, "账号", "4-16位字母、数字", InputType.TYPE_CLASS_TEXT);
		setInputConfig(config.passwordInputWidgetConf, 0, "密码", "6-20位字符", InputType.TYPE_CLASS_TEXT);

		config.tipsConfig.width = 386;
		config.tipsConfig.height = 40;
		config.tipsConfig.leftMargin = 24;
		// Vertical stack in design pixels: inputs from 94 to 214, tips from 218 to 258, the button
		// from 262 to 322, and the links 12 above the bottom of the 405-high panel.
		config.tipsConfig.topMargin = 218;
		config.tipsConfig.textColor = "#a0a0a0";
		config.tipsConfig.textSize = 18;

		config.buttonConfig.width = 410;
		config.buttonConfig.height = 60;
		config.buttonConfig.topMargin = 262;
		config.buttonConfig.bgNormalPath = "btn_orange.9.png";
		config.buttonConfig.bgFocusPath = "btn_orange_press.9.png";
		config.buttonConfig.textColor = "#ffffffff";
		config.buttonConfig.textSize = 24;
		config.buttonConfig.text = button;

		// With the margin rule of setLink, the switch link sits right, the back link left and the
		// agreement link in the centre.
		setLink(config.switchConfig, 0, 12, "已有账号，去登录");
		setLink(config.backConfig, 12, 0, "返回");
		setLink(config.agreementConfig, 0, 0, "用户协议");
		return config;
	}

	/**
	 * 面板底部的链接：只有右边距的靠右，只有左边距的靠左，都没有的居中
	 */
	private static void setLink(ViewConfig link, int leftMargin, int rightMargin, String text) {
		link.height = 40;
		link.leftMargin = leftMargin;
		link.rightMargin = rightMargin;
		link.bottomMargin = 12;
		link.textColor = "#a0a0a0";
		link.textPressColor = "#ffffff";
		link.textSize = 18;
		link.text = text;
	}

	private static void setInputConfig(InputWidgetConfig config, int topMargin, String label, String hint,
			int inputType) {
		config.width = 410;
		config.height = 60;
		config.topMargin = topMargin;
		config.bgColor = "#ffffff";
		config.bgNormalPath = "input_bg.9.png";
		config.labelTextViewConfig.width = 80;
		config.labelTextViewConfig.height = 60;
		config.labelTextViewConfig.leftMargin = 20;
		config.labelTextViewConfig.textColor = "#888888";
		config.labelTextViewConfig.textSize = 24;
		config.labelTextViewConfig.text = label;
		config.inputEditTextConfig.height = 60;
		config.inputEditTextConfig.leftMargin = 5;
		config.inputEditTextConfig.textColor = "#000000";
		config.inputEditTextConfig.textSize = 24;
		config.inputEditTextConfig.hint = hint;
		config.inputEditTextConfig.hintTextColor = "#a7a7a7";
		config.inputEditTextConfig.inputType = inputType;
		// The right-hand button and label are hidden on every register-style row.
		config.rightButtonConfig.visibile = false;
		config.rightLabelTextViewConfig.visibile = false;
	}

	/**
	 * 注册界面的配置
	 */
	protected RegisterLayoutConfig loadRegisterConfig() {
		RegisterLayoutConfig config = createBaseConfig("注册账号", "注册");
		config.tipsConfig.text = "账号可用于登录所有游戏";
		// Adaptation comes after every design value is set, so no value is left unscaled.
		config.resolutionAdapt();
		return config;
	}

	/**
	 * 注册成功界面的配置
	 */
	protected RegisterLayoutConfig loadRegisterSuccessConfig() {
		RegisterLayoutConfig config = createBaseConfig("注册成功", "进入游戏");
		config.tipsConfig.text = "请牢记您的账号和密码";
		config.resolutionAdapt();
		return config;
	}

	/**
	 * 用户名校验：不为空，不含空格
	 */
	protected boolean checkUsername(String username) {
		// Checked in order, empty first and then spaces, so only the first problem is shown.
		if (StringUtils.isEmpty(username)) {
			AppContext.showToast("请输入账号");
			return false;
		} else if (StringUtils.containsSpace(username)) {
			AppContext.showToast("账号不能包含空格");
			return false;
		}
		return true;
	}

	/**
	 * 密码校验：6~20位
	 */
	protected boolean checkPassword(String password) {
		// Rejects null and out-of-range lengths: 5 or 21 characters fail, while 6 and 20 pass.
		// Spaces are allowed here, unlike on the change-password screen.
		if (password == null || password.length() < 6 || password.length() > 20) {
			AppContext.showToast("请输入6~20位密码");
			return false;
		}
		return true;
	}

	/**
	 * 注册，成功后显示注册成功界面
	 * 
	 * @param randomPassword 由服务器生成账号和密码
	 * @param callback 注册结果，可为null
	 */
	protected void doRegister(final boolean randomPassword, final UniversalCallback<HttpResponse> callback) {
		RegisterWidgetLayout layout = (RegisterWidgetLayout) currentLayout;
		// The account is trimmed before the checks, so leading and trailing spaces do not trip the
		// space check. The password is taken exactly as typed.
		final String account = layout.getAccountInput().getText().trim();
		final String password = layout.getPasswordInput().getText();
		// With randomPassword the checks are skipped, and the row text, even when empty, is still
		// sent in the request.
		if (!randomPassword && !(checkUsername(account) && checkPassword(password))) {
			return;
		}
		// Progress is shown before the thread starts and hidden once a response arrives, whether
		// it succeeds or fails.
		handler.sendEmptyMessage(ACTION_SHOW);
		new Thread(new Runnable() {
			@Override
			public void run() {
				RegisterRequest request = new RegisterRequest();
				request.setName(account);
				request.setPassword(password);
				request.setRandomPassword(randomPassword);
				final HttpResponse response = RegisterFlow.register(getAccountType(), request);
				handler.sendEmptyMessage(ACTION_HIDE);
				if (response.isSuccess()) {
					EventTracker.track("LW_REGISTER_SUCC");
					// A missing data object is treated as empty, so both fields below fall back to
					// what was typed.
					JSONObject data = response.getData() == null ? new JSONObject() : response.getData();
					// Server values win over typed values. For example, with randomPassword the
					// returned name and password replace the empty inputs, while a missing key
					// keeps the typed value.
					final String name = data.optString("name", account);
					final String newPassword = data.optString("password", password);
					// Building and swapping the panel is posted to the handler instead of being
					// done on this worker thread.
					handler.post(new Runnable() {
						@Override
						public void run() {
							RegisterWidgetLayout success = createStepWidget(5);
							success.fillAccount(name, newPassword);
							// Replaces the register panel inside this same controller, which
							// matches the factory grouping type 5 under key 4.
							replaceLayout(success);
						}
					});
				} else {
					EventTracker.track("LW_REGISTER_FAIL");
					AppContext.showToast(StringUtils.isNotEmpty(response.getMessage()) ? response.getMessage() : "注册失败");
				}
				// Runs on the worker thread after either outcome, with the response code as the
				// first argument.
				if (callback != null) {
					callback.callback(response.getCode(), response);
				}
			}
		}).start();
	}

	/**
	 * 用注册的账号登录，成功后关闭登录界面
	 * 
	 * @param callback 登录结果，可为null
	 */
	protected void doLogin(final UniversalCallback<HttpResponse> callback) {
		handler.sendEmptyMessage(ACTION_SHOW);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Logs in with the account just registered. A null response is treated as a
				// failure and skips everything below except the callback.
				HttpResponse response = RegisterFlow.loginAfterRegister();
				handler.sendEmptyMessage(ACTION_HIDE);
				if (response != null && response.isSuccess()) {
					// The open and alpha flags from the response decide which page follows, and
					// alpha is checked first.
					GlobalVars.isOpen = response.isOpen();
					GlobalVars.isAlpha = response.isAlpha();
					if (GlobalVars.isAlpha) {
						AccountLoginFlow.showAlphaPage();
					} else if (!GlobalVars.isOpen) {
						AccountLoginFlow.showNotOpenPage();
					} else {
						// When the SDK is open and not alpha, the game is sent code -600. The
						// notifier, login records and flags are then cleared, and the SDK is
						// marked as not showing.
						CpCallbackNotifier.notifyLoginResult(-600, "登录退出");
						CpCallbackNotifier.reset();
						UploadLogCtrl.startUploadThread();
						CommonService.currentNativeSourcePageInfo = null;
						GlobalVars.isSdkShowing = false;
						LoginRecordStore.clear();
						LoginFlags.reset();
					}
					// Every login screen is dismissed after any successful login, whichever page
					// was chosen above.
					LoginWidgetFactory.dismiss();
				}
				if (callback != null) {
					// A missing response is reported with code -1.
					callback.callback(response == null ? -1 : response.getCode(), response);
				}
			}
		}).start();
	}

	private View.OnClickListener registerListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			EventTracker.track("LW_REGISTER_B");
			// Registers with the user's own account and password, with no result callback.
			doRegister(false, null);
		}
	};

	private View.OnClickListener enterGameListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			doLogin(null);
		}
	};

	/**
	 * 离开注册，回到登录界面（打开注册的界面，没有时为SDK账号登录界面）
	 */
	protected View.OnClickListener switchToUcOrPhoneListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			backToLogin();
		}
	};

	private void backToLogin() {
		Logger.debug(TAG, "backToLogin", "");
		// The next screen is requested before this controller closes its own screens.
		if (refreshCallback != null) {
			refreshCallback.callback(0, null);
		} else {
			LoginWidgetFactory.create(6, activity).show();
		}
		// Closes both the register and success panels of this controller, wherever the user left
		// from.
		closeAll();
	}

	@Override
	protected boolean onBackKey(int keyCode, KeyEvent event) {
		// Same rule as the change-password screen: only the first down event of the back key
		// leaves the register screens, and other events return false.
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0
				&& KeyEvent.KEYCODE_BACK == keyCode) {
			backToLogin();
			return true;
		}
		return false;
	}
}
