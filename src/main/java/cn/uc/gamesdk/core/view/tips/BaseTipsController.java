/*
 * Shows a dark text banner at the top of the current top activity, as a separate application
 * window. Callers may be on any thread. Every view operation goes through runOnUi, which posts to
 * the global handler and builds the layout on first use. The volatile showing flag records the
 * requested state immediately. windowManager is touched only on the main thread and marks whether
 * the banner is attached, so show and hide never add or remove it twice.
 */
package cn.uc.gamesdk.core.view.tips;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.uc.gamesdk.lib.app.AppContext;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.util.DisplayUtil;

/**
 * 显示在游戏界面上方的提示条。提示管理类在计时器线程调用这些方法，界面操作都转到主线程执行。
 */
public class BaseTipsController {
	private static final String TAG = "BaseTipsController";

	protected Context context;
	/** 提示条，在主线程第一次使用时创建 */
	protected LinearLayout tipsLayout = null;
	protected TextView textView = null;
	/** 提示条所在的窗口，未显示时为null */
	private WindowManager windowManager = null;
	/**
	 * Volatile because callers on other threads write it and posted tasks on the main thread read
	 * it.
	 */
	private volatile boolean showing = false;

	public BaseTipsController(Context context) {
		this.context = context;
	}

	/**
	 * 创建提示条：深色底、白字
	 */
	protected void buildLayout() {
		tipsLayout = new LinearLayout(context);
		tipsLayout.setOrientation(LinearLayout.HORIZONTAL);
		tipsLayout.setGravity(Gravity.CENTER_VERTICAL);
		tipsLayout.setBackgroundColor(Color.parseColor("#E02C2C2C"));
		// Sizes go through DisplayUtil.scale and are used as pixels. The padding is doubled on the
		// left and right.
		int padding = DisplayUtil.scale(16);
		tipsLayout.setPadding(padding * 2, padding, padding * 2, padding);
		textView = new TextView(context);
		textView.setTextColor(Color.WHITE);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtil.scale(26));
		tipsLayout.addView(textView);
	}

	/**
	 * 在主线程执行，提示条不存在时先创建
	 */
	protected void runOnUi(final Runnable task) {
		GlobalVars.globalHandler.post(new Runnable() {
			@Override
			public void run() {
				// A subclass that overrides buildLayout also gets its extra views created here,
				// before any task touches them.
				if (tipsLayout == null) {
					buildLayout();
				}
				task.run();
			}
		});
	}

	protected void setText(final CharSequence text) {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				textView.setText(text);
			}
		});
	}

	protected void setOnClickListener(final View.OnClickListener listener) {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				tipsLayout.setOnClickListener(listener);
			}
		});
	}

	public boolean isShowing() {
		return showing;
	}

	/**
	 * 把提示条显示在最上层的Activity上方，不拦截提示条以外的触摸与按键
	 */
	public void show() {
		// Set before posting, so a hide called before the task runs cancels this show.
		showing = true;
		runOnUi(new Runnable() {
			@Override
			public void run() {
				Activity activity = AppContext.getTopActivity();
				// 显示前又被隐藏，或已经显示
				if (!showing || windowManager != null) {
					return;
				}
				// With no usable activity the request is dropped and the flag reset, so isShowing
				// reports false.
				if (activity == null || activity.isFinishing()) {
					Logger.debug(TAG, "show", "没有可显示提示的界面");
					showing = false;
					return;
				}
				WindowManager.LayoutParams params = new WindowManager.LayoutParams();
				params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
				// Not focusable and not touch-modal, so keys and touches outside the banner reach
				// the game window beneath.
				params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
				params.format = PixelFormat.TRANSLUCENT;
				params.width = WindowManager.LayoutParams.WRAP_CONTENT;
				params.height = WindowManager.LayoutParams.WRAP_CONTENT;
				params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
				params.y = DisplayUtil.scale(20);
				// Kept so that hide removes the view through this same activity's window manager,
				// even if the top activity has changed since.
				windowManager = activity.getWindowManager();
				windowManager.addView(tipsLayout, params);
			}
		});
	}

	/**
	 * 显示提示，duration秒后由提示管理类隐藏
	 */
	public void showFor(int duration) {
		// Only logs the duration before showing; no timer starts here.
		Logger.debug(TAG, "showFor", "duration=" + duration);
		show();
	}

	public void hide() {
		// Cleared at once so that a show task still in the queue returns without adding the view.
		showing = false;
		runOnUi(new Runnable() {
			@Override
			public void run() {
				// Removes the view only while it is attached, so repeated hides do nothing.
				if (windowManager != null) {
					windowManager.removeView(tipsLayout);
					windowManager = null;
				}
			}
		});
	}

	/**
	 * 停止提示
	 */
	public void stop() {
		hide();
	}
}
