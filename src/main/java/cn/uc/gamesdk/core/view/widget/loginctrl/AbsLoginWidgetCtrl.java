/*
 * Runs a sequence of login layouts shown over the activity's content FrameLayout. currentLayout is
 * the one on screen. switchToLayout and hideCurrentLayout push it onto a back stack and hide it
 * with GONE rather than detaching it; onBackKey, obtainLayout and restoreLayout pop layouts back
 * off. visibleLayouts records which layouts are attached, so each layout is added and removed once
 * and WebViewCtrl acquire and release stay in step. View changes are posted to a handler on the
 * main looper and run after the calling code returns; closeAll ends by passing the login type and
 * activity to finishCallback.
 */
package cn.uc.gamesdk.core.view.widget.loginctrl;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import cn.uc.gamesdk.core.config.LoginFlags;
import cn.uc.gamesdk.core.config.LoginRecordStore;
import cn.uc.gamesdk.core.ctrl.UploadLogCtrl;
import cn.uc.gamesdk.core.callback.CpCallbackNotifier;
import cn.uc.gamesdk.core.ctrl2.NoticeCtrl;
import cn.uc.gamesdk.core.ctrl2.WebViewCtrl;
import cn.uc.gamesdk.core.view.LoadingIndicator;
import cn.uc.gamesdk.core.view.widget.config.BaseConfig;
import cn.uc.gamesdk.core.view.widget.layout.BaseLayout;
import cn.uc.gamesdk.core.view.widget.loginwidget.LoginWidgetNavigator;
import cn.uc.gamesdk.lib.log.EventTracker;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.global.UniversalCallback;
import cn.uc.gamesdk.service.CommonService;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * 登陆弹窗基类
 */
public abstract class AbsLoginWidgetCtrl extends WidgetController {

	private static final String TAG = "AbsLoginWidgetCtrl";

	/**
	 * Message codes for the handler: ACTION_SHOW shows the loading indicator, and ACTION_HIDE
	 * stops its timer and hides it.
	 */
	public static final int ACTION_SHOW = 1;
	public static final int ACTION_HIDE = 2;

	/**
	 * 回退栈
	 */
	private Stack<BaseLayout> layoutStack = null;
	/**
	 * 记录已经添加到activity底部的view
	 */
	private List<BaseLayout> visibleLayouts = null;
	/**
	 * Lock object for layoutStack, taken together with the monitor of this in the synchronized
	 * methods that touch the stack.
	 */
	private Object stackLock = null;
	protected final Handler handler;

	/**
	 * Stays -1 until setLoginType. closeAll passes it to finishCallback, and onBackKey uses it to
	 * ask LoginWidgetNavigator for a back target.
	 */
	private int loginType = -1;

	private FrameLayout mainContent = null;

	/**
	 * The layout being shown or about to be shown; it is null after hideCurrentLayout's runnable
	 * or closeAll.
	 */
	protected BaseLayout currentLayout = null;

	protected Activity activity;

	protected UniversalCallback<Activity> finishCallback = null;

