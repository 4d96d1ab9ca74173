/*
 * Drives third-party account login from start to result. startThirdPartyLogin or
 * jumpToThirdPartyLogin stores the chosen ThirdPartyInfo and request code in static fields and
 * opens the authorization page, with a dialog first for the "qq" source. interceptAuthUrl later
 * recognizes that provider's callback address, turns its query and fragment parameters into JSON
 * and passes them to handleAuthResult, which builds a LoginVo. doThirdPartyLogin then picks a
 * per-source method that sets the account type and calls AccountService.login with the shared
 * widgetListener. That listener hides the loading view and finishes login, opens the initial name
 * and password screen, reroutes to an H5 login, retries, or returns to account login.
 */
package cn.uc.gamesdk.core.ctrl;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.uc.gamesdk.bridge.TrustDomain;
import cn.uc.gamesdk.core.CoreDispatcher;
import cn.uc.gamesdk.core.config.LoginFlags;
import cn.uc.gamesdk.core.config.LoginRecordStore;
import cn.uc.gamesdk.core.callback.CpCallbackNotifier;
import cn.uc.gamesdk.core.view.LoadingIndicator;
import cn.uc.gamesdk.core.view.widget.config.ThirdPartyInfo;
import cn.uc.gamesdk.core.view.widget.config.ThirdPartyLoginConfig;
import cn.uc.gamesdk.core.view.widget.dialog.qq.QqLoginDialogBuilder;
import cn.uc.gamesdk.core.view.widget.loginctrl.WidgetCallback;
import cn.uc.gamesdk.core.view.widget.loginwidget.LoginWidgetFactory;
import cn.uc.gamesdk.core.view.widget.loginwidget.phone.AccountService;
import cn.uc.gamesdk.core.view.widget.loginwidget.phone.InitLoginInfoLayoutCtrl;
import cn.uc.gamesdk.core.view.widget.loginwidget.phone.LoginCallback;
import cn.uc.gamesdk.core.ctrl2.WebViewCtrl;
import cn.uc.gamesdk.lib.app.AppContext;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.global.LoginVo;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.net.HttpResponse;
import cn.uc.gamesdk.lib.util.StringUtils;
import cn.uc.gamesdk.service.CommonService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <ul>
 * 		第三方登录功能控制类。提供以下功能：
 * 		<li>判断是否游戏在QQ登录白名单内
 * 		<li>跳转到第三方登录页面（如qq登陆，或网页的跳转）
 *  	<li>接收第三方登录授权回调后，进行登陆操作，以及相应的成功/失败处理（错误提示，切换帐号等）
 * </ul>
 */
public class ThirdPartyLoginCtrl {

	/**
	 * Asset read once by isQqLoginWhitelisted, one decimal game id per line.
	 */
	private static final String QQ_LOGIN_WHITELIST_PATH = "ucgamesdk/config/qqLoginWlist.ini";
	private static final String TAG = "ThirdPartyLoginCtrl";

	public static final int LOGIN_TYPE_NORMAL = 1;
	public static final int LOGIN_TYPE_WIDGET = 2;
	/** 当前所使用第三方的配置信息 */
	private static ThirdPartyInfo currentInfo = null;
	/**
	 * Overwritten by every start or jump call and read back by retryThirdPartyLogin, so a retry
	 * reuses the latest code, e.g. 100 after process4399FailResult.
	 */
	public static int currentRequestCode = 3;
	protected Activity activity;

