/*
 * Drives the login widget's device-account sign-in under Robolectric against an SdkServerStub.
 * setUp points the core at the stub and loads the H5 entry config under the asset flag, then
 * switches resFlag to ALIYUN. It sends every login callback code into results and registers an
 * authenticator and an installed package for the cloud account type. The shadowed AccountManager
 * answers each token request at once with a prepared bundle. Tests open SdkActivity with a
 * login-widget bundle, pump the main looper until the expected codes arrive, then check what the
 * stub received.
 */
package cn.uc.gamesdk.core.view.widget.sso.aliyun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorDescription;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.core.CoreDispatcher;
import cn.uc.gamesdk.core.ctrl.TokenStore;
import cn.uc.gamesdk.core.ctrl2.WebViewCtrl;
import cn.uc.gamesdk.core.config.UiRexConfig;
import cn.uc.gamesdk.core.global.CallbackRegistry;
import cn.uc.gamesdk.core.view.widget.loginwidget.LoginWidgetFactory;
import cn.uc.gamesdk.core.view.widget.loginwidget.view.LoginWidgetLayout;
import cn.uc.gamesdk.iface.Commands;
import cn.uc.gamesdk.lib.global.GameParamInfo;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.net.HostConfigs;
import cn.uc.gamesdk.shell.SdkActivity;
import cn.uc.gamesdk.shell.ShellCallbackListener;
import cn.uc.gamesdk.stub.H5Apis;
import cn.uc.gamesdk.stub.SdkServerStub;

