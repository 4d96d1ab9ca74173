/*
 * Runs the SDK's init command end to end under Robolectric against a local SdkServerStub, and
 * checks what the game's listener hears and what the overlay, the prefs and the server saw. setUp
 * re-wires the singleton CoreDispatcher, clears the static init flag and fakes free memory before
 * each test. tearDown closes the overlay and the float menus and stops the server. Each test sends
 * init through init(), then starts or hands in an activity. It then spins the main looper with
 * awaitResults until the results list reaches the expected size. Because results holds "code:msg"
 * strings, a whole outcome sequence can be compared in one assertEquals.
 */
package cn.uc.gamesdk.core.ctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.core.CoreDispatcher;
import cn.uc.gamesdk.core.base.FloatMenuRegistry;
import cn.uc.gamesdk.core.config.UiRexConfig;
import cn.uc.gamesdk.core.view.loading.InitLoadingView;
import cn.uc.gamesdk.iface.Commands;
import cn.uc.gamesdk.lib.app.AppContext;
import cn.uc.gamesdk.lib.app.SwitchStore;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.global.LoginVo;
import cn.uc.gamesdk.lib.prefs.SdkPrefs;
import cn.uc.gamesdk.shell.ShellCallbackListener;
import cn.uc.gamesdk.stub.H5Apis;
import cn.uc.gamesdk.stub.InitApis;
import cn.uc.gamesdk.stub.SdkServerStub;

/**
 * The game sends the init command and starts its activity; the loading overlay covers it while
 * the channel, the H5 resources and the game version are checked, then the game hears the result.
 */