	/**
	 * Bound to the main looper so the loading view changes on the UI thread whichever thread sends
	 * the message; 1 shows it, 2 stops its timer and hides it, other values are ignored.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// 打开等待页
				LoadingIndicator.show(GlobalVars.context);
				break;
			case 2:// 关闭等待页
				LoadingIndicator.stopTimer();// 结束计时任务
				LoadingIndicator.hide();
				break;
			}
			// Returning false lets the Handler's own handleMessage run too, which does nothing for
			// a plain Handler.
			return false;
		}
	});

	/**
	 * 第三方登录请求的结果监听器
	 */
	private static final LoginCallback widgetListener = new LoginCallback() {

		@Override
		public void onSuccess(final HttpResponse response, final LoginVo vo) {
			Logger.debug(TAG, "widgetRequestListener", "登录调用成功 onSuccess，response = " + (response == null ? response : response.getContent()));
			// Only code 1 counts as success; any other code shows the server message as a toast
			// and only clears the loading view.
			switch (response.getCode()) {
			case 1:
				WebViewCtrl.getInstance().closeBridge();// 关闭h5界面
				mainHandler.sendEmptyMessage(2);

				// On the init-screen path the widget is not dismissed here; the listener set up in
				// enterInitLoginInfoWidget dismisses it and calls handleLoginResult later.
				if (InitLoginInfoLayoutCtrl.isNeedToPop(response)) {
					// 控件登录成功在部分情况下，需要进入初始化用户名密码界面
					GlobalVars.globalHandler.post(new Runnable() {
						public void run() {
							enterInitLoginInfoWidget(response, vo); // 进入初始化用户名及密码界面
						}
					});
				} else {
					LoginWidgetFactory.dismiss();
					// 处理登录结果
					handleLoginResult(response, vo);
				}
				break;
			default:
				AppContext.showToast(response.getMessage());
				mainHandler.sendEmptyMessage(2);
				break;
			}
		}

		@Override
		public void onFailure(HttpResponse response, LoginVo vo) {
			Logger.debug(TAG, "widgetRequestListener", "登录调用失败, onError，response = " + (response == null ? "response == null" : response.getContent()));
			// The account type was set by whichever login method in this class sent the request,
			// so it tells which provider failed.
			int accountType = vo.getAccountType();
			// 701：4399帐号类型
			if (701 == accountType && response != null  && response.getCode() == 171) {
				// 4399用户错误提示，提供跳转H5登陆地址
				process4399FailResult(response);
			} else {
				// A null response shows a fixed no-response text; type 301 reopens the last
				// provider page with the saved info and code, any other type goes back to account
				// login.
				AppContext.showToast(response == null ? "服务器无响应" : response.getMessage());
				// 301：QQ帐号类型
				if (301 == accountType) {
					// 弹出第三方登录页面
					retryThirdPartyLogin();
				} else {
					AccountLoginFlow.returnToLogin();//返回帐号登录
				}
			}
			// Sent on each failure path, the H5 reroute included, so a failed request clears the
			// loading view.
			mainHandler.sendEmptyMessage(2);
		}
	};
	private static Boolean inWhitelist = null;// 初始是为null，当判断过qq白名单才会有值，true或false

	
	/**
	 * 根据第三方来源，获得对应的第三方信息
	 */
	public static ThirdPartyInfo findThirdPartyInfo(String source) {
		// Each configured key is lowercased and compared with source as given, so source must
		// already be lowercase: key "Abc" matches "abc" but not "Abc". An empty source, no match,
		// or an exception while reading the config (logged) gives null.
		try {
			if(StringUtils.isNotEmpty(source)) {
				for(String key : ThirdPartyLoginConfig.thirdPartyList.keySet()) {
					if(key.toLowerCase().equals(source)) {
						return ThirdPartyLoginConfig.getThirdPartyInfo(key);
					}
				}
			}
		} catch (Exception e) {
			Logger.error(TAG, "getThirdPartyInfoBySource", "获取 "+source+" 配置失败："+e.getMessage());
		}
		return null;
	}
	
	/**
	 * 使用当前保存的第三方信息重试三方登录
	 */
	public static void retryThirdPartyLogin() {
		// Needs an earlier start or jump call to have set currentInfo; the page is opened
		// directly, so the qq dialog is not shown again.
		jumpToThirdPartyLogin(currentInfo, currentRequestCode);
	}
	
