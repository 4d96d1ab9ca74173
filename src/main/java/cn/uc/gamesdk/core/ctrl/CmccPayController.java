/*
 * Runs a mobile phone-bill top-up through PayStatusChecker, choosing one of three paths by the
 * state of the stored KUL information. If saved KUL data loads, it logs in and submits at once.
 * Otherwise queryKul decides between failing, submitting with freshly queried KUL data, or
 * downloading authorization on a background thread. The synchronous paths return their
 * HttpResponse directly, while the background path returns a pending response at once and reports
 * its outcome by toast and the game callback. A pay start time kept in SdkPrefs turns away a
 * second background top-up for 15 minutes.
 */
package cn.uc.gamesdk.core.ctrl;

import android.content.Context;

import cn.uc.gamesdk.core.callback.CpCallbackNotifier;
import cn.uc.gamesdk.core.ctrl.pay.PayOrderRequest;
import cn.uc.gamesdk.core.ctrl.pay.PayStatusChecker;
import cn.uc.gamesdk.lib.app.AppContext;
import cn.uc.gamesdk.lib.data.KulInfo;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.net.HttpResponse;
import cn.uc.gamesdk.lib.pay.PayOrder;
import cn.uc.gamesdk.lib.prefs.SdkPrefs;
import cn.uc.gamesdk.lib.global.PaymentInfo;
import cn.uc.gamesdk.lib.util.DeviceInfo;
import cn.uc.gamesdk.lib.util.JsonUtils;
import cn.uc.gamesdk.lib.util.StringUtils;

/**
 * 中国移动手机话费充值
 *
 */
public class CmccPayController{
	private static final String logTag = "CmccPayCtrl";
	
	private Context context = null;
	private float amount = 0f;
	private String gameName;
	private PaymentInfo paymentInfo;
	
	private HttpResponse result = null;

	/**
	 * @param context 上下文
	 * @param amount 金额
	 * @param paymentInfo 支付数据，为空时使用新建的对象
	 * @param gameName 游戏名称
	 */
	public CmccPayController(Context context, float amount, PaymentInfo paymentInfo, String gameName) {
		this.context = context;
		this.amount = amount;
		this.paymentInfo = paymentInfo;
		this.gameName = gameName;
		
		// A null paymentInfo is replaced by a new one, so submitPay always receives an object.
		if (this.paymentInfo == null) {
			this.paymentInfo = new PaymentInfo();
		}
	}
	

