package cn.uc.gamesdk.lib.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * 设备信息。
 */
public class DeviceInfo {

	public static String getDeviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	public static String getMacAddress(Context context) {
		try {
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
			return info == null || info.getMacAddress() == null ? "" : info.getMacAddress();
		} catch (SecurityException e) {
			return "";
		}
	}

	/**
	 * @return 系统标识，如"android_34"
	 */
	public static String getOsId(Context context) {
		return "android_" + Build.VERSION.SDK_INT;
	}

	/**
	 * @return 本次安装的标识，首次取时生成并保存
	 */
	public static synchronized String getInstallId(Context context) {
		android.content.SharedPreferences prefs = context.getSharedPreferences("ucgamesdk_device", Context.MODE_PRIVATE);
		String id = prefs.getString("installId", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("installId", id).commit();
		}
		return id;
	}

	public static String getImei(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm == null ? null : tm.getDeviceId();
			return imei == null ? "" : imei;
		} catch (SecurityException e) {
			return "";
		}
	}

	/**
	 * @return SIM卡可用
	 */
	public static boolean isSimAvailable(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
	}
}
