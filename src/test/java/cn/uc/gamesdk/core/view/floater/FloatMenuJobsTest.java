/*
 * Tests the floating button that a successful init leaves over the game's activity. initGame sends
 * InitSdk against the stub server, drives the activity to visible, waits for the init callback,
 * and takes the activity's FloatMenu from FloatMenuRegistry. The tests then use touches, sensor
 * events and clicks on the windows in the activity's WindowManager. results keeps collecting the
 * init listener's later codes, which the menu tests check. Because FloatMenu and FloatMenuRegistry
 * keep static state, tearDown destroys every floater and clears the disabled flag and the menu
 * config.
 */
package cn.uc.gamesdk.core.view.floater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.core.CoreDispatcher;
import cn.uc.gamesdk.core.base.FloatMenuRegistry;
import cn.uc.gamesdk.core.callback.CpCallbackNotifier;
import cn.uc.gamesdk.core.config.UiRexConfig;
import cn.uc.gamesdk.core.ctrl.MessageCtrl;
import cn.uc.gamesdk.core.ctrl.TipsMsgDisplayCtrl;
import cn.uc.gamesdk.core.ctrl.TokenStore;
import cn.uc.gamesdk.core.ctrl2.WebViewCtrl;
import cn.uc.gamesdk.core.view.loading.InitLoadingView;
import cn.uc.gamesdk.core.view.menu.MenuItemView;
import cn.uc.gamesdk.iface.Commands;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.prefs.SdkPrefs;
import cn.uc.gamesdk.shell.SdkActivity;
import cn.uc.gamesdk.shell.ShellCallbackListener;
import cn.uc.gamesdk.stub.H5Apis;
import cn.uc.gamesdk.stub.MsgApis;
import cn.uc.gamesdk.stub.SdkServerStub;

