/*
 * Builds a fixed-size login panel for a QQ account with no saved history and reports the login tap
 * to the owning widget. The constructor stores the config and owner before calling buildLayout,
 * which stacks a background image, an optional HTML banner, a tip line, an optional notice and a
 * login button inside one FrameLayout sized by config. The tip line first shows the tip format
 * filled with a generic player word. setLoginInfo later refills it with the record's account and
 * keeps the record for getLoginInfo. A tap on the button calls the owner's callback with 4 in
 * landscape or 5 in portrait.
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
import cn.uc.gamesdk.lib.model.QqLoginRecord;
import cn.uc.gamesdk.lib.util.DisplayUtil;

/**
 * QQ登录主框架布局
 */
public class QqLoginNonHistoryDialogLayout extends BaseLayout {
	/** 布局名 */
	public static final String layoutName = "QqLoginNonHistoryDialogLayout";

	/**
	 * Supplies every size, margin, text, colour and image path that buildLayout reads, so it must
	 * be set before buildLayout runs.
	 */
	private QqLoginConfig config;
	// 背景
	private ImageView backgroundView;
	// html文本
	private TextView htmlView;
	// 提示信息
	private TextView noticeView, playerView;
	// 登录按钮
	private Button loginButton;
	/**
	 * Read only when the login button is clicked, to reach the owner's callback.
	 */
	private LoginWidget owner = null;
	/**
	 * Stays null until setLoginInfo is called.
	 */
	private QqLoginRecord loginInfo;

	/**
	 * @param owner  所属登录控件
	 * @param config 登录配置对象
	 */
	public QqLoginNonHistoryDialogLayout(LoginWidget owner, QqLoginConfig config) {
		super(owner.getContext(), 0);
		this.config = config;
		this.owner = owner;
		// Must come after both assignments, because buildLayout reads config for every child view.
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
		// The background is added as the first child, so the FrameLayout draws it beneath every
		// view added after it.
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
			// Html.fromHtml turns the configured markup into styled text, so the banner can carry
			// formatting tags.
			htmlView.setText(Html.fromHtml(config.htmlText.text));
			htmlView.setTextSize(DisplayUtil.toTextSize(config.htmlText.textSize, DisplayUtil.getDensity()));
			// Color.parseColor throws IllegalArgumentException for a string it cannot parse, which
			// would abort the whole build.
			htmlView.setTextColor(Color.parseColor(config.htmlText.textColor));
			rootLayout.addView(htmlView, htmlParams);
		}
		// 提示信息
		playerView = new TextView(context);
		// The size comes from config and the view is centred horizontally, so only the top margin
		// sets its vertical position.
		FrameLayout.LayoutParams playerParams = new FrameLayout.LayoutParams(config.tipText.width, config.tipText.height,
				Gravity.CENTER_HORIZONTAL);
		playerParams.topMargin = config.tipText.topMargin;
		// tipText.text is used as a format string, and the generic player word fills it until
		// setLoginInfo supplies the real account.
		playerView.setText(String.format(config.tipText.text, "玩家"));
		// Each line gets 1.2 times the font height plus 1 pixel, and any text beyond three lines
		// is cut off.
		playerView.setLineSpacing(1, 1.2f);
		playerView.setMaxLines(3);
		playerView.setTextSize(DisplayUtil.toTextSize(config.tipText.textSize, DisplayUtil.getDensity()));
		playerView.setTextColor(Color.parseColor(config.tipText.textColor));
		rootLayout.addView(playerView, playerParams);
		
		// 提示信息
		if (config.notice.visibile) {
			// noticeView stays null when the notice is hidden, so any later use must check it
			// first.
			noticeView = new TextView(context);
			FrameLayout.LayoutParams noticeParams = new FrameLayout.LayoutParams(config.notice.width, config.notice.height, Gravity.CENTER_HORIZONTAL);
			noticeParams.topMargin = config.notice.topMargin;
			noticeView.setText(config.notice.text);
			noticeView.setTextSize(DisplayUtil.toTextSize(config.notice.textSize, DisplayUtil.getDensity()));
			noticeView.setTextColor(Color.parseColor(config.notice.textColor));
			rootLayout.addView(noticeView, noticeParams);
		}
		// 登录按钮
		loginButton = new Button(context);
		loginButton.setTextColor(Color.parseColor(config.loginButton.textColor));
		DrawableUtil.setButtonBackground(loginButton, config.loginButton.bgNormalPath, config.loginButton.bgFocusPath);
		FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(config.loginButton.width, config.loginButton.height,
				Gravity.CENTER_HORIZONTAL);
		buttonParams.topMargin = config.loginButton.topMargin;
		loginButton.setText(config.loginButton.text);
		loginButton.setTextSize(DisplayUtil.toTextSize(config.loginButton.textSize, DisplayUtil.getDensity()));
		// Each click rereads the static LoginWidget.isLandscape, so the code reported follows the
		// orientation at click time, not at build time.
		loginButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 界面方向
				if (LoginWidget.isLandscape) {
					owner.callback.onResult(4, null);
				} else {
					owner.callback.onResult(5, null);
				}
			}
		});
		// Added after the tip and the notice, so where their frames overlap the button draws on
		// top and gets touches first.
		rootLayout.addView(loginButton, buttonParams);
		// 添加整个布局
		addView(rootLayout, rootParams);
		// rootParams fix the inner panel's size. This view only wraps that content and sits at the
		// top of a FrameLayout parent.
		setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
	}

	/**
	 * info must not be null, because its account is read at once. Calling this again replaces both
	 * the stored record and the tip text.
	 */
	public void setLoginInfo(QqLoginRecord info) {
		loginInfo = info;
		String nickName = info.getAccount();
		// Example: with the pattern "Welcome %s" and the account "1234", the tip reads "Welcome
		// 1234".
		String tip = String.format(config.tipText.text, nickName);
		playerView.setText(tip);
	}

	@Override
	public BaseConfig getConfig() {
		return config;
	}

	/**
	 * Returns null if setLoginInfo has not been called yet.
	 */
	public QqLoginRecord getLoginInfo() {
		return loginInfo;
	}
}
