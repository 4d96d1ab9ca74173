/*
 * Runs two background jobs of a session against a local SdkServerStub. VipCtrl's queries answer
 * through listeners registered in CallbackRegistry, and UploadLogCtrl uploads log files from the
 * error log folder. setUp registers an account and opens a server session for it in
 * GlobalVars.currentSid. The jobs answer off the test thread, so waitFor polls a list's size for
 * up to 5 s and returns quietly on timeout, leaving failures to the assertions that follow.
 */
package cn.uc.gamesdk.core.ctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.core.CoreDispatcher;
import cn.uc.gamesdk.core.global.CallbackRegistry;
import cn.uc.gamesdk.lib.global.GameParamInfo;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.log.LogBizType;
import cn.uc.gamesdk.lib.log.LogFileManager;
import cn.uc.gamesdk.lib.log.LogSource;
import cn.uc.gamesdk.lib.net.HostConfigs;
import cn.uc.gamesdk.stub.SdkServerStub;
import cn.uc.gamesdk.stub.SystemApis;

/**
 * The background jobs of a session: VIP, log upload.
 */
@RunWith(RobolectricTestRunner.class)
public class FoundationJobsTest {
	private SdkServerStub server;
	private SdkServerStub.Account account;

	@Before
	public void setUp() throws Exception {
		server = SdkServerStub.start();
		CoreDispatcher.getInstance().setContext(RuntimeEnvironment.getApplication());
		HostConfigs.setDebugHost(server.getHost());
		GameParamInfo gameParam = new GameParamInfo();
		gameParam.setGameId(1001);
		GlobalVars.gameParam = gameParam;
		account = server.addAccount("player", "secret");
		GlobalVars.currentSid = server.newSession(account);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Returns without failing when the deadline passes; a missing entry then shows up as a failed
	 * get or comparison.
	 */
	private static void waitFor(List<?> list, int size) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 5000;
		while (list.size() < size && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
	}

	@Test
	public void vipQueriesReachTheGameWithTheServersAnswer() throws Exception {
		final List<Object> results = new ArrayList<Object>();
		CallbackRegistry.setVipListener(new UCCallbackListener<Boolean>() {
			@Override
			public void callback(int code, Boolean isVip) {
				results.add(code + ":" + isVip);
			}
		});
		CallbackRegistry.setVipInfoListener(new UCCallbackListener<JSONObject>() {
			@Override
			public void callback(int code, JSONObject info) {
				results.add(code + ":" + (info == null ? null : info.optInt("ucid")));
			}
		});
		// The server reports this account as VIP, so the first query answers "0:true".
		account.vip = true;
		VipCtrl.queryIsVip(GlobalVars.context);
		waitFor(results, 1);
		// Each query waits for its own entry before the next one starts, so the list order matches
		// the call order for the assertions below.
		VipCtrl.queryVipInfo(GlobalVars.context);
		waitFor(results, 2);
		// a session the server no longer knows: not logged in
		GlobalVars.currentSid = "expired";
		VipCtrl.queryIsVip(GlobalVars.context);
		waitFor(results, 3);
		// without the game's parameters: not initialised
		GlobalVars.gameParam = null;
		VipCtrl.queryVipInfo(GlobalVars.context);
		waitFor(results, 4);
		// the server can't be reached: network error
		server.stop();
		VipCtrl.queryIsVip(GlobalVars.context);
		waitFor(results, 5);

		assertEquals("0:true", results.get(0));
		assertEquals("0:" + account.ucid, results.get(1));
		assertEquals("-11:null", results.get(2));
		assertEquals("-10:null", results.get(3));
		assertEquals("-12:null", results.get(4));
	}

	@Test
	public void finishedLogFilesAreUploadedAndOversizedOnesReported() throws Exception {
		File dir = new File(LogFileManager.getLogDir(LogBizType.ERROR, LogSource.PRIMARY));
		dir.mkdirs();
		File done = new File(dir, "error_2020010100.log");
		FileOutputStream out = new FileOutputStream(done);
		// Backtick-separated fields make a complete record; "broken line" lacks them and must not
		// be uploaded.
		out.write("1`Tag`method`io`disk full`2`core_3.4.17\nbroken line\n".getBytes("UTF-8"));
		out.close();
		File huge = new File(dir, "error_2020010101.log");
		out = new FileOutputStream(huge);
		// 600 × 1024 = 614400 zero bytes, the size the upload must report instead of the content.
		out.write(new byte[600 * 1024]);
		out.close();
		SystemApis.logs.clear();

		// Upload flags are set before the thread starts, so the thread runs with them.
		UploadLogCtrl.setUploadFlags(1);
		UploadLogCtrl.startUploadThread();
		// Two uploads are expected: the good record and the size report. The loop then waits until
		// both files are deleted.
		waitFor(SystemApis.logs, 2);
		long deadline = System.currentTimeMillis() + 5000;
		while ((done.exists() || huge.exists()) && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}

		String all = SystemApis.logs.toString();
		assertTrue(all, all.contains("1`Tag`method`io`disk full`2`core_3.4.17"));
		assertFalse(all, all.contains("broken line"));
		assertTrue(all, all.contains("614400"));
		assertFalse(done.exists());
		assertFalse(huge.exists());
	}
}