/**
 * Device cloud account: on the ALIYUN channel the login widget signs in with the cloud
 * account on the device (Android's AccountManager); without one it opens the cloud account's login.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AliyunLoginCtrlTest.CloudAccountApp.class)
public class AliyunLoginCtrlTest {
	/**
	 * Account type shared by the authenticator registered in setUp and the accounts the tests add,
	 * so the two match.
	 */
	private static final String CLOUD_TYPE = "com.aliyun.tyid";

	/** The cloud account app's authenticator: answers a token request with code 200. */
	@Implements(AccountManager.class)
	public static class CloudAccountApp extends ShadowAccountManager {
		/**
		 * Replaces getAuthToken for every test in this class: the callback and handler are
		 * ignored, and the returned future is already done, so any getResult call returns the same
		 * bundle without blocking the main looper.
		 */
		@Implementation
		protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
				boolean notifyAuthFailure, AccountManagerCallback<Bundle> callback, Handler handler) {
			final Bundle result = new Bundle();
			result.putInt("code", 200);
			// The token is the account name, a slash, then the "code" option the caller passed;
			// for player@yun and a code of abc it is player@yun/abc, which lets the first test tie
			// the token sent to the server back to the ticket.
			result.putString(AccountManager.KEY_AUTHTOKEN, account.name + "/" + options.getString("code"));
			return new AccountManagerFuture<Bundle>() {
				public boolean cancel(boolean mayInterruptIfRunning) {
					return false;
				}

				public boolean isCancelled() {
					return false;
				}

				public boolean isDone() {
					return true;
				}

				public Bundle getResult() {
					return result;
				}

				public Bundle getResult(long timeout, TimeUnit unit) {
					return result;
				}
			};
		}
	}

	/**
	 * Login callback codes in arrival order as login:<code>; both the registered login listener
	 * and the one login() passes append here, so tests compare the whole sequence as one string.
	 */
	private final List<String> results = new ArrayList<String>();
	private SdkServerStub server;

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
		// The entry config is loaded while resFlag is still the asset flag; resFlag becomes ALIYUN
		// only a few lines below, after the widget factory is reset.
		assertTrue(UiRexConfig.initUIHtmlEntryConf());
		GlobalVars.isJumpToH5FromWidget = false;
		LoginWidgetFactory.destroy();
		GlobalVars.resFlag = "ALIYUN";
		// Codes that reach the registry's login listener go into results, so a test sees the login
		// end even when it never sent the Login command itself.
		CallbackRegistry.setLoginListener(new UCCallbackListener<String>() {
			@Override
			public void callback(int code, String msg) {
				results.add("login:" + code);
			}
		});
		// the cloud account app is installed on the device
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
				.addAuthenticator(new AuthenticatorDescription(CLOUD_TYPE, "com.yunos.account", 0, 0, 0, 0));
		// Installs the authenticator's package with versionName 2.5.0; the second test installs
		// the same package name again with 2.10.0.
		PackageInfo app = new PackageInfo();
		app.packageName = "com.yunos.account";
		app.versionName = "2.5.0";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
	}

	@After
	public void tearDown() {
		// Anything that finishing the web view controller queues on the main looper is run before
		// the token store and the stub stop; resFlag is emptied last so the next setUp starts from
		// a blank flag.
		WebViewCtrl.getInstance().finish();
		idle();
		TokenStore.stop();
		server.stop();
		GlobalVars.resFlag = "";
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Starts SdkActivity the way the core does for the login widget: a "data" bundle with
	 * from=core, activity_work_type 5 and login_view_type 100, then idles so the widget's queued
	 * work has run before the caller checks anything.
	 */
	private static SdkActivity openLoginWidget() {
		Bundle data = new Bundle();
		data.putString("from", "core");
		data.putInt("activity_work_type", 5);
		data.putInt("login_view_type", 100);
		SdkActivity activity = Robolectric.buildActivity(SdkActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SdkActivity.class).putExtra("data", data)).setup().get();
		idle();
		return activity;
	}

	@Test
	public void cloudAccountOnTheDeviceLogsIn() throws Exception {
		// The device account must exist before the widget opens, since the widget looks for it
		// when it starts.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("player@yun", CLOUD_TYPE));

		SdkActivity activity = openLoginWidget();
		// Alternates a 20 ms sleep with idling the main looper until two codes are recorded or
		// 5000 ms pass; if time runs out, the next assertion shows what did arrive.
		long deadline = System.currentTimeMillis() + 5000;
		while (results.size() < 2 && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
			idle();
		}

		assertEquals("[login:0, login:-600]", results.toString());
		// The first ali.yunosLogin request's data carries the device account's name, accountType
		// 702, and a token equal to name + "/" + the ticket sent with it, as the shadowed
		// getAuthToken builds it.
		JSONObject login = server.getRequests("ali.yunosLogin").get(0).getJSONObject("data");
		assertEquals("player@yun", login.getString("account"));
		assertEquals(702, login.getInt("accountType"));
		assertEquals("player@yun/" + login.getString("ticket"), login.getString("token"));
		// After login, the global ucid is that of the stub's account keyed aliyun_ plus the device
		// account name.
		assertEquals(server.getAccount("aliyun_player@yun").ucid, GlobalVars.ucid);
		assertTrue("the SDK activity closed", activity.isFinishing());
	}

	@Test
	public void aCloudAppOfVersionTwoTenLogsInAndItsTokenStaysOutOfTheLog() throws Exception {
		// Replaces the package from setUp with versionName 2.10.0; the test expects the same two
		// login codes as with 2.5.0.
		PackageInfo app = new PackageInfo();
		app.packageName = "com.yunos.account";
		app.versionName = "2.10.0";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("player@yun", CLOUD_TYPE));

		openLoginWidget();
		long deadline = System.currentTimeMillis() + 5000;
		while (results.size() < 2 && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
			idle();
		}

		assertEquals("[login:0, login:-600]", results.toString());
		// Every Robolectric log entry is checked for the token sent to the server; an entry
		// containing it fails the test and is shown as the message.
		String token = server.getRequests("ali.yunosLogin").get(0).getJSONObject("data").getString("token");
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.msg, item.msg.contains(token));
		}
	}

	@Test
	public void withoutACloudAccountTheCloudLoginOpensAndItsReturnBringsBackTheLoginWidget() throws Exception {
		// Sets the init and in-login flags the way a finished init with no login running would
		// leave them, before Login is sent.
		GlobalVars.initSucceeded = true;
		GlobalVars.isInLogining = false;
		login();
		// Robolectric only records the SDK activity's start, so the activity is built from the
		// recorded intent.
		SdkActivity activity = Robolectric.buildActivity(SdkActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
		idle();

		// With no device account, the widget starts the cloud login for a result: its action and
		// AliyunLoginCtrl's request code are checked, and no ali.yunosLogin request has gone out
		// yet.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.yunos.account.action.LOGIN", started.intent.getAction());
		assertEquals(AliyunLoginCtrl.REQUEST_CODE_LOGIN, started.requestCode);
		assertTrue(server.getRequests("ali.yunosLogin").isEmpty());

		// the player comes back without a cloud account: the login widget; Back ends the login
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		idle();
		assertTrue(findLayout(activity.getWindow().getDecorView()).isShown());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		// Back on the widget leaves exactly one entry, -600, and closes the activity.
		assertEquals("[login:-600]", results.toString());
		assertTrue(activity.isFinishing());

		// the next Login opens the login widget again
		login();
		// A second Login must start an activity again; only that some start was recorded is
		// checked.
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/**
	 * Sends the Login command through the core dispatcher with an empty bundle and no activity,
	 * then idles so the SDK activity's start is recorded before the caller reads it.
	 */
	private void login() {
		CoreDispatcher.getInstance().getDispatcher(Commands.Login).invoke(Commands.Login, new Bundle(), null,
				new UCCallbackListener<String>() {
					@Override
					public void callback(int code, String msg) {
						results.add("login:" + code);
					}
				});
		idle();
	}

	/**
	 * Depth-first search in child order returning the first LoginWidgetLayout, or null when there
	 * is none; a view that is not a ViewGroup ends the loop at once.
	 */
	private static LoginWidgetLayout findLayout(View view) {
		if (view instanceof LoginWidgetLayout) {
			return (LoginWidgetLayout) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			LoginWidgetLayout found = findLayout(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
