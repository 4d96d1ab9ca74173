/*
 * Asks the server whether the current user is a VIP and fetches VIP details, and reports each
 * result through CpCallbackNotifier. Both methods send GlobalVars.currentSid to a named ucid.vip
 * service through ApiClient and return at once. The answer is delivered later in the ApiCallback.
 * Both use the same mapping from server error codes to callback codes: -4 to -10, 11 to -11 and -3
 * to -12. Only the fallback code differs between the two methods.
 */
package cn.uc.gamesdk.core.ctrl;

import android.content.Context;

import cn.uc.gamesdk.core.callback.CpCallbackNotifier;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.net.ApiCallback;
import cn.uc.gamesdk.lib.net.ApiClient;
import cn.uc.gamesdk.lib.net.HttpResponse;
import cn.uc.gamesdk.lib.net.params.VipInfoParams;
import cn.uc.gamesdk.lib.net.params.VipStatusParams;
import cn.uc.gamesdk.lib.util.JsonUtils;

import org.json.JSONObject;

public class VipCtrl {

	public static final String vipLogTag = "VipCtrl";

	/**
	 * 查询用户是否vip身份
	 * @param context
	 */
	public static void queryIsVip(Context context) {

		// The session id is read when the call is made, so it must already be set, for example by
		// a login, before this method is called.
		final VipStatusParams content = new VipStatusParams();
		content.setSid(GlobalVars.currentSid);
		String service = "ucid.vip.isVip";

		ApiClient
				.request(service, content, new ApiCallback() {
					public void onResponse(HttpResponse resp) {
						if (resp.isSuccess()) {
							boolean isVip = false;
							JSONObject json = resp.getData();
							// A missing "status" defaults to 0, and only 1 counts as VIP. The
							// success callback always gets code 0 and a non-null Boolean.
							int status = JsonUtils.getInt(json, "status", 0);
							if (status == 1) {
								isVip = true;
							}
							Logger.info(vipLogTag, "isVip", "isVip value = :" + isVip);
							CpCallbackNotifier.notifyIsVip(0,
									Boolean.valueOf(isVip));
						} else {
							// The mapped error codes pass a null value. Any other failure passes
							// -400 with Boolean false.
							switch (resp.getCode()) {
							case -4:
								CpCallbackNotifier.notifyIsVip(
										-10,
										null);
								break;
							case 11:
								CpCallbackNotifier.notifyIsVip(
										-11,
										null);
								break;
							case -3:
								CpCallbackNotifier.notifyIsVip(
										-12,
										null);
								break;
							default:
								CpCallbackNotifier.notifyIsVip(
										-400,
										Boolean.valueOf(false));
								break;
							}
							Logger.info(vipLogTag, "isVip", "请求接口出错");
						}
					}
				}, "core_3.4.17");

	}

	/**
	 *  查询VIP信息
	 * @param context
	 */
	public static void queryVipInfo(Context context) {
		final VipInfoParams content = new VipInfoParams();
		content.setSid(GlobalVars.currentSid);
		String service = "ucid.vip.info";

		ApiClient
				.request(service, content, new ApiCallback() {

					public void onResponse(HttpResponse resp) {
						if (resp.isSuccess()) {
							JSONObject jsonObj = resp.getData();
							// On success the server's data object is passed through unchanged with
							// code 0.
							CpCallbackNotifier.notifyVipInfo(0,
									jsonObj);
						} else {
							// Same mapping as queryIsVip, except that the fallback is -401 with a
							// null value.
							switch (resp.getCode()) {
							case -4:
								CpCallbackNotifier.notifyVipInfo(
										-10,
										null);
								break;
							case 11:
								CpCallbackNotifier.notifyVipInfo(
										-11,
										null);
								break;
							case -3:
								CpCallbackNotifier.notifyVipInfo(
										-12,
										null);
								break;
							default:
								CpCallbackNotifier.notifyVipInfo(
										-401,
										null);
								break;
							}
							Logger.info(vipLogTag, "getVipInfo", "请求接口出错");
						}
					}
				}, "core_3.4.17");
	}

}
