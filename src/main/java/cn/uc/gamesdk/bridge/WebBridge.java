/*
 * Hosts an in-app web page and routes its script calls to native Service objects. initWebUI builds
 * the rounded root layout, with optional top and bottom bars, around a BridgeWebView that exposes
 * this object to scripts; loadUrl and addView build this layout lazily. Each exec call checks
 * currentUrl against TrustDomain, resolves a Service by reflection, caches it per name, and runs
 * the action either inline or on TaskRunner. Async results go back to the page through
 * sendJavascript. currentUrl is written by page events on the UI thread and read by exec on the
 * script-interface thread.
 */
package cn.uc.gamesdk.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import cn.uc.gamesdk.bridge.api.Service;
import cn.uc.gamesdk.bridge.api.ServiceResult;
import cn.uc.gamesdk.bridge.api.ServiceResult.Status;
import cn.uc.gamesdk.core.ctrl2.WebViewCtrl;
import cn.uc.gamesdk.core.view.LoadingIndicator;
import cn.uc.gamesdk.lib.app.TaskRunner;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.prefs.SdkPrefs;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * H5页面的宿主：在所给的Activity中放置WebView（顶栏、底栏由子类提供），并把页面脚本的调用
 * （服务名、动作、回调id、JSON参数）交给cn.uc.gamesdk.service包中的同名服务，结果送回页面。
 * 页面通过全局对象sdkBridgeNative.exec(service, action, callbackId, args)调用，
 * 结果以bridge.callbackSuccess / bridge.callbackError回到页面。
 */
public abstract class WebBridge extends ContextWrapper {
	private static final String TAG = "WebBridge";
	/** 页面脚本中本地接口的名称 */
	public static final String JS_INTERFACE_NAME = "sdkBridgeNative";
	/**
	 * Service names are appended to this prefix, so a page call for service X loads the class
	 * cn.uc.gamesdk.service.X.
	 */
	private static final String SERVICE_PACKAGE = "cn.uc.gamesdk.service.";
	/** 选择文件的请求码，结果由WebViewCtrl处理 */
	private static final int FILE_CHOOSER_REQUEST = 101;

	protected Activity activity;
	protected BridgeWebView webView = null;
	protected RelativeLayoutSoftKeyboardDetectRound rootLayout = null;
	/**
	 * Top bar height in dip, converted to px with the display density in initWebUI; 50 dip at
	 * density 3 gives 150 px.
	 */
	protected int topBarHeightDip = 50;
	/** what为0：显示加载提示，obj为最长显示的秒数 */
	protected Handler mHandler;

	/**
	 * Services created by getService, keyed by name; the map is emptied in onDestroy.
	 */
	private final Map<String, Service> services = new HashMap<String, Service>();
	/**
	 * Last non-script URL loaded or reported by the page client. It is volatile because exec reads
	 * it on the script-interface thread while page callbacks write it on the UI thread.
	 */
	private volatile String currentUrl = null;
	/**
	 * Set by addView and cleared by removeView, so the root layout is not added to the activity
	 * twice.
	 */
	private boolean showing = false;
	private boolean backHistoryEnable = true;
	private boolean keyboardBackExitEnable = true;
	private boolean backButtonBound = false;

	/**
	 * Hides the loading indicator once the timeout carried by a what-0 message elapses;
	 * spinnerStop removes it if it runs first.
	 */
	private final Runnable spinnerTimeout = new Runnable() {
		@Override
		public void run() {
			spinnerStop();
		}
	};

