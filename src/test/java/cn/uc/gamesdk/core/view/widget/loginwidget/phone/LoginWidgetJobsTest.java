/*
 * Exercises the login widget pages over the SDK activity under Robolectric, against a server stub.
 * It covers account login with a remembered password, a default ucid, server error toasts, local
 * validation, the captcha after repeated failures, SMS and ticket phone login, registration, the
 * complete-info popup, Back handling and the forced update of a random password. open() starts the
 * activity with a login view type and drains the looper. Tests find pages by class or by label,
 * type into their fields and click, then wait with await(). await() polls a condition for up to
 * eight seconds while idling the main looper. Every test shares one login listener, which appends
 * "code:msg" to results under the list's lock.
 */
package cn.uc.gamesdk.core.view.widget.loginwidget.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.core.CoreDispatcher;
import cn.uc.gamesdk.core.config.UiRexConfig;
import cn.uc.gamesdk.core.ctrl.RegisterFlow;
import cn.uc.gamesdk.core.ctrl.TokenStore;
import cn.uc.gamesdk.core.ctrl2.WebViewCtrl;
import cn.uc.gamesdk.core.global.CallbackRegistry;
import cn.uc.gamesdk.core.login.PasswordUpdateCtrl;
import cn.uc.gamesdk.core.view.widget.captcha.DefaultCaptchaDialog;
import cn.uc.gamesdk.core.view.widget.loginwidget.LoginWidgetFactory;
import cn.uc.gamesdk.core.view.widget.loginwidget.layout.RegisterWidgetLayout;
import cn.uc.gamesdk.core.view.widget.loginwidget.view.InitLoginInfoLayoutViewWidget;
import cn.uc.gamesdk.core.view.widget.loginwidget.view.LoginWidgetLayout;
import cn.uc.gamesdk.core.view.widget.loginwidget.view.PhoneInputLayout;
import cn.uc.gamesdk.core.view.widget.loginwidget.view.ThirdPartyRow;
import cn.uc.gamesdk.iface.Commands;
import cn.uc.gamesdk.lib.app.request.RegisterRequest;
import cn.uc.gamesdk.lib.db.AccountDbManager;
import cn.uc.gamesdk.lib.global.GameParamInfo;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.global.LoginVo;
import cn.uc.gamesdk.lib.model.PhoneRecord;
import cn.uc.gamesdk.lib.model.UcAccountRecord;
import cn.uc.gamesdk.lib.net.HostConfigs;
import cn.uc.gamesdk.lib.net.HttpResponse;
import cn.uc.gamesdk.lib.prefs.SdkPrefs;
import cn.uc.gamesdk.lib.util.crypto.CryptoUtils;
import cn.uc.gamesdk.shell.SdkActivity;
import cn.uc.gamesdk.shell.ShellCallbackListener;
import cn.uc.gamesdk.stub.AccountApis;
import cn.uc.gamesdk.stub.H5Apis;
import cn.uc.gamesdk.stub.SdkServerStub;
import cn.uc.gamesdk.stub.SystemApis;

