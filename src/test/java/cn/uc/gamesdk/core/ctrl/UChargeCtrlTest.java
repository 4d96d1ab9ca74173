/*
 * Tests UChargeCtrl.enterUPointChargePage against a local SdkServerStub. setUp gives an account a
 * live session and starts a plain game activity to hand to the control. Each test calls it with
 * server id 7 and waits for the waiting dialog to close, then reads either the activity the shell
 * was asked to start or the latest toast.
 */
package cn.uc.gamesdk.core.ctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.uc.gamesdk.core.CoreDispatcher;
import cn.uc.gamesdk.lib.global.GameParamInfo;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.net.HostConfigs;
import cn.uc.gamesdk.shell.ShellCallbackListener;
import cn.uc.gamesdk.stub.SdkServerStub;

/**
 * The recharge page: paycenter.upoint.autoLogin gives the page's address, which the SDK
 * opens; a failure shows a toast.
 */
@RunWith(RobolectricTestRunner.class)
public class UChargeCtrlTest {
	private SdkServerStub server;
	private SdkServerStub.Account account;
	private Activity game;

	@Before
	public void setUp() throws Exception {
		server = SdkServerStub.start();
		CoreDispatcher.getInstance().setContext(RuntimeEnvironment.getApplication());
		CoreDispatcher.getInstance().setSdkCallbackListener(new ShellCallbackListener());
		HostConfigs.setDebugHost(server.getHost());
		GameParamInfo gameParam = new GameParamInfo();
		gameParam.setGameId(1001);
		GlobalVars.gameParam = gameParam;
		account = server.addAccount("player", "secret");
		GlobalVars.currentSid = server.newSession(account);
		// The activity handed to the control in both tests.
		game = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Runs the main looper until the waiting dialog is gone (at most 5 s). */
	private static void awaitDismissed(Dialog dialog) throws InterruptedException {
		// Runs the looper for up to 5 s of real time; the final assert fails if the dialog is
		// still showing by then.
		long deadline = System.currentTimeMillis() + 5000;
		while (dialog.isShowing() && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(dialog.isShowing());
	}

	@Test
	public void rechargePageOpensWithTheServersAddress() throws Exception {
		UChargeCtrl.enterUPointChargePage(game, 7);
		// The waiting dialog is already up when the call returns.
		Dialog waiting = ShadowDialog.getLatestDialog();
		assertTrue(waiting.isShowing());
		awaitDismissed(waiting);

		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Bundle page = intent.getBundleExtra("data");
		assertEquals("uCharge", page.getString("uiBusiness"));
		// The ucid of the session's account, the game id from GlobalVars and the server id
		// argument, e.g. ".../upoint/h5Recharge?ucid=<ucid>&gameId=1001&serverId=7".
		assertEquals(server.getHost() + "/upoint/h5Recharge?ucid=" + account.ucid + "&gameId=1001&serverId=7",
				page.getString("url"));
		// A success shows no toast at all.
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failureShowsAToastAndOpensNothing() throws Exception {
		// A session id the server does not know, so the request fails.
		GlobalVars.currentSid = "expired";

		UChargeCtrl.enterUPointChargePage(game, 7);
		awaitDismissed(ShadowDialog.getLatestDialog());

		assertEquals("网络繁忙，请稍后重试", ShadowToast.getTextOfLatestToast());
		// After the failure no page is started.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
