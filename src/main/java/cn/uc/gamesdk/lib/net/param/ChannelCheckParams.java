/*
 * Write-only parameter holder. When passed to ApiClient.request, its four field names become the
 * keys of "data", and fields never set are left out.
 */
package cn.uc.gamesdk.lib.net.param;

/**
 * system.channel.check的请求参数。
 */
public class ChannelCheckParams {
	private String deviceId;
	private String macAddress;
	private String osId;
	private String installId;

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public void setOsId(String osId) {
		this.osId = osId;
	}

	public void setInstallId(String installId) {
		this.installId = installId;
	}
}
