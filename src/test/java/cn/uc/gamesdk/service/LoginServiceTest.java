/*
 * Drives LoginService's actions through a WebBridge opened on the login page under Robolectric.
 * Each test runs against a fresh SdkServerStub that holds the account player/secret, and checks
 * the answers, the static GlobalVars login state and the requests the server received. setUp
 * points HostConfigs at the server, resets GlobalVars and registers listeners that record into
 * results. Tests call actions either synchronously, reading exec's return, or asynchronously,
 * waiting for the script the bridge sends back to the page's WebView. Because results keeps
 * arrival order, several tests assert an exact sequence of callbacks. tearDown stops the
 * background controllers and finishes the page before the server is stopped.
 */
package cn.uc.gamesdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.bridge.WebBridge;
import cn.uc.gamesdk.bridge.api.ServiceResult.Status;
import cn.uc.gamesdk.core.CoreDispatcher;
import cn.uc.gamesdk.core.ctrl.AccountLoginFlow;
import cn.uc.gamesdk.core.ctrl.GuestLoginCtrl;
import cn.uc.gamesdk.core.ctrl.MessageCtrl;
import cn.uc.gamesdk.core.ctrl.TokenStore;
import cn.uc.gamesdk.core.ctrl2.WebViewCtrl;
import cn.uc.gamesdk.core.global.CallbackRegistry;
import cn.uc.gamesdk.iface.Listener.SdkCallbackListener;
import cn.uc.gamesdk.lib.global.GameParamInfo;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.net.HostConfigs;
import cn.uc.gamesdk.lib.util.ContextUtils;
import cn.uc.gamesdk.shell.ShellCallbackListener;
import cn.uc.gamesdk.stub.H5Apis;
import cn.uc.gamesdk.stub.SdkServerStub;
import cn.uc.gamesdk.stub.SystemApis;