	/**
	 * 开启第三方登录，qq先弹出对话框，其余直接跳转网页登录
	 */
	public static void startThirdPartyLogin(Activity activity,ThirdPartyInfo info,int code,WidgetCallback<Integer> callback){
	
		// Stored before branching so later retries and callback interception use this provider;
		// the source is lowercased here, so "QQ" also takes the dialog path.
		currentInfo = info;
		currentRequestCode = code;
		if (currentInfo.getSource().toLowerCase().equals("qq")) {
			//虽然是静态方法但可以获取到Activity的context替代context，否则AlertDialog不能显示
			new QqLoginDialogBuilder(activity).setCallback(callback).setThirdPartyInfo(currentInfo).build().show();
		}else {
			jumpToThirdPartyLogin(currentInfo, currentRequestCode);
		}
	}

	/**
	 * <ul>
	 * 		跳转到第三方登录页面
	 * 		info: 	第三方登录信息类
	 * 		reqCode： 请求码，用于确定跳转
	 * </ul>
	 */
	public static void jumpToThirdPartyLogin(ThirdPartyInfo info,int reqCode) {
		// Re-stored because callers such as process4399FailResult pass a new info.
		// isJumpToH5FromWidget turns true only for a trusted URL, and interceptAuthUrl ignores
		// every URL while it is false, so an untrusted provider gets the unavailable toast and its
		// callback is never handled.
		currentInfo = info;
		currentRequestCode = reqCode;

		// 只跳转可信域名下的地址
		boolean urlSupportedFlag = TrustDomain.isUrlFromTrustDomain(
				currentInfo.getUrl(), false);
		if (urlSupportedFlag) {
			GlobalVars.isJumpToH5FromWidget = true;
			PageRouter.startUiBusiness("raw_page", currentInfo.getUrl());
		} else {
			GlobalVars.isJumpToH5FromWidget = false;
			showLoginUnavailableTip();
		}
	}

	/**
	 * 调用第三方登录接口，传递第三方登录信息，
	 * vo:	返回页面传过来的数据	， info：第三方登录信息， closeWidget：是否关闭控件界面（仅qq登录使用）
	 */
	public static void doThirdPartyLogin(ThirdPartyInfo info, LoginVo vo,boolean closeWidget) {
		// Dispatch uses the exact source string; a null info, an empty source or any other source
		// sends no request and gives no feedback. closeWidget is only used by loginQQ.
		currentInfo = info;
		String source = currentInfo == null ? null : currentInfo.getSource();
		if (StringUtils.isNotEmpty(source)) {
		if (source.equals("qq")) {// qq登录
				loginQQ(vo,closeWidget);
			} else if (source.equals("taobao")) {// 淘宝登录
				loginTaobao(vo);
			} else if (source.equals("alipay")) {// 支付宝登录
				loginAlipay(vo);
			} else if (source.equals("4399")){// 4399登录
				login4399(vo);
			}
		}
	}
	

