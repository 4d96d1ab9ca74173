/*
 * Builds a QQ login panel for users who have logged in before: it shows their saved accounts in a
 * list and reports button taps through one shared integer callback. The constructor keeps the
 * config and callback, then buildLayout stacks a background, an optional HTML banner, a
 * HistoryLoginView, a login button, an optional notice and an optional switch-account link inside
 * a FrameLayout sized by config. The same callback goes to the history list and fires 1 for the
 * login button and 2 or 3 for the switch link in landscape or portrait. selectHistory and
 * setLoginInfo only forward to the history list, which buildLayout always creates.
 */
package cn.uc.gamesdk.core.view.widget.login;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.uc.gamesdk.core.view.widget.config.BaseConfig;
import cn.uc.gamesdk.core.view.widget.layout.BaseLayout;
import cn.uc.gamesdk.core.view.DrawableUtil;
import cn.uc.gamesdk.core.view.widget.loginctrl.WidgetCallback;
import cn.uc.gamesdk.lib.model.QqLoginRecord;
import cn.uc.gamesdk.lib.util.DisplayUtil;
import cn.uc.gamesdk.lib.util.StringUtils;

/**
 * 带登录历史的QQ登录主框架布局
 */
public class QqLoginWithHistoryDialogLayout extends BaseLayout {
	/** 布局名 */
	public static final String layoutName = "QqLoginWithHistoryDialogLayout";

	/**
	 * Holds the sizes, texts, colours and image paths for every child, and is read during
	 * buildLayout.
	 */
	private QqLoginWithHistoryConfig config;
	// 背景
	private ImageView backgroundView;
	// html文本
	private TextView htmlView;
	// 提示信息
	private TextView noticeView;
	// 切换账号
	private TextView switchView;
	// 登录按钮
	private Button loginButton;
	// 历史信息列表
	private HistoryLoginView historyView;
	/**
	 * One callback shared by the history list and both click handlers.
	 */
	private WidgetCallback<Integer> callback = null;

	/**
	 * @param config 登录配置对象
	 */
	public QqLoginWithHistoryDialogLayout(LoginWidget owner, QqLoginWithHistoryConfig config, WidgetCallback<Integer> callback) {
		// The owner supplies only the context. Unlike in the non-history panel, no reference to
		// the owner is kept.
		super(owner.getContext(), 0);
		this.config = config;
		this.callback = callback;
		// Must run after both fields are assigned, or the history list would be built with a null
		// callback.
		buildLayout();
	}

	// 释放资源
	@Override
	public void release() {
	}

