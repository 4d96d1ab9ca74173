/*
 * Login controller for account type 501 with the PaojiaoLogin captcha. For theme 100, createLayout
 * builds a LoginWidgetLayout and wires register, login and forgot-password listeners; other themes
 * use the superclass layout. Besides handleLoginResponse, PaojiaoRegistCtrl also writes the token
 * through setToken after logging in from its registration-success screen, and getToken clears it
 * whenever GlobalVars.loginSucceeded is false.
 */
package cn.uc.gamesdk.core.view.widget.paojiao;

import android.app.Activity;
import android.view.View;

import cn.uc.gamesdk.core.config.UiRexConfig;
import cn.uc.gamesdk.core.view.widget.captcha.CaptchaType;
import cn.uc.gamesdk.core.view.widget.layout.BaseLayout;
import cn.uc.gamesdk.core.view.widget.loginctrl.AbsLoginWidgetCtrl;
import cn.uc.gamesdk.core.view.widget.loginctrl.WidgetFactory;
import cn.uc.gamesdk.core.view.widget.loginwidget.LoginWidgetFactory;
import cn.uc.gamesdk.core.view.widget.loginwidget.view.LoginWidgetLayout;
import cn.uc.gamesdk.core.view.widget.loginwidget.config.UCLoginLayoutConfig;
import cn.uc.gamesdk.core.view.widget.loginwidget.phone.RegisterLayoutController;
import cn.uc.gamesdk.core.view.widget.loginwidget.phone.UcLoginLayoutController;
import cn.uc.gamesdk.lib.app.AppContext;
import cn.uc.gamesdk.lib.log.EventTracker;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.net.HttpResponse;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.global.UniversalCallback;
import cn.uc.gamesdk.lib.util.BrowserLauncher;
import cn.uc.gamesdk.lib.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login controller whose token, once a code-1 login response arrives, is kept in a static field
 * shared by every instance and read back through getToken.
 */
public class PaojiaoLoginCtrl extends UcLoginLayoutController implements
		WidgetFactory {
	private static final String LOG_TAG = "PaojiaoLoginCtrl";
	private static String token = "";

	public PaojiaoLoginCtrl(Activity activity,
			UniversalCallback<Activity> finishCallback) {
		super(activity, finishCallback);
	}

	/**
	 * Called by PaojiaoRegistCtrl; it stores the value as given, with no check for null or empty.
	 */
	public static void setToken(String token) {
		PaojiaoLoginCtrl.token = token;
	}

	/**
	 * 获得泡椒号token
	 */
	public static String getToken() {
		// Example: a token stored at login and then read after GlobalVars.loginSucceeded has
		// become false returns "", and the field keeps "" from then on.
		if (!GlobalVars.loginSucceeded) {
			PaojiaoLoginCtrl.token = "";
		}
		return PaojiaoLoginCtrl.token;
	}

	@Override
	protected int getAccountType() {
		return 501;
	}

	@Override
	protected CaptchaType getCaptchaType() {
		return CaptchaType.PaojiaoLogin;
	}

	@Override
	protected boolean isPasswordValid(String pwd) {
		// A password of any non-empty length is accepted here; the 6 to 30 character rule applies
		// only to registration in PaojiaoRegistCtrl.
		if (StringUtils.isEmpty(pwd)) {
			AppContext.showToast("请输入密码");
			return false;
		}
		return true;
	}

	@Override
	public void handleLoginResponse(HttpResponse loginResponse) {
		int code = loginResponse.getCode();
		// Any code other than 1 leaves the previous token in place. A missing "token" key is
		// reported with code 62 and also leaves the old token.
		switch (code) {
		case 1: {
			JSONObject tokenObject = loginResponse.getData();
			try {
				PaojiaoLoginCtrl.token = tokenObject.getString("token");
			} catch (JSONException e) {
				Logger.report(LOG_TAG, "_enterGameListener", "获取json数据异常",
						e.getMessage(), e, 62, "core_3.4.17");
			}
			break;
		}
		default:
			break;
		}
	}

	protected View.OnClickListener registerListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			EventTracker.track("LW_TO_REGISTER_LAYOUT_B");
			// The view is unclickable during the switch and becomes clickable again before onClick
			// returns, whichever branch ran.
			v.setClickable(false);
			Logger.stat("lw.uc.register.page.b", "", "");
			if (null != currentLayout) {
				hideCurrentLayout();
				// Theme 101 is also one of the themes that PaojiaoRegistCtrl.createStepWidget
				// builds as its registration form.
				final AbsLoginWidgetCtrl registerCtrl = LoginWidgetFactory
						.create(101,
								activity);
				// Any other controller type leaves the screen with the current layout hidden and
				// nothing shown.
				if (registerCtrl instanceof RegisterLayoutController) {
					final RegisterLayoutController registerLayout = (RegisterLayoutController) registerCtrl;
					registerLayout.setRefreshCallback(refreshCallback);
					registerLayout.show();

					// Focusing is posted so it runs on a later turn of the handler, after show()
					// has returned.
					handler.post(new Runnable() {
						@Override
						public void run() {
							registerLayout.focusInput();
						}
					});
				}
			}
			v.setClickable(true);
		}
	};
	
	
	protected View.OnClickListener tokenListener = new View.OnClickListener(){
		public void onClick(View v) {
	
			// The response goes straight to handleLoginResponse, which stores the token on code 1;
			// status is ignored.
			performLogin(501, new UniversalCallback<HttpResponse>() {
				@Override
				public void callback(Integer status, HttpResponse response) {
					handleLoginResponse(response);
				}
			});
		
		}

	};
	
	@Override
	public BaseLayout createLayout(int theme) {
		Logger.debug(LOG_TAG, "WidgetLayoutFactory", "生成泡椒登录界面");
		BaseLayout layout = null;
		// Only theme 100 gets the three listeners below; other themes get whatever the superclass
		// builds.
		switch (theme) {
		case 100: {
			UCLoginLayoutConfig config = getLayoutConfig();			
			layout = new LoginWidgetLayout(activity, theme, config);
			((LoginWidgetLayout) layout).setRegisterListener(registerListener);
			((LoginWidgetLayout) layout).setLoginListener(tokenListener);
			((LoginWidgetLayout) layout).setForgetPasswordListener(browserForgetPasswordListener);
			break;
		}
		default: {
			layout = super.createLayout(theme);
			break;
		}
		}
		return layout;
	}
	
	protected View.OnClickListener browserForgetPasswordListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// An empty "forget_pwd" entry shows a toast instead of opening a browser.
			String url = UiRexConfig.getEntryUrl("forget_pwd");
			if (!StringUtils.isEmpty(url)) {
				BrowserLauncher.openUrl(activity, url);
			} else {
				AppContext.showToast("url为空");
			}
		}
	};
}
