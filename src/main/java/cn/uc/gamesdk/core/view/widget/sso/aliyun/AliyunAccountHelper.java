/*
 * Connects to the device's Aliyun account system through Android's AccountManager: it checks
 * support, finds the account, opens the login screen and fetches an auth token. isSsoSupported
 * needs three things: an authenticator for the Aliyun account type, a client version of at least
 * SDK_VERSION, and both account permissions. getYunOSAccount returns the first such account.
 * getAuthToken sends that account with the dynamic code and app key to the authenticator on a
 * background thread, then gives the token, or null, to the callback on the main thread. The app
 * key is read once, when the class is first used.
 */
package cn.uc.gamesdk.core.view.widget.sso.aliyun;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorDescription;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import cn.uc.gamesdk.core.ctrl.ThirdPartyLoginCtrl;
import cn.uc.gamesdk.core.view.widget.config.ThirdPartyInfo;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.global.UniversalCallback;

/**
 * 阿里云SSO帮助类
 */
public class AliyunAccountHelper {

	/** TAG */
	private static final String TAG = "AliyunAccountHelper";
	/** 云用户账号类型 */
	private static final String ALIYUN_ACCOUNT_TYPE = "com.aliyun.tyid";
	/** 云用户认证类型 */
	private static final String PARTNER_AUTH_TYPE = "partner";
	/** 服务器返回成功的Code值 */
	private static final int SUCCESS_CODE = 200;
	/** 动态码为空时的Code值 */
	private static final int ERROR_CODE_INVALID = -1000;
	/** Bundle中code字段的键名 */
	private static final String CODE_KEY = "code";
	/** 应用Appkey */
	private static String appKey = "";
	/** 支持获取token要求的客户端版本号 */
	private static final String SDK_VERSION = "2.4.1";
	
	static {
		// Runs once when the class is first used. If no Aliyun info is found, appKey keeps its
		// initial value and is still sent with every token request.
		ThirdPartyInfo info = ThirdPartyLoginCtrl.findThirdPartyInfo("aliyun");
		if (info != null) {
			appKey = info.getAppKey();
		}
	}

	/**
	 * 获取用户AuthToken，用于通过阿里云SSO认证
	 * @param account 阿里云账号
	 * @param dynamicCode 本次登录的动态码
	 * @param context Context对象
	 * @param callback 回调通知结果
	 */
	public static void getAuthToken(final Account account, final String dynamicCode, final Context context, final UniversalCallback<String> callback){
		Logger.info(TAG, "getAccountAuthToken", "account:" + account + " dynamicCode:" + dynamicCode);
		// getAuthTokenInternal blocks on AccountManagerFuture.getResult, so it runs in
		// doInBackground. onPostExecute then invokes the callback on the main thread.
		new AsyncTask<Void, Void, Bundle>(){
			@Override
			protected Bundle doInBackground(Void... params) {
				// 获取阿里云SSO认证的authToken
				return getAuthTokenInternal(account, dynamicCode, context);
			}

			@Override
			protected void onPostExecute(Bundle bundle) {
				String token = null;
				// A token is read only when the bundle exists and its code is 200. A null bundle
				// from a failed request, or the -1000 code for an empty dynamic code, leaves token
				// null.
				if(bundle!=null && bundle.getInt(CODE_KEY) == SUCCESS_CODE){
					token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
				}
				// Logs only whether a token arrived, never the token itself.
				Logger.info(TAG, "getAccountAuthToken", "token:" + (token == null ? "null" : "received"));
				// The first argument is -2 whether or not a token arrived, so callers tell the
				// outcome by whether the token is null.
				callback.callback(-2, token);
			}
		}.execute();
	}
	
	/**
	 * 检查是否有获取云账号必要权限
	 * @return true有相关权限，false没有相关权限
	 */
	private static boolean checkManifestPermission() {
		boolean result = false;
		// Checks the permissions of the app held in GlobalVars.context, not the context passed to
		// the public methods.
		PackageManager packageManager = GlobalVars.context.getPackageManager();
		String packname = GlobalVars.context.getPackageName();
		// 是否允许该程序访问云账号
		boolean getAccounts = (packageManager.checkPermission("android.permission.GET_ACCOUNTS", packname) == packageManager.PERMISSION_GRANTED);
		// 是否允许登录云账号
		boolean authAccounts = (packageManager.checkPermission("android.permission.AUTHENTICATE_ACCOUNTS", packname) == packageManager.PERMISSION_GRANTED);
		// Both permissions are required. If either one is missing, the check fails.
		if(getAccounts && authAccounts){
			result = true;
		}
		Logger.info(TAG, "checkManifestPermision", "result:" + result);
		return result;
	}

	/**
	 * 跳转至阿里云登录界面
	 * @param activity 拉起登录页的Activity
	 * @param requestCode 返回类型标准值
	 * @return true：拉起登录成功  false：拉起登录失败
	 */
	public static boolean startLoginActivity(Activity activity, int requestCode){
		boolean result = false;
		try{
			// An implicit intent, so any installed activity that handles this action may answer
			// it.
			Intent intent = new Intent("com.yunos.account.action.LOGIN");
			// The login result returns to the activity's onActivityResult under requestCode.
			activity.startActivityForResult(intent, requestCode);
			result = true;
		} catch (ActivityNotFoundException exception){
		}
		// Returns false only when no activity handles the action. Other exceptions from
		// startActivityForResult propagate to the caller.
		return result;
	}

