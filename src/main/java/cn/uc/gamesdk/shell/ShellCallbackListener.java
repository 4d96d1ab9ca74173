package cn.uc.gamesdk.shell;

import android.content.Intent;
import android.os.Bundle;

import cn.uc.gamesdk.core.ctrl.GuestLoginCtrl;
import cn.uc.gamesdk.iface.Listener.SdkCallbackListener;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.log.Logger;

/**
 * 外壳的回调监听（CoreDispatcher.getSdkCallbackListener()）：SDK请求外壳所做的事。
 * <ul>
 * <li>0 - 启动SDK的界面（SdkActivity），obj为Bundle，"intent"为启动的Intent</li>
 * <li>2 - 把当前游客绑定到"sid"的账号，返回Bundle{"isSuccess", "msg"}</li>
 * <li>4 - 当前账号的"ucid"变了（绑定了新账号，或退出登录时为0）</li>
 * </ul>
 */
public class ShellCallbackListener implements SdkCallbackListener<Object, Bundle> {
	private static final String TAG = "ShellCallbackListener";

	@Override
	public Object callback(int key, Object obj) {
		Bundle bundle = (Bundle) obj;
		switch (key) {
		case 0: {
			Intent intent = bundle.getParcelable("intent");
			intent.setClass(GlobalVars.context, SdkActivity.class);
			Logger.info(TAG, "callback", "启动SDK界面");
			GlobalVars.context.startActivity(intent);
			return null;
		}
		case 2:
			return GuestLoginCtrl.bind(bundle.getString("sid"));
		case 4:
			Logger.info(TAG, "callback", "ucid变为" + bundle.getInt("ucid"));
			return null;
		default:
			Logger.warn(TAG, "callback", "未知的请求:" + key);
			return null;
		}
	}
}
