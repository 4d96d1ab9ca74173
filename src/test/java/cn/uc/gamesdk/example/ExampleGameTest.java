package cn.uc.gamesdk.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import cn.uc.gamesdk.core.CoreDispatcher;
import cn.uc.gamesdk.core.ctrl.AdvertiseCtrl;
import cn.uc.gamesdk.core.ctrl.SystemConfigCtrl;
import cn.uc.gamesdk.core.view.widget.loginwidget.view.LoginWidgetLayout;
import cn.uc.gamesdk.lib.net.HostConfigs;
import cn.uc.gamesdk.shell.SdkActivity;
import cn.uc.gamesdk.stub.InitApis;
import cn.uc.gamesdk.stub.SdkServerStub;

/**
 * Runs the example game under Robolectric against the server stand-in, with a player who types an
 * account the stand-in knows on the login widget, leaves the user centre with Back and taps exit.
 * It prints what the game's listeners get and what the stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGameTest {
	/**
	 * Lines the game printed, in order, with session ids masked so the expected list at the end
	 * does not depend on which session the server issued.
	 */
	private final List<String> printed = new ArrayList<String>();

	@Test
	public void exampleGameRunsInitLoginExtendDataUserCentreLogoutAndExit() throws Exception {
		final PrintStream console = System.out;
		// what the game prints goes to the console and is kept for the checks
		System.setOut(new PrintStream(console) {
			@Override
			public void println(String line) {
				console.println(line);
				// Any run of 32 lowercase hex characters becomes "SID", so "login: 0 " followed by
				// a 32-character id is kept as "login: 0 SID".
				printed.add(line.replaceAll("[0-9a-f]{32}", "SID"));
			}
		});
		SdkServerStub server = SdkServerStub.start();
		try {
			run(server);
		} finally {
			// Restored before the server stops, so later tests print to the real console even when
			// this run fails.
			System.setOut(console);
			server.stop();
		}
	}

	private void run(final SdkServerStub server) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// the device: free memory (Robolectric reports none)
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// 512 * 1024 * 1024 = 536870912 bytes.
		memory.availMem = 512L * 1024 * 1024;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		// the ad config is synced from the stand-in first, as an earlier start leaves it, so the
		// game centre's link is the stand-in's
		final String link = server.getFileUrl("gamecentre.apk");
		InitApis.setConfig(new JSONObject().put("adv",
				new JSONArray().put(new JSONObject().put("data", "<adv></adv>").put("ninegame", link))));
		CoreDispatcher.getInstance().setContext(app);
		HostConfigs.setDebugHost(server.getHost());
		SystemConfigCtrl.asyncSystemConfig();
		// The sync runs in the background. Waiting for the ad URL to equal the link makes sure the
		// game starts with the synced config and not with an older one.
		await(new Callable<Boolean>() {
			public Boolean call() {
				return link.equals(AdvertiseCtrl.getAdUrl());
			}
		});
		server.addAccount("player", "secret");

		// the game starts
		Intent start = new Intent(app, ExampleGameActivity.class).putExtra("debugHost", server.getHost());
		final ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class, start).setup().get();

		// the login widget: the player types the account and taps login
		SdkActivity widget = Robolectric.buildActivity(SdkActivity.class, startedIntent()).setup().get();
		// Runs the widget's pending main-thread work so its layout is attached to the window
		// before it is searched.
		shadowOf(Looper.getMainLooper()).idle();
		LoginWidgetLayout page = find(widget.getWindow().getDecorView(), LoginWidgetLayout.class);
		page.getUsernameInput().getEditText().setText("player");
		page.getPasswordInput().getEditText().setText("secret");
		page.getLoginButton().performClick();

		// the role the game submitted, as the stand-in received it
		await(new Callable<Boolean>() {
			public Boolean call() {
				return !server.getRequests("ucid.game.gameData").isEmpty();
			}
		});
		System.out.println("server received ucid.game.gameData: "
				+ server.getRequests("ucid.game.gameData").get(0).getJSONObject("data"));

		// the user centre opens; the player goes back to the game
		ActivityController<SdkActivity> controller = Robolectric.buildActivity(SdkActivity.class, startedIntent()).create();
		SdkActivity userCentre = controller.get();
		WebView webView = find(userCentre.getWindow().getDecorView(), WebView.class);
		System.out.println("user centre page: " + shadowOf(webView).getLastLoadedUrl());
		controller.start().resume().visible();
		userCentre.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		// the exit dialog; the first of a run is a one-time banner with no exit button: the player
		// closes it and keeps playing, then presses Back in the game
		View exit = find(exitDialog(), "退出游戏");
		// The text must match exactly; null means this dialog is the banner.
		if (exit == null) {
			// The first Button found in the banner is the one that closes it.
			find(exitDialog(), Button.class).performClick();
			game.onBackPressed();
			// exitDialog waits for the newest dialog to be showing, so this call waits for the
			// dialog that the game's Back opens.
			exit = find(exitDialog(), "退出游戏");
		}
		// The label itself may have no click listener, so the loop climbs the parents until one
		// has a listener.
		while (!exit.hasOnClickListeners()) {
			exit = (View) exit.getParent();
		}
		exit.performClick();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return game.isFinishing();
			}
		});

		List<String> lines = new ArrayList<String>();
		for (String line : printed) {
			// Robolectric's own notes of broadcasts are not the game's
			if (!line.startsWith("Intent = ")) {
				lines.add(line);
			}
		}
		// the banner's "keep playing" (not there when another test of the run saw it)
		lines.remove("exit: -703 继续游戏");
		// Order matters: the game's listeners and the server line must appear exactly in this
		// sequence.
		assertEquals(Arrays.asList("init: 0 初始化成功", "login: 0 SID", "login: -600 登录退出",
				"server received ucid.game.gameData: {\"sid\":\"SID\",\"data\":{\"content\":{\"roleId\":\"r1\","
						+ "\"roleName\":\"hero\",\"roleLevel\":\"9\",\"zoneId\":\"z1\",\"zoneName\":\"east\"},"
						+ "\"category\":\"loginGameRole\"}}",
				"user centre page: file:///android_asset/ucgamesdk/ui/sdkui/user_center/index.html",
				"userCenter: 0 ", "logout: 0 退出登录", "exit: -702 退出sdk"), lines);
	}

	/**
	 * Waits for the most recently created dialog to be showing and returns its root view.
	 */
	private static View exitDialog() throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
			}
		});
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** Drives the main looper, with a bounded wait, until the condition holds */
	private static void await(Callable<Boolean> condition) throws Exception {
		// 10 s in all. Each round advances the main looper by 50 ms of its clock and sleeps 10 ms
		// of real time, so work on other threads can move on too.
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
	}

	/** The intent of the SDK activity the shell was asked to start */
	private static Intent startedIntent() throws Exception {
		final Intent[] intent = new Intent[1];
		await(new Callable<Boolean>() {
			public Boolean call() {
				// getNextStartedActivity consumes the intent it returns, so each call pairs with
				// one start in order. It returns null while no start is queued.
				return (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;
			}
		});
		assertEquals(SdkActivity.class.getName(), intent[0].getComponent().getClassName());
		return intent[0];
	}

	/**
	 * Depth-first in child order; returns the first match, or null when there is none.
	 */
	private static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static View find(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
