/*
 * Drives the business pages end to end under Robolectric. PageRouter.openBusiness asks the shell
 * to start SdkActivity; the test builds that activity from the recorded intent and inspects the
 * WebView it loads. It then sends Back, close clicks, lifecycle steps or picker results. The
 * listeners registered in setUp append "name:code" to results, so each test checks which business
 * ended and with what code. tearDown finishes WebViewCtrl's page so a page left open does not
 * reach the next test.
 */
package cn.uc.gamesdk.core.ctrl2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ImageView;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.bridge.WebBridge;
import cn.uc.gamesdk.bridge.api.ServiceResult;
import cn.uc.gamesdk.core.CoreDispatcher;
import cn.uc.gamesdk.core.ctrl.PageRouter;
import cn.uc.gamesdk.core.global.CallbackRegistry;
import cn.uc.gamesdk.core.view.MenuButton;
import cn.uc.gamesdk.core.view.floatweb.FloatDialog;
import cn.uc.gamesdk.lib.global.GameParamInfo;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.net.HostConfigs;
import cn.uc.gamesdk.lib.pay.PayOrder;
import cn.uc.gamesdk.shell.SdkActivity;
import cn.uc.gamesdk.stub.H5Apis;

/**
 * The core asks the shell for a business page, the shell starts the SDK activity, WebViewCtrl
 * opens the page by its work type; Back and close end it with the business's close code.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewCtrlTest {
	/**
	 * Base URL of the bundled pages; each business loads PAGES + business + "/index.html", e.g.
	 * PAGES + "pay/index.html".
	 */
	private static final String PAGES = "file:///android_asset/ucgamesdk/ui/sdkui/";
	/**
	 * Shared by every listener, in call order, so one string comparison such as "[pay:-500]"
	 * checks both the business and its code.
	 */
	private final List<String> results = new ArrayList<String>();

	@Before
	public void setUp() {
		CoreDispatcher.getInstance().setContext(RuntimeEnvironment.getApplication());
		// With the asset resource flag, the page URLs that load are the bundled ones under PAGES,
		// which every test asserts.
		GlobalVars.resFlag = H5Apis.ASSET_RES_FLAG;
		CallbackRegistry.setUserCenterListener(listener("userCenter"));
		CallbackRegistry.setLoginListener(listener("login"));
		CallbackRegistry.setPayListener(new UCCallbackListener<PayOrder>() {
			@Override
			public void callback(int code, PayOrder order) {
				results.add("pay:" + code);
			}
		});
	}

	@After
	public void tearDown() {
		// Idling after finish lets the posted teardown of the activity run before the next test
		// sets its listeners.
		WebViewCtrl.getInstance().finish();
		idle();
	}

	private UCCallbackListener<String> listener(final String name) {
		return new UCCallbackListener<String>() {
			@Override
			public void callback(int code, String msg) {
				results.add(name + ":" + code);
			}
		};
	}

	/**
	 * Runs everything due on the main looper, so posted UI work such as finishing and callbacks
	 * has happened before the asserts.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The activity the shell was asked to start, created as Android would. */
	private static SdkActivity startedSdkActivity() {
		// getNextStartedActivity removes the intent it returns, so each started activity can be
		// taken only once.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("the shell started no activity", intent);
		assertEquals(SdkActivity.class.getName(), intent.getComponent().getClassName());
		return created(intent);
	}

	private static SdkActivity created(Intent intent) {
		// Only create runs, which is enough for the page to be built and loaded; idle runs the
		// loads that were posted.
		SdkActivity activity = Robolectric.buildActivity(SdkActivity.class, intent).create().get();
		idle();
		return activity;
	}

	private static Intent shellIntent(Bundle data) {
		// The shell reads its work from a Bundle under the "data" extra, the same key the floater
		// test reads from started intents.
		return new Intent(RuntimeEnvironment.getApplication(), SdkActivity.class).putExtra("data", data);
	}

	/**
	 * Depth-first, pre-order search: the view itself is checked before its children, so results
	 * follow the view tree order.
	 */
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

	private static WebView webView(View root) {
		// Takes the first WebView found; a tree without one throws IndexOutOfBoundsException.
		return find(root, WebView.class, new ArrayList<WebView>()).get(0);
	}

	private static View withText(View root, String text) {
		for (TextView view : find(root, TextView.class, new ArrayList<TextView>())) {
			// getText returns a CharSequence that may be styled, so contentEquals compares
			// characters rather than using equals.
			if (text.contentEquals(view.getText())) {
				return view;
			}
		}
		throw new AssertionError("no view with text " + text);
	}

	@Test
	public void businessPageOpensInTheSdkActivityAndBackEndsItWithTheBusinessCode() {
		PageRouter.openBusiness("user_center", "", "", "userCenter");
		SdkActivity activity = startedSdkActivity();

		View root = activity.getWindow().getDecorView();
		assertEquals(PAGES + "user_center/index.html", shadowOf(webView(root)).getLastLoadedUrl());

		// Back on a page with no history ends the business: the user-center listener gets code 0
		// and the activity finishes.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();

		assertEquals("[userCenter:0]", results.toString());
		assertTrue(activity.isFinishing());
		assertFalse(WebViewCtrl.getInstance().isActivityAlive());
	}

	@Test
	public void backToGameButtonEndsTheLoginPageWithLoginExit() {
		PageRouter.openBusiness("login", "", "", "");
		SdkActivity activity = startedSdkActivity();
		View root = activity.getWindow().getDecorView();
		assertEquals(PAGES + "login/index.html", shadowOf(webView(root)).getLastLoadedUrl());

		// The cast fails if the label sits on a view other than a MenuButton.
		MenuButton backToGame = (MenuButton) withText(root, "返回游戏");
		assertEquals(View.VISIBLE, backToGame.getVisibility());
		backToGame.performClick();
		idle();

		// The login page ends through its listener with -600, not with 0.
		assertEquals("[login:-600]", results.toString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pageRedirectedOutOfTheTrustedDomainsMayNotCallTheBridge() throws Exception {
		PageRouter.openBusiness("user_center", "", "", "userCenter");
		WebView webView = webView(startedSdkActivity().getWindow().getDecorView());
		// The bridge object the page calls, found under its JavaScript interface name.
		WebBridge page = (WebBridge) shadowOf(webView).getJavascriptInterface(WebBridge.JS_INTERFACE_NAME);
		// after init: a link to the SDK's server that redirects to an outside page
		GlobalVars.gameParam = new GameParamInfo();
		HostConfigs.setDebugHost("http://127.0.0.1:8080");
		shadowOf(webView).getWebViewClient().onPageStarted(webView, "http://127.0.0.1:8080/go", null);
		// Starting on the SDK host but finishing on an outside URL stands for a redirect away from
		// it.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://example.com/");

		// The service name does not exist; the expected answer is still the illegal-access status,
		// taken from the page's final origin.
		JSONObject answer = new JSONObject(page.exec("NoSuchService", "x", "cb", "{}"));
		// Reset before the assertion so a failing assert does not leave the debug host set for
		// other tests.
		HostConfigs.setDebugHost(null);
		assertEquals(ServiceResult.Status.ILLEGAL_ACCESS_EXCEPTION.ordinal(), answer.getInt("status"));
	}

	@Test
	public void workTypes6And8OpenTheActivityPageAndTheFloatingPayPage() {
		Bundle data = new Bundle();
		// Work type 6 loads the given url as is, instead of resolving a business entry.
		data.putInt("activity_work_type", 6);
		data.putString("url", PAGES + "agreement/index.html");
		Activity activity = created(shellIntent(data));
		assertEquals(PAGES + "agreement/index.html",
				shadowOf(webView(activity.getWindow().getDecorView())).getLastLoadedUrl());
		// Ends the first page before the second start so only one page is alive.
		WebViewCtrl.getInstance().finish();
		idle();

		data = new Bundle();
		// Work type 8 shows the page named by h5EntryKey inside a FloatDialog over the activity.
		data.putInt("activity_work_type", 8);
		data.putString("h5EntryKey", "pay");
		data.putString("uiBusiness", "pay");
		activity = created(shellIntent(data));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof FloatDialog);
		assertTrue(dialog.isShowing());
		View content = dialog.getWindow().getDecorView();
		assertEquals(PAGES + "pay/index.html", shadowOf(webView(content)).getLastLoadedUrl());

		// the close icon asks first; confirming ends the pay page: the game hears "pay cancelled"
		find(content, ImageView.class, new ArrayList<ImageView>()).get(0).performClick();
		idle();
		// The close click opened a confirm dialog, which is now the latest one.
		Dialog confirm = ShadowDialog.getLatestDialog();
		withText(confirm.getWindow().getDecorView(), "确认退出").performClick();
		idle();

		assertEquals("[pay:-500]", results.toString());
		assertFalse(dialog.isShowing());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void sdkActivityForwardsLifecycleAndResultsToThePage() {
		PageRouter.openBusiness("feedback", "", "", "");
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// setup runs create, start and resume, so pause below is a real transition.
		ActivityController<SdkActivity> controller = Robolectric.buildActivity(SdkActivity.class, intent).setup();
		SdkActivity activity = controller.get();
		WebView webView = webView(activity.getWindow().getDecorView());

		controller.pause();
		idle();
		// The pause reaches the page as a javascript: URL that fires the document's 'pause' event.
		assertTrue(shadowOf(webView).getLastLoadedUrl().contains("fireDocumentEvent('pause')"));

		// the page's file chooser gets the picked local file
		final List<Uri> picked = new ArrayList<Uri>();
		WebViewCtrl.getInstance().setFileChooserCallback(new ValueCallback<Uri>() {
			@Override
			public void onReceiveValue(Uri value) {
				picked.add(value);
			}
		});
		Intent choose = new Intent(Intent.ACTION_GET_CONTENT);
		// The result goes back through onActivityResult with request code 101 to the callback set
		// above.
		activity.startActivityForResult(choose, 101);
		Uri file = Uri.parse("file:///sdcard/DCIM/photo.png");
		shadowOf(activity).receiveResult(choose, Activity.RESULT_OK, new Intent().setData(file));

		assertEquals("[" + file + "]", picked.toString());
	}

	@Test
	public void fileChooserWithNoFileOrAnUnknownContentUriIsStillAnswered() {
		PageRouter.openBusiness("feedback", "", "", "");
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		SdkActivity activity = Robolectric.buildActivity(SdkActivity.class, intent).setup().get();
		final List<Uri> picked = new ArrayList<Uri>();
		ValueCallback<Uri> chooser = new ValueCallback<Uri>() {
			@Override
			public void onReceiveValue(Uri value) {
				picked.add(value);
			}
		};
		Intent choose = new Intent(Intent.ACTION_GET_CONTENT);
		// the picker answers OK without a file, then with a document no provider here knows
		WebViewCtrl.getInstance().setFileChooserCallback(chooser);
		activity.startActivityForResult(choose, 101);
		// An OK result without data still answers the chooser, with null.
		shadowOf(activity).receiveResult(choose, Activity.RESULT_OK, new Intent());
		Uri doc = Uri.parse("content://com.example.docs/document/7");
		// The callback is set again before the second pick, and both answers must reach it.
		WebViewCtrl.getInstance().setFileChooserCallback(chooser);
		activity.startActivityForResult(choose, 101);
		shadowOf(activity).receiveResult(choose, Activity.RESULT_OK, new Intent().setData(doc));

		// The content URI that no provider resolves is passed through unchanged.
		assertEquals("[null, " + doc + "]", picked.toString());
	}

	@Test
	public void sdkActivityStartedWithoutDataShowsNothingAndBackClosesIt() {
		// No intent extras, so there is no work type or page to load.
		SdkActivity activity = Robolectric.buildActivity(SdkActivity.class).setup().get();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Both the down and up events of Back are sent, as a real key press would send them.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();

		assertTrue(activity.isFinishing());
		// No business was opened, so no listener may be called.
		assertTrue(results.isEmpty());
	}

	@Test
	public void backOnAPageThatLetsTheActivityCloseStillEndsItWithTheBusinessCode() {
		PageRouter.openBusiness("pay", "", "", "");
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ActivityController<SdkActivity> controller = Robolectric.buildActivity(SdkActivity.class, intent).setup();
		idle();

		// the page has no history: the activity closes itself, as Android closes it on Back
		controller.get().onBackPressed();
		controller.pause().stop().destroy();
		idle();

		// Even on this path the pay listener gets -500, and the controller no longer reports a
		// live activity.
		assertEquals("[pay:-500]", results.toString());
		assertFalse(WebViewCtrl.getInstance().isActivityAlive());
	}
}
