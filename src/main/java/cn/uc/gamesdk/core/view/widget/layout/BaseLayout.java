/*
 * Base for SDK panels built from ViewConfig settings. rootLayout must be assigned before any add
 * helper runs. Each helper creates one widget, applies text and background, and places it in
 * rootLayout with params from createParams. Sizes are used as pixels, so configs must already be
 * scaled by resolutionAdapt. The text, image and link helpers skip invisible parts, while
 * addButton adds them as GONE.
 */
package cn.uc.gamesdk.core.view.widget.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.uc.gamesdk.core.view.DrawableUtil;
import cn.uc.gamesdk.core.view.widget.config.BaseConfig;
import cn.uc.gamesdk.core.view.widget.config.ViewConfig;
import cn.uc.gamesdk.lib.util.StringUtils;

/**
 * SDK界面（登录控件、对话框）布局的基类。子类在构造时调用buildLayout，按配置生成界面。
 */
public abstract class BaseLayout extends FrameLayout {
	protected Context context;
	protected ViewGroup rootLayout;
	private int layoutType;

	/**
	 * @param context
	 * @param layoutType 布局类型（登录控件的界面类型）
	 */
	public BaseLayout(Context context, int layoutType) {
		super(context);
		this.context = context;
		this.layoutType = layoutType;
	}

	/**
	 * @return 构造时传入的布局类型
	 */
	public int getLayoutType() {
		return layoutType;
	}

	/**
	 * 生成界面
	 */
	protected abstract void buildLayout();

	public abstract BaseConfig getConfig();

	/**
	 * 移除界面前释放资源
	 */
	public void release() {
	}

	/**
	 * 控件在面板中的位置：只给了右边距的靠右，只给了下边距的靠下，没有左边距的水平居中
	 */
	public static FrameLayout.LayoutParams createParams(ViewConfig config) {
		// A positive left margin wins. Otherwise a positive right margin pins the part to the
		// right, and with neither it is centered. Example: left 0 and right 20 give RIGHT.
		int horizontal = config.leftMargin > 0 ? Gravity.LEFT
				: (config.rightMargin > 0 ? Gravity.RIGHT : Gravity.CENTER_HORIZONTAL);
		// Bottom alignment needs a zero top margin and a positive bottom margin. Example: top 0
		// and bottom 10 give BOTTOM, while top 10 and bottom 10 stay TOP.
		int vertical = (config.topMargin == 0 && config.bottomMargin > 0) ? Gravity.BOTTOM : Gravity.TOP;
		// Only positive sizes are kept; 0 and negative values such as MATCH_PARENT become
		// WRAP_CONTENT.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				config.width > 0 ? config.width : LayoutParams.WRAP_CONTENT,
				config.height > 0 ? config.height : LayoutParams.WRAP_CONTENT, horizontal | vertical);
		params.setMargins(config.leftMargin, config.topMargin, config.rightMargin, config.bottomMargin);
		return params;
	}

	/**
	 * 按配置设置文字（支持html）、字号（像素）、颜色、提示和内边距
	 */
	public static void applyText(TextView view, ViewConfig config) {
		// The text is parsed as HTML, so markup renders, and a null text shows as empty.
		view.setText(Html.fromHtml(config.text == null ? "" : config.text));
		if (config.textSize > 0) {
			// The unit is pixels because textSize is already scaled; a size of 0 keeps the view's
			// default.
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, config.textSize);
		}
		if (StringUtils.isNotEmpty(config.textColor)) {
			// Color.parseColor throws IllegalArgumentException for a malformed color string.
			view.setTextColor(Color.parseColor(config.textColor));
		}
		if (StringUtils.isNotEmpty(config.hint)) {
			view.setHint(config.hint);
		}
		if (StringUtils.isNotEmpty(config.hintTextColor)) {
			view.setHintTextColor(Color.parseColor(config.hintTextColor));
		}
		// Only left and top padding are configurable; right and bottom padding are reset to 0.
		view.setPadding(config.leftPadding, config.topPadding, 0, 0);
	}

	/**
	 * 按配置设置背景：有图片时用图片（按下/获得焦点时用bgFocusPath），否则用背景色
	 */
	public static void applyBackground(View view, ViewConfig config) {
		if (StringUtils.isNotEmpty(config.bgNormalPath)) {
			DrawableUtil.setButtonBackground(view, config.bgNormalPath,
					StringUtils.isNotEmpty(config.bgFocusPath) ? config.bgFocusPath : config.bgNormalPath);
		} else if (StringUtils.isNotEmpty(config.bgColor)) {
			view.setBackgroundColor(Color.parseColor(config.bgColor));
		}
	}

	/**
	 * 按配置生成一个文字控件并加入面板，配置为不可见时不加入，返回null
	 */
	protected TextView addTextView(ViewConfig config) {
		if (!config.visibile) {
			return null;
		}
		TextView view = new TextView(context);
		view.setGravity(Gravity.CENTER_VERTICAL);
		applyText(view, config);
		applyBackground(view, config);
		rootLayout.addView(view, createParams(config));
		return view;
	}

	/**
	 * 按配置生成一个图片控件（src）并加入面板
	 */
	protected ImageView addImage(ViewConfig config) {
		if (!config.visibile) {
			return null;
		}
		ImageView view = new ImageView(context);
		view.setImageDrawable(DrawableUtil.loadDrawable(context, config.src));
		rootLayout.addView(view, createParams(config));
		return view;
	}

	/**
	 * 按配置生成一个按钮并加入面板
	 */
	protected Button addButton(ViewConfig config) {
		Button view = new Button(context);
		applyText(view, config);
		view.setGravity(Gravity.CENTER);
		applyBackground(view, config);
		// Unlike the other helpers, a hidden button is still created and added as GONE, so callers
		// always get a Button.
		view.setVisibility(config.visibile ? VISIBLE : GONE);
		rootLayout.addView(view, createParams(config));
		return view;
	}

	/**
	 * 按配置生成一个链接（文字加图标，按下时用textPressColor）并加入面板
	 */
	protected TextView addLink(ViewConfig config) {
		TextView view = addTextView(config);
		if (view == null) {
			return null;
		}
		view.setGravity(Gravity.CENTER);
		if (StringUtils.isNotEmpty(config.textPressColor) && StringUtils.isNotEmpty(config.textColor)) {
			view.setTextColor(DrawableUtil.createColorStateList(config.textColor, config.textPressColor));
		}
		Drawable icon = DrawableUtil.loadDrawable(context, config.icon);
		if (icon != null && config.iconDirection != 4) {
			// The icon is a square as tall as the text, at least 1 pixel, so a textSize of 0 still
			// gives non-empty bounds.
			int size = Math.max(config.textSize, 1);
			icon.setBounds(0, 0, size, size);
			int d = config.iconDirection;
			// The slots are left, top, right, bottom. Direction 1 fills top, 2 right, 3 bottom,
			// and 0 or any other value fills left. Example: the default 0 puts the icon left of
			// the text.
			view.setCompoundDrawables(d < 1 || d > 3 ? icon : null, d == 1 ? icon : null, d == 2 ? icon : null,
					d == 3 ? icon : null);
		}
		view.setClickable(true);
		return view;
	}
}
