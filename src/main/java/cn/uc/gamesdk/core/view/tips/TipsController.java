/*
 * Login banner that adds a spinner before the text. startLoading shows the text with the spinner.
 * startWelcome and changeToWelcome replace the text, hide the spinner and schedule one call to
 * PromptManager.stopTipsShow after 3000 ms. stop cancels that pending call.
 */
package cn.uc.gamesdk.core.view.tips;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import cn.uc.gamesdk.core.tips.PromptManager;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.util.DisplayUtil;

/**
 * 登录提示条：自动登录时显示"正在登录"（带进度圈），登录成功后换成欢迎语，欢迎语显示一段时间后结束提示。
 */
public class TipsController extends BaseTipsController {
	/** 自动登录提示至少显示的秒数 */
	private static final int AUTO_LOGIN_ELAPSE = 2;
	/** 欢迎语显示的毫秒数 */
	private static final long WELCOME_MS = 3000;

	private ProgressBar progressBar = null;

	/**
	 * A single shared instance, so removeCallbacks can find and cancel the pending run.
	 */
	private final Runnable welcomeEnd = new Runnable() {
		@Override
		public void run() {
			PromptManager.stopTipsShow();
		}
	};

	public TipsController(Context context) {
		super(context);
	}

	/**
	 * @return 自动登录提示至少显示的秒数
	 */
	public static int getAutoLoginElapse() {
		return AUTO_LOGIN_ELAPSE;
	}

	@Override
	protected void buildLayout() {
		super.buildLayout();
		progressBar = new ProgressBar(context);
		int size = DisplayUtil.scale(32);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
		lp.rightMargin = DisplayUtil.scale(12);
		// Inserted at index 0 so the spinner sits to the left of the text view the parent added.
		tipsLayout.addView(progressBar, 0, lp);
	}

	private void setLoading(final boolean loading) {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				// runOnUi builds the layout first, so progressBar exists here.
				progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
			}
		});
	}

	/**
	 * 显示"正在登录"提示
	 */
	public void startLoading(String text) {
		setText(text);
		setLoading(true);
		show();
	}

	/**
	 * 显示欢迎语，一段时间后结束提示
	 */
	public void startWelcome(String text) {
		changeToWelcome(text);
		show();
	}

	/**
	 * 把提示换成欢迎语，一段时间后结束提示
	 */
	public void changeToWelcome(String text) {
		setText(text);
		setLoading(false);
		// Removing first restarts the wait. Two quick welcomes end the tips once, 3 s after the
		// second.
		GlobalVars.globalHandler.removeCallbacks(welcomeEnd);
		GlobalVars.globalHandler.postDelayed(welcomeEnd, WELCOME_MS);
	}

	@Override
	public void stop() {
		// Cancel the pending end first so it cannot fire after this stop.
		GlobalVars.globalHandler.removeCallbacks(welcomeEnd);
		super.stop();
	}
}
