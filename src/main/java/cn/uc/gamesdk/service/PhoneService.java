package cn.uc.gamesdk.service;

import android.telephony.SmsManager;

import cn.uc.gamesdk.bridge.api.Service;
import cn.uc.gamesdk.bridge.api.ServiceResult;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.util.BrowserLauncher;
import cn.uc.gamesdk.lib.util.DeviceInfo;
import cn.uc.gamesdk.lib.util.StringUtils;

import org.json.JSONObject;

/**
 * Single synchronous action that sends an SMS on behalf of the page. Other actions return null.
 */
public class PhoneService extends Service {
	public static final String CLASS_NAME = "PhoneService";

	public static final String METHOD_SMS_SEND_MESSAGE = "smsSendMessage";

	@Override
	public ServiceResult execute(String action, JSONObject paramObj, String callbackId) {
		if (action.equals(METHOD_SMS_SEND_MESSAGE)) {
			return smsSendMessage(paramObj);
		}
		return null;
	}

	@Override
	public boolean isSynch(String action) {
		return true;
	}

	/**
	 * 关于发送短信功能
	 * 
	 * @param paramObj
	 *            包含接收方号码dstAddr和短信内容text
	 */
	public ServiceResult smsSendMessage(JSONObject paramObj) {
		String dstAddr = paramObj.optString("dstAddr");
		String text = paramObj.optString("text");
		// The checks run in this order: SIM, then SEND_SMS permission, then non-empty number and
		// text. Each failure returns its own message before anything is sent.
		if (!DeviceInfo.isSimAvailable(GlobalVars.context)) {
			Logger.debug(CLASS_NAME, "smsSendMessage", "SIM卡不可用");
			return ServiceResultConverter.toErrorResult("SIM卡不可用");
		}

		if (!BrowserLauncher.hasPermission(ctx.getContext(), "android.permission.SEND_SMS")) {// 应用程序没有发送短信的权限
			Logger.debug(CLASS_NAME, "smsSendMessage", "应用程序没有发送短信的权限");
			return ServiceResultConverter.toErrorResult("应用程序没有发送短信的权限");
		}
		try {
			if (StringUtils.isNotEmpty(dstAddr) && StringUtils.isNotEmpty(text)) {
				android.telephony.SmsManager smsManager = android.telephony.SmsManager.getDefault();
				// No sent or delivery intents are given, so success only means the message was
				// handed to SmsManager.
				smsManager.sendTextMessage(dstAddr, null, text, null, null);
			} else {
				return ServiceResultConverter.toErrorResult("短信号码或内容为空");
			}
		} catch (Exception e) {
			Logger.report(CLASS_NAME, "smsSendMessage", "unknown", "", e, 2, "core_3.4.17");
			return ServiceResultConverter.toErrorResult("发送短信失败");
		}
		return ServiceResultConverter.toWrapSuccessResult(null);

	}
	
}
