/*
 * Runs the SDK's startup sequence. init() first rejects the run when RAM or SD card space is too
 * low. Otherwise it claims the run and starts a worker thread that applies the debug config
 * option, resets H5 resources when needed, and then starts two branches in parallel. initLocalData
 * reloads the account database and sets platformReady. checkResource gets channel data when no
 * resFlag is stored, verifies H5 resources, may download and unzip new ones through dispatchers,
 * then checks for a game update; each of its paths ends by setting initFlowDone. finishInitIfReady
 * goes on only once both flags are set, then either exits the app after a resource update or
 * dismisses the loading view and reports through CpCallbackNotifier, with all state held in static
 * fields shared by these threads.
 */
package cn.uc.gamesdk.core.ctrl;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.addon.tenrai.TenraiLog;
import cn.uc.gamesdk.addon.tenrai.TenraiSetup;
import cn.uc.gamesdk.core.CoreDispatcher;
import cn.uc.gamesdk.core.base.CpCallbackNotifier;
import cn.uc.gamesdk.core.base.FloatMenuRegistry;
import cn.uc.gamesdk.core.global.SdkSettings;
import cn.uc.gamesdk.core.config.LoginFlags;
import cn.uc.gamesdk.core.config.LoginRecordStore;
import cn.uc.gamesdk.core.config.UiRexConfig;
import cn.uc.gamesdk.core.view.loading.InitLoadingView;
import cn.uc.gamesdk.core.view.updategame.AppDownloader;
import cn.uc.gamesdk.core.view.updategame.UpdateGameController;
import cn.uc.gamesdk.iface.Commands;
import cn.uc.gamesdk.iface.IDispatcher;
import cn.uc.gamesdk.lib.app.AppContext;
import cn.uc.gamesdk.lib.app.SwitchStore;
import cn.uc.gamesdk.lib.consts.UCOrientation;
import cn.uc.gamesdk.lib.data.user.UserStore;
import cn.uc.gamesdk.lib.db.AccountDbManager;
import cn.uc.gamesdk.lib.entity.account.CurrentUserRecord;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.global.UniversalCallback;
import cn.uc.gamesdk.lib.log.EventTracker;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.log.stat.StatListener;
import cn.uc.gamesdk.lib.net.ApiClient;
import cn.uc.gamesdk.lib.net.HttpResponse;
import cn.uc.gamesdk.lib.net.param.ChannelCheckParams;
import cn.uc.gamesdk.lib.prefs.ReportChannel;
import cn.uc.gamesdk.lib.prefs.SdkPrefs;
import cn.uc.gamesdk.lib.util.BrowserLauncher;
import cn.uc.gamesdk.lib.util.DbUtils;
import cn.uc.gamesdk.lib.util.DeviceInfo;
import cn.uc.gamesdk.lib.util.StringUtils;
import cn.uc.gamesdk.lib.util.net.NetworkUtils;

import java.io.File;

import org.json.JSONObject;

/**
 * 初始化业务控制门面
 */
public class InitController {	
	private static final String TAG = "InitCtrl";
	/**
	 * Guards the check-and-set of initInProgress so two init() calls cannot both start a run;
	 * finishInitIfReady takes the same lock to clear it again.
	 */
	private static final Object initLock = new Object();
	/**
	 * True from the moment a run is claimed until finishInitIfReady completes it; an init() call
	 * in that window does not start a second run.
	 */
	private static boolean initInProgress = false;
	/** 网络检查重试次数 */
	private static int retryCount = 0;
	/**
	 * Set only when a resource download and unzip both succeed in the current run;
	 * finishInitIfReady then exits the app instead of invoking the result callback.
	 */
	private static boolean resourceUpdated = false;
	/**
	 * Set by the initLocalData thread once the account data is ready; one of the two conditions
	 * finishInitIfReady waits for.
	 */
	private static boolean platformReady = false;
	/**
	 * Set by whichever resource or update path ends the run; the second condition for
	 * finishInitIfReady, which clears it again once the run completes.
	 */
	private static boolean initFlowDone = false;
	/**
	 * Start time of the current run; finishInitIfReady logs the elapsed milliseconds from this
	 * value to initEndTime.
	 */
	private static long initStartTime;
	private static long initEndTime;
	
