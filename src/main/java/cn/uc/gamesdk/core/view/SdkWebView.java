/*
 * Hosts SDK and game-center pages in a web bridge, with a native top bar holding a back-page
 * button, a back-game button and a title, plus an optional bottom menu. The constructor and
 * onNewIntent read a bundle: a few businesses open a given url directly, and the rest go through
 * enterSdkUi. That path records the entry key, hash and query, then picks a loading path from the
 * resource state held in LoginRecordStore. onPageStarted and onPageFinished adjust orientation,
 * run queued pendingActions and apply per-URL UI config through setUiConfig and
 * checkBottomBarVisible. finish reports one business result to the callback notifier and resets
 * shared GlobalVars and LoginRecordStore flags.
 */
package cn.uc.gamesdk.core.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.bridge.WebBridge;
import cn.uc.gamesdk.core.callback.CpCallbackNotifier;
import cn.uc.gamesdk.core.ctrl.BubbleCounter;
import cn.uc.gamesdk.core.ctrl.PageRouter;
import cn.uc.gamesdk.core.ctrl.ThirdPartyLoginCtrl;
import cn.uc.gamesdk.core.ctrl.TipsMsgDisplayCtrl;
import cn.uc.gamesdk.core.ctrl.UploadLogCtrl;
import cn.uc.gamesdk.core.config.LoginFlags;
import cn.uc.gamesdk.core.config.LoginRecordStore;
import cn.uc.gamesdk.core.ctrl.config.OrientationRules;
import cn.uc.gamesdk.core.ctrl.config.UiConfigStore;
import cn.uc.gamesdk.core.config.UiRexConfig;
import cn.uc.gamesdk.core.ctrl2.WebViewCtrl;
import cn.uc.gamesdk.core.view.menu.BottomMenu;
import cn.uc.gamesdk.core.view.menu.MenuActionHandler;
import cn.uc.gamesdk.core.view.menu.MenuCallback;
import cn.uc.gamesdk.lib.app.AppContext;
import cn.uc.gamesdk.lib.app.TaskRunner;
import cn.uc.gamesdk.lib.config.menu.model.MenuEvent;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.util.DisplayUtil;
import cn.uc.gamesdk.lib.util.PatternUtils;
import cn.uc.gamesdk.lib.util.StringUtils;
import cn.uc.gamesdk.service.CommonService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Most state here is shared with static globals (GlobalVars, LoginRecordStore, CommonService), so
 * the order in which this view sets and resets them matters to other SDK code.
 */
public class SdkWebView extends WebBridge{
	/**
	 * 界面的工作类型常量定义
	 */
	public static final int WORK_TYPE_SDK = 0x00000001;
	/**
	 * enterSdkUi loads an entry page only for this type or the literal 8. Only this type builds a
	 * bottom menu.
	 */
	public static final int WORK_TYPE_GAME_CENTER = 0x00000002;

	/**
	 * With this action, the click first releases or closes the bridge when
	 * GlobalVars.isJumpToH5FromWidget is set, and then still fires the page event.
	 */
	private static final String BTN_ACTION_BACK_TO_LOGIN = "backToLogin";
	/**
	 * A back-page button with this action calls backHistory natively. Any other non-empty action
	 * is forwarded to the page as a bridgeTopBtnClicked event.
	 */
	private static final String BTN_ACTION_BACK_PAGE = "backPage";
	/**
	 * A back-game button with this action asks PageRouter first and finishes through WebViewCtrl
	 * only when the router does not handle it.
	 */
	private static final String BTN_ACTION_BACK_GAME = "backGame";
	/**
	 * Assigned to the bottom bar view in bottomBar, not to the top bar.
	 */
	private static final int TOP_BAR_ID = 0x00230948;
	public static final String LOADING_TEXT = "正在加载";
	public static final String UPDATING_TEXT = "正在更新";
	public static final String REX_ACTION_KEY = "rex_action";
	private static final String LOG_TAG = "SdkWebView";
	/**
	 * Read from the "activity_work_type" extra. A missing extra gives 0, which matches neither
	 * constant.
	 */
	private int workType;
	/**
	 * Key passed to UiRexConfig.getEntryUrl. It is also checked by onKeyDown and onPageFinished,
	 * and cleared in finish.
	 */
	protected String entryKey;
	protected String uiBusiness;
	/**
	 * Appended to the entry URL as a "#!" fragment by loadEntryUrl.
	 */
	private String uiHash;
	/**
	 * Appended to the entry URL as a query string by loadEntryUrl.
	 */
	private String uiGetParams;
	private MenuButton backPageButton;
	private MenuButton backGameButton = null;
	protected TextView titleView = null;
	protected View topBar = null;
	private View bottomBarView = null;
	private BottomMenu bottomMenu = null;
	/**
	 * While true, onUpdateWebviewHistory stops recomputing the back button state.
	 */
	private boolean backVisiblePersist = false;// 标记回退按钮是否常驻
	private OrientationRules orientationRules = new OrientationRules();
	
