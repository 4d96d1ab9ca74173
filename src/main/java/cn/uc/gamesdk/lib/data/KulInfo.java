/*
 * Mutable bean for a billing user's authorisation details and the network timing used with them.
 * The four strings start empty rather than null, and both timeouts default to 30 seconds.
 */
package cn.uc.gamesdk.lib.data;

/**
 * 中国移动话费计费的KUL信息（计费用户的授权）：用户、授权码、鉴权地址及联网参数。
 */
public class KulInfo {
	/**
	 * The setters store whatever they are given with no checks, including null, which replaces
	 * these empty defaults.
	 */
	private String userId = "";
	private String authKey = "";
	private String authUrl = "";
	private String deviceId = "";
	/** 连接超时（秒） */
	private int connectTimeout = 30;
	/** 读取超时（秒） */
	private int readTimeout = 30;
	/** 鉴权后登录前需等待的秒数 */
	private int waitSeconds = 0;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getAuthKey() {
		return authKey;
	}

	public void setAuthKey(String authKey) {
		this.authKey = authKey;
	}

	public String getAuthUrl() {
		return authUrl;
	}

	public void setAuthUrl(String authUrl) {
		this.authUrl = authUrl;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public int getWaitSeconds() {
		return waitSeconds;
	}

	public void setWaitSeconds(int waitSeconds) {
		this.waitSeconds = waitSeconds;
	}
}
