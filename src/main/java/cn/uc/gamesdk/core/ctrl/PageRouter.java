/*
 * Gathers the core module's entry points for reaching the SDK server and its web interface.
 * callSdkServer adds the session id to the caller's data and returns ApiClient's response.
 * startUiBusiness and openBusiness both pack page details into a Bundle inside an Intent, then
 * pass that Intent, wrapped in a second Bundle, to the SDK callback listener with code 0.
 * handleBackGame and attachCloseListener cover leaving a page and being told when a business page
 * closes.
 */
package cn.uc.gamesdk.core.ctrl;

import android.content.Intent;
import android.os.Bundle;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.core.CoreDispatcher;
import cn.uc.gamesdk.core.callback.CpCallbackNotifier;
import cn.uc.gamesdk.core.ctrl2.WebViewCtrl;
import cn.uc.gamesdk.core.global.CallbackRegistry;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.net.ApiClient;
import cn.uc.gamesdk.lib.net.HttpResponse;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.service.CommonService;

import org.json.JSONException;
import org.json.JSONObject;

public class PageRouter {
	private static final String logTag = "CommonCtrl";

	/**
	 * 通过传入的JSONObject类型的参数数据，向Sdk服务发送请求，并返回请求结果
	 * 
	 * @param paramObj JSONObject类型的参数数据，其中包括的参数有：
	 * <ul>
	 *   <li>url - 请求地址，可以为空。</li>
	 *   <li>service - SDK服务的方法名称。</li>
	 *   <li>data - JSONObject类型的SDK服务数据，可以为空。</li>
	 * </ul>
	 * 
	 * @return HttpResponse 请求响应的内容
	 */
	public static HttpResponse callSdkServer(JSONObject paramObj) {
		HttpResponse ret;
		try {
			// A missing url stays null and a missing service becomes the empty string; both are
			// passed on unchanged.
			String url = paramObj.optString("url", null);
			String service = paramObj.optString("service");
			JSONObject data = paramObj.optJSONObject("data");
			// Missing or non-object data is replaced by an empty object; in either case the
			// current sid is then put in, replacing any sid the caller sent.
			if (data == null) {
				data = new JSONObject();
				Logger.warn(logTag, "callSdkServer", "paramObj 没有data传递");
			}
			// 填充data数据
			data.put("sid", GlobalVars.currentSid);
			// 调用API接口
			ret = ApiClient.request(url, service, data.toString(), "core_3.4.17");
		} catch (JSONException e) {
			Logger.report(logTag, "callSdkServer", "json", e.getMessage(), e, 2, "core_3.4.17");
			// On a JSON error the caller gets whatever HttpResponse.parse makes of an empty
			// string, not an exception.
			ret = HttpResponse.parse("");
		}
		return ret;
	}

	/**
	 * 通过传入的SDK界面标志，启动相应的页面 
	 * 
	 * @param uiBusiness 界面标志
	 * @param url 页面地址
	 */
	public static void startUiBusiness(String uiBusiness, String url){
		//处理打开窗口请求
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("uiBusiness", uiBusiness);
		bundle.putString("url", url);
		bundle.putInt("activity_work_type", 2);
		bundle.putString("from", "core");
		// The intent carries the page bundle under "data" and is itself nested under "intent", the
		// same layout openBusiness uses.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("data", bundle);
		Bundle bundle2 = new Bundle();
		bundle2.putParcelable("intent", intent);
		CoreDispatcher.getInstance().getSdkCallbackListener()
				.callback(0, bundle2);
	}

	/**
	 * 按H5入口打开业务界面
	 * 
	 * @param h5EntryKey 界面入口（资源项目中的入口key）
	 * @param uiHash 页面的hash，可以为空
	 * @param uiGetParams 页面的参数，可以为空
	 * @param uiBusiness 界面关闭时回调游戏所用的业务，为空时即界面入口
	 */
	public static void openBusiness(String h5EntryKey, String uiHash, String uiGetParams, String uiBusiness) {
		Bundle bundle = new Bundle();
		bundle.putString("h5EntryKey", h5EntryKey);
		bundle.putString("uiHash", uiHash);
		bundle.putString("uiGetParams", uiGetParams);
		// A null or empty uiBusiness falls back to the entry key; for example, openBusiness("pay",
		// null, null, "") stores "pay" as uiBusiness.
		bundle.putString("uiBusiness", uiBusiness == null || uiBusiness.length() == 0 ? h5EntryKey : uiBusiness);
		bundle.putInt("activity_work_type", 2);
		bundle.putString("from", "core");
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("data", bundle);
		Bundle bundle2 = new Bundle();
		bundle2.putParcelable("intent", intent);
		CoreDispatcher.getInstance().getSdkCallbackListener()
				.callback(0, bundle2);
	}

	/**
	 * 顶栏"返回游戏"：H5页面是从本地界面打开的（CommonService.currentNativeSourcePageInfo）时，关闭页面回到该界面；
	 * 页面盖在登录控件上时，如控件的返回键，游戏得到取消登录
	 * 
	 * @return 已处理；false时由调用者关闭SDK界面，返回游戏
	 */
	public static boolean handleBackGame() {
		// With no native source page, a cancelled login is reported with code -600 only when the
		// H5 page was reached from the login widget; either way false is returned, so the caller
		// closes the SDK interface.
		if (CommonService.currentNativeSourcePageInfo == null) {
			if (GlobalVars.isJumpToH5FromWidget) {
				CpCallbackNotifier.notifyLoginResult(-600, "取消登录");
			}
			return false;
		}
		WebViewCtrl.getInstance().closeBridge();
		return true;
	}

	/**
	 * 设置业务界面关闭时的监听
	 * 
	 * @return 已设置，业务为空时为false
	 */
	public static boolean attachCloseListener(String business, UCCallbackListener<String> listener) {
		// A null or empty business registers nothing and returns false.
		if (business == null || business.length() == 0) {
			return false;
		}
		CallbackRegistry.setBusinessListener(business, listener);
		return true;
	}
}
