/*
 * Forwards a bridge request to the SDK server. It reads url, service and data, encrypts the data
 * fields that a local service configuration lists for that service, adds the current sid and sends
 * the request through ApiClient. A successful reply may carry a new sid, which is cached. On code
 * 133 it refreshes the crypto key, restores the plain values that processPassword saved in the
 * shared originalPassword map, and resends. Codes 134 and others become error results, and isSynch
 * returns false for every action.
 */
package cn.uc.gamesdk.service;

import cn.uc.gamesdk.bridge.api.Service;
import cn.uc.gamesdk.bridge.api.ServiceResult;
import cn.uc.gamesdk.core.ctrl.AccountLoginFlow;
import cn.uc.gamesdk.core.config.ServiceConfigParser;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.net.ApiClient;
import cn.uc.gamesdk.lib.net.HttpResponse;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.util.StringUtils;
import cn.uc.gamesdk.lib.util.crypto.CryptoUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkServerService extends Service{
	public static final String CLASS_NAME ="SdkServerService";
	public static final String METHOD_CALL_SDK_SERVER = "callSdkServer";


	@Override
	public ServiceResult execute(String action, JSONObject paramObj, String callbackId) {
		if (action.equals(METHOD_CALL_SDK_SERVER)) {
			// retry starts at 1, so a 133 reply allows at most one resend, two requests in total.
			return callSdkServer(1, paramObj, callbackId);
		}
		return null;
	}


	@Override
	public boolean isSynch(String action) {
		return false;
	}
	
	/**
	 * 向SDKServer发送请求
	 * 
	 * @param retry
	 * @param paramObj
	 * @param callbackId
	 * @return
	 */
	public ServiceResult callSdkServer(int retry, JSONObject paramObj, String callbackId) {

		try {
			String url = paramObj.optString("url", null);
			String service = paramObj.optString("service");
			JSONObject paramDataObj = paramObj.optJSONObject("data");
			if (paramDataObj == null) {
				// An empty object lets the sid still be added when the caller sends no data.
				paramDataObj = new JSONObject();// 防止调用端不传递data
				Logger.info(CLASS_NAME, "callSdkServer", "paramObj 没有data传递");
			}

			Map<String, String> originalPassword = new HashMap<String, String>();

			// 对密码加密,把参数里面的password和originalPassword重新赋值
			boolean isSuccess = processPassword(service, paramDataObj, originalPassword);

			if (!isSuccess) {// 对密码解析或者加密错误
				return ServiceResultConverter.toErrorResult("");
			}

			// 把sid添加到请求之中
			paramDataObj.put("sid", GlobalVars.currentSid);

			HttpResponse r = ApiClient.request(url, service, paramDataObj.toString(),"core_3.4.17");

			if (r.isSuccess()) {// 服务器端正常返回sid，缓存
				// The sid is cached only when the reply data is a JSONObject with a non-empty sid;
				// timeout defaults to 0.
				if (r.getData() instanceof JSONObject) {
					JSONObject j=r.getData();
					String sid = j.optString("sid");
					int timeout = j.optInt("timeout");
					if ("sid" != null && !"".equals(sid)) {
						AccountLoginFlow.saveSid(sid, timeout);
					}
				}
				return ServiceResultConverter.toSuccessResult(r.toJson());
			} else if (r.getCode() == 133) {// 是sid错误，重新发送请求,密码息的加解密
				// If the key cannot be refreshed, the call ends with a network message and no
				// resend.
				if (!CryptoUtils.refreshKey()) {
					return ServiceResultConverter.toErrorResult("网络没有响应，请稍后再试");
				}
				if (retry > 0) {// 还原原始字段后重试
					// The recursive call reads the same data object from paramObj. Plain values
					// must be put back so they are encrypted once with the refreshed key, not
					// encrypted a second time.
					for (String key : originalPassword.keySet()) {
						if (originalPassword.containsKey(key)) {
							paramDataObj.remove(key);
							paramDataObj.put(key, originalPassword.get(key));
						} else {
							Logger.report(CLASS_NAME, "callSdkServer", "INNER", "对" + service+"重新发送请求时出现异常，重新发送请求中，无" + key + "属性", null, 2, "core_3.4.17");
							return ServiceResultConverter.toErrorResult("网络错误。");
						}
					}
					// With retry 1 the resend runs with 0, so a second 133 returns the network
					// error below.
					return callSdkServer(retry - 1, paramObj, callbackId);
				} else {
					return ServiceResultConverter.toErrorResult("网络错误。");
				}
			} else if (r.getCode() == 134) {// 验证失败，显示用户信息
				return ServiceResultConverter.toErrorResult("验证失败，请重新输入密码！");
			} else {
				return ServiceResultConverter.toErrorResult(r.getMessage());
			}

		} catch (JSONException e) {// 为请求添加sid异常，将影响请求的进行
			Logger.report(CLASS_NAME, "callSdkServer", "json", "为请求添加sid异常，将影响请求的进行。请求的service为" + paramObj.optString("service"), null, 2, "core_3.4.17");
			return ServiceResultConverter.toErrorResult("callSdkServer", e);
		}
	}

	/**
	 * 对密码进行加密
	 * 
	 * @param service
	 * @param paramDataObj
	 * @param originalPassword
	 * @return
	 */
	private boolean processPassword(String service, JSONObject paramDataObj, Map<String, String> originalPassword) {
		if (StringUtils.isEmpty(service)) {
			Logger.report(CLASS_NAME, "processPassword", "INNER", "传递过来的service为空！", null, 2, "core_3.4.17");
			return false;
		}
		if (paramDataObj == null) {
			Logger.report(CLASS_NAME, "processPassword", "INNER", "传递过来的paramDataObj为空!", null, 2, "core_3.4.17");
			return false;
		}
		if (originalPassword == null) {
			Logger.report(CLASS_NAME, "processPassword", "INNER", "传递过来的originalPassword为空!", null, 2, "core_3.4.17");
			return false;
		}
		// Each config entry names a service and a fields array of name/securityFmt pairs; only the
		// first entry matching service is applied.
		JSONArray securityConfigArray = new ServiceConfigParser().loadServiceConfig();
		try {
			for (int i = 0; i < securityConfigArray.length(); i++) {
				JSONObject serviceItemObj = securityConfigArray.getJSONObject(i);
				String configService = serviceItemObj.optString("service");
				if (StringUtils.isNotEmpty(configService) && service.equals(configService)) {
					
					JSONArray fieldsItemArray = serviceItemObj.getJSONArray("fields");
					for (int j = 0; j < fieldsItemArray.length(); j++) {
						JSONObject fieldsItemObj = fieldsItemArray.getJSONObject(j);
						String name = fieldsItemObj.optString("name");
						int securityFmt = fieldsItemObj.optInt("securityFmt");

						if (StringUtils.isEmpty(name)) {
							Logger.report(CLASS_NAME, "processPassword", "resource", "本地保存的sdkServer_service_config.json异常，本地存储的文件内容为" + securityConfigArray.toString(), null, 2, "core_3.4.17");
							return false;
						}

						// getString throws JSONException for a field missing from the data, and
						// the request is then refused.
						String fieldStr = paramDataObj.getString(name);
						// 需要对密码进行加密
						originalPassword.put(name, fieldStr);
						// securityFmt 1 or 2 picks the CryptoUtils mode. Any other value,
						// including 0 when the key is absent, fails the whole request.
						switch (securityFmt) {
						case 1:
							paramDataObj.put(name, CryptoUtils.encrypt(1, fieldStr));
							break;
						case 2:
							paramDataObj.put(name, CryptoUtils.encrypt(2, fieldStr));
							break;
						default:
							Logger.report(CLASS_NAME, "processPassword", "resource", "本地保存的sdkServer_service_config.json配置信息异常，本地存储的文件内容为" + securityConfigArray.toString(), null, 2, "core_3.4.17");
							return false;
						}

					}
					return true;
				}
			}

		} catch (JSONException e) {
			Logger.report(CLASS_NAME, "processPassword", "resource", "sdkServer_service_config.json解析异常，本地存储的文件内容为" + securityConfigArray.toString(), null, 2, "core_3.4.17");
			return false;
		} catch (Exception e) {
			// Exceptions thrown by CryptoUtils.encrypt land here and also refuse the request.
			Logger.report(CLASS_NAME, "processPassword", "resource", "对密码进行RSA加密异常", null, 2, "core_3.4.17");
			return false;
		}
		// Reached when no config entry matches the service, so the data is sent without
		// encryption.
		return true;
	}
	
}
