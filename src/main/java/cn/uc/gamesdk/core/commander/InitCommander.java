/*
 * Starts the SDK. It copies the game's init bundle into global settings, registers the init
 * listener, shows a loading view on an activity and, once that view reports back, calls
 * InitController.init(). call() first asks ApiGuard whether "initSDK" is allowed and does nothing
 * otherwise. initSDK() depends on the nested bundles "gameParam" and "debugConfig" inside params.
 * initOverlay() runs only once per loading-view lifetime, because it returns early when the view
 * is already initialised.
 */
package cn.uc.gamesdk.core.commander;

import android.app.Activity;
import android.os.Bundle;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.core.activity.ActivityState;
import cn.uc.gamesdk.core.activity.ActivityWatcher;
import cn.uc.gamesdk.core.ctrl.ApiGuard;
import cn.uc.gamesdk.core.ctrl.InitController;
import cn.uc.gamesdk.core.config.LoginFlags;
import cn.uc.gamesdk.core.config.LoginRecordStore;
import cn.uc.gamesdk.core.global.CallbackRegistry;
import cn.uc.gamesdk.core.global.SdkSettings;
import cn.uc.gamesdk.core.view.loading.InitLoadingView;
import cn.uc.gamesdk.iface.Commands;
import cn.uc.gamesdk.iface.ICall;
import cn.uc.gamesdk.lib.app.SwitchStore;
import cn.uc.gamesdk.lib.consts.UCLogLevel;
import cn.uc.gamesdk.lib.consts.UCLoginFaceType;
import cn.uc.gamesdk.lib.consts.UCOrientation;
import cn.uc.gamesdk.lib.global.FeatureSwitch;
import cn.uc.gamesdk.lib.global.GameParamInfo;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.global.PaymentInfo;
import cn.uc.gamesdk.lib.global.UniversalCallback;
import cn.uc.gamesdk.lib.log.EventTracker;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.net.HostConfigs;
import cn.uc.gamesdk.lib.pref.ChannelReader;
import cn.uc.gamesdk.lib.prefs.SdkPrefs;
import cn.uc.gamesdk.lib.util.ContextUtils;
import cn.uc.gamesdk.lib.util.StringUtils;

/**
 * 调用sdk初始化接口，初始化sdk。
 */
public class InitCommander implements ICall {
	private final static String TAG = "InitCommander";
	
