/*
 * Builds the phone login screen, where a single InputWidget holds either the phone number or the
 * SMS code, depending on the layout type. For type 2 the number the code was sent to is kept in
 * sentPhone and shown in the tips text, while the input holds the code. The other parts are the
 * header, tips, primary button, register link, notice and alternative login icons.
 */
package cn.uc.gamesdk.core.view.widget.loginwidget.view;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.uc.gamesdk.core.view.widget.config.BaseConfig;
import cn.uc.gamesdk.core.view.widget.layout.BaseLayout;
import cn.uc.gamesdk.core.view.widget.loginwidget.config.PhoneLoginLayoutConfig;

/**
 * 手机号登录界面：类型1 输入手机号发送验证码，2 输入短信验证码，3 已记住的手机号。
 */
public class PhoneInputLayout extends BaseLayout {
	private final PhoneLoginLayoutConfig config;
	private InputWidget inputWidget;
	private TextView tipsView;
	private Button primaryButton;
	private TextView registerView;
	/** 类型2：验证码发送到的手机号 */
	private String sentPhone = "";

	public PhoneInputLayout(Activity activity, int type, PhoneLoginLayoutConfig config) {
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

		inputWidget = new InputWidget(context, config.inputWidgetConfig);
		rootLayout.addView(inputWidget, createParams(config.inputWidgetConfig));

		tipsView = addTextView(config.tipsConfig);
		primaryButton = addButton(config.buttonConfig);
		registerView = addLink(config.registerConfig);
		addTextView(config.noticeConfig);
		rootLayout.addView(new ThirdPartyRow(context, config.thirdPartyConfig), createParams(config.thirdPartyConfig));

		addView(rootLayout, new FrameLayout.LayoutParams(config.background.width, config.background.height));
	}

	@Override
	public BaseConfig getConfig() {
		return config;
	}

	/**
	 * 类型2时为验证码发送到的手机号，其他类型为输入框中的手机号
	 */
	public String getPhone() {
		// Input is trimmed, so " 123 " comes back as "123".
		return getLayoutType() == 2 ? sentPhone : inputWidget.getText().trim();
	}

	public String getSmsCode() {
		return inputWidget.getText().trim();
	}

	public void setCodeText(String code) {
		inputWidget.setText(code);
	}

	public void setPhone(String phone) {
		inputWidget.setText(phone);
	}

	/**
	 * 类型2：记下验证码发送到的手机号并显示在提示中
	 */
	public void setSentPhone(String phone) {
		sentPhone = phone;
		if (tipsView != null) {
			// The configured tips text is a format string: "sent to %s" with "123" shows "sent to
			// 123", and a text without a specifier is shown unchanged. The number is stored even
			// when there is no tips view.
			tipsView.setText(String.format(config.tipsConfig.text, phone));
		}
	}

	/**
	 * 类型2：清空已输入的验证码
	 */
	public void resetSmsPanel() {
		inputWidget.setText("");
	}

	public void requestInputFocus() {
		inputWidget.getEditText().requestFocus();
	}

	public void setHistoryButtonVisible(boolean visible) {
		if (visible) {
			inputWidget.showRightButton();
		} else {
			inputWidget.hideRightButton();
		}
	}

	public void setRegisterListener(View.OnClickListener listener) {
		if (registerView != null) {
			registerView.setOnClickListener(listener);
		}
	}

	public void setPrimaryButtonListener(View.OnClickListener listener) {
		primaryButton.setOnClickListener(listener);
	}

	public void setInputRightButtonListener(View.OnClickListener listener) {
		inputWidget.setRightButtonListener(listener);
	}
}
