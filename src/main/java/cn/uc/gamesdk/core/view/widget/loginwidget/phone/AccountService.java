/*
 * Runs one account login per call on a new thread. It routes the response to the callback's
 * success or failure method according to the response's success flag.
 */
package cn.uc.gamesdk.core.view.widget.loginwidget.phone;

import cn.uc.gamesdk.core.ctrl.AccountLoginFlow;
import cn.uc.gamesdk.lib.global.LoginVo;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.net.HttpResponse;

/**
 * 登录控件发起的登录：在后台线程登录，结果交给回调（也在后台线程）。
 */
public class AccountService {
	private static final String TAG = "AccountService";

	public static void login(final LoginVo vo, final LoginCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Blocks this worker thread until the login flow returns. The code is then logged
				// with the account type before the callback runs.
				HttpResponse response = AccountLoginFlow.login(vo);
				Logger.debug(TAG, "login", "accountType=" + vo.getAccountType() + " code=" + response.getCode());
				if (response.isSuccess()) {
					callback.onSuccess(response, vo);
				} else {
					callback.onFailure(response, vo);
				}
			}
		}).start();
	}
}
