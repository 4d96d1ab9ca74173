/*
 * Shows a spinning loading badge, a logo with a rotating ring over a nine-patch background, in its
 * own window centred on screen. Only one badge exists at a time: show builds an instance whose
 * constructor fills the static window manager, layout params and root layout, then adds that root
 * layout to the window manager, and hide removes it and clears the statics. The Activity form uses
 * an application-level window. The Context form uses a phone-level window and also starts a timer
 * whose task hides the badge when the app goes to the background and shows it again on return.
 * stopTimer ends that cycle.
 */
package cn.uc.gamesdk.core.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.uc.gamesdk.lib.app.AppContext;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.util.DisplayUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The instance holds the ring view and its animation, while the window state is static and shared
 * by show, hide and the timer task.
 */
public class LoadingIndicator extends View {

	private static final String BG_IMAGE = "conf/loading_bg.9.png";
	private static final String CIRCLE_IMAGE = "conf/loading_circle.png";
	private static final String LOGO_IMAGE = "conf/loading_logo.png";
	private static final String TAG = "UCLoadingIndicator";

	/**
	 * Set again by each setupWindow call and read by show and hide, so it always belongs to the
	 * most recently built instance.
	 */
	private static WindowManager windowManager;
	private static WindowManager.LayoutParams layoutParams;
	private static LinearLayout rootLayout;
	private static LoadingIndicator instance;

	/**
	 * Guards show against a second window; only show and hide change it.
	 */
	private static boolean showing = false;
	protected static Timer loopTimer = null;
	protected static TimerTask loopTask = null;

	private RotateAnimation rotateAnimation;
	private ImageView circleView;
	
	private int indicatorWidth;
	private int indicatorHeight;

	/**
	 * Size must be computed before setupWindow, which copies it into the window params.
	 * createRootLayout must run before createIndicatorViews, which adds into rootLayout, and
	 * circleView must exist before startRotation uses it.
	 */
	private LoadingIndicator(Activity activity) {
		super(activity);
		Context context = activity.getApplicationContext();
		// Both sides get the same value, so the badge is square.
		indicatorWidth = DisplayUtil.dipToPx(DisplayUtil.scale(200));
		indicatorHeight = DisplayUtil.dipToPx(DisplayUtil.scale(200));
		setupWindow(activity);
		createRootLayout(context);
		createIndicatorViews(context);
		startRotation(context);
	}
	
	private LoadingIndicator(Context context) {
		super(context);
		indicatorWidth = DisplayUtil.dipToPx(DisplayUtil.scale(200));
		indicatorHeight = DisplayUtil.dipToPx(DisplayUtil.scale(200));
		setupWindow(context);
		createRootLayout(context);
		createIndicatorViews(context);
		startRotation(context);
	}

	/**
	 * 
	 * hide loading indicator
	 */
	public synchronized static void hide() {
		Logger.debug(TAG, "hide", "hide loading indicator");
		// Returns quietly when nothing is showing. The timer is not cancelled here, so while it
		// runs the badge comes back once the app is in the foreground again.
		if (windowManager != null && instance != null && rootLayout != null) {
			windowManager.removeView(rootLayout);
			showing = false;
			rootLayout = null;
			instance = null;
      }
	}
	
