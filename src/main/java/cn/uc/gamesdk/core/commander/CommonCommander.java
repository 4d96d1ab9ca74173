/*
 * Routes the general game-facing commands: exit, pay, opening SDK pages, entering the user centre,
 * submitting extra game data and reporting the zone and role. call() handles exit and pay before
 * it checks GlobalVars.initSucceeded, and every other command is refused until init has succeeded.
 * Each handler returns a null Bundle. Results reach the game either directly through the passed
 * listener or through a listener stored in CallbackRegistry and later fired by CpCallbackNotifier.
 * Handlers share state through static GlobalVars fields such as the login flags, the role, the
 * payment info and the global handler.
 */
package cn.uc.gamesdk.core.commander;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.core.base.FloatMenuRegistry;
import cn.uc.gamesdk.core.ctrl.ApiGuard;
import cn.uc.gamesdk.core.ctrl.ExternalDataController;
import cn.uc.gamesdk.core.ctrl.MessageCtrl;
import cn.uc.gamesdk.core.ctrl.TipsMsgDisplayCtrl;
import cn.uc.gamesdk.core.ctrl.TokenStore;
import cn.uc.gamesdk.core.ctrl.PageRouter;
import cn.uc.gamesdk.core.ctrl.ZoneParamValidator;
import cn.uc.gamesdk.core.config.LoginFlags;
import cn.uc.gamesdk.core.callback.CpCallbackNotifier;
import cn.uc.gamesdk.core.global.CallbackRegistry;
import cn.uc.gamesdk.core.tips.PromptManager;
import cn.uc.gamesdk.core.view.widget.exdialog.ExitDialog;
import cn.uc.gamesdk.core.view.widget.exdialog.ExContentLayoutFactory;
import cn.uc.gamesdk.core.view.widget.exdialog.support.ExDialogTracker;
import cn.uc.gamesdk.iface.Commands;
import cn.uc.gamesdk.iface.ICall;
import cn.uc.gamesdk.lib.data.GameRoleParams;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.global.PaymentInfo;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.pay.PayOrder;
import cn.uc.gamesdk.lib.app.SwitchStore;
import cn.uc.gamesdk.lib.util.StringUtils;
import cn.uc.gamesdk.module.base.ModuleManager;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonCommander implements ICall {
	private final static String TAG = "CommonCommander";
	
	/**
	 * Shuts down tips display, prompts, MessageCtrl, TokenStore, modules and float menus in turn
	 * and returns null; it never calls a listener, so each caller reports the exit result itself.
	 */
	private Bundle exitSdk() {
		Logger.debug(TAG,"exitSDK", "调用退出");
		TipsMsgDisplayCtrl.release();
		PromptManager.stopTipsShow();
		MessageCtrl.stop();
		TokenStore.stop();
		ModuleManager.release();
		FloatMenuRegistry.destroyAll();
		Logger.info(TAG,"exitSDK", "call exitSDK");
		return null;
	}

	/**
	 * When the "disableExitDialog" switch is on, it exits at once and reports -702. Otherwise it
	 * shows a dialog where continue reports -703 and exit reports -702. The listener must be
	 * non-null; call() only routes here when it is.
	 */
	private Bundle showExitDialog(Activity activity,final UCCallbackListener<String> listener) {
		Logger.debug(TAG,"exitSDK","显示退出对话框");
		if (SwitchStore.isOn("disableExitDialog")) {
			exitSdk();
			listener.callback(-702, "开关关闭直接退出sdk");
		} else {
			View view = ExContentLayoutFactory.getExContentView(activity);
			ExitDialog.Builder builder = ExitDialog.Builder.create(activity);
			builder.setContentView(view).setContinueListener(new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					listener.callback(-703, "继续游戏");
				}
			}).setExitListener(new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					exitSdk();
					// The -702 callback is posted 200 ms after exitSdk() has already run, on the
					// global handler rather than inside the click.
					GlobalVars.globalHandler.postDelayed(new Runnable() {
						public void run() {
							listener.callback(-702, "退出sdk");
						}
					}, 200);
				}
			}).build();
			builder.show();
			// The tracker flag is reset before the "show" event is recorded for this dialog.
			ExDialogTracker.handled = false;
			ExDialogTracker.trackClick("show", "E");
		}
		return null;
	}
	
	private Bundle submitExtendData(Bundle params) {
		// Blocked calls return with no callback and no submission.
		final boolean rst = ApiGuard.isAllowed("submitExtendData","");
		if (!rst) {
			return null;
		}
		
		String type = params.getString("type");
		String strData = params.getString("data");
		try {
			// If the data string is not valid JSON, the exception skips both the role update and
			// the forwarding.
			JSONObject data = new JSONObject(strData);
			// Only "loginGameRole" replaces the global role, with any missing field stored as "".
			// Every type, including this one, is then forwarded to ExternalDataController.
			if (StringUtils.isEqual(type, "loginGameRole")) {
				GameRoleParams roleParams = new GameRoleParams();
				roleParams.setRoleId(data.optString("roleId", ""));
				roleParams.setRoleLevel(data.optString("roleLevel", ""));
				roleParams.setRoleName(data.optString("roleName", ""));
				roleParams.setZoneId(data.optString("zoneId", ""));
				roleParams.setZoneName(data.optString("zoneName", ""));
				GlobalVars.gameRoleParams = roleParams;
			}
			ExternalDataController.submitExternalData(type, data);
		} catch (JSONException e) {
			// malformed data is ignored
		}
		return null;
	}

	private Bundle enterUI(Bundle params, final UCCallbackListener<?> listener) {
		String desc = "";
		// A blocked call does nothing; the listener is neither stored nor called.
		final boolean rst = ApiGuard.isAllowed("enterUI", "business");
		if (rst) {
			String business = params.getString("business");
			desc = "业务(" + business + " )";
			// The listener is stored under the business key before the existence check, so it is
			// registered both when the page opens and when -2 is reported.
			CallbackRegistry.setBusinessListener(business, (UCCallbackListener<String>) listener);
			if (LoginFlags.hasBusiness(business)) {
				PageRouter.openBusiness(business, "", "", "");
			} else {
				Logger.warn(TAG,"enterUI", "业务功能不存在" + desc);
				CpCallbackNotifier.notifyBusinessResult(business, -2, "业务功能不存在");
			}
		}
		return null;
	}
	
	private Bundle enterUserCenter(UCCallbackListener<String> listener) {
		// Guests and logged-in users may continue. Anyone else gets -11 straight on the passed
		// listener, which is not registered, and only if it is non-null.
		if (!GlobalVars.isGuest && !GlobalVars.loginSucceeded) {
			Logger.warn(TAG,"enterUserCenter",
							"在未成功登录的状态下调用 enterUserCenter 方法");
			if (listener != null) {
				listener.callback(-11, "没有进登录，请在登录成功后再调用九游社区功能");
			}
			return null;
		}

		final boolean rst = ApiGuard.isAllowed("enterUserCenter", "");
		if (!rst) {
			return null;
		}

		// 注册监听
		CallbackRegistry.setUserCenterListener(listener);

		if (!GlobalVars.isGuest && !GlobalVars.loginSucceeded) {
			Logger.warn(TAG,"enterUserCenter",
							"在未成功登录的状态下调用 enterUserCenter 方法");
			CpCallbackNotifier.notifyUserCenterResult(
					-11,
					"没有进登录，请在登录成功后再调用九游社区功能");
			return null;
		}
		// Marks this opening as not coming from the float menu before routing to the user centre
		// page.
		GlobalVars.isFromFloatMenu = false;
		PageRouter.openBusiness("user_center", "", "", "userCenter");
		return null;
	}

	private Bundle notifyZone(Bundle bundle) {
		String zoneName = bundle.getString("zoneName");
		String roleId = bundle.getString("roleId");
		String roleName = bundle.getString("roleName");
		final boolean rst = ApiGuard.isAllowed("notifyZone", "");
		if (rst) {
			StringBuilder msg = new StringBuilder();
			// Without both init and login, it only logs and returns; no result is reported to the
			// game.
			if(!GlobalVars.initSucceeded || !GlobalVars.loginSucceeded) {
				msg.append("尚未成功初始化或者尚未成功登录");
				Logger.warn(TAG,"notifyZone",msg.toString());
				return null;
			}
			// A validation failure is only logged, and the data is still submitted below.
			if (!ZoneParamValidator.validate(zoneName, roleId, roleName, msg)) {
				Logger.warn(TAG,"notifyZone",msg.toString());
			}
			
			// 调用该API后会上报游戏数据，若数据为空则不上报。
			zoneName = null == zoneName ? "" : zoneName;
			roleId = null == roleId ? "" : roleId;
			roleName = null == roleName ? "" : roleName;
			if (!"".equals(zoneName) || !"".equals(roleId)
					|| !"".equals(roleName)) {
				JSONObject data = new JSONObject();
				try {
					data.put("zoneName", zoneName);
					data.put("roleId", roleId);
					data.put("roleName", roleName);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				Bundle datas = new Bundle();
				String type = "notifyZone";
				datas.putString("type", type);
				datas.putString("data", data.toString());
				// Goes through submitExtendData, so the "submitExtendData" ApiGuard check also
				// applies, and the type "notifyZone" is forwarded to ExternalDataController.
				submitExtendData(datas);
			}
		}
		return null;
	}

	/**
	 * 支付：保存游戏的支付信息，登记支付监听，打开支付页面。结果（0成功，-500退出支付页面）
	 * 由CpCallbackNotifier通知。
	 */
	private Bundle pay(Bundle params, UCCallbackListener<PayOrder> listener) {
		// The listener is registered first, so even the not-initialised case reports -10 with a
		// null order through CpCallbackNotifier.
		CallbackRegistry.setPayListener(listener);
		if (!GlobalVars.initSucceeded) {
			Logger.warn(TAG, "pay", "尚未初始化，不能调用支付接口");
			CpCallbackNotifier.notifyPayResult(-10, null);
			return null;
		}
		PaymentInfo info = new PaymentInfo();
		// A missing amount reads as 0.0 and a missing allowContinuousPay as false; the string
		// fields fall back to "".
		info.setAmount(params.getFloat("amount"));
		info.setRoleId(params.getString("roleId", ""));
		info.setRoleName(params.getString("roleName", ""));
		info.setGrade(params.getString("grade", ""));
		info.setCustomInfo(params.getString("customInfo", ""));
		info.setNotifyUrl(params.getString("notifyUrl", ""));
		info.setTransactionNumCP(params.getString("transactionNumCP", ""));
		info.setAllowContinuousPay(params.getBoolean("allowContinuousPay"));
		// Replaces the global payment info that the pay page is opened against.
		GlobalVars.paymentInfo = info;
		PageRouter.openBusiness("pay", "", "", "pay");
		return null;
	}

	@Override
	public Bundle call(Commands command, Bundle params, Activity activity,
			UCCallbackListener<?> listener) {
		Bundle result = null;
		// Exit is handled even without init. Before init, a listener gets -702 without exitSdk()
		// running, and with no listener exitSdk() runs silently. After init, the dialog appears
		// only when both the activity and the listener are present; otherwise it exits silently.
		if (Commands.ExitSdk.equals(command)) {
			if (!GlobalVars.initSucceeded) {
				if (listener != null) {
					((UCCallbackListener<String>) listener).callback(-702, "未初始化，直接退出");
				} else {
					result = exitSdk();
				}
			} else {
				result = activity != null && listener != null ? showExitDialog(activity, (UCCallbackListener<String>)listener) : exitSdk();
			}
			return result;
		}
		// The pay listener takes a PayOrder: its -10 comes from pay().
		if (Commands.Pay.equals(command)) {
			return pay(params, (UCCallbackListener<PayOrder>) listener);
		}
		
		// The -10 message names enterUI whatever the command was, and nothing is called when the
		// listener is null.
		if(!GlobalVars.initSucceeded) {
			Logger.warn(TAG,"enterUI", "尚未初始化，不能调用" + command + "接口");
			if (listener != null) {
				((UCCallbackListener<String>) listener).callback(-10, "尚未初始化，请初始化后再调"
						+ "用enterUI接口");
			}
			return result;
		}

		switch (command) {
		case EnterUI:
			result = enterUI(params, listener);
			break;
			
		case EnterUserCenter:
			result = enterUserCenter((UCCallbackListener<String>)listener);
			break;
			
		case SubmitExtendData:
			result = submitExtendData(params);
			break;
			
		case NotifyZone:
			result = notifyZone(params);
			break;
			
		// Commands this class does not handle return null with no callback.
		default:
			break;
		}


		return result;
	}
	
}
