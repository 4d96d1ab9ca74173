/*
 * Tests the message and tip jobs against the stub server with a logged-in session made in setUp.
 * Messages are seeded through MsgApis, and startBackgroundTasks or requestMessages polls them into
 * the message store. The tests then watch three effects: the tip views added to the activity's
 * WindowManager, the BubbleCounter badges with their update broadcasts, and the login prompts. The
 * helpers advance both the real clock and the main looper's clock in 20 ms steps, because the jobs
 * wait on both. tearDown stops the jobs and restores the timing globals that setUp and some tests
 * lower.
 */
package cn.uc.gamesdk.core.tips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.core.CoreDispatcher;
import cn.uc.gamesdk.core.callback.CpCallbackNotifier;
import cn.uc.gamesdk.core.config.UiRexConfig;
import cn.uc.gamesdk.core.ctrl.AccountLoginFlow;
import cn.uc.gamesdk.core.ctrl.BubbleCounter;
import cn.uc.gamesdk.core.ctrl.MessageCtrl;
import cn.uc.gamesdk.core.ctrl.TipsMsgDisplayCtrl;
import cn.uc.gamesdk.core.ctrl.TokenStore;
import cn.uc.gamesdk.core.msg.tips.MsgTipsCtrl;
import cn.uc.gamesdk.iface.Commands;
import cn.uc.gamesdk.lib.global.GameParamInfo;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.global.LoginVo;
import cn.uc.gamesdk.lib.net.HostConfigs;
import cn.uc.gamesdk.lib.util.ContextUtils;
import cn.uc.gamesdk.stub.H5Apis;
import cn.uc.gamesdk.stub.MsgApis;
import cn.uc.gamesdk.stub.SdkServerStub;

