/*
 * When passed to ApiClient.request, each field becomes a "data" key of the same name. versionCode
 * is an int, so it is sent as 0 when never set.
 */
package cn.uc.gamesdk.lib.net.param;

/**
 * system.game.check的请求参数：游戏的包名与版本。
 */
public class GameCheckParams {
	private String packageName;
	private int versionCode;
	private String versionName;

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}
}
