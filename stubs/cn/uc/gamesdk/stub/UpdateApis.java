/*
 * Stand-in for the SDK server's game-update API (system.game.check, see SdkServerStub): it holds
 * the latest version of the game and answers from the versionCode the SDK sends. The APK files
 * themselves are served with SdkServerStub.putFile / getFileUrl.
 */
package cn.uc.gamesdk.stub;

import org.json.JSONObject;

public class UpdateApis {
	private static int latestCode;
	private static int minCode;
	private static String updateUrl;
	private static String desc;

	static void register(SdkServerStub server) {
		setLatestVersion(0, 0, "", "");
		server.register("system.game.check", new SdkServerStub.Api() {
			@Override
			public JSONObject handle(SdkServerStub server, JSONObject request) throws Exception {
				JSONObject data = request.getJSONObject("data");
				if (data.optString("packageName").length() == 0) {
					return SdkServerStub.fail(-4, "包名缺失");
				}
				int versionCode = data.optInt("versionCode");
				JSONObject answer = new JSONObject();
				synchronized (UpdateApis.class) {
					answer.put("isNeedUpdate", versionCode < latestCode ? 1 : 0);
					answer.put("isForceUpdate", versionCode < minCode ? 1 : 0);
					if (versionCode < latestCode) {
						answer.put("updateUrl", updateUrl).put("desc", desc);
					}
				}
				return SdkServerStub.ok(answer);
			}
		});
	}

	/**
	 * Sets the latest version the server knows.
	 * 
	 * @param code its versionCode: an older one sent is told to update
	 * @param min the lowest versionCode still allowed: an older one must update (forced)
	 */
	public static synchronized void setLatestVersion(int code, int min, String url, String description) {
		latestCode = code;
		minCode = min;
		updateUrl = url;
		desc = description;
	}
}