	/**
	 * 构造函数
	 * 
	 * @param activity
	 * @param finishCallback
	 *            关闭所有登录层后回调，参数为登录类型和activity
	 */
	public AbsLoginWidgetCtrl(Activity activity, UniversalCallback<Activity> finishCallback) {
		this.activity = activity;
		this.finishCallback = finishCallback;
		this.mainContent = findMainContent();
		this.layoutStack = new Stack<BaseLayout>();
		visibleLayouts = new ArrayList<BaseLayout>();
		this.stackLock = new Object();

		// Bound to the main looper, so posted runnables and messages run on the UI thread whatever
		// thread calls in. Returning false lets the Handler's own handleMessage run after this
		// callback.
		handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				Logger.debug(TAG, "handleMessage", "msg.what:" + msg.what);
				switch (msg.what) {
					case ACTION_SHOW:
						LoadingIndicator.show(GlobalVars.context);
						break;
					case ACTION_HIDE:
						LoadingIndicator.stopTimer();
						LoadingIndicator.hide();
						break;
					default:
						break;
				}
				return false;
			}
		});
	}

	/**
	 * get the root content layout of current activity
	 * 
	 * @return
	 */
	private FrameLayout findMainContent() {
		// Reads the window's content view (android.R.id.content). Without a decor or on failure it returns
		// the previous value, which may be null, so getMainContent retries on the next call.
		if (null != this.activity) {
			try {
				View decorView = this.activity.getWindow().peekDecorView();
				Object object = decorView == null ? null : decorView.findViewById(android.R.id.content);
				if (object instanceof ViewGroup) {
					// A content view that is a ViewGroup but not a FrameLayout makes this cast
					// throw ClassCastException, which the catch below logs, leaving mainContent
					// unchanged.
					this.mainContent = (FrameLayout) object;
				}
			} catch (Exception e) {
				Logger.report(TAG, "getMainContent", "INNER", "获取windows主布局失败", e,
						2, "core_3.4.17");
			}
		} else {
			Logger.error(TAG, "getMainContent", "传入的activity为null");
		}
		return this.mainContent;
	}

	private FrameLayout getMainContent() {
		if (null == this.mainContent) {
			this.mainContent = findMainContent();
		}
		return this.mainContent;
	}

	/**
	 * Java locks are reentrant, so popLayout can call this while already holding both the monitor
	 * and stackLock.
	 */
	private synchronized boolean isStackEmpty() {
		synchronized (this.stackLock) {
			return this.layoutStack.isEmpty();
		}
	}

	/**
	 * 获取登录类型
	 * 
	 * @return
	 */
	protected int getLoginType() {
		return this.loginType;
	}

	/**
	 * 登录对外入口，返回本身
	 * 
	 * @param type
	 * @return
	 */
	public AbsLoginWidgetCtrl setLoginType(int type) {
		this.loginType = type;
		// May reuse a layout from the back stack, dropping the ones above it. The layout is only
		// selected here; it appears when show() is called.
		this.currentLayout = this.obtainLayout(type);
		return this;
	}

	/**
	 * 释放View
	 * 
	 * @param layout
	 */
	protected synchronized void removeLayout(BaseLayout layout) {
		// visibleLayouts makes add and remove idempotent. A layout not attached through addLayout
		// is ignored, including null, and each WebViewCtrl release here matches one acquire in
		// addLayout.
		if (visibleLayouts.contains(layout)) {
			this.getMainContent().removeView(layout);
			WebViewCtrl.getInstance().release();
			visibleLayouts.remove(layout);
		}
	}

	/**
	 * 添加View
	 * 
	 * @param layout
	 * @param value
	 */
	protected synchronized void addLayout(BaseLayout layout, ViewGroup.LayoutParams value) {
		if (!visibleLayouts.contains(layout)) {
			this.getMainContent().addView(layout, value);
			WebViewCtrl.getInstance().acquire();
			visibleLayouts.add(layout);
		}
	}

	/**
	 * Only key-down is handled, through onBackKey; the other callbacks report the event as not
	 * consumed.
	 */
	private KeyEvent.Callback keyCallback = new KeyEvent.Callback() {

		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event) {
			return false;
		}

		@Override
		public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
			return false;
		}

		@Override
		public boolean onKeyLongPress(int keyCode, KeyEvent event) {
			return false;
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			return onBackKey(keyCode, event);
		}
	};

	/**
	 * 按键分发
	 * 
	 * @param keyCode
	 * @param event
	 * @return
	 */
	public final boolean dispatchKey(int keyCode, KeyEvent event) {
		// The key code is taken from the event itself, and the keyCode argument is not used. The
		// result is true when the back press was consumed.
		return this.keyCallback.onKeyDown(event.getKeyCode(), event);
	}

	/**
	 * 显示登录界面
	 * 
	 * @param callback
	 * @return
	 */
	public synchronized boolean showWithCallback(final UniversalCallback<Void> callback) {
		Logger.debug(TAG, "showView", "_currentLoginLayout：" + currentLayout);
		// All work happens later on the main handler, and the method returns true at once,
		// whatever the outcome.
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (currentLayout != null) {
					try {
						EventTracker.track("LW_OPEN_SUCC");
						if (View.GONE == AbsLoginWidgetCtrl.this.currentLayout.getVisibility()) {
							// 界面已经存在,如果再添加,会失败
							AbsLoginWidgetCtrl.this.currentLayout.setVisibility(View.VISIBLE);
						} else {
							// 设置背景半透明
							WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
							lp.flags = lp.flags | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
							lp.format = PixelFormat.TRANSLUCENT;
							// FLAG_DIM_BEHIND with dimAmount 0.6 dims what is behind the activity
							// window, on a scale from 0 (no dim) to 1 (fully dark).
							lp.dimAmount = 0.6f;
							activity.getWindow().setAttributes(lp);
							// 居中显示布局
							FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
							params.gravity = Gravity.CENTER;
							// addLayout does nothing if this layout is already attached. A second
							// show of a visible layout therefore changes only the window
							// attributes.
							AbsLoginWidgetCtrl.this.addLayout(AbsLoginWidgetCtrl.this.currentLayout,
									params);
						}
					} catch (Exception e) {
						EventTracker.track("LW_OPEN_FAIL");
						Logger.error(TAG, "showView", "addView error");
					}
				} else {
					Logger.error(TAG, "showView", "current layout is null");
					EventTracker.track("LW_OPEN_FAIL");
				}
				if (null != callback) {
					// Runs after every attempt, including a null layout or a failed add, with
					// state -2 and a null value. replaceLayout relies on this to remove the
					// previous layout.
					callback.callback(-2, null);
				}
			}
		});
		return true;
	}

	/**
	 * 为每种不同状态实例化一个View
	 * 
	 * @param state
	 * @return
	 */
	protected abstract BaseLayout createLayout(int state);

	protected abstract BaseConfig getConfig();

	/**
	 * ActivityKey back事件响应
	 * 
	 * @param keyCode
	 * @param event
	 */
	protected boolean onBackKey(int keyCode, KeyEvent event) {
		// Only the first ACTION_DOWN of a BACK press acts; repeats and other keys return false so
		// the activity handles them.
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0
				&& KeyEvent.KEYCODE_BACK == keyCode) {
			final BaseLayout layout = this.popLayout();
			// An empty back stack means this is the first layout. It is hidden, which pushes it
			// onto the stack, and the flow then either goes to the navigator's back target and
			// closes everything, or is cancelled as a login.
			if (null == layout) {
				this.hideCurrentLayout();
				if (LoginWidgetNavigator.hasBackTarget(this.getLoginType())) {
					LoginWidgetNavigator.goBack(this.getLoginType(), this.activity);
					this.closeAll();
				} else {
					// 主动关闭操作，认为是取消登陆
					this.cancelLogin();
				}
			} else {
				// The layout being left is released and detached, not pushed, so back cannot
				// return to it. The popped layout was hidden with GONE when pushed, so show()
				// makes it visible again instead of adding it.
				if (null != this.currentLayout) {
					this.currentLayout.release();
					this.removeLayout(this.currentLayout);
				}
				// 需要异步显示
				this.currentLayout = layout;
				this.show();
			}
			return true;
		}
		return false;
	}

	/**
	 * 显示新布局，删除原有布局
	 * 
	 * @param layout
	 * @return
	 */
	public synchronized boolean replaceLayout(final BaseLayout layout) {
		// The previous layout is removed only after the new one has been shown on the handler, and
		// it is neither released nor pushed. A null previous is a no-op in removeLayout.
		final BaseLayout previous = this.currentLayout;
		this.currentLayout = layout;
		return this.showWithCallback(new UniversalCallback<Void>() {

			public void onShown(Integer state, Void value) {
				AbsLoginWidgetCtrl.this.removeLayout(previous);
			}

			@Override
			public void callback(Integer state, Void value) {
				onShown(state, value);
			}
		});
	}

	/**
	 * 获取某个View，如果没有，就新建一个
	 * 
	 * @param state
	 * @return
	 */
	protected synchronized BaseLayout obtainLayout(int state) {
		synchronized (this.stackLock) {
			// States 1 to 8 are only tracked as events; any other state still gets a layout.
			switch (state) {
				case 1:
					EventTracker.track("LW_SHOW_TYPE_SMSCODE_SEND");
					break;
				case 2:
					EventTracker.track("LW_SHOW_TYPE_SMSCODE_LOGIN");
					break;
				case 3:
					EventTracker.track("LW_SHOW_TYPE_TICKET_LOGIN");
					break;
				case 4:
					EventTracker.track("LW_SHOW_TYPE_REGISTER_PASSWORD");
					break;
				case 5:
					EventTracker.track("LW_SHOW_TYPE_REGISTER_SUCCESS");
					break;
				case 6:
					EventTracker.track("LW_SHOW_TYPE_UC_LOGIN");
					break;
				case 7:
					EventTracker.track("LW_SHOW_TYPE_UPDATE_PASSWORD");
					break;
				case 8:
					EventTracker.track("LW_SHOW_TYPE_INIT_LOGIN_INFO");
					break;
				default:
					break;
			}

			// The stack is iterated bottom to top (Stack keeps Vector order), so index counts from
			// the bottom. For example, with types 3, 5 and 2 stacked from the bottom and state 5,
			// the match is at index 1. popLayoutsAbove(1) releases and removes the type-2 layout,
			// pop returns the type-5 one, and only type 3 is left.
			int index = 0;
			for (BaseLayout layout : layoutStack) {
				if (null != layout && layout.getLayoutType() == state) {
					this.popLayoutsAbove(index);
					return this.layoutStack.pop();
				}
				index++;
			}
			// No stacked layout has this type, so the subclass builds a new one.
			return this.createLayout(state);
		}
	}

	/**
	 * 添加当前View到回退栈
	 * 
	 * @param layout
	 */
	protected synchronized void pushLayout(BaseLayout layout) {
		synchronized (this.stackLock) {
			// Duplicates and null are ignored, so hiding the same layout twice leaves one entry.
			if (!layoutStack.contains(layout) && null != layout) {
				this.layoutStack.push(layout);
			}
		}
	}

	/**
	 * 显示当前Layout
	 * 
	 * @return
	 */
	public synchronized boolean show() {
		return this.showWithCallback(null);
	}

	/**
	 * cancel login
	 */
	protected void cancelLogin() {
		// While the widget has jumped to an H5 page, cancelling does nothing.
		if (!GlobalVars.isJumpToH5FromWidget) {
			// closeAll only posts its work, so the cancel result (-600) is reported and the login
			// state reset before the layouts are removed and finishCallback runs.
			closeAll();
			// 取消登录结果上报
			CpCallbackNotifier.notifyLoginResult(-600, "取消登录");
			CpCallbackNotifier.reset();
			UploadLogCtrl.startUploadThread();
			CommonService.currentNativeSourcePageInfo = null;
			GlobalVars.isSdkShowing = false;
			LoginRecordStore.clear();
			LoginFlags.reset();
		}
	}

	/**
	 * 隐藏当前layout，并显示新的layout
	 * 
	 * @param layout
	 */
	protected synchronized void switchToLayout(final BaseLayout layout) {
		if (null == this.currentLayout) {
			this.currentLayout = layout;
			this.show();
		} else {
			NoticeCtrl.setAutoShow(false);
			// The current layout is pushed right away so back can return to it, but it is hidden
			// and replaced only on the handler. Hidden layouts stay attached and stay in
			// visibleLayouts.
			this.pushLayout(this.currentLayout);
			handler.post(new Runnable() {

				@Override
				public void run() {
					// If currentLayout became null before this runs, for example through closeAll
					// or hideCurrentLayout, the switch is dropped and the new layout is not shown.
					if (null != AbsLoginWidgetCtrl.this.currentLayout) {
						AbsLoginWidgetCtrl.this.currentLayout.setVisibility(View.GONE);
						AbsLoginWidgetCtrl.this.currentLayout = layout;
						AbsLoginWidgetCtrl.this.show();
					}
				}
			});
		}
	}

	/**
	 * 弹出并释放回退栈中位于指定位置之上的View
	 * 
	 * @param position
	 * @return
	 */
	protected boolean popLayoutsAbove(int position) {
		// Pops count - 1 - position layouts, releasing and detaching each: with 4 stacked and
		// position 1, the ones at indices 3 and 2 go. It takes no stackLock itself; obtainLayout
		// calls it while holding the lock. It always returns true.
		int count = this.layoutStack.size();
		for (int index = count - 1; index > position; index--) {
			final BaseLayout layout = this.layoutStack.pop();
			layout.release();
			this.removeLayout(layout);
		}
		return true;
	}

	/**
	 * 退出所有登录层
	 */
	public synchronized void closeAll() {
		synchronized (this.stackLock) {
			// The lock is held only while posting. The stack is drained later inside the runnable
			// on the main thread, so layouts pushed in between are removed too.
			this.handler.post(new Runnable() {

				@Override
				public void run() {
					while (!layoutStack.isEmpty()) {
						final BaseLayout layout = layoutStack.pop();
						if (null != layout) {
							layout.release();
							AbsLoginWidgetCtrl.this.removeLayout(layout);
						}
					}
					if (null != AbsLoginWidgetCtrl.this.currentLayout) {
						AbsLoginWidgetCtrl.this.currentLayout.release();
						AbsLoginWidgetCtrl.this.removeLayout(AbsLoginWidgetCtrl.this.currentLayout);
						AbsLoginWidgetCtrl.this.currentLayout = null;
					}
					// Called even if nothing was ever shown, with the type set by setLoginType, or
					// -1.
					finishCallback.callback(loginType, activity);
				}
			});
		}
	}

	/**
	 * 回退操作，将回退栈栈顶的View弹出
	 * 
	 * @return
	 */
	protected synchronized BaseLayout popLayout() {
		synchronized (this.stackLock) {
			BaseLayout layout = null;
			// Returns null when the stack is empty, which onBackKey treats as being at the first
			// layout.
			if (!this.isStackEmpty()) {
				layout = this.layoutStack.pop();
			}
			return layout;
		}
	}

	/**
	 * 隐藏当前显示的layout
	 */
	protected synchronized void hideCurrentLayout() {
		// Without a current layout nothing happens. Otherwise the layout is pushed at once so
		// restoreLayout can pop it, then hidden with GONE but left attached on the handler, after
		// which currentLayout is null.
		if (null != this.currentLayout) {
			NoticeCtrl.setAutoShow(false);
			this.pushLayout(this.currentLayout);
			handler.post(new Runnable() {

				@Override
				public void run() {
					if (null != AbsLoginWidgetCtrl.this.currentLayout) {
						AbsLoginWidgetCtrl.this.currentLayout.setVisibility(View.GONE);
						AbsLoginWidgetCtrl.this.currentLayout = null;
					}
				}
			});
		}
	}

	/**
	 * 将刚刚隐藏的View显示
	 */
	protected synchronized void restoreLayout() {
		// The layout is popped immediately but made visible later on the handler. A later change
		// to currentLayout before that runnable runs decides which layout gets shown; a pending
		// hideCurrentLayout runnable that cleared it leaves the popped layout to be shown.
		this.currentLayout = this.popLayout();
		final BaseLayout layout = this.currentLayout;
		if (null != this.currentLayout) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					if (null == AbsLoginWidgetCtrl.this.currentLayout) {
						AbsLoginWidgetCtrl.this.currentLayout = layout;
					}
					AbsLoginWidgetCtrl.this.currentLayout.setVisibility(View.VISIBLE);
				}
			});
		}
	}
}