	/** 本地可编辑的环境配置 */
	private static void applyDebugConfig() {
		// In debug mode an empty option falls back to "beta" and a preset one is kept; outside
		// debug mode the option is always cleared before it is handed to UiRexConfig.
		if (GlobalVars.debugMode) {
			if (StringUtils.isEmpty(GlobalVars.apiParams_RexConfigOption)) {
				GlobalVars.apiParams_RexConfigOption = "beta";
			}
		} else {
			GlobalVars.apiParams_RexConfigOption = "";
		}
		
		UiRexConfig.setRexConfigOption(GlobalVars.apiParams_RexConfigOption);
	}
	
	
	/**
	 * Returns at once and does its work on a new thread; the outcome arrives later through
	 * CpCallbackNotifier, except for the memory and SD failures, which report -100 from the
	 * calling thread.
	 */
	public static void init() {
		Logger.info(TAG, "init", "应用机身存储剩余空间：" + AppContext.getFreeStorageMb() + "MB");

		initStartTime = System.currentTimeMillis();
		// A failed RAM check touches no run state, so initInProgress and the flags keep their
		// values from before the call.
		if (!AppContext.hasEnoughMemory(MIN_RAM)) {
			// 内存不足
			InitLoadingView.getInstance().setMessage("手机内存不足，初始化失败");
			InitLoadingView.getInstance().dismiss(700, null);
			CpCallbackNotifier.notifyResult(-100, "手机内存不足，初始化失败");
			
		} else {
			File externalDir = Environment.getExternalStorageDirectory();
			// The SD space check applies only to a mounted, writable card; an unmounted or
			// read-only card skips it, and only hasEnoughSdSpace(1) returning false fails the run.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) &&
					externalDir.canWrite() && !AppContext.hasEnoughSdSpace(1)) {
				
				EventTracker.track("LW_INIT_FAIL_SDCARD");
				InitLoadingView.getInstance().setMessage("SD卡空间不足，初始化失败");
				InitLoadingView.getInstance().dismiss(700, null);
				CpCallbackNotifier.notifyResult(-100, "SD卡内存不足，初始化失败");
			} else if (initInProgress) {
				// A repeated call during an active run does not restart it; it may show a
				// developer toast, then calls finishInitIfReady, which returns unless both flags
				// are already set.
				if (GlobalVars.devMode) {
					AppContext.showToast("开发提示：初始化正在执行中。如需改变联调模式、横竖屏、初始化参数等选项，请在初始化完成后进行，并再次执行初始化");
				}
				//通知初始化结束
				finishInitIfReady();
				
			} else {
				SdkPrefs.setLastSyncTime(-1L);
				
				
				HttpResponse.setResponseHandler(null);
				
				// The unlocked initInProgress check above can race with another caller; this
				// second check under initLock lets only one thread claim the run and clear both
				// completion flags.
				synchronized (initLock) {
					if (initInProgress) {
						return;
					}
					initInProgress = true;
					platformReady = false;
					initFlowDone = false;
				}
				
				// Cleared after the run is claimed so that a resource update from an earlier run
				// does not make this run exit.
				resourceUpdated = false;
				new Thread(new Runnable() {
					@Override
					public void run() {
						
						applyDebugConfig();
						
						boolean resetRes = false;
						// Called on every start, not only when no forced reset is pending, because
						// it also stores the current orientation for the next run.
						boolean orientationChanged = checkOrientationChanged();
						
						// 强制重置资源标志
						if (1 == SdkPrefs.getForceResetFlag()) {
							resetRes = true;
							Logger.info(TAG, "init", "强制重置资源");
						}
						
						if (orientationChanged) {
							// 屏幕方向发生改变，此时应重置资源
							resetRes = true;
							Logger.info(TAG, "init", "屏幕方向发生改变，重置资源");
						}
						
						// A stored force flag of 1 or an orientation change each trigger one
						// reset, before InitEnvironment.setup and the resource check read the
						// resources.
						if (resetRes) {
							LoginFlags.resetResources(false);
						}
						
						InitEnvironment.setup();
						
						//初始化本地数据
						initLocalData();
						// Runs on this worker while initLocalData's own thread works in parallel;
						// neither waits for the other, and finishInitIfReady joins their results.
						checkResource();
						
					}
				}).start();
			}
		}
	}

	/**
	 * 获取服务端渠道号。
	 * 为了多处调用，提取为独立的方法
	 * @return 服务端返还的数据
	 */
	public static HttpResponse fetchChannelInfo() {
		// 用户设备唯一标识
		String deviceId = DeviceInfo.getDeviceId(GlobalVars.context);
		String macAddre = DeviceInfo.getMacAddress(GlobalVars.context);
		String osType = DeviceInfo.getOsId(GlobalVars.context);			
		String installId = DeviceInfo.getInstallId(GlobalVars.context);
		String api = "system.channel.check";
		ChannelCheckParams param = new ChannelCheckParams();
		param.setDeviceId(deviceId);
		param.setMacAddress(macAddre);
		param.setOsId(osType);
		param.setInstallId(installId);
		Logger.info(TAG, "getChannelId", String.format("请求服务端渠道号，deviceId：%s, MAC=%s, osId=%s,installId=%s",
				deviceId, macAddre, osType, installId));
		// Blocking request; the response is read on the calling thread, which is why callers run
		// this off the caller of init().
		HttpResponse response = ApiClient.request(api, param, "core_3.4.17");
		Logger.info(TAG, "getChannelId", "请求服务端渠道号，deviceId：" + deviceId + ",响应码：" + response.getCode());
		// Codes 99 and 10 are both replaced by a new response with code -5 and a not-responding
		// message; any other code, including -3, is returned unchanged.
		if (response.getCode() == 99
				|| response.getCode() == 10) {
			response = HttpResponse.create(-5,
					"网络没有响应，请稍后再试");
		}
		return response;
	}
	
	/**
	 * 初始化渠道相关数据
	 * @param response 检查资源及渠道的接口返回值
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private static void initChannelData(final HttpResponse response,
			final String packChannelId,
			final UniversalCallback<Boolean> resultCallback) {
		
		// Reads the stored resFlag first; when one is stored, no server call is made and the
		// passed response is ignored.
		GlobalVars.packChannelId = packChannelId;
		GlobalVars.resFlag = SdkPrefs.getResFlag();
		
		String channelId = packChannelId;
		String resFlag = GlobalVars.resFlag;
		if (StringUtils.isEmpty(resFlag)) {
			// 本地没有resFlag，向服务器请求渠道数据
			HttpResponse responseChannel = (null != response)? response : fetchChannelInfo();
			if (responseChannel.isSuccess()) {
				JSONObject jo = responseChannel.getData();
				channelId = jo.optString("channelId");
				resFlag = jo.optString("resFlag");
				
				// 保存服务端返回的channelId和resFlag
				SdkPrefs.setResFlag(resFlag);
				SdkPrefs.setChannelId(channelId);
				
				// 上报渠道
				ReportChannel.report(channelId);
			} else if (responseChannel.getCode() == -3) {
				// 提示 “当前网络不稳定，请检查网络设置”
				resultCallback.callback(-12, false);
				// Only code -3 stops here, reporting -12; any other failure falls through with an
				// empty resFlag and ends in the final else with -2.
				return;
			}
		}
		
		// Both values must be non-empty to continue; otherwise the callback receives -2 and false.
		if (StringUtils.isNotEmpty(resFlag) && StringUtils.isNotEmpty(channelId)) {
			Logger.info(TAG, "initChannelData", String.format("assets' channelId=%s," +
					"server's channelId=%s", packChannelId, channelId));
			Logger.info(TAG, "initChannelData", String.format("server's resFlag=%s", resFlag));
			
			// When UiRexConfig accepts the resFlag, the channel and resFlag become global and the
			// HTML entry config result is reported with status 0, without any download.
			if (channelId != null && resFlag != null
					&& UiRexConfig.isResFlagValid(resFlag)) {
				
				GlobalVars.packChannelId = channelId;
				GlobalVars.resFlag = resFlag;
				
				UiRexConfig.setRexConfigOption(SdkPrefs.getRexConfigOption());
				
				boolean htmlReady = UiRexConfig.initUIHtmlEntryConf();
				
				resultCallback.callback(0, htmlReady);
				return;
			} else {
				// 不满足，说明需要更新资源
				InitLoadingView.getInstance().setMessage("正在更新资源，请稍候……");

				GlobalVars.packChannelId = channelId;
				// Marks a download as running; the download listener clears this flag first,
				// whatever status it receives.
				LoginRecordStore.downloading = true;
				
				// 准备创建任务
				final IDispatcher checkDownloadDispatcher = CoreDispatcher.getInstance().getDispatcher(
						Commands.CheckAndDownload);
				
				Bundle checkAndDownloadBundle = new Bundle();
				checkAndDownloadBundle.putInt("action", 0);
				checkAndDownloadBundle.putInt("updateFreq", 0);
				// 强制重新下载资源
				checkAndDownloadBundle.putBoolean("forceUpdate", true);
				final UCCallbackListener<String> checkDownloadListener = new UCCallbackListener<String>() {

					@Override
					public void callback(int statuscode, final String msg) {
						LoginRecordStore.downloading = false;
						Logger.debug("InitCtrl", "asynCheckDownload", "检查/下载更新完成statuscode:" + statuscode + "msg:" + msg);
						// Only status 0 moves on to unzipping; -2 and any other status report -2
						// and false.
						switch (statuscode) {
						case -2:
							resultCallback.callback(-2, false);
							break;
						case 0:
							// When an unzip is already flagged, this run reports -2 instead of
							// starting a second one.
							if (LoginRecordStore.unzipping) {
								Logger.debug("InitCtrl", "asyncCheckUnzip", "已有检查/解压操作");
								resultCallback.callback(-2, false);
								break;
							}
							
							//之前没有开始解压，则开始解压操作
							final IDispatcher unzipDispatcher = CoreDispatcher.getInstance().getDispatcher(
									Commands.Unzip);
							
							Bundle unzipBundle = new Bundle();
							
							unzipBundle.putInt("action", 0);
							
							//设置解压标记
							LoginRecordStore.unzipping = true;
							
							// Every outcome clears the unzipping flag. Only status 0 rebuilds the
							// entry config, saves and reports the new channel, sets
							// resourceUpdated and reports (0, true), so the app exits at the end
							// of the run.
							final UCCallbackListener<String> unzipListener = new UCCallbackListener<String>() {
								@Override
								public void callback(int statuscode, String msg) {
									
									switch (statuscode) {
									// On -2 the H5 resources are reset and the entry config
									// rebuilt before failure is reported, so the next start does
									// not use a partial unzip.
									case -2:
										//判断结果为失败/解压失败，则清空H5资源，重设入口配置
										LoginRecordStore.unzipping = false;
										LoginFlags.resetResources(false);
										UiRexConfig.initUIHtmlEntryConf();
										Logger.debug("InitCtrl", "asyncCheckUnzip", "检查解压/解压操作失败，清空H5资源，重设入口配置"
												+ "statuscode:" + statuscode + "msg:" + msg);
										resultCallback.callback(-2, false);
										break;
									// Its position before case 0 does not change which case
									// matches; any status other than -2 and 0 lands here and only
									// clears the flag.
									default:
										LoginRecordStore.unzipping = false;
										resultCallback.callback(-2, false);
										break;
									case 0:
										//检查和解压操作成功
										LoginRecordStore.unzipping = false;
										//重置H5入口配置
										UiRexConfig.initUIHtmlEntryConf();
										//设置渠道号为新渠道
										SdkPrefs.setChannelId(GlobalVars.packChannelId);
										//上报渠道
										ReportChannel.report(GlobalVars.packChannelId);
										Logger.debug("InitCtrl", "asyncCheckUnzip", "检查解压/解压操作完成，" +
												"重设H5入口配置"
												+ "statuscode:" + statuscode + "msg:" + msg);
										resourceUpdated = true;
										
										resultCallback.callback(0, true);
										break;
									}
								}
							};
							
							Logger.info("InitCtrl", "asyncCheckUnzip", "调用更新模块的检查解压/解压方法");
							unzipDispatcher.invoke(Commands.Unzip, unzipBundle, null, unzipListener);
							break;

						default:
							resultCallback.callback(-2, false);
							break;
						}
					}
				};
				
				// Before the download starts, a stored current user, if there is one, is saved
				// with user type 1 and the store is refreshed; with no current user nothing is
				// written.
				UserStore userStore = AccountDbManager.getUserStore();
				CurrentUserRecord currentUser = userStore.getCurrentUser();
				if (currentUser != null) {
					currentUser.setUserType(1);
					userStore.saveCurrentUser(currentUser);
					AccountDbManager.getUserStore().refresh();
				}
				
				Logger.info("InitCtrl", "asynCheckDownload", "调用更新模块的检查更新/下载更新操作");
				//执行后续dispatcher
				checkDownloadDispatcher.invoke(Commands.CheckAndDownload, checkAndDownloadBundle, null, checkDownloadListener);
			}
		} else {
			// 必须警告联网不通过
			resultCallback.callback(-2, false);
		}
	}

	/**
	 * 获取最小RAM，单位M
	 */
	private static final int MIN_RAM = 2;

	/**
	 * 记录屏幕方向，检查屏幕方向是否发生变化<br>
	 * @return true表示方向发生了改变
	 */
	private static boolean checkOrientationChanged() {
		// Landscape maps to "L" and every other orientation to "P".
		String oriFlag = UCOrientation.LANDSCAPE.ordinal() == SdkSettings.orientation.ordinal() ? "L" : "P";
		String oriFlagNew = SdkPrefs.getOrientationFlag();
		// The first run finds no stored flag and reports no change. For example, with "P" stored
		// and landscape now set, the new flag is "L", changed is true, and "L" is stored for the
		// next run.
		boolean changed = SdkPrefs.hasOrientationFlag() && !oriFlag.equals(oriFlagNew);
		
		SdkPrefs.setOrientationFlag(oriFlag);
		return changed;
	}
	
	/**
	 * 启动九游客户端后台服务
	 */
	private static void startNineGameService() {
		Logger.info(TAG, "startNineGameClientBackgroundService", "启动九游客户端后台服务");
		// Starts an external component's service through an explicit intent; any exception is
		// logged and swallowed, and the result callback has already been sent by then.
		try {
			ComponentName componentName = new ComponentName(
					"cn.ninegame.gamemanager",
					"cn.ninegame.gamemanager.system.service.NotificationsPushService");
			Intent intent = new Intent();
			intent.setComponent(componentName);
			intent.setAction("cn.ninegame.gamemanager.pullup");
			GlobalVars.context.startService(intent);
		} catch (Exception e) {
			Logger.error(TAG, "startNineGameClientBackgroundService", "启动九游客户端后台服务失败，出错信息："+e.getMessage());
		}
	}
	
	/**
	 * 初始化本地数据
	 */
	private static void initLocalData(){
		// Runs on its own thread in a fixed order: database clear, account data init, then login
		// history import. platformReady is set only after all three, and then finishInitIfReady
		// checks whether the resource path has also finished.
		new Thread(new Runnable() {
			@Override
			public void run() {
				DbUtils.clearDatabase();
				Logger.info(TAG, "initRes", "清除数据库结束");
				AccountDbManager.getInstance().initData();
				AccountLoginFlow.importLoginHistory(AppContext.getContext());
				Logger.info(TAG, "init", "迁移登录历史结束");
				platformReady = true;
				finishInitIfReady();	
			}
		}).start();
	}
	
	/**
	 * 校验渠道号和资源文件
	 */
	private static void checkResource() {

		Logger.info(TAG, "checkResource", "check resource&&channel");
		// 获取ResFlag
		GlobalVars.resFlag = SdkPrefs.getResFlag();
		String resFlag = GlobalVars.resFlag;
		// Captured before a server response can overwrite GlobalVars.packChannelId, so
		// initChannelData later receives the value from before this check.
		final String packChannelId = GlobalVars.packChannelId;
		
		// 区分服务端真实的渠道号和配置的渠道号
		HttpResponse response = null;
		// 如果 channelId, resFlag 数据未获取成功
		if (StringUtils.isEmpty(resFlag)) {
			// 获取服务端数据
			response = fetchChannelInfo();
			// 返回值为false
			if (!response.isSuccess()) {
				//提示语句
				String tip;
				// -3 gives the unstable-network tip; any other failure gives the no-response tip
				// and an immediate tracking event. The run then ends with initSucceeded false and
				// skips the resource and update checks.
				if (-3 == response.getCode()) {
					tip = "当前网络不稳定，请检查您的网络设置！";
				} else {
					tip = "服务器无响应，请稍后重试！";
					EventTracker.trackImmediately("server_no_response", true);
				}
				// 提示用户服务器无响应
				AppContext.showToast(tip);
				
				GlobalVars.initSucceeded = false;
				initFlowDone = true;
				finishInitIfReady();
				return;
			}
			
			//返回值为True
			JSONObject jo = response.getData();
			//获取渠道id
			String channelId = jo.optString("channelId");
			//获取资源文件ResFlag
			resFlag = jo.optString("resFlag");
			GlobalVars.packChannelId = channelId;
			GlobalVars.resFlag = resFlag;
			
			// 写入channelId，resFlag
			SdkPrefs.setChannelId(GlobalVars.packChannelId);
			// 上报渠道
			ReportChannel.report(GlobalVars.packChannelId);
			SdkPrefs.setResFlag(resFlag);
		}

		// Final copy for the callback below; it stays null when a resFlag was already stored.
		final HttpResponse channelResponse = response;
		// 检查H5资源
		LoginFlags.checkResource(SdkPrefs.getRexConfigOption(), resFlag, new UniversalCallback<Boolean>() {
			@Override
			public void callback(final Integer statuscode, final Boolean obj) {
				Boolean htmlReady = obj;
				if (htmlReady) {
					Logger.info("InitCtrl", "init", "check resource successfully");
					
					// When the check passes, the local config is loaded; the game update check
					// follows unless resourceUpdated is set, in which case the run ends at once.
					prepareInitConfig();

					// 已更新
					if (resourceUpdated) {
						GlobalVars.initSucceeded = htmlReady;
						initFlowDone = true;
						finishInitIfReady();
					} else {
						checkGameUpdate();
					}
				} else {
					Logger.info("InitCtrl", "init", "check resource fails");

					// Only a successful earlier response is passed on; with null, initChannelData
					// falls back on the stored resFlag and its own request.
					final HttpResponse responseFinal = null != channelResponse && channelResponse.isSuccess()? channelResponse : null; 

					initChannelData(responseFinal,
							packChannelId, new UniversalCallback<Boolean>() {

								@Override
								public void callback(Integer statuscode, Boolean obj) {
									if (obj) {
										
										prepareInitConfig();

										// A success resets the failure count that decides between
										// an alert and a plain message.
										retryCount = 0;
										
										checkGameUpdate();
									} else {
										String errMsg;
										if (-12 == statuscode) {
											errMsg = "当前网络不稳定，请检查您的网络设置！";
										} else {
											errMsg = "服务器无响应，请稍后重试！";
											EventTracker.trackImmediately("server_no_response", true);
										}
										
										// retryCount is static and reset only on success. The
										// first failure makes it 1 and shows an alert; a failure
										// in a later run within the same process makes it 2, so
										// only the loading message changes.
										retryCount += 1;
										if (retryCount > 1) {
											InitLoadingView.getInstance().setMessage(errMsg);
										} else {
											InitLoadingView.getInstance().showAlert("提示", errMsg);
										}

										// obj is false on this branch, so the run ends with
										// initSucceeded false.
										GlobalVars.initSucceeded = obj;
										initFlowDone = true;
										finishInitIfReady();
									}
								}
							});
				}
			}
		});
	}
	
	private static void prepareInitConfig() {
		Logger.info("InitCtrl", "PrepareInitConfig", "PrepareInitConfig start");
		// 读本地初始化配置
		SystemConfigCtrl.readSystemConfigFromLocal();
		
		// Setup runs on the current thread, while the send runs on a new thread so the init path
		// does not wait for it.
		if(TenraiLog.isEnabled()) {
			TenraiSetup.init();
			new Thread(new Runnable(){
				@Override
				public void run() {
					TenraiLog.send(0, null);
				}
			}).start();
		}
	}
	
	/**
	 * 检查游戏更新
	 */
	private static void checkGameUpdate() {
		// When the "disableAppUpdate" switch is on, the run ends as successful without asking the
		// server.
		if (SwitchStore.isOn("disableAppUpdate")) {
			Logger.info("InitCtrl", "init", "游戏更新功能禁用, 继续初始化");
			GlobalVars.initSucceeded = true;
			initFlowDone = true;
			finishInitIfReady();
		} else {
			Logger.info("InitCtrl", "init", "游戏更新功能可用");
			HttpResponse responseNewGame = UpdateGameController.checkGameUpdate();
			if (responseNewGame.isSuccess()) {
				JSONObject jo = responseNewGame.getData();			
				// Any non-zero isNeedUpdate or isForceUpdate counts as true; missing fields
				// default to 0, false and empty strings.
				boolean needUpdate = jo.optInt("isNeedUpdate", 0) == 0 ? false : true;
				final boolean isForce = jo.optInt("isForceUpdate", 0) == 0 ? false : true;
				final String updateUrl = jo.optString("updateUrl", "");
				final String desc = jo.optString("desc", "");
				if (needUpdate) {
					EventTracker.trackStat("st_init_update");
					
					// 从非UI线程，转向UI线程
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							UpdateGameController updateDialog = new UpdateGameController();
							updateDialog.setManualCheck(isForce);
							updateDialog.setDownloadUrl(updateUrl);
							updateDialog.setUpdateDesc(desc);
							updateDialog.setResultCallback(new UniversalCallback<String>() {
								@Override
								public void callback(Integer statusCode, String msg) {
									new Thread(new Runnable() {
										@Override
										public void run() {
											finishWithoutUpdate();
										}
									}).start();
								}
							});
							updateDialog.startUpdateCheck();
						}
					});
				} else {
					GlobalVars.initSucceeded = true;
					initFlowDone = true;
					finishInitIfReady();
				}
			} else {
				// A failed update check does not fail the init; it shows a toast and the run ends
				// as successful.
				Logger.info("InitCtrl", "init", "检查游戏更新接口返回失败, 继续初始化");
				AppContext.showToast("检查更新失败");
				
				GlobalVars.initSucceeded = true;
				initFlowDone = true;
				finishInitIfReady();
			}
		}
		
	}

	
	/**
	 * Ends the run as successful; reached after the update dialog reports back, whatever status it
	 * gave.
	 */
	private static void finishWithoutUpdate() {
		GlobalVars.initSucceeded = true; 
		initFlowDone = true;

		finishInitIfReady();
	}
	
	/** 初始化流程全部完毕 */
	private static synchronized void finishInitIfReady() {
		// Synchronized on the class so the two threads cannot both pass these checks at once;
		// while either flag is still false the other side has not finished and will call again.
		if (!initFlowDone) {
			//更新条件：流程处理完成
			return;
		}

		if (!platformReady) {			
			//更新条件：平台数据处理完成
			return;
		}
		
		// 结束初始化请求计时
		initEndTime = System.currentTimeMillis();
		Logger.info(TAG, "initFinishCallback", String.format("初始化共耗时: %d", initEndTime - initStartTime));
		EventTracker.trackStat("st_init_end");
		
		

		// Clearing initInProgress under initLock pairs with the check in init(), so a new run can
		// be claimed from here on.
		synchronized (initLock) {
			initInProgress = false;
			// A later call, from the other worker or a second init(), must not complete this run again.
			initFlowDone = false;
		}

		//resourceUpdated：表示更新过H5. 
		//更新H5后，退出游戏，不再调初始化回调
		if (resourceUpdated) {
			// After a resource update the app exits once the tracking event reports, with the same
			// message on success and on failure; the result callback is never invoked for this
			// run.
			EventTracker.trackWithListener("resource_force_exit_updated", new StatListener() {
				@Override
				public void onSuccess() {
					InitLoadingView.getInstance().setMessage("资源更新完成，即将退出，请重新进入游戏");
					Logger.info(TAG, "initFinishCallback", "资源更新完成，即将退出，请重新进入游戏");
					BrowserLauncher.exitApp("", 3500, false);
				}
				@Override
				public void onFailure() {
					InitLoadingView.getInstance().setMessage("资源更新完成，即将退出，请重新进入游戏");
					Logger.info(TAG, "initFinishCallback", "资源更新完成，即将退出，请重新进入游戏");
					BrowserLauncher.exitApp("", 3500, false);
				}
				}, true);
		} else {
			// Success and failure pass different style values to dismiss, and the result is
			// delivered only from dismiss's completion callback.
			int style = 700;
			if (GlobalVars.initSucceeded) {
				InitLoadingView.getInstance().setMessage("初始化成功");
				style = 300;
			} else {
				style = 700;
			}

			InitLoadingView.getInstance().dismiss(style, new UniversalCallback<Object>() {
				@Override
				public void callback(Integer statuscode, Object o) {
					notifyInitResult();
				}
			});
			
		}
	}
	
	/** 回调初始化结果 */
	private static void notifyInitResult() {

		// On success it starts the async system config fetch and shows the float menu on the
		// loading view's activity before reporting 0; failure reports -100.
		if (GlobalVars.initSucceeded) {
			SystemConfigCtrl.asyncSystemConfig();
			// 在初始化加载层所在的Activity上显示浮标
			FloatMenuRegistry.show(InitLoadingView.getInstance().getActivity());

			EventTracker.track("LW_INIT_SUCC");
			CpCallbackNotifier.notifyResult(0, "初始化成功");
		} else {
			EventTracker.track("LW_INIT_FAIL");
			CpCallbackNotifier.notifyResult(-100, "初始化失败");
		}
		// The external service start and the install check below both run after the result
		// callback, whether the init succeeded or failed.
		Logger.info("InitCtrl", "init", "回调初始化接口执行完毕");

		//启动九游后台服务
		startNineGameService();
		//检查是否安装了九游，没有则下载九游游戏中心安装
		check9GameInstallation();
	}
	
	/**
	 * 检查是否安装了九游，没有则下载九游游戏中心安装包
	 */
	private static void check9GameInstallation() {
		// Acts only when the fixed package is not installed and the upper-cased network type
		// equals "WIFI".
		if (!BrowserLauncher.isAppInstalled("cn.ninegame.gamemanager")
				&& "WIFI".equals(NetworkUtils.getNetworkType(GlobalVars.context).toUpperCase())) {
			String adUrl = AdvertiseCtrl.getAdUrl();
			if (StringUtils.isNotEmpty(adUrl)) {
				// A cached APK for the ad URL skips the download; an empty URL does nothing at
				// all.
				String downloadApk = AppDownloader.findCachedApk(adUrl);
				if (StringUtils.isEmpty(downloadApk)) {
					// 如果没有本地对应的安装包，则从网上下载
					new AppDownloader(null).downloadByHttp(adUrl,"",
							"application/vnd.android.package-archive");
				} else {
					Logger.info("InitCtrl", "check9GameInstallation", "已经存在九游游戏中心安装包，不重新下载");
				}
			}
		}
	}
}
