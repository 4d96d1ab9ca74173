/*
 * Routes payment actions from the JavaScript bridge by action name, either answering at once with
 * a ServiceResult or starting an asynchronous flow that replies later through ctx.sendJavascript
 * with the caller's callbackId. Both Alipay handlers move to the UI thread and build a Handler
 * there to receive the payment result. They return NO_RESULT with keepCallback set, so the bridge
 * keeps the callback open until that reply. The CMCC handlers build parameters from the request,
 * preferences, device data and a database cache, then return the payer's response as JSON. The
 * remaining actions read or update the shared payment state in GlobalVars, or encrypt text.
 */
package cn.uc.gamesdk.service;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.uc.gamesdk.bridge.api.Service;
import cn.uc.gamesdk.bridge.api.ServiceResult;
import cn.uc.gamesdk.core.alipay.BaseHelper;
import cn.uc.gamesdk.core.ctrl.CmccGamePayer;
import cn.uc.gamesdk.core.ctrl.CmccPayController;
import cn.uc.gamesdk.core.ctrl.PayCtrl;
import cn.uc.gamesdk.core.ctrl2.WebViewCtrl;
import cn.uc.gamesdk.lib.db.AccountDbManager;
import cn.uc.gamesdk.lib.model.CmccGameParams;
import cn.uc.gamesdk.lib.pay.PayOrder;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.net.HttpResponse;
import cn.uc.gamesdk.lib.prefs.SdkPrefs;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.global.PaymentInfo;
import cn.uc.gamesdk.lib.global.UniversalCallback;
import cn.uc.gamesdk.lib.util.base64.Base64;
import cn.uc.gamesdk.lib.util.DeviceInfo;
import cn.uc.gamesdk.lib.util.StringUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayService extends Service{
	private static final String METHOD_AES_ENCRYPT="aesEncrypt";
	
	private static final String METHOD_GET_PAYMENT_INFO = "getPaymentInfo";
	private static final String METHOD_PAY_NOTIFY_CP = "payNotifyCp";
	private static final String METHOD_CMCC_PAY = "cmccPay";
	private static final String METHOD_EXIT_SDK = "exitSdk";
	private static final String METHOD_ALIX_PAY="alixPay";
	private static final String METHOD_CMCC_GAME_PAY = "cmccGamePay";
	private static final String METHOD_SIMPLE_ALIPAY="simpleAlipay";
	private static final String METHOD_GET_SUPPORTS="getSupports";
	private static final String TAG = "PayService";
	@Override
	public ServiceResult execute(String action, JSONObject paramObj,final String callbackId) {
		if (METHOD_GET_PAYMENT_INFO.equals(action)) {
			return getPaymentInfo();
		} else if (METHOD_PAY_NOTIFY_CP.equals(action)) {
			return payNotifyCp(paramObj);
		} else if (METHOD_EXIT_SDK.equals(action)) {
			return exitSdk();
		} else if (METHOD_CMCC_GAME_PAY.equals(action)) {
			return cmccGamePay(paramObj);
		} else if (METHOD_CMCC_PAY.equals(action)) {
			return cmccPay(paramObj);
		} else if(METHOD_ALIX_PAY.equals(action)){
			return alixPay(paramObj, callbackId);
		}else if(METHOD_AES_ENCRYPT.equals(action)){
			return aesEncrypt(paramObj);
		}else if(METHOD_GET_SUPPORTS.equals(action)){
			return getSupports();
		}else if(METHOD_SIMPLE_ALIPAY.equals(action)){
			return simpleAlipay(paramObj, callbackId);
		}
		return null;
	}

	@Override
	public boolean isSynch(String action) {
		// 除CMCC计费,移动游戏计费方法和支付宝插件，其它方法都是同步的，移动游戏计费采用浏览器Post方式，支付宝插件开启一个交易线程回调处理
		if (METHOD_CMCC_PAY.equals(action) || METHOD_CMCC_GAME_PAY.equals(action)||METHOD_ALIX_PAY.equals(action)) {
			return false;
		} else {
			return true;
		}
	}
	
	private ServiceResult aesEncrypt(JSONObject paramObj){
		// The empty default means a missing key fails the 16-character check below instead of
		// throwing.
		String key=paramObj.optString("key","");
		String plaintexts=paramObj.optString("plaintext","");

		// Length is counted in characters, but the key bytes come from the platform default
		// charset. So 16 single-byte characters give a 128-bit key, and any other byte length that
		// the cipher rejects ends in the error result in the catch.
		if(key==null||key.length()!=16){
			return ServiceResultConverter.toErrorResult("key格式不对");
		}
		try {
			byte[] raw=key.getBytes();
			SecretKeySpec skeySpec=new SecretKeySpec(raw,"AES");
			Cipher cipher=Cipher.getInstance("AES/CBC/PKCS5Padding");
			// The IV is the key bytes themselves, so a given key and plaintext always produce the
			// same ciphertext.
			IvParameterSpec iv=new IvParameterSpec(raw);
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
			// PKCS5 padding rounds up to whole 16-byte blocks: a 5-byte UTF-8 plaintext encrypts
			// to 16 bytes, and a 16-byte plaintext to 32 bytes.
			byte[] encrypted=cipher.doFinal(plaintexts.getBytes("UTF-8"));
			String res=new String(Base64.encode(encrypted));
			JSONObject json=new JSONObject();
			json.put("ciphertext", res);
			return ServiceResultConverter.toWrapSuccessResult(json);
		} catch (Exception e) {
			return ServiceResultConverter.toErrorResult("AES加密失败", e);
		}
	}

	/**
	 * 支持的功能Action列表
	 * 
	 * @return
	 */
	private ServiceResult getSupports() {
		// Only these four names can appear, and simpleAlipay appears only when the Alipay PayTask
		// class can be loaded. Other actions handled by execute, such as getPaymentInfo, are not
		// listed.
		JSONArray array = new JSONArray();
		if(hasSimpleAlipay()){//包含简化的支付宝插件
			array.put(METHOD_SIMPLE_ALIPAY);
		}
		array.put(METHOD_ALIX_PAY);
		array.put(METHOD_CMCC_PAY);
		array.put(METHOD_AES_ENCRYPT);
		return ServiceResultConverter.toWrapSuccessResult(array);
	}
	
	/**
	 * 是否包含支付宝智能SDK插件
	 * @return
	 */
	private boolean hasSimpleAlipay(){
		boolean has=false;
		try {
			// Probes by reflection on each call, from both getSupports and simpleAlipay. Only
			// ClassNotFoundException is caught, and it leaves has false.
			Class.forName("com.alipay.sdk.app.PayTask");
			has=true;
		} catch (ClassNotFoundException e) {
			Logger.debug(TAG, "getSupports", "不存在智能SDK");
		}
		return has;
	}

	private ServiceResult simpleAlipay(final JSONObject paramObj,final String callbackId){
		if(!hasSimpleAlipay()){
			return ServiceResultConverter.toErrorResult("不存在支付宝智能SDK");
		}
		// payInfo is null when the request lacks it and is passed on unchanged.
		final String payInfo=paramObj.optString("payInfo",null);
		// A Handler binds to the looper of the thread that creates it, so building it inside this
		// Runnable makes the payment result arrive on the UI thread.
		ctx.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Handler callbackHandler=new Handler(){
					@Override
					public void handleMessage(Message msg) {
						try {
							String resultStatus = (String) msg.obj;
							Logger.debug(TAG, "simpleAlipay","in callbackHandler 支付宝智能SDK回调结果="+resultStatus);
							switch (msg.what) {
							// Result code 1 carries the result string in msg.obj. It is split on
							// ";" into JSON, the raw string is added as rawResult unless parsing
							// already produced that key, and the whole is sent as a success
							// callback. Other codes send nothing back.
							case 1:
								if(resultStatus!=null){
									try {
										JSONObject obj = BaseHelper.string2JSON(resultStatus, ";");
										if (obj != null && !obj.has("rawResult")) {
											obj.put("rawResult", resultStatus);
										}
										ctx.sendJavascript(ServiceResultConverter.toWrapSuccessResult(obj).toSuccessCallbackString(callbackId));
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								break;
							default:
								
								break;
							}
						} catch (Exception e) {
							Logger.report(TAG, "simpleAlipay","INNER", "",e, 2, "core_3.4.17");
						}
					}
				};
				
				// The Activity is supplied later through the callback, and the pcode it passes is
				// not checked.
				WebViewCtrl.getInstance().requestActivity(new UniversalCallback<Activity>(){
					@Override
					public void callback(Integer pcode, Activity act) {
						PayCtrl.payWithAlipaySdk(act, payInfo, callbackHandler);	
					}
				});
			}
		});
		// NO_RESULT with keepCallback keeps callbackId valid for the sendJavascript call made from
		// the Handler.
		ServiceResult r =new ServiceResult(ServiceResult.Status.NO_RESULT);
		r.setKeepCallback(true);
		return r;
	}
	
	
	private ServiceResult alixPay(JSONObject paramObj,final String callbackId){
		final String payInfo=paramObj.optString("payInfo",null);
		ctx.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Same pattern as simpleAlipay, except the plugin is started with the bridge
				// Context instead of a requested Activity.
				Handler callbackHandler=new Handler(){
					@Override
					public void handleMessage(Message msg) {
						try {
							String resultStatus = (String) msg.obj;
							Logger.debug(TAG, "alixPay","in callbackHandler 支付宝插件回调结果="+resultStatus);
							switch (msg.what) {
							case 1:
								if(resultStatus!=null){
									try {
										JSONObject obj = BaseHelper.string2JSON(resultStatus, ";");
										if (obj != null && !obj.has("rawResult")) {
											obj.put("rawResult", resultStatus);
										}
										ctx.sendJavascript(ServiceResultConverter.toWrapSuccessResult(obj).toSuccessCallbackString(callbackId));
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								break;
							case -1:
								// A missing plugin (code -1) is reported as a success callback
								// whose response code is -9, so the page must check the code
								// rather than an error callback.
								HttpResponse httpRes = HttpResponse.create(-9, "支付宝插件需要安装");
								ctx.sendJavascript(ServiceResultConverter.toSuccessResult(httpRes.toJson()).toSuccessCallbackString(callbackId));
								break;
							default:
								
								break;
							}
							super.handleMessage(msg);
						} catch (Exception e) {
							Logger.report(TAG, "alixPay","INNER", "",e, 2, "core_3.4.17");
						}
					}
				};
				PayCtrl.payWithSecurePlugin(ctx.getContext(), payInfo, callbackHandler);
				
			}
		});
		ServiceResult r =new ServiceResult(ServiceResult.Status.NO_RESULT);
		r.setKeepCallback(true);
		return r;
	}

	/**
	 * 退出SDK
	 */
	private ServiceResult exitSdk() {
		// 退出H5页面
		WebViewCtrl.getInstance().finish();
		// The H5 page is finished before the result is returned, and the result carries a null
		// payload.
		return ServiceResultConverter.toWrapSuccessResult(null);
	}

	/**
	 * 获取CMCC游戏计费唤醒参数
	 * 
	 * @param paramObj
	 * @return
	 */
	public ServiceResult cmccGamePay(JSONObject paramObj) {

		// optString and optInt give "" and 0 for absent keys, so missing fields become empty or
		// zero values instead of failing.
		String token = paramObj.optString("token");

		int type = paramObj.optInt("type");

		String downUrl = paramObj.optString("downUrl");
		String referUrl = paramObj.optString("referUrl");
		String loginUrl = paramObj.optString("loginUrl");

		int delayDown = paramObj.optInt("delayDown");
		int delayLogin = paramObj.optInt("delayLogin");

		String ua = paramObj.optString("ua");
		String payKey = paramObj.optString("payKey");
		String payUrl = paramObj.optString("payUrl");
		String ver = paramObj.optString("ver");
		String tradeId = paramObj.optString("tradeId");

		int orderAmount = paramObj.optInt("orderAmount");

		// 组装CMCCGameParams
		
		CmccGameParams payParams = new CmccGameParams();
		payParams.setDelayDown(delayDown);
		payParams.setDelayLogin(delayLogin);
		// Unescapes HTML ampersands, e.g. "a?x=1&amp;y=2" becomes "a?x=1&y=2".
		payParams.setLoginUrl(loginUrl.replace("&amp;", "&"));
		payParams.setDownUrl(downUrl);
		payParams.setReferUrl(referUrl);
		payParams.setUa(ua);
		
		// 获取手机渠道值
		Context context = ctx.getContext();
		String channel = SdkPrefs.getChannelId();
		payParams.setChannel(channel);

		// 获取IM值,首先手机IMEI
		String im = DeviceInfo.getImei(context);
		// 查询数据库,判断该channel是否存在流量信息，如果有则调用DB层
		if (StringUtils.isNotEmpty(channel) && !channel.equals("0") && StringUtils.isEmpty(im)) {// UC游戏设备
			// The cache is consulted only when the channel is non-empty, not "0", and no IMEI was
			// read. A cached row then replaces both im and the request's payKey.
			AccountDbManager db = AccountDbManager.getInstance();
			CmccGameParams p = db.findByChannel(channel);
			if (p != null) {// CMCC计费缓存值可用
				im = p.getIm();
				payKey = p.getPayKey();
			}
		}

		payParams.setPayKey(payKey);
		payParams.setIm(im);

		// 唤醒条件判断
		int showGuide = 0;
		// showGuide is 1 when StringUtils.needsGuide accepts the final im value, otherwise 0.
		if (StringUtils.needsGuide(im)) {
			showGuide = 1;
		}

		String serverDomain = ctx.getCurrentDomain();
		// When running against localhost, the domain is taken from payUrl. If that extraction
		// fails, the call ends with an error carrying an empty message.
		if (serverDomain.equalsIgnoreCase("localhost")) {// 本地调用服务器时，serverDomain取自payUrl
			try {
				serverDomain = StringUtils.getDomain(payUrl);
			} catch (Exception e) {
				Logger.report(TAG, "cmccGamePay", "unknown", "", e, 2, "core_3.4.17");
				return ServiceResultConverter.toErrorResult("");
			}
		}// 真实webview运行环境不转换

		// 创建移动计费处理类
		CmccGamePayer cmccPay = new CmccGamePayer(payParams, token, payUrl, ver, showGuide, orderAmount, tradeId,
				serverDomain);
		
		// pay() runs inside this call, and its response object is what the page receives.
		return ServiceResultConverter.toSuccessResult(cmccPay.pay().toJson());

	}

	/**
	 * CMCC的支付调用
	 * 
	 * @param paramObj
	 * @return
	 */
	public ServiceResult cmccPay(JSONObject paramObj) {
		int payAmount = paramObj.optInt("payAmount");

		// Only payAmount comes from the request, defaulting to 0; context, payment info and game
		// name come from GlobalVars.
		CmccPayController p = new CmccPayController(GlobalVars.context, payAmount, GlobalVars.paymentInfo, GlobalVars.gameName);
		return ServiceResultConverter.toSuccessResult(p.pay().toJson());
	}

	/**
	 * 获取paymentinfo的信息
	 */
	public ServiceResult getPaymentInfo() {
		PaymentInfo info = GlobalVars.paymentInfo;
		// A null global falls back to a default PaymentInfo, so every key is still written.
		if(info==null){
			info=new PaymentInfo();
		}
		JSONObject resultJson = new JSONObject();
		try {
			resultJson.put("roleId", info.getRoleId());
			resultJson.put("roleName", info.getRoleName());
			resultJson.put("grade", info.getGrade());
			resultJson.put("callbackInfo", info.getCustomInfo());
			// TODO callbackUrl 没做
			resultJson.put("callbackUrl", "");
			resultJson.put("allowContinuousPay", info.isAllowContinuousPay());
			resultJson.put("notifyUrl", info.getNotifyUrl());
			resultJson.put("transactionNumCP", info.getTransactionNumCP());

			// 转换为两位小数
			DecimalFormat decimalFormat = (DecimalFormat) NumberFormat
					.getInstance(Locale.CHINESE);
			// "#.00" always prints two decimals with no forced integer digit. For example, 0.456
			// formats as ".46" and parses back to 0.46, while 6.5 gives "6.50" and then 6.5.
			decimalFormat.applyPattern("#.00");
			resultJson.put("amount",
					Double.parseDouble(decimalFormat.format(info.getAmount())));
		} catch (JSONException e) {
			// The JSON failure is logged with info.toString() and returned as an error result.
			Logger.report(TAG, "getPaymentInfo", "json", info.toString(), null, 2, "core_3.4.17");
			return ServiceResultConverter.toErrorResult("getPaymentInfo", e);
		} catch (NumberFormatException e) {
			Logger.error(TAG, "getPaymentInfo", "转换double类型报错", e);
			return ServiceResultConverter.toErrorResult("getPaymentInfo", e);
		}

		return ServiceResultConverter.toWrapSuccessResult(resultJson);
	}

	/**
	 * 提供业务方通知游戏CP支付结果
	 * 
	 * @param paramObj
	 * @return
	 */
	public ServiceResult payNotifyCp(JSONObject paramObj) {
		PayOrder r = new PayOrder();
		r.setOrderId(paramObj.optString("orderId"));
		// optDouble yields NaN for a missing orderAmount, so the cast stores NaN as the float
		// amount.
		r.setPayAmount((float) paramObj.optDouble("orderAmount"));
		r.setPayType(paramObj.optInt("payWay"));
		r.setPayTypeName(paramObj.optString("payWayName"));

		// The result code defaults to 1 when the request omits code.
		PayCtrl.handlePayResult(r, paramObj.optInt("code", 1));

		return ServiceResultConverter.toWrapSuccessResult(null);
	}
}
