package cn.uc.gamesdk.lib.util.crypto;

import org.json.JSONObject;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import cn.uc.gamesdk.lib.config.SdkConfig;
import cn.uc.gamesdk.lib.net.ApiClient;
import cn.uc.gamesdk.lib.net.HttpResponse;
import cn.uc.gamesdk.lib.util.base64.Base64;

/**
 * 敏感字段（密码）的加密，结果为Base64的AES/ECB/PKCS5Padding密文：
 * 方式1用客户端与服务器约定的固定密钥（可保存在本地），方式2用服务器下发的会话密钥（system.key.refresh）。
 */
public class CryptoUtils {
	private static final String FIXED_KEY = "ucgamesdk@core34";
	private static String sessionKey = null;

	/**
	 * @param mode 1固定密钥，2会话密钥
	 * @return 密文，加密失败时为null
	 */
	public static String encrypt(int mode, String text) {
		String key = mode == 1 ? FIXED_KEY : sessionKey;
		if (key == null) {
			if (!refreshKey()) {
				return null;
			}
			key = sessionKey;
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
			return Base64.encode(cipher.doFinal(text.getBytes("UTF-8")));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 向服务器获取新的会话密钥
	 * 
	 * @return 是否获取成功
	 */
	public static boolean refreshKey() {
		HttpResponse response = ApiClient.request("system.key.refresh", new JSONObject(), SdkConfig.VERSION);
		String key = response.isSuccess() && response.getData() != null ? response.getData().optString("key") : "";
		if (key.length() != 16) {
			return false;
		}
		sessionKey = key;
		return true;
	}
}
