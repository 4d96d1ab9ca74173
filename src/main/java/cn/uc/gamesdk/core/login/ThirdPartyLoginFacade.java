/*
 * Maps third-party account type keys (PJ, SG, SSJJ, ALIYUN) to their login and register widget
 * controller classes and to their server action names, and builds controllers by reflection. Every
 * lookup first passes through supportsAccount, which checks only LOGIN_HANDLER_CLASSES, so both
 * tables need the same keys. login runs the shared account login flow, then builds a throwaway
 * login controller with no activity or callback just to hand it the response. buildLoginParams
 * assembles the per-type verification string sent with a login.
 */
package cn.uc.gamesdk.core.login;

import android.app.Activity;

import cn.uc.gamesdk.core.ctrl.AccountLoginFlow;
import cn.uc.gamesdk.core.view.widget.loginctrl.AbsLoginWidgetCtrl;
import cn.uc.gamesdk.core.view.widget.loginctrl.WidgetFactory;
import cn.uc.gamesdk.core.view.widget.sso.aliyun.AliyunLoginCtrl;
import cn.uc.gamesdk.core.view.widget.paojiao.PaojiaoLoginCtrl;
import cn.uc.gamesdk.core.view.widget.paojiao.PaojiaoRegistCtrl;
import cn.uc.gamesdk.core.view.widget.feedback.SougouLoginCtrl;
import cn.uc.gamesdk.core.view.widget.feedback.SougouRegistController;
import cn.uc.gamesdk.core.view.widget.sso.ssjj.SsjjLoginCtrl;
import cn.uc.gamesdk.lib.db.AccountDbManager;
import cn.uc.gamesdk.lib.global.LoginVo;
import cn.uc.gamesdk.lib.global.UniversalCallback;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.model.AccountRecord;
import cn.uc.gamesdk.lib.net.HttpResponse;
import cn.uc.gamesdk.lib.util.StringUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

/**
 * 三方登录处理接口，对不同的三方登录进行统一调用。
 */
public class ThirdPartyLoginFacade {

	private static final String TAG = "ThirdPartyLoginFacade";

	/**
	 * 三方账号的登录处理类和注册处理类。
	 */
	private static final HashMap<String, Class[]> LOGIN_HANDLER_CLASSES = new HashMap<String, Class[]>() {

		{
			// Index 0 is the login controller and index 1 the register controller; a null at index
			// 1 means the type has no register view.
			put("PJ", new Class[] { PaojiaoLoginCtrl.class, PaojiaoRegistCtrl.class });
			put("SG", new Class[] { SougouLoginCtrl.class, SougouRegistController.class });
			put("SSJJ", new Class[] { SsjjLoginCtrl.class, null });
			put("ALIYUN", new Class[] { AliyunLoginCtrl.class, null });

		}

	};

	/**
	 * 三方账号对应的调用接口名称。
	 */
	private static final HashMap<String, String[]> ACCOUNT_ACTION_NAMES = new HashMap<String, String[]>() {

		{
			// Same keys as the class table: index 0 is the login action and index 1 the register
			// action, null where no register exists.
			put("PJ", new String[] { "account.paojiaoLogin", "account.paojiaoRegister" });
			put("SG", new String[] { "account.sogouLogin", "account.sogouRegister" });
			put("SSJJ", new String[] { "uc4399.uc4399Login", null });
			put("ALIYUN", new String[] { "ali.yunosLogin", null });

		}

	};

	public static AbsLoginWidgetCtrl createLoginView(Activity activity, String accountType,
			UniversalCallback<Activity> callback) {

		AbsLoginWidgetCtrl ctrl = null;

		if (supportsAccount(accountType)) {

			// The class needs a public constructor taking exactly (Activity, UniversalCallback),
			// because instantiate looks it up with getConstructor on those types.
			Class clazz = LOGIN_HANDLER_CLASSES.get(accountType)[0];
			Class[] paramsClasses = new Class[] { Activity.class, UniversalCallback.class };
			Object[] params = new Object[] { activity, callback };

			Object instance = instantiate(clazz, paramsClasses, params);

			// A null here means reflection failed, so the caller gets null just as for an
			// unsupported type.
			if (instance != null) {
				ctrl = (AbsLoginWidgetCtrl) instance;
			}
		}

		return ctrl;
	}

