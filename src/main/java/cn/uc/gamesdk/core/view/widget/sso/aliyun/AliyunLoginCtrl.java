/*
 * Extends the account login controller with a device cloud-account path that is tried before the
 * normal login screen. show either logs in at once with an account found on the device, or
 * registers loginResultListener and starts the account's own login activity, whose result comes
 * back through WebViewCtrl. Any failure falls back to super.show. ssoLogin requests an auth token,
 * posts show and hide progress messages to the inherited handler, and sends the token to
 * AccountService.login.
 */
package cn.uc.gamesdk.core.view.widget.sso.aliyun;

import android.accounts.Account;
import android.app.Activity;
import android.os.Bundle;

import cn.uc.gamesdk.core.ctrl2.WebViewCtrl;
import cn.uc.gamesdk.core.view.widget.loginwidget.LoginWidgetFactory;
import cn.uc.gamesdk.core.view.widget.loginwidget.phone.AccountService;
import cn.uc.gamesdk.core.view.widget.loginwidget.phone.LoginCallback;
import cn.uc.gamesdk.core.view.widget.loginwidget.phone.UcLoginLayoutController;
import cn.uc.gamesdk.iface.Listener.SdkCallbackListener;
import cn.uc.gamesdk.lib.app.AppContext;
import cn.uc.gamesdk.lib.global.LoginVo;
import cn.uc.gamesdk.lib.global.UniversalCallback;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.net.HttpResponse;
import cn.uc.gamesdk.lib.util.StringUtils;

import java.util.UUID;

/**
 * 阿里云渠道登录控件：设备支持云账号单点登录时，用设备上的云账号授权登录；
 * 设备上没有云账号时拉起云账号的登录界面；不支持单点登录或授权失败时显示UC账号登录界面。
 */
public class AliyunLoginCtrl extends UcLoginLayoutController {
	private static final String TAG = "AliyunLoginCtrl";
	/** 云账号登录类型 */
	public static final int ACCOUNT_TYPE = 702;
	/** 拉起云账号登录界面的请求码 */
	public static final int REQUEST_CODE_LOGIN = 702;

	public AliyunLoginCtrl(Activity activity, UniversalCallback<Activity> finishCallback) {
		super(activity, finishCallback);
	}

	@Override
	public synchronized boolean show() {
		if (AliyunAccountHelper.isSsoSupported(activity)) {
			Account account = AliyunAccountHelper.getYunOSAccount(activity);
			if (account != null) {
				ssoLogin(account);
				return true;
			}
			// 设备上还没有云账号，先到云账号客户端登录；其结果经SDK界面的公共回调送回
			WebViewCtrl.getInstance().setCallbackListener(loginResultListener);
			if (AliyunAccountHelper.startLoginActivity(activity, REQUEST_CODE_LOGIN)) {
				return true;
			}
		}
		return super.show();
	}

	/**
	 * 从云账号登录界面回来（SDK界面的结果13）：设备上有了云账号时用它登录，否则显示UC账号登录界面
	 */
	private final SdkCallbackListener<Boolean, Bundle> loginResultListener = new SdkCallbackListener<Boolean, Bundle>() {
		@Override
		public Object callback(int key, Object obj) {
			// Other keys and request codes are ignored and leave the listener registered.
			if (key == 13 && ((Bundle) obj).getInt("requestCode") == REQUEST_CODE_LOGIN) {
				// Cleared first so that later results on the shared callback are not handled
				// again.
				WebViewCtrl.getInstance().setCallbackListener(null);
				Account account = AliyunAccountHelper.getYunOSAccount(activity);
				if (account != null) {
					ssoLogin(account);
				} else {
					AliyunLoginCtrl.super.show();
				}
			}
			return null;
		}
	};

	/**
	 * 取云账号的授权token，用它登录
	 */
	private void ssoLogin(final Account account) {
		Logger.info(TAG, "ssoLogin", "account:" + account.name);
		handler.sendEmptyMessage(ACTION_SHOW);
		// A random UUID with the hyphens removed, 32 hex characters, used both in the token
		// request and as the ticket in LoginVo.
		final String dynamicCode = UUID.randomUUID().toString().replace("-", "");
		AliyunAccountHelper.getAuthToken(account, dynamicCode, activity, new UniversalCallback<String>() {
			@Override
			public void callback(Integer what, String token) {
				// A null or empty token means authorization failed: progress is hidden and the
				// normal login screen is shown instead.
				if (StringUtils.isEmpty(token)) {
					handler.sendEmptyMessage(ACTION_HIDE);
					AppContext.showToast("云账号授权失败，请使用账号登录");
					AliyunLoginCtrl.super.show();
					return;
				}
				LoginVo vo = new LoginVo();
				vo.setAccount(account.name);
				vo.setAccountType(ACCOUNT_TYPE);
				vo.setToken(token);
				vo.setTicket(dynamicCode);
				AccountService.login(vo, new LoginCallback() {
					@Override
					public void onSuccess(HttpResponse response, LoginVo vo) {
						handler.sendEmptyMessage(ACTION_HIDE);
						applyLoginState(response);
						LoginWidgetFactory.dismiss();
						// 没有显示过登录界面，由此关闭SDK界面
						WebViewCtrl.getInstance().release();
					}

					@Override
					public void onFailure(HttpResponse response, LoginVo vo) {
						handler.sendEmptyMessage(ACTION_HIDE);
						// A null response gets a fixed message instead of the server's own
						// message.
						AppContext.showToast(response == null ? "服务器无响应" : response.getMessage());
						AliyunLoginCtrl.super.show();
					}
				});
			}
		});
	}
}