	/**
	 * A null params bundle is reported through Logger.report and returns early, so the init
	 * listener is never registered or called.
	 */
	private void initSDK(Bundle params, final UCCallbackListener<?> listener) {
		if (null != params) {
			int logLevel = params.getInt("logLevel");
			int orientation = params.getInt("orientation");
			boolean debugMode = params.getBoolean("debugMode");
			int loginUISwitch = params.getInt("loginUISwitchByCp");
			
			Bundle gameParamBundle = params.getBundle("gameParam");

			int cpId = gameParamBundle.getInt("cpId");
			int gameId = gameParamBundle.getInt("gameId");
			int serverId = gameParamBundle.getInt("serverId");
			boolean	enablePayHistory = gameParamBundle.getBoolean("enablePayHistory");
			boolean enableUserChange = gameParamBundle.getBoolean("enableUserChange");
			SdkSettings.orientation = UCOrientation.valueOf(orientation);
			
			Bundle apiParams = gameParamBundle.getBundle("debugConfig");
			// rexInitEnable defaults to true when the debug config lacks the key.
			boolean rexInitEnable = apiParams.getBoolean("rexInitEnable", true);
			apiParams.getBoolean("rexUpdateEnable", true);
			String rexConfigOption = apiParams.getString("initRexConfigOption");
			
			String hostTxt = apiParams.getString("debugHost");
			HostConfigs.setDebugHost(hostTxt);
			// A null or empty option is stored as "".
			rexConfigOption = StringUtils.isEmpty(rexConfigOption)?"":rexConfigOption;
			GlobalVars.apiParams_RexConfigOption = rexConfigOption;
			
			LoginFlags.rexInitEnabled = rexInitEnable;
			LoginRecordStore.rexUpdateEnabled = false;
			
			FeatureSwitch featureSwitch = new FeatureSwitch();
			featureSwitch.setEnablePayHistory(enablePayHistory);
			featureSwitch.setEnableUserChange(enableUserChange);
			
			GameParamInfo gameParam = new GameParamInfo();
			gameParam.setCpId(cpId);
			gameParam.setGameId(gameId);
			gameParam.setServerId(serverId);
			gameParam.setFeatureSwitch(featureSwitch);
			GlobalVars.debugMode=debugMode;
			GlobalVars.gameParam = gameParam;
			GlobalVars.paymentInfo = new PaymentInfo();
			
			SdkSettings.cpLoginFaceType = UCLoginFaceType.valueOf(loginUISwitch);
			
			// The channel id saved in preferences wins; a blank value falls back to reading it
			// from the application context.
			String channelId = SdkPrefs.getChannelId();
			channelId = StringUtils.isBlank(channelId) ? 
					ChannelReader.readChannelId(GlobalVars.context)
					: channelId;
			Logger.debug(TAG,"initSDK", "首选项，" + "channelId="+ channelId);
			
			GlobalVars.packChannelId=channelId;
			GlobalVars.debugMode=debugMode;
			GlobalVars.gameParam = gameParam;
			// The game's log level takes effect only from here, after the channel debug line
			// above.
			Logger.setLogLevel(UCLogLevel.fromValue(logLevel));
			
			Logger.stat("init", "enter", "");
			Logger.stat("lw.mobi.init.pv", "enter", "");
			Logger.stat("lw.mobi.init.login", "enter", "");
			Logger.stat("lw.uc.init.pv", "enter", "");
			Logger.stat("lw.uc.init.login", "enter", "");
			
			CallbackRegistry.setInitListener((UCCallbackListener<String>) listener);
			ContextUtils.init(GlobalVars.context);
			ActivityState.reset();
			EventTracker.init();
			EventTracker.begin("LW_INIT");
			
			// The "initstat" switch is on when the stored flag is anything other than 0.
			SwitchStore.set("initstat", SdkPrefs.getInitStatFlag() != 0);
			EventTracker.trackStat("st_init_begin");
			
			// InitController.init() runs only when the loading view fires this callback, and the
			// what/result values are ignored.
			initOverlay(new UniversalCallback<Boolean>() {
				public void onResult(Integer what, Boolean result) {
					InitController.init();
				}

				@Override
				public void callback(Integer what, Boolean result) {
					onResult(what, result);
				}
			});
		} else {
			Logger.report(TAG ,"call", "CP API","参数为null", null, 2, "core_3.4.17");
			return;
		}
	}
	
	/**
	 * Synchronized so concurrent calls cannot both install a callback. If the loading view is
	 * already initialised, the new callback is dropped. Otherwise the callback is set, and on the
	 * first activity delivered the view is attached and shown, then waiting stops.
	 */
	private synchronized void initOverlay(final UniversalCallback<Boolean> callback) {
		if (InitLoadingView.getInstance().isInitialized()) {
			return;
		}
		InitLoadingView.getInstance().setCallback(callback);
		ActivityWatcher.getInstance().waitForActivity(new UniversalCallback<Activity>() {
			public void onActivity(Integer what, Activity activity) {
				InitLoadingView.getInstance().attach(activity).show();
				ActivityWatcher.getInstance().stopWaiting();
			}

			@Override
			public void callback(Integer what, Activity result) {
				onActivity(what, result);
			}
		});
	}
	
	@Override
	public Bundle call(Commands command, Bundle params, Activity activity,
			UCCallbackListener<?> listener) {
		boolean rst = ApiGuard
				.isAllowed("initSDK", "");
		
		if (!rst) {
			return null;
		}

		initSDK(params, listener);

		return null;
	}
}
