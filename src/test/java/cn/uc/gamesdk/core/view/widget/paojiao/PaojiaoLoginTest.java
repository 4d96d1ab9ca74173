/*
 * Drives the partner login and register pages that the login widget shows when the resource flag
 * holds the partner value, against a server stub under Robolectric. setUp loads the UI config
 * under the asset resource flag, then switches the flag, clears the partner token and records each
 * login callback as "login:<code>"; send() appends logout and login command callbacks to the same
 * list. Tests type through type(), click, and wait with waitUntil for a callback count and, when
 * asked, a stored partner token. They then check the stub's request logs, the exact callback
 * sequence and the logged-in ucid.
 */
package cn.uc.gamesdk.core.view.widget.paojiao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.core.CoreDispatcher;
import cn.uc.gamesdk.core.ctrl.TokenStore;
import cn.uc.gamesdk.core.ctrl2.WebViewCtrl;
import cn.uc.gamesdk.core.config.UiRexConfig;
import cn.uc.gamesdk.core.global.CallbackRegistry;
import cn.uc.gamesdk.core.view.widget.loginwidget.config.UCLoginLayoutConfig;
import cn.uc.gamesdk.core.view.widget.loginwidget.layout.RegisterWidgetLayout;
import cn.uc.gamesdk.core.view.widget.loginwidget.view.LoginWidgetLayout;
import cn.uc.gamesdk.core.view.widget.loginwidget.LoginWidgetFactory;
import cn.uc.gamesdk.iface.Commands;
import cn.uc.gamesdk.lib.global.GameParamInfo;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.net.HostConfigs;
import cn.uc.gamesdk.shell.SdkActivity;
import cn.uc.gamesdk.shell.ShellCallbackListener;
import cn.uc.gamesdk.stub.H5Apis;
import cn.uc.gamesdk.stub.SdkServerStub;
import cn.uc.gamesdk.stub.ThirdPartyApis;

/**
 * Partner accounts: on the Paojiao channel the login widget is the partner's login page and
 * its register link the partner's register page; both log in at the partner's APIs.
 */
@RunWith(RobolectricTestRunner.class)
public class PaojiaoLoginTest {
	/**
	 * The whole callback sequence is compared as one string, so order matters.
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
		assertTrue(UiRexConfig.initUIHtmlEntryConf());
		GlobalVars.isJumpToH5FromWidget = false;
		LoginWidgetFactory.destroy();
		GlobalVars.resFlag = "PJ";
		GlobalVars.loginSucceeded = false;
		PaojiaoLoginCtrl.setToken("");
		CallbackRegistry.setLoginListener(new UCCallbackListener<String>() {
			@Override
			public void callback(int code, String msg) {
				results.add("login:" + code);
			}
		});
	}

	@After
	public void tearDown() {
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
	 * Matches regardless of visibility; withText applies isShown itself.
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

	/**
	 * Returns the first shown TextView of the type whose text equals the label. It throws
	 * AssertionError when none matches, which the register test's polling loop catches to retry.
	 */
	private static <T extends View> T withText(View root, Class<T> type, String text) {
		for (T view : find(root, type, new ArrayList<T>())) {
			if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
				return view;
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " " + text);
	}

