/*
 * Stand-in for the wallet's in-app pay library (com.alipay.sdk.app.PayTask), which no registry
 * here serves; not the real one. pay() answers in the library's result form
 * "resultStatus={..};memo={..};result={..}": always unpaid (6001, the player left the wallet
 * without paying).
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	public PayTask(Activity activity) {
	}

	public String pay(String orderInfo) {
		return "resultStatus={6001};memo={用户中途取消};result={}";
	}
}
