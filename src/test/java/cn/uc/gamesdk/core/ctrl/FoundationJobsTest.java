package cn.uc.gamesdk.core.ctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.uc.gamesdk.core.CoreDispatcher;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.net.HostConfigs;
import cn.uc.gamesdk.lib.util.ContextUtils;
import cn.uc.gamesdk.stub.SdkServerStub;

@RunWith(RobolectricTestRunner.class)
public class FoundationJobsTest {
	private SdkServerStub server;

	@Before
	public void setUp() throws Exception {
		server = SdkServerStub.start();
		CoreDispatcher.getInstance().setContext(RuntimeEnvironment.getApplication());
		HostConfigs.setDebugHost(server.getHost());
	}

	@After
	public void tearDown() {
		TokenStore.stop();
		server.stop();
	}

	@Test
	public void heartbeatSendsKeepaliveWithSidWhileInForeground() throws Exception {
		ContextUtils.init(RuntimeEnvironment.getApplication());
		Robolectric.buildActivity(Activity.class).setup();
		GlobalVars.currentSid = server.newSession(server.addAccount("player", "secret"));

		TokenStore.start();

		long deadline = System.currentTimeMillis() + 5000;
		while (server.getRequests("ucid.user.keepalive").isEmpty() && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
		assertEquals(GlobalVars.currentSid,
				server.getRequests("ucid.user.keepalive").get(0).getJSONObject("data").getString("sid"));
	}
}
