/*
 * Checks PayService's actions as the pay page calls them through the bridge that setUp opens. Each
 * test runs against a fresh SdkServerStub on which player already has a session. setUp fills
 * GlobalVars.paymentInfo with fixed role and amount values that getPaymentInfo must echo, and
 * records every pay-listener code in payResults. Answers to asynchronous actions are read from the
 * scripts the bridge sends to the page's WebView, matched by call id. tearDown finishes the
 * activity and drains the main looper before stopping the server.
 */
package cn.uc.gamesdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.bridge.WebBridge;
import cn.uc.gamesdk.bridge.api.ServiceResult;
import cn.uc.gamesdk.core.CoreDispatcher;
import cn.uc.gamesdk.core.ctrl2.WebViewCtrl;
import cn.uc.gamesdk.core.global.CallbackRegistry;
import cn.uc.gamesdk.lib.global.GameParamInfo;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.global.PaymentInfo;
import cn.uc.gamesdk.lib.net.HostConfigs;
import cn.uc.gamesdk.lib.pay.PayOrder;
import cn.uc.gamesdk.stub.H5Apis;
import cn.uc.gamesdk.stub.SdkServerStub;

/**
 * The pay page's calls to PayService through the bridge of the page the core opened.
 */
@RunWith(RobolectricTestRunner.class)
public class PayServiceTest {
	private SdkServerStub server;
	private WebBridge page;
	private ShadowWebView webView;
	/**
	 * Codes the game's pay listener received; every test here expects it to stay empty because no
	 * order ends paid.
	 */
	private final List<String> payResults = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		server = SdkServerStub.start();
		CoreDispatcher.getInstance().setContext(RuntimeEnvironment.getApplication());
		HostConfigs.setDebugHost(server.getHost());
		GlobalVars.resFlag = H5Apis.ASSET_RES_FLAG;
		GameParamInfo gameParam = new GameParamInfo();
		gameParam.setGameId(1001);
		GlobalVars.gameParam = gameParam;
		// The session is created on the server directly, so the pay calls carry a sid the server
		// knows without going through a login.
		GlobalVars.currentSid = server.newSession(server.addAccount("player", "secret"));
		PaymentInfo info = new PaymentInfo();
		info.setRoleId("r7");
		info.setRoleName("knight");
		info.setGrade("12");
		info.setCustomInfo("cp-order-9");
		info.setAmount(6.5f);
		GlobalVars.paymentInfo = info;
		CallbackRegistry.setPayListener(new UCCallbackListener<PayOrder>() {
			@Override
			public void callback(int code, PayOrder order) {
				payResults.add(code + "");
			}
		});

		// the pay page, as the core opens it through the shell
		page = BridgeServicesTest.openPage("pay");
		webView = BridgeServicesTest.webViewOf(page.getActivity());
	}

	@After
	public void tearDown() {
		WebViewCtrl.getInstance().finish();
		shadowOf(Looper.getMainLooper()).idle();
		server.stop();
	}

	/** @return the message of the result the bridge sends back to the page for the callback id */
	private JSONObject awaitAnswer(String callbackId) throws Exception {
		// Waits for the script quoting the callback id and returns only its message object.
		return BridgeServicesTest.answerOf(BridgeServicesTest.awaitScript(webView, "\"" + callbackId + "\""))
				.getJSONObject("message");
	}

	@Test
	public void paymentInfoAnswersTheGamesPaymentInfo() throws Exception {
		JSONObject result = new JSONObject(page.exec("PayService", "getPaymentInfo", "PayService1", "{}"));

		assertEquals(ServiceResult.Status.OK.ordinal(), result.getInt("status"));
		JSONObject data = result.getJSONObject("message").getJSONObject("data");
		assertEquals("r7", data.getString("roleId"));
		assertEquals("knight", data.getString("roleName"));
		assertEquals("12", data.getString("grade"));
		// The customInfo set in setUp comes back under the key callbackInfo.
		assertEquals("cp-order-9", data.getString("callbackInfo"));
		// 6.5 is exactly representable as a float, so a delta of 0 holds after the widening to
		// double.
		assertEquals(6.5, data.getDouble("amount"), 0);
	}

	@Test
	public void walletPayEndsUnpaidAndThePageIsTold() throws Exception {
		JSONObject pending = new JSONObject(page.exec("PayService", "simpleAlipay", "PayService2",
				"{\"payInfo\":\"partner=1&out_trade_no=cp-order-9\"}"));
		assertEquals(ServiceResult.Status.NO_RESULT.ordinal(), pending.getInt("status"));
		// keepCallback true tells the page to keep this callback registered for the answer that
		// comes later.
		assertTrue(pending.getBoolean("keepCallback"));

		JSONObject data = awaitAnswer("PayService2").getJSONObject("data");
		// The wallet pay ends with resultStatus 6001, and the game's pay listener is never called.
		assertEquals("6001", data.getString("resultStatus"));
		assertTrue(payResults.isEmpty());
	}

	@Test
	public void phoneBillPayReportsWhatTheServerAnswers() throws Exception {
		// not yet authorised with the carrier: the order goes on in the background, the page hears "pending"
		page.exec("PayService", "cmccPay", "PayService3", "{\"payAmount\":10}");
		// The page hears -7 at once while the order is still submitted in the background. The test
		// polls for up to 5 s for pay.cmcc.order.submit and checks that payAmount 10 arrived as
		// amount.
		assertEquals(-7, awaitAnswer("PayService3").getJSONObject("state").getInt("code"));
		long deadline = System.currentTimeMillis() + 5000;
		while (server.getRequests("pay.cmcc.order.submit").isEmpty() && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
		assertEquals(10, server.getRequests("pay.cmcc.order.submit").get(0).getJSONObject("data").getInt("amount"));
		// A short pause gives any late pay-listener call time to arrive before checking that none
		// did.
		Thread.sleep(200);
		// the order stays unpaid: the game is told nothing
		assertTrue(payResults.isEmpty());

		// authorised now: without an amount the server refuses the order
		page.exec("PayService", "cmccPay", "PayService4", "{}");
		// Without payAmount the server refuses the order, and the page gets state code 3.
		assertEquals(3, awaitAnswer("PayService4").getJSONObject("state").getInt("code"));

		// the server no longer knows the session: the pay fails
		GlobalVars.currentSid = "expired";
		page.exec("PayService", "cmccPay", "PayService5", "{\"payAmount\":10}");
		// The sid expired is unknown to the server, so the pay fails with -8.
		assertEquals(-8, awaitAnswer("PayService5").getJSONObject("state").getInt("code"));
	}
}
