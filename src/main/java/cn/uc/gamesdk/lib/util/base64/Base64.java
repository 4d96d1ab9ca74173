package cn.uc.gamesdk.lib.util.base64;

/**
 * Base64编解码（无换行）。
 */
public class Base64 {
	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String text) throws Base64DecoderException {
		if (text == null) {
			throw new Base64DecoderException("null");
		}
		try {
			return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
