package cn.uc.gamesdk.core.commander;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.bridge.WebBridge;
import cn.uc.gamesdk.core.CoreDispatcher;
import cn.uc.gamesdk.core.config.UiRexConfig;
import cn.uc.gamesdk.core.ctrl.PayCtrl;
import cn.uc.gamesdk.core.ctrl.SystemConfigCtrl;
import cn.uc.gamesdk.core.ctrl2.WebViewCtrl;
import cn.uc.gamesdk.core.tips.PromptManager;
import cn.uc.gamesdk.iface.Commands;
import cn.uc.gamesdk.lib.global.GameParamInfo;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.log.LogBizType;
import cn.uc.gamesdk.lib.log.LogFileManager;
import cn.uc.gamesdk.lib.log.LogSource;
import cn.uc.gamesdk.lib.net.HostConfigs;
import cn.uc.gamesdk.lib.pay.PayOrder;
import cn.uc.gamesdk.service.BridgeServicesTest;
import cn.uc.gamesdk.shell.SdkActivity;
import cn.uc.gamesdk.lib.util.ContextUtils;
import cn.uc.gamesdk.stub.H5Apis;
import cn.uc.gamesdk.stub.PayApis;
import cn.uc.gamesdk.shell.ShellCallbackListener;
import cn.uc.gamesdk.stub.InitApis;
import cn.uc.gamesdk.stub.SdkServerStub;
import cn.uc.gamesdk.stub.SystemApis;