/**
 * Messages and tips: the poll of msg.tips.list into the message store, the tips over the
 * game, the menu badges and the login prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageTipsJobsTest {
	private SdkServerStub server;
	private SdkServerStub.Account account;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		server = SdkServerStub.start();
		CoreDispatcher.getInstance().setContext(RuntimeEnvironment.getApplication());
		HostConfigs.setDebugHost(server.getHost());
		GameParamInfo gameParam = new GameParamInfo();
		gameParam.setGameId(1001);
		GlobalVars.gameParam = gameParam;
		// the session a login leaves
		account = server.addAccount("player", "secret");
		GlobalVars.currentSid = server.newSession(account);
		GlobalVars.ucid = account.ucid;
		GlobalVars.loginSucceeded = true;
		// Zero delays and a 1-unit interval make the first poll and the first tip come at once;
		// tearDown writes back 5, 10 and 30.
		GlobalVars.getTipsInfoDelay = 0;
		GlobalVars.firstTipsDispalyDelay = 0;
		GlobalVars.tipsShowInterval = 1;
		ContextUtils.init(RuntimeEnvironment.getApplication());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		MessageCtrl.stop();
		TokenStore.stop();
		TipsMsgDisplayCtrl.release();
		// The jobs are stopped before idling so nothing they posted keeps running into the next
		// test.
		PromptManager.stopTipsShow();
		shadowOf(Looper.getMainLooper()).idle();
		GlobalVars.getTipsInfoDelay = 5;
		GlobalVars.firstTipsDispalyDelay = 10;
		GlobalVars.tipsShowInterval = 30;
		server.stop();
	}

	/**
	 * msgType 2 entries are expected as tips and msgType 3 as the gift badge; msgRate is how many
	 * times a tip may show (rate 1 left the store after one showing). endTime is a wall-clock
	 * millisecond value.
	 */
	private static JSONObject message(int msgId, int msgType, String content, int priority, int rate, long endTime)
			throws Exception {
		return new JSONObject().put("msgId", msgId).put("msgType", msgType).put("content", content)
				.put("priority", priority).put("msgRate", rate).put("displayTime", 1).put("startTime", 0)
				.put("endTime", endTime);
	}

	/** Lets 20 ms pass, on the clock of the loopers too, running what falls due on the main looper. */
	private static void pass20ms() throws InterruptedException {
		// The sleep moves System.currentTimeMillis for time checks, and idleFor moves the looper
		// clock that delayed posts wait on. Both are needed for the jobs to advance together.
		Thread.sleep(20);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** Runs the main looper until the condition holds (at most 10 s). */
	private static void await(Callable<Boolean> condition) throws Exception {
		// The deadline is in real time; the final call decides the result, so a condition met on
		// the last step still passes.
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.call() && System.currentTimeMillis() < deadline) {
			pass20ms();
		}
		assertTrue("condition not met in time", condition.call());
	}

	/** @return the text of the tip shown over the activity, or null */
	private String tipOnScreen() {
		// Tips are views added to the activity's WindowManager. The text of the first TextView
		// child of the first LinearLayout found is taken as the tip.
		ShadowWindowManagerImpl wm = Shadow.extract(activity.getWindowManager());
		for (View view : wm.getViews()) {
			if (view instanceof LinearLayout) {
				LinearLayout tip = (LinearLayout) view;
				for (int i = 0; i < tip.getChildCount(); i++) {
					if (tip.getChildAt(i) instanceof TextView) {
						return ((TextView) tip.getChildAt(i)).getText().toString();
					}
				}
			}
		}
		return null;
	}

	/** Watches the tips until none is on screen and the count has been seen. */
	private List<String> watchTips(int count) throws Exception {
		List<String> shown = new ArrayList<String>();
		long deadline = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < deadline) {
			pass20ms();
			String text = tipOnScreen();
			// Only a change of text is recorded, so a tip seen over many steps counts once. Two
			// equal texts in a row would also count once.
			if (text != null && (shown.isEmpty() || !text.equals(shown.get(shown.size() - 1)))) {
				shown.add(text);
			}
			// Stops once nothing is on screen and enough tips were seen. For watchTips(2): B
			// shows, A shows, A hides, then the loop breaks with size 2. Otherwise it stops after
			// 15 s.
			if (text == null && shown.size() >= count) {
				break;
			}
		}
		return shown;
	}

	private int storedTips() {
		// The count of tip-type entries still in the message store.
		return TipsMsgDisplayCtrl.readNotifications(MsgTipsCtrl.getTipsArray(MsgTipsCtrl.TYPE_TIPS)).size();
	}

	private int bubbleBroadcasts() {
		int n = 0;
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			// Counts only the broadcasts with the bubble-update action, which tell the menu to
			// redraw its badges.
			if ("uc.bubble.update.action".equals(intent.getAction())) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void polledMessagesShowAsTipsInTurnAndCountAsMenuBadges() throws Exception {
		long end = System.currentTimeMillis() + 60000;
		MsgApis.addMessage(account, message(1, 2, "tip A", 1, 1, end));
		MsgApis.addMessage(account, message(2, 2, "tip B", 2, 2, end));
		// The gift message (type 3) is counted under "codecenter", and no message is counted under
		// "bbs".
		MsgApis.addMessage(account, message(3, 3, "gift", 1, 2, end));

		// as a login leaves it
		CpCallbackNotifier.startBackgroundTasks();

		await(new Callable<Boolean>() {
			public Boolean call() {
				return BubbleCounter.getNotificationNumber("codecenter") == 1 && bubbleBroadcasts() > 0;
			}
		});
		// The poll asks for message types "2,3,4" in one request.
		assertEquals("2,3,4", server.getRequests("msg.tips.list").get(0).getJSONObject("data").getString("msgType"));
		assertEquals(0, BubbleCounter.getNotificationNumber("bbs"));

		// the higher priority first; each shown for its display time, then hidden
		List<String> shown = watchTips(2);
		// B has priority 2 and A priority 1, so the higher value shows first.
		assertEquals("[tip B, tip A]", shown.toString());
		// A was to be shown once: it left the store; B stays
		assertEquals(1, storedTips());

		// opening the gift page reads its messages: the badge clears and the menu is told
		final int broadcasts = bubbleBroadcasts();
		await(new Callable<Boolean>() {
			public Boolean call() {
				// Called on every step because reading the gift messages may finish after the
				// first call.
				BubbleCounter.updateMenuTips("codecenter");
				return BubbleCounter.getNotificationNumber("codecenter") == 0 && bubbleBroadcasts() > broadcasts;
			}
		});
	}

	@Test
	public void endedMessagesAreNeitherShownNorCounted() throws Exception {
		long now = System.currentTimeMillis();
		MsgApis.addMessage(account, message(1, 2, "ends soon", 9, 2, now + 1500));
		MsgApis.addMessage(account, message(2, 2, "stays", 1, 2, now + 60000));
		MsgApis.addMessage(account, message(3, 3, "gift ends soon", 1, 2, now + 1500));
		// The raised first-display delay lets the 1500 ms end times pass before any tip is due, as
		// the expected result shows. The ending message with priority 9 would otherwise show
		// first.
		GlobalVars.firstTipsDispalyDelay = 2;

		MessageCtrl.requestMessages();

		await(new Callable<Boolean>() {
			public Boolean call() {
				// While the short-lived gift is still live it is counted once; the badge reads 0
				// after it ends.
				return BubbleCounter.getNotificationNumber("codecenter") == 1;
			}
		});
		assertEquals("[stays]", watchTips(1).toString());
		assertEquals(0, BubbleCounter.getNotificationNumber("codecenter"));
		assertEquals(1, storedTips());
	}

	@Test
	public void loginsBetweenTwoTipsShowTheirPromptsAndAnswer() throws Exception {
		long end = System.currentTimeMillis() + 60000;
		MsgApis.addMessage(account, message(1, 2, "tip A", 2, 2, end));
		MsgApis.addMessage(account, message(2, 2, "tip B", 1, 2, end));
		// A 30-unit interval keeps tip B from coming up while the two logins run.
		GlobalVars.tipsShowInterval = 30;
		// the player logged in with "remember password", as the login widget leaves it
		LoginVo vo = new LoginVo();
		vo.setAccount("player");
		vo.setPassword("secret");
		vo.setRememberPwd(true);
		// A real login through the stub, so the remembered account exists for the later Login
		// commands.
		assertTrue(AccountLoginFlow.login(vo).isSuccess());
		CpCallbackNotifier.startBackgroundTasks();
		assertEquals("[tip A]", watchTips(1).toString());

		// the next tip is due in 30 s; the game, initialised with the bundled pages, logs in again
		// (the remembered account logs in by itself), then once more
		GlobalVars.resFlag = H5Apis.ASSET_RES_FLAG;
		assertTrue(UiRexConfig.initUIHtmlEntryConf());
		GlobalVars.initSucceeded = true;
		GlobalVars.firstTipsDispalyDelay = 10;
		// Synchronized because the command's callback may arrive off the test thread.
		final List<String> results = Collections.synchronizedList(new ArrayList<String>());
		for (int i = 0; i < 2; i++) {
			results.clear();
			CoreDispatcher.getInstance().invoke(Commands.Login, new Bundle(), null, new UCCallbackListener<String>() {
				@Override
				public void callback(int code, String msg) {
					results.add(code + " " + msg);
				}
			});
			await(new Callable<Boolean>() {
				public Boolean call() {
					return "正在登录 player".equals(tipOnScreen());
				}
			});
			await(new Callable<Boolean>() {
				public Boolean call() {
					return "player，欢迎回来！".equals(tipOnScreen());
				}
			});
			// The prompt is over only when isPrompting is false and both callbacks have arrived.
			await(new Callable<Boolean>() {
				public Boolean call() {
					return !GlobalVars.isPrompting && results.size() == 2;
				}
			});
			// Each round expects the success code with the current session first, then -600.
			assertEquals("[0 " + GlobalVars.currentSid + ", -600 登录退出]", results.toString());
		}
	}

	@Test
	public void aWelcomeWithNoPromptShownLeavesTheTipsRunning() throws Exception {
		GlobalVars.tipsShowInterval = 5;
		long end = System.currentTimeMillis() + 60000;
		MsgApis.addMessage(account, message(1, 2, "tip A", 2, 2, end));
		MsgApis.addMessage(account, message(2, 2, "tip B", 1, 2, end));
		CpCallbackNotifier.startBackgroundTasks();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return "tip A".equals(tipOnScreen());
			}
		});

		// A welcome with no loading prompt before it must not stop the running tips: B still
		// follows A.
		PromptManager.changeToWelcomePrompt("player，欢迎回来！");

		assertEquals("[tip A, tip B]", watchTips(2).toString());
	}

	@Test
	public void loginPromptShowsThenWelcomesAndGoes() throws Exception {
		// Starts the loading prompt directly, without a login; isPrompting becomes true while it
		// shows.
		PromptManager.startLoadingPrompt("正在登录 player");
		await(new Callable<Boolean>() {
			public Boolean call() {
				return "正在登录 player".equals(tipOnScreen());
			}
		});
		assertTrue(GlobalVars.isPrompting);

		PromptManager.changeToWelcomePrompt("player，欢迎回来！");
		await(new Callable<Boolean>() {
			public Boolean call() {
				return "player，欢迎回来！".equals(tipOnScreen());
			}
		});
		await(new Callable<Boolean>() {
			public Boolean call() {
				return tipOnScreen() == null;
			}
		});
		// After the welcome goes away, the prompting flag is cleared and no tip view remains.
		assertFalse(GlobalVars.isPrompting);
		assertNull(tipOnScreen());
	}
}
