/*
 * Builds one horizontal input row from an InputWidgetConfig: a left label, a single-line EditText,
 * a right label and a trailing button, added in that order. Only the EditText gets layout weight
 * 1, so it takes the width left over after its fixed-size or wrap-sized siblings. Owners reach the
 * parts through the getters and toggle the button with showRightButton and hideRightButton.
 */
package cn.uc.gamesdk.core.view.widget.loginwidget.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.uc.gamesdk.core.view.widget.config.ViewConfig;
import cn.uc.gamesdk.core.view.widget.layout.BaseLayout;
import cn.uc.gamesdk.core.view.widget.loginwidget.config.InputWidgetConfig;
import cn.uc.gamesdk.lib.util.StringUtils;

/**
 * 登录界面的一个输入行：左侧标签、输入框、右侧标签和输入框右端的按钮。
 */
public class InputWidget extends LinearLayout {
	private final TextView label;
	private final EditText editText;
	private final TextView rightLabel;
	private final Button rightButton;

	public InputWidget(Context context, InputWidgetConfig config) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		BaseLayout.applyBackground(this, config);

		label = new TextView(context);
		label.setGravity(Gravity.CENTER_VERTICAL);
		BaseLayout.applyText(label, config.labelTextViewConfig);
		addView(label, params(config.labelTextViewConfig, 0));
		label.setVisibility(config.labelTextViewConfig.visibile ? VISIBLE : GONE);

		editText = new EditText(context);
		editText.setSingleLine(true);
		editText.setGravity(Gravity.CENTER_VERTICAL);
		BaseLayout.applyText(editText, config.inputEditTextConfig);
		// An inputType of 0 keeps the EditText's default input type.
		if (config.inputEditTextConfig.inputType != 0) {
			editText.setInputType(config.inputEditTextConfig.inputType);
		}
		editText.setEnabled(config.inputEditTextConfig.enabled);
		// An empty bgColor gives a transparent background instead of the EditText's default.
		editText.setBackgroundColor(StringUtils.isNotEmpty(config.inputEditTextConfig.bgColor)
				? Color.parseColor(config.inputEditTextConfig.bgColor) : Color.TRANSPARENT);
		addView(editText, params(config.inputEditTextConfig, 1));

		rightLabel = new TextView(context);
		rightLabel.setGravity(Gravity.CENTER);
		BaseLayout.applyText(rightLabel, config.rightLabelTextViewConfig);
		addView(rightLabel, params(config.rightLabelTextViewConfig, 0));
		rightLabel.setVisibility(config.rightLabelTextViewConfig.visibile ? VISIBLE : GONE);

		rightButton = new Button(context);
		BaseLayout.applyText(rightButton, config.rightButtonConfig);
		rightButton.setGravity(Gravity.CENTER);
		rightButton.setPadding(0, 0, 0, 0);
		BaseLayout.applyBackground(rightButton, config.rightButtonConfig);
		addView(rightButton, params(config.rightButtonConfig, 0));
		rightButton.setVisibility(config.rightButtonConfig.visibile ? VISIBLE : GONE);
	}

	/**
	 * 宽度不大于0时自适应；weight为1的输入框占满剩余宽度
	 */
	private static LayoutParams params(ViewConfig config, float weight) {
		// Weighted children get width 0, so the weight alone decides their width. Examples: weight
		// 1 gives width 0; weight 0 with width 120 gives 120; weight 0 with width 0 gives
		// WRAP_CONTENT. Height follows the same rule: a positive value is used, otherwise
		// WRAP_CONTENT.
		LayoutParams params = new LayoutParams(weight > 0 ? 0 : config.width > 0 ? config.width
				: LayoutParams.WRAP_CONTENT, config.height > 0 ? config.height : LayoutParams.WRAP_CONTENT, weight);
		// Only horizontal margins are applied; the vertical position comes from the row's
		// center-vertical gravity.
		params.setMargins(config.leftMargin, 0, config.rightMargin, 0);
		return params;
	}

	public EditText getEditText() {
		return editText;
	}

	public String getText() {
		return editText.getText().toString();
	}

	public void setText(String text) {
		editText.setText(text);
	}

	public TextView getRightLabel() {
		return rightLabel;
	}

	public void showRightButton() {
		rightButton.setVisibility(View.VISIBLE);
	}

	public void hideRightButton() {
		rightButton.setVisibility(View.GONE);
	}

	public void setRightButtonListener(View.OnClickListener listener) {
		rightButton.setOnClickListener(listener);
	}
}