	public static HttpResponse login(String accountType, LoginVo loginVo) {
		HttpResponse resp = AccountLoginFlow.login(loginVo);
		// Null activity and callback are passed because this controller only processes resp and is
		// never shown.
		AbsLoginWidgetCtrl abs = ThirdPartyLoginFacade.createLoginView(null, accountType, null);
		// Only controllers implementing WidgetFactory get the response; for any other, including
		// an unsupported type where abs is null, the miss is reported and resp is still returned.
		if (abs instanceof WidgetFactory) {
			((WidgetFactory) abs).handleLoginResponse(resp);
		} else {
			Logger.report(ThirdPartyLoginFacade.TAG, "login", "unknown",
					"\u7b2c\u4e09\u65b9\u8d26\u53f7\u767b\u5f55\u4e2d\u672a\u5b9e\u73b0\u767b\u5f55\u5904\u7406\u63a5\u53e3",
					null, 1, "core_3.4.17");
		}
		return resp;
	}

	private static Object instantiate(Class clazz, Class[] paramsClasses, Object[] params) {

		Object obj = null;

		try {

			// Each reflection failure is printed and swallowed, so the method returns null instead
			// of throwing; an exception thrown inside the constructor arrives as
			// InvocationTargetException.
			Constructor con = clazz.getConstructor(paramsClasses);

			obj = con.newInstance(params);

		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		return obj;
	}

	public static boolean supportsAccount(String accountType) {
		return LOGIN_HANDLER_CLASSES.containsKey(accountType);
	}

	public static AbsLoginWidgetCtrl createRegisterView(Activity activity, String accountType,
			UniversalCallback<Activity> callback) {

		AbsLoginWidgetCtrl ctrl = null;

		if (supportsAccount(accountType)) {

			Class clazz = LOGIN_HANDLER_CLASSES.get(accountType)[1];
			Class[] paramsClasses = new Class[] { Activity.class, UniversalCallback.class };
			Object[] params = new Object[] { activity, callback };

			// Types whose register class is null, such as SSJJ and ALIYUN, yield null without any
			// reflection.
			Object instance = clazz == null ? null : instantiate(clazz, paramsClasses, params);

			if (instance != null) {
				ctrl = (AbsLoginWidgetCtrl) instance;
			}
		}

		return ctrl;
	}

	public static String getLoginAction(String accountType) {

		return supportsAccount(accountType) ? ACCOUNT_ACTION_NAMES.get(accountType)[0] : "";
	}

	public static String getRegisterAction(String accountType) {

		// Unsupported types give an empty string, but SSJJ and ALIYUN give null from the table, so
		// callers have to handle both results.
		return supportsAccount(accountType) ? ACCOUNT_ACTION_NAMES.get(accountType)[1] : "";
	}

	/**
	 * 根据各家账号登录参数，将验证信息组装成参数后返回。
	 */
	public static String buildLoginParams(String accountType) {

		// 泡椒登录验证token
		if ("PJ".equals(accountType)) {
			String token = PaojiaoLoginCtrl.getToken();// 获取泡椒登录的token
			if (StringUtils.isNotEmpty(token)) {
				// For example, token abc yields token=abc; an empty token falls through and ends
				// in the empty string.
				return String.format("token=%s", token);
			}
		}
		// 搜狗登录验证token
		if ("SG".equals(accountType)) {
			String token = SougouLoginCtrl.getToken();// 获取搜狗登录的token
			if (StringUtils.isNotEmpty(token)) {
				return String.format("token=%s", token);
			}
		}
		// 4399账号
		if ("SSJJ".equals(accountType)) {

			// 从数据库获取
			AccountRecord record = AccountDbManager.getAccountRecordDao().getRecord(701);// 获取4399账号的登录信息
			// Both state and gameId have to be non-empty; for state s1 and gameId g1 the result is
			// state=s1&&gameid=g1.
			if (record != null) {

				String state = record.state;
				String gameid = record.gameId;

				if (StringUtils.isNotEmpty(state) && StringUtils.isNotEmpty(gameid)) {

					return String.format("state=%s&&gameid=%s", state, gameid);
				}
			}
		}

		// Reached for unknown types and whenever the needed credentials are missing.
		return "";
	}
}
