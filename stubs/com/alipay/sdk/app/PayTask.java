/*
 * Stand-in for the wallet's in-app pay library (com.alipay.sdk.app.PayTask), which no registry
 * here serves; not the real one. pay() answers in the library's result form
 * "resultStatus={..};memo={..};result={..}": unpaid (6001, the player left the wallet without
 * paying) unless a test has called payNext(), which makes the next pay() answer paid (9000).
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	private static boolean payNext = false;

	public PayTask(Activity activity) {
	}

	/** Test's own call: the next pay() is paid. */
	public static synchronized void payNext() {
		payNext = true;
	}

	/** Blocks like the wallet while the player pays. */
	public String pay(String orderInfo) {
		boolean paid;
		synchronized (PayTask.class) {
			paid = payNext;
			payNext = false;
		}
		if (paid) {
			return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
		}
		return "resultStatus={6001};memo={用户中途取消};result={}";
	}
}
