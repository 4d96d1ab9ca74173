/*
 * A singleton loading layer placed over the game activity during initialization. attach runs on
 * the main thread and builds a dimmed full-screen layer with a spinner and a message. show then
 * adds that layer to the activity and reports success through the callback. setMessage and
 * showAlert post their UI work to the global handler. dismiss removes the layer after a delay and
 * clears the view references, which makes isInitialized false.
 */
package cn.uc.gamesdk.core.view.loading;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.global.UniversalCallback;
import cn.uc.gamesdk.lib.log.Logger;

/**
 * 初始化时盖在游戏Activity上的加载层：进度、提示文字与提示框。
 */
public class InitLoadingView {
	private static final String TAG = "InitLoadingView";
	private static InitLoadingView instance = null;

	private Activity activity = null;
	private FrameLayout root = null;
	private TextView messageView = null;
	private UniversalCallback<Boolean> callback = null;

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized InitLoadingView getInstance() {
		if (instance == null) {
			instance = new InitLoadingView();
		}
		return instance;
	}

	/**
	 * @return 加载层已附着在Activity上且未关闭
	 */
	public synchronized boolean isInitialized() {
		return root != null;
	}

	/**
	 * @return 加载层附着的游戏Activity
	 */
	public Activity getActivity() {
		return activity;
	}

	/**
	 * @param callback 加载层显示后回调
	 */
	public void setCallback(UniversalCallback<Boolean> callback) {
		this.callback = callback;
	}

	/**
	 * 在主线程调用，创建加载层
	 */
	public synchronized InitLoadingView attach(Activity activity) {
		this.activity = activity;
		root = new FrameLayout(activity);
		// Translucent black dims the game. Being clickable makes the layer take the touches, so
		// the game underneath does not receive them while loading.
		root.setBackgroundColor(0x99000000);
		root.setClickable(true);
		LinearLayout box = new LinearLayout(activity);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setGravity(Gravity.CENTER_HORIZONTAL);
		box.addView(new ProgressBar(activity));
		messageView = new TextView(activity);
		messageView.setTextColor(Color.WHITE);
		messageView.setText("正在初始化，请稍候……");
		box.addView(messageView);
		root.addView(box, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		return this;
	}

	/**
	 * 把加载层加到Activity上，然后回调
	 */
	public void show() {
		// attach must have run first, since root and activity are only set there.
		activity.addContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		Logger.info(TAG, "show", "初始化加载层显示于" + activity.getClass().getName());
		if (callback != null) {
			// Reports success with code 0 and true once the layer is on screen.
			callback.callback(0, true);
		}
	}

	public void setMessage(final String msg) {
		// Posted to the main thread so it can be called from any thread. The null check skips the
		// update once dismiss has cleared the view.
		GlobalVars.globalHandler.post(new Runnable() {
			@Override
			public void run() {
				if (messageView != null) {
					messageView.setText(msg);
				}
			}
		});
	}

	/**
	 * 弹出提示框
	 */
	public void showAlert(final String title, final String msg) {
		GlobalVars.globalHandler.post(new Runnable() {
			@Override
			public void run() {
				// The activity is checked when the post runs, because a finishing activity cannot
				// host a new dialog.
				if (activity != null && !activity.isFinishing()) {
					new AlertDialog.Builder(activity).setTitle(title).setMessage(msg).setPositiveButton("确定", null)
							.show();
				}
			}
		});
	}

	/**
	 * 延时关闭加载层
	 * 
	 * @param delay 关闭前的停留时间（毫秒）：成功300，失败700
	 * @param done 关闭后回调，可为null
	 */
	public void dismiss(final int delay, final UniversalCallback<Object> done) {
		GlobalVars.globalHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Locks on this instance, the same monitor that attach and isInitialized use, so
				// they never see the fields half cleared.
				synchronized (InitLoadingView.this) {
					if (root != null && root.getParent() != null) {
						((ViewGroup) root.getParent()).removeView(root);
					}
					// The references are cleared even when the view had no parent. This makes
					// isInitialized false and turns later setMessage calls into no-ops.
					root = null;
					messageView = null;
				}
				if (done != null) {
					// The delay is passed back as the callback code, with no data.
					done.callback(delay, null);
				}
			}
		}, delay);
	}
}