	/**
	 * Polls up to 5 s, until at least results callbacks have arrived and, if tokenStored, the
	 * partner token is non-empty. It returns without error on timeout, leaving the assertions to
	 * fail.
	 */
	private void waitUntil(int results, boolean tokenStored) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 5000;
		// The parameter shadows the field, so the list is reached through this. && binds tighter
		// than ||, so the token is checked only when tokenStored is true.
		while ((this.results.size() < results || tokenStored && PaojiaoLoginCtrl.getToken().isEmpty())
				&& System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
			idle();
		}
	}

	/** The SDK activity showing the login widget, as the login flow opens it. */
	private static View openLoginWidget() {
		Bundle data = new Bundle();
		data.putString("from", "core");
		data.putInt("activity_work_type", 5);
		// View type 100 brings up the partner login page that the tests look up as
		// LoginWidgetLayout.
		data.putInt("login_view_type", 100);
		SdkActivity activity = Robolectric.buildActivity(SdkActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SdkActivity.class).putExtra("data", data)).setup().get();
		idle();
		return activity.getWindow().getDecorView();
	}

	private static void type(EditText field, String text) {
		// The field's click handling runs before the text is set.
		field.performClick();
		field.setText(text);
	}

	@Test
	public void partnerLoginPageLogsInWithTheTypedAccount() throws Exception {
		ThirdPartyApis.addPartnerAccount(server, "paojiao", "pjplayer1", "secret1");
		LoginWidgetLayout page = find(openLoginWidget(), LoginWidgetLayout.class, new ArrayList<LoginWidgetLayout>()).get(0);

		type(page.getUsernameInput().getEditText(), "pjplayer1");
		type(page.getPasswordInput().getEditText(), "secret1");
		page.getLoginButton().performClick();
		waitUntil(2, true);

		assertEquals("[login:0, login:-600]", results.toString());
		JSONObject login = server.getRequests("account.paojiaoLogin").get(0).getJSONObject("data");
		assertEquals("pjplayer1", login.getString("account"));
		// The partner login request must carry accountType 501.
		assertEquals(501, login.getInt("accountType"));
		assertEquals(server.getAccount("paojiao_pjplayer1").ucid, GlobalVars.ucid);
		assertTrue(GlobalVars.loginSucceeded);
		assertTrue(PaojiaoLoginCtrl.getToken().length() > 0);
	}

	@Test
	public void rememberedPartnerLoginLogsInAgainAfterLogout() throws Exception {
		ThirdPartyApis.addPartnerAccount(server, "paojiao", "pjplayer2", "secret2");
		LoginWidgetLayout page = find(openLoginWidget(), LoginWidgetLayout.class, new ArrayList<LoginWidgetLayout>()).get(0);
		type(page.getUsernameInput().getEditText(), "pjplayer2");
		type(page.getPasswordInput().getEditText(), "secret2");
		page.getLoginButton().performClick();
		waitUntil(2, true);
		// Set before the Logout and Login commands go through the dispatcher.
		GlobalVars.initSucceeded = true;
		send(Commands.Logout);
		// Waits for the logout callback only; no token is required at that point.
		waitUntil(3, false);

		// the next Login logs in with the remembered Paojiao login
		send(Commands.Login);
		// The repeated login adds another 0 and -600 and must store the token again.
		waitUntil(5, true);

		assertEquals("[login:0, login:-600, logout:0, login:0, login:-600]", results.toString());
		assertEquals("pjplayer2", server.getRequests("account.paojiaoLogin").get(1).getJSONObject("data")
				.getString("account"));
	}

	private void send(final Commands command) {
		CoreDispatcher.getInstance().getDispatcher(command).invoke(command, new Bundle(), null,
				new UCCallbackListener<String>() {
					@Override
					public void callback(int code, String msg) {
						results.add(command == Commands.Logout ? "logout:" + code : "login:" + code);
					}
				});
		idle();
	}

	@Test
	public void registerPageRefusesAShortNameThenRegistersAndLogsIn() throws Exception {
		View root = openLoginWidget();
		LoginWidgetLayout page = find(root, LoginWidgetLayout.class, new ArrayList<LoginWidgetLayout>()).get(0);
		// The register link is found by the text the page's UCLoginLayoutConfig gives it.
		withText(root, TextView.class, ((UCLoginLayoutConfig) page.getConfig()).registerConfig.text).performClick();
		idle();
		RegisterWidgetLayout register = find(root, RegisterWidgetLayout.class, new ArrayList<RegisterWidgetLayout>()).get(0);

		// A four-character name is refused locally with a toast, and no register request reaches
		// the stub.
		type(register.getAccountInput().getEditText(), "pj12");
		type(register.getPasswordInput().getEditText(), "secret12");
		withText(register, Button.class, "注册").performClick();
		idle();
		assertEquals("请输入6~15位账号", ShadowToast.getTextOfLatestToast());
		assertTrue(server.getRequests("account.paojiaoRegister").isEmpty());

		// Only the name is retyped; the password typed before stays in place.
		type(register.getAccountInput().getEditText(), "pjnewbie1");
		withText(register, Button.class, "注册").performClick();
		View enterGame = null;
		long deadline = System.currentTimeMillis() + 5000;
		while (enterGame == null && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
			idle();
			// withText throws until the button is shown, and the error is swallowed to keep
			// polling.
			try {
				enterGame = withText(root, Button.class, "进入游戏");
			} catch (AssertionError notYet) {
			}
		}
		enterGame.performClick();
		waitUntil(2, true);

		// The register request and the login request must both carry the new name.
		assertEquals("pjnewbie1", server.getRequests("account.paojiaoRegister").get(0).getJSONObject("data")
				.getString("name"));
		assertEquals("pjnewbie1", server.getRequests("account.paojiaoLogin").get(0).getJSONObject("data")
				.getString("account"));
		assertEquals("[login:0, login:-600]", results.toString());
		assertEquals(server.getAccount("paojiao_pjnewbie1").ucid, GlobalVars.ucid);
	}
}
