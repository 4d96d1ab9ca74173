/*
 * Tests open the feedback H5 page through the BridgeServicesTest helpers, call CommonService
 * methods as the page's script would, and read the JavaScript callbacks the bridge sends back.
 * setUp points the SDK at a server stub with a logged-in session, a game id and the H5 project
 * from the assets. The history screen is a FeedBackHistoryView found among the views of the game
 * activity's window manager and read as "|"-joined texts. Waits poll the main looper for up to 5
 * s.
 */
package cn.uc.gamesdk.core.view.widget.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

import cn.uc.gamesdk.bridge.WebBridge;
import cn.uc.gamesdk.core.CoreDispatcher;
import cn.uc.gamesdk.core.config.UiRexConfig;
import cn.uc.gamesdk.core.ctrl2.WebViewCtrl;
import cn.uc.gamesdk.core.view.FeedBackHistoryView;
import cn.uc.gamesdk.lib.global.GameParamInfo;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.net.HostConfigs;
import cn.uc.gamesdk.service.BridgeServicesTest;
import cn.uc.gamesdk.stub.H5Apis;
import cn.uc.gamesdk.stub.SdkServerStub;

/**
 * Feedback: the feedback page sends a feedback to the server and opens the history screen,
 * which lists it.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackJobsTest {
	private SdkServerStub server;
	private Activity game;

	@Before
	public void setUp() throws Exception {
		server = SdkServerStub.start();
		CoreDispatcher.getInstance().setContext(RuntimeEnvironment.getApplication());
		HostConfigs.setDebugHost(server.getHost());
		GameParamInfo gameParam = new GameParamInfo();
		gameParam.setGameId(1001);
		GlobalVars.gameParam = gameParam;
		// the H5 project that ships in the assets: the images of the history screen
		GlobalVars.resFlag = H5Apis.ASSET_RES_FLAG;
		UiRexConfig.initUIHtmlEntryConf();
		// A stub account's session is the current session, so feedback calls run as a logged-in
		// player.
		GlobalVars.currentSid = server.newSession(server.addAccount("player", "secret"));
		GlobalVars.loginSucceeded = true;
		// historyOnScreen looks for the history view among this activity's window views.
		game = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		WebViewCtrl.getInstance().finish();
		server.stop();
	}

	/**
	 * Null while no history screen is shown.
	 */
	private FeedBackHistoryView historyOnScreen() {
		ShadowWindowManagerImpl wm = Shadow.extract(game.getWindowManager());
		for (View view : wm.getViews()) {
			if (view instanceof FeedBackHistoryView) {
				return (FeedBackHistoryView) view;
			}
		}
		return null;
	}

	/**
	 * Includes hidden TextViews too, unlike a shown-only walk.
	 */
	private static String texts(View view, StringBuilder sb) {
		if (view instanceof TextView) {
			sb.append(((TextView) view).getText()).append('|');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), sb);
			}
		}
		return sb.toString();
	}

	/**
	 * Depth-first; returns the first exact match, or null.
	 */
	private static View withText(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = withText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void feedbackPageSendsFeedbackAndItsHistoryScreenListsIt() throws Exception {
		// the 客服 item opens the feedback page; the page sends as its script does
		WebBridge page = BridgeServicesTest.openPage("feedback");
		ShadowWebView webView = BridgeServicesTest.webViewOf(page.getActivity());
		// Arguments are service, method, callback id and JSON arguments; the callback id labels
		// the script that answers.
		page.exec("CommonService", "submitFeedback", "CommonService1", "{\"contact\":\"qq 12345\",\"content\":\"登录后黑屏\"}");
		String script = BridgeServicesTest.awaitScript(webView, "CommonService1");
		assertTrue(script, script.startsWith("javascript:bridge.callbackSuccess(\"CommonService1\""));
		JSONObject sent = server.getRequests("account.sogouFeedbackSubmit").get(0).getJSONObject("data");
		assertEquals("登录后黑屏", sent.getString("content"));
		assertEquals("qq 12345", sent.getString("contact"));
		// Empty content is answered through the error callback with a message.
		page.exec("CommonService", "submitFeedback", "CommonService2", "{\"contact\":\"qq 12345\",\"content\":\"\"}");
		script = BridgeServicesTest.awaitScript(webView, "CommonService2");
		assertTrue(script, script.startsWith("javascript:bridge.callbackError(\"CommonService2\""));
		assertEquals("反馈内容不能为空", BridgeServicesTest.answerOf(script).getString("message"));

		page.exec("CommonService", "showFeedbackHistory", "CommonService3", "{}");
		// The flag is set at once, before the history loads.
		assertTrue(GlobalVars.isSdkShowing);
		String shown = "";
		long deadline = System.currentTimeMillis() + 5000;
		// The history loads from the server, so the loop polls until it lists the feedback or 5 s
		// pass.
		while (!shown.contains("登录后黑屏") && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			shown = historyOnScreen() == null ? "" : texts(historyOnScreen(), new StringBuilder());
		}
		assertTrue(shown, shown.contains("问题 : 登录后黑屏"));
		assertTrue(shown, shown.contains("反馈共计 1 条"));

		withText(historyOnScreen(), "返回游戏").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Returning to the game clears the flag and removes the view.
		assertFalse(GlobalVars.isSdkShowing);
		assertEquals(null, historyOnScreen());
	}

	/**
	 * Waits for the count line without failing on timeout; the caller's assertions do that.
	 */
	private void showHistoryFrom(WebBridge page) throws Exception {
		page.exec("CommonService", "showFeedbackHistory", "CommonService1", "{}");
		long deadline = System.currentTimeMillis() + 5000;
		while ((historyOnScreen() == null || !texts(historyOnScreen(), new StringBuilder()).contains("反馈共计"))
				&& System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void historyShownAgainFromAnotherPageIsBuiltOnThatPage() throws Exception {
		showHistoryFrom(BridgeServicesTest.openPage("feedback"));
		withText(historyOnScreen(), "返回游戏").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The first page is finished before a second one opens.
		WebViewCtrl.getInstance().finish();
		shadowOf(Looper.getMainLooper()).idle();

		WebBridge second = BridgeServicesTest.openPage("feedback");
		showHistoryFrom(second);
		// The new history view is built on the second page's activity, not on the finished one.
		assertSame(second.getActivity(), historyOnScreen().getContext());
	}
}