	// 创建界面
	@Override
	protected void buildLayout() {
		// 创建View
		rootLayout = new FrameLayout(context);
		// 整个布局
		FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(config.width, config.height, Gravity.TOP | Gravity.LEFT);
		// 背景
		backgroundView = new ImageView(context);
		// The background is the first child, so the FrameLayout draws all later views over it.
		Drawable bg = DrawableUtil.loadDrawable(context, config.background.bgNormalPath);
		backgroundView.setBackgroundDrawable(bg);
		FrameLayout.LayoutParams bgParams = new FrameLayout.LayoutParams(config.background.width, config.background.height, Gravity.LEFT);
		bgParams.leftMargin = config.background.leftMargin;
		bgParams.topMargin = config.background.topMargin;
		rootLayout.addView(backgroundView, bgParams);
		// Html文本
		if (config.htmlText.visibile) {
			// Created only when the banner is visible, so htmlView may stay null.
			htmlView = new TextView(context);
			FrameLayout.LayoutParams htmlParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
					Gravity.LEFT);
			htmlParams.leftMargin = config.htmlText.leftMargin;
			htmlParams.topMargin = config.htmlText.topMargin;
			htmlView.setText(Html.fromHtml(config.htmlText.text));
			htmlView.setTextSize(DisplayUtil.toTextSize(config.htmlText.textSize, DisplayUtil.getDensity()));
			htmlView.setTextColor(Color.parseColor(config.htmlText.textColor));
			rootLayout.addView(htmlView, htmlParams);
		}
		// 登录历史列表
		historyView = new HistoryLoginView(context,callback);
		// Sized from config and centred horizontally, so only the top margin sets the list's
		// vertical position.
		FrameLayout.LayoutParams listParams = new FrameLayout.LayoutParams(config.historyView.width, config.historyView.height, Gravity.CENTER_HORIZONTAL);
		listParams.topMargin = config.historyView.topMargin;
		rootLayout.addView(historyView, listParams);
		// 登录按钮
		loginButton = new Button(context);
		// Color.parseColor throws IllegalArgumentException for an unparseable colour string, which
		// would abort the whole build.
		loginButton.setTextColor(Color.parseColor(config.loginButton.textColor));
		DrawableUtil.setButtonBackground(loginButton, config.loginButton.bgNormalPath, config.loginButton.bgFocusPath);
		FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(config.loginButton.width, config.loginButton.height,
				Gravity.CENTER_HORIZONTAL);
		buttonParams.topMargin = config.loginButton.topMargin;
		loginButton.setText(config.loginButton.text);
		loginButton.setTextSize(DisplayUtil.toTextSize(config.loginButton.textSize, DisplayUtil.getDensity()));
		loginButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Login reports 1 whatever the orientation, unlike the switch link below.
				callback.onResult(1, null);
			}
		});
		rootLayout.addView(loginButton, buttonParams);
		// 提示信息
		if (config.notice.visibile) {
			// Added after the login button, so where the two overlap the notice draws on top.
			noticeView = new TextView(context);
			FrameLayout.LayoutParams noticeParams = new FrameLayout.LayoutParams(config.notice.width, config.notice.height, Gravity.CENTER_HORIZONTAL);
			noticeParams.topMargin = config.notice.topMargin;
			noticeView.setText(config.notice.text);
			noticeView.setTextSize(DisplayUtil.toTextSize(config.notice.textSize, DisplayUtil.getDensity()));
			noticeView.setTextColor(Color.parseColor(config.notice.textColor));
			rootLayout.addView(noticeView, noticeParams);
		}
		// 切换账号
		if (config.switchButton.visibile) {
			switchView = new TextView(context);
			DrawableUtil.setButtonBackground(switchView, config.switchButton.bgNormalPath, config.switchButton.bgFocusPath);
			// The link is as wide as its text but has a fixed height, and its right and bottom
			// margins place it in the panel's bottom-right corner.
			FrameLayout.LayoutParams switchParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, config.switchButton.height,
					Gravity.BOTTOM | Gravity.RIGHT);
			switchParams.rightMargin = config.switchButton.rightMargin;
			switchParams.bottomMargin = config.switchButton.bottomMargin;
			switchView.setText(config.switchButton.text);
			switchView.setTextSize(DisplayUtil.toTextSize(config.switchButton.textSize, DisplayUtil.getDensity()));
			// The text colour is a state list built from the normal colour and the pressed colour.
			switchView.setTextColor(DrawableUtil.createColorStateList(config.switchButton.textColor, config.switchButton.textPressColor));
			// Centres the text vertically within the fixed height.
			switchView.setGravity(Gravity.CENTER_VERTICAL);
			// 图片
			if (StringUtils.isNotEmpty(config.switchButton.icon)) {
				// The icon is loaded only for a non-empty path. Otherwise no compound drawable is
				// set at all.
				Drawable icon = DrawableUtil.loadDrawable(context, config.switchButton.icon);
				// iconDirection places the icon: 1 is top, 2 right, 3 bottom and 4 none, and any
				// other value puts it on the left. For example, 0 puts it before the text.
				switch (config.switchButton.iconDirection) {
				case 1:
					switchView.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
					break;
				case 2:
					switchView.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
					break;
				case 3:
					switchView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, icon);
					break;
				case 4:
					// Direction 4 clears all four compound drawables even though an icon was
					// loaded.
					switchView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
					break;
				default:
					switchView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
					break;
				}
			}
			// Orientation is read from the static LoginWidget.isLandscape at click time. Landscape
			// reports 2 and portrait reports 3.
			switchView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// 界面方向
					if (LoginWidget.isLandscape) {
						callback.onResult(2, null);
					} else {
						callback.onResult(3, null);
					}
				}
			});
			// The link is the last child, so it draws above everything and gets touches first in
			// its corner.
			rootLayout.addView(switchView, switchParams);
		}
		// 添加整个布局
		addView(rootLayout, rootParams);
		// This view wraps its fixed-size content and is pinned to the top of a FrameLayout parent.
		setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
	}
	
	/**
	 * position goes straight to the history list, with no range check here.
	 */
	public void selectHistory(int position){
		historyView.selectItem(position);
	}
	
	/**
	 * Only forwards the record to the history list. This layout keeps no copy, so unlike the
	 * non-history panel it has no getter for it.
	 */
	public void setLoginInfo(QqLoginRecord info){
		historyView.setLoginInfo(info);
	}

	@Override
	public BaseConfig getConfig() {
		return config;
	}
}