	/**
	 * Runnables queued by the bottom menu. Both page callbacks run them, but only onPageFinished
	 * clears the list. An action queued before a load therefore runs when the page starts and
	 * again when it finishes.
	 */
	private ArrayList<Runnable> pendingActions = new ArrayList<Runnable>();
	
	public SdkWebView(Activity activity, Bundle bundle) {
		super(activity);
		Logger.debug (LOG_TAG, "onCreate","soucepageinfo="+CommonService.currentNativeSourcePageInfo);
		GlobalVars.context = getApplicationContext();

		// An empty bundle makes every lookup return its default: workType 0 and a null url. The
		// flow then reaches enterSdkUi, which only logs for that type.
		if (bundle == null) {
			bundle = new Bundle();
		}

		// 初始化UI工作类型
		workType = bundle.getInt("activity_work_type");

		// The bottom menu's back-to-game callback queues the history clear instead of running it.
		// The clear then takes effect once the next page loads.
		if (workType == WORK_TYPE_GAME_CENTER) {
				
			MenuActionHandler menuCallback = new MenuActionHandler(new MenuCallback() {
				@Override
				public void onBackToGame() {
					// 加入待执行队列，在页面加载时清空历史栈
					pendingActions.add(new Runnable() {
						@Override
						public void run() {
							clearBridgeHistory();
						}
					});
				}

				@Override
				public String getBusiness() {
					return SdkWebView.this.uiBusiness;
				}
			});
			
			bottomMenu = new BottomMenu(getContext(), menuCallback);
		}

		String url = bundle.getString("url");
		// This local shadows the field. The field is set here only on the direct-url branch;
		// otherwise enterSdkUi sets it.
		String uiBusiness = bundle.getString("uiBusiness");
		
		// These five businesses load their url directly when it is non-empty. Any other business,
		// or an empty url, goes through the entry-key flow.
		if (("uCharge".equals(uiBusiness) || "tipsPage".equals(uiBusiness) || "exPage".equals(uiBusiness) || "forumTopicNew".equalsIgnoreCase(uiBusiness) || "raw_page".equals(uiBusiness))
		&& StringUtils.isNotEmpty(url)) {
			this.uiBusiness = uiBusiness;
			loadUrl(url);
		} else {
			enterSdkUi(bundle,false);
		}
		//隐藏软键盘
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	/** 
	 * 根据Rex资源的下载及更新状态，选择进入页面的方式，需要等待时显示相应的提示界面 
	 */
	private void loadUiByEntryKey(final Bundle bundle){
		Logger.debug(LOG_TAG, "loadUIHtmlByEntryKey", "是否正在下载："+LoginRecordStore.downloading+
				", 下载使用的更新频率："+LoginRecordStore.updateFrequency);
		 // Branches are tested in order. With downloading true and updateFrequency 0, the view
		 // waits for the download. With downloading false, frequency 0 and sdkUpdated false, it
		 // checks for updates. Any sdkUpdated true loads after the upgrade. A non-zero frequency
		 // with sdkUpdated false loads directly.
		 if(LoginRecordStore.downloading && LoginRecordStore.updateFrequency == 0){//正在下载时，等待下载完成
			loadUrlAfterRexDownload(bundle);
		}else if (LoginRecordStore.updateFrequency == 0 && !LoginRecordStore.sdkUpdated) {//检查更新
			loadUrlAfterRexCheck(bundle) ;
		} else if(LoginRecordStore.sdkUpdated){//SDK执行了更新
			loadUrlAfterSdkUpdate(bundle);
		}else{//其他情况，直接进入页面
			loadUrlDirect(bundle);
		}
	}
	
	/**
	 * 进入SDK相关界面调用
	 * @param bundle
	 * @param isNewIntent 为true时直接加载入口页面，不等待资源检查
	 */
	private void enterSdkUi(Bundle bundle,boolean isNewIntent){
		Logger.debug(LOG_TAG, "enterSdkUI", "isNewIntent="+isNewIntent);
		// A null bundle only clears entryKey and uiBusiness. No page is loaded and no global flag
		// changes.
		if(bundle  == null) {
			entryKey = null;
			uiBusiness = null;
			return;
		}
		
		// The entry config is re-read before any getEntryUrl call below, so the URLs reflect the
		// current resources.
		UiRexConfig.initUIHtmlEntryConf();
		GlobalVars.isSdkShowing = true;		
		workType = bundle.getInt("activity_work_type");		
		entryKey = bundle.getString("h5EntryKey");
		uiBusiness = bundle.getString("uiBusiness");
		uiHash = bundle.getString("uiHash");		
		uiGetParams = bundle.getString("uiGetParams");	
		
		// 气泡处理.如果指定了入口，尝试处理气泡
		BubbleCounter.updateMenuTips(entryKey);
		// The click message is posted to the menu's own handler, so the menu handles it
		// asynchronously with the entry key, hash and query of this entry.
		if(bottomMenu!=null){ // 发送气泡事件
			bottomMenu.getHandler().sendMessage(Message.obtain(bottomMenu.getHandler(), 
					BottomMenu.MSG_ITEM_CLICK, 
					new MenuEvent(entryKey, uiHash, uiGetParams)));
		}

		// Orientation is set from the entry URL before loading. With isNewIntent the entry URL
		// loads at once and skips the resource checks in loadUiByEntryKey.
		if (workType == WORK_TYPE_GAME_CENTER || workType == 8) {
			String uiUrl = UiRexConfig.getEntryUrl(entryKey);
			changeOrientation(uiUrl);
			if(isNewIntent)
				loadEntryUrl(entryKey,null);
			else
				loadUiByEntryKey(bundle);
	
		} else {
			Logger.debug(LOG_TAG, "onCreate","soucepageinfo = "+CommonService.currentNativeSourcePageInfo);
		}
	}

	/**
	 * Builds the URL from the entry key. For example, entry "x/index.html" with uiGetParams "a=1"
	 * and uiHash "login" gives "x/index.html?a=1#!login". Empty or null parts are skipped.
	 */
	private void loadEntryUrl(String entryKey,Bundle bundle) {
		String url = UiRexConfig.getEntryUrl(entryKey);
		if (uiGetParams != null && uiGetParams.length() > 0) {
			url += "?" + uiGetParams;
		}
		if (uiHash != null && uiHash.length() > 0) {
			url += "#!" + uiHash;
		}
		
		Logger.debug(LOG_TAG, "onCreate","进入界面，界面入口key="+entryKey+"，界面url="+url);
		loadUrl(url);
		
	}
	
	private void loadUrlAfterRexCheck(final Bundle bundle) {
		// The key is captured before the asynchronous check, so the callback loads the page chosen
		// now even if entryKey changes later.
		final String key= this.entryKey;
		String url = UiRexConfig.getEntryUrl(key);
		initWebUI(url);
		Message.obtain(mHandler, 0, Integer.valueOf(20)).sendToTarget();
		final SdkWebView webView = this;
		LoginRecordStore.checkRexUpdate(new UCCallbackListener<String>() {
			@Override
			public void callback(int code, String msg) {
				LoginRecordStore.sdkUpdated = false;
				// Only code 0 and code -2 load the page. Any other code leaves the view on what
				// initWebUI showed, but sdkUpdated is cleared above for every code.
				switch(code){
				case 0://检查解压安装完成
					// 重置SDK login-HTML资源公共部分，进入页面
					UiRexConfig.initUIHtmlEntryConf();
					Logger.debug(LOG_TAG, "loadUrlByH5EntryKeyAfterCheckRexUpdate", "检查解压/解压完成，进入页面");
					webView.loadEntryUrl(key, bundle);
					break;
				case -2 ://检查更新后解压失败
					//如果解压失败则清除资源
					Logger.debug(LOG_TAG, "loadUrlByH5EntryKeyAfterCheckRexUpdate", "解压失败，清空资源，进入页面");
					// After a failed unpack, resources are reset and the entry config re-read, so
					// the URL no longer points at the broken resources.
					LoginFlags.resetResources(false);
					UiRexConfig.initUIHtmlEntryConf();
					webView.loadEntryUrl(key,bundle);
					break;
				default:
					break;
				}
			}
		});
	}
	
	/**
	 * Unlike the update check, the callback here re-reads the config and loads the page whatever
	 * status it receives.
	 */
	private void loadUrlAfterSdkUpdate(Bundle bundle) {
		// SDK更新后，重置公用config再进入页面
		final String key= this.entryKey;
		String url = UiRexConfig.getEntryUrl(key);
		initWebUI(url);
		Message.obtain(mHandler, 0, Integer.valueOf(20)).sendToTarget();
		final SdkWebView webView = this;
		LoginRecordStore.updateAfterSdkUpgrade(new UCCallbackListener<String>() {
			@Override
			public void callback(int statusCode, String statusMessage) {
				LoginRecordStore.sdkUpdated = false;
				 // 无论如何都进入页面
				 UiRexConfig.initUIHtmlEntryConf();
				 webView.loadEntryUrl(key, bundle);
			}
		});
	}
	
	/**
	 * This is the only path that loads synchronously, with no message to mHandler and no callback.
	 */
	private void loadUrlDirect(Bundle bundle) {
		final String key= this.entryKey;
		String url = UiRexConfig.getEntryUrl(key);
		initWebUI(url);
		loadEntryUrl(key, bundle);
	}
	
	/**
	 * The callback loads the entry without re-reading UiRexConfig and without clearing
	 * LoginRecordStore.sdkUpdated.
	 */
	private void loadUrlAfterRexDownload(final Bundle bundle) {
		//等待下载完成
		final String key= this.entryKey;
		String url = UiRexConfig.getEntryUrl(key);
		initWebUI(url);
		Message.obtain(mHandler, 0, Integer.valueOf(20)).sendToTarget();
		final SdkWebView webView = this;
		LoginRecordStore.waitForDownload(new UCCallbackListener<String>() {
			@Override
			public void callback(int statusCode, String statusMessage) {
				// 无论如何都进入页面
				webView.loadEntryUrl(key, bundle);
			}
		});
	}
	
	/**
	 * Any URL starting with "about:blank", such as "about:blank#x", counts as blank, as does null.
	 * The page callbacks skip orientation, queued actions and config for these URLs.
	 */
	private boolean isBlankUrl(String url){
		if(url == null || url.startsWith("about:blank"))
			return true;
		return false;
	}

	/**
	 * A URL matching the orientation rules follows the app's landscape setting. Every other URL,
	 * null included, is forced to portrait.
	 */
	protected void changeOrientation(String url) {
		Logger.debug(LOG_TAG, "orientChange", "url="+url);
		
		if(orientationRules.matches(url)){
			if (AppContext.isLandscape()) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);// 切换为横屏显示
			} else {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 切换为竖屏显示
			}
		}else{
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 切换为竖屏显示
		}
	}

	/**
	 * 此方法作用是加载跟当前URL相关的顶部 按钮配置
	 * 
	 * @param url
	 * @param isOnUI
	 */
	public void checkAndSetUiConfig(final String url, boolean isOnUI) {
		// Off the UI thread, the config lookup runs on TaskRunner and is posted to the UI thread
		// only when it is non-null. When false is passed, a missing config leaves the bars as they
		// are.
		if (!isOnUI) {
			final SdkWebView webView = this;
			TaskRunner.execute(new Runnable() {
				@Override
				public void run() {
					final JSONObject uiConfig = UiConfigStore.getUiConfig(url);
					Logger.debug(LOG_TAG, "checkAndSetUIConfig", "url = "+url+",uiConfig = "+(uiConfig != null ? uiConfig.toString():""));
					if (null != uiConfig) {
						webView.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								webView.setUiConfig(uiConfig);
								webView.checkBottomBarVisible(url);
							}
						});
					}
				}
			});
		} else {
			// 读取配置表单
			final JSONObject uiConfig = UiConfigStore.getUiConfig(url);

			Logger.debug(LOG_TAG, "checkAndSetUIConfig", "url = "+url+",uiConfig = "+(uiConfig != null ? uiConfig.toString():""));
			final SdkWebView webView = this;
			// 根据配置表单，动态加载相关要素
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					webView.setUiConfig(uiConfig);
					webView.checkBottomBarVisible(url);
				}
			});
		}

	}
	
	/**
	 * 设置个性化配置信息
	 * @param paramObj
	 */
	@TargetApi(11)
	public void setUiConfig(JSONObject paramObj){
		// Each of the keys topBar, topBarBtnBackPage, topBarBtnBackGame and webview is optional.
		// One catch block covers all of them, so an exception in one section skips the sections
		// after it. The views from topBar(url) must already exist.
		try {
			Logger.debug(LOG_TAG, "setUIConfig", "paramObj="+paramObj);
			if (paramObj.has("topBar")) {
				JSONObject topBarJson = paramObj.optJSONObject("topBar");
				
				if(topBarJson.has("text"))
				{
					String text = topBarJson.optString("text","");
					titleView.setText(text);
				}
				
				if(topBarJson.has("visible"))
				{
					boolean visible = topBarJson.optBoolean("visible");
					if(visible)
					{
						topBar.setVisibility(View.VISIBLE);
					}
					else 
					{
						topBar.setVisibility(View.GONE);
					}
				}
				
				if(topBarJson.has("backgroundColor"))
				{
					String backgroundColor = topBarJson.optString("backgroundColor","");
					// Color.parseColor accepts forms such as "#RRGGBB", "#AARRGGBB" or a named
					// colour. Any other string throws IllegalArgumentException, which ends this
					// method in the catch.
					topBar.setBackgroundColor(Color.parseColor(backgroundColor));
				}
				
			}
	
			if (paramObj.has("topBarBtnBackPage")) {
				JSONObject backHistoryJson = paramObj
						.optJSONObject("topBarBtnBackPage");
				backPageButton.applyConfig(backHistoryJson);
				if(backHistoryJson.has("visible"))
				{
					boolean visible = backHistoryJson.optBoolean("visible");
					// For example, with visible true, action backPage and no history, the button
					// is disabled. With visible false it is disabled. Otherwise it follows
					// visible.
					if(visible && StringUtils.isEqual("backPage",backPageButton.getAction()) && !hasBackHistory()){
						backPageButton.setEnabled(false);
					}else{
						backPageButton.setEnabled(visible);
					}
					// When the page was reached from a widget, a visible backPage button is
					// re-enabled even without history.
					if(visible && StringUtils.isEqual("backPage",backPageButton.getAction()) && GlobalVars.isJumpToH5FromWidget){
						backPageButton.setEnabled(visible);
					}
				}
				if(backHistoryJson.has("visible")){
					// The bridge's back-history flag mirrors the button's final enabled state, not
					// the raw "visible" value.
					boolean visible = backPageButton.isEnabled();
					super.setBackHistroyEnable(visible);
					
					if(backHistoryJson.has("visiblePersist"))
					{
						backVisiblePersist = backHistoryJson.optBoolean("visiblePersist");
						// Keyboard back-exit is changed only when the persist flag is true.
						if(backVisiblePersist){
							super.setKeyboardBackExitEnable(visible);							
						}
					}
					if(backHistoryJson.has("btnAction"))
					{
						String btnAction = backHistoryJson.optString("btnAction");
						// An empty btnAction keeps the existing click listener, because both
						// branches of setBackPageAction require a non-empty action.
						setBackPageAction(btnAction);
					}
				}
				
				
			}
			if (paramObj.has("topBarBtnBackGame")) {
				JSONObject backGameJson = paramObj
						.optJSONObject("topBarBtnBackGame");
	
				// Unlike the back-page section, the action is applied here before visibility.
				backGameButton.applyConfig(backGameJson);
				if(backGameJson.has("btnAction"))
				{
					String btnAction = backGameJson.optString("btnAction");
					setBackGameAction(btnAction);
				}
				if(backGameJson.has("visible"))
				{
					boolean visible = backGameJson.optBoolean("visible");
					backGameButton.setEnabled(visible);
				}
				
			}
	
			if(paramObj.has("webview"))
			{
				JSONObject webJson = paramObj.optJSONObject("webview");
				if(webView != null)
				webView.setConfig(webJson);
			}
		}
		
		catch (Exception e)
		{
			Logger.error(LOG_TAG, "setUIConfig", "setUIConfig出现异常", e);
		}
	}

	/**
	 * 根据当前URL确定是否需要显示bottombar
	 * @param url
	 */
	public void checkBottomBarVisible(String url) {
		Logger.debug(LOG_TAG, "checkBottomBarVisible", "url = "+url);
		if (bottomMenu == null)
			return;
		boolean canSimplify = true;
		url = UiConfigStore.getMatchUrl(url);
		List<String> list = bottomMenu.getConfig().getUrlPatterns();
		// An empty pattern list hides the bar and also skips the bubble refresh.
		if (list.size() == 0) {
			if (bottomBarView != null)
				bottomBarView.setVisibility(View.GONE);
		} else {
			Logger.debug(LOG_TAG, "checkBottomBarVisible", "urlsPatternList = "+list);
			for (String urlPattern : list) {
				if (urlPattern.length() > 0
						&& PatternUtils.matches(url, urlPattern)) {
					Logger.debug(LOG_TAG, "checkBottomBarVisible", "matchUrl = "+url+"  urlsPatternString = "+urlPattern);
					canSimplify = false;
					break;
				}
			}

			if (bottomBarView != null) {
				if (canSimplify) {
					bottomBarView.setVisibility(View.GONE);
				}
				else {
					bottomBarView.setVisibility(View.VISIBLE);
				}
			}
			bottomMenu.refreshAllBubbles();// 根据需要，修改气泡状态
		}
	}

	@Override
	public boolean backHistory() {
		if (!super.backHistory()) { // 无上一个历史记录了
			if(GlobalVars.isJumpToH5FromWidget){
				WebViewCtrl.getInstance().closeBridge();
				return false;
			}
			return false;
		}
		return true;
	}

	@Override
	protected View bottomBar() {
		// For other work types nothing is built, and the returned bar is null unless it was set
		// earlier.
		if (workType == WORK_TYPE_GAME_CENTER) {
			if (bottomMenu == null) {
				bottomMenu = new BottomMenu(getContext(), new MenuActionHandler());
			}

			bottomBarView = bottomMenu.getMenuView();
			bottomBarView.setId(TOP_BAR_ID);
			// The bar starts hidden until checkBottomBarVisible finds a matching URL pattern.
			bottomBarView.setVisibility(View.GONE);

		}
		return bottomBarView;
	}

	public void setBackGameAction(final String action)
	{

		// Each call replaces the button's listener. A null or empty action leaves the current
		// listener in place.
		if(BTN_ACTION_BACK_GAME.equals(action))
		{
			backGameButton.setOnClickListener(new OnClickListener() {

				public void onClick(View view) {

					// Logs are flushed before leaving, because the view may finish right after.
					Logger.flush();
					if (!PageRouter.handleBackGame())
					{
						// The login-in-progress flag is cleared before finishing, so later logins
						// are not treated as already running.
						GlobalVars.isInLogining = false;
						WebViewCtrl.getInstance().finish();
					}
				}
			});
		}
		
		else if(StringUtils.isNotEmpty(action))
		{
			final SdkWebView webView = this;
			backGameButton.setOnClickListener(new OnClickListener() {

				public void onClick(View view) {
					if(StringUtils.isEqual(BTN_ACTION_BACK_TO_LOGIN,backGameButton.getAction())){
						if(GlobalVars.isJumpToH5FromWidget){
							WebViewCtrl.getInstance().release();
						}
					}
					// The page receives a bridgeTopBtnClicked document event carrying the action.
					// The try/catch keeps a missing bridge object from raising a script error.
					webView.loadUrl("javascript:try{" +
							"bridge.fireDocumentEvent('bridgeTopBtnClicked', { action : '" + action + "', }); }" +
							"catch(e){console.log(e);};");      
				}
			});
		}
	
	}
	public void setBackPageAction(final String action)
	{

		if(BTN_ACTION_BACK_PAGE.equals(action))
		{
			backPageButton.setOnClickListener(new OnClickListener() {

				public void onClick(View paramView) {

					Logger.flush();
					// The result is ignored here. backHistory itself closes the bridge in the
					// widget case when no history remains.
					backHistory();
					
				}
			});
		}
		
		else if(StringUtils.isNotEmpty(action))
		{
			final SdkWebView webView = this;
			backPageButton.setOnClickListener(new OnClickListener() {

				public void onClick(View paramView) {
					if(StringUtils.isEqual(BTN_ACTION_BACK_TO_LOGIN,backPageButton.getAction())){
						if(GlobalVars.isJumpToH5FromWidget){
							// Before the bridge closes, the keyboard is hidden through the decor
							// view token, so it does not stay on screen.
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
							WebViewCtrl.getInstance().closeBridge();
						}
					}
					webView.loadUrl("javascript:try{" +
							"bridge.fireDocumentEvent('bridgeTopBtnClicked', { action : '" + action + "', }); }" +
							"catch(e){console.log(e);};");      
				}

				
				
			});
		}
	}
	@Override
	public void finish() {
		
		// Exactly one business callback below fires, chosen by order. For example, uiBusiness
		// "pay" with GlobalVars.isOpen false reports the login -600 result, not the pay result.
		super.finish();
		// 销毁弹出层
		if (this.isShowing()) {
			
			removeView();
		}
		//重置来源SDK标志
		GlobalVars.isJumpToH5FromWidget = false;
		// 销毁之前，一定要针对相关业务，作相应的回调处理
		LoadingIndicator.stopTimer();		 
		LoadingIndicator.hide();

		if("login".equals(uiBusiness))
		{
			CpCallbackNotifier.notifyLoginResult(-600, "登录退出");
		}
		else if("alpha_code".equals(uiBusiness) || GlobalVars.isAlpha)
		{
			CpCallbackNotifier.notifyLoginResult(-600, "登录退出");
		}
		else if(("game_not_open".equals(uiBusiness) || !GlobalVars.isOpen))
		{
			CpCallbackNotifier.notifyLoginResult(-600, "登录退出");
		}
		else if ("bindGuest".equals(uiBusiness))
		{
			CpCallbackNotifier.notifyBindGuestResult(-900, "激活绑定退出", GlobalVars.bindResult);
		}
		else if ("pay".equals(uiBusiness))
		{			
			CpCallbackNotifier.notifyPayResult(-500, null);// 支付
		}
		else if ("userCenter".equals(uiBusiness))
		{			
			CpCallbackNotifier.notifyUserCenterResult(0, "");// 用户中心返回的业务回调
		}
		else if ("uCharge".equals(uiBusiness))
		{
			// The uCharge case sends an event instead of a result.
			CpCallbackNotifier.sendEvent(-701,
					"将要返回游戏界面");
		}
		else if ("tipsPage".equals(uiBusiness))			
		{
			TipsMsgDisplayCtrl.showTips();
		}
		else 
		{
			CpCallbackNotifier.notifyBusinessResult(uiBusiness, 0,
					"界面退出");
		}

		
		// Defaults are restored after the callbacks, because the callback choice above reads
		// isAlpha and isOpen.
		GlobalVars.isAlpha = false;
		GlobalVars.isOpen = true;
		CpCallbackNotifier.reset();
		// Listeners are released only after notification, so the result above still reaches them.
		CpCallbackNotifier.releaseListeners();
		Logger.flush();
		// Logs are flushed before release, and the upload thread starts after release.
		Logger.release();
		UploadLogCtrl.startUploadThread();
		CommonService.currentNativeSourcePageInfo=null;
		GlobalVars.isSdkShowing = false;
		entryKey = null;
		
		//标志位复位
		LoginRecordStore.clear();
		// The login record and login flags are reset so the next SDK entry starts from scratch.
		LoginFlags.reset();
	}

	@Override
	public void onDestroy() {
		// 销毁之前一定要要停止播放动画
		spinnerStop();
		PopupManager.dismissAll();

		if (bottomMenu != null) {
			bottomMenu.unregisterBubbleReceiver();
		}

		// finish also shows tips for tipsPage, so both paths can show tips in one session.
		if ("tipsPage".equals(uiBusiness)) {
			TipsMsgDisplayCtrl.showTips();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Logs are flushed before super handles the key, because the bridge may close on this
			// press.
			Logger.flush();	
		}
		boolean handled = super.onKeyDown(keyCode, keyEvent);
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(GlobalVars.isJumpToH5FromWidget || "game_not_open".equals(uiBusiness) ){
				// An unhandled back press means no web history remains, so the bridge closes
				// instead of doing nothing.
				if(!handled){//当webview无后退历史的时候
					WebViewCtrl.getInstance().closeBridge();
				}
			}else if (StringUtils.isEqual(entryKey, "user_center") || StringUtils.isEqual(entryKey, "codecenter")
					|| StringUtils.isEqual(entryKey, "bbs") || StringUtils.isEqual(entryKey, "feedback") 
					|| StringUtils.isEqual(entryKey, "strategy")) {
				if(!handled){//当webview无后退历史的时候
					WebViewCtrl.getInstance().closeBridge();
				}
			}
		}
		return handled;
	}

	@Override
	public void onNewIntent(Intent intent) {
		Logger.debug(LOG_TAG, "onNewIntent"," 当activiy已经存在的时候 enterSdkUI ");

		// The bundle comes from the "data" extra. A missing one becomes empty and goes through
		// enterSdkUi with no entry key.
		Bundle bundle = intent.getBundleExtra("data");
		if(bundle  == null) {
			bundle = new Bundle();
		}

		String url = bundle.getString("url");
		String uiBusiness = bundle.getString("uiBusiness");
		// Only three businesses load their url directly here, and "forumTopicNew" is matched
		// case-sensitively. The constructor accepts five and ignores case for that one.
		if (("uCharge".equals(uiBusiness) || "tipsPage".equals(uiBusiness) || "forumTopicNew".equals(uiBusiness))
 && StringUtils.isNotEmpty(url)) {
			this.uiBusiness = uiBusiness;
			loadUrl(url);
		} else {
			// Passing true loads the entry page at once, because the activity already exists.
			enterSdkUi(bundle,true);
		}
		
	}

	@Override
	public void onPageFinished(String url) {
		super.onPageFinished(url);
		Logger.debug(LOG_TAG,"onPageFinished","url = "+url);
		// 停止并隐藏加载提示
		LoadingIndicator.stopTimer();		 
		LoadingIndicator.hide();
		if(!isBlankUrl(url)) 
		{
			changeOrientation(url);//根据URL调整屏幕方向
			//执行排队的页面动作
			for (Runnable runnable : pendingActions) {
				runnable.run();
			}
			// Clearing after the run keeps each queued action from firing on later page loads.
			pendingActions.clear();
		
			Logger.debug(LOG_TAG,"onPageFinished","url = "+url);
			// The config is applied asynchronously, so the topBarChanged event below reports the
			// visibility as it stands now, before this page's config lands.
			checkAndSetUiConfig(url, false);
			if(topBar!=null)
			{
				if(topBar.getVisibility() == View.GONE)
				{
					loadUrl("javascript:try{bridge.fireDocumentEvent('topBarChanged', { visible : false, }); }catch(e){console.log(e);};");
				}
				else
				{
					loadUrl("javascript:try{bridge.fireDocumentEvent('topBarChanged', { visible : true, }); }catch(e){console.log(e);};");
				}
			}
			if("forget_pwd".equals(this.entryKey)){
				if (url.startsWith("http:") && url.indexOf("findPasswd.html")>=0 && url.indexOf("#")<0) 
				{
					clearBridgeHistory(); 
				}
			}
		}
		
	}

	@Override
	public void onPageStarted(String url) {
		// 第三方授权页面跳到授权回调地址：交给第三方登录继续登录
		if (ThirdPartyLoginCtrl.interceptAuthUrl(url)) {
			return;
		}
		super.onPageStarted(url);
		LoadingIndicator.stopTimer();		 
		LoadingIndicator.hide();
		if(!isBlankUrl(url))
		{
			changeOrientation(url);//根据URL调整屏幕方向
			//执行排队的页面动作
			for (Runnable runnable : pendingActions) {
				runnable.run();
			}
			// 处理顶部TopBar显示按钮配置
			checkAndSetUiConfig(url, false);	
		}
	}
	
	@Override
	public synchronized void onUpdateWebviewHistory() // 计算后退按钮的显示状态。
	{
		// When the button is missing (before topBar(url) runs) or persistence is on, nothing is
		// recomputed.
		if(backPageButton == null || backVisiblePersist)
			return;
		final SdkWebView webView = this;		
		runOnUiThread(new Runnable(){
			public void run() {
				boolean linkVisible = hasBackHistory();
				webView.setBackHistroyEnable(linkVisible);
				// The back button is enabled only when history exists and the back-game button is
				// active. The bridge flag follows history alone.
				if (linkVisible && backGameButton.isActive()){
					backPageButton.setEnabled(true);
				}else{
					backPageButton.setEnabled(false);
				}			
			}
		});
	}

	@Override
	protected View topBar(String url) {
		int bgColor = Color.parseColor("#2C2C2C");
		// Buttons are 7 dp shorter than the bar. For example, topBarHeightDip 45 gives 38 dp, and
		// their content height is that pixel value minus 10.
		final int topBarBtnHeight = DisplayUtil.dipToPx(topBarHeightDip - 7); 

		RelativeLayout.LayoutParams params1 = null;
		final RelativeLayout bar = new RelativeLayout(activity);
		bar.setBackgroundColor(bgColor);

		// 第一级按钮
		params1 = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

		String android_sdk =Build.VERSION.SDK;
		// Build.VERSION.SDK is parsed as a number. Above 3, the buttons are vertically centred
		// with a 13 px side margin; otherwise a fixed top margin is used.
		if (Integer.valueOf(android_sdk).intValue() > 3) {
			params1.setMargins(13, 0, 0, 0); // l t r b
			params1.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		} else {
			params1.setMargins(13, 9, 0, 0); 
		}

		// 后退按钮
		backPageButton = new MenuButton(activity);
		backPageButton.setText("后退");
		backPageButton.setHeight(topBarBtnHeight);
		backPageButton.setEnabled(false);
		
		backPageButton.setContentHeight(topBarBtnHeight-10);
		setBackPageAction(BTN_ACTION_BACK_PAGE);		
		
		// 后退按钮响应区域扩大
		bar.post(new Runnable() {
			public void run() {
				Rect delegateArea = new Rect();
				delegateArea.set(0,0,DisplayUtil.dipToPx(100),DisplayUtil.dipToPx(topBarHeightDip));
				TouchDelegate touchDelegate = new TouchDelegate(delegateArea,backPageButton);
				bar.setTouchDelegate(touchDelegate);
			}
		});
		bar.addView(backPageButton, params1);
		// 第二级按钮
		params1 = new LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

		if (Integer.parseInt(android_sdk) > 3) {	
			params1.setMargins(0, 0, 13, 0);
			params1.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		} else {
			params1.setMargins(0, 5, 13, 0);
		}

		// 返回游戏按钮
		backGameButton = new MenuButton(activity);
		backGameButton.setText("返回游戏");
		
		setBackGameAction(BTN_ACTION_BACK_GAME);
		JSONObject sourcePageInfo = CommonService.currentNativeSourcePageInfo;
		// With a native source page, the button names that page's title instead of returning to
		// the game.
		if(sourcePageInfo!=null)
			backGameButton.setText("返回"+sourcePageInfo.optString("pageTitle"));
		backGameButton.setHeight(topBarBtnHeight);
		bar.addView(backGameButton, params1);
		int betweenHeight = DisplayUtil.dipToPx(3);
		// title

		titleView = new TextView(activity);		
		titleView.setGravity(Gravity.CENTER_VERTICAL);
		titleView.setText("九游");
		titleView.setTextColor(Color.WHITE);

		// Integer division: topBarHeightDip 45 gives 24 - 4 = 20 sp.
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (24 - topBarHeightDip / 10) );//标题大小随顶栏高度调整
		titleView.setPadding(0, betweenHeight, 0, betweenHeight);
		RelativeLayout.LayoutParams params = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		if (Integer.parseInt(android_sdk) > 3) {
			params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

		} else {

			params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			params.setMargins(0, 5, 0, 0);
		}
		// This rule is added on every API level, so the title is centred in both branches above.
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		bar.addView(titleView, params);
		
		topBar = bar;
		// The bar starts hidden. The synchronous config lookup below can show it once its post
		// reaches the UI thread.
		topBar.setVisibility(View.GONE);
		checkAndSetUiConfig(url, true);
		return topBar;
	}

	

}
