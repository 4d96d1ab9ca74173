/*
 * Stand-in for the SDK server's session APIs (ucid.*): heartbeat, VIP, game data
 * (see SdkServerStub). Each needs the sid of a session; an unknown sid answers code 11.
 */
package cn.uc.gamesdk.stub;

import org.json.JSONObject;

public class UcidApis {
	static void register(SdkServerStub server) {
		server.register("ucid.user.keepalive", new SdkServerStub.Api() {
			@Override
			public JSONObject handle(SdkServerStub server, JSONObject request) throws Exception {
				return server.sessionAccount(request) == null ? SdkServerStub.fail(11, "会话已失效")
						: SdkServerStub.ok(null);
			}
		});
		server.register("ucid.vip.isVip", new SdkServerStub.Api() {
			@Override
			public JSONObject handle(SdkServerStub server, JSONObject request) throws Exception {
				SdkServerStub.Account account = server.sessionAccount(request);
				if (account == null) {
					return SdkServerStub.fail(11, "会话已失效");
				}
				return SdkServerStub.ok(new JSONObject().put("status", account.vip ? 1 : 0));
			}
		});
		server.register("ucid.vip.info", new SdkServerStub.Api() {
			@Override
			public JSONObject handle(SdkServerStub server, JSONObject request) throws Exception {
				SdkServerStub.Account account = server.sessionAccount(request);
				if (account == null) {
					return SdkServerStub.fail(11, "会话已失效");
				}
				return SdkServerStub.ok(new JSONObject().put("ucid", account.ucid).put("isVip", account.vip));
			}
		});
		server.register("ucid.game.gameData", new SdkServerStub.Api() {
			@Override
			public JSONObject handle(SdkServerStub server, JSONObject request) throws Exception {
				return server.sessionAccount(request) == null ? SdkServerStub.fail(11, "会话已失效")
						: SdkServerStub.ok(null);
			}
		});
	}
}
