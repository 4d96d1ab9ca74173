/*
 * Handles the account commands: login, guest login, guest binding and logout. call() rejects all
 * of them until GlobalVars.initSucceeded is true, replying -10 to the listener and returning a
 * Bundle whose "status" is -10. Each handler stores its listener in CallbackRegistry and returns
 * null, and results are delivered later through that registry. login() sets globals, such as the
 * widget choice and the default UCID, that LoginFacade.login2() then runs with.
 */
package cn.uc.gamesdk.core.commander;

import android.app.Activity;
import android.os.Bundle;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.core.callback.CpCallbackNotifier;
import cn.uc.gamesdk.core.ctrl.AccountLoginFlow;
import cn.uc.gamesdk.core.ctrl.ApiGuard;
import cn.uc.gamesdk.core.ctrl.BubbleCounter;
import cn.uc.gamesdk.core.ctrl.GuestLoginCtrl;
import cn.uc.gamesdk.core.ctrl.MessageCtrl;
import cn.uc.gamesdk.core.ctrl.TipsMsgDisplayCtrl;
import cn.uc.gamesdk.core.ctrl.TokenStore;
import cn.uc.gamesdk.core.global.CallbackRegistry;
import cn.uc.gamesdk.core.tips.PromptManager;
import cn.uc.gamesdk.core.global.SdkSettings;
import cn.uc.gamesdk.core.login.LoginFacade;
import cn.uc.gamesdk.core.ctrl.PageRouter;
import cn.uc.gamesdk.iface.Commands;
import cn.uc.gamesdk.iface.ICall;
import cn.uc.gamesdk.lib.consts.UCLoginFaceType;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.prefs.SdkPrefs;
import cn.uc.gamesdk.lib.util.UserDataCleaner;

public class LoginCommander implements ICall {
	private final static String TAG = "LoginCommander";

	/**
	 * When not logged in, it reports -11 through the notifier. Otherwise it clears the session id
	 * and login flag, persists the logged-out state, stops the background controllers and tips,
	 * reports 0, and clears user data only after that notification.
	 */
	private Bundle logout(UCCallbackListener<String> listener) {
		CallbackRegistry.setLogoutListener(listener);
		if (!GlobalVars.loginSucceeded) {
			Logger.warn(TAG,"logout",
							"在未成功登录的状态下调用 logout方法！");
			CpCallbackNotifier.notifyLogout(-11,
					"没有进行登录，请在登录成功再调用logout功能！");
			return null;
		}
		GlobalVars.currentSid = "";
		GlobalVars.loginSucceeded = false;
		
		SdkPrefs.setLoggedOut(true);
		AccountLoginFlow.logout();
		
		TokenStore.stop();
		MessageCtrl.stop();
		BubbleCounter.updateMenuTips("");
		TipsMsgDisplayCtrl.release();
		PromptManager.stopTipsShow();
		CpCallbackNotifier.notifyLogout(0,
				"退出登录");
		UserDataCleaner.clear();
		return null;
	}

	/**
	 * 登录
	 */
	private Bundle login(Bundle params, UCCallbackListener<String> listener) {
		CallbackRegistry.setLoginListener(listener);
		
		// With gameAccountTitle present and the SDK face type DEFAULT, the game's choice decides.
		// For example, a cpLoginFaceType of USE_STANDARD gives no widget, and anything else gives
		// the widget. A non-default SDK type gives the widget only for USE_WIDGET. Without the
		// key, the widget is always used.
		if (params.containsKey("gameAccountTitle")) {
			GlobalVars.gameAccountTitle = params.getString("gameAccountTitle");
			if (UCLoginFaceType.DEFAULT.ordinal() == SdkSettings.loginFaceType.ordinal()) {
				GlobalVars.isUsingLoginWidget = 
						UCLoginFaceType.USE_STANDARD.ordinal() == SdkSettings.cpLoginFaceType.ordinal()?
					false:true;
			} else {
				GlobalVars.isUsingLoginWidget =
						UCLoginFaceType.USE_WIDGET.ordinal() == SdkSettings.loginFaceType.ordinal()?
						true:false;
			}					
		} else {
			GlobalVars.isUsingLoginWidget=true;
		}
		
		// 读取默认登录UCID
		GlobalVars.defaultUcid = "";//默认登录UCID
		if (params.containsKey("defaultUcid")) {
			// The int is turned into its decimal string, for example 123 becomes "123".
			GlobalVars.defaultUcid = "" + params.getInt("defaultUcid");// 强转成字符串
		} else {
			GlobalVars.defaultUcid = "";
		}
		
		Logger.stat("login", "enter", "");
		// login2() takes no arguments, so it relies on the globals set above.
		LoginFacade.login2();
		return null;
	}

	/**
	 * 游客登录
	 */
	private Bundle loginGuest(UCCallbackListener<String> listener) {
		/** 被屏蔽状态 */
		final boolean rst = ApiGuard.isAllowed("loginGuest", "");
		if (!rst) {
			return null;
		}

		// 注册监听
		CallbackRegistry.setGuestLoginListener(listener);

		// 游客登录控制
		GuestLoginCtrl.login();
		return null;
	}

	/**
	 * 绑定游客
	 */
	private Bundle bindGuest(UCCallbackListener<String> listener) {
		/** 被屏蔽状态 */
		final boolean rst = ApiGuard.isAllowed("bindGuest", "");
		if (!rst) {
			return null;
		}

		// 注册监听
		CallbackRegistry.setBindGuestListener(listener);
		// The bind result is reset to false before the binding page opens.
		GlobalVars.bindResult = false;
		// 绑定游客
		PageRouter.openBusiness("user","user/regActivate",null,"bindGuest");
		return null;
	}

	@Override
	public Bundle call(Commands command, Bundle params, Activity activity,
	                   UCCallbackListener<?> listener) {
		// The Bundle created here is returned only on the init failure; the handlers below replace
		// it with null.
		Bundle result = new Bundle();
		
		if (!GlobalVars.initSucceeded) {
			Logger.warn(TAG,"login", "尚未初始化，不能调用登录功能");
			if (listener != null) {
				((UCCallbackListener<String>) listener).callback(-10, 
						"尚未初始化，请初始化后再调用登录接口");
			}
			result.putInt("status", -10);
			return result;
		}
		
		switch (command) {
		case LoginGuest:
			result = loginGuest((UCCallbackListener<String>)listener);
			break;
			
		case BindGuest:
			result = bindGuest((UCCallbackListener<String>)listener);
			break;
			
		case Login:
			result = login(params, (UCCallbackListener<String>)listener);
			break;
			
		case Logout:
			result = logout((UCCallbackListener<String>)listener);
			break;

		// Unknown commands return null without calling the listener.
		default:
			result = null;
			break;
		}

		return result;
	}
	
}
