package cn.uc.gamesdk.lib.util.codec;

import java.security.MessageDigest;

/**
 * 摘要工具。
 */
public class Md5Utils {

	/**
	 * @return 文本（UTF-8）的MD5，32位小写十六进制
	 */
	public static String hash(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
