/*
 * Stand-in for the pay centre's paycenter.upoint.autoLogin (see SdkServerStub): for the session's
 * account and the game's data.gameId it answers the address of the recharge page asked for
 * (data.upayPage), logged in for that account and data.serverId.
 */
package cn.uc.gamesdk.stub;

import org.json.JSONObject;

public class RechargeApis {
	static void register(SdkServerStub server) {
		server.register("paycenter.upoint.autoLogin", new SdkServerStub.Api() {
			@Override
			public JSONObject handle(SdkServerStub server, JSONObject request) throws Exception {
				SdkServerStub.Account account = server.sessionAccount(request);
				if (account == null) {
					return SdkServerStub.fail(11, "会话已失效");
				}
				JSONObject data = request.getJSONObject("data");
				if (data.optInt("gameId") <= 0) {
					return SdkServerStub.fail(-4, "游戏参数缺失");
				}
				String url = server.getHost() + "/upoint/" + data.optString("upayPage") + "?ucid=" + account.ucid
						+ "&gameId=" + data.getInt("gameId") + "&serverId=" + data.optInt("serverId");
				return SdkServerStub.ok(new JSONObject().put("url", url));
			}
		});
	}
}
