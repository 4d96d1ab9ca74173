/*
 * Exercises the bridge that SDK web pages use to reach native services, against an SdkServerStub
 * holding one account with an open session. A page is opened through PageRouter, the SdkActivity
 * the shell was asked to start is built from the recorded intent, and the WebBridge registered on
 * its web view is returned. Tests then call exec as page script would: synchronous answers come
 * back from exec as JSON, asynchronous ones as a javascript: URL loaded into the web view, which
 * awaitScript waits for and answerOf parses. The last test calls SdkServerService directly and
 * checks what the stub received.
 */
package cn.uc.gamesdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

import cn.uc.gamesdk.bridge.WebBridge;
import cn.uc.gamesdk.bridge.api.ServiceResult;
import cn.uc.gamesdk.core.CoreDispatcher;
import cn.uc.gamesdk.core.ctrl.PageRouter;
import cn.uc.gamesdk.core.ctrl2.WebViewCtrl;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.net.HostConfigs;
import cn.uc.gamesdk.shell.SdkActivity;
import cn.uc.gamesdk.stub.H5Apis;
import cn.uc.gamesdk.stub.SdkServerStub;
import cn.uc.gamesdk.stub.SystemApis;

/**
 * The page's bridge services: an H5 page calls a service action through the bridge of an SDK page
 * (smsSendMessage, callSdkServer), and native code calls callSdkServer as NoticeCtrl does.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeServicesTest {
	private SdkServerStub server;
	private SdkServerStub.Account account;

	@Before
	public void setUp() throws Exception {
		server = SdkServerStub.start();
		CoreDispatcher.getInstance().setContext(RuntimeEnvironment.getApplication());
		HostConfigs.setDebugHost(server.getHost());
		GlobalVars.resFlag = H5Apis.ASSET_RES_FLAG;
		account = server.addAccount("player", "secret");
		// The stub's session for the account becomes the current sid, which server calls carry;
		// the last test checks the sid sent equals it.
		GlobalVars.currentSid = server.newSession(account);
	}

	@After
	public void tearDown() {
		// The controller's closing work queued on the main looper runs before the stub stops.
		WebViewCtrl.getInstance().finish();
		shadowOf(Looper.getMainLooper()).idle();
		server.stop();
	}

	/** The business's page as the core opens it through the shell in the SDK activity: its bridge. */
	public static WebBridge openPage(String business) {
		// The three empty strings leave every other page argument blank; the SdkActivity's start
		// is only recorded, so it is built from the next started intent.
		PageRouter.openBusiness(business, "", "", "");
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		SdkActivity activity = Robolectric.buildActivity(SdkActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The bridge is the object added to the web view under WebBridge.JS_INTERFACE_NAME.
		return (WebBridge) webViewOf(activity).getJavascriptInterface(WebBridge.JS_INTERFACE_NAME);
	}

	/** The page's web view, found in the activity's window as a player sees it. */
	public static ShadowWebView webViewOf(Activity activity) {
		return shadowOf(findWebView(activity.getWindow().getDecorView()));
	}

	/**
	 * Depth-first search in child order for the first WebView; returns null when the tree holds
	 * none.
	 */
	private static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = findWebView(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** @return the result ({status, message, keepCallback}) in a script the bridge sent the page */
	public static JSONObject answerOf(String script) throws Exception {
		// Takes the text between the first comma and the last ')' as JSON: for
		// javascript:bridge.callbackSuccess("SdkServerService7",{...}) that is the {...} object.
		return new JSONObject(script.substring(script.indexOf(',') + 1, script.lastIndexOf(')')));
	}

	/** Waits until the bridge sends the page a script containing the text. */
	public static String awaitScript(ShadowWebView webView, String text) throws InterruptedException {
		// Each 20 ms round idles the main looper and checks only the latest loaded URL; returns
		// that whole URL, or after 5000 ms throws an AssertionError naming the text and the last
		// URL.
		long deadline = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			String url = webView.getLastLoadedUrl();
			if (url != null && url.contains(text)) {
				return url;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no script with " + text + ", last: " + webView.getLastLoadedUrl());
	}

	@Test
	public void pageSendsSmsThroughPhoneServiceAndAMissingNumberOrUnknownServiceIsAnError() throws Exception {
		// A ready SIM and the manifest's requested permissions are put in place before the page
		// opens.
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
				.setSimState(TelephonyManager.SIM_STATE_READY);
		// the host grants the permissions the SDK's manifest asks for
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		WebBridge page = openPage("user_center");

		// With both dstAddr and text the status is OK and the shadowed SmsManager holds the
		// destination and text.
		JSONObject sent = new JSONObject(page.exec("PhoneService", "smsSendMessage", "PhoneService1",
				"{\"dstAddr\":\"10659\",\"text\":\"bind 123\"}"));
		assertEquals(ServiceResult.Status.OK.ordinal(), sent.getInt("status"));
		assertEquals("10659", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("bind 123", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());

		// Without dstAddr the status is ERROR, and the last sent message is still "bind 123", so
		// nothing new was sent.
		JSONObject missing = new JSONObject(page.exec("PhoneService", "smsSendMessage", "PhoneService2",
				"{\"text\":\"bind 456\"}"));
		assertEquals(ServiceResult.Status.ERROR.ordinal(), missing.getInt("status"));
		assertEquals("bind 123", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());

		// An unknown service name gives CLASS_NOT_FOUND_EXCEPTION; statuses travel as the enum's
		// ordinal.
		JSONObject unknown = new JSONObject(page.exec("NoSuchService", "x", "cb", "{}"));
		assertEquals(ServiceResult.Status.CLASS_NOT_FOUND_EXCEPTION.ordinal(), unknown.getInt("status"));
	}

	@Test
	public void pageCallsSdkServerAndTheAnswerComesBackToThePage() throws Exception {
		WebBridge page = openPage("user_center");
		// callSdkServer answers NO_RESULT at once; the server's answer comes later as a script
		// addressed to the same callback id.
		JSONObject pending = new JSONObject(page.exec("SdkServerService", "callSdkServer", "SdkServerService7",
				"{\"service\":\"ucid.user.verifyPassword\",\"data\":{\"password\":\"secret\"}}"));
		assertEquals(ServiceResult.Status.NO_RESULT.ordinal(), pending.getInt("status"));

		String script = awaitScript(webViewOf(page.getActivity()), "SdkServerService7");
		assertTrue(script, script.startsWith("javascript:bridge.callbackSuccess(\"SdkServerService7\","));
		assertEquals(account.ucid, answerOf(script).getJSONObject("message").getJSONObject("data").getInt("ucid"));

		// A wrong password comes back through callbackError for its own callback id.
		page.exec("SdkServerService", "callSdkServer", "SdkServerService8",
				"{\"service\":\"ucid.user.verifyPassword\",\"data\":{\"password\":\"wrong\"}}");
		script = awaitScript(webViewOf(page.getActivity()), "SdkServerService8");
		assertTrue(script, script.startsWith("javascript:bridge.callbackError(\"SdkServerService8\","));
	}

	@Test
	public void callSdkServerSendsSecuredFieldsAndSidAndRetriesOnceAfterKeyRefresh() throws Exception {
		JSONObject data = new JSONObject().put("password", "secret");
		JSONObject json = new JSONObject().put("service", "ucid.user.verifyPassword").put("data", data);
		// Called directly with an empty callback id, execute returns the server's answer itself,
		// with status OK.
		ServiceResult result = new SdkServerService().execute("callSdkServer", json, "");

		assertEquals(ServiceResult.Status.OK.ordinal(), result.getStatus());
		assertEquals(account.ucid, new JSONObject(result.getMessage()).getJSONObject("data").getInt("ucid"));
		List<JSONObject> requests = server.getRequests("ucid.user.verifyPassword");
		assertEquals(1, requests.size());
		JSONObject sent = requests.get(0).getJSONObject("data");
		assertEquals(GlobalVars.currentSid, sent.getString("sid"));
		// The password is not sent as given; SystemApis.decrypt with 2 turns the sent field back
		// into "secret".
		assertEquals("secret", SystemApis.decrypt(2, sent.getString("password")));

		// the server forgets the session key: 133, a new key, and the call once more
		SystemApis.expireKey();
		// Key refreshes are counted before the call, so the check below is relative to whatever
		// earlier steps caused.
		int keyRefreshes = server.getRequests("system.key.refresh").size();
		data = new JSONObject().put("password", "secret");
		json = new JSONObject().put("service", "ucid.user.verifyPassword").put("data", data);
		result = new SdkServerService().execute("callSdkServer", json, "");
		assertEquals(ServiceResult.Status.OK.ordinal(), result.getStatus());
		// Three in all: the first call, the request answered after the key expired, and the one
		// retry.
		assertEquals(3, server.getRequests("ucid.user.verifyPassword").size());
		// Exactly one more key refresh, so the retry happens once.
		assertEquals(keyRefreshes + 1, server.getRequests("system.key.refresh").size());
	}
}
