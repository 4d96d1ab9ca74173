/*
 * Keeps one controller for each group of related login screens and hands out the right one for a
 * requested screen type. create maps the type to its group key, then reuses or builds the
 * controller. It moves that controller to the end of an insertion-ordered map, so the last entry
 * is always the most recently used; onKeyDown relies on that order. Controllers remove themselves
 * through the shared finish callback. dismiss closes every controller, and destroy also clears the
 * back-navigation history. All map access holds the class lock.
 */
package cn.uc.gamesdk.core.view.widget.loginwidget;

import android.app.Activity;
import android.view.KeyEvent;

import cn.uc.gamesdk.core.login.ThirdPartyLoginFacade;
import cn.uc.gamesdk.core.view.widget.loginctrl.AbsLoginWidgetCtrl;
import cn.uc.gamesdk.core.view.widget.loginwidget.phone.InitLoginInfoLayoutCtrl;
import cn.uc.gamesdk.core.view.widget.loginwidget.phone.LoginWidgetHelper;
import cn.uc.gamesdk.core.view.widget.loginwidget.phone.PhoneLoginController;
import cn.uc.gamesdk.core.view.widget.loginwidget.phone.RegisterLayoutController;
import cn.uc.gamesdk.core.view.widget.loginwidget.phone.UcLoginLayoutController;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.global.UniversalCallback;
import cn.uc.gamesdk.lib.log.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * 登录控件的创建和管理。界面类型：1 发送短信验证码，2 输入短信验证码，3 已记住的手机号，4 注册，5 注册成功，
 * 6 SDK账号登录，7 修改密码，8 完善账号信息，100 合作方账号登录，101 合作方账号注册。
 */
public class LoginWidgetFactory {
	private static final String TAG = "LoginWidgetFactory";

	/** 正在使用的控制器，键为控制器负责的第一个界面类型；后用到的在后 */
	private static final LinkedHashMap<Integer, AbsLoginWidgetCtrl> controllers = new LinkedHashMap<Integer, AbsLoginWidgetCtrl>();
	/**
	 * Set by callers through setShowing and reset to false by destroy.
	 */
	private static boolean showing = false;

	/**
	 * 控制器关闭了它的所有界面后不再使用
	 */
	private static final UniversalCallback<Activity> finishCallback = new UniversalCallback<Activity>() {
		@Override
		public void callback(Integer loginType, Activity activity) {
			// Takes the same class lock as the synchronized static methods, so a removal cannot
			// interleave with create or dismiss.
			synchronized (LoginWidgetFactory.class) {
				// The type is mapped to its group key first; for example, a controller finishing
				// on type 3 removes key 1.
				controllers.remove(controllerKey(loginType));
			}
		}
	};

	/**
	 * Groups screen types that share one controller: 2 and 3 fold into 1, and 5 folds into 4.
	 * Every other type is its own key, so 6 stays 6 and 101 stays 101.
	 */
	private static int controllerKey(int type) {
		if (type == 2 || type == 3) {
			return 1;
		}
		return type == 5 ? 4 : type;
	}

	/**
	 * 取得（没有时新建）该界面类型的控制器，并切换到该界面；随后调用show()显示
	 */
	public static synchronized AbsLoginWidgetCtrl create(int type, Activity activity) {
		int key = controllerKey(type);
		// Removing here and putting back below moves an existing controller to the end of the map,
		// marking it as most recently used.
		AbsLoginWidgetCtrl ctrl = controllers.remove(key);
		if (ctrl == null) {
			// Any key without its own case, such as 6 or an unknown type, gets the SDK account
			// login controller.
			switch (key) {
			case 1:
				ctrl = new PhoneLoginController(activity, finishCallback);
				break;
			case 4:
				ctrl = new RegisterLayoutController(activity, finishCallback);
				break;
			case 7:
				ctrl = new LoginWidgetHelper(activity, finishCallback);
				break;
			case 8:
				ctrl = new InitLoginInfoLayoutCtrl(activity, finishCallback);
				break;
			case 100:
				ctrl = ThirdPartyLoginFacade.createLoginView(activity, GlobalVars.resFlag, finishCallback);
				break;
			case 101:
				ctrl = ThirdPartyLoginFacade.createRegisterView(activity, GlobalVars.resFlag, finishCallback);
				break;
			default:
				ctrl = new UcLoginLayoutController(activity, finishCallback);
				break;
			}
		}
		// Only the two partner factory calls can leave ctrl null, because a constructor never
		// returns null. A null result is logged and nothing is put into the map.
		if (ctrl == null) {
			Logger.error(TAG, "create", "不支持的登录界面类型：" + type);
			return null;
		}
		controllers.put(key, ctrl);
		// The type is set after caching, so the single controller under key 1 is pointed at
		// whichever of types 1, 2 or 3 was asked for.
		ctrl.setLoginType(type);
		return ctrl;
	}

	/**
	 * 关闭所有登录界面
	 */
	public static synchronized void dismiss() {
		// Closing runs over a copy of the values after the map is cleared. Removals made while
		// closing therefore cannot break this loop.
		ArrayList<AbsLoginWidgetCtrl> list = new ArrayList<AbsLoginWidgetCtrl>(controllers.values());
		controllers.clear();
		for (AbsLoginWidgetCtrl ctrl : list) {
			ctrl.closeAll();
		}
	}

	/**
	 * SDK界面关闭时丢弃所有控制器
	 */
	public static synchronized void destroy() {
		// Unlike dismiss, this drops the controllers without calling closeAll on them.
		controllers.clear();
		showing = false;
		// Clears the back targets too, so no stale return path survives into the next session.
		LoginWidgetNavigator.clear();
	}

	public static synchronized boolean isShowing() {
		return showing;
	}

	public static synchronized void setShowing(boolean isShowing) {
		showing = isShowing;
	}

	/**
	 * 按键交给最后用到的控制器
	 * 
	 * @return 按键已处理
	 */
	public static boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
		AbsLoginWidgetCtrl last = null;
		synchronized (LoginWidgetFactory.class) {
			// Walks the whole map to reach its last entry, which is the controller most recently
			// returned by create.
			for (AbsLoginWidgetCtrl ctrl : controllers.values()) {
				last = ctrl;
			}
		}
		// Returns false when no controller is registered. Key dispatch runs outside the lock.
		return last != null && last.dispatchKey(keyCode, event);
	}
}
