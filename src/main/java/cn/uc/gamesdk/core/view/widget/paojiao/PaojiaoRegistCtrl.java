/*
 * Registration controller for account type 501 whose layouts are all built by createStepWidget,
 * which createLayout calls. Themes 4 and 101 give the registration form, whose confirm button
 * starts registration. Theme 5 gives a success screen with read-only account and password fields,
 * whose confirm button logs in and stores the token in PaojiaoLoginCtrl. Stricter length rules for
 * password and username are applied here, and the username rule runs before the superclass check.
 */
package cn.uc.gamesdk.core.view.widget.paojiao;

import android.app.Activity;
import android.view.View;

import cn.uc.gamesdk.core.view.widget.loginwidget.layout.RegisterWidgetLayout;
import cn.uc.gamesdk.core.view.widget.loginwidget.config.RegisterLayoutConfig;
import cn.uc.gamesdk.core.view.widget.loginwidget.phone.RegisterLayoutController;
import cn.uc.gamesdk.lib.app.AppContext;
import cn.uc.gamesdk.lib.log.EventTracker;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.net.HttpResponse;
import cn.uc.gamesdk.lib.global.UniversalCallback;
import cn.uc.gamesdk.lib.util.StringUtils;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PaojiaoRegistCtrl extends RegisterLayoutController {
	private static final String LOG_TAG = "PaojiaoRegistCtrl";

	public PaojiaoRegistCtrl(Activity activity,
			UniversalCallback<Activity> finishCallback) {
		super(activity, finishCallback);
	}

	@Override
	public cn.uc.gamesdk.core.view.widget.layout.BaseLayout createLayout(int theme) {
		return this.createStepWidget(theme);
	}

	@Override
	protected boolean checkPassword(String password) {
		if (StringUtils.isEmpty(password)) {
			AppContext.showToast("密码不能为空");
			return false;
		} else if (!Pattern.compile("^.{6,30}$").matcher(password).find()) {
			AppContext.showToast("请输入6~30位密码");
			return false;
		}
		return true;
	}

	@Override
	protected boolean checkUsername(String username) {
		// An empty or 5-character username fails here with a toast; a username of 6 to 15
		// characters moves on to the superclass check.
		if (!Pattern.compile("^.{6,15}$").matcher(username).find()) {
			AppContext.showToast("请输入6~15位账号");
			return false;
		}
		return super.checkUsername(username);
	}

	@Override
	protected int getAccountType() {
		return 501;
	}

	@Override
	public RegisterWidgetLayout createStepWidget(int theme) {
		Logger.debug(LOG_TAG, "WidgetLayoutFactory", "生成泡椒注册界面");
		RegisterWidgetLayout layout = null;

		switch (theme) {
		case 4:
		case 101:
			RegisterLayoutConfig registerConfig = loadRegisterConfig();

			layout = new RegisterWidgetLayout(activity, theme, registerConfig);
			layout.setConfirmListener(submitListener);
			layout.setSwitchListener(switchToUcOrPhoneListener);

			layout.setBackListener(null);
			break;
		case 5: {
			RegisterLayoutConfig registerSuccessConfig = loadRegisterSuccessConfig();
			layout = new RegisterWidgetLayout(activity, theme,
					registerSuccessConfig);

			// Key listeners are removed and cursors hidden, so the shown account and password are
			// displayed but cannot be edited.
			layout.getAccountInput().getEditText().setKeyListener(null);
			layout.getAccountInput().getEditText().setCursorVisible(false);
			layout.getPasswordInput().getEditText().setKeyListener(null);
			layout.getPasswordInput().getEditText().setCursorVisible(false);
			// Confirm on this screen logs in instead of registering, which fills
			// PaojiaoLoginCtrl's token.
			layout.setConfirmListener(tokenListener);
			layout.setSwitchListener(switchToUcOrPhoneListener);
			break;
		}
		default:
			layout = super.createStepWidget(theme);
			break;
		}

		return layout;
	}

	private View.OnClickListener submitListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			EventTracker.track("LW_REGISTER_B");
			Logger.debug(LOG_TAG, "_completeRegisterListener", "开始注册泡椒账号");

			// The callback passed to doRegister has an empty body, so nothing here reacts to the
			// registration result.
			doRegister(false, new UniversalCallback<HttpResponse>() {

				@Override
				public void callback(Integer status,
						HttpResponse response) {
				}
			});
		}
	};

	protected View.OnClickListener tokenListener = new View.OnClickListener() {
		public void onClick(View v) {

			doLogin(new UniversalCallback<HttpResponse>() {
				@Override
				public void callback(Integer status, HttpResponse response) {
					int code = response.getCode();
					// Only code 1 sets the token. A response without a "token" key prints the
					// stack trace, reports code 62 and leaves the token as it was.
					switch (code) {
					case 1: {
						Logger.debug(LOG_TAG, "enterGameListener", "获取泡椒号token");
						JSONObject tokenObject = response.getData();
						try {
							PaojiaoLoginCtrl.setToken(tokenObject
									.getString("token"));
						} catch (JSONException e) {
							e.printStackTrace();
							Logger.report(LOG_TAG, "enterGameListener", "获取json数据异常",
									e.getMessage(), e,
									62, "core_3.4.17");
						}
						break;
					}
					default:
						break;
					}
				}
			});
		}
	};
}
