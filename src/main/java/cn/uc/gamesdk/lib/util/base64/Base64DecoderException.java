package cn.uc.gamesdk.lib.util.base64;

/**
 * Base64文本无法解码。
 */
public class Base64DecoderException extends Exception {
	private static final long serialVersionUID = 1L;

	public Base64DecoderException(String message) {
		super(message);
	}
}
