/*
 * Stand-in for the SDK server's session APIs (ucid.*): heartbeat, VIP, game data
 * (see SdkServerStub). Each needs the game's parameters (code -4 without them) and the sid of
 * a session (code 11 for an unknown sid).
 */
package cn.uc.gamesdk.stub;

import org.json.JSONObject;

public class UcidApis {
	/** @return the failure answer for a request without game parameters or session, else null */
	static JSONObject checkSession(SdkServerStub server, JSONObject request) throws Exception {
		if (request.optJSONObject("game") == null || request.getJSONObject("game").optInt("gameId") == 0) {
			return SdkServerStub.fail(-4, "游戏参数缺失");
		}
		return server.sessionAccount(request) == null ? SdkServerStub.fail(11, "会话已失效") : null;
	}

	static void register(SdkServerStub server) {
		server.register("ucid.user.keepalive", new SdkServerStub.Api() {
			@Override
			public JSONObject handle(SdkServerStub server, JSONObject request) throws Exception {
				JSONObject failure = checkSession(server, request);
				return failure != null ? failure : SdkServerStub.ok(null);
			}
		});
		server.register("ucid.vip.isVip", new SdkServerStub.Api() {
			@Override
			public JSONObject handle(SdkServerStub server, JSONObject request) throws Exception {
				JSONObject failure = checkSession(server, request);
				if (failure != null) {
					return failure;
				}
				SdkServerStub.Account account = server.sessionAccount(request);
				return SdkServerStub.ok(new JSONObject().put("status", account.vip ? 1 : 0));
			}
		});
		server.register("ucid.vip.info", new SdkServerStub.Api() {
			@Override
			public JSONObject handle(SdkServerStub server, JSONObject request) throws Exception {
				JSONObject failure = checkSession(server, request);
				if (failure != null) {
					return failure;
				}
				SdkServerStub.Account account = server.sessionAccount(request);
				return SdkServerStub.ok(new JSONObject().put("ucid", account.ucid).put("isVip", account.vip));
			}
		});
		server.register("ucid.game.gameData", new SdkServerStub.Api() {
			@Override
			public JSONObject handle(SdkServerStub server, JSONObject request) throws Exception {
				JSONObject failure = checkSession(server, request);
				return failure != null ? failure : SdkServerStub.ok(null);
			}
		});
	}
}
