/*
 * Lays out a horizontal row: a wrap-sized caption followed by one ImageView per configured icon,
 * in the order getIcons returns them. Every icon shares the configured width, height and left
 * margin and uses its asset name as its content description. Only icons with a listener get a
 * click handler, and an empty icon list leaves just the caption.
 */
package cn.uc.gamesdk.core.view.widget.loginwidget.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.uc.gamesdk.core.view.DrawableUtil;
import cn.uc.gamesdk.core.view.widget.layout.BaseLayout;
import cn.uc.gamesdk.core.view.widget.loginwidget.config.ThirdPartyConfig;

/**
 * 其他登录方式一行：说明文字后按顺序排列的图标。
 */
public class ThirdPartyRow extends LinearLayout {

	public ThirdPartyRow(Context context, ThirdPartyConfig config) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		TextView caption = new TextView(context);
		BaseLayout.applyText(caption, config.captionConfig);
		addView(caption, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		for (ThirdPartyConfig.Icon item : config.getIcons()) {
			ImageView icon = new ImageView(context);
			icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
			icon.setImageDrawable(DrawableUtil.loadDrawable(context, item.icon));
			icon.setContentDescription(item.icon);
			if (item.listener != null) {
				icon.setOnClickListener(item.listener);
			}
			LayoutParams params = new LayoutParams(config.iconWidth, config.iconHeight);
			params.leftMargin = config.iconMargin;
			addView(icon, params);
		}
	}
}
