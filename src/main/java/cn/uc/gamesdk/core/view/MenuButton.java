/*
 * Top-bar text button whose rounded background can be shorter than the button and centred
 * vertically, so the touch area keeps the full height. The background is rebuilt from
 * contentHeight and the current height whenever either one changes. setEnabled hides the button by
 * making it invisible, and applyConfig sets the text and the action that the page asks for.
 */
package cn.uc.gamesdk.core.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.InsetDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

import cn.uc.gamesdk.lib.util.DisplayUtil;

/**
 * 顶栏的按钮：圆角背景的文字按钮。不可用（setEnabled(false)）时隐藏；
 * 背景可比按钮矮（setContentHeight），按钮本身的高度即点击区域。
 */
public class MenuButton extends TextView {
	private static final int BG_COLOR = Color.parseColor("#4A4A4A");
	private static final int BG_PRESS_COLOR = Color.parseColor("#1E1E1E");
	private static final int BORDER_COLOR = Color.parseColor("#6E6E6E");

	/**
	 * 0 means the background fills the full height.
	 */
	private int contentHeight = 0;
	private String action = null;

	public MenuButton(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		int padding = DisplayUtil.dipToPx(10);
		setPadding(padding, 0, padding, 0);
		updateBackground(0);
	}

	/**
	 * @param height 背景的高度（像素），按钮更高时背景上下居中
	 */
	public void setContentHeight(int height) {
		contentHeight = height;
		// getHeight is 0 before layout, which gives no inset; onSizeChanged then rebuilds the
		// background with the real height.
		updateBackground(getHeight());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateBackground(h);
	}

	private void updateBackground(int height) {
		// A 48px button with contentHeight 32 gets an inset of (48-32)/2 = 8px at top and bottom;
		// a button no taller than contentHeight gets no inset.
		int inset = contentHeight > 0 && height > contentHeight ? (height - contentHeight) / 2 : 0;
		setBackgroundDrawable(new InsetDrawable(
				DrawableUtil.createButtonDrawable(BG_COLOR, BG_PRESS_COLOR, BORDER_COLOR, 8), 0, inset, 0, inset));
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// INVISIBLE, unlike GONE, keeps the button's space, so neighbouring views do not shift.
		setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * @return 按钮显示且可点击
	 */
	public boolean isActive() {
		// Visibility can also be changed separately through setVisibility, so both enabled and
		// visible are checked.
		return isEnabled() && getVisibility() == View.VISIBLE;
	}

	/**
	 * 页面的按钮配置：text（文字）、btnAction（动作）
	 */
	public void applyConfig(JSONObject config) {
		if (config == null) {
			return;
		}
		// Keys are applied only when present, so a partial config keeps the other current value.
		if (config.has("text")) {
			setText(config.optString("text"));
		}
		if (config.has("btnAction")) {
			action = config.optString("btnAction");
		}
	}

	/**
	 * @return 页面配置的动作，没有时为null
	 */
	public String getAction() {
		return action;
	}
}
