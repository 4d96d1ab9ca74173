/*
 * Login controller for account type 502 that keeps the token from a code-1 login response in a
 * static field, which FeedbackCtrl reads through getToken. For theme 100, createLayout builds a
 * LoginWidgetLayout with three listeners. Login calls performLogin and passes the response to
 * handleLoginResponse. Register hides the current layout and shows the factory's layout for theme
 * 101. Forgot-password opens the configured URL in a browser. Other themes use the superclass
 * layout.
 */
package cn.uc.gamesdk.core.view.widget.feedback;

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

public class SougouLoginCtrl extends UcLoginLayoutController implements
		WidgetFactory {
	private static final String LOG_TAG = "SougouLoginCtrl";
	/**
	 * Static, so shared by every instance; it is empty until a code-1 login response or setToken
	 * stores a value.
	 */
	private static String token = "";

	public SougouLoginCtrl(Activity activity,
			UniversalCallback<Activity> finishCallback) {
		super(activity, finishCallback);
	}

	public static void setToken(String token) {
		SougouLoginCtrl.token = token;
	}

	/**
	 * 获得搜狗号token
	 */
	public static String getToken() {
		// Reading while GlobalVars.loginSucceeded is false wipes the stored token, so it stays
		// empty even after that flag turns true, until a new login stores one.
		if (!GlobalVars.loginSucceeded) {
			SougouLoginCtrl.token = "";
		}
		return SougouLoginCtrl.token;
	}

	@Override
	protected int getAccountType() {
		return 502;
	}

	@Override
	protected CaptchaType getCaptchaType() {
		return CaptchaType.Sogoulogin;
	}

	@Override
	protected boolean isPasswordValid(String pwd) {
		// Only emptiness is checked here: any non-empty password passes, with no length rule.
		if (StringUtils.isEmpty(pwd)) {
			AppContext.showToast("请输入密码");
			return false;
		}
		return true;
	}

	@Override
	public void handleLoginResponse(HttpResponse loginResponse) {
		int code = loginResponse.getCode();
		// Only code 1 stores a token, and any other code keeps the previous value. A code-1 body
		// without a "token" key is reported with code 62 and also keeps the old value.
		switch (code) {
		case 1: {
			JSONObject tokenObject = loginResponse.getData();
			try {
				SougouLoginCtrl.token = tokenObject.getString("token");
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
			// Clicks are blocked while the switch runs and restored at the end, even when no
			// register layout was shown.
			v.setClickable(false);

			Logger.stat("lw.uc.register.page.b", "", "");
			if (null != currentLayout) {
				hideCurrentLayout();
				final AbsLoginWidgetCtrl registerCtrl = LoginWidgetFactory
						.create(101,
								activity);
				// If the factory returns any other controller type, the current layout is already
				// hidden and nothing replaces it.
				if (registerCtrl instanceof RegisterLayoutController) {
					final RegisterLayoutController registerLayout = (RegisterLayoutController) registerCtrl;
					registerLayout.setRefreshCallback(refreshCallback);
					registerLayout.show();

					// Focus is requested in a posted task so it runs after show() has returned.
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

	protected View.OnClickListener tokenListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			performLogin(502, new UniversalCallback<HttpResponse>() {
				@Override
				public void callback(Integer status, HttpResponse response) {
					handleLoginResponse(response);
				}
			});
		}

	};
	
	@Override
	public BaseLayout createLayout(int theme) {
		Logger.debug(LOG_TAG, "WidgetLayoutFactory", "生成搜狗登录界面");
		BaseLayout layout = null;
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
			String url = UiRexConfig.getEntryUrl("forget_pwd");
			
			if (!StringUtils.isEmpty(url)) {
				BrowserLauncher.openUrl(activity, url);
			} else {
				AppContext.showToast("url为空");
			}
		}
	};
}
