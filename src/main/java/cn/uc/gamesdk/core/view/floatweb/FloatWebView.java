/*
 * Shows an SDK web page, used here for payment, in a floating dialog sized to the screen, with its
 * own top bar and a close button that asks before quitting. The constructor fixes the activity
 * orientation. initWebUI builds rootLayout and then the base UI, and topBar builds the bar.
 * addView wraps rootLayout in a single static FloatDialog, and removeView dismisses it. Back
 * without page history and the close button both lead to showExitConfirm, whose exit button ends
 * the flow through WebViewCtrl. setUiConfig lets JSON change the title, the bar's visibility and
 * colour, the back binding and the web view settings.
 */
package cn.uc.gamesdk.core.view.floatweb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.uc.gamesdk.bridge.RelativeLayoutSoftKeyboardDetectRound;
import cn.uc.gamesdk.core.global.SdkSettings;
import cn.uc.gamesdk.core.ctrl.WindowUtil;
import cn.uc.gamesdk.core.ctrl2.WebViewCtrl;
import cn.uc.gamesdk.core.view.DrawableUtil;
import cn.uc.gamesdk.core.view.PopupManager;
import cn.uc.gamesdk.core.view.SdkWebView;
import cn.uc.gamesdk.lib.consts.UCOrientation;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.util.DisplayUtil;

import java.lang.reflect.Field;

import org.json.JSONObject;

public class FloatWebView extends SdkWebView {
	private static final String LOG_TAG = "SdkFloatWebView";
	/**
	 * Static, so at most one floating dialog exists across all instances; addView creates it only
	 * while it is null, and removeView sets it back to null.
	 */
	private static FloatDialog dialog = null;
	private ImageView closeButton = null;
	/**
	 * Overlay with the same size as rootLayout; it is shown only on SDK levels below 8 while the
	 * exit confirmation is up, and gives a 0x99 alpha dim.
	 */
	private RelativeLayoutSoftKeyboardDetectRound keyboardLayout = null;
	private FrameLayout.LayoutParams dialogLayoutParams = null;
	/**
	 * Guards creation and teardown of the static dialog in addView and removeView.
	 */
	private Object lock = new Object();     //锁

