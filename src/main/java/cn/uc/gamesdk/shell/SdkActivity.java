package cn.uc.gamesdk.shell;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import cn.uc.gamesdk.core.ctrl2.WebViewCtrl;
import cn.uc.gamesdk.iface.IActivityControl;
import cn.uc.gamesdk.iface.Listener.SdkCallbackListener;
import cn.uc.gamesdk.lib.global.GlobalVars;

/**
 * SDK自己的界面（H5页面、登录控件、公告）所在的Activity：启动时把Intent的"data"交给WebViewCtrl.show2，
 * 并把生命周期、按键与结果转交给WebViewCtrl设置的监听：7内存不足，8 onStop，9 onResume，10 onPause，
 * 11按键，12 onDestroy，13 onActivityResult。
 */
public class SdkActivity extends Activity implements IActivityControl {
	private SdkCallbackListener<Boolean, Bundle> listener = null;

	@Override
	public void setListener(SdkCallbackListener<Boolean, Bundle> listener) {
		this.listener = listener;
	}

	private Object notify(int key, Bundle obj) {
		return listener == null ? null : listener.callback(key, obj);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle data = getIntent().getBundleExtra("data");
		if (savedInstanceState != null && savedInstanceState.containsKey("state")) {
			// 被系统回收后重建：恢复会话状态并关闭界面
			data = new Bundle();
			data.putBundle("state", savedInstanceState.getBundle("state"));
		}
		WebViewCtrl.getInstance().attachActivity(this).show2(data);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		WebViewCtrl.getInstance().attachActivity(this).show2(intent.getBundleExtra("data"));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Bundle state = new Bundle();
		state.putBoolean("initSucceeded", GlobalVars.initSucceeded);
		state.putBoolean("loginSucceeded", GlobalVars.loginSucceeded);
		state.putBoolean("isGuest", GlobalVars.isGuest);
		state.putString("sid", GlobalVars.currentSid);
		state.putInt("ucid", GlobalVars.ucid);
		outState.putBundle("state", state);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		notify(7, null);
	}

	@Override
	protected void onStop() {
		super.onStop();
		notify(8, null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		notify(9, null);
	}

	@Override
	protected void onPause() {
		super.onPause();
		notify(10, null);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Bundle bundle = new Bundle();
		bundle.putInt("keyCode", keyCode);
		bundle.putParcelable("keyEvent", event);
		// 从登录控件打开的页面：返回键只关闭页面，留在登录控件
		boolean overWidget = keyCode == KeyEvent.KEYCODE_BACK && GlobalVars.isJumpToH5FromWidget;
		if (Boolean.TRUE.equals(notify(11, bundle)) || overWidget) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		notify(12, null);
		// 界面不是由WebViewCtrl关闭的（如返回键）：结束SDK界面，游戏得到该业务的关闭结果
		if (WebViewCtrl.getInstance().getActivity() == this) {
			WebViewCtrl.getInstance().finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Bundle bundle = new Bundle();
		bundle.putInt("requestCode", requestCode);
		bundle.putInt("resultCode", resultCode);
		bundle.putParcelable("data", data);
		notify(13, bundle);
	}
}
