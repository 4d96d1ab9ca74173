/*
 * Builds the account-and-password login screen from UCLoginLayoutConfig: a header, a username row
 * stacked above a password row, tips, a login button, a register link, notice text and a row of
 * alternative login icons. The constructor builds everything once. A controller then attaches
 * listeners, reads the typed values and calls prepare before showing, so the notice appears only
 * when it has text. The password row's trailing button serves as forgot-password and the username
 * row's as the arrow that hideUsernameArrow removes.
 */
package cn.uc.gamesdk.core.view.widget.loginwidget.view;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.uc.gamesdk.core.view.widget.config.BaseConfig;
import cn.uc.gamesdk.core.view.widget.layout.BaseLayout;
import cn.uc.gamesdk.core.view.widget.loginwidget.config.UCLoginLayoutConfig;
import cn.uc.gamesdk.lib.util.StringUtils;

/**
 * 账号密码登录界面（SDK账号类型6，合作方账号类型100）。
 */
public class LoginWidgetLayout extends BaseLayout {
	private final UCLoginLayoutConfig config;
	private InputWidget usernameInput;
	private InputWidget passwordInput;
	private Button loginButton;
	private TextView registerView;
	private TextView noticeView;

	public LoginWidgetLayout(Activity activity, int type, UCLoginLayoutConfig config) {
		super(activity, type);
		this.config = config;
		buildLayout();
	}

	@Override
	protected void buildLayout() {
		rootLayout = new FrameLayout(context);
		applyBackground(rootLayout, config.background);
		addImage(config.logoImageViewConfig);
		addTextView(config.titleConfig);
		addTextView(config.titleHintsConfig);

		// 用户名和密码两行上下相连
		usernameInput = new InputWidget(context, config.usernameInputWidgetConf);
		rootLayout.addView(usernameInput, createParams(config.usernameInputWidgetConf));
		passwordInput = new InputWidget(context, config.passwordInputWidgetConf);
		FrameLayout.LayoutParams passwordParams = createParams(config.passwordInputWidgetConf);
		// Moves the password row down by the username row's configured top margin plus its height:
		// 80 and 48 make it start 128 below its own margin.
		passwordParams.topMargin += config.usernameInputWidgetConf.topMargin + config.usernameInputWidgetConf.height;
		rootLayout.addView(passwordInput, passwordParams);

		addTextView(config.tipsConfig);
		loginButton = addButton(config.buttonConfig);
		registerView = addLink(config.registerConfig);
		noticeView = addTextView(config.noticeConfig);
		rootLayout.addView(new ThirdPartyRow(context, config.thirdPartyConfig), createParams(config.thirdPartyConfig));

		addView(rootLayout, new FrameLayout.LayoutParams(config.background.width, config.background.height));
	}

	@Override
	public BaseConfig getConfig() {
		return config;
	}

	/**
	 * 显示前调用：公告有内容时才显示
	 */
	public void prepare() {
		if (noticeView != null) {
			// Decides from the text in the view at call time, so it has to run again after that
			// text changes.
			noticeView.setVisibility(StringUtils.isNotEmpty(noticeView.getText().toString()) ? VISIBLE : GONE);
		}
	}

	public void setRegisterListener(View.OnClickListener listener) {
		if (registerView != null) {
			registerView.setOnClickListener(listener);
		}
	}

	public void setLoginListener(View.OnClickListener listener) {
		loginButton.setOnClickListener(listener);
	}

	public void setForgetPasswordListener(View.OnClickListener listener) {
		passwordInput.setRightButtonListener(listener);
	}

	public void setInputRightButtonListener(View.OnClickListener listener) {
		usernameInput.setRightButtonListener(listener);
	}

	public void hideUsernameArrow() {
		usernameInput.hideRightButton();
	}

	public String getUsernameText() {
		return usernameInput.getText();
	}

	public void setUsername(String username) {
		usernameInput.setText(username);
	}

	public String getPasswordText() {
		return passwordInput.getText();
	}

	public InputWidget getUsernameInput() {
		return usernameInput;
	}

	public InputWidget getPasswordInput() {
		return passwordInput;
	}

	public View getLoginButton() {
		return loginButton;
	}
}
