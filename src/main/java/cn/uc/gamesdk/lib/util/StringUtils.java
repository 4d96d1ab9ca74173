package cn.uc.gamesdk.lib.util;

import android.net.Uri;

import java.text.DecimalFormat;

/**
 * 字符串工具。
 */
public class StringUtils {
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	/**
	 * @return 为null、空串或只有空白字符时为true
	 */
	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	/**
	 * @return 两者都为null或内容相同时为true
	 */
	public static boolean isEqual(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * @return 非空且只含数字时为true
	 */
	public static boolean isNumeric(String s) {
		return isNotEmpty(s) && s.matches("\\d+");
	}

	public static boolean isHttpUrl(String s) {
		return s != null && (s.startsWith("http://") || s.startsWith("https://"));
	}

	public static boolean containsSpace(String s) {
		return s != null && s.matches(".*\\s.*");
	}

	/**
	 * @return 保留两位小数的金额
	 */
	public static String formatAmount(float amount) {
		return new DecimalFormat("0.00").format(amount);
	}

	/**
	 * @return 没有手机标识（IMEI），移动游戏计费须引导用户
	 */
	public static boolean needsGuide(String im) {
		return isBlank(im);
	}

	/**
	 * @return 地址中的主机名
	 */
	public static String getDomain(String url) {
		return Uri.parse(url).getHost();
	}
}
