/*
 * A login controller with no screen of its own: show hands an empty LoginVo to
 * ThirdPartyLoginCtrl.login4399 and always returns true.
 */
package cn.uc.gamesdk.core.view.widget.sso.ssjj;

import android.app.Activity;

import cn.uc.gamesdk.core.ctrl.ThirdPartyLoginCtrl;
import cn.uc.gamesdk.core.view.widget.config.BaseConfig;
import cn.uc.gamesdk.core.view.widget.layout.BaseLayout;
import cn.uc.gamesdk.core.view.widget.loginctrl.AbsLoginWidgetCtrl;
import cn.uc.gamesdk.lib.global.LoginVo;
import cn.uc.gamesdk.lib.global.UniversalCallback;
import cn.uc.gamesdk.lib.log.Logger;

/**
 * 4399渠道登录控件：没有原生界面，显示时发起4399账号登录；
 * 服务器要求4399用户到网页登录（171）时，ThirdPartyLoginCtrl跳转到服务器给出的登录页面。
 */
public class SsjjLoginCtrl extends AbsLoginWidgetCtrl {
	private static final String TAG = "SsjjLoginCtrl";

	public SsjjLoginCtrl(Activity activity, UniversalCallback<Activity> finishCallback) {
		super(activity, finishCallback);
	}

	@Override
	public synchronized boolean show() {
		Logger.debug(TAG, "show", "发起4399账号登录");
		ThirdPartyLoginCtrl.login4399(new LoginVo());
		return true;
	}

	@Override
	protected BaseLayout createLayout(int state) {
		// No layout or config exists for this controller, so both hooks return null.
		return null;
	}

	@Override
	protected BaseConfig getConfig() {
		return null;
	}
}
