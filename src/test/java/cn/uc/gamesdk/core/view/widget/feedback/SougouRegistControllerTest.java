/*
 * Drives the partner register page through the SDK activity under Robolectric, against a local
 * server stub. It checks that a recommended account is filled in, and that registering and
 * entering the game logs in with it. setUp points the host config at the stub and loads the UI
 * entry config under the asset resource flag; only then does it switch the flag to the partner
 * value, clear the partner token and record every login callback code. Tests poll with idle() and
 * short sleeps because the stub's answers arrive asynchronously. tearDown finishes the web view
 * controller, drains the looper, then stops the token store and the stub.
 */
package cn.uc.gamesdk.core.view.widget.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.core.CoreDispatcher;
import cn.uc.gamesdk.core.ctrl.TokenStore;
import cn.uc.gamesdk.core.ctrl2.WebViewCtrl;
import cn.uc.gamesdk.core.config.UiRexConfig;
import cn.uc.gamesdk.core.global.CallbackRegistry;
import cn.uc.gamesdk.core.view.widget.loginwidget.layout.RegisterWidgetLayout;
import cn.uc.gamesdk.core.view.widget.loginwidget.LoginWidgetFactory;
import cn.uc.gamesdk.lib.global.GameParamInfo;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.net.HostConfigs;
import cn.uc.gamesdk.shell.SdkActivity;
import cn.uc.gamesdk.shell.ShellCallbackListener;
import cn.uc.gamesdk.stub.H5Apis;
import cn.uc.gamesdk.stub.SdkServerStub;

/**
 * Partner accounts: the Sougou register page fills in an account the server recommends;
 * registering it and entering the game logs in at Sougou's APIs.
 */
@RunWith(RobolectricTestRunner.class)
public class SougouRegistControllerTest {
	/**
	 * Login callback codes in arrival order, as "login:<code>"; the first test compares its whole
	 * toString, so both order and count matter.
	 */
	private final List<String> results = new ArrayList<String>();
	private SdkServerStub server;