/**
 * The floating button that init puts over the game's activity, its menu with badges, item
 * clicks, dragging to an edge or to the hidden area, and hiding it from the menu.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatMenuJobsTest {
	private SdkServerStub server;
	private Application app;
	private ActivityController<Activity> game;
	private Activity activity;
	private FloatMenu floatMenu;
	private final List<String> results = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		server = SdkServerStub.start();
		app = RuntimeEnvironment.getApplication();
		CoreDispatcher.getInstance().setContext(app);
		// The shell listener carries the core's requests to start SdkActivity, so menu items can
		// open pages.
		CoreDispatcher.getInstance().setSdkCallbackListener(new ShellCallbackListener());
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.availMem = 512L * 1024 * 1024;
		// The ActivityManager reports 512 MB of available memory before init runs.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		UiRexConfig.hasRexProj(H5Apis.ASSET_RES_FLAG);
		// Zero delay so the message poll starts as soon as the background tasks do.
		GlobalVars.getTipsInfoDelay = 0;
	}

	@After
	public void tearDown() {
		MessageCtrl.stop();
		TokenStore.stop();
		TipsMsgDisplayCtrl.release();
		WebViewCtrl.getInstance().finish();
		// Static registry state would otherwise carry a hidden or disabled floater into the next
		// test.
		FloatMenuRegistry.destroyAll();
		FloatMenuRegistry.floaterDisabled = false;
		FloatMenu.menuItemsConfig = null;
		InitLoadingView.getInstance().dismiss(0, null);
		idle();
		GlobalVars.getTipsInfoDelay = 5;
		GlobalVars.firstTipsDispalyDelay = 10;
		GlobalVars.ucid = 0;
		GlobalVars.loginSucceeded = false;
		server.stop();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Advances the real clock and the looper clock by the same amount, so waits on either one move
	 * forward.
	 */
	private static void pass(int ms) throws InterruptedException {
		Thread.sleep(ms);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The game starts the SDK and its activity; init succeeds and leaves the floater there. */
	private void initGame() throws Exception {
		initGame(false);
	}

	/** As initGame, or with the init command sent from the game activity's onCreate. */
	private void initGame(boolean fromOnCreate) throws Exception {
		game = Robolectric.buildActivity(Activity.class);
		if (fromOnCreate) {
			// Creating first means InitSdk is sent after onCreate, as a game calling init there
			// would send it; otherwise create follows the command.
			game.create();
		}
		Bundle debugConfig = new Bundle();
		debugConfig.putString("debugHost", server.getHost());
		Bundle gameParam = new Bundle();
		gameParam.putInt("gameId", 1001);
		gameParam.putBundle("debugConfig", debugConfig);
		Bundle params = new Bundle();
		params.putBundle("gameParam", gameParam);
		CoreDispatcher.getInstance().invoke(Commands.InitSdk, params, null, new UCCallbackListener<String>() {
			@Override
			public void callback(int code, String msg) {
				results.add(String.valueOf(code));
			}
		});
		// Running the lifecycle up to visible attaches the window, which the floater needs for the
		// views it adds.
		activity = (fromOnCreate ? game : game.create()).start().postCreate(null).resume().visible().get();
		long deadline = System.currentTimeMillis() + 10000;
		while (results.isEmpty()) {
			// The failing assertion sits inside the loop, so a missing callback fails after 10 s
			// instead of hanging.
			assertTrue("init did not end", System.currentTimeMillis() < deadline);
			pass(20);
		}
		assertEquals("[0]", results.toString());
		results.clear();
		// Floaters are kept per activity; a missing entry means init put no button over this one.
		floatMenu = FloatMenuRegistry.floatMenus.get(activity);
		assertNotNull(floatMenu);
	}

	private List<View> windows() {
		ShadowWindowManagerImpl wm = Shadow.extract(activity.getWindowManager());
		return wm.getViews();
	}

	private static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				find(((ViewGroup) view).getChildAt(i), type, found);
			}
		}
		return found;
	}

	private List<MenuItemView> menuItems() {
		List<MenuItemView> items = new ArrayList<MenuItemView>();
		for (View window : windows()) {
			// Only shown windows count, so the menu's window stops counting once it is hidden.
			if (window.isShown()) {
				find(window, MenuItemView.class, items);
			}
		}
		return items;
	}

	private static String bubble(View view) {
		BubbleView bubble = find(view, BubbleView.class, new ArrayList<BubbleView>()).get(0);
		// An empty string stands for a hidden badge, so a title and its badge can be joined into
		// one string.
		return bubble.getVisibility() == View.VISIBLE ? bubble.getText().toString() : "";
	}

	private WindowManager.LayoutParams position() {
		// The floater's window position is read from its WindowManager.LayoutParams x and y.
		return (WindowManager.LayoutParams) floatMenu.getFloatRoot().getLayoutParams();
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Coordinates are relative to the button; each event is followed by idle so the handling
		// posted for it runs.
		floatMenu.getFloatingButton().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		idle();
	}

	private void tap() throws InterruptedException {
		touch(MotionEvent.ACTION_DOWN, 10, 10);
		touch(MotionEvent.ACTION_UP, 10, 10);
		// The wait after the tap lets delayed handling, such as opening the menu, run.
		pass(300);
	}

	/** A drag that drops the button's window at (x, y). */
	private void drag(int x, int y) throws InterruptedException {
		touch(MotionEvent.ACTION_DOWN, 10, 10);
		// The pause between down and move makes the press last before the drag starts.
		Thread.sleep(30);
		// Offsets the move by the target minus the current window position. With the window at x =
		// 0 and target 270, the move is at 280, 270 beyond the down point at 10.
		touch(MotionEvent.ACTION_MOVE, 10 + x - position().x, 10 + y - position().y);
		touch(MotionEvent.ACTION_UP, 10, 10);
	}

	/** A swing of the device on the Z axis, from above the high threshold to below the low one. */
	private void shake() throws InterruptedException {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, 10 }).build());
		Thread.sleep(400);
		// Z = 10 then Z = -10, 400 ms apart, crosses from above the high threshold to below the
		// low one.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, -10 }).build());
		idle();
	}

	/** @return whether a window over the game shows the text */
	private boolean showsText(String text) {
		for (View window : windows()) {
			for (TextView view : find(window, TextView.class, new ArrayList<TextView>())) {
				// A text counts only if its window is shown, so a paused or hidden tip window
				// gives false.
				if (window.isShown() && text.contentEquals(view.getText())) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void afterAnInitFromTheGamesOnCreateAShakeTogglesTheButtonAndPausingHidesTheTips() throws Exception {
		// the device's accelerometer (Robolectric's device has none)
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		initGame(true);
		shake();
		// The first shake hides the button and the second brings it back.
		assertFalse(floatMenu.getFloatRoot().isShown());
		shake();
		assertTrue(floatMenu.getFloatRoot().isShown());

		SdkServerStub.Account account = server.addAccount("player", "secret");
		GlobalVars.currentSid = server.newSession(account);
		GlobalVars.ucid = account.ucid;
		GlobalVars.loginSucceeded = true;
		GlobalVars.firstTipsDispalyDelay = 0;
		// A display time of 60 keeps the tip on screen long enough for the pause below to be what
		// removes it.
		MsgApis.addMessage(account, new JSONObject().put("msgId", 1).put("msgType", 2).put("content", "tip")
				.put("priority", 1).put("msgRate", 2).put("displayTime", 60).put("startTime", 0)
				.put("endTime", System.currentTimeMillis() + 60000));
		CpCallbackNotifier.startBackgroundTasks();
		long deadline = System.currentTimeMillis() + 10000;
		while (!showsText("tip")) {
			assertTrue("no tip shown", System.currentTimeMillis() < deadline);
			pass(20);
		}
		// Pausing the game must take the tip off screen.
		game.pause();
		deadline = System.currentTimeMillis() + 10000;
		while (showsText("tip")) {
			assertTrue("the tip stays in the background", System.currentTimeMillis() < deadline);
			pass(20);
		}
	}

	@Test
	public void buttonOpensTheMenuWithBadgesAndAnItemOpensItsPage() throws Exception {
		initGame();
		assertTrue(windows().contains(floatMenu.getFloatRoot()));
		assertTrue(floatMenu.getFloatRoot().isShown());

		// a player logged in: the gift message in the message store badges the gift item
		SdkServerStub.Account account = server.addAccount("player", "secret");
		GlobalVars.currentSid = server.newSession(account);
		GlobalVars.ucid = account.ucid;
		GlobalVars.loginSucceeded = true;
		// A gift message (type 3) is expected to set a badge of 1 on the button and on the gift
		// item.
		MsgApis.addMessage(account, new JSONObject().put("msgId", 1).put("msgType", 3).put("content", "gift")
				.put("priority", 1).put("msgRate", 1).put("displayTime", 1).put("startTime", 0)
				.put("endTime", System.currentTimeMillis() + 60000));
		CpCallbackNotifier.startBackgroundTasks();
		long deadline = System.currentTimeMillis() + 10000;
		while (!"1".equals(bubble(floatMenu.getFloatingButton()))) {
			assertTrue("no badge on the button", System.currentTimeMillis() < deadline);
			pass(20);
		}

		tap();
		List<MenuItemView> items = menuItems();
		List<String> titles = new ArrayList<String>();
		for (MenuItemView item : items) {
			// The title joined with its badge text, so "礼包1" is the gift item carrying a badge of
			// 1.
			titles.add(item.getTitleView().getText() + bubble(item));
		}
		assertEquals("[个人中心, 礼包1, 论坛, 攻略, 客服]", titles.toString());

		items.get(0).performClick();
		idle();
		// The item click sends -700 to the init listener and closes the menu; Back on the page
		// later sends -701.
		assertEquals("[-700]", results.toString());
		assertTrue(menuItems().isEmpty());
		Intent intent = shadowOf(app).getNextStartedActivity();
		// The page to open travels in the "data" Bundle as h5EntryKey.
		assertEquals("user_center", intent.getBundleExtra("data").getString("h5EntryKey"));
		SdkActivity page = Robolectric.buildActivity(SdkActivity.class, intent).setup().get();
		idle();
		page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals("[-700, -701]", results.toString());
	}

	@Test
	public void menuConfigElementThatIsNoObjectIsSkippedAndASecondDestroyIsHarmless() throws Exception {
		initGame();
		// The plain string "bbs" is not an object and gives no item, so only user_center remains.
		FloatMenu.setMenuItemsConfig(new JSONArray().put("bbs").put(new JSONObject().put("business", "user_center")));
		tap();
		assertEquals(1, menuItems().size());

		floatMenu.destroy();
		floatMenu.destroy();
		// A second destroy must not throw, and the root stays null.
		assertNull(floatMenu.getFloatRoot());
	}

	@Test
	public void draggedButtonSnapsToAnEdgeOrIsHiddenAndTheMenuHidesItForTheRun() throws Exception {
		initGame();
		int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
		int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
		// The saved position uses the activity class name plus the orientation, with X or Y
		// appended.
		String key = activity.getClass().getName() + "PORTRAIT_";

		// dropped left of the middle: it snaps to the left edge, where it is remembered
		drag(screenWidth / 4, screenHeight / 2);
		assertEquals(0, position().x);
		assertEquals(screenHeight / 2, position().y);
		assertEquals(0, SdkPrefs.getInt(activity, key + "X", -1));
		assertEquals(screenHeight / 2, SdkPrefs.getInt(activity, key + "Y", -1));

		// dropped on the hidden area at the bottom: asked, then hidden
		drag(screenWidth / 2 - 10, screenHeight - 30);
		assertEquals(View.GONE, floatMenu.getFloatRoot().getVisibility());
		ConfirmDialog confirm = (ConfirmDialog) ShadowDialog.getLatestDialog();
		assertTrue(confirm.isShowing());
		for (TextView view : find(confirm.getWindow().getDecorView(), TextView.class, new ArrayList<TextView>())) {
			if ("确定".contentEquals(view.getText())) {
				// Clicks every TextView with that label in the confirm dialog.
				view.performClick();
			}
		}
		idle();
		assertFalse(confirm.isShowing());
		assertEquals(View.GONE, floatMenu.getFloatRoot().getVisibility());

		// a later show (as a shake does) brings it back; the menu's hide item keeps it away
		floatMenu.setFloaterVisible(-1, -1, true);
		assertTrue(floatMenu.getFloatRoot().isShown());
		FloatMenu.setMenuItemsConfig(new JSONArray().put(new JSONObject().put("business", "user_center"))
				.put(new JSONObject().put("business", "hidden")));
		tap();
		// The second item is the "hidden" entry from the config just set.
		menuItems().get(1).performClick();
		idle();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("菜单在下次启动游戏前不再显示\n", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Confirming removes the root from the window manager and clears it.
		assertFalse(windows().contains(floatMenu.getFloatRoot()));
		assertNull(floatMenu.getFloatRoot());

		// show after the menu's hide adds no floater, so the registry stays empty for the rest of
		// the run.
		FloatMenuRegistry.show(activity);
		assertTrue(FloatMenuRegistry.floatMenus.isEmpty());
	}
}