/**
 * The game's common commands through CoreDispatcher: ExitSdk, EnterUI, EnterUserCenter,
 * SubmitExtendData and NotifyZone, Pay.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonCommanderTest {
	private SdkServerStub server;
	private SdkServerStub.Account account;
	private Activity game;
	private final List<String> results = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		server = SdkServerStub.start();
		CoreDispatcher.getInstance().setContext(RuntimeEnvironment.getApplication());
		CoreDispatcher.getInstance().setSdkCallbackListener(new ShellCallbackListener());
		HostConfigs.setDebugHost(server.getHost());
		GameParamInfo gameParam = new GameParamInfo();
		gameParam.setGameId(1001);
		GlobalVars.gameParam = gameParam;
		GlobalVars.initSucceeded = false;
		GlobalVars.loginSucceeded = false;
		GlobalVars.isGuest = false;
		account = server.addAccount("player", "secret");
		ContextUtils.init(RuntimeEnvironment.getApplication());
		game = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		WebViewCtrl.getInstance().finish();
		server.stop();
	}

	/** What a successful init leaves: the bundled H5 project's pages. */
	private void initSdk() {
		GlobalVars.resFlag = H5Apis.ASSET_RES_FLAG;
		assertTrue(UiRexConfig.initUIHtmlEntryConf());
		GlobalVars.initSucceeded = true;
	}

	/** What a login leaves. */
	private void login() {
		GlobalVars.currentSid = server.newSession(account);
		GlobalVars.ucid = account.ucid;
		GlobalVars.loginSucceeded = true;
	}

	private UCCallbackListener<String> listener(final String name) {
		return new UCCallbackListener<String>() {
			@Override
			public void callback(int code, String msg) {
				results.add(name + ":" + code);
			}
		};
	}

	private Bundle send(Commands command, Bundle params, String name) {
		return CoreDispatcher.getInstance().getDispatcher(command).invoke(command, params, game, listener(name));
	}

	private static Bundle params(String... keyValues) {
		Bundle bundle = new Bundle();
		for (int i = 0; i < keyValues.length; i += 2) {
			bundle.putString(keyValues[i], keyValues[i + 1]);
		}
		return bundle;
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The page data the shell was asked to show, or null. */
	private static Bundle startedPage() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return intent == null ? null : intent.getBundleExtra("data");
	}

	/** Syncs the stand-in's system config, as init does after its success. */
	private static void syncSystemConfig(JSONObject config) throws InterruptedException {
		InitApis.setConfig(config);
		SystemConfigCtrl.asyncSystemConfig();
		long deadline = System.currentTimeMillis() + 5000;
		while (SystemConfigCtrl.isRequesting() && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
	}

	private static boolean shows(View root, String text) {
		for (View view : find(root, new ArrayList<View>())) {
			if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
				return true;
			}
		}
		return false;
	}

	/** Opens the page the shell was asked for, taps the bottom menu's item, then Back until it closes. */
	private static void tapBottomMenuAndLeave(String item) {
		ActivityController<SdkActivity> page = Robolectric.buildActivity(SdkActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		idle(0);
		clickable(page.get().getWindow().getDecorView(), item).performClick();
		page.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		idle(0);
		for (int i = 0; i < 5 && !page.get().isFinishing(); i++) {
			page.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			idle(0);
		}
		assertTrue(page.get().isFinishing());
	}

	private static View clickable(View root, String text) {
		for (View view : find(root, new ArrayList<View>())) {
			if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
				while (!view.hasOnClickListeners()) {
					view = (View) view.getParent();
				}
				return view;
			}
		}
		throw new AssertionError("no view with text " + text);
	}

	private static List<View> find(View view, List<View> found) {
		found.add(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				find(((ViewGroup) view).getChildAt(i), found);
			}
		}
		return found;
	}

	@Test
	public void exitBeforeInitAnswersAtOnce() {
		send(Commands.ExitSdk, new Bundle(), "exit");

		assertEquals("[exit:-702]", results.toString());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void exitDialogContinuesOrExitsAfterTearingDown() throws Exception {
		initSdk();
		login();

		// the first time, a banner with the game centre's links
		send(Commands.ExitSdk, new Bundle(), "exit");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		View root = dialog.getWindow().getDecorView();
		clickable(root, "领取礼包");
		for (View view : find(root, new ArrayList<View>())) {
			if (view instanceof Button) {
				view.performClick();
			}
		}
		idle(0);
		assertEquals("[exit:-703]", results.toString());
		assertFalse(dialog.isShowing());

		// then the buttons: exit tears the SDK down and answers -702
		PromptManager.startLoadingPrompt("正在登录 player");
		send(Commands.ExitSdk, new Bundle(), "exit");
		dialog = ShadowDialog.getLatestDialog();
		root = dialog.getWindow().getDecorView();
		clickable(root, "继续游戏");
		clickable(root, "退出游戏").performClick();
		idle(0);
		assertEquals("[exit:-703]", results.toString());
		idle(200);
		assertEquals("[exit:-703, exit:-702]", results.toString());
		assertFalse(dialog.isShowing());
		assertFalse(GlobalVars.isPrompting);

		// The exit dialog's text content the system config delivers; then one that can't be used: the default
		syncSystemConfig(new JSONObject().put("exitDialogContent", new JSONArray().put(new JSONObject()
				.put("type", 1).put("params", new JSONArray().put(new JSONObject().put("text", "今晚八点开新服"))))));
		send(Commands.ExitSdk, new Bundle(), "exit");
		root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertTrue(shows(root, "今晚八点开新服"));
		clickable(root, "继续游戏").performClick();
		syncSystemConfig(new JSONObject().put("exitDialogContent", new JSONArray()));
		send(Commands.ExitSdk, new Bundle(), "exit");
		root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertFalse(shows(root, "今晚八点开新服"));
		assertTrue(shows(root, "领取礼包"));
	}

	@Test
	public void anExitContentEntryWithoutParamsShowsTheDefaultContent() throws Exception {
		initSdk();
		syncSystemConfig(new JSONObject().put("exitDialogContent", new JSONArray().put(new JSONObject().put("type", 1))));

		send(Commands.ExitSdk, new Bundle(), "exit");
		assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "领取礼包"));
	}

	/** Closing a page uploads the finished log files when the system config asks for it, else nothing. */
	@Test
	public void closingAPageUploadsFinishedLogsOnlyWhenTheSystemConfigAsks() throws Exception {
		initSdk();
		login();
		File done = new File(LogFileManager.getLogDir(LogBizType.ERROR, LogSource.PRIMARY), "error_2020010100.log");
		done.getParentFile().mkdirs();
		Files.write(done.toPath(), "1`Tag`method`io`disk full`2`core_3.4.17\n".getBytes("UTF-8"));
		SystemApis.logs.clear();
		for (boolean upload : new boolean[] { false, true }) {
			syncSystemConfig(upload ? new JSONObject().put("logUploadFlags", 1) : new JSONObject());
			send(Commands.EnterUserCenter, new Bundle(), "userCenter");
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			SdkActivity page = Robolectric.buildActivity(SdkActivity.class, intent).create().get();
			idle(0);
			page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			idle(0);
			long deadline = System.currentTimeMillis() + (upload ? 5000 : 500);
			while (done.exists() && System.currentTimeMillis() < deadline) {
				Thread.sleep(20);
			}
			assertEquals(upload, !done.exists());
			assertEquals(upload, SystemApis.logs.toString().contains("disk full"));
		}
		assertEquals("[userCenter:0, userCenter:0]", results.toString());
	}

	@Test
	public void enterUiOpensAKnownBusinessPage() {
		initSdk();

		send(Commands.EnterUI, params("business", "codecenter"), "codecenter");
		Bundle page = startedPage();
		send(Commands.EnterUI, params("business", "nowhere"), "nowhere");

		assertNotNull(page);
		assertEquals("codecenter", page.getString("h5EntryKey"));
		assertEquals("[nowhere:-2]", results.toString());
		assertNull(startedPage());
	}

	@Test
	public void userCenterNeedsLogin() {
		initSdk();

		send(Commands.EnterUserCenter, new Bundle(), "userCenter");
		assertEquals("[userCenter:-11]", results.toString());
		assertNull(startedPage());

		login();
		send(Commands.EnterUserCenter, new Bundle(), "userCenter");
		Bundle page = startedPage();
		assertNotNull(page);
		assertEquals("userCenter", page.getString("uiBusiness"));
	}

	@Test
	public void userCenterWithoutAListenerBeforeLoginOpensNothing() {
		initSdk();

		CoreDispatcher.getInstance().getDispatcher(Commands.EnterUserCenter).invoke(Commands.EnterUserCenter,
				new Bundle(), game, null);

		assertNull(startedPage());
	}

	@Test
	public void aBottomMenuTapKeepsTheBusinessTheGameOpenedThePageFor() {
		initSdk();
		login();

		send(Commands.EnterUserCenter, new Bundle(), "userCenter");
		tapBottomMenuAndLeave("论坛");
		send(Commands.EnterUI, params("business", "codecenter"), "codecenter");
		tapBottomMenuAndLeave("攻略");

		assertEquals("[userCenter:0, codecenter:0]", results.toString());
	}

	private List<JSONObject> gameData(int count) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 5000;
		while (server.getRequests("ucid.game.gameData").size() < count && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
		return server.getRequests("ucid.game.gameData");
	}

	@Test
	public void extendDataAndZoneAreUploaded() throws Exception {
		initSdk();
		login();

		send(Commands.SubmitExtendData, params("type", "loginGameRole", "data",
				"{\"roleId\":\"r1\",\"roleName\":\"hero\",\"roleLevel\":\"9\",\"zoneId\":\"z1\",\"zoneName\":\"east\"}"), "");
		assertEquals("hero", GlobalVars.gameRoleParams.getRoleName());
		assertEquals("east", GlobalVars.gameRoleParams.getZoneName());
		JSONObject data = gameData(1).get(0).getJSONObject("data");
		assertEquals(GlobalVars.currentSid, data.getString("sid"));
		data = data.getJSONObject("data");
		assertEquals("loginGameRole", data.getString("category"));
		assertEquals("r1", data.getJSONObject("content").getString("roleId"));

		// malformed data and an empty zone send nothing
		send(Commands.SubmitExtendData, params("type", "loginGameRole", "data", "{roleId"), "");
		send(Commands.NotifyZone, params("zoneName", "", "roleId", "", "roleName", ""), "");
		send(Commands.NotifyZone, params("zoneName", "west"), "");
		List<JSONObject> sent = gameData(2);
		Thread.sleep(300);

		assertEquals(2, server.getRequests("ucid.game.gameData").size());
		data = sent.get(1).getJSONObject("data").getJSONObject("data");
		assertEquals("notifyZone", data.getString("category"));
		assertEquals("west", data.getJSONObject("content").getString("zoneName"));
		assertEquals("hero", GlobalVars.gameRoleParams.getRoleName());
	}

	/** The game's Pay command with its order of 6.5, referenced cp-order-9. */
	private void pay() {
		Bundle order = params("roleId", "r7", "roleName", "knight", "grade", "12", "customInfo", "cp-order-9",
				"notifyUrl", "http://game.example/notify", "transactionNumCP", "t-9");
		order.putFloat("amount", 6.5f);
		order.putBoolean("allowContinuousPay", true);
		CoreDispatcher.getInstance().getDispatcher(Commands.Pay).invoke(Commands.Pay, order, game,
				new UCCallbackListener<PayOrder>() {
					@Override
					public void callback(int code, PayOrder order) {
						results.add("pay:" + code + (order == null ? "" : ":" + order.getOrderId() + "/"
								+ order.getAmount() + "/" + order.getPayType() + "/" + order.getPayTypeName()));
					}
				});
	}

	@Test
	public void payPageShowsTheOrderTheWalletLeavesItUnpaidAndClosingTellsTheGame() throws Exception {
		pay();
		assertEquals("[pay:-10]", results.toString());
		assertNull(startedPage());

		initSdk();
		login();
		pay();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("pay", intent.getBundleExtra("data").getString("uiBusiness"));
		SdkActivity activity = Robolectric.buildActivity(SdkActivity.class, intent).setup().get();
		idle(0);
		ShadowWebView webView = BridgeServicesTest.webViewOf(activity);
		WebBridge page = (WebBridge) webView.getJavascriptInterface(WebBridge.JS_INTERFACE_NAME);

		JSONObject info = new JSONObject(page.exec("PayService", "getPaymentInfo", "PayService1", "{}"))
				.getJSONObject("message").getJSONObject("data");
		assertEquals("knight", info.getString("roleName"));
		assertEquals(6.5, info.getDouble("amount"), 0);
		assertEquals("cp-order-9", info.getString("callbackInfo"));
		assertEquals("http://game.example/notify", info.getString("notifyUrl"));
		assertEquals("t-9", info.getString("transactionNumCP"));
		assertTrue(info.getBoolean("allowContinuousPay"));

		page.exec("PayService", "simpleAlipay", "PayService2", "{\"payInfo\":\"out_trade_no=\\\"t-9\\\"&total_fee=\\\"6.5\\\"\"}");
		JSONObject wallet = BridgeServicesTest.answerOf(BridgeServicesTest.awaitScript(webView, "\"PayService2\""));
		assertEquals("6001", wallet.getJSONObject("message").getJSONObject("data").getString("resultStatus"));
		assertEquals("[pay:-10]", results.toString());

		page.exec("PayService", "exitSdk", "PayService3", "{}");
		idle(0);
		assertEquals("[pay:-10, pay:-500]", results.toString());
	}

	@Test
	public void aWapOrderThePlayerPaidReachesTheGamesPayListener() throws Exception {
		initSdk();
		login();
		pay();
		assertNotNull(startedPage());

		PayApis.pay("cp-order-9");
		PayCtrl.createWapPayOrder(6.5f);

		assertEquals("[pay:0:" + PayApis.getOrder("cp-order-9").orderId + "/6.5/0/固定金额支付]", results.toString());
		assertEquals("r7", server.getRequests("pay.page.wap.create").get(0).getJSONObject("data").getString("roleId"));
	}
}