/**
 * An H5 login page calls LoginService's actions through the bridge, as its script does, and
 * reads the answers where the bridge sends them back.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginServiceTest {
	private SdkServerStub server;
	private SdkServerStub.Account account;
	private WebBridge page;
	/**
	 * Entries read as name:code for the login and logout listeners and as shell plus the key for
	 * SDK callbacks. The list is synchronized so that callbacks adding entries don't race the test
	 * thread reading it.
	 */
	private final List<String> results = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Incremented before each call, so call ids run LoginService1, LoginService2 and so on, and
	 * each asynchronous answer can be matched to its call by id.
	 */
	private int callId = 0;

	@Before
	public void setUp() throws Exception {
		server = SdkServerStub.start();
		CoreDispatcher.getInstance().setContext(RuntimeEnvironment.getApplication());
		final ShellCallbackListener shell = new ShellCallbackListener();
		// Wraps the shell listener so that every SDK callback is first recorded as shell plus its
		// key (for example shell4) and then passed on unchanged.
		CoreDispatcher.getInstance().setSdkCallbackListener(new SdkCallbackListener<Object, Bundle>() {
			@Override
			public Object callback(int key, Object obj) {
				results.add("shell" + key);
				return shell.callback(key, obj);
			}
		});
		HostConfigs.setDebugHost(server.getHost());
		GlobalVars.resFlag = H5Apis.ASSET_RES_FLAG;
		GameParamInfo gameParam = new GameParamInfo();
		gameParam.setGameId(1001);
		GlobalVars.gameParam = gameParam;
		// GlobalVars is static and outlives earlier tests, so every flag a test reads is reset
		// here.
		GlobalVars.loginSucceeded = false;
		GlobalVars.isGuest = false;
		GlobalVars.isOpen = true;
		GlobalVars.currentSid = "";
		// Each listener records its name and code, for example login:0 or logout:0.
		CallbackRegistry.setLoginListener(listener("login"));
		CallbackRegistry.setLogoutListener(listener("logout"));
		account = server.addAccount("player", "secret");

		// the game is in the foreground; the page opens in the SDK activity
		ContextUtils.init(RuntimeEnvironment.getApplication());
		page = BridgeServicesTest.openPage("login");
		// Opening the page may already record callbacks, so results is cleared to leave only what
		// each test causes.
		results.clear();
	}

	@After
	public void tearDown() {
		// The background controllers are stopped and the activity finished first. idle() then runs
		// the main-looper tasks that finishing queued. Only after that does the dispatcher get
		// back a plain ShellCallbackListener and the server stop.
		TokenStore.stop();
		MessageCtrl.stop();
		WebViewCtrl.getInstance().finish();
		idle();
		CoreDispatcher.getInstance().setSdkCallbackListener(new ShellCallbackListener());
		server.stop();
	}

	private static void idle() {
		// Runs every task queued on Robolectric's main looper; UI work the SDK posts happens only
		// when this is called.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private UCCallbackListener<String> listener(final String name) {
		return new UCCallbackListener<String>() {
			@Override
			public void callback(int code, String msg) {
				results.add(name + ":" + code);
			}
		};
	}

	/** A synchronous action: the answer is exec's return value. */
	private JSONObject call(String action, String args) throws Exception {
		// The call id is the service name plus a running number, and exec returns the answer's
		// JSON text directly.
		return new JSONObject(page.exec("LoginService", action, "LoginService" + (++callId), args));
	}

	/**
	 * An asynchronous action: the bridge sends the answer to the page as a script.
	 * 
	 * @return the answer, with "success" telling which of the page's callbacks got it
	 */
	private JSONObject callAsync(String action, String args) throws Exception {
		String id = "LoginService" + (++callId);
		JSONObject pending = new JSONObject(page.exec("LoginService", action, id, args));
		// An asynchronous action returns NO_RESULT at once; the real answer arrives later as a
		// script quoting this call id.
		assertEquals(Status.NO_RESULT.ordinal(), pending.getInt("status"));
		String script = BridgeServicesTest.awaitScript(BridgeServicesTest.webViewOf(page.getActivity()), "\"" + id + "\"");
		// The script's prefix tells which page callback it targets, so success is true only for
		// callbackSuccess.
		return BridgeServicesTest.answerOf(script).put("success", script.startsWith("javascript:bridge.callbackSuccess("));
	}

	/** Waits until the server received the service's request for the session. */
	private void awaitRequestWithSid(String service, String sid) throws Exception {
		// The SDK sends these requests in the background, so the server's request log is polled
		// every 20 ms for up to 5 s. On timeout the error lists every request the service did get.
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

	private static int code(JSONObject answer) throws Exception {
		// A failed password login, for example, answers 101 here, the code AccountApis fails with.
		return answer.getJSONObject("message").getJSONObject("state").getInt("code");
	}

	private JSONObject login() throws Exception {
		// accountType 0 is a password login by name, and rememberPassword makes the SDK keep the
		// account in its login history.
		return callAsync("login", "{\"account\":\"player\",\"password\":\"secret\",\"accountType\":0,"
				+ "\"rememberPassword\":true}");
	}

	@Test
	public void pageLogsInAndReadsAndDeletesTheLoginHistory() throws Exception {
		// Before any login the config reports account type 0 and auto-login on.
		JSONObject config = call("getLoginConfig", "{}").getJSONObject("message").getJSONObject("data");
		assertEquals(0, config.getInt("lastAccountType"));
		assertTrue(config.getBoolean("isAutoLogin"));

		// This login has no accountType. The server still answers the wrong password with 101, and
		// loginSucceeded stays false.
		JSONObject wrong = callAsync("login", "{\"account\":\"player\",\"password\":\"nope\",\"rememberPassword\":true}");
		assertEquals(101, code(wrong));
		assertFalse(GlobalVars.loginSucceeded);
		JSONObject answer = login();
		assertTrue(answer.getBoolean("success"));
		// sessionAccount resolves the sid inside the answer, proving that the new session belongs
		// to the player account.
		assertEquals(account.ucid,
				server.sessionAccount(answer.getJSONObject("message")).ucid);
		assertTrue(GlobalVars.loginSucceeded);

		// The history for account type 0 lists the account just remembered, and the asynchronous
		// variant must answer exactly the same message text.
		JSONObject history = call("getLoginHistoryWithGameSync", "{\"accountType\":0}").getJSONObject("message");
		assertEquals("player", history.getJSONArray("data").getJSONObject(0).getString("account"));
		assertEquals(history.toString(), callAsync("getLoginHistoryWithGame", "{}").getJSONObject("message").toString());
		assertEquals(1, call("getUCIDLoginHistoryCount", "{}").getJSONObject("message").getJSONObject("data")
				.getInt("count"));

		// Deleting the only entry drops the count from 1 to 0, while an unknown accountType of 5
		// gets an ERROR status.
		assertEquals(Status.OK.ordinal(), call("deleteLoginHistory", "{\"accountType\":0,\"account\":\"player\"}")
				.getInt("status"));
		assertEquals(0, call("getUCIDLoginHistoryCount", "{}").getJSONObject("message").getJSONObject("data")
				.getInt("count"));
		assertEquals(Status.ERROR.ordinal(), call("getLoginHistoryWithGameSync", "{\"accountType\":5}").getInt("status"));
	}

	@Test
	public void requiredParametersMissingOrWrongAreAnsweredAsErrors() throws Exception {
		// Without accountType and rememberPassword the login is refused before any request: the
		// failure callback fires and the server never sees ucid.user.login.
		JSONObject login = callAsync("login", "{\"account\":\"player\",\"password\":\"secret\"}");
		assertFalse(login.getBoolean("success"));
		assertTrue(server.getRequests("ucid.user.login").isEmpty());

		// getQqLoginHistory requires gameId and fails with the expected message without it; with
		// gameId 1001 it answers an empty list.
		JSONObject qq = callAsync("getQqLoginHistory", "{}");
		assertFalse(qq.getBoolean("success"));
		assertEquals("缺少参数 gameId", qq.getString("message"));
		assertEquals(0, callAsync("getQqLoginHistory", "{\"gameId\":1001}").getJSONObject("message")
				.getJSONArray("data").length());

		// Only known uiBusiness values are accepted, and an unknown action also ends in the
		// failure callback.
		assertFalse(callAsync("jumpToLoginWidget", "{\"uiBusiness\":\"pay\"}").getBoolean("success"));
		assertFalse(callAsync("noSuchAction", "{}").getBoolean("success"));
	}

	@Test
	public void pageGivesWayToTheLoginWidgetWithTheAccountFilledIn() throws Exception {
		// The answer is not read. The widget shows in the page's activity, so the test searches
		// that view tree for the ucid text instead.
		page.exec("LoginService", "jumpToLoginWidget", "LoginService1",
				"{\"uiBusiness\":\"loginWidget\",\"data\":{\"ucid\":\"100001\"}}");

		View root = page.getActivity().getWindow().getDecorView();
		// Polls for up to 20 s, draining the main looper each round, because the widget is built
		// by posted UI tasks.
		long deadline = System.currentTimeMillis() + 20000;
		while (findText(root, "100001") == null && System.currentTimeMillis() < deadline) {
			idle();
			Thread.sleep(50);
		}
		assertNotNull(findText(root, "100001"));
	}

	private static TextView findText(View view, String text) {
		// Depth-first search returning the first TextView whose text equals the given one exactly,
		// or null. The loop condition re-checks instanceof ViewGroup, so leaf views skip the loop.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return (TextView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TextView found = findText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void pageRegistersAndLogsTheNewAccountIn() throws Exception {
		JSONObject answer = callAsync("register", "{\"name\":\"newbie\",\"password\":\"secret1\"}");
		// Register answers state code 1. doLoginForRegister then logs the new account in
		// synchronously: the login listener gets 0, and GlobalVars.ucid becomes the server's ucid
		// for newbie.
		assertEquals(1, code(answer));

		assertEquals(Status.OK.ordinal(), call("doLoginForRegister", "{}").getInt("status"));

		assertTrue(results.contains("login:0"));
		assertEquals(server.getAccount("newbie").ucid, GlobalVars.ucid);
	}

	@Test
	public void pageChangesThePasswordAndTheRememberedOneFollows() throws Exception {
		login();

		// A wrong old password answers 21 and leaves the server's password as it was; the right
		// one answers 1.
		assertEquals(21, code(callAsync("changePassword", "{\"oldPassword\":\"wrong\",\"password\":\"secret2\"}")));
		assertEquals("secret", account.password);
		assertEquals(1, code(callAsync("changePassword", "{\"oldPassword\":\"secret\",\"password\":\"secret2\"}")));

		assertEquals("secret2", account.password);
		// The remembered record for player holds the password encrypted in mode 1, and it must now
		// decrypt to the new one.
		assertEquals("secret2", SystemApis.decrypt(1, AccountLoginFlow.getAccountRecord("player").getPassword()));
	}

	@Test
	public void pageTellsTheGameOfLoginAndLogoutAndTheAutoLoginChoice() throws Exception {
		// This failed notify comes before any login; the expected results begin with login:-200,
		// ahead of the login:0 from the later successful notify.
		call("loginNotifyCp", "{\"code\":0,\"msg\":\"fail\"}");
		login();
		String sid = GlobalVars.currentSid;
		call("loginNotifyCp", "{\"code\":1,\"msg\":\"ok\"}");
		// After the successful notify the server must receive ucid.user.keepalive carrying the sid
		// captured right after login.
		awaitRequestWithSid("ucid.user.keepalive", sid);

		// The answer is not checked; the effect is read back through getLoginConfig.
		callAsync("setAutoLoginState", "{\"isAutoLogin\":false}");
		assertFalse(call("getLoginConfig", "{}").getJSONObject("message").getJSONObject("data")
				.getBoolean("isAutoLogin"));

		call("logoutNotifyCp", "{\"code\":1}");
		// The logout notify makes the SDK send ucid.user.logout for the same sid, after which the
		// server no longer resolves it.
		awaitRequestWithSid("ucid.user.logout", sid);

		// Exact match of the whole callback order, so any extra or missing callback fails the
		// test.
		assertEquals("[login:-200, login:0, shell4, logout:0]", results.toString());
		assertFalse(GlobalVars.loginSucceeded);
		assertNull(server.sessionAccount(new JSONObject().put("data", new JSONObject().put("sid", sid))));
	}

	@Test
	public void exitOnTheNotOpenPageEndsTheSession() throws Exception {
		login();
		String sid = GlobalVars.currentSid;
		// With isOpen false, exitSdk ends the session: it logs out on the server, clears
		// loginSucceeded and closes the web view activity.
		GlobalVars.isOpen = false;

		assertEquals(Status.OK.ordinal(), call("exitSdk", "{}").getInt("status"));
		awaitRequestWithSid("ucid.user.logout", sid);

		assertFalse(GlobalVars.loginSucceeded);
		assertNull(server.sessionAccount(new JSONObject().put("data", new JSONObject().put("sid", sid))));
		assertFalse(WebViewCtrl.getInstance().isActivityAlive());
	}

	@Test
	public void guestBindFailsWithTheShellsMessageAndARegisterBindsANewAccount() throws Exception {
		// No guest session exists yet, so the bind fails with the shell's message and bindResult
		// stays false.
		JSONObject failed = callAsync("loginForGuestBind", "{\"account\":\"player\",\"password\":\"secret\"}");
		assertFalse(failed.getBoolean("success"));
		assertEquals("游客会话已失效", failed.getString("message"));
		assertFalse(GlobalVars.bindResult);

		// Guest login completes in the background, so the test waits up to 5 s for isGuest.
		GuestLoginCtrl.login();
		long deadline = System.currentTimeMillis() + 5000;
		while (!GlobalVars.isGuest && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
		// Cleared so that results holds only the bind's callbacks, expected as shell2 then shell4.
		results.clear();
		JSONObject answer = callAsync("registerForGuestBind", "{\"name\":\"newbie\",\"password\":\"secret1\"}");

		assertTrue(answer.getBoolean("success"));
		assertEquals("[shell2, shell4]", results.toString());
		assertTrue(GlobalVars.bindResult);
		// The bind replaces the guest: isGuest is false, the login succeeded, and both
		// GlobalVars.ucid and the current session belong to newbie.
		assertFalse(GlobalVars.isGuest);
		assertTrue(GlobalVars.loginSucceeded);
		assertEquals(server.getAccount("newbie").ucid, GlobalVars.ucid);
		assertEquals(server.getAccount("newbie").ucid, server.sessionAccount(
				new JSONObject().put("data", new JSONObject().put("sid", GlobalVars.currentSid))).ucid);
	}
}