	/**
	 * 处理第三方授权后的数据，得到第三方信息。 info： 信息，json：返回数据， closeWidget是否关闭登录界面
	 */
	public static void handleAuthResult(ThirdPartyInfo info,JSONObject json,boolean closeWidget) {
		
		// Source "4399" needs uid, username and state keys and succeeds only when state and uid
		// are non-empty; others need the key named by getTokenKey with a non-empty value. A
		// missing key throws JSONException and counts as failure, which closes the bridge and
		// returns to account login without any request.
		LoginVo vo = new LoginVo();
		boolean isSuccess = true;
		try {
			if(info.getSource().equals("4399")){
				String uid = json.getString("uid");//第三方用户id
				String userName = json.getString("username");//第三方用户名
				String authToken = json.getString("state");//4399授权临时票据
				isSuccess = StringUtils.isNotEmpty(authToken) && StringUtils.isNotEmpty(uid);
				vo.setAccount(userName);
				vo.setToken(authToken);
				vo.set3rdPartyUid(uid);
			}else{
				String token = json.getString(info.getTokenKey());
				isSuccess = StringUtils.isNotEmpty(token);
				vo.setToken(token);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			isSuccess = false;
		}
		if(!isSuccess){
			AppContext.showToast("授权登录失败");
			WebViewCtrl.getInstance().closeBridge();
			AccountLoginFlow.returnToLogin();
		}else{
		doThirdPartyLogin(info, vo,closeWidget);
		}
	}
	
	
	/**
	 * 第三方授权页面跳转到授权回调地址时，取出地址中的授权结果（查询参数和#后的参数）继续登录。
	 * 由显示授权页面的网页在开始加载每个地址时调用。
	 * 
	 * @return url是当前第三方的授权回调地址，已交给handleAuthResult
	 */
	public static boolean interceptAuthUrl(String url) {
		// Read once into a local so every check uses one provider; returns false with no side
		// effect when no provider is set, no jump is pending, or url is empty.
		ThirdPartyInfo info = currentInfo;
		if (info == null || !GlobalVars.isJumpToH5FromWidget || StringUtils.isEmpty(url)) {
			return false;
		}
		boolean matched;
		// Switch value 1 matches the callback URL as a prefix; any other value searches the regex
		// anywhere in url with find. An empty callback URL or regex never matches.
		if (info.getDisableUrlRegexSwitch() == 1) {
			matched = StringUtils.isNotEmpty(info.getCallbackUrl()) && url.startsWith(info.getCallbackUrl());
		} else {
			matched = StringUtils.isNotEmpty(info.getInterceptRegex())
					&& Pattern.compile(info.getInterceptRegex()).matcher(url).find();
		}
		if (!matched) {
			return false;
		}
		Logger.debug(TAG, "interceptAuthUrl", "收到" + info.getSource() + "授权回调");
		JSONObject json = new JSONObject();
		Uri uri = Uri.parse(url);
		// Query pairs go in before fragment pairs, so a key in both keeps the fragment value:
		// "cb?token=a&x#token=b&uid=7" gives {"token":"b","uid":"7"}. "x" lacks '=' and is
		// dropped, as is a pair starting with '='. "k=" stores an empty string, and every value is
		// percent-decoded and stored as a string.
		for (String params : new String[] { uri.getEncodedQuery(), uri.getEncodedFragment() }) {
			if (params == null) {
				continue;
			}
			for (String pair : params.split("&")) {
				int index = pair.indexOf('=');
				if (index > 0) {
					try {
						json.put(Uri.decode(pair.substring(0, index)), Uri.decode(pair.substring(index + 1)));
					} catch (JSONException e) {
						Logger.error(TAG, "interceptAuthUrl", "授权参数有误：" + pair);
					}
				}
			}
		}
		// Cleared first so reloading the same callback URL is not handled twice; another jump is
		// needed before the next interception.
		GlobalVars.isJumpToH5FromWidget = false;
		handleAuthResult(info, json, true);
		return true;
	}

	public static void login4399(LoginVo vo) {
		Logger.debug(TAG, "i4399Login", "");
		// Closes the bridge and shows the loading view but, unlike loginTaobao and loginAlipay,
		// leaves the login widget open.
		WebViewCtrl.getInstance().closeBridge();
		mainHandler.sendEmptyMessage(1);
		// The account type chosen here decides how widgetListener.onFailure reacts: 701 may reroute
		// to an H5 login, 301 retries the third-party login.
		vo.setAccountType(701);
		vo.setSecurityType(0);
		AccountService.login(vo, widgetListener);
	}

	/*
	 * qq登录，closeWidget为true时先关闭登录控件和h5界面
	 */
	private static void loginQQ(LoginVo vo,boolean closeWidget) {
		// With closeWidget false the widget and H5 view stay open under the loading view;
		// interceptAuthUrl always passes true.
		Logger.debug(TAG, "qqLogin", "");
		if(closeWidget){
		LoginWidgetFactory.dismiss();
		WebViewCtrl.getInstance().closeBridge();// 关闭h5界面
		}
		mainHandler.sendEmptyMessage(1);
		vo.setAccountType(301);
		vo.setSecurityType(0);
		AccountService.login(vo, widgetListener);
	}

	/**
	 * 4399登录失败的处理逻辑：取返回的登录地址，跳转到h5界面进行登录。
	 */
	private static void process4399FailResult(HttpResponse response) {
		// If getString fails url stays null, and if only decoding fails url keeps the raw value.
		// An empty url retries the last provider and shows a server-error toast. Otherwise the
		// "4399" entry gets the new login URL and opens with request code 100, which later retries
		// reuse. A response without code 171 returns to account login.
		String url = null;
		if (response != null && response.getCode() == 171) {
			JSONObject jsonObj = response.getData();
			if (jsonObj != null && jsonObj.has("loginUrl")) {
				try {
					url = jsonObj.getString("loginUrl");
					url = URLDecoder.decode(url,"utf-8");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (StringUtils.isEmpty(url)) {
				Logger.error(TAG, "process4399FailResult", "返回的登陆地址为空");
			    retryThirdPartyLogin();
				AppContext.showToast("服务器响应异常");
			} else {
				ThirdPartyInfo info = ThirdPartyLoginConfig.getThirdPartyInfo("4399");
				info.setLoginUrl(url);
				jumpToThirdPartyLogin(info, 100);
			}
		} else {
			AccountLoginFlow.returnToLogin();
		}
	}

	/**
	 * Same steps as loginAlipay with account type 303; widgetListener handles the result.
	 */
	private static void loginTaobao(LoginVo vo) {
		LoginWidgetFactory.dismiss();//登录界面隐藏
		WebViewCtrl.getInstance().closeBridge();//h5界面隐藏
		mainHandler.sendEmptyMessage(1);//打开等待界面
		vo.setAccountType(303);
		vo.setSecurityType(0);
		AccountService.login(vo, widgetListener);
	}

	/**
	 * 判断游戏id是否在qqLoginWlist.ini白名单文件里，结果只读取一次
	 */
	public synchronized static boolean isQqLoginWhitelisted() {
		// inWhitelist is set to false before reading, so a missing asset or read error caches
		// false and the file is not read again. Each line is parsed with Integer.valueOf and
		// unboxed for the compare, and unparsable lines are skipped: with lines "x" and "1234" and
		// game id 1234, the second line gives true.
		if (inWhitelist == null) {
			BufferedReader buffer = null;
			inWhitelist = false;
			try {
				buffer = new BufferedReader(new InputStreamReader(AppContext.openAsset(QQ_LOGIN_WHITELIST_PATH)));
				// 逐行判断gameid是否在白名单中
				String line = buffer.readLine();
				while (line != null) {
					try {
						if (Integer.valueOf(line) == GlobalVars.gameParam.getGameId()) {
							inWhitelist = true;
							break;
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					line = buffer.readLine();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (buffer != null) {
					try {
						buffer.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return inWhitelist;
	}

	/**
	 * 处理登录后返回的数据
	 * 保存全局变量到globalVars 里面，
	 * 提示数据，弹出等
	 */
	private static void handleLoginResult(HttpResponse response, LoginVo vo){
		 // Alpha is checked before open, so a game with both flags sees the alpha page. Only the
		 // open case sends code 0 with the response message and then -600, resets the notifier and
		 // starts its background tasks and the log upload, and clears page, record and flag state;
		 // the other two pages skip all of this.
		 GlobalVars.isOpen = response.isOpen();
         GlobalVars.isAlpha = response.isAlpha();
         
         if (GlobalVars.isAlpha) {// 游戏未获得sdk内测资格 
       	  	AccountLoginFlow.showAlphaPage();
         } else if (!GlobalVars.isOpen) {// 游戏未获得sdk正式上线资格 
       	  	AccountLoginFlow.showNotOpenPage();
         } else {
       	  	CpCallbackNotifier.notifyLoginResult(0, response.getMessage());
       	  	CpCallbackNotifier.notifyLoginResult(-600, "登录退出");
       	  	CpCallbackNotifier.reset();
       	  	CpCallbackNotifier.startBackgroundTasks();

       	  	UploadLogCtrl.startUploadThread();

	// 清理“游戏常用功能”界面最后一次跳转原生的配置
	CommonService.currentNativeSourcePageInfo = null;

	// 全局变量，设定各个界面的显示状态
	GlobalVars.isSdkShowing = false;

	LoginRecordStore.clear();

	LoginFlags.reset();// 登陆结果回调中重置登录结果标记
         }
	}

	/**
	 * Same steps as loginTaobao with account type 302.
	 */
	private static void loginAlipay(LoginVo vo) {
		LoginWidgetFactory.dismiss();//登录界面隐藏
		WebViewCtrl.getInstance().closeBridge();//h5界面隐藏
		mainHandler.sendEmptyMessage(1);//打开等待界面
		vo.setAccountType(302);
		vo.setSecurityType(0);
		AccountService.login(vo, widgetListener);
	}

	/*
	 * 弹出登录功能不可用的提示
	 */
	private static void showLoginUnavailableTip() {
		// currentInfo is always set here, since jumpToThirdPartyLogin stores it first. An exact
		// lowercase source picks the name prefix; any other source, "4399" included, gets the bare
		// message.
		String source = currentInfo.getSource();// 登录来源

		String loginMsgTip = "登录暂时不可用";
		if ("qq".equals(source)) {
			loginMsgTip = "QQ" + loginMsgTip;
		} else if ("alipay".equals(source)) {
			loginMsgTip = "支付宝" + loginMsgTip;
		} else if ("taobao".equals(source)) {
			loginMsgTip = "淘宝" + loginMsgTip;
		}
		AppContext.showToast(loginMsgTip);
	}

	/**
	 * 登录进入初始化用户名和密码界面
	 * 
	 * @param response
	 * @param vo
	 */
	private static void enterInitLoginInfoWidget(final HttpResponse response,
			final LoginVo vo) {

		// The listener finishes login with the first login's response but the LoginVo handed back
		// by the init screen, and dismisses the widget first; failures are ignored.
		if (GlobalVars.isUsingLoginWidget) {

			// 必须是登陆控件时，才会弹出此界面。
			// 向InitLoginInfoLayoutCtrl传递相关参数
			InitLoginInfoLayoutCtrl.setLoginResponse(response);
			InitLoginInfoLayoutCtrl.setLoginVo(vo);

			LoginCallback listener = new LoginCallback() {

				@Override
				public void onSuccess(HttpResponse myresponse, LoginVo myvo) {

					LoginWidgetFactory.dismiss();
					// 处理登录结果
					handleLoginResult(response, myvo);
				}

				@Override
				public void onFailure(HttpResponse myresponse, LoginVo myvo) {

				}
			};

			InitLoginInfoLayoutCtrl.setLoginListener(listener);

			Logger
					.debug(TAG, "enterInitLoginInfoWidget",
							"登录进入" + "“简版”" + "初始化UC用户名及密码的界面");

			Bundle mbundle = new Bundle();
			mbundle.putString("from", "core");
			mbundle.putInt("activity_work_type", 5);
			mbundle.putInt("login_view_type", 8);

			Intent activityIntent = new Intent();
			activityIntent.putExtra("data", mbundle);
			activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			Bundle extra = new Bundle();
			extra.putParcelable("intent", activityIntent);

			// show2 gets the bundle itself, while the callback path gets the intent wrapping it
			// under "intent", with NEW_TASK and SINGLE_TOP flags.
			LoginWidgetFactory.setShowing(false);
			// isActivityAlive为true时在已打开的h5界面中显示，否则通过回调打开sdk界面
			if (WebViewCtrl.getInstance().isActivityAlive()) {
				WebViewCtrl.getInstance().show2(mbundle);
			} else {
				CoreDispatcher.getInstance().getSdkCallbackListener()
						.callback(0, extra);
			}

		} else {
			Logger.error(TAG, "enterInitLoginInfoWidget",
					"当前为非登录控件登录状态，不能进入初始化用户名及密码的页面");
		}
	}
}
