/*
 * Robolectric tests run the SDK's init against a local server stub, find the update dialog in the
 * SDK activity that the shell starts, and click its texts. They also act as the system download
 * service by hand: they find each DownloadManager request, report a running download through a
 * change notice on the downloads URI and any other state through the completion broadcast, and
 * copy the served file into the request's destination. setUp prepares the device and the version
 * the stub announces. tearDown idles the main looper before stopping the server, then clears
 * InitController's in-progress flag so the next init can start. Ad tests first sync the ad config
 * and wait for its game-centre link, and cache tests switch to Wi-Fi before init.
 */
package cn.uc.gamesdk.core.view.updategame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.channels.FileLock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.core.CoreDispatcher;
import cn.uc.gamesdk.core.base.FloatMenuRegistry;
import cn.uc.gamesdk.core.config.UiRexConfig;
import cn.uc.gamesdk.core.ctrl.AdvertiseCtrl;
import cn.uc.gamesdk.core.ctrl.InitController;
import cn.uc.gamesdk.core.ctrl.SystemConfigCtrl;
import cn.uc.gamesdk.core.ctrl2.WebViewCtrl;
import cn.uc.gamesdk.core.view.loading.InitLoadingView;
import cn.uc.gamesdk.iface.Commands;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.net.HostConfigs;
import cn.uc.gamesdk.lib.net.HttpResponse;
import cn.uc.gamesdk.lib.util.StreamUtils;
import cn.uc.gamesdk.lib.util.codec.Md5Utils;
import cn.uc.gamesdk.shell.SdkActivity;
import cn.uc.gamesdk.shell.ShellCallbackListener;
import cn.uc.gamesdk.stub.H5Apis;
import cn.uc.gamesdk.stub.InitApis;
import cn.uc.gamesdk.stub.SdkServerStub;
import cn.uc.gamesdk.stub.UpdateApis;