/**
 * The login widget pages over the SDK activity, against the server stand-in: account page,
 * captcha, phone pages, register, complete-info popup, Back.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginWidgetJobsTest {
	private SdkServerStub server;
	/**
	 * Callbacks as "code:msg", appended only inside synchronized (results), which the count check
	 * in awaitResults also takes.
	 */
	private final List<String> results = new ArrayList<String>();
	/**
	 * The activity from the latest open or explicit build; awaitClosed and pressBack act on it.
	 */
	private SdkActivity activity;

	@Before
	public void setUp() throws Exception {
		server = SdkServerStub.start();
		CoreDispatcher.getInstance().setContext(RuntimeEnvironment.getApplication());
		HostConfigs.setDebugHost(server.getHost());
		GameParamInfo gameParam = new GameParamInfo();
		gameParam.setGameId(1001);
		GlobalVars.gameParam = gameParam;
		// the H5 project that ships in the assets: the widgets' configs and images
		GlobalVars.resFlag = H5Apis.ASSET_RES_FLAG;
		assertTrue(UiRexConfig.initUIHtmlEntryConf());
		GlobalVars.isJumpToH5FromWidget = false;
		// Cleared so that only the test which passes a default ucid sees one.
		GlobalVars.defaultUcid = "";
		LoginWidgetFactory.destroy();
		// The same listener object is also handed to the Login command directly in the
		// default-ucid test.
		CallbackRegistry.setLoginListener(listener);
	}

	private final UCCallbackListener<String> listener = new UCCallbackListener<String>() {
		@Override
		public void callback(int code, String msg) {
			synchronized (results) {
				results.add(code + ":" + msg);
			}
		}
	};

	@After
	public void tearDown() {
		// closes what a test left open: the SDK activity and its widgets
		WebViewCtrl.getInstance().finish();
		TokenStore.stop();
		server.stop();
	}

	/**
	 * Starts the SDK activity with the page chosen by login_view_type. The tests pass 1, 3, 6 and
	 * 8 and then look for the page class each one shows.
	 */
	private void open(int type) {
		Bundle data = new Bundle();
		data.putString("from", "core");
		data.putInt("activity_work_type", 5);
		data.putInt("login_view_type", type);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SdkActivity.class);
		intent.putExtra("data", data);
		activity = Robolectric.buildActivity(SdkActivity.class, intent).setup().get();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls in 20 ms steps for up to 8 s, idling before each sleep. One more idle and check after
	 * the loop lets a condition met on the last pass count; a miss fails with "timed out".
	 */
	private static void await(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 8000;
		while (!condition.call() && System.currentTimeMillis() < deadline) {
			idle();
			Thread.sleep(20);
		}
		idle();
		assertTrue("timed out", condition.call());
	}

	/**
	 * Passes once at least count callbacks have arrived, so extra callbacks do not break the wait.
	 */
	private void awaitResults(final int count) throws Exception {
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				synchronized (results) {
					return results.size() >= count;
				}
			}
		});
	}

	/** waits until the last widget has closed the SDK activity */
	private void awaitClosed() throws Exception {
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// isFinishing becomes true once finish() has been called on the activity.
				return activity.isFinishing();
			}
		});
	}

	private void awaitToast(final String text) throws Exception {
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// showedToast matches any toast shown so far in the test, not only the latest one.
				return ShadowToast.showedToast(text);
			}
		});
	}

	/** @return the shown view of that class over the activity, or null */
	private <T extends View> T find(Class<T> type) {
		return find(activity.getWindow().getDecorView(), type);
	}

	/**
	 * Depth first, returning the first match. Only each view's own visibility flag is checked, but
	 * a hidden group's children are skipped, so a view under a GONE or INVISIBLE parent is not
	 * found.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Exact match on the whole text, whether visible or not; the first view in tree order wins,
	 * and null means none.
	 */
	private static TextView findText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private void awaitShown(final Class<? extends View> type) throws Exception {
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return find(type) != null;
			}
		});
	}

	/**
	 * Assumes the account page is shown. One idle runs the click's main-thread work, but server
	 * answers still need an await.
	 */
	private void login(String name, String password) {
		LoginWidgetLayout page = find(LoginWidgetLayout.class);
		page.getUsernameInput().getEditText().setText(name);
		page.getPasswordInput().getEditText().setText(password);
		page.getLoginButton().performClick();
		idle();
	}

	@Test
	public void accountPageLogsInAndRemembersTheAccount() throws Exception {
		// The returned stub record supplies the ucid the login must end on.
		SdkServerStub.Account account = server.addAccount("player", "secret1");
		open(6);

		login("player", "secret1");
		// Expects two callbacks: a 0 code first, then -600 with its message.
		awaitResults(2);

		assertEquals("0:", results.get(0).substring(0, 2));
		assertEquals("-600:登录退出", results.get(1));
		assertEquals(account.ucid, GlobalVars.ucid);
		UcAccountRecord record = AccountDbManager.getUcAccountDao().find("player");
		// The local record holds CryptoUtils.encrypt(1, password). The request's password is a
		// value SystemApis.decrypt with the same 1 turns back into plain text.
		assertEquals(CryptoUtils.encrypt(1, "secret1"), record.getPassword());
		assertEquals("secret1", SystemApis.decrypt(1,
				server.getRequests("ucid.user.login").get(0).getJSONObject("data").getString("password")));

		// the next account page offers the remembered account and logs in with its saved password
		awaitClosed();
		open(6);
		LoginWidgetLayout page = find(LoginWidgetLayout.class);
		assertEquals("player", page.getUsernameText());
		page.getLoginButton().performClick();
		awaitResults(4);
		assertEquals("-600:登录退出", results.get(3));
		// The second login, made with the remembered account, is checked by its securityType of 1.
		assertEquals(1, server.getRequests("ucid.user.login").get(1).getJSONObject("data").getInt("securityType"));
	}

	@Test
	public void loginWithADefaultUcidLogsInWithTheUcNumber() throws Exception {
		SdkServerStub.Account account = server.addAccount("player", "secret1");
		// This test goes through the Login command instead of open(), so the dispatcher's callback
		// listener and initSucceeded are set first.
		CoreDispatcher.getInstance().setSdkCallbackListener(new ShellCallbackListener());
		GlobalVars.initSucceeded = true;
		Bundle params = new Bundle();
		params.putInt("defaultUcid", account.ucid);
		CoreDispatcher.getInstance().getDispatcher(Commands.Login).invoke(Commands.Login, params, null, listener);
		idle();
		// The command only starts an activity by intent. Robolectric records that intent, and it
		// is built here into a running activity.
		activity = Robolectric.buildActivity(SdkActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
		idle();
		// The default ucid is pre-filled as the user name.
		assertEquals(String.valueOf(account.ucid), find(LoginWidgetLayout.class).getUsernameText());

		login(String.valueOf(account.ucid), "secret1");
		awaitResults(2);
		assertEquals("0:" + GlobalVars.currentSid, results.get(0));
		assertEquals(account.ucid, GlobalVars.ucid);
	}

	@Test
	public void wrongPasswordAndUnknownAccountShowTheServersAnswer() throws Exception {
		server.addAccount("player", "secret1");
		open(6);

		login("player", "wrong-one");
		// Each failure shows the stub's error text as a toast; no callback fires and the account
		// page stays up.
		awaitToast("密码错误，请重新输入");
		login("nobody", "secret1");
		awaitToast("账号不存在");
		assertTrue(results.isEmpty());
		assertNotNull(find(LoginWidgetLayout.class));
	}

	@Test
	public void emptyFieldsAreRefusedWithoutARequest() throws Exception {
		open(6);

		// Each of these three inputs is refused locally. The latest toast can be read right after
		// the click's idle because no request is made.
		login("player", "");
		assertEquals("密码要求6~20位之间", ShadowToast.getTextOfLatestToast());
		login("", "secret1");
		assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
		login("pla yer", "secret1");
		assertEquals("用户名不能包含空格", ShadowToast.getTextOfLatestToast());
		// Gives any stray background request time to reach the stub before asserting that none
		// arrived.
		Thread.sleep(200);
		assertTrue(server.getRequests("ucid.user.login").isEmpty());
	}

	@Test
	public void captchaIsAskedForWhenTheServerWantsItAndTheTypedCodeIsSent() throws Exception {
		server.addAccount("player", "secret1");
		open(6);
		// Three failed logins, each awaited until the stub has logged that many requests, so the
		// next attempt starts from a known count.
		for (int i = 1; i <= 3; i++) {
			login("player", "wrong-one");
			final int n = i;
			await(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return server.getRequests("ucid.user.login").size() == n;
				}
			});
		}
		// the server now wants a captcha for this account
		login("player", "secret1");
		// This attempt ends in the toast; the next one is the attempt that brings up the captcha.
		awaitToast("网络无响应，请重试！");

		login("player", "secret1");
		// A captcha stored by the stub for the account signals that one has been requested.
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AccountApis.getCaptcha(server, "player") != null;
			}
		});
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof DefaultCaptchaDialog);
		assertTrue(dialog.isShowing());
		EditText input = find(dialog.getWindow().getDecorView(), EditText.class);
		String captcha = AccountApis.getCaptcha(server, "player");
		input.setText(captcha);
		// Confirms with the code the stub issued. It must appear in the fifth login request the
		// stub logged, at index 4.
		findText(dialog.getWindow().getDecorView(), "确定").performClick();
		awaitResults(2);

		assertEquals("-600:登录退出", results.get(1));
		assertEquals(captcha, server.getRequests("ucid.user.login").get(4)
				.getJSONObject("data").getString("captcha"));
		awaitClosed();
		// The dialog is closed together with the activity.
		assertFalse(dialog.isShowing());
	}

	@Test
	public void phonePagesSendAnSmsCodeAndLogInWithIt() throws Exception {
		open(1);
		PhoneInputLayout page = find(PhoneInputLayout.class);
		// The first visible EditText on the page takes the phone number.
		find(page, EditText.class).setText("13800000000");
		findText(page, "发送验证码").performClick();
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				PhoneInputLayout shown = find(PhoneInputLayout.class);
				// Waits for the page to report layout type 2. From then on the same class shows
				// the entered phone and takes the code.
				return shown != null && shown.getLayoutType() == 2;
			}
		});

		PhoneInputLayout codePage = find(PhoneInputLayout.class);
		assertEquals("13800000000", codePage.getPhone());
		// AccountApis reads back the code the stub issued for that number.
		find(codePage, EditText.class).setText(AccountApis.getSmsCode(server, "13800000000"));
		findText(codePage, "进入游戏").performClick();
		awaitResults(2);

		assertEquals("-600:登录退出", results.get(1));
		PhoneRecord record = AccountDbManager.getPhoneAccountDao().getAll().get(0);
		assertEquals("13800000000", record.getPhone());
		// A non-empty saved ticket is what the later ticket login sends.
		assertFalse(record.getTicket().isEmpty());

		// the remembered phone page (3) logs in with the saved ticket, without a code
		awaitClosed();
		open(3);
		PhoneInputLayout ticketPage = find(PhoneInputLayout.class);
		assertEquals("13800000000", ticketPage.getPhone());
		findText(ticketPage, "进入游戏").performClick();
		awaitResults(4);
		// The second login request, at index 1, must carry the ticket saved by the first.
		assertEquals(record.getTicket(), server.getRequests("ucid.user.login").get(1).getJSONObject("data")
				.getString("ticket"));
	}

	@Test
	public void aWrongPhoneNumberIsRefused() throws Exception {
		open(1);
		PhoneInputLayout page = find(PhoneInputLayout.class);
		// Twelve digits: refused with a toast before any SMS request is sent.
		find(page, EditText.class).setText("138000000001");
		findText(page, "发送验证码").performClick();
		awaitToast("请输入正确的手机号码");
		assertTrue(server.getRequests("ucid.user.sendSmsCode").isEmpty());
	}

	@Test
	public void registerCreatesAnAccountOnTheServerAndLogsIn() throws Exception {
		open(6);
		findText(find(LoginWidgetLayout.class), "一键注册").performClick();
		awaitShown(RegisterWidgetLayout.class);

		RegisterWidgetLayout form = find(RegisterWidgetLayout.class);
		form.getAccountInput().getEditText().setText("newplayer");
		form.getPasswordInput().getEditText().setText("secret2");
		findText(form, "注册").performClick();
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				RegisterWidgetLayout shown = find(RegisterWidgetLayout.class);
				// Waits for layout type 5, which the form reaches after the stub has stored the
				// account; its account field then shows the new name.
				return shown != null && shown.getLayoutType() == 5;
			}
		});
		// The stub stores the password in plain text, so it can be compared directly.
		assertEquals("secret2", server.getAccount("newplayer").password);

		RegisterWidgetLayout success = find(RegisterWidgetLayout.class);
		assertEquals("newplayer", success.getAccountInput().getText());
		findText(success, "进入游戏").performClick();
		awaitResults(2);
		assertTrue(results.get(0).startsWith("0:"));
		assertEquals("-600:登录退出", results.get(1));
		assertEquals(server.getAccount("newplayer").ucid, GlobalVars.ucid);
	}

	@Test
	public void completeInfoPopupSendsItsForm() throws Exception {
		// An account with an empty password, which the popup gives a name and password.
		SdkServerStub.Account account = server.addAccount("qq_100", "");
		GlobalVars.currentSid = server.newSession(account);
		GlobalVars.ucid = account.ucid;
		GlobalVars.curLoginVo = new LoginVo();
		// Preloads the login response the popup reads: state code 1, and data with the ucid,
		// needPop 1, an empty loginName and passwordSecureLevel 0.
		InitLoginInfoLayoutCtrl.setLoginResponse(HttpResponse.parse(new JSONObject()
				.put("state", new JSONObject().put("code", 1))
				.put("data", new JSONObject().put("ucid", account.ucid).put("needPop", 1).put("loginName", "")
						.put("passwordSecureLevel", 0)).toString()));
		final List<String> popup = new ArrayList<String>();
		// Records the popup's own outcome, separately from the shared login listener.
		InitLoginInfoLayoutCtrl.setLoginListener(new LoginCallback() {
			@Override
			public void onSuccess(HttpResponse response, LoginVo loginVo) {
				popup.add("success");
			}

			@Override
			public void onFailure(HttpResponse response, LoginVo loginVo) {
				popup.add("failure");
			}
		});
		open(8);

		InitLoginInfoLayoutViewWidget form = find(InitLoginInfoLayoutViewWidget.class);
		assertNotNull(findText(form, String.valueOf(account.ucid)));
		List<EditText> inputs = new ArrayList<EditText>();
		// Inputs in tree order. Index 0 is left as it is, 1 takes the name and 2 the password.
		collect(form, inputs);
		inputs.get(1).setText("myname");
		inputs.get(2).setText("abc123!");
		findText(form, "进入游戏").performClick();
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !popup.isEmpty();
			}
		});

		assertEquals("success", popup.get(0));
		JSONObject sent = server.getRequests("ucid.account.initLoginNameAndPassword").get(0).getJSONObject("data");
		assertEquals("myname", sent.getString("loginName"));
		assertEquals(GlobalVars.currentSid, sent.getString("sid"));
		// The form must have changed the stub account's password and stored a local record under
		// the new name.
		assertEquals("abc123!", account.password);
		assertEquals("myname", AccountDbManager.getUcAccountDao().find("myname").getAccount());
	}

	@Test
	public void completeInfoPopupRefusesAPasswordThatGainedAForbiddenCharacter() throws Exception {
		InitLoginInfoLayoutCtrl.setLoginResponse(HttpResponse.parse(new JSONObject()
				.put("state", new JSONObject().put("code", 1))
				.put("data", new JSONObject().put("ucid", 5).put("needPop", 1).put("loginName", "")
						.put("passwordSecureLevel", 0)).toString()));
		open(8);
		InitLoginInfoLayoutViewWidget form = find(InitLoginInfoLayoutViewWidget.class);
		List<EditText> inputs = new ArrayList<EditText>();
		collect(form, inputs);
		inputs.get(1).setText("myname");
		inputs.get(2).setText("abc123!");
		// Retyping the password with a CJK character appended must make the form refuse it
		// locally, so no request is sent.
		inputs.get(2).setText("abc123!密");
		findText(form, "进入游戏").performClick();
		// Gives time for a request that must not arrive, and for the popup to stay up.
		Thread.sleep(200);
		idle();

		assertTrue(server.getRequests("ucid.account.initLoginNameAndPassword").isEmpty());
		assertNotNull(find(InitLoginInfoLayoutViewWidget.class));
	}

	/**
	 * Unlike find, this collects every EditText whatever its visibility, and does not descend into
	 * an EditText.
	 */
	private static void collect(View view, List<EditText> inputs) {
		if (view instanceof EditText) {
			inputs.add((EditText) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), inputs);
			}
		}
	}

	private void pressBack() {
		// Calls the activity's key handler directly with a Back key-down event, then drains the
		// looper.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	@Test
	public void backCancelsTheLoginButReturnsFromASwitchedPage() throws Exception {
		open(6);
		// to the phone page by the first icon of the other logins, and Back returns to the account page
		find(find(LoginWidgetLayout.class), ThirdPartyRow.class).getChildAt(1).performClick();
		awaitShown(PhoneInputLayout.class);
		pressBack();
		awaitShown(LoginWidgetLayout.class);
		assertTrue(results.isEmpty());

		// A second Back on the account page gives one -600 callback with its own message, and the
		// page is gone.
		pressBack();
		awaitResults(1);
		assertEquals("-600:取消登录", results.get(0));
		assertNull(find(LoginWidgetLayout.class));
	}

	@Test
	public void backDoesNotCloseTheCompleteInfoPopup() throws Exception {
		InitLoginInfoLayoutCtrl.setLoginResponse(HttpResponse.parse(new JSONObject()
				.put("state", new JSONObject().put("code", 1))
				.put("data", new JSONObject().put("ucid", 5).put("needPop", 1).put("passwordSecureLevel", 0))
				.toString()));
		open(8);
		pressBack();
		// Gives a Back that closed the popup time to take effect before checking that it did not.
		Thread.sleep(100);
		idle();
		assertNotNull(find(InitLoginInfoLayoutViewWidget.class));
		assertTrue(results.isEmpty());
	}

	@Test
	public void aRandomPasswordIsUpdatedOnItsPageBeforeTheGameStarts() throws Exception {
		RegisterRequest request = new RegisterRequest();
		request.setRandomPassword(true);
		// Registers straight through RegisterFlow with a random password; the returned data holds
		// the name and password to log in with.
		JSONObject registered = RegisterFlow.register(0, request).getData();
		// Sets the stored login count to PasswordUpdateCtrl's remind count; the test expects the
		// next login to show the update page, layout type 7.
		SdkPrefs.setLoginCount(PasswordUpdateCtrl.getRemindCount());
		open(6);

		login(registered.getString("name"), registered.getString("password"));
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				RegisterWidgetLayout shown = find(RegisterWidgetLayout.class);
				return shown != null && shown.getLayoutType() == 7;
			}
		});
		// No callback yet: the game only starts after the update page.
		assertTrue(results.isEmpty());
		RegisterWidgetLayout page = find(RegisterWidgetLayout.class);
		assertNotNull(findText(page, "以后再说"));
		page.getPasswordInput().getEditText().setText("mynewpass");
		findText(page, "确认修改").performClick();
		awaitResults(2);

		assertEquals("-600:登录退出", results.get(1));
		assertEquals("mynewpass", server.getAccount(registered.getString("name")).password);
		// The controller must also record that the password was updated.
		assertTrue(PasswordUpdateCtrl.isPasswordUpdated());
	}
}
