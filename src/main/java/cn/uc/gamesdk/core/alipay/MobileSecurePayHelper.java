/*
 * Reports whether the secure-pay plugin app is installed by asking the package manager for its
 * package info; a NameNotFoundException means it is absent.
 */
package cn.uc.gamesdk.core.alipay;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 支付宝安全支付插件的检测。
 */
public class MobileSecurePayHelper {
	/** 安全支付插件的应用包名 */
	static final String PLUGIN_PACKAGE = "com.alipay.android.app";

	private final Context context;

	public MobileSecurePayHelper(Context context) {
		this.context = context;
	}

	/**
	 * @return 已安装安全支付插件
	 */
	public boolean detectMobile_sp() {
		try {
			context.getPackageManager().getPackageInfo(PLUGIN_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