	/**
	 * Locks the activity to the orientation in SdkSettings, so the size calculation in addView
	 * matches the screen. The keyboard layout starts hidden and later acts as a dim overlay.
	 */
	public FloatWebView(Activity activity, Bundle bundle) {
		super(activity, bundle);
		//设置屏幕方向
		if(UCOrientation.PORTRAIT == SdkSettings.orientation){
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}else{
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		keyboardLayout = new RelativeLayoutSoftKeyboardDetectRound(this);
		keyboardLayout.setBackgroundColor(0x99000000); // 半透
		keyboardLayout.setVisibility(View.GONE);
	}

	// 当用户直接退出支付时触发
	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			// Passed to FloatDialog in addView, so cancelling the floating dialog opens the exit
			// confirmation instead of ending the flow.
			Logger.debug("SdkFloatWebView", "cancel", "canceListener");
			showExitConfirm();
		}
	};
	/**
	 * 退出确认对话框
	 */
	private void showExitConfirm() {
		// Below SDK 8 the overlay does the dimming, and each way the confirmation closes (cancel,
		// continue or exit) hides it again.
		if(Build.VERSION.SDK_INT < 8 ){
			keyboardLayout.setVisibility(View.VISIBLE);
		}

		final AlertDialog exitDialog=new AlertDialog.Builder(activity).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(Build.VERSION.SDK_INT < 8 ){
                    keyboardLayout.setVisibility(View.GONE);
                }
            }
        }).create();

		// Consumes the search key while the confirmation is up; all other keys keep their default
		// handling.
		exitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
								 KeyEvent event) {
				if(keyCode==KeyEvent.KEYCODE_SEARCH) {
					return true;
				} else {
					return false;
				}
			}
		});

		ExitConfirmView exitView = new ExitConfirmView(activity,
				"确认支付退出", "交易未完成,是否结束支付?", 
				"确认退出", "继续支付");
		exitView.setContinueListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Continue only closes the confirmation and leaves the payment page open.
				exitDialog.dismiss();
                if(Build.VERSION.SDK_INT < 8 ){
                    keyboardLayout.setVisibility(View.GONE);
                }
			}
		});
		exitView.setExitListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				exitDialog.dismiss();
				// Ends the web flow through the shared controller once the confirmation is
				// dismissed.
				WebViewCtrl.getInstance().finish();
                if(Build.VERSION.SDK_INT < 8 ){
                    keyboardLayout.setVisibility(View.GONE);
                }
				Logger.trace(LOG_TAG, "pay", "cost", "");

			}
		});

		PopupManager.add(exitDialog);
		exitDialog.setCancelable(true);
		exitDialog.setCanceledOnTouchOutside(true);
		// show() must come before setContentView, because AlertDialog installs its own layout when
		// first shown, and that would replace exitView if it were set earlier.
		exitDialog.show();
		exitDialog.setContentView(exitView);
		Window dialogWindow = exitDialog.getWindow();
		dialogWindow.setBackgroundDrawable(DrawableUtil
				.loadNinePatchDrawable("common/sdk_images/float_bg.9.png"));
		// Window attributes are changed after show, giving a 260 by 160 box scaled by DisplayUtil,
		// with the content behind dimmed to 0.6.
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lp.dimAmount = 0.6f;
		lp.width = DisplayUtil.scale(260);
		lp.height = DisplayUtil.scale(160);

		dialogWindow.setAttributes(lp);

	}

	@Override
	protected void changeOrientation(String url) {
		// Orientation is fixed in the constructor, so orientation changes that a page asks for are
		// only logged.
		Logger.debug(LOG_TAG, "orientChange","url=" + url + " has disabled");
	}

	/**
	 * 设置UI节点内容, 支持 topBar, topBarBtnBackPage, webview 节点
	 * 格式:{"topBar":{"visible":true,"backgroundColor":"#517699","text":"文字内容"},
	 * "topBarBtnBackPage":{"bindBack":false}}
	 */
	@Override
	public void setUiConfig(JSONObject paramObj) {

		// Any failure, such as a topBar value that is not an object or a colour string that
		// Color.parseColor rejects, is logged and skips the rest; settings already applied stay in
		// place.
		try {
			Logger.debug(LOG_TAG, "setUIConfig", "paramObj=" + paramObj);
			if (paramObj.has("topBar")) {
				JSONObject topBar = paramObj.optJSONObject("topBar");
				// updateTitle defaults to true; sending false keeps the current title even when
				// text is present.
				boolean update = topBar.optBoolean("updateTitle", true); //默认是true，表示要更新标题,
				if (topBar.has("text") && update) {
					String text = topBar.optString("text", "");
					titleView.setText(text);
					// Titles over 15 characters are cut to the first 15 plus an ellipsis, so a
					// 20-character title shows as 17 characters.
					if (titleView.getText().length() > 15) {
						titleView.setText(titleView.getText().subSequence(
								0, 15)
								+ "……");
					}
				}

				if (topBar.has("visible")) { // 控制是否显示
					if (topBar.optBoolean("visible")) {
						this.topBar.setVisibility(View.VISIBLE);
					} else {
						this.topBar.setVisibility(View.GONE);
					}
				}

				if (topBar.has("backgroundColor")) {
					String bacgroudColor = topBar.optString(
							"backgroundColor", "");
					this.topBar.setBackgroundColor(Color
							.parseColor(bacgroudColor));
				}
			}

			if (paramObj.has("topBarBtnBackPage")) {
				bindBackButton(paramObj.optJSONObject("topBarBtnBackPage")
						.optBoolean("bindBack", false));
			}

			if (paramObj.has("webview")) {
				JSONObject webview = paramObj.optJSONObject("webview");
				if (webView != null) {
					webView.setConfig(webview);
				}
			}
		} catch (Exception ex) {
			Logger.error(LOG_TAG, "setUIConfig", "setUIConfig出现异常",ex);
		}
	}

	@Override
	public synchronized void addView() {
		synchronized (lock) {
			// Only the first call builds and shows the dialog; later calls do nothing until
			// removeView clears it.
			if (null == dialog) {
				dialog = new FloatDialog(getActivity(), false, cancelListener);
				Display display = activity.getWindowManager()
						.getDefaultDisplay();
				@SuppressWarnings("unused")
				int w = display.getWidth();
				int h = display.getHeight();
				int dialogW = 0;
				int dialogH = 0;
				int topBarY = 0;
				int screenPadding = WindowUtil.getStatusBarHeight(activity);
				int[] location = new int[2];
				// Portrait uses a 300 by 481 dp box and landscape 481 by 300. If the height does
				// not fit below the status bar, it shrinks to the space left minus 20 dp, and the
				// width is scaled to keep the ratio.
				if(UCOrientation.PORTRAIT == SdkSettings.orientation){
					dialogH = DisplayUtil.dipToPx(481);
					dialogW = DisplayUtil.dipToPx(300);
					// topBarHeightDip is 44 after initWebUI, so location becomes {84, 44} here;
					// the landscape branch instead converts 88 dp and then adds 100.
					topBarY = topBarHeightDip + 40 ;//距离上边多少
					location[0] = topBarY;
					location[1] = topBarHeightDip ;//原始点
					if(dialogH > h - screenPadding){
						dialogH = h - screenPadding - DisplayUtil.dipToPx(20);
						// Example: with h 800, a 40 px status bar and a 40 px margin, dialogH is
						// 720 and dialogW is 720*300/481 = 449; multiplying first keeps integer
						// division from losing the ratio.
						dialogW= dialogH*300/481;

					}

				}else{
					dialogH = DisplayUtil.dipToPx(300);
					dialogW = DisplayUtil.dipToPx(481);
					topBarY = DisplayUtil.dipToPx(88) + 100;
					location[0] = topBarY;
					location[1] = DisplayUtil.dipToPx(88);//原始点
					if(dialogH > h - screenPadding){
						dialogH = h - screenPadding - DisplayUtil.dipToPx(20);
						dialogW= dialogH*481/300;

					}

				}
                dialog.setLocation(location);
				// 左上对齐
				dialogLayoutParams = new FrameLayout.LayoutParams(dialogW,
						dialogH, Gravity.TOP | Gravity.LEFT);
				dialog.setContentView(rootLayout, dialogLayoutParams);
				// keyboardLayout shares dialogLayoutParams, so the dim overlay covers exactly the
				// web content.
				dialog.addContentView(keyboardLayout, dialogLayoutParams);
				// 给悬浮Dialog注册按键监听器实现回退功能
				dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
										 KeyEvent event) {
						// Only ACTION_DOWN reaches onKeyDown; key-up events return false and are
						// left to the dialog.
						boolean v = false;
						switch (event.getAction()) {
							case KeyEvent.ACTION_DOWN:
								v = onKeyDown(keyCode, event);
								break;
						}
						return v;
					}
				});
				dialog.show();
				// Marks the view as shown and calls acquire on the WebViewCtrl singleton once the
				// dialog is visible.
				setShowing(true);
				WebViewCtrl.getInstance().acquire();
			}
		}
	}

	@Override
	public boolean backHistory() {
		boolean result = super.backHistory();
		// Each back step reloads the page the web view lands on.
		webView.reload();
		return result;
	}

	@Override
	public void initWebUI(String redirectUrl) {
		// rootLayout is created only once and must exist before super.initWebUI, which populates it.
		if (rootLayout == null) {
			rootLayout = new RelativeLayoutSoftKeyboardDetectRound(this);
			rootLayout.setBackgroundColor(0x00000000);
			rootLayout.registerKeyboardListener(this);
		}
		// Set before super.initWebUI runs; topBar also sizes the close button square from this
		// value.
		topBarHeightDip = 44;
		// 初始化悬浮窗口父类view
		super.initWebUI(redirectUrl);

		// 设置充值业务滚动条，需要在super.初始化起webView后才设置
		webView.setVerticalScrollBarEnabled(true); // 设置充值窗口滚动条显示
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET); // 设置充值窗口滚动条样式
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) webView.getLayoutParams();
		rootLayout.updateViewLayout(webView, layoutParams);
		// 替换webView竖直滚动条的滑块图片
		try {
			// Reflection walks View.mScrollCache, then its scrollBar, then the scroll bar's
			// mVerticalThumb, to swap in the nine-patch thumb. These are private framework fields,
			// so if any lookup fails, the catch keeps the default thumb and only logs a warning.
			Field field = View.class.getDeclaredField("mScrollCache");
			field.setAccessible(true);
			Object obj = field.get(webView); // 获得View 的 mScrollCache对象

			field = field.getType().getDeclaredField("scrollBar");
			field.setAccessible(true);
			obj = field.get(obj);

			field = field.getType().getDeclaredField("mVerticalThumb");
			field.setAccessible(true);
			Drawable dra = (Drawable) field.get(obj);

			dra = DrawableUtil.loadNinePatchDrawable("common/sdk_images/scroll.9.png");//新建滑块图片
			// 需要用setAccessible(true)修改private属性
			field.set(obj, dra); // 把新建的值,赋值给原来的变量
		} catch (Exception e) {
			Logger.warn(LOG_TAG, "show", "替换对话框滚动条出错");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Starts as true, so the search key, which reaches no call, is reported as consumed.
		boolean value = true;
		// Back with no page history opens the exit confirmation and reports the key as consumed;
		// with history, the base class handles it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!webView.canGoBack()) {
				showExitConfirm();
			} else {
				value = super.onKeyDown(keyCode, event);
			}
		} else if(keyCode == KeyEvent.KEYCODE_SEARCH){
			// 屏蔽搜索键
		}else {
			value = super.onKeyDown(keyCode, event);
		}

		return value;
	}

	@Override
	public void onPageStarted(String url) {
		// Each new page starts with the back button unbound; setUiConfig with topBarBtnBackPage
		// can bind it again.
		bindBackButton(false);
		super.onPageStarted(url);
	}

	@Override
	public synchronized void removeView() {
		synchronized (lock) {
			// Must follow addView, because dialog is used without a null check; clearing it lets
			// the next addView build a new one.
			dialog.dismiss();
			setShowing(false);
			dialog = null;
		}
	}

	@Override
	protected View topBar(String urlString) {
		// Builds a light grey bar with a 1 px divider at the bottom, a centred title and a square
		// close button at the right; the bar starts hidden and setUiConfig's visible flag controls
		// it.
		super.topBar(urlString);
		RelativeLayout topBarView = new RelativeLayout(activity);
		topBarView.setBackgroundColor(Color.parseColor("#f5f5f5"));

		// 底部分割线
		TextView textSplit = new TextView(activity);
		textSplit.setBackgroundColor(Color.parseColor("#d5d5d5"));
		RelativeLayout.LayoutParams alp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, 1);
		alp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		topBarView.addView(textSplit, alp);

		// 标题
		int padding = DisplayUtil.scale(3);
		titleView = new TextView(activity);
		titleView.setGravity(Gravity.CENTER_VERTICAL);

		titleView.setTextColor(Color.BLACK);
		titleView.setTextSize(DisplayUtil
				.toTextSize(DisplayUtil.dipToPx(18), DisplayUtil.getDensity()));
		titleView.setPadding(0, padding, 0, padding);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		// SDK levels above 3 centre the title in the bar; older ones centre it horizontally with a
		// 5 px top margin.
		if (java.lang.Integer.parseInt(Build.VERSION.SDK) > 3) {
			lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		} else {
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			lp.setMargins(0, 5, 0, 0);
		}

		lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

		topBarView.addView(titleView, lp);
		closeButton = new ImageView(activity);

		Drawable drawNormal = DrawableUtil.loadBitmapDrawable("common/sdk_images/float_head_icon_close.png");
		Drawable pressNormal = DrawableUtil.loadBitmapDrawable("common/sdk_images/float_head_icon_close_press.png");
		Drawable drawable =  DrawableUtil.createSelector(drawNormal,pressNormal);

		closeButton.setImageDrawable(drawable);
		closeButton.setBackgroundDrawable(null);
		// FIT_END, together with the uneven padding, places the close icon toward the right and
		// bottom of its square.
		closeButton.setScaleType(ImageView.ScaleType.FIT_END);

		int ptop = DisplayUtil.scale(16);
		int pright = DisplayUtil.scale(15);
		int pleft = DisplayUtil.scale(17);
		closeButton.setPadding(pleft, ptop, pright, ptop);

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Close asks for confirmation rather than ending the flow at once.
				showExitConfirm();
			}
		});
		// The close button is a square whose side equals the top bar height, 44dp as set in
		// initWebUI.
		RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(DisplayUtil.dipToPx(topBarHeightDip), DisplayUtil.dipToPx(topBarHeightDip));
		llp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		llp.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);

		if (java.lang.Integer.parseInt(Build.VERSION.SDK) > 3) {
			llp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		} else {
			llp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		}

		topBarView.addView(closeButton,llp);
		topBar = topBarView;
		topBar.setVisibility(View.GONE);
		checkAndSetUiConfig(urlString, true);
		return topBar;
	}
}
