/*
 * Builds the account-completion dialog as a fixed-size FrameLayout whose children all come from
 * InitLoginInfoLayoutConfig, then exposes setters and listener hooks for a controller to drive it.
 * The constructor calls buildLayout once, so every field is set before any public method runs.
 * Three InputWidget rows are stacked by adding each row's bottom edge to the next row's top
 * margin, and the first row is read-only. A controller fills the rows, reports password strength
 * through setSafeLevel and setSafeLevelIcon, and toggles the alarm text and the button's enabled
 * state while a request is pending.
 */
package cn.uc.gamesdk.core.view.widget.loginwidget.view;

import android.app.Activity;
import android.graphics.Color;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.uc.gamesdk.core.view.DrawableUtil;
import cn.uc.gamesdk.core.view.widget.config.BaseConfig;
import cn.uc.gamesdk.core.view.widget.layout.BaseLayout;
import cn.uc.gamesdk.core.view.widget.loginwidget.config.InitLoginInfoLayoutConfig;

/**
 * 完善账号信息弹窗（类型8）：UC号、用户名、密码（带强度提示）、提示条和进入游戏按钮。
 */
public class InitLoginInfoLayoutViewWidget extends BaseLayout {
	private final InitLoginInfoLayoutConfig config;
	private TextView greetingView;
	private InputWidget ucidInput;
	private InputWidget loginNameInput;
	private InputWidget passwordInput;
	private TextView alarmView;
	private ImageView indicatorView;
	private Button actionButton;

	public InitLoginInfoLayoutViewWidget(Activity activity, int type, InitLoginInfoLayoutConfig config) {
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
		greetingView = addTextView(config.titleHintsConfig);

		// UC号、用户名、密码三行上下相连
		ucidInput = new InputWidget(context, config.ucidInputWidgetConfig);
		// Clearing the key listener stops typing and making the field unfocusable keeps it out of
		// focus traversal, so the value shown comes only from setUcid.
		ucidInput.getEditText().setKeyListener(null);
		ucidInput.getEditText().setFocusable(false);
		FrameLayout.LayoutParams params = createParams(config.ucidInputWidgetConfig);
		rootLayout.addView(ucidInput, params);
		// Bottom edge of the first row: a top margin of 100 from createParams and a height of 50
		// give 150, which is then added to the next row's own margin.
		int top = params.topMargin + config.ucidInputWidgetConfig.height;
		loginNameInput = new InputWidget(context, config.loginNameInputWidgetConf);
		params = createParams(config.loginNameInputWidgetConf);
		params.topMargin += top;
		rootLayout.addView(loginNameInput, params);
		// Same stacking for the password row: if the name row ends up at topMargin 160 with height
		// 50, the password row starts at 210 plus its own margin.
		top = params.topMargin + config.loginNameInputWidgetConf.height;
		passwordInput = new InputWidget(context, config.passwordInputWidgetConf);
		params = createParams(config.passwordInputWidgetConf);
		params.topMargin += top;
		rootLayout.addView(passwordInput, params);

		alarmView = addTextView(config.alarmConfig);
		if (alarmView != null) {
			// Hidden until showAlarm runs; every alarmView call is null-guarded, so the dialog
			// still works when no alarm view was created.
			alarmView.setVisibility(GONE);
		}
		indicatorView = addImage(config.indicatorConfig);
		if (indicatorView != null) {
			indicatorView.setScaleType(ImageView.ScaleType.FIT_XY);
		}
		addTextView(config.tipsConfig);
		actionButton = addButton(config.buttonConfig);

		addView(rootLayout, new FrameLayout.LayoutParams(config.background.width, config.background.height));
	}

	@Override
	public BaseConfig getConfig() {
		return config;
	}

	public void setPasswordWatcher(TextWatcher watcher) {
		passwordInput.getEditText().addTextChangedListener(watcher);
	}

	public void setActionListener(View.OnClickListener listener) {
		actionButton.setOnClickListener(listener);
	}

	/**
	 * 输入法的确认键执行与按钮相同的操作
	 */
	public void setConfirmListener(final View.OnClickListener listener) {
		// Fires the listener for every editor action, whatever the action id or key event, and
		// passes the EditText as the clicked view; returning true consumes the action.
		TextView.OnEditorActionListener action = new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				listener.onClick(v);
				return true;
			}
		};
		loginNameInput.getEditText().setOnEditorActionListener(action);
		passwordInput.getEditText().setOnEditorActionListener(action);
	}

	public void setDismissAlarmListener(View.OnClickListener listener) {
		if (alarmView != null) {
			alarmView.setOnClickListener(listener);
		}
	}

	public void setFocusChangeListener(View.OnFocusChangeListener listener) {
		loginNameInput.getEditText().setOnFocusChangeListener(listener);
		passwordInput.getEditText().setOnFocusChangeListener(listener);
	}

	public String getLoginName() {
		return loginNameInput.getText();
	}

	public String getPassword() {
		return passwordInput.getText();
	}

	/**
	 * @param editable 为false时用户名已确定，不能修改
	 */
	public void setLoginName(String name, boolean editable) {
		loginNameInput.setText(name);
		// Overrides the enabled flag the row got from its config.
		loginNameInput.getEditText().setEnabled(editable);
	}

	public void setLoginNameHint(String hint) {
		loginNameInput.getEditText().setHint(hint);
	}

	public void setPasswordHint(String hint) {
		passwordInput.getEditText().setHint(hint);
	}

	public void setUcid(String ucid) {
		ucidInput.setText(ucid);
	}

	/**
	 * 问候语中的玩家名（配置文字中的ALEX）换成昵称
	 */
	public void setNickname(String nickname) {
		if (greetingView != null) {
			// Re-reads the configured template on each call, so repeated calls do not stack
			// replacements; the result is parsed as HTML. nickname must be non-null because
			// String.replace rejects null.
			greetingView.setText(Html.fromHtml(config.titleHintsConfig.text.replace("ALEX", nickname)));
		}
	}

	/**
	 * @param thirdPartyLogin 为true时不需要设置用户名，隐藏用户名一行
	 */
	public void setThirdPartyLogin(boolean thirdPartyLogin) {
		// FrameLayout places each child by its own margins, so hiding this row leaves the password
		// row at its computed offset.
		loginNameInput.setVisibility(thirdPartyLogin ? GONE : VISIBLE);
	}

	public void setSafeLevel(String text, String color) {
		passwordInput.getRightLabel().setText(text);
		// color must be a string Color.parseColor accepts, such as #RRGGBB, or this throws
		// IllegalArgumentException.
		passwordInput.getRightLabel().setTextColor(Color.parseColor(color));
	}

	/**
	 * @param asset 强度图片，为空时不显示
	 */
	public void setSafeLevelIcon(String asset) {
		if (indicatorView != null) {
			indicatorView.setImageDrawable(DrawableUtil.loadDrawable(context, asset));
		}
	}

	/**
	 * @param loading 为true时等待中，按钮不可点击
	 */
	public void setLoading(boolean loading) {
		actionButton.setEnabled(!loading);
	}

	public void showAlarm(String message) {
		if (alarmView != null) {
			alarmView.setText(message);
			alarmView.setVisibility(VISIBLE);
		}
	}

	public void hideAlarm() {
		if (alarmView != null) {
			alarmView.setVisibility(GONE);
		}
	}
}
