/*
 * Drives the game's login, logout, guest-login and bind-guest commands through CoreDispatcher
 * against a local SdkServerStub, and checks two things: the codes the game's listeners receive and
 * the requests the server records. setUp puts the static GlobalVars and controllers into a
 * logged-out state and points HostConfigs at the stub. tearDown stops the heartbeat, message
 * polling, tips and web view so no background work reaches the next test. Every listener writes
 * into one shared list as "name:code", and the await helpers poll that list or the server's
 * request log until a deadline. Activities the shell starts are taken from the Robolectric
 * application and built by hand from the captured Intent.
 */
package cn.uc.gamesdk.core.commander;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.bridge.WebBridge;
import cn.uc.gamesdk.core.CoreDispatcher;
import cn.uc.gamesdk.core.ctrl.AccountLoginFlow;
import cn.uc.gamesdk.core.ctrl.MessageCtrl;
import cn.uc.gamesdk.core.ctrl.TokenStore;
import cn.uc.gamesdk.core.ctrl2.NoticeCtrl;
import cn.uc.gamesdk.core.ctrl2.WebViewCtrl;
import cn.uc.gamesdk.core.global.SdkSettings;
import cn.uc.gamesdk.core.tips.PromptManager;
import cn.uc.gamesdk.core.view.LoadingIndicator;
import cn.uc.gamesdk.core.view.widget.loginwidget.LoginWidgetFactory;
import cn.uc.gamesdk.core.view.widget.loginwidget.view.LoginWidgetLayout;
import cn.uc.gamesdk.iface.Commands;
import cn.uc.gamesdk.lib.consts.UCLoginFaceType;
import cn.uc.gamesdk.lib.global.GameParamInfo;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.global.LoginVo;
import cn.uc.gamesdk.lib.net.HostConfigs;
import cn.uc.gamesdk.lib.util.ContextUtils;
import cn.uc.gamesdk.shell.SdkActivity;
import cn.uc.gamesdk.shell.ShellCallbackListener;
import cn.uc.gamesdk.stub.H5Apis;
import cn.uc.gamesdk.stub.SdkServerStub;