	/**
	 * 发起充值
	 */
	public HttpResponse pay() {
		final PayStatusChecker payStatusChecker = new PayStatusChecker();

		if (payStatusChecker.loadSavedKul() == -1) {
			// 已保存的KUL信息可用，登录后充值
			if(payStatusChecker.login() == -1) {
				result = payStatusChecker.submitPay(amount, paymentInfo);
				if (result.isSuccess()) {
					// Only a successful submit result goes to AccountLoginFlow.handleResult; a
					// failing one is returned as it is.
					AccountLoginFlow.handleResult(result);
				}
			} else {
				result = HttpResponse.create(-8, "充值失败,请稍候再次尝试");
				Logger.report(logTag, "pay", "unknown", "提示信息：充值失败,请稍候再次尝试。\r\n"
						+ "失败步骤：成功获取已保存KUL信息后,登录步骤。\r\n", null, 3, "core_3.4.17");
			}

		} else {
			int queryResult = payStatusChecker.queryKul();
			if (queryResult == 1) {// 查询接口失败
				result = HttpResponse.create(-8, "充值失败,请稍候再次尝试");
				Logger.report(logTag, "pay", "unknown", "提示信息：充值失败,请稍候再次尝试。\r\n"
						+ "失败步骤：调用查询接口时验证失败或者查询接口网络出现问题。\r\n", null, 3, "core_3.4.17");
			} else if (queryResult == 0) {// 需要下载鉴权，异步继续充值
				// This runs on its own thread after pay() has already returned the pending
				// response. Its assignment to result is never seen by that caller. The outcome
				// reaches the user only through showToast() and CpCallbackNotifier.
				Runnable payTask = new Runnable() {
					public void run() {
						// 记录本次充值开始的时间戳，阻止快速的重复充值
						SdkPrefs.setPayStartTime(System.currentTimeMillis());
						
						KulInfo mobileKulInfo = payStatusChecker.getKulInfo();
	                	final	PayOrderRequest mobilePay = new PayOrderRequest(mobileKulInfo.getUserId(), mobileKulInfo.getAuthKey(), mobileKulInfo.getAuthUrl());
	                	mobilePay.setKulInfo(payStatusChecker.getKulInfo());
	                	
		                String msg = "非常抱歉,您的本次充值失败,请您稍后再次尝试（游戏名称："+gameName+",充值"+
		                		String.valueOf(amount) + "元）";
	                	
	                	// 下载鉴权
	                	int authResult = mobilePay.requestAuth();
	                	// On authorization failure the task shows the default failure message,
	                	// which is built with String.valueOf rather than formatAmount, and clears
	                	// the start time.
	                	if (authResult == -1) {// success
	                		payStatusChecker.setKulInfo(mobilePay.getKulInfo());
							payStatusChecker.saveKulInfo();
							
							try {
								// Waits the number of seconds given in the KUL data before logging
								// in; a wait of 5 gives a 5000 ms sleep, and an interruption just
								// skips the rest of the wait.
								Thread.sleep(payStatusChecker.getKulInfo().getWaitSeconds() * 1000);
							} catch (InterruptedException e) {
								// 等待被打断时直接继续
							}
							if(payStatusChecker.login() == -1){
								result = payStatusChecker.submitPay(amount, paymentInfo);
								
								if (result.isSuccess()) {
									msg = "您的充值请求已提交,正在处理中。请2-3分钟后查看游戏帐户（游戏名称："+gameName+",充值"+StringUtils.formatAmount(amount)+"元）";
									AccountLoginFlow.handleResult(result);
									
									PayOrder payEvent = new PayOrder();
									payEvent.setAmount(amount);
									payEvent.setPayType(1021);
									payEvent.setPayTypeName("中国移动手机话费充值");
									payEvent.setOrderId(JsonUtils.getString(result.getData(), "orderId", ""));
									// The game is told of the successful top-up with pay type 1021
									// and the response's orderId, or an empty string when the
									// response has none.
									CpCallbackNotifier.notifyPayResult(0, payEvent);
								} else {
									//充值失败
									Logger.report(logTag, "pay thread", "unknown", "提示信息：充值失败,请稍候再次尝试。\r\n"
											+ "失败步骤：成功获取已保存KUL信息后,登录步骤。\r\n", null, 3, "core_3.4.17");
									msg = "非常抱歉,您的本次充值失败,请您稍后再次尝试（游戏名称："+gameName+",充值"+StringUtils.formatAmount(amount)+"元）";
								}

							} else {
								Logger.report(logTag, "pay thread", "unknown", "提示信息：充值失败,请稍候再次尝试。\r\n"
										+ "出错步骤：下载鉴权出错,出错的具体步骤为："+authResult+"\r\n", null, 3, "core_3.4.17");
								msg = "非常抱歉,您的本次充值失败,请您稍后再次尝试（游戏名称："+gameName+",充值"+StringUtils.formatAmount(amount)+"元）";
							}
							
							// Setting the start time to -1 lets the next pay() go ahead at once,
							// because only a positive stored time can delay it.
							SdkPrefs.setPayStartTime(-1L);
							AppContext.showToast(msg);

	                	} else {
	                		SdkPrefs.setPayStartTime(-1L);
	                		AppContext.showToast(msg);
	                	}
		                
					}
				};

				Thread payThread = new Thread(payTask);

				boolean isDelay = false;
				// If the background task never reaches either reset, the stored time stays in
				// place and keeps blocking new attempts until 15 minutes have passed.
				long payStartTime = SdkPrefs.getPayStartTime();

				if (payStartTime > 0) {
					long now = System.currentTimeMillis();
					// 15 * 60 * 1000 is 900000 ms. A top-up started 10 minutes ago (600000 ms)
					// sets isDelay and the new thread is never started; one started 20 minutes ago
					// lets the new thread run.
					if ((now - payStartTime) > (15 * 60 * 1000)) {// 15分钟
						payThread.start();
					} else {
						isDelay = true;
					}
				} else {//时间戳不存在正常点击
					payThread.start();
				}
				
				// 上次充值仍在处理中时阻止重复充值
	    		if(isDelay) {
	    			result = HttpResponse.create(-8, 
	    					"充值提交失败。上次充值正在处理中,请不要重复提交。建议您15分钟后再次尝试。");
	    		} else {
	    			// Code -7 marks the request as accepted but pending; the caller gets it before
	    			// the background task has done any work.
	    			result = HttpResponse.create(-7,"充值过程可能需要1-2分钟,请您稍候。"
					+ "您可以返回游戏,但暂时不要退出游戏,避免充值失败。\n"
					+ "如充值成功,您将收到短信扣费通知。请以短信扣费结果为准。");
	    		}


			} else if (queryResult == -1) { // 通过查询接口获取到KUL信息
				KulInfo mobileKulInfo = payStatusChecker.getKulInfo();
				String deviceId = DeviceInfo.getDeviceId(context);
				if (deviceId != null && deviceId.length() > 0) {
					// The device id replaces the one in the KUL data only when it is non-empty.
					mobileKulInfo.setDeviceId(deviceId);
				}
				// Both timeouts are set to 30 before saving, so the saved copy carries them as
				// well.
				mobileKulInfo.setConnectTimeout(30);
				mobileKulInfo.setReadTimeout(30);

				payStatusChecker.saveKulInfo();

				if (payStatusChecker.login() == -1) {// login=-1
					result = payStatusChecker.submitPay(amount, paymentInfo);
				} else {
					result = HttpResponse.create(-8, "充值失败,请稍候再次尝试");
					Logger.report(logTag, "pay thread", "unknown", "提示信息：充值失败,请稍候再次尝试。\r\n"
							+ "失败步骤：通过查询接口成功获取KUL信息后,登录步骤。\r\n", null, 3, "core_3.4.17");
				}

			}
		}

		return result;
	}
}
