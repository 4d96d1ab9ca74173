/*
 * Tests PayCtrl.createWapPayOrder against a local SdkServerStub. setUp fills GlobalVars with a
 * game id, a live session for a new account and a payment whose customInfo keys the order on the
 * server. It also registers a pay listener that records "code:orderId/amount". Each call is
 * checked right after it returns, with no waiting, both by its return code and by the entry the
 * listener appended.
 */
package cn.uc.gamesdk.core.ctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.core.CoreDispatcher;
import cn.uc.gamesdk.core.global.CallbackRegistry;
import cn.uc.gamesdk.lib.global.GameParamInfo;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.global.PaymentInfo;
import cn.uc.gamesdk.lib.net.HostConfigs;
import cn.uc.gamesdk.lib.pay.PayOrder;
import cn.uc.gamesdk.stub.PayApis;
import cn.uc.gamesdk.stub.SdkServerStub;

/**
 * Fixed-amount wap orders, and the game's pay listener told only what the server says of the order.
 */
@RunWith(RobolectricTestRunner.class)
public class PayCtrlTest {
	private SdkServerStub server;
	private final List<String> results = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		server = SdkServerStub.start();
		CoreDispatcher.getInstance().setContext(RuntimeEnvironment.getApplication());
		HostConfigs.setDebugHost(server.getHost());
		GameParamInfo gameParam = new GameParamInfo();
		gameParam.setGameId(1001);
		GlobalVars.gameParam = gameParam;
		GlobalVars.currentSid = server.newSession(server.addAccount("player", "secret"));
		GlobalVars.paymentInfo = new PaymentInfo();
		GlobalVars.paymentInfo.setCustomInfo("cp-order-1");
		CallbackRegistry.setPayListener(new UCCallbackListener<PayOrder>() {
			@Override
			public void callback(int code, PayOrder order) {
				// A null order prints as "null", so failures read like "-2:null".
				results.add(code + ":" + (order == null ? null : order.getOrderId() + "/" + order.getAmount()));
			}
		});
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void wapOrderReportsSuccessOnlyWhenTheServerSaysItIsPaid() throws Exception {
		// The order is not paid yet: the call returns 2 and the listener hears -2 with no order.
		assertEquals(2, PayCtrl.createWapPayOrder(6f).getCode());
		assertEquals("-2:null", results.get(0));

		// Marks the server's order for "cp-order-1" as paid, so the next create reports it.
		PayApis.pay("cp-order-1");
		assertEquals(1, PayCtrl.createWapPayOrder(6f).getCode());
		String orderId = PayApis.getOrder("cp-order-1").orderId;
		// The amount 6f prints as "6.0" in the listener's string.
		assertEquals("0:" + orderId + "/6.0", results.get(1));
		// The second create request (index 1) sent the amount as 6.0 in its data.
		assertEquals(6.0, server.getRequests("pay.page.wap.create").get(1).getJSONObject("data").getDouble("amount"), 0);
	}

	@Test
	public void serverRefusalsMapToTheGamesCodes() throws Exception {
		// Three refusals in a row, each read back by index in call order: an expired session gives
		// -11, no game parameters -10, and a stopped server -2.
		GlobalVars.currentSid = "expired";
		PayCtrl.createWapPayOrder(6f);
		GlobalVars.gameParam = null;
		PayCtrl.createWapPayOrder(6f);
		server.stop();
		PayCtrl.createWapPayOrder(6f);

		assertEquals("-11:null", results.get(0));
		assertEquals("-10:null", results.get(1));
		assertEquals("-2:null", results.get(2));
		// None of the three calls left an order on the server.
		assertNull(PayApis.getOrder("cp-order-1"));
	}
}