	@Before
	public void setUp() throws Exception {
		// A fresh stub for each test, so request logs and accounts start empty.
		server = SdkServerStub.start();
		CoreDispatcher.getInstance().setContext(RuntimeEnvironment.getApplication());
		CoreDispatcher.getInstance().setSdkCallbackListener(new ShellCallbackListener());
		HostConfigs.setDebugHost(server.getHost());
		GameParamInfo gameParam = new GameParamInfo();
		gameParam.setGameId(1001);
		GlobalVars.gameParam = gameParam;
		// the H5 project that ships in the assets: the widgets' images
		GlobalVars.resFlag = H5Apis.ASSET_RES_FLAG;
		// Must run while resFlag still names the asset project; the flag is switched to the
		// partner value only after this.
		assertTrue(UiRexConfig.initUIHtmlEntryConf());
		GlobalVars.isJumpToH5FromWidget = false;
		// Drops any widget kept from an earlier test, so the next open builds a new one.
		LoginWidgetFactory.destroy();
		GlobalVars.resFlag = "SG";
		GlobalVars.loginSucceeded = false;
		// An empty token is the state the first test's polling loop waits to leave.
		SougouLoginCtrl.setToken("");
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
		// Drains the main looper after finishing, so work posted by the finish runs before the
		// token store and stub are stopped.
		idle();
		TokenStore.stop();
		server.stop();
		// Clears the global flag set in setUp, so later tests do not start with the partner value.
		GlobalVars.resFlag = "";
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Walks the tree depth first. It appends every view of the type that isShown reports as
	 * visible together with its ancestors, and returns the same list so calls can be chained.
	 */
	private static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
		if (type.isInstance(view) && view.isShown()) {
			found.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				find(((ViewGroup) view).getChildAt(i), type, found);
			}
		}
		return found;
	}

	/** Waits for the shown button with the text and clicks it. */
	private static void click(View root, String text) throws InterruptedException {
		// Gives the button up to five seconds to appear. Each pass drains the main looper first,
		// so posted page changes land before the tree is searched.
		long deadline = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < deadline) {
			idle();
			for (Button button : find(root, Button.class, new ArrayList<Button>())) {
				// contentEquals compares with the CharSequence directly; the first shown match in
				// tree order is clicked.
				if (text.contentEquals(button.getText())) {
					button.performClick();
					return;
				}
			}
			Thread.sleep(20);
		}
		// Reached only after the deadline, failing the test with the missing label.
		throw new AssertionError("no button " + text);
	}

	@Test
	public void registerPageFillsTheRecommendedAccountAndItLogsIn() throws Exception {
		// The same extras the second test uses; view type 101 is also the value it passes to
		// LoginWidgetFactory.create.
		Bundle data = new Bundle();
		data.putString("from", "core");
		data.putInt("activity_work_type", 5);
		data.putInt("login_view_type", 101);
		View root = Robolectric.buildActivity(SdkActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SdkActivity.class).putExtra("data", data)).setup().get()
				.getWindow().getDecorView();
		RegisterWidgetLayout page = null;
		long deadline = System.currentTimeMillis() + 5000;
		// Keeps polling until a shown register layout exists and its account field is non-empty,
		// since the recommended account is filled in only after the stub answers.
		while ((page == null || page.getAccountInput().getText().isEmpty()) && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
			idle();
			List<RegisterWidgetLayout> pages = find(root, RegisterWidgetLayout.class, new ArrayList<RegisterWidgetLayout>());
			page = pages.isEmpty() ? null : pages.get(0);
		}
		String recommended = page.getAccountInput().getText();
		// Only the prefix is checked, so any recommended name starting with "uc" passes.
		assertTrue(recommended.startsWith("uc"));

		// Register first, then the enter-game button on the page that follows; click waits for
		// each of them.
		click(root, "注册");
		click(root, "进入游戏");
		deadline = System.currentTimeMillis() + 5000;
		// Waits for two callbacks and a stored partner token; missing either keeps the loop going
		// until the deadline.
		while ((results.size() < 2 || SougouLoginCtrl.getToken().isEmpty())
				&& System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
			idle();
		}

		// The recommended name must reach both the register request and the login request
		// unchanged.
		assertEquals(recommended, server.getRequests("account.sogouRegister").get(0).getJSONObject("data")
				.getString("name"));
		assertEquals(recommended, server.getRequests("account.sogouLogin").get(0).getJSONObject("data")
				.getString("account"));
		assertEquals("[login:0, login:-600]", results.toString());
		// The stub keys the partner account by "sogou_" plus the name, and the global ucid must be
		// that account's.
		assertEquals(server.getAccount("sogou_" + recommended).ucid, GlobalVars.ucid);
	}

	@Test
	public void aRecommendedAccountIsFilledInWhenTheFormIsShownAgainAfterAFetchTimedOut() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the same network can be restored after the offline phase.
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network, the first recommendation fetch cannot succeed.
		shadowOf(cm).setActiveNetworkInfo(null);
		Bundle data = new Bundle();
		data.putString("from", "core");
		data.putInt("activity_work_type", 5);
		data.putInt("login_view_type", 101);
		SdkActivity activity = Robolectric.buildActivity(SdkActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SdkActivity.class).putExtra("data", data)).setup().get();
		// Sleeps 2.5 s so the offline fetch has finished failing before the network returns.
		Thread.sleep(2500);
		idle();

		// back on the network, the form is shown again, as the Sougou login page's register link does
		shadowOf(cm).setActiveNetworkInfo(network);
		// A new widget of view type 101 over the same activity must fetch again and fill the
		// account in.
		LoginWidgetFactory.create(101, activity).show();
		String filled = "";
		long deadline = System.currentTimeMillis() + 5000;
		// Concatenates the account text of every shown register layout, so a fill in any of them
		// ends the loop. The assertion's message is the filled text itself.
		while (filled.isEmpty() && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
			idle();
			for (RegisterWidgetLayout page : find(activity.getWindow().getDecorView(), RegisterWidgetLayout.class,
					new ArrayList<RegisterWidgetLayout>())) {
				filled += page.getAccountInput().getText();
			}
		}
		assertTrue(filled, filled.startsWith("uc"));
	}
}