@RunWith(RobolectricTestRunner.class)
public class InitJobsTest {
	private SdkServerStub server;
	private Application app;
	/**
	 * Every listener in this class appends here, so its size is the number of callbacks heard and
	 * awaitResults polls it; JUnit makes a new instance per test, so each test starts with it
	 * empty.
	 */
	private final List<String> results = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		server = SdkServerStub.start();
		app = RuntimeEnvironment.getApplication();
		// The dispatcher is a process-wide singleton, so its context and shell listener are set
		// again for every test.
		CoreDispatcher.getInstance().setContext(app);
		CoreDispatcher.getInstance().setSdkCallbackListener(new ShellCallbackListener());
		// Static, so it is cleared here or an earlier test's successful init would carry over into
		// the next one.
		GlobalVars.initSucceeded = false;
		// the device: enough free memory (Robolectric reports none)
		setFreeMemoryMb(512);
		// as a first start would fill it: the assets project
		UiRexConfig.hasRexProj(H5Apis.ASSET_RES_FLAG);
	}

	private void setFreeMemoryMb(long mb) {
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// Megabytes to bytes: 512 gives 536,870,912, and 1 gives 1,048,576.
		memory.availMem = mb * 1024 * 1024;
		// The shadow of the application's ActivityManager hands this MemoryInfo to whoever asks
		// for memory info, which is how tooLittleMemoryOrSdSpaceFails makes the memory check fail.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
	}

	@After
	public void tearDown() {
		// The first test's config sync turns this switch on; it is turned off here so later tests
		// do not start with it on.
		SwitchStore.set("disableExitDialog", false);
		FloatMenuRegistry.destroyAll();
		// Dismissing with no delay and then idling lets the posted removal run before the server
		// goes away and the next test begins.
		InitLoadingView.getInstance().dismiss(0, null);
		idle();
		server.stop();
	}

	private static void idle() {
		// Runs only the tasks already due; unlike idleFor it does not move the looper's clock
		// forward, so delayed posts stay queued.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper (and its clock) until the game has heard n results. */
	private void awaitResults(int n) throws InterruptedException {
		// The deadline is on the wall clock because the server and the SDK's background threads
		// run in real time. Each turn advances the looper's virtual clock by 50 ms so delayed
		// posts fire, then sleeps 10 ms so the other threads can progress. On timeout the message
		// lists the results heard so far.
		long deadline = System.currentTimeMillis() + 10000;
		while (results.size() < n) {
			assertTrue("timed out, results: " + results, System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
	}

	private void init(String host) {
		init(host, null);
	}

	/** The init command, handing in the game's activity when there is one. */
	private void init(String host, Activity activity) {
		Bundle debugConfig = new Bundle();
		debugConfig.putBoolean("rexInitEnable", true);
		debugConfig.putString("initRexConfigOption", "");
		debugConfig.putString("debugHost", host);
		Bundle gameParam = new Bundle();
		gameParam.putInt("cpId", 1);
		gameParam.putInt("gameId", 1001);
		gameParam.putInt("serverId", 1);
		gameParam.putBundle("debugConfig", debugConfig);
		Bundle params = new Bundle();
		params.putInt("logLevel", 0);
		params.putInt("orientation", 0);
		params.putBundle("gameParam", gameParam);
		// With a null activity the overlay waits for the game's activity started afterwards, as
		// the first test shows; each callback is recorded as "code:msg".
		CoreDispatcher.getInstance().invoke(Commands.InitSdk, params, activity, new UCCallbackListener<String>() {
			@Override
			public void callback(int code, String msg) {
				results.add(code + ":" + msg);
			}
		});
	}

	/** The game's activity, started after the init command as the game starts it. */
	private static Activity startGame() {
		// setup() takes the activity through create, start and resume; the idle after it runs the
		// work the SDK posted on resume, such as attaching the overlay.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		idle();
		return activity;
	}

	private static ViewGroup content(Activity activity) {
		return (ViewGroup) activity.findViewById(android.R.id.content);
	}

	private static String overlayText(Activity activity) {
		// Relies on the overlay's layout: the content's first child is the overlay, its first
		// child a box, and the box's second child the message text.
		ViewGroup box = (ViewGroup) ((ViewGroup) content(activity).getChildAt(0)).getChildAt(0);
		return ((TextView) box.getChildAt(1)).getText().toString();
	}

	@Test
	public void initShowsTheOverlayChecksTheChannelFindsTheResourcesAndSucceeds() throws Exception {
		// The config the server hands out later; the switch is read at the end to prove the system
		// config was synced and applied.
		InitApis.setConfig(new JSONObject().put("switches", new JSONObject().put("disableExitDialog", true)));
		init(server.getHost());
		Activity activity = startGame();
		assertTrue(InitLoadingView.getInstance().isInitialized());
		// The overlay is the content's only child while init runs.
		assertEquals(1, content(activity).getChildCount());

		awaitResults(1);

		// Exactly one callback: code 0 with the success message.
		assertEquals("[0:初始化成功]", results.toString());
		// the package's channel went to the server, which assigned the flag of the assets project
		JSONObject game = server.getRequests("system.channel.check").get(0).getJSONObject("game");
		// "10000" is the channel the request carried; the same value ends up in SdkPrefs.
		assertEquals("10000", game.getString("channelId"));
		assertEquals("10000", SdkPrefs.getChannelId());
		assertEquals(H5Apis.ASSET_RES_FLAG, SdkPrefs.getResFlag());
		assertTrue(UiRexConfig.getEntryUrl("user_center").startsWith("file:///android_asset/ucgamesdk/ui/sdkui/"));
		// The overlay is removed once init has succeeded.
		assertEquals(0, content(activity).getChildCount());
		// after success the system config is synced and applied
		long deadline = System.currentTimeMillis() + 5000;
		// The sync runs after success on another thread, so this loop only sleeps, polling for up
		// to 5 s without running the looper.
		while (!SwitchStore.isOn("disableExitDialog") && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
		assertTrue(SwitchStore.isOn("disableExitDialog"));
	}

	@Test
	public void initSentFromAResumedActivityCoversItAndSucceeds() throws Exception {
		Activity activity = startGame();
		init(server.getHost(), activity);
		idle();
		// With the activity already resumed, the overlay is attached to it straight away.
		assertEquals(1, content(activity).getChildCount());
		awaitResults(1);
		assertEquals("[0:初始化成功]", results.toString());
	}

	@Test
	public void initFromAResumedActivityKeepsTheHeartbeatGoingWhileTheGameIsInFront() throws Exception {
		// With this interval the test expects at least two keepalive requests within 2.5 s.
		InitApis.setConfig(new JSONObject().put("heartbeatInterval", 1)
				.put("switches", new JSONObject().put("disableExitDialog", true)));
		server.addAccount("player", "secret");
		// The controller is kept so the test can pause the activity later.
		ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
		idle();
		init(server.getHost(), game.get());
		awaitResults(1);
		long deadline = System.currentTimeMillis() + 5000;
		while (!SwitchStore.isOn("disableExitDialog") && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
		assertTrue(AppContext.isForeground());
		// a returning player: the remembered account logs in with no SDK screen
		LoginVo vo = new LoginVo();
		vo.setAccount("player");
		vo.setPassword("secret");
		vo.setRememberPwd(true);
		// A direct login with the password remembered stores the account that the Login command
		// then uses.
		assertTrue(AccountLoginFlow.login(vo).isSuccess());
		// Cleared so the Login command starts from a logged-out state.
		GlobalVars.loginSucceeded = false;
		try {
			CoreDispatcher.getInstance().invoke(Commands.Login, new Bundle(), game.get(), new UCCallbackListener<String>() {
				@Override
				public void callback(int code, String msg) {
					results.add(code + ":" + msg);
				}
			});
			awaitResults(2);
			// The second result is the Login answer, whose message is the session id.
			assertEquals("0:" + GlobalVars.currentSid, results.get(1));
			Thread.sleep(2500);
			assertTrue(server.getRequests("ucid.user.keepalive").size() >= 2);

			game.pause();
			// Pausing the game's activity puts the SDK in the background.
			assertFalse(AppContext.isForeground());
			// The 200 ms lets a keepalive already in flight land before the count is taken; the
			// count must then stay the same for 1.5 s.
			Thread.sleep(200);
			int beats = server.getRequests("ucid.user.keepalive").size();
			Thread.sleep(1500);
			assertEquals(beats, server.getRequests("ucid.user.keepalive").size());
		} finally {
			// TokenStore is static and its interval was changed by the config, so it is stopped
			// and reset even when an assertion fails.
			TokenStore.stop();
			TokenStore.setInterval(TokenStore.DEFAULT_INTERVAL);
		}
	}

	@Test
	public void secondInitWhileOneRunsReportsOnce() throws Exception {
		init(server.getHost());
		startGame();
		// A second init sent while the first still runs.
		init(server.getHost());
		awaitResults(1);
		// After the first result, another 1 s of virtual time and 200 ms of real time give a
		// duplicate report the chance to arrive before the count is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		Thread.sleep(200);
		idle();

		assertEquals("[0:初始化成功]", results.toString());
		// Only one channel check reached the server.
		assertEquals(1, server.getRequests("system.channel.check").size());
	}

	@Test
	public void tooLittleMemoryOrSdSpaceFails() throws Exception {
		// 1 MB free makes init fail before any request is sent.
		setFreeMemoryMb(1);
		init(server.getHost());
		startGame();
		awaitResults(1);
		assertEquals("-100:手机内存不足，初始化失败", results.get(0));

		setFreeMemoryMb(512);
		File sd = Environment.getExternalStorageDirectory();
		sd.mkdirs();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 100 blocks with 0 free and 0 available leaves no free space on the mounted card, while
		// memory is back at 512 MB.
		ShadowStatFs.registerStats(sd, 100, 0, 0);
		// the overlay of the failed init closes first; a new init then attaches again
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		init(server.getHost());
		awaitResults(2);
		assertEquals("-100:SD卡内存不足，初始化失败", results.get(1));
		// Both failures come before the channel check, so the server saw none.
		assertTrue(server.getRequests("system.channel.check").isEmpty());
	}

	@Test
	public void unreachableServerFailsAfterTheAlert() throws Exception {
		// a first start: the channel can't be fetched
		init("http://127.0.0.1:1");
		startGame();
		awaitResults(1);
		assertEquals("-100:初始化失败", results.get(0));
		assertEquals("当前网络不稳定，请检查您的网络设置！", ShadowToast.getTextOfLatestToast());

		// a stored flag whose resources must be downloaded: the download fails, the player is told
		SdkPrefs.setResFlag("sdkui_9");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		init("http://127.0.0.1:1");
		// This second init has no new activity; the one started above is still there.
		awaitResults(2);
		assertEquals("-100:初始化失败", results.get(1));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("服务器无响应，请稍后重试！", shadowOf(alert).getMessage().toString());
	}

	@Test
	public void downloadedResourcesEndInitByExitingTheGame() throws Exception {
		// The server assigns the flag sdkui_2 and serves its package for download.
		H5Apis.setResFlag("sdkui_2");
		H5Apis.putPackage(server, "sdkui_2", "sdkui2", "20240202000000",
				H5Apis.buildPackage("sdkui2", "20240202000000", "sdkui_2"));
		init(server.getHost());
		Activity activity = startGame();
		long deadline = System.currentTimeMillis() + 10000;
		// Polls the overlay text, running only the tasks already due, for up to 10 s of real time
		// until the exit message shows.
		while (!"资源更新完成，即将退出，请重新进入游戏".equals(overlayText(activity))) {
			assertTrue("no exit message: " + overlayText(activity), System.currentTimeMillis() < deadline);
			Thread.sleep(20);
			idle();
		}
		// 3.5 s of virtual time lets the delayed exit run: the activity finishes and the process
		// is killed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));

		assertTrue(activity.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		// The game hears no result at all on this path.
		assertTrue(results.isEmpty());
		// The downloaded package is unpacked under the app's files directory.
		assertTrue(new File(app.getFilesDir(), "ucgamesdk/ui/sdkui2").isDirectory());
	}

	@Test
	public void gameCommandsBeforeInitAnswerMinus10() {
		// No init has run, so GlobalVars.initSucceeded is still false; each command is sent
		// straight to its own dispatcher with an empty bundle and no activity.
		Commands[] commands = { Commands.Login, Commands.Logout, Commands.LoginGuest, Commands.BindGuest,
				Commands.EnterUI, Commands.EnterUserCenter, Commands.SubmitExtendData, Commands.NotifyZone };
		for (final Commands command : commands) {
			CoreDispatcher.getInstance().getDispatcher(command).invoke(command, new Bundle(), null,
					new UCCallbackListener<String>() {
						@Override
						public void callback(int code, String msg) {
							results.add(command + ":" + code);
						}
					});
		}
		// Every command answers -10 at once and in call order; the list is filled synchronously,
		// with no waiting.
		assertEquals("[Login:-10, Logout:-10, LoginGuest:-10, BindGuest:-10, EnterUI:-10, EnterUserCenter:-10, "
				+ "SubmitExtendData:-10, NotifyZone:-10]", results.toString());
	}
}