	/**
	 * 调用层显示loading
	 * @param activity
	 */
	public synchronized static void show(Activity activity) {
		if (activity == null) {
			Logger.debug(TAG, "show", "activity  is  null");
		}
		Logger.debug(TAG, "show", "show loading indicator with activity level.");
		// A second call while showing is ignored and does not replace the current instance.
		if (showing) {
			Logger.debug(TAG, "show", "aborted: _isShowing=true");
		} else {
			// The constructor fills the static rootLayout and layoutParams used on the next line,
			// so construction must come first.
			instance = new LoadingIndicator(activity);
			windowManager.addView(rootLayout, layoutParams);
			showing = true;
      }
	}

	
	/**
	 * 
	 * 全局层显示Loading指示器
	 */
	public synchronized static void show(Context context) {
		Logger.debug(TAG, "show", "show loading indicator with system level.");
		if (showing) {
			Logger.debug(TAG, "show", "aborted: _isShowing=true");
		} else {
			instance = new LoadingIndicator(context);
			windowManager.addView(rootLayout, layoutParams);
			showing = true;
			// startTimer returns at once if a timer already exists, so a re-show triggered by the
			// timer task does not start a second timer.
			startTimer();
    }
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void disableHardwareAcceleration(Canvas canvas) {
		// Both isHardwareAccelerated and setLayerType were added in API 11 (Honeycomb); older
		// devices skip the check entirely.
		if (Build.VERSION.SDK_INT >= 11) {
			try {
				if (canvas.isHardwareAccelerated()) {
					// Moves this view to a software layer so later drawing no longer goes through
					// the GPU.
					this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				}
			} catch (Exception e) {
				Logger.report(TAG,
						"disableGPU",
						"unknown", "", e, 2, "core_3.4.17");
			}
		}
	}

	public synchronized static void stopTimer() {
		Logger.debug(TAG,
				"stopTimer",
				"stop timer of detecting foreground or backgroud running");
		// Calling it with no timer running does nothing.
		if ((loopTask == null) && (loopTimer == null)) {
			return;
		}

		if (loopTask != null) {
			loopTask.cancel();
		}

		// The two references are cleared only in this branch, so they are cleared only when a
		// timer existed.
		if (loopTimer != null) {
			loopTimer.cancel();
			loopTask = null;
			loopTimer = null;
		}
	}

	private void setupWindow(Activity activity) {
		// "window" is the value of Context.WINDOW_SERVICE.
		windowManager = (WindowManager) activity.getSystemService("window");
		layoutParams = new WindowManager.LayoutParams();
		layoutParams.format = PixelFormat.RGBA_8888;
		// An application window is attached to the activity's window and does not show over other
		// apps.
		layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;

		layoutParams.gravity = Gravity.CENTER;
		layoutParams.width = indicatorWidth;
		layoutParams.height = indicatorHeight;
	}
	
	private void setupWindow(Context context) {
		windowManager = (WindowManager) context.getSystemService("window");
		layoutParams = new WindowManager.LayoutParams();
		layoutParams.format = PixelFormat.RGBA_8888;
		// A phone-type window is a system-level window and can sit over other apps, which is why
		// the Context form can show without an activity.
		layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;

		layoutParams.gravity = Gravity.CENTER;
		layoutParams.width = indicatorWidth;
		layoutParams.height = indicatorHeight;
	}
	
	/**
	 * The root layout, not this View, is what gets added to the window manager, so its size and
	 * gravity come from layoutParams.
	 */
	private void createRootLayout(Context context) {
		rootLayout = new LinearLayout(context);
		rootLayout.setBackgroundDrawable(DrawableUtil
				.loadNinePatchDrawable(BG_IMAGE));
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.setGravity(Gravity.CENTER);
	}

	public static boolean isShowing() {
		return showing;
	}

	private static synchronized void startTimer() {
		if ((loopTimer != null) || (loopTask != null)) {
			Logger.debug(
					TAG,
					"startTimer",
					"aborted: _loopTimer or _loopTask is not null.");
			return;
		}

		Logger.debug(TAG,
				"startTimer",
				"start timer of detecting foreground or backgroud running...");

		loopTimer = new Timer();
		loopTask = new LoadingIndicatorTimerTask();
		// First check after 500 ms, then every 1000 ms, on the Timer's own thread.
		loopTimer.schedule(loopTask, 500L, 1000L);
	}
	
	private void createIndicatorViews(Context context) {
		LinearLayout linearLayout = new LinearLayout(context);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		linearLayout.setLayoutParams(layoutParams);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		linearLayout.setGravity(Gravity.CENTER);
		// Children of a FrameLayout are stacked, so the ring, added second, is drawn over the
		// logo.
		FrameLayout frameLayout = new FrameLayout(context);
		//logo图标
		ImageView logoView = new ImageView(context);
		logoView.setImageBitmap(DrawableUtil.loadBitmapDrawable(LOGO_IMAGE)
				.getBitmap());
		frameLayout.addView(logoView);
		//loading圈圈
		circleView = new ImageView(context);
		circleView.setImageBitmap(DrawableUtil.loadBitmapDrawable(CIRCLE_IMAGE)
				.getBitmap());
		frameLayout.addView(circleView);

		linearLayout.addView(frameLayout);
		rootLayout.addView(linearLayout);
	}

	private void startRotation(Context context) {
		// Pivots at half the view's own width and height, so the ring turns about its centre.
		rotateAnimation = new RotateAnimation(0, 360,
				Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF,
				0.5F);
		rotateAnimation.setDuration(1500L);
		rotateAnimation.setStartOffset(-1L);
		// A repeat count of -1 is Animation.INFINITE; with the linear interpolator, each full turn
		// takes 1500 ms at constant speed.
		rotateAnimation.setRepeatCount(-1);
		rotateAnimation.setInterpolator(new LinearInterpolator());
		circleView.setAnimation(rotateAnimation);
		rotateAnimation.start();
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		disableHardwareAcceleration(canvas);
		super.onDraw(canvas);
	}

	/**
	 * Runs on the Timer thread and only reads state. The actual show or hide is posted to the
	 * global handler, so it does not touch the window from the timer thread.
	 */
	static class LoadingIndicatorTimerTask extends TimerTask {
		@Override
		public void run() {
			if (AppContext.isForeground()) {
				if (!LoadingIndicator.isShowing())
					GlobalVars.globalHandler.post(new Runnable() {
						public void run() {
							// Checked again when the runnable runs, so a stopTimer that arrives
							// between the post and its execution stops the re-show.
							if ((LoadingIndicator.loopTimer != null)
									&& (LoadingIndicator.loopTask != null)) {
								Logger.debug(
										LoadingIndicator.TAG,
										"LoadingIndicatorTimerTask.run",
										"application brought to foreground, show the loading indicator");
								LoadingIndicator.show(GlobalVars.context);
							}
						}
					});
			} else if (LoadingIndicator.isShowing())
				GlobalVars.globalHandler.post(new Runnable() {
					public void run() {
						Logger.debug(
								LoadingIndicator.TAG,
								"LoadingIndicatorTimerTask.run",
								"application entered to background, hide the loading indicator");
						LoadingIndicator.hide();
					}
				});
		}
	}
}