/**
 * The game's login commands (login, logout, guest login, bind guest) through
 * CoreDispatcher, against the server stand-in; the loading indicator and heartbeat
 * that a login starts.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginCommanderTest {
	private SdkServerStub server;
	/**
	 * The account the tests log in with; its ucid is compared with the server's session owner.
	 */
	private SdkServerStub.Account account;
	/**
	 * Synchronized because listener callbacks can arrive from other threads while awaitResult
	 * reads the list on the test thread.
	 */
	private final List<String> results = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * GlobalVars and NoticeCtrl are static and outlive a test, so every flag is reset here;
	 * otherwise a login from a previous test would still count as current.
	 */
	@Before
	public void setUp() throws Exception {
		server = SdkServerStub.start();
		CoreDispatcher.getInstance().setContext(RuntimeEnvironment.getApplication());
		CoreDispatcher.getInstance().setSdkCallbackListener(new ShellCallbackListener());
		HostConfigs.setDebugHost(server.getHost());
		// Makes H5 pages resolve to the project shipped in the assets, which is why the URLs below
		// start with asset paths.
		GlobalVars.resFlag = H5Apis.ASSET_RES_FLAG;
		GameParamInfo gameParam = new GameParamInfo();
		gameParam.setGameId(1001);
		GlobalVars.gameParam = gameParam;
		// Marks init as done, so the login commands run as they would after a successful init.
		GlobalVars.initSucceeded = true;
		GlobalVars.loginSucceeded = false;
		GlobalVars.isGuest = false;
		GlobalVars.currentSid = "";
		GlobalVars.isInLogining = false;
		GlobalVars.isPrompting = false;
		NoticeCtrl.reset();
		// the game is in the foreground
		ContextUtils.init(RuntimeEnvironment.getApplication());
		Robolectric.buildActivity(Activity.class).setup();
		account = server.addAccount("player", "secret");
	}

	/**
	 * Order matters: the heartbeat is stopped and its interval restored first, then the pollers
	 * and the web view. The main looper is drained before the server stops, so work posted by
	 * finish still runs while the server answers.
	 */
	@After
	public void tearDown() {
		TokenStore.stop();
		TokenStore.setInterval(TokenStore.DEFAULT_INTERVAL);
		MessageCtrl.stop();
		PromptManager.stopTipsShow();
		WebViewCtrl.getInstance().finish();
		idle();
		server.stop();
	}

	/**
	 * Runs the tasks queued on the main looper. Posted UI work, such as showing the indicator,
	 * dialogs or starting activities, happens only when this is called.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Only the code is kept, so assertions compare strings such as "login:0".
	 */
	private UCCallbackListener<String> listener(final String name) {
		return new UCCallbackListener<String>() {
			@Override
			public void callback(int code, String msg) {
				results.add(name + ":" + code);
			}
		};
	}

	/**
	 * The null third argument is passed as is. The looper is drained right after the call, so
	 * main-thread work the command posts has already run when the caller checks it.
	 */
	private void send(Commands command, Bundle params, String name) {
		CoreDispatcher.getInstance().getDispatcher(command).invoke(command, params, null, listener(name));
		idle();
	}

	/** Waits, driving the main looper, until the game's listeners got the result. */
	private void awaitResult(String result) throws InterruptedException {
		// The deadline is 8 s. Each round drains the looper and then sleeps 20 ms, so main-thread
		// steps and worker threads can both progress. On timeout, the assertion message shows the
		// whole list.
		long deadline = System.currentTimeMillis() + 8000;
		while (!results.contains(result) && System.currentTimeMillis() < deadline) {
			idle();
			Thread.sleep(20);
		}
		assertTrue(results + " lacks " + result, results.contains(result));
	}

	/** Waits until the server received the service's request for the session. */
	private void awaitRequestWithSid(String service, String sid) throws Exception {
		// Only the server's log is polled here and the looper is not drained, because heartbeat
		// and polling requests are sent without main-thread work.
		long deadline = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < deadline) {
			for (JSONObject request : server.getRequests(service)) {
				if (sid.equals(request.getJSONObject("data").optString("sid"))) {
					return;
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no " + service + " for " + sid + ": " + server.getRequests(service));
	}

	private SdkServerStub.Account sessionAccount(String sid) throws Exception {
		// Wraps the sid in the same {"data":{"sid":...}} shape as a recorded request. A session
		// the server no longer knows gives null, as the logout test relies on.
		return server.sessionAccount(new JSONObject().put("data", new JSONObject().put("sid", sid)));
	}

	/** An earlier run of the game logged in with "remember password"; then the game restarted. */
	private void rememberAccount() {
		// Logs in synchronously so the remembered credentials are stored. loginSucceeded and
		// currentSid are then cleared, so the next Login command starts logged out but finds the
		// stored account.
		LoginVo vo = new LoginVo();
		vo.setAccount("player");
		vo.setPassword("secret");
		vo.setRememberPwd(true);
		assertTrue(AccountLoginFlow.login(vo).isSuccess());
		GlobalVars.loginSucceeded = false;
		GlobalVars.currentSid = "";
	}

	/** The data of the activity the shell was asked to start. */
	private static Intent startedActivity() {
		// getNextStartedActivity removes the intent it returns, so a second call gives the next
		// start or null.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("the shell started no activity", intent);
		assertEquals(SdkActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * Depth-first in child order; returns the first WebView found, or null when the tree has none.
	 */
	private static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = findWebView(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void loginWithARememberedAccountLogsInAutomaticallyAndStartsTheHeartbeat() throws Exception {
		rememberAccount();

		// The indicator is already checkable here because send drained the looper that showed it.
		send(Commands.Login, new Bundle(), "login");
		// The loading indicator is over the game while the login runs
		assertTrue(LoadingIndicator.isShowing());
		awaitResult("login:0");
		// A further drain lets the hiding step posted after the callback run before the indicator
		// is checked.
		idle();

		assertFalse(LoadingIndicator.isShowing());
		// Index 0 proves no other callback came before the successful login.
		assertEquals("login:0", results.get(0));
		assertTrue(GlobalVars.loginSucceeded);
		assertEquals(account.ucid, sessionAccount(GlobalVars.currentSid).ucid);
		assertNull("no login screen", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// The heartbeat must carry the new session's sid, not merely any sid.
		awaitRequestWithSid("ucid.user.keepalive", GlobalVars.currentSid);
	}

	@Test
	public void loginWithoutARememberedAccountOpensTheLoginWidget() {
		send(Commands.Login, new Bundle(), "login");

		// Without a remembered account, the command opens the shell activity instead of logging
		// in.
		Intent intent = startedActivity();
		Bundle data = intent.getBundleExtra("data");
		assertEquals(5, data.getInt("activity_work_type"));
		assertEquals(6, data.getInt("login_view_type"));
		// Robolectric does not launch started activities, so the shell activity is built from the
		// captured intent.
		Robolectric.buildActivity(SdkActivity.class, intent).setup();
		idle();
		assertTrue(LoginWidgetFactory.isShowing());
		// The login stays pending while the widget is open, so the game has received no callback
		// yet.
		assertTrue(results.isEmpty());
	}

	/** The widget's first page fetches the notices; an auto-show notice shows in the dialog, none shows nothing. */
	@Test
	public void theLoginWidgetShowsTheAutoShowNoticeAndNoDialogWithoutOne() throws Exception {
		// The pass without a notice runs first, so in that pass no dialog from this test exists
		// yet. NoticeCtrl is reset so each pass fetches the notices again.
		for (boolean withNotice : new boolean[] { false, true }) {
			NoticeCtrl.reset();
			if (withNotice) {
				H5Apis.addNotice(new JSONObject().put("content", "维护公告").put("contentDetail", "今晚维护").put("isAuto", true));
			}
			// Baseline count, so each pass can check it caused exactly one more notice-list
			// request.
			int requests = server.getRequests("msg.notice.list").size();
			send(Commands.Login, new Bundle(), "login");
			Robolectric.buildActivity(SdkActivity.class, startedActivity()).setup();
			long deadline = System.currentTimeMillis() + 5000;
			// With a notice the wait ends when a dialog appears; without one, it ends when the
			// server has seen the extra request.
			while ((withNotice ? ShadowAlertDialog.getLatestAlertDialog() == null
					: server.getRequests("msg.notice.list").size() == requests) && System.currentTimeMillis() < deadline) {
				idle();
				Thread.sleep(20);
			}
			// The extra 300 ms and drain give a late dialog time to appear, so its absence in the
			// first pass means something.
			Thread.sleep(300);
			idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(requests + 1, server.getRequests("msg.notice.list").size());
			assertEquals(withNotice, dialog != null && dialog.isShowing());
			// Closing the page and clearing isInLogining lets the second pass's Login start like
			// the first.
			WebViewCtrl.getInstance().finish();
			idle();
			GlobalVars.isInLogining = false;
		}
		// After the loop the latest dialog is the second pass's. Its title and message come from
		// the notice's content and contentDetail.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("维护公告", shadowOf(dialog).getTitle().toString());
		assertEquals("今晚维护", shadowOf(dialog).getMessage().toString());
	}

	/** The shown view with that text, or the clickable view around it; null when none. */
	private static View shown(View view, String text) {
		// isShown is true only if the view and all its ancestors are visible, so text on hidden
		// pages is skipped. On a match, the loop climbs to the nearest ancestor with a click
		// listener, so performClick reaches the handler even when the text sits in an inner label.
		if (view.isShown() && view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			while (!view.hasOnClickListeners()) {
				view = (View) view.getParent();
			}
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = shown(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The widget's forgot-password link, the page it opens in the same activity, then the way out. */
	private static void forgotPasswordAndLeave(ActivityController<SdkActivity> sdk, String way) {
		// The link starts SdkActivity again. Because the activity already exists, the intent is
		// delivered through newIntent, and the page must then appear as a WebView in the same
		// window.
		View root = sdk.get().getWindow().getDecorView();
		shown(root, "忘记密码?").performClick();
		sdk.newIntent(startedActivity());
		idle();
		assertNotNull(findWebView(root));
		if (way == null) {
			// Back is sent as a down and an up event with a drain between them, like a real key
			// press.
			sdk.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			idle();
			sdk.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		} else {
			shown(root, way).performClick();
		}
		idle();
	}

	@Test
	public void aPageOpenedFromTheLoginWidgetClosesBackToIt() throws Exception {
		// 返回游戏 ends the login as the widget's Back does
		send(Commands.Login, new Bundle(), "login");
		ActivityController<SdkActivity> sdk = Robolectric.buildActivity(SdkActivity.class, startedActivity()).setup();
		idle();
		forgotPasswordAndLeave(sdk, "返回游戏");
		// Leaving the page through its exit text ends the pending login with this code and
		// finishes the activity.
		assertEquals("[login:-600]", results.toString());
		assertTrue(sdk.get().isFinishing());
		results.clear();

		// Back or the page's 后退 return to the widget, which still logs in
		send(Commands.Login, new Bundle(), "login");
		sdk = Robolectric.buildActivity(SdkActivity.class, startedActivity()).setup();
		idle();
		View root = sdk.get().getWindow().getDecorView();
		// Back removes only the page: the WebView is gone but the activity stays open.
		forgotPasswordAndLeave(sdk, null);
		assertNull(findWebView(root));
		assertFalse(sdk.get().isFinishing());
		forgotPasswordAndLeave(sdk, "后退");
		assertNull(findWebView(root));
		View widget = shown(root, "忘记密码?");
		// Climbs from the link to the widget layout to reach its username, password and login
		// controls.
		while (!(widget instanceof LoginWidgetLayout)) {
			widget = (View) widget.getParent();
		}
		LoginWidgetLayout page = (LoginWidgetLayout) widget;
		page.getUsernameInput().getEditText().setText("player");
		page.getPasswordInput().getEditText().setText("secret");
		page.getLoginButton().performClick();
		// The list must end with login:0 and then login:-600. Waiting for the later entry ensures
		// both have arrived before the list is compared.
		awaitResult("login:-600");
		assertEquals("[login:0, login:-600]", results.toString());
	}

	@Test
	public void loginWithTheWidgetTurnedOffOpensTheLoginPage() {
		// The setting is static, so it is restored in finally; a failed send cannot leave the
		// widget off for later tests.
		SdkSettings.cpLoginFaceType = UCLoginFaceType.USE_STANDARD;
		Bundle params = new Bundle();
		params.putString("gameAccountTitle", "game account");
		try {
			send(Commands.Login, params, "login");
		} finally {
			SdkSettings.cpLoginFaceType = UCLoginFaceType.DEFAULT;
		}

		Intent intent = startedActivity();
		Bundle data = intent.getBundleExtra("data");
		assertEquals(2, data.getInt("activity_work_type"));
		assertEquals("login", data.getString("uiBusiness"));
		// Only create is run before the URL check. The loaded page is the login entry of the
		// assets project selected in setUp.
		SdkActivity activity = Robolectric.buildActivity(SdkActivity.class, intent).create().get();
		idle();
		String url = shadowOf(findWebView(activity.getWindow().getDecorView())).getLastLoadedUrl();
		assertTrue(url, url.endsWith("ucgamesdk/ui/sdkui/login/index.html"));
	}

	@Test
	public void logoutBeforeLoginIsRefusedAndAfterLoginEndsSessionHeartbeatAndPolling() throws Exception {
		send(Commands.Logout, new Bundle(), "logout");
		// Logout without a session answers -11 and sends nothing.
		assertEquals("[logout:-11]", results.toString());

		// The shortened intervals make the heartbeat and tips polling send requests within the
		// wait windows. The message values are restored in finally; TokenStore's interval is
		// restored in tearDown.
		TokenStore.setInterval(1);
		GlobalVars.getMsgInterval = 1;
		GlobalVars.getTipsInfoDelay = 0;
		try {
			rememberAccount();
			send(Commands.Login, new Bundle(), "login");
			awaitResult("login:0");
			String sid = GlobalVars.currentSid;
			awaitRequestWithSid("ucid.user.keepalive", sid);
			awaitRequestWithSid("msg.tips.list", sid);

			send(Commands.Logout, new Bundle(), "logout");
			awaitResult("logout:0");
			awaitRequestWithSid("ucid.user.logout", sid);
			// Counts are taken after logout and compared 1.5 s later; any heartbeat or poll in
			// that time would change them.
			int beats = server.getRequests("ucid.user.keepalive").size();
			int polls = server.getRequests("msg.tips.list").size();
			Thread.sleep(1500);

			assertFalse(GlobalVars.loginSucceeded);
			// The server has dropped the session and the local ucid is back to 0.
			assertNull(sessionAccount(sid));
			assertEquals(0, GlobalVars.ucid);
			assertEquals(beats, server.getRequests("ucid.user.keepalive").size());
			assertEquals(polls, server.getRequests("msg.tips.list").size());
		} finally {
			GlobalVars.getMsgInterval = 300;
			GlobalVars.getTipsInfoDelay = 5;
		}
	}

	@Test
	public void guestLoginGivesAGuestSession() throws Exception {
		send(Commands.LoginGuest, new Bundle(), "guest");
		awaitResult("guest:0");

		// A guest login marks the session as a guest one, and the local ucid matches the guest
		// account the server created.
		assertTrue(GlobalVars.isGuest);
		SdkServerStub.Account guest = sessionAccount(GlobalVars.currentSid);
		assertNotNull(guest);
		assertEquals(guest.ucid, GlobalVars.ucid);
	}

	@Test
	public void bindGuestOpensTheBindPageWhereALoginBindsTheGuestThroughTheShell() throws Exception {
		send(Commands.LoginGuest, new Bundle(), "guest");
		awaitResult("guest:0");
		String guestSid = GlobalVars.currentSid;

		// This listener also keeps the message, because the bind result is identified by its code
		// and its text.
		CoreDispatcher.getInstance().getDispatcher(Commands.BindGuest).invoke(Commands.BindGuest, new Bundle(), null,
				new UCCallbackListener<String>() {
					@Override
					public void callback(int code, String msg) {
						results.add("bind:" + code + " " + msg);
					}
				});
		Intent intent = startedActivity();
		assertEquals("bindGuest", intent.getBundleExtra("data").getString("uiBusiness"));
		// Only create runs before the URL check. The activity is then started and resumed before
		// the page's script is simulated.
		ActivityController<SdkActivity> controller = Robolectric.buildActivity(SdkActivity.class, intent).create();
		idle();
		SdkActivity activity = controller.get();
		WebView webView = findWebView(activity.getWindow().getDecorView());
		String url = shadowOf(webView).getLastLoadedUrl();
		assertTrue(url, url.contains("ucgamesdk/ui/sdkui/user/index.html"));
		controller.start().resume();
		idle();

		// the page logs in with the account to bind, as its script does
		WebBridge bridge = (WebBridge) shadowOf(webView).getJavascriptInterface(WebBridge.JS_INTERFACE_NAME);
		bridge.exec("LoginService", "loginForGuestBind", "LoginService1",
				"{\"account\":\"player\",\"password\":\"secret\"}");
		long deadline = System.currentTimeMillis() + 5000;
		String script = "";
		// The answer comes back as a javascript: URL loaded into the WebView. The loop waits until
		// that URL contains the callback id; String.valueOf turns a null URL into text.
		while (!script.contains("LoginService1") && System.currentTimeMillis() < deadline) {
			idle();
			script = String.valueOf(shadowOf(webView).getLastLoadedUrl());
			Thread.sleep(20);
		}
		assertTrue(script, script.startsWith("javascript:bridge.callbackSuccess(\"LoginService1\""));
		// The bind request pairs the guest's session with the new session of the account being
		// bound, after which the SDK no longer treats the user as a guest.
		JSONObject bind = server.getRequests("ucid.user.bindGuest").get(0).getJSONObject("data");
		assertEquals(guestSid, bind.getString("guestSid"));
		assertEquals(account.ucid, sessionAccount(bind.getString("sid")).ucid);
		assertFalse(GlobalVars.isGuest);

		// the bind succeeded: the page closes the SDK
		bridge.exec("LoginService", "exitSdk", "LoginService2", "{}");
		idle();
		// exitSdk ends the bind, and the game's listener gets code 0 with this message as its last
		// entry.
		assertEquals("bind:0 激活绑定退出", results.get(results.size() - 1));
	}
}
