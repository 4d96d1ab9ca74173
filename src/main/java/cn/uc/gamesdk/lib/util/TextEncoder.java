package cn.uc.gamesdk.lib.util;

import java.io.UnsupportedEncodingException;

import cn.uc.gamesdk.lib.util.base64.Base64;

/**
 * 上传内容的传输编码：UTF-8文本的Base64。
 */
public class TextEncoder {
	public static String encode(String text) {
		if (text == null) {
			return null;
		}
		try {
			return Base64.encode(text.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
}
