/*
 * Stand-in for the SDK server's system config sync (system.config.sync, see SdkServerStub) that
 * init starts: it holds the system config (switches, blocked APIs, login face type, heartbeat
 * interval, floating menu, adverts, log upload flags and limit, exit-dialog content, third-party
 * login pages) and answers the part the request's type asks for: 0 all of it, 2 the floating menu
 * only.
 */
package cn.uc.gamesdk.stub;

import org.json.JSONObject;

public class InitApis {
	private static JSONObject config;

	static void register(SdkServerStub server) {
		setConfig(new JSONObject());
		server.register("system.config.sync", new SdkServerStub.Api() {
			@Override
			public JSONObject handle(SdkServerStub server, JSONObject request) throws Exception {
				int type = request.getJSONObject("data").optInt("type", 0);
				synchronized (InitApis.class) {
					if (type == 0) {
						return SdkServerStub.ok(new JSONObject(config.toString()));
					}
					if (type == 2) {
						JSONObject part = new JSONObject();
						part.putOpt("floatMenu", config.opt("floatMenu"));
						return SdkServerStub.ok(part);
					}
				}
				return SdkServerStub.fail(-4, "unknown config type " + type);
			}
		});
	}

	/** Sets the system config the server hands out. */
	public static synchronized void setConfig(JSONObject systemConfig) {
		config = systemConfig;
	}
}
