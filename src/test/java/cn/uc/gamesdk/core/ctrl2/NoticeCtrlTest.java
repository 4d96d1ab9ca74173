/*
 * Tests the game-notice flow against a local stub of the SDK server. Notices are seeded through
 * H5Apis, fetched with getNotice, shown with showNoticeDialog over a Robolectric activity, then
 * fetched again to check that the kept list is reused. setUp points the debug host at the stub and
 * gives GlobalVars a fresh session before NoticeCtrl.reset runs. tearDown stops the stub after
 * each test.
 */
package cn.uc.gamesdk.core.ctrl2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import cn.uc.gamesdk.core.CoreDispatcher;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.global.UniversalCallback;
import cn.uc.gamesdk.lib.net.HostConfigs;
import cn.uc.gamesdk.stub.H5Apis;
import cn.uc.gamesdk.stub.SdkServerStub;

/**
 * The game's notices are fetched (msg.notice.list through callSdkServer), kept for five
 * minutes, and the one with the lowest priority value is offered first and shown in the notice dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeCtrlTest {
	private SdkServerStub server;

	@Before
	public void setUp() throws Exception {
		server = SdkServerStub.start();
		CoreDispatcher.getInstance().setContext(RuntimeEnvironment.getApplication());
		HostConfigs.setDebugHost(server.getHost());
		GlobalVars.currentSid = server.newSession(server.addAccount("player", "secret"));
		NoticeCtrl.reset();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Builds one notice as the server would list it. The test's assertions show that the returned
	 * "title" comes from content and the returned "content" comes from contentDetail, which here
	 * is content plus " detail".
	 */
	private static JSONObject notice(int priority, String content, boolean isAuto) throws Exception {
		return new JSONObject().put("priority", priority).put("content", content)
				.put("contentDetail", content + " detail").put("isAuto", isAuto);
	}

	/**
	 * Turns the callback API into a blocking call. The callback may run on another thread, so the
	 * notice passes out through a one-element array and a latch. The test fails if no answer
	 * arrives within 5 s. The callback's code is ignored, and a null notice is returned as is.
	 */
	private static JSONObject getNotice() throws InterruptedException {
		final JSONObject[] result = new JSONObject[1];
		final CountDownLatch done = new CountDownLatch(1);
		NoticeCtrl.getNotice(RuntimeEnvironment.getApplication(), new UniversalCallback<JSONObject>() {
			@Override
			public void callback(Integer code, JSONObject notice) {
				result[0] = notice;
				done.countDown();
			}
		});
		assertTrue(done.await(5, TimeUnit.SECONDS));
		return result[0];
	}

	@Test
	public void noticesAreFetchedOrderedByPriorityShownAndCachedForFiveMinutes() throws Exception {
		H5Apis.addNotice(notice(1, "维护公告", true));
		H5Apis.addNotice(notice(5, "活动公告", false));
		H5Apis.addNotice(notice(3, "更新公告", false));
		// Priority 0 is the lowest value seeded, but this entry has msgType 2 while the request
		// asks for msgType 1 (checked below). The expected first notice is therefore the
		// priority-1 one.
		H5Apis.addNotice(notice(0, "其他消息", false).put("msgType", 2));

		JSONObject first = getNotice();
		assertNotNull(first);
		assertEquals("维护公告", first.getString("title"));
		assertEquals("维护公告 detail", first.getString("content"));
		// showDialog is true on the first offer; the second fetch below expects false for the same
		// notice.
		assertTrue(first.getBoolean("showDialog"));
		JSONObject sent = server.getRequests("msg.notice.list").get(0).getJSONObject("data");
		assertEquals(1, sent.getInt("msgType"));
		assertEquals(GlobalVars.currentSid, sent.getString("sid"));
		// the notice dialog over the game's activity
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		NoticeCtrl.showNoticeDialog(game, first.getString("title"), first.getString("content"), 0);
		// Runs the work queued on the main looper so the dialog is actually shown before it is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("维护公告", shadowOf(dialog).getTitle().toString());
		assertEquals("维护公告 detail", shadowOf(dialog).getMessage().toString());

		// within five minutes: the kept notices, no new request, and the dialog only once
		H5Apis.addNotice(notice(-1, "新公告", true));
		JSONObject again = getNotice();
		assertEquals("维护公告", again.getString("title"));
		assertFalse(again.getBoolean("showDialog"));
		assertEquals(1, server.getRequests("msg.notice.list").size());
	}
}