/**
 * The game update (check, dialog states, DownloadManager download), the adverts (the panel from
 * the &lt;adv&gt; XML of the synced ad config) and the game-centre APK cache.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateGameJobsTest {
	/**
	 * Served as the update file; its length is the total size that every report gives, so half of
	 * it reads as 50%.
	 */
	private static final byte[] GAME_APK = "the game, version 2.".getBytes();
	private static final byte[] GAME_CENTRE_APK = "the game centre".getBytes();

	private SdkServerStub server;
	private Application app;
	/**
	 * Each init callback is stored as "code:msg"; an empty list means init has not ended yet, and
	 * several waits rely on that.
	 */
	private final List<String> results = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		server = SdkServerStub.start();
		app = RuntimeEnvironment.getApplication();
		CoreDispatcher.getInstance().setContext(app);
		CoreDispatcher.getInstance().setSdkCallbackListener(new ShellCallbackListener());
		HostConfigs.setDebugHost(server.getHost());
		GlobalVars.initSucceeded = false;
		UiRexConfig.hasRexProj(H5Apis.ASSET_RES_FLAG);
		// the device: free memory (Robolectric reports none), SD card mounted, the system's
		// downloads provider answers
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.availMem = 512L * 1024 * 1024;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Environment.getExternalStorageDirectory().mkdirs();
		// Total, free and available block counts are all 100000, so the external storage reports
		// free space.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		// close does nothing, so the code under test can close the cursor after each query.
		shadowOf(app.getContentResolver()).setCursor(AppDownloader.DOWNLOADS_URI, new BaseCursor() {
			@Override
			public void close() {
			}
		});
		server.putFile("game-2.apk", GAME_APK);
		server.putFile("gamecentre.apk", GAME_CENTRE_APK);
		// The stub announces a newer version served from game-2.apk, with two lines of notes that
		// the dialog shows as separate texts; tests needing no update or a forced one call this
		// again before init.
		UpdateApis.setLatestVersion(2, 0, server.getFileUrl("game-2.apk"), "修复了若干问题\n新增关卡");
	}

	@After
	public void tearDown() throws Exception {
		FloatMenuRegistry.destroyAll();
		// Dismissing and finishing post work to the main looper; idle runs it while the server is
		// still up.
		InitLoadingView.getInstance().dismiss(0, null);
		WebViewCtrl.getInstance().finish();
		idle();
		server.stop();
		// an init left waiting on the dialog (or on a killed game) would block the next test's init
		Field inProgress = InitController.class.getDeclaredField("initInProgress");
		inProgress.setAccessible(true);
		// The field is static, so no instance is passed.
		inProgress.setBoolean(null, false);
	}

	private static void idle() {
		// Runs every task due now on the main looper without moving its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls for up to 5 s of real time; each round sleeps 10 ms so background threads progress,
	 * then advances the main looper 50 ms so delayed posts run. A timeout fails with the init
	 * results collected so far.
	 */
	private void waitUntil(String what, Condition condition) throws Exception {
		long deadline = System.currentTimeMillis() + 5000;
		while (!condition.holds()) {
			assertTrue("timed out waiting for " + what + ", results " + results, System.currentTimeMillis() < deadline);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	private interface Condition {
		boolean holds() throws Exception;
	}

	/** The game sends the init command and starts its activity */
	private void init() {
		Bundle debugConfig = new Bundle();
		debugConfig.putBoolean("rexInitEnable", true);
		debugConfig.putString("initRexConfigOption", "");
		debugConfig.putString("debugHost", server.getHost());
		Bundle gameParam = new Bundle();
		gameParam.putInt("gameId", 1001);
		gameParam.putBundle("debugConfig", debugConfig);
		Bundle params = new Bundle();
		params.putBundle("gameParam", gameParam);
		CoreDispatcher.getInstance().invoke(Commands.InitSdk, params, null, new UCCallbackListener<String>() {
			@Override
			public void callback(int code, String msg) {
				results.add(code + ":" + msg);
			}
		});
		Robolectric.buildActivity(Activity.class).setup();
		idle();
	}

	/** Init finds a newer version: the update dialog asks the shell for the SDK activity */
	private void initAndShowUpdate() throws Exception {
		init();
		// An array lets the anonymous condition store the intent it finds while it checks for one.
		final Intent[] intent = new Intent[1];
		waitUntil("the update dialog", new Condition() {
			@Override
			public boolean holds() {
				return (intent[0] = shadowOf(app).getNextStartedActivity()) != null;
			}
		});
		assertEquals(SdkActivity.class.getName(), intent[0].getComponent().getClassName());
		// Starts the SDK activity from the shell's own intent, which is where the update dialog
		// appears.
		Robolectric.buildActivity(SdkActivity.class, intent[0]).setup();
		idle();
	}

	private static Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull("no dialog", dialog);
		return dialog;
	}

	/**
	 * Depth-first in layout order, and only views that are shown, so texts from hidden states of
	 * the dialog are left out.
	 */
	private static List<TextView> texts(View view, List<TextView> found) {
		if (view instanceof TextView && view.isShown()) {
			found.add((TextView) view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), found);
			}
		}
		return found;
	}

	/** @return the text shown in the dialog, "|" between views */
	private static String shown() {
		StringBuilder sb = new StringBuilder();
		for (TextView view : texts(dialog().getWindow().getDecorView(), new ArrayList<TextView>())) {
			sb.append(view.getText()).append('|');
		}
		return sb.toString();
	}

	/** Clicks the view showing the text, or the row that holds it */
	private static void click(String text) {
		for (TextView view : texts(dialog().getWindow().getDecorView(), new ArrayList<TextView>())) {
			if (text.contentEquals(view.getText())) {
				View target = view;
				while (!target.hasOnClickListeners() && target.getParent() instanceof View) {
					target = (View) target.getParent();
				}
				target.performClick();
				idle();
				return;
			}
		}
		throw new AssertionError("no \"" + text + "\" in " + shown());
	}

	private DownloadManager downloadManager() {
		return (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
	}

	/** Waits for a new download request: the update URL into the SDK's download folder */
	private long awaitDownload(final long after) throws Exception {
		final ShadowDownloadManager dm = shadowOf(downloadManager());
		final long[] id = { -1 };
		waitUntil("the download request", new Condition() {
			@Override
			public boolean holds() {
				for (long i = after + 1; i < after + 100; i++) {
					if (dm.getRequest(i) != null) {
						id[0] = i;
						return true;
					}
				}
				return false;
			}
		});
		DownloadManager.Request request = dm.getRequest(id[0]);
		assertEquals(server.getFileUrl("game-2.apk"), shadowOf(request).getUri().toString());
		assertTrue(shadowOf(request).getDestination().getPath().contains(AppDownloader.DOWNLOAD_DIR));
		return id[0];
	}

	/** The system's download service reports the download's state as Android does */
	private void report(long id, int status, long bytes) {
		ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloadManager()).getRequest(id));
		request.setStatus(status);
		request.setTotalSize(GAME_APK.length);
		request.setBytesSoFar(bytes);
		if (status == DownloadManager.STATUS_RUNNING) {
			app.getContentResolver().notifyChange(AppDownloader.DOWNLOADS_URI, null);
		} else {
			app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
					.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		}
		idle();
	}

	/** The download service fetches the file into the request's destination */
	private void download(long id) throws Exception {
		ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloadManager()).getRequest(id));
		InputStream in = new URL(request.getUri().toString()).openStream();
		FileOutputStream out = new FileOutputStream(new File(request.getDestination().getPath()));
		out.write(StreamUtils.readBytes(in));
		out.close();
		in.close();
	}

	/**
	 * Drains the started activities until one has the APK MIME type; any intents before it are
	 * discarded.
	 */
	private Intent nextInstall() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			if (AppDownloader.MIME_APK.equals(intent.getType())) {
				return intent;
			}
		}
		throw new AssertionError("no install started");
	}

	/** The player gives the running download up: it is cancelled and init goes on */
	private void giveUp() throws Exception {
		click("稍后更新");
		click("暂不更新");
		assertEquals(0, shadowOf(downloadManager()).getRequestCount());
		waitUntil("the init result", new Condition() {
			@Override
			public boolean holds() {
				return !results.isEmpty();
			}
		});
	}

	@Test
	public void olderVersionDownloadsWithProgressAndInstalls() throws Exception {
		initAndShowUpdate();
		assertTrue(shown(), shown().contains("发现新版本||修复了若干问题|新增关卡|立即更新|"));

		click("立即更新");
		long id = awaitDownload(-1);
		// Nothing has been reported yet, so 0%; half of the total bytes then gives 50%.
		assertTrue(shown(), shown().contains("正在下载新版本 0%"));
		report(id, DownloadManager.STATUS_RUNNING, GAME_APK.length / 2);
		assertTrue(shown(), shown().contains("正在下载新版本 50%"));

		download(id);
		report(id, DownloadManager.STATUS_SUCCESSFUL, GAME_APK.length);
		assertTrue(shown(), shown().contains("下载完成"));
		Intent install = nextInstall();
		File apk = new File(install.getData().getPath());
		assertEquals(new String(GAME_APK), new String(StreamUtils.readBytes(new FileInputStream(apk))));
		// the downloaded APK is the cached one for the update URL
		assertEquals(apk.getName(), AppDownloader.findCachedApk(server.getFileUrl("game-2.apk")));
		click("立即安装");
		// Installing again offers the same downloaded file.
		assertEquals(install.getData().getPath(), nextInstall().getData().getPath());
	}

	@Test
	public void failedDownloadOffersRetry() throws Exception {
		initAndShowUpdate();
		click("立即更新");
		long id = awaitDownload(-1);
		report(id, DownloadManager.STATUS_FAILED, 0);
		assertTrue(shown(), shown().contains("下载失败||下载过程中出现未知错误|取消更新|重试|"));

		click("重试");
		// Looking past the failed id finds the retry's new request.
		awaitDownload(id);
		assertTrue(shown(), shown().contains("正在下载新版本 0%"));
		giveUp();
	}

	@Test
	public void laterGoesBackOrLetsInitEnd() throws Exception {
		initAndShowUpdate();
		click("稍后更新");
		assertTrue(shown(), shown().contains("稍后更新||暂不更新吗？|暂不更新|返回|"));
		click("返回");
		assertTrue(shown(), shown().contains("发现新版本"));
		// the Back key also asks "later"
		dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
		// Back only changes the dialog; init is still waiting on it.
		assertTrue(results.isEmpty());
		click("暂不更新");

		waitUntil("the init result", new Condition() {
			@Override
			public boolean holds() {
				return !results.isEmpty();
			}
		});
		assertEquals("[0:初始化成功]", results.toString());
		assertFalse(dialog().isShowing());
	}

	@Test
	public void forcedUpdateCancelledExitsTheGame() throws Exception {
		// Called with these values, the dialog shows the forced-update text and offers exiting the
		// game instead of going on.
		UpdateApis.setLatestVersion(2, 2, server.getFileUrl("game-2.apk"), "");
		initAndShowUpdate();
		assertTrue(shown(), shown().contains("更新雷达发现："));
		click("稍后更新");
		click("退出游戏");
		// Advancing the main looper 10 ms runs what the exit posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));

		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		// The init callback never fires for a killed game.
		assertTrue(results.isEmpty());
	}

	@Test
	public void currentVersionNeedsNoUpdate() throws Exception {
		UpdateApis.setLatestVersion(0, 0, "", "");
		// Called directly, without init; the stub records the request, so the package name and
		// version code it carried can be checked.
		HttpResponse response = UpdateGameController.checkGameUpdate();

		assertTrue(response.isSuccess());
		assertEquals(0, response.getData().getInt("isNeedUpdate"));
		JSONObject sent = server.getRequests("system.game.check").get(0).getJSONObject("data");
		assertEquals(app.getPackageName(), sent.getString("packageName"));
		assertEquals(0, sent.getInt("versionCode"));
	}

	/** The ad config synced from the server: its panel XML and the game-centre link */
	private void syncAdConfig(String advXml) throws Exception {
		final String link = server.getFileUrl("gamecentre.apk");
		InitApis.setConfig(new JSONObject().put("adv",
				new JSONArray().put(new JSONObject().put("data", advXml).put("ninegame", link))));
		SystemConfigCtrl.asyncSystemConfig();
		waitUntil("the ad config", new Condition() {
			@Override
			public boolean holds() {
				return link.equals(AdvertiseCtrl.getAdUrl());
			}
		});
	}

	@Test
	public void advertPanelShowsTheRowsOfItsXmlAndOpensTheirLinks() throws Exception {
		String news = server.getHost() + "/news";
		String shop = server.getHost() + "/shop";
		// A real image from the assets, so that the image row can load and show.
		server.putFile("banner.png", StreamUtils.readBytes(app.getAssets().open(
				"ucgamesdk/ui/sdkui/conf/widgetconf/update_bg.png")));
		// Two text rows, the first with a link, then an image row with a description and a link.
		syncAdConfig("<adv><text href=\"" + news + "\">星河游戏中心</text><text>边下边玩</text>"
				+ "<img src=\"" + server.getFileUrl("banner.png") + "\" desc=\"新游推荐\" href=\"" + shop + "\"/></adv>");
		initAndShowUpdate();
		click("立即更新");
		awaitDownload(-1);
		// the image row shows once its image has loaded
		waitUntil("the image row", new Condition() {
			@Override
			public boolean holds() {
				return shown().contains("新游推荐");
			}
		});
		// Rows appear in XML order, followed by the game-centre button.
		assertTrue(shown(), shown().contains("星河游戏中心|边下边玩|新游推荐|立即体验|"));

		click("星河游戏中心");
		assertEquals(news, shadowOf(app).getNextStartedActivity().getDataString());
		click("新游推荐");
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(shop, open.getDataString());
		giveUp();
	}

	/** @return the size in pixels of the text the dialog shows */
	private static float textSize(String text) {
		for (TextView view : texts(dialog().getWindow().getDecorView(), new ArrayList<TextView>())) {
			if (view.getText().toString().endsWith(text)) {
				return view.getTextSize();
			}
		}
		throw new AssertionError("no \"" + text + "\" in " + shown());
	}

	@Test
	public void textSizesAreTheDesignSizesScaledOnceOnEachScreen() throws Exception {
		syncAdConfig("<adv><text>边下边玩</text><text size=\"18\">星河游戏中心</text></adv>");
		// screens 320 px mdpi, 1080 px xxhdpi and 720 px (the design's width) mdpi
		String[] screens = { "w320dp-h480dp-mdpi", "w360dp-h640dp-xxhdpi", "w720dp-h1280dp-mdpi" };
		// Screen width in px over the 720 px design width, e.g. 360 dp at xxhdpi is 1080 px, so
		// 1.5; expected sizes are round(design size × scale), e.g. 28 × 320/720 = 12.4 gives 12.
		float[] scales = { 320 / 720f, 1080 / 720f, 1 };
		// Carried across screens so each round's awaitDownload finds only the new request.
		long id = -1;
		for (int i = 0; i < screens.length; i++) {
			RuntimeEnvironment.setQualifiers(screens[i]);
			// Cleared so that giveUp waits for this round's init result.
			results.clear();
			initAndShowUpdate();
			click("立即更新");
			id = awaitDownload(id);
			assertEquals(Math.round(28 * scales[i]), textSize("正在下载新版本 0%"), 0.01);
			assertEquals(Math.round(26 * scales[i]), textSize("立即体验"), 0.01);
			assertEquals(Math.round(26 * scales[i]), textSize("稍后更新"), 0.01);
			// A row without a size attribute uses 21; the row with size="18" uses 18.
			assertEquals(Math.round(21 * scales[i]), textSize("边下边玩"), 0.01);
			assertEquals(Math.round(18 * scales[i]), textSize("星河游戏中心"), 0.01);
			giveUp();
		}
	}

	/** The stall timer of the downloader that runs the download */
	private TimerTask stallTimer(long id) throws Exception {
		for (ContentObserver observer : shadowOf(app.getContentResolver()).getContentObservers(AppDownloader.DOWNLOADS_URI)) {
			if (((AppDownloader.DownloadObserver) observer).getTaskId() == id) {
				Field downloader = observer.getClass().getDeclaredField("this$0");
				Field timerTask = AppDownloader.class.getDeclaredField("timerTask");
				downloader.setAccessible(true);
				timerTask.setAccessible(true);
				return (TimerTask) timerTask.get(downloader.get(observer));
			}
		}
		throw new AssertionError("no downloader runs " + id);
	}

	@Test
	public void gameCentreDownloadProgressingLongerThanTheStallTimeCompletes() throws Exception {
		syncAdConfig("<adv></adv>");
		initAndShowUpdate();
		click("立即更新");
		// The game-centre request takes the id after the update's.
		final long id = awaitDownload(-1) + 1;
		click("立即体验");
		waitUntil("the game-centre download", new Condition() {
			@Override
			public boolean holds() {
				return shadowOf(downloadManager()).getRequest(id) != null;
			}
		});
		// 60 s of the stall timer (ticked here, not waited for); the bytes grow every 5 s
		TimerTask stallTimer = stallTimer(id);
		for (int second = 1; second <= 60; second++) {
			stallTimer.run();
			idle();
			// Each tick must leave the request in place, since the bytes keep growing.
			assertNotNull("removed after " + second + " s", shadowOf(downloadManager()).getRequest(id));
			if (second % 5 == 0) {
				// The byte count grows by one every 5 ticks, from 1 at 5 s to 12 at 60 s.
				report(id, DownloadManager.STATUS_RUNNING, second / 5);
			}
		}
		download(id);
		report(id, DownloadManager.STATUS_SUCCESSFUL, GAME_CENTRE_APK.length);
		InputStream apk = new FileInputStream(nextInstall().getData().getPath());
		assertEquals(new String(GAME_CENTRE_APK), new String(StreamUtils.readBytes(apk)));
	}

	/**
	 * Reports a connected Wi-Fi network; the caching tests set this before init.
	 */
	private void onWifi() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	@Test
	public void apkThatAnotherDownloadHoldsLockedKeepsItsData() throws Exception {
		UpdateApis.setLatestVersion(0, 0, "", "");
		syncAdConfig("<adv></adv>");
		final String url = AdvertiseCtrl.getAdUrl();
		onWifi();
		// another process is downloading the same APK: it holds the file's lock
		File apk = new File(Environment.getExternalStorageDirectory(), AppDownloader.DOWNLOAD_DIR + "/"
				+ Md5Utils.hash(url) + "_" + GAME_CENTRE_APK.length + ".apk");
		apk.getParentFile().mkdirs();
		FileOutputStream other = new FileOutputStream(apk);
		other.write(GAME_CENTRE_APK, 0, 3);
		// The lock is held through the whole init.
		FileLock lock = other.getChannel().lock();

		init();
		// The static set of URLs being downloaded; the wait ends once init has reported and the
		// URL has left the set.
		final Field activeUrls = AppDownloader.class.getDeclaredField("activeUrls");
		activeUrls.setAccessible(true);
		waitUntil("the cache download to give way", new Condition() {
			@Override
			public boolean holds() throws Exception {
				return !results.isEmpty() && !((Set<?>) activeUrls.get(null)).contains(url);
			}
		});
		lock.release();
		other.close();
		// Still the 3 bytes the other writer put there.
		assertEquals(3, apk.length());
	}

	@Test
	public void afterInitOnWifiTheGameCentreApkIsCachedAndFoundByUrlAndSize() throws Exception {
		UpdateApis.setLatestVersion(0, 0, "", "");
		syncAdConfig("<adv></adv>");
		final String url = AdvertiseCtrl.getAdUrl();
		// Nothing is cached before init.
		assertEquals("", AppDownloader.findCachedApk(url));
		onWifi();

		init();
		waitUntil("the cached APK", new Condition() {
			@Override
			public boolean holds() {
				return AppDownloader.findCachedApk(url).length() > 0;
			}
		});
		assertEquals("[0:初始化成功]", results.toString());
		File apk = new File(Environment.getExternalStorageDirectory(),
				AppDownloader.DOWNLOAD_DIR + "/" + AppDownloader.findCachedApk(url));
		assertEquals(GAME_CENTRE_APK.length, apk.length());
		// a half-written file does not count
		FileOutputStream out = new FileOutputStream(apk);
		out.write(GAME_CENTRE_APK, 0, 3);
		out.close();
		// The length no longer matches the size in the name, so the file is not returned.
		assertEquals("", AppDownloader.findCachedApk(url));
	}
}
