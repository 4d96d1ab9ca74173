/*
 * Builds a vertical confirmation layout in code. It holds a centred title, a message that takes
 * the remaining height, and a row with an exit button and a continue button that split the width
 * equally. The view itself sets no click behaviour; callers attach handlers through the two
 * setters.
 */
package cn.uc.gamesdk.core.view.floatweb;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.uc.gamesdk.core.view.DrawableUtil;
import cn.uc.gamesdk.lib.util.DisplayUtil;

/**
 * 退出确认的内容：标题、提示，以及"退出"与"继续"两个按钮。
 */
public class ExitConfirmView extends LinearLayout {
	private final Button exitButton;
	private final Button continueButton;

	public ExitConfirmView(Activity activity, String title, String message, String exitText, String continueText) {
		super(activity);
		setOrientation(VERTICAL);
		// The 12 dp padding is used around the whole view and again above and below the message.
		int padding = DisplayUtil.dipToPx(12);
		setPadding(padding, padding, padding, padding);

		TextView titleView = new TextView(activity);
		titleView.setText(title);
		titleView.setTextColor(Color.BLACK);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		titleView.setGravity(Gravity.CENTER);
		addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		TextView messageView = new TextView(activity);
		messageView.setText(message);
		messageView.setTextColor(Color.DKGRAY);
		messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		messageView.setGravity(Gravity.CENTER);
		messageView.setPadding(0, padding, 0, padding);
		// Zero height with weight 1 lets the message fill whatever height the title and buttons
		// leave, when the parent gives this view a fixed height.
		LayoutParams messageParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);
		addView(messageView, messageParams);

		LinearLayout buttons = new LinearLayout(activity);
		buttons.setOrientation(HORIZONTAL);
		// Exit is grey and continue is orange, each with a darker shade as its second colour.
		exitButton = button(activity, exitText, Color.parseColor("#9E9E9E"), Color.parseColor("#757575"));
		continueButton = button(activity, continueText, Color.parseColor("#FF8A00"), Color.parseColor("#D96F00"));
		// Both buttons use zero width and weight 1, so they split the row evenly. The 6 dp margins
		// on their inner sides make a 12 dp gap between them.
		LayoutParams left = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
		left.rightMargin = DisplayUtil.dipToPx(6);
		LayoutParams right = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
		right.leftMargin = DisplayUtil.dipToPx(6);
		buttons.addView(exitButton, left);
		buttons.addView(continueButton, right);
		addView(buttons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Makes one button with white text. Its background comes from DrawableUtil, given the base
	 * colour and the darker colour, which fills both remaining colour arguments.
	 */
	private Button button(Activity activity, String text, int color, int pressColor) {
		Button button = new Button(activity);
		button.setText(text);
		button.setTextColor(Color.WHITE);
		button.setBackgroundDrawable(DrawableUtil.createButtonDrawable(color, pressColor, pressColor, 8));
		return button;
	}

	/**
	 * A later call replaces the earlier listener, and null clears it.
	 */
	public void setExitListener(View.OnClickListener listener) {
		exitButton.setOnClickListener(listener);
	}

	public void setContinueListener(View.OnClickListener listener) {
		continueButton.setOnClickListener(listener);
	}
}
