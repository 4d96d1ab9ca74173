/*
 * Builds a fixed-position panel from a RegisterLayoutConfig and exposes its inputs and click hooks
 * to the controllers. The constructor stores the config and then calls buildLayout, which stacks
 * the views in a FrameLayout and adds that frame at the background size. The three links start
 * hidden and appear only once a controller gives them a listener.
 */
package cn.uc.gamesdk.core.view.widget.loginwidget.layout;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.uc.gamesdk.core.view.widget.config.BaseConfig;
import cn.uc.gamesdk.core.view.widget.layout.BaseLayout;
import cn.uc.gamesdk.core.view.widget.loginwidget.config.RegisterLayoutConfig;
import cn.uc.gamesdk.core.view.widget.loginwidget.view.InputWidget;

/**
 * 注册界面（类型4、101）、注册成功界面（类型5）和修改密码界面（类型7）：账号、密码两行和确认按钮，以及切换登录、返回和用户协议的链接。
 */
public class RegisterWidgetLayout extends BaseLayout {
	private final RegisterLayoutConfig config;
	private InputWidget accountInput;
	private InputWidget passwordInput;
	private Button confirmButton;
	private TextView switchView;
	private TextView backView;
	private TextView agreementView;

	public RegisterWidgetLayout(Context context, int type, RegisterLayoutConfig config) {
		super(context, type);
		this.config = config;
		// The config must be assigned before buildLayout runs, because every step of the build
		// reads it.
		buildLayout();
	}

	@Override
	protected void buildLayout() {
		rootLayout = new FrameLayout(context);
		applyBackground(rootLayout, config.background);
		addImage(config.logoImageViewConfig);
		addTextView(config.titleConfig);

		accountInput = new InputWidget(context, config.accountInputWidgetConf);
		rootLayout.addView(accountInput, createParams(config.accountInputWidgetConf));
		passwordInput = new InputWidget(context, config.passwordInputWidgetConf);
		FrameLayout.LayoutParams passwordParams = createParams(config.passwordInputWidgetConf);
		// Adds the account row's top and height to the password row's own margin. With design
		// values of 94 and 60 and a password topMargin of 0, the row starts at 154, just below the
		// account row.
		passwordParams.topMargin += config.accountInputWidgetConf.topMargin + config.accountInputWidgetConf.height;
		rootLayout.addView(passwordInput, passwordParams);

		addTextView(config.tipsConfig);
		confirmButton = addButton(config.buttonConfig);
		switchView = addLink(config.switchConfig);
		backView = addLink(config.backConfig);
		agreementView = addLink(config.agreementConfig);
		// 链接设置了点击响应才显示
		setLinkListener(switchView, null);
		// Each link is hidden the same way; setSwitchListener, setBackListener and
		// setAgreementListener later reveal them one by one.
		setLinkListener(backView, null);
		setLinkListener(agreementView, null);

		// The panel is added last, after every child view has been placed on the root, and is
		// sized from the background config.
		addView(rootLayout, new FrameLayout.LayoutParams(config.background.width, config.background.height));
	}

	@Override
	public BaseConfig getConfig() {
		return config;
	}

	public void setConfirmListener(View.OnClickListener listener) {
		confirmButton.setOnClickListener(listener);
	}

	public void setSwitchListener(View.OnClickListener listener) {
		setLinkListener(switchView, listener);
	}

	public void setBackListener(View.OnClickListener listener) {
		setLinkListener(backView, listener);
	}

	public void setAgreementListener(View.OnClickListener listener) {
		setLinkListener(agreementView, listener);
	}

	/**
	 * @param listener 为null时不显示该链接
	 */
	private static void setLinkListener(TextView link, View.OnClickListener listener) {
		link.setOnClickListener(listener);
		// GONE rather than INVISIBLE, so a hidden link takes no space. Passing a listener again
		// shows it.
		link.setVisibility(listener == null ? GONE : VISIBLE);
	}

	public InputWidget getAccountInput() {
		return accountInput;
	}

	public InputWidget getPasswordInput() {
		return passwordInput;
	}

	/**
	 * 填入账号和密码（推荐账号或注册成功的账号）
	 */
	public void fillAccount(String name, String password) {
		// Both rows are overwritten, including with empty text, so the caller must supply both
		// values.
		accountInput.setText(name);
		passwordInput.setText(password);
	}
}