	/**
	 * 判断当前设备是否支持阿里云用户体系
	 * @param context 上下文对象
	 * @return true支持，false不支持
	 */
	public static boolean isSsoSupported(Context context){
		boolean result = false;
		// 获取阿里云用户服务客户端版本号
		String version = getSsoAppVersion(context);
		// A missing authenticator or unreadable package version gives null or empty here. The
		// result then stays false and the permissions are never checked.
		if(!TextUtils.isEmpty(version)){
			// Versions are compared part by part as numbers against SDK_VERSION, e.g. 2.10.0 >= 2.4.1.
			result = compareVersion(version, SDK_VERSION) >= 0;
			// 判断是否具有获取云账号必要权限
			result = result && checkManifestPermission() ? true : false;
		}
		Logger.info(TAG, "isSSOSupport", "result：" + result);
		return result;
	}

	/**
	 * 按点分的各段数字比较版本号，缺少的段按0，非数字部分不计
	 * @return 负数、0、正数：v1低于、等于、高于v2
	 */
	private static int compareVersion(String v1, String v2) {
		// split takes a regex, hence the escaped dot, so "2.4.1" gives three parts.
		String[] a = v1.split("\\.");
		String[] b = v2.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			// 去掉非数字部分与前导0后，位数多的大，位数相同时逐位比较
			String x = i < a.length ? a[i].replaceAll("\\D.*", "").replaceFirst("^0+", "") : "";
			String y = i < b.length ? b[i].replaceAll("\\D.*", "").replaceFirst("^0+", "") : "";
			// Comparing lengths first orders digit strings numerically without parsing, so long
			// parts cannot overflow. For example, in "2.4" against "2.4.1", the third parts are
			// empty and "1", giving -1, so 2.4 is lower.
			int diff = x.length() != y.length() ? x.length() - y.length() : x.compareTo(y);
			if (diff != 0) {
				return diff;
			}
		}
		return 0;
	}

	/**
	 * 获取阿里云账号
	 * @return Account 云帐号对象
	 */
	@SuppressLint("NewApi")
	public static Account getYunOSAccount(Context context) {
		Account account = null;
		// Only accounts of the Aliyun type are listed. The first is used and any others are
		// ignored.
		Account[] accountList = AccountManager.get(context).getAccountsByType(ALIYUN_ACCOUNT_TYPE);
		int len = accountList.length;
		if (len > 0) {
			account = accountList[0];
		}
		Logger.info(TAG, "getYunOSAccount", "account:" + (account == null ? "null" : "account.name:" + account.name + " account.type:" + account.type));
		return account;
	}

	/**
	 * 使用SSO进行用户认证
	 * @param account 帐号体系返回的Account用于身份认证
	 * @param dynamicCode 本次登录的动态码
	 * @return Bundle类型的云认证结果
	 */
	@SuppressLint("NewApi")
	private static Bundle getAuthTokenInternal(Account account, String dynamicCode, Context context) {
		Bundle options = null; 
		// A null or empty dynamic code skips the request and returns a bundle with code -1000,
		// which the caller treats as no token.
		if(TextUtils.isEmpty(dynamicCode)){
			options = new Bundle();
			options.putInt(CODE_KEY, ERROR_CODE_INVALID);
		}
		else {
			Bundle authOptions = new Bundle();
			authOptions.putString("appkey", appKey);
			authOptions.putString(CODE_KEY, dynamicCode);
			// notifyAuthFailure is false and no callback or handler is given, so the result is
			// obtained only by blocking on getResult.
			AccountManagerFuture<Bundle> future = AccountManager.get(context).getAuthToken(account, PARTNER_AUTH_TYPE, authOptions, false, null, null);
			try {
				// Any exception here, such as a cancellation or an authenticator error, is logged
				// and leaves options null.
				options = future.getResult();
			} catch (Exception e) {
				Logger.error(TAG, "getTokenInternal", "获取token失败");
			}
		}
		return options;
	}

	/**
	 * 获取阿里云账号客户端版本号
	 * @return String 版本号
	 */
	@SuppressLint("NewApi")
	private static String getSsoAppVersion(Context context){
		AuthenticatorDescription ad = null;
		AuthenticatorDescription[] as = AccountManager.get(context).getAuthenticatorTypes();
		// Scans all registered authenticators. ad is reset to null after each mismatch, so after
		// the loop it is non-null only when a match was found.
		for (int i = 0, len = as.length; i < len; i++) {
			ad = as[i];
			if (ad.type.equals(ALIYUN_ACCOUNT_TYPE)) {
				break;
			}
			ad = null;
		}
		String version = null;
		if (ad!=null) {
			String p = ad.packageName;
			try {
				// Reads the versionName of the authenticator's package. If that package is not
				// found, version stays null.
				version = context.getPackageManager().getPackageInfo(p, 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		Logger.info(TAG, "getSsoAppVersion", "version：" + version);
		return version;
	}

}