	public WebBridge(Activity activity) {
		super(activity);
		this.activity = activity;
		// Main-looper handler, so callers on any thread can show the loading indicator by sending
		// what 0. An Integer obj of 8 schedules spinnerTimeout 8000 ms later and replaces any
		// earlier timeout.
		mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					LoadingIndicator.show(WebBridge.this.activity);
					if (msg.obj instanceof Integer) {
						mHandler.removeCallbacks(spinnerTimeout);
						mHandler.postDelayed(spinnerTimeout, ((Integer) msg.obj).intValue() * 1000L);
					}
				}
			}
		};
	}

	public Context getContext() {
		return activity;
	}

	public Activity getActivity() {
		return activity;
	}

	/**
	 * 建立根布局：顶栏、WebView、底栏。只建立一次。
	 */
	public void initWebUI(String url) {
		// The root layout and the web view are created separately: a root built by an earlier call
		// is reused, and a call made after the web view exists changes nothing.
		if (rootLayout == null) {
			rootLayout = new RelativeLayoutSoftKeyboardDetectRound(this);
			rootLayout.registerKeyboardListener(this);
		}
		if (webView != null) {
			return;
		}
		webView = new BridgeWebView(activity);
		webView.setId(View.generateViewId());
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(true);
		// 调试菜单的缓存设置：1关闭缓存，2开启缓存
		settings.setCacheMode(SdkPrefs.getInt(activity, "cacheMode", 2) == 1 ? WebSettings.LOAD_NO_CACHE : WebSettings.LOAD_DEFAULT);
		// Registers this object under sdkBridgeNative so scripts can reach exec, which still
		// checks the page's domain against TrustDomain on every call.
		webView.addJavascriptInterface(this, JS_INTERFACE_NAME);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				WebBridge.this.onPageStarted(url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				WebBridge.this.onPageFinished(url);
			}

			@Override
			public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
				onUpdateWebviewHistory();
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onShowFileChooser(WebView view, final ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
				// Stores an adapter in WebViewCtrl that wraps the single chosen Uri in a
				// one-element array, or passes null through. The adapter is needed because the
				// chooser result arrives later as an activity result under FILE_CHOOSER_REQUEST.
				WebViewCtrl.getInstance().setFileChooserCallback(new ValueCallback<Uri>() {
					@Override
					public void onReceiveValue(Uri value) {
						filePathCallback.onReceiveValue(value == null ? null : new Uri[] { value });
					}
				});
				activity.startActivityForResult(params.createIntent(), FILE_CHOOSER_REQUEST);
				return true;
			}
		});

		// The web view fills the root; BELOW and ABOVE rules added when bars exist keep it between
		// them.
		RelativeLayout.LayoutParams webParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		View top = topBar(url);
		if (top != null) {
			FrameLayout holder = new FrameLayout(activity);
			holder.setId(View.generateViewId());
			holder.addView(top, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					Math.round(topBarHeightDip * getResources().getDisplayMetrics().density)));
			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			rootLayout.addView(holder, p);
			webParams.addRule(RelativeLayout.BELOW, holder.getId());
		}
		View bottom = bottomBar();
		if (bottom != null) {
			FrameLayout holder = new FrameLayout(activity);
			holder.setId(View.generateViewId());
			holder.addView(bottom);
			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rootLayout.addView(holder, p);
			webParams.addRule(RelativeLayout.ABOVE, holder.getId());
		}
		rootLayout.addView(webView, webParams);
	}

	/**
	 * @return 顶栏，没有时为null
	 */
	protected View topBar(String url) {
		return null;
	}

	/**
	 * @return 底栏，没有时为null
	 */
	protected View bottomBar() {
		return null;
	}

	/**
	 * 加载页面（或"javascript:"脚本）；界面尚未建立时先建立
	 */
	public void loadUrl(final String url) {
		// Script URLs are not recorded, so currentUrl keeps naming the page whose domain exec
		// checks.
		if (!url.startsWith("javascript:")) {
			currentUrl = url;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// On a fresh bridge the first load builds the UI and passes this URL to topBar.
				if (webView == null) {
					initWebUI(url);
				}
				webView.loadUrl(url);
			}
		});
	}

	public void runOnUiThread(Runnable action) {
		activity.runOnUiThread(action);
	}

	/**
	 * 在页面中执行脚本
	 */
	public void sendJavascript(final String js) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Scripts sent before initWebUI has built the web view are dropped.
				if (webView != null) {
					webView.loadUrl("javascript:" + js);
				}
			}
		});
	}

	/**
	 * @return 当前页面的域名，本地页面为"localhost"
	 */
	public String getCurrentDomain() {
		// A missing URL, a file: page or a URL without a host reports localhost; otherwise only
		// the host is returned, without scheme, port or path.
		Uri uri = Uri.parse(currentUrl == null ? "" : currentUrl);
		if (uri.getHost() == null || "file".equals(uri.getScheme())) {
			return "localhost";
		}
		return uri.getHost();
	}

	/**
	 * 页面脚本调用服务：同步动作的结果直接返回；异步动作在后台执行，结果以回调脚本送回页面。
	 * 
	 * @return 结果的JSON文本（{"status","message","keepCallback"}）
	 */
	@JavascriptInterface
	public String exec(final String serviceName, final String action, final String callbackId, String args) {
		Logger.debug(TAG, "exec", serviceName + "." + action + ", callbackId=" + callbackId);
		// Passing true lets local file: pages call services as well.
		if (!TrustDomain.isUrlFromTrustDomain(currentUrl, true)) {
			Logger.warn(TAG, "exec", "页面不在可信域名下：" + currentUrl);
			return new ServiceResult(Status.ILLEGAL_ACCESS_EXCEPTION, currentUrl).getJSONString();
		}
		// An unknown service returns a CLASS_NOT_FOUND_EXCEPTION result carrying its name instead
		// of throwing into the page.
		final Service service = getService(serviceName);
		if (service == null) {
			return new ServiceResult(Status.CLASS_NOT_FOUND_EXCEPTION, serviceName).getJSONString();
		}
		final JSONObject params;
		try {
			// Null or empty args become an empty object; malformed JSON returns JSON_EXCEPTION
			// with the raw text.
			params = (args == null || args.length() == 0) ? new JSONObject() : new JSONObject(args);
		} catch (Exception e) {
			return new ServiceResult(Status.JSON_EXCEPTION, args).getJSONString();
		}
		// Synchronous actions run on the calling interface thread, and their result JSON is the
		// return value itself.
		if (service.isSynch(action)) {
			return execute(service, action, params, callbackId).getJSONString();
		}
		TaskRunner.execute(new Runnable() {
			@Override
			public void run() {
				// On the async path, OK results go to bridge.callbackSuccess and every other
				// status except NO_RESULT goes to bridge.callbackError, both through the UI
				// thread.
				ServiceResult result = execute(service, action, params, callbackId);
				// NO_RESULT：服务稍后自己送回结果
				if (result.getStatus() == Status.OK.ordinal()) {
					sendJavascript(result.toSuccessCallbackString(callbackId));
				} else if (result.getStatus() != Status.NO_RESULT.ordinal()) {
					sendJavascript(result.toErrorCallbackString(callbackId));
				}
			}
		});
		// The page immediately gets NO_RESULT with keepCallback true, which tells it to hold its
		// callback until the posted script arrives.
		ServiceResult pending = new ServiceResult(Status.NO_RESULT);
		pending.setKeepCallback(true);
		return pending.getJSONString();
	}

	/**
	 * A null result from the service is treated as an unknown action (INVALID_ACTION). Any
	 * exception becomes ERROR with its message, or with the text null when the message is null.
	 */
	private ServiceResult execute(Service service, String action, JSONObject params, String callbackId) {
		try {
			ServiceResult result = service.execute(action, params, callbackId);
			return result != null ? result : new ServiceResult(Status.INVALID_ACTION, action);
		} catch (Exception e) {
			Logger.error(TAG, "exec", action, e);
			return new ServiceResult(Status.ERROR, String.valueOf(e.getMessage()));
		}
	}

	/**
	 * Synchronized so concurrent calls do not create and register the same service twice. A class
	 * that fails to load, instantiate or cast returns null and is not cached, so it is tried again
	 * on the next call.
	 */
	private synchronized Service getService(String serviceName) {
		Service service = services.get(serviceName);
		if (service == null) {
			try {
				service = (Service) Class.forName(SERVICE_PACKAGE + serviceName).newInstance();
				// The context is set before caching, so every cached service already holds this
				// bridge.
				service.setContext(this);
				services.put(serviceName, service);
			} catch (Exception e) {
				Logger.warn(TAG, "getService", "没有服务" + serviceName);
				return null;
			}
		}
		return service;
	}

	/**
	 * 把根布局放到Activity上显示（盖在登录控件等已有界面之上，removeView后它们重现），并占用WebViewCtrl的一个引用（closeBridge时释放）
	 */
	public void addView() {
		if (showing) {
			return;
		}
		// Builds the UI from currentUrl if nothing has been loaded yet, so topBar may receive
		// null.
		if (rootLayout == null) {
			initWebUI(currentUrl);
		}
		activity.addContentView(rootLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		setShowing(true);
		WebViewCtrl.getInstance().acquire();
	}

	public void removeView() {
		setShowing(false);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Detaches the root layout through its current parent, on the UI thread.
				if (rootLayout != null && rootLayout.getParent() instanceof ViewGroup) {
					((ViewGroup) rootLayout.getParent()).removeView(rootLayout);
				}
			}
		});
	}

	public boolean isShowing() {
		return showing;
	}

	public void setShowing(boolean showing) {
		this.showing = showing;
	}

	/**
	 * 页面关闭：停止加载。Activity由WebViewCtrl关闭。
	 */
	public void finish() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (webView != null) {
					webView.stopLoading();
				}
			}
		});
	}

	public void onDestroy() {
		services.clear();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (webView != null) {
					if (webView.getParent() instanceof ViewGroup) {
						((ViewGroup) webView.getParent()).removeView(webView);
					}
					webView.destroy();
				}
			}
		});
	}

	/**
	 * 停止加载提示
	 */
	public void spinnerStop() {
		// Cancels any pending timeout first, so an old timeout does not cut short a later spinner.
		mHandler.removeCallbacks(spinnerTimeout);
		LoadingIndicator.stopTimer();
		LoadingIndicator.hide();
	}

	/**
	 * 返回键：绑定给页面时发出backbutton事件；否则可后退时后退页面历史；都不行时，允许返回键退出则不处理（返回false）。
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled in this order: the page binding, then the page history, then the exit
		// policy. Returning false lets the activity's default back handling run.
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return false;
		}
		if (backButtonBound) {
			sendJavascript("bridge.fireDocumentEvent('backbutton');");
			return true;
		}
		if (backHistoryEnable && backHistory()) {
			return true;
		}
		// Returns true, consuming the key, only when back-exit is disabled; with no history and
		// exit allowed it returns false.
		return !keyboardBackExitEnable;
	}

	/**
	 * @param bind true时返回键交给页面处理（backbutton事件）
	 */
	public void bindBackButton(boolean bind) {
		backButtonBound = bind;
	}

	public void setBackHistroyEnable(boolean enable) {
		backHistoryEnable = enable;
	}

	public void setKeyboardBackExitEnable(boolean enable) {
		keyboardBackExitEnable = enable;
	}

	public boolean hasBackHistory() {
		return webView != null && webView.canGoBack();
	}

	/**
	 * @return 有历史可后退时后退并返回true
	 */
	public boolean backHistory() {
		if (hasBackHistory()) {
			webView.goBack();
			return true;
		}
		return false;
	}

	public void clearBridgeHistory() {
		if (webView != null) {
			webView.clearHistory();
		}
	}

	public void privateClearWebviewCache() {
		if (webView != null) {
			webView.clearCache(true);
		}
	}

	/**
	 * 同一Activity再次被请求显示时调用
	 */
	public void onNewIntent(Intent intent) {
	}

	public void onPageStarted(String url) {
		// Page-client events keep currentUrl in step with what the web view actually shows, so
		// trust checks use that page.
		currentUrl = url;
	}

	public void onPageFinished(String url) {
		currentUrl = url;
	}

	/**
	 * 页面历史变化时调用
	 */
	public void onUpdateWebviewHistory() {
	}

	public void onLowMemory() {
		if (webView != null) {
			webView.freeMemory();
		}
	}

	public void onStop() {
		Logger.debug(TAG, "onStop", "");
	}

	/**
	 * Resumes the web view, then fires a resume document event in the page; onPause mirrors this
	 * with pause.
	 */
	public void onResume() {
		if (webView != null) {
			webView.onResume();
		}
		sendJavascript("bridge.fireDocumentEvent('resume');");
	}

	public void onPause() {
		if (webView != null) {
			webView.onPause();
		}
		sendJavascript("bridge.fireDocumentEvent('pause');");
	}

	/**
	 * 桥的WebView，可按页面的界面配置（webview节点）调整
	 */
	public static class BridgeWebView extends WebView {
		public BridgeWebView(Context context) {
			super(context);
		}

		/**
		 * @param config {"backgroundColor":"#rrggbb","zoom":true|false}
		 */
		public void setConfig(JSONObject config) {
			// A null config leaves the view unchanged. Each key is applied only when present, zoom
			// sets both support and built-in controls to the same flag, and an invalid
			// backgroundColor makes Color.parseColor throw.
			if (config == null) {
				return;
			}
			if (config.has("backgroundColor")) {
				setBackgroundColor(Color.parseColor(config.optString("backgroundColor")));
			}
			if (config.has("zoom")) {
				getSettings().setSupportZoom(config.optBoolean("zoom"));
				getSettings().setBuiltInZoomControls(config.optBoolean("zoom"));
			}
		}
	}
}
