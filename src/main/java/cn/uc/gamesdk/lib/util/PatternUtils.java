package cn.uc.gamesdk.lib.util;

import java.util.regex.Pattern;

/**
 * 地址的通配匹配：模式中的*匹配任意字符（包括空），其余字符按原样匹配。
 */
public class PatternUtils {
	/**
	 * @return 整个地址与模式匹配，如"user/*.html"匹配"user/index.html"
	 */
	public static boolean matches(String url, String pattern) {
		if (url == null || pattern == null) {
			return false;
		}
		String[] parts = pattern.split("\\*", -1);
		StringBuilder regex = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				regex.append(".*");
			}
			regex.append(Pattern.quote(parts[i]));
		}
		return Pattern.matches(regex.toString(), url);
	}
}
