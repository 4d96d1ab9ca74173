/*
 * Drives QQ login, plus one 4399 case, through real SdkActivity instances under Robolectric. setUp
 * points the SDK at the server, loads the asset H5 entry config and serves a thirdPartyLogin
 * config. It then waits for that config's sync to finish. Helpers walk view trees to find widgets
 * and buttons, and build by hand each SdkActivity that the shell asked to start. They fake the
 * authorisation page's hand-back by calling its WebViewClient's onPageStarted with the callback
 * address. The login listener records "login:code", so whole sequences are compared at once.
 */
package cn.uc.gamesdk.core.ctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.core.CoreDispatcher;
import cn.uc.gamesdk.core.ctrl2.WebViewCtrl;
import cn.uc.gamesdk.core.config.UiRexConfig;
import cn.uc.gamesdk.core.global.CallbackRegistry;
import cn.uc.gamesdk.core.view.widget.config.ThirdPartyLoginConfig;
import cn.uc.gamesdk.core.view.widget.login.LoginWidget;
import cn.uc.gamesdk.core.view.widget.loginwidget.view.InitLoginInfoLayoutViewWidget;
import cn.uc.gamesdk.core.view.widget.loginwidget.view.LoginWidgetLayout;
import cn.uc.gamesdk.core.view.widget.loginwidget.LoginWidgetFactory;
import cn.uc.gamesdk.lib.db.AccountDbManager;
import cn.uc.gamesdk.lib.global.GameParamInfo;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.model.QqLoginRecord;
import cn.uc.gamesdk.lib.net.HostConfigs;
import cn.uc.gamesdk.shell.SdkActivity;
import cn.uc.gamesdk.shell.ShellCallbackListener;
import cn.uc.gamesdk.stub.H5Apis;
import cn.uc.gamesdk.stub.InitApis;
import cn.uc.gamesdk.stub.SdkServerStub;
import cn.uc.gamesdk.stub.ThirdPartyApis;

