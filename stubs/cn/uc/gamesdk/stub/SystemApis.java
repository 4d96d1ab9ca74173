/*
 * Stand-in for the SDK server's system APIs: log submission and the session key that
 * encrypts secured fields (see SdkServerStub).
 */
package cn.uc.gamesdk.stub;

import android.util.Base64;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SystemApis {
	/** The key agreed with the client for secured fields of mode 1. */
	static final String FIXED_KEY = "ucgamesdk@core34";
	private static String sessionKey = null;
	/** The decoded contents of every log submitted. */
	public static final List<String> logs = new ArrayList<String>();

	static void register(SdkServerStub server) {
		server.register("system.log.submit", new SdkServerStub.Api() {
			@Override
			public JSONObject handle(SdkServerStub server, JSONObject request) throws Exception {
				String content = request.getJSONObject("data").optString("content");
				synchronized (logs) {
					logs.add(new String(Base64.decode(content, Base64.DEFAULT), "UTF-8"));
				}
				return SdkServerStub.ok(null);
			}
		});
		server.register("system.key.refresh", new SdkServerStub.Api() {
			@Override
			public JSONObject handle(SdkServerStub server, JSONObject request) throws Exception {
				sessionKey = UUID.randomUUID().toString().substring(0, 16);
				return SdkServerStub.ok(new JSONObject().put("key", sessionKey));
			}
		});
	}

	/** Forgets the session key, as when it expires: mode-2 fields then fail with code 133. */
	public static void expireKey() {
		sessionKey = null;
	}

	/**
	 * Decrypts a secured field.
	 * 
	 * @return the plain text, or null when it can't be decrypted (no or another session key)
	 */
	public static String decrypt(int mode, String text) {
		String key = mode == 1 ? FIXED_KEY : sessionKey;
		if (key == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
			return new String(cipher.doFinal(Base64.decode(text, Base64.DEFAULT)), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
}
