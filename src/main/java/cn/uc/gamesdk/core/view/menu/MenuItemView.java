/*
 * One menu entry built in code: a fixed-size icon inside a frame, then a single-line title, styled
 * from a MenuItemConfig. setExpanded switches the icon, background and text colour between the
 * default and selected values. The width is at least the screen width divided by the item count,
 * unless useWrapWidth has been called, in which case it follows the content.
 */
package cn.uc.gamesdk.core.view.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.uc.gamesdk.core.view.DrawableUtil;
import cn.uc.gamesdk.lib.config.menu.model.MenuItemConfig;
import cn.uc.gamesdk.lib.util.DisplayUtil;
import cn.uc.gamesdk.lib.util.StringUtils;

/**
 * 一个菜单项：图标（第一个子视图，气泡附在其上）与标题，展开（选中）时换用选中的图标、背景与颜色。
 */
@SuppressLint("ViewConstructor")
public class MenuItemView extends LinearLayout {
	/** 图标边长（dp） */
	private static final int ICON_SIZE = 27;
	private final MenuItemConfig itemConfig;
	private final ImageView iconView;
	private final TextView titleView;
	/**
	 * Once true, updateWidth no longer sets a minimum width.
	 */
	private boolean wrapWidth = false;

	public MenuItemView(Context context, MenuItemConfig itemConfig) {
		this(context, itemConfig, 0);
	}

	/**
	 * @param itemCount 菜单项的数量，菜单项平分屏幕宽度；为0时按内容宽度
	 */
	public MenuItemView(Context context, MenuItemConfig itemConfig, int itemCount) {
		super(context);
		this.itemConfig = itemConfig;
		setGravity(Gravity.CENTER_HORIZONTAL);
		// The config's left and right margins are applied as inner padding in dp, so they count
		// inside the item's width.
		setPadding(DisplayUtil.dipToPx(itemConfig.getMarginLeft()), 0, DisplayUtil.dipToPx(itemConfig.getMarginRight()), 0);

		FrameLayout iconFrame = new FrameLayout(context);
		iconView = new ImageView(context);
		iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		int iconSize = DisplayUtil.dipToPx(ICON_SIZE);
		// The icon is fixed at 27 dp square and centred in its frame, whatever the image size.
		iconFrame.addView(iconView, new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER));
		addView(iconFrame, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		titleView = new TextView(context);
		titleView.setGravity(Gravity.CENTER);
		titleView.setSingleLine(true);
		titleView.setText(itemConfig.getTitle());
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, itemConfig.getTitleFontSize());
		addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		// Start collapsed so the default icon and colour are set before the first layout.
		setExpanded(false);
		if (itemCount > 0) {
			updateWidth(itemCount);
		}
	}

	/**
	 * 菜单项按内容宽度，不再平分屏幕宽度
	 */
	public void useWrapWidth() {
		wrapWidth = true;
		// Clearing the minimum lets the item shrink to its content.
		setMinimumWidth(0);
	}

	/**
	 * 按菜单项数量平分屏幕宽度
	 */
	public void updateWidth(int count) {
		if (!wrapWidth && count > 0) {
			// This sets a minimum only, so longer content can still widen the item. For example, a
			// 1080 px screen and 4 items give 270 px each. A count of zero is skipped, which also
			// avoids dividing by zero.
			setMinimumWidth(getResources().getDisplayMetrics().widthPixels / count);
		}
	}

	/**
	 * 展开（选中）或收拢菜单项
	 */
	public void setExpanded(boolean expanded) {
		// The selected icon is used only when the item is expanded and that icon is configured.
		// Otherwise the default icon is kept.
		String icon = expanded && StringUtils.isNotEmpty(itemConfig.getSelectedIcon()) ? itemConfig.getSelectedIcon()
				: itemConfig.getDefaultIcon();
		iconView.setImageDrawable(loadIcon(icon));
		// Collapsed items have no background, and an empty selected-background name also gives
		// none.
		setBackgroundDrawable(expanded ? loadIcon(itemConfig.getSelectedBackgroundIcon()) : null);
		titleView.setTextColor(expanded ? itemConfig.getSelectedFontColor() : itemConfig.getDefaultFontColor());
	}

	private static Drawable loadIcon(String name) {
		// An empty name gives null, which clears the image instead of loading a file.
		return StringUtils.isEmpty(name) ? null : DrawableUtil.loadBitmapDrawable(name);
	}

	public TextView getTitleView() {
		return titleView;
	}

	public MenuItemConfig getItemConfig() {
		return itemConfig;
	}
}