/**
 * QQ: from the account login widget the player picks QQ, confirms in the QQ dialog, logs in
 * on the QQ authorisation page; the page's hand-back is intercepted, the SDK logs in with the
 * token and the game hears the result.
 */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyLoginCtrlTest {
	private final List<String> results = new ArrayList<String>();
	private SdkServerStub server;
	/**
	 * Built in setUp and reused to form each hand-back address the tests feed the page.
	 */
	private String callbackUrl;
	/**
	 * Set by openQqAuthorisationPage so that handBackWithoutTokenSendsNoLogin can check the widget
	 * underneath afterwards.
	 */
	private View widget;

	@Before
	public void setUp() throws Exception {
		server = SdkServerStub.start();
		CoreDispatcher.getInstance().setContext(RuntimeEnvironment.getApplication());
		CoreDispatcher.getInstance().setSdkCallbackListener(new ShellCallbackListener());
		HostConfigs.setDebugHost(server.getHost());
		GameParamInfo gameParam = new GameParamInfo();
		gameParam.setGameId(1001);
		GlobalVars.gameParam = gameParam;
		// the H5 project that ships in the assets: the widgets' images
		GlobalVars.resFlag = H5Apis.ASSET_RES_FLAG;
		// Asserted so that a failed load of the entry config stops the test here rather than at a
		// missing icon later.
		assertTrue(UiRexConfig.initUIHtmlEntryConf());
		GlobalVars.isJumpToH5FromWidget = false;
		// the Login command opened the login widget
		GlobalVars.isUsingLoginWidget = true;
		// Drops any widget left by an earlier test.
		LoginWidgetFactory.destroy();
		CallbackRegistry.setLoginListener(new UCCallbackListener<String>() {
			@Override
			public void callback(int code, String msg) {
				results.add("login:" + code);
			}
		});
		// the third-party configuration synced from the stand-in: QQ's authorisation page on
		// another host than the SDK server's
		String qqHost = server.getHost().replace("127.0.0.1", "localhost");
		callbackUrl = qqHost + "/oauth/qq/callback";
		// One QQ entry: its loginURL, appId, callbackURL and scope make up the authorisation
		// address checked in openQqAuthorisationPage, and interceptKey names the token the
		// hand-back carries.
		InitApis.setConfig(new JSONObject().put("thirdPartyLogin", new JSONArray().put(new JSONObject()
				.put("src", "qq").put("appId", "qq1001").put("loginURL", qqHost + "/oauth2.0/authorize?")
				.put("callbackURL", callbackUrl).put("scope", "get_user_info").put("interceptKey", "access_token")
				.put("disableURLRegexSwitch", 1))));
		SystemConfigCtrl.asyncSystemConfig();
		long deadline = System.currentTimeMillis() + 5000;
		// The sync is asynchronous; polls for up to 5 s with no assertion, so a timeout shows up
		// later as a missing QQ icon.
		while (SystemConfigCtrl.isRequesting() && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
	}

	@After
	public void tearDown() {
		// Static, and set to SSJJ by one test, so it is reset for the next.
		GlobalVars.resFlag = "";
		WebViewCtrl.getInstance().finish();
		idle();
		server.stop();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth-first and pre-order: a view is added before its children are searched, and a matching
	 * ViewGroup is both added and searched. The caller's list is filled and returned, so calls can
	 * be chained.
	 */
	private static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				find(((ViewGroup) view).getChildAt(i), type, found);
			}
		}
		return found;
	}

	private static View button(View root, String text) {
		for (TextView view : find(root, TextView.class, new ArrayList<TextView>())) {
			// The first clickable TextView, in tree order, whose text equals the label;
			// non-clickable labels with the same text are skipped, and an AssertionError is thrown
			// when none matches.
			if (text.contentEquals(view.getText()) && view.isClickable()) {
				return view;
			}
		}
		throw new AssertionError("no button " + text);
	}

	/**
	 * Runs the looper for up to 5 s and does not fail on timeout; the caller's assertEquals on
	 * results reports it.
	 */
	private void waitForResults(int size) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 5000;
		while (results.size() < size && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
			idle();
		}
	}

	/** @return the next activity the shell was asked to start, waited for */
	private static Intent awaitStartedActivity() throws InterruptedException {
		Intent intent = null;
		long deadline = System.currentTimeMillis() + 5000;
		while (intent == null && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
			idle();
			// getNextStartedActivity takes the intent off the recorded queue, so each call sees a
			// later start; Robolectric only records starts, which is why callers build the
			// activity themselves.
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		assertNotNull("no activity started", intent);
		return intent;
	}

	/** The SDK activity showing the account login widget, as the login flow opens it. */
	private static View openAccountWidget() {
		Bundle data = new Bundle();
		// The settings travel in a "data" bundle, as in the intents the shell starts.
		data.putString("from", "core");
		data.putInt("activity_work_type", 5);
		data.putInt("login_view_type", 6);
		SdkActivity widgetActivity = Robolectric.buildActivity(SdkActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SdkActivity.class).putExtra("data", data)).setup().get();
		idle();
		return widgetActivity.getWindow().getDecorView();
	}

	/** The player clicks the QQ icon of the widget: the QQ dialog. */
	private static Dialog clickQqIcon(View widget) {
		View qqIcon = null;
		for (View icon : find(widget, View.class, new ArrayList<View>())) {
			// Icons are told apart by their content description; if several match, the last one
			// found wins.
			if ("qq.png".contentEquals(String.valueOf(icon.getContentDescription()))) {
				qqIcon = icon;
			}
		}
		assertNotNull("no QQ icon on the login widget", qqIcon);
		qqIcon.performClick();
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The QQ dialog must be a LoginWidget.
		assertTrue(dialog instanceof LoginWidget);
		return dialog;
	}

	/** The QQ dialog's button to the QQ authorisation page ("QQ登录", with a history "切换QQ账号"). */
	private WebView openQqAuthorisationPage(String qqButton) {
		widget = openAccountWidget();
		Dialog dialog = clickQqIcon(widget);
		// The label picks the dialog's button: "QQ登录" with no history, "切换QQ账号" once a QQ account
		// has logged in.
		button(dialog.getWindow().getDecorView(), qqButton).performClick();
		idle();

		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("the authorisation page was not opened", intent);
		SdkActivity page = Robolectric.buildActivity(SdkActivity.class, intent).setup().get();
		idle();
		WebView webView = find(page.getWindow().getDecorView(), WebView.class, new ArrayList<WebView>()).get(0);
		// loginURL followed by client_id=appId, the encoded callback as redirect_uri, and the
		// scope, e.g.
		// ".../oauth2.0/authorize?client_id=qq1001&redirect_uri=...&scope=get_user_info".
		assertEquals(server.getHost().replace("127.0.0.1", "localhost") + "/oauth2.0/authorize?client_id=qq1001"
				+ "&redirect_uri=" + Uri.encode(callbackUrl) + "&scope=get_user_info",
				intent.getBundleExtra("data").getString("url"));
		return webView;
	}

	/** The player logs in at QQ; the page goes to the callback address with the token. */
	private void logInAtQq(WebView webView, String token) {
		// Calling onPageStarted directly stands for the page's redirect; the token and
		// expires_in=7776000 ride in the fragment after "#".
		shadowOf(webView).getWebViewClient().onPageStarted(webView, callbackUrl + "#access_token=" + token
				+ "&expires_in=7776000", null);
	}

	/** A new QQ account has no login name of its own: the complete-info popup, filled in and sent. */
	private void completeInfoInPopup() throws InterruptedException {
		Intent intent = awaitStartedActivity();
		// The started activity must be the complete-info popup (view type 8).
		assertEquals(8, intent.getBundleExtra("data").getInt("login_view_type"));
		View popup = find(Robolectric.buildActivity(SdkActivity.class, intent).setup().get().getWindow().getDecorView(),
				InitLoginInfoLayoutViewWidget.class, new ArrayList<InitLoginInfoLayoutViewWidget>()).get(0);
		List<EditText> inputs = find(popup, EditText.class, new ArrayList<EditText>());
		// The second and third text inputs, in tree order, get the login name and the password;
		// the first is left as it is.
		inputs.get(1).setText("qqplayer42");
		inputs.get(2).setText("abc123!");
		button(popup, "进入游戏").performClick();
		// The popup's login ends with two callbacks.
		waitForResults(2);
	}

	@Test
	public void newQqAccountCompletesItsInfoInThePopupThenLogsInWithoutIt() throws Exception {
		// Registers openid42 with the server and returns a token for it.
		String token = ThirdPartyApis.authorize(server, "qq", "openid42");
		logInAtQq(openQqAuthorisationPage("QQ登录"), token);

		completeInfoInPopup();

		// Two callbacks: 0, then -600.
		assertEquals("[login:0, login:-600]", results.toString());
		JSONObject login = server.getRequests("ucid.user.login").get(0).getJSONObject("data");
		// The token login is sent with account type 301 and the token from the hand-back.
		assertEquals(301, login.getInt("accountType"));
		assertEquals(token, login.getString("token"));
		// The server keeps the account under the source and the openid, as "qq_openid42".
		assertEquals(server.getAccount("qq_openid42").ucid, GlobalVars.ucid);
		// The name chosen in the popup is stored locally for game 1001.
		assertEquals("qqplayer42", AccountDbManager.getQqLoginDao().findByGameId(1001).getAccount());

		// the next QQ login of the account goes straight to the game
		WebViewCtrl.getInstance().finish();
		idle();
		// Now the dialog shows "切换QQ账号"; a fresh token for the same openid leads straight to two
		// more callbacks with no popup.
		logInAtQq(openQqAuthorisationPage("切换QQ账号"), ThirdPartyApis.authorize(server, "qq", "openid42"));
		waitForResults(4);
		assertEquals("[login:0, login:-600, login:0, login:-600]", results.toString());
	}

	/** The QQ dialog's login from the widget: the authorisation page over it, in the same activity. */
	private WebView qqPageOverTheWidget(ActivityController<SdkActivity> sdk) {
		Dialog dialog = clickQqIcon(sdk.get().getWindow().getDecorView());
		button(dialog.getWindow().getDecorView(), "QQ登录").performClick();
		idle();
		// The widget's own activity receives the page's intent through onNewIntent, so the page
		// opens over the widget in the same activity.
		sdk.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		idle();
		return find(sdk.get().getWindow().getDecorView(), WebView.class, new ArrayList<WebView>()).get(0);
	}

	@Test
	public void aFailedHandBackReturnsToTheWidgetAndTheNextQqLoginEndsIt() throws Exception {
		Bundle data = new Bundle();
		data.putInt("activity_work_type", 5);
		data.putInt("login_view_type", 6);
		ActivityController<SdkActivity> sdk = Robolectric.buildActivity(SdkActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SdkActivity.class).putExtra("data", data)).setup();
		idle();
		WebView webView = qqPageOverTheWidget(sdk);
		// A hand-back with an error and no token.
		shadowOf(webView).getWebViewClient().onPageStarted(webView, callbackUrl + "#error=access_denied", null);
		idle();
		// the device's Back closes the page too, and the widget stays
		qqPageOverTheWidget(sdk);
		// Back is sent as a down and then an up event, idling after each; the activity must not
		// finish, so the widget stays.
		sdk.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		sdk.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
		assertFalse(sdk.get().isFinishing());

		webView = qqPageOverTheWidget(sdk);
		String token = ThirdPartyApis.authorize(server, "qq", "openid42");
		shadowOf(webView).getWebViewClient().onPageStarted(webView, callbackUrl + "#access_token=" + token, null);
		completeInfoInPopup();
		assertEquals("[login:0, login:-600]", results.toString());
		// A successful QQ login finishes the widget's activity.
		assertTrue(sdk.get().isFinishing());

		// the next login opens the widget
		View widget = openAccountWidget();
		// A fresh widget opens on its login layout.
		assertTrue(find(widget, LoginWidgetLayout.class, new ArrayList<LoginWidgetLayout>()).get(0).isShown());
	}

	@Test
	public void handBackWithoutTokenSendsNoLogin() throws Exception {
		WebView webView = openQqAuthorisationPage("QQ登录");

		shadowOf(webView).getWebViewClient().onPageStarted(webView, callbackUrl + "#error=access_denied", null);
		idle();

		// The player only sees a toast; no login request is sent and the game hears nothing.
		assertEquals("授权登录失败", ShadowToast.getTextOfLatestToast());
		assertTrue(server.getRequests("ucid.user.login").isEmpty());
		assertTrue(results.isEmpty());
		// the page is closed, the account page shows
		assertTrue(find(WebViewCtrl.getInstance().getActivity().getWindow().getDecorView(), WebView.class,
				new ArrayList<WebView>()).isEmpty());
		assertTrue(find(widget, LoginWidgetLayout.class, new ArrayList<LoginWidgetLayout>()).get(0).isShown());
	}

	@Test
	public void ssjjChannelLogsInThroughTheServersLoginPage() throws Exception {
		// With this flag and view type 100 the login goes through the server's page rather than
		// the widget.
		GlobalVars.resFlag = "SSJJ";
		Bundle data = new Bundle();
		data.putString("from", "core");
		data.putInt("activity_work_type", 5);
		data.putInt("login_view_type", 100);
		Robolectric.buildActivity(SdkActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SdkActivity.class).putExtra("data", data)).setup();
		// without a 4399 login the server answers 171 with its login page; the SDK opens it
		Intent intent = awaitStartedActivity();
		// The page address is the server's host plus "/4399/login".
		assertEquals(server.getHost() + "/4399/login", intent.getBundleExtra("data").getString("url"));
		SdkActivity page = Robolectric.buildActivity(SdkActivity.class, intent).setup().get();
		idle();
		WebView webView = find(page.getWindow().getDecorView(), WebView.class, new ArrayList<WebView>()).get(0);

		// the player logs in on the page, which goes to the 4399 callback address
		String state = ThirdPartyApis.authorize4399(server, "4399007");
		// The 4399 callback address from the synced config, plus the state the server issued, the
		// uid and the user name.
		shadowOf(webView).getWebViewClient().onPageStarted(webView, ThirdPartyLoginConfig.getThirdPartyInfo("4399")
				.getCallbackUrl() + "?state=" + state + "&uid=4399007&username=bond", null);
		waitForResults(2);

		assertEquals("[login:0, login:-600]", results.toString());
		// The server keeps this account as "4399_4399007".
		assertEquals(server.getAccount("4399_4399007").ucid, GlobalVars.ucid);
	}

	@Test
	public void qqHistoryDialogReturnsToTheAccountPageWithTheBoundAccount() throws Exception {
		QqLoginRecord record = new QqLoginRecord();
		record.setUcid(100777);
		record.setAccount("qqfriend");
		record.setGameId(1001);
		// A stored QQ login for game 1001 makes the dialog offer "进入游戏" for that account.
		AccountDbManager.getQqLoginDao().save(record, System.currentTimeMillis());
		View widget = openAccountWidget();

		Dialog dialog = clickQqIcon(widget);
		button(dialog.getWindow().getDecorView(), "进入游戏").performClick();
		idle();

		assertFalse(dialog.isShowing());
		LoginWidgetLayout page = find(widget, LoginWidgetLayout.class, new ArrayList<LoginWidgetLayout>()).get(0);
		assertTrue(page.isShown());
		assertEquals("qqfriend", page.getUsernameText());
		// Returning to the account page starts no activity: the dialog closes and the page shows
		// the bound account's name.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() == null);
	}
}
