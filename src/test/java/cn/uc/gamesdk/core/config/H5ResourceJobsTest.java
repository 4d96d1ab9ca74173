/*
 * Checks how the H5 page entry table is built, both from the project in the assets and from a
 * downloaded package. LoginFlags.checkResource reports whether the pages for a resFlag are ready.
 * The CheckAndDownload and Unzip commands fetch and install a package through CoreDispatcher.
 * UiRexConfig.initUIHtmlEntryConf reloads the table, and getEntryUrl resolves a client API code to
 * a file URL. setUp begins each test as a first start on the asset flag, and the tests then check
 * the asset entries, a downloaded project, and broken packages.
 */
package cn.uc.gamesdk.core.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.core.CoreDispatcher;
import cn.uc.gamesdk.iface.Commands;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.global.UniversalCallback;
import cn.uc.gamesdk.lib.net.HostConfigs;
import cn.uc.gamesdk.lib.prefs.SdkPrefs;
import cn.uc.gamesdk.stub.H5Apis;
import cn.uc.gamesdk.stub.SdkServerStub;

/**
 * H5 resources: the entry table from the assets project on a first start, and from a project
 * that CheckAndDownload + Unzip (as init runs them) download, unzip and store.
 */
@RunWith(RobolectricTestRunner.class)
public class H5ResourceJobsTest {
	/** Every client API code that the code opens a page for. */
	private static final String[] CLIENT_APIS = { "user_center", "codecenter", "bbs", "strategy", "feedback",
			"forget_pwd", "login", "user", "alpha_code", "game_not_open", "pay", "agreement" };

	private SdkServerStub server;

	@Before
	public void setUp() throws Exception {
		server = SdkServerStub.start();
		CoreDispatcher.getInstance().setContext(RuntimeEnvironment.getApplication());
		HostConfigs.setDebugHost(server.getHost());
		// a first start: the server assigns the flag of the project that ships in the assets
		GlobalVars.resFlag = H5Apis.ASSET_RES_FLAG;
		// On a first start the asset project must already count as ready; every test starts from
		// that state.
		assertTrue(checkResource(H5Apis.ASSET_RES_FLAG));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static boolean checkResource(String resFlag) {
		// The array is read right after the call, so the answer is seen only if the callback ran
		// before checkResource returned; otherwise false is returned.
		final boolean[] ready = new boolean[1];
		LoginFlags.checkResource(SdkPrefs.getRexConfigOption(), resFlag, new UniversalCallback<Boolean>() {
			@Override
			public void callback(Integer code, Boolean htmlReady) {
				ready[0] = htmlReady;
			}
		});
		return ready[0];
	}

	/** Runs a command as InitController does and returns the code its listener got (once). */
	private static int invoke(Commands command, Bundle params) {
		// Slot 0 keeps the code and slot 1 counts the calls. Checking the count at once requires
		// the command to answer before invoke returns, exactly one time.
		final int[] result = { 0, 0 };
		CoreDispatcher.getInstance().getDispatcher(command).invoke(command, params, null,
				new UCCallbackListener<String>() {
					@Override
					public void callback(int code, String msg) {
						result[0] = code;
						result[1]++;
					}
				});
		assertEquals("listener called once", 1, result[1]);
		return result[0];
	}

	private static int checkAndDownload() {
		// Passes the same fields init passes; forceUpdate makes the check download whatever the
		// server offers for the flag.
		Bundle bundle = new Bundle();
		bundle.putInt("action", 0);
		bundle.putInt("updateFreq", 0);
		bundle.putBoolean("forceUpdate", true);
		return invoke(Commands.CheckAndDownload, bundle);
	}

	private static int unzip() {
		Bundle bundle = new Bundle();
		bundle.putInt("action", 0);
		return invoke(Commands.Unzip, bundle);
	}

	@Test
	public void firstStartTakesEveryEntryFromTheAssetsProject() throws Exception {
		for (String api : CLIENT_APIS) {
			String url = UiRexConfig.getEntryUrl(api);
			String prefix = "file:///android_asset/";
			// Each entry must sit under the asset project's folder for its own API code.
			assertTrue(api + ": " + url, url.startsWith(prefix + "ucgamesdk/ui/sdkui/" + api + "/"));
			// AssetManager.open throws when the file is missing, so opening and closing it proves
			// the entry exists.
			RuntimeEnvironment.getApplication().getAssets().open(url.substring(prefix.length())).close();
		}
		assertEquals("file:///android_asset/ucgamesdk/ui/sdkui/forget_pwd/findPasswd.html",
				UiRexConfig.getEntryUrl("forget_pwd"));
	}

	@Test
	public void downloadedProjectIsUnzippedStoredAndServesTheEntries() throws Exception {
		// The package's project is "sdkui2" while its flag is "sdkui_2"; the install folder below
		// takes the project name.
		H5Apis.putPackage(server, "sdkui_2", "sdkui2", "20240202000000",
				H5Apis.buildPackage("sdkui2", "20240202000000", "sdkui_2"));
		GlobalVars.resFlag = "sdkui_2";
		// Before the download nothing is stored for the new flag, so its pages are not ready.
		assertFalse(checkResource("sdkui_2"));

		assertEquals(0, checkAndDownload());
		assertEquals(0, unzip());
		assertTrue(UiRexConfig.initUIHtmlEntryConf());

		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ucgamesdk/ui/sdkui2");
		for (String api : CLIENT_APIS) {
			String url = UiRexConfig.getEntryUrl(api);
			assertTrue(api + ": " + url, url.startsWith("file://" + dir.getAbsolutePath() + "/" + api + "/"));
			assertTrue(url, new File(url.substring("file://".length())).isFile());
		}
		// stored: the next start finds the project for this flag
		assertTrue(checkResource("sdkui_2"));
		assertTrue(UiRexConfig.getEntryUrl("login").startsWith("file://" + dir.getAbsolutePath()));
	}

	@Test
	public void brokenOrIncompletePackageFailsAndKeepsTheTable() throws Exception {
		String before = UiRexConfig.getEntryUrl("user_center");

		// The download itself succeeds with 0; only unzipping the non-zip bytes fails with -2.
		H5Apis.putPackage(server, H5Apis.ASSET_RES_FLAG, "sdkui3", "20240303000000", "not a zip".getBytes("UTF-8"));
		assertEquals(0, checkAndDownload());
		assertEquals(-2, unzip());

		// a package that lacks nodes for the client APIs
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		zip.putNextEntry(new ZipEntry("ucgamesdk/ui/list.xml"));
		zip.write(("<project nbr=\"sdkui4\" packTime=\"1\" resFlag=\"" + H5Apis.ASSET_RES_FLAG + "\">"
				+ "<node code=\"login\" version=\"1\" entry=\"index.html\"/></project>").getBytes("UTF-8"));
		zip.putNextEntry(new ZipEntry("login/index.html"));
		zip.write("<html></html>".getBytes("UTF-8"));
		zip.close();
		H5Apis.putPackage(server, H5Apis.ASSET_RES_FLAG, "sdkui4", "20240404000000", out.toByteArray());
		assertEquals(0, checkAndDownload());
		assertEquals(-2, unzip());

		// After both failures the table still loads and still points where it did, and the
		// rejected project leaves no folder behind.
		assertTrue(UiRexConfig.initUIHtmlEntryConf());
		assertEquals(before, UiRexConfig.getEntryUrl("user_center"));
		assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "ucgamesdk/ui/sdkui4").exists());

		// no package for the flag: nothing to download, nothing to install
		GlobalVars.resFlag = "none";
		assertEquals(0, checkAndDownload());
		assertEquals(0, unzip());
	}
}
