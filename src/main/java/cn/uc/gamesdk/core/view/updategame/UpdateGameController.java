/*
 * Runs the in-game update prompt as a small state machine over a single dialog. A caller sets the
 * download URL, description, manual flag and result callback, then startUpdateCheck opens the
 * new-version state. Each button press moves to another state (download, ad, browser warning,
 * error, downloaded, later) through showState, which remembers the previous state so "later" can
 * return to it. Each state's dialog config is a base JSON file overlaid with a state-specific one,
 * both cached in jsonCache, with built-in defaults when a file is missing or fails to parse.
 * Download results come back through downloadCallback into showState, and cancelUpdate ends the
 * flow.
 */
package cn.uc.gamesdk.core.view.updategame;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import cn.uc.gamesdk.core.ctrl.AdvertiseCtrl;
import cn.uc.gamesdk.core.ctrl2.WebViewCtrl;
import cn.uc.gamesdk.core.view.widget.config.UpdateGameDialogConfig;
import cn.uc.gamesdk.core.view.widget.loginctrl.WidgetController;
import cn.uc.gamesdk.lib.app.AppContext;
import cn.uc.gamesdk.lib.info.PackageInfoHelper;
import cn.uc.gamesdk.lib.log.EventTracker;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.net.ApiClient;
import cn.uc.gamesdk.lib.net.HttpResponse;
import cn.uc.gamesdk.lib.net.param.GameCheckParams;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.global.UniversalCallback;
import cn.uc.gamesdk.lib.util.BrowserLauncher;
import cn.uc.gamesdk.lib.util.StringUtils;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 检查游戏是否需要更新控制类.
 * <pre>
 *   对外提供静态检查更新接口,内部实现在有更新时进行弹框提示并下载
 * </pre>
 */
public class UpdateGameController extends WidgetController {

	/**
	 * Package checked in the ad state: when it is installed, the main button launches it instead
	 * of downloading or installing it.
	 */
	public static final String gameCenterPackage = "cn.ninegame.gamemanager";
	private static final String TAG = "UpdateGameCtrl";

    // 状态列表
    private static final int STATE_DOWNLOAD_SUCC = 104;
    
	/**
	 * State codes read by showState; any other value makes showState return without showing
	 * anything or changing prevState/currState.
	 */
	private final int STATE_NEW_VERSION = 100;
	private final int STATE_MOBILE_WARN = 101;
	private final int STATE_AD = 102;
	private final int STATE_EXCEPTION = 103;
	private final int STATE_LATER = 105;
	
	// 配置文件路径
	private final String confDir=
		"conf"+File.separator+"widgetconf"+File.separator;
	/**
	 * Relative paths given to loadJson through getCachedJson; dialogConfigPath is the base layer
	 * under every state-specific file below.
	 */
	private final String dialogConfigPath=confDir+"updateGameDialog.json";
	private final String newVersionConfigPath=confDir+"updateGameNewVersion.json";
	private final String downloadManagerConfigPath=confDir+"updateGameByDownloadManager.json";
	private final String browserConfigPath=confDir+"updateGameByBroswer.json";
	private final String downloadSuccConfigPath=confDir+"updateGameDownloadSucc.json";
	private final String exceptionConfigPath=confDir+"updateGameException.json";
	private final String laterConfigPath=confDir+"updateGameUpdateLater.json";
	private final String cacheSuccConfigPath=confDir+"updateGameCacheSucc.json";
	
	// 配置文件缓存
	private HashMap<String, JSONObject> jsonCache=null;
	
	// 状态
	private int prevState=0;
	/**
	 * Both are updated only after showState matches a known state; prevState is where the "later"
	 * state's close and assist buttons and the back key return to.
	 */
	private int currState=0;
	
	/**
	 * Config of the dialog as it was before the current showState call, taken at its start, so
	 * leaving the "later" state can redisplay the previous state with its own config.
	 */
	private UpdateGameDialogConfig dialogConfig=null;
	
	// 下载url
	private String downloadUrl;
	
	// 更新描述
	private String updateDesc;
	
	// 更新后回调
	private UniversalCallback<String> resultCallback=null;
	
	// 是否手动点击更新
	private boolean manualCheck=false;
	
	/**
	 * Set each time showDialog obtains an activity; while it is null, progress broadcasts are
	 * dropped.
	 */
	private Activity activity=null;
	
	// 下载器
	private AppDownloader downloader=null;
	
	// 广告下载器
	private AppDownloader adDownloader=null;
	
	// 主线程handler
	private Handler mainHandler=null;
	
	// 是否取消
	private boolean cancelled=false;
	
	// apk存放路径
	private String apkPath;
	
	/**
	 * Created on the first showDialog call and reused afterwards; later states only reapply config
	 * and listener to it.
	 */
	private UpdateGameDialog dialog=null;
	
	/**
	 * downloadCallback is a field initializer, so it is already set when the downloader is built
	 * here; mainHandler moves download-manager calls from worker threads back to the main thread.
	 */
	public UpdateGameController(){
		downloader=new AppDownloader(downloadCallback);
		jsonCache=new HashMap<String, JSONObject>();
		mainHandler=new Handler(Looper.getMainLooper());
	}
	
	/**
	 * 加载配置文件成UpdateGameDialogConfig对象.
	 * 
	 * 
	 * @param btnLeft 是否手动检查更新
	 * @param advXml  对话框扩展内容
	 * 
	 * @return UpdateGameDialogConfig对象
	 */
	private UpdateGameDialogConfig loadNewVersionConfig(boolean btnLeft,String advXml){
		
		// parseJson writes into dialogConfig, and its return value is only checked for null, so
		// the returned object is the base config with the new-version JSON laid over it.
		JSONObject json=getCachedJson(newVersionConfigPath);
		 
		UpdateGameDialogConfig dialogConfig=loadDialogConfig(btnLeft);
		UpdateGameDialogConfig newVersionConfig=null;
		if(json!=null){
			newVersionConfig=(UpdateGameDialogConfig)dialogConfig.parseJson(json, dialogConfig);
		}
		
		// Dropping the cache entry makes the next call read the file again instead of reusing JSON
		// that failed to parse.
		if(json==null||newVersionConfig==null){
			jsonCache.remove(newVersionConfigPath);
			return UpdateGameDialogConfig.createNewVersionConfig(btnLeft, advXml);
		}
	
		// On success the extra content area is shown and filled with the update text markup.
		dialogConfig.exContentLayoutConfig.visibile=true;
		dialogConfig.exContentLayoutConfig.source=advXml;
		dialogConfig.resolutionAdapt();
		return dialogConfig;
	}
	
	/*
	 * 向后台请求是否有游戏更新信息
	 */
	public synchronized static HttpResponse checkGameUpdate(){
		// Sends the host app's package name, version code and version name to "system.game.check"
		// and returns the response unchanged, except that codes 99 and 10 are replaced by a new
		// response with code -5; being static synchronized, concurrent calls run one at a time.
		String pkgName=PackageInfoHelper.getPackageName(GlobalVars.context);
		int pkgVer=PackageInfoHelper.getVersionCode(GlobalVars.context);
		String pkgVerName=PackageInfoHelper.getVersionName(GlobalVars.context);
		GameCheckParams paramsEntry = new GameCheckParams();
		paramsEntry.setPackageName(pkgName);
		paramsEntry.setVersionCode(pkgVer);
		paramsEntry.setVersionName(pkgVerName);
		Logger.debug(TAG, "checkGameUpdate", String.format("请求检查游戏是否有更新，pkgName：%s, pkgVer=%s,pdkVerName=%s",pkgName,pkgVer,pkgVerName));
		HttpResponse resp=ApiClient.request("system.game.check",
						paramsEntry,"core_3.4.17");
		Logger.debug(TAG, "checkGameUpdate", "请求检查游戏是否有更新，pkgName："+pkgName+",响应码："+resp.getCode());
		
		// 网络未响应 返回 -5
		if(resp.getCode()==99
				||resp.getCode()==10){
		   return HttpResponse.create(-5, "网络没有响应，请稍后再试");
		} 
				 
		return resp;
		
	}
	
	/**
	 * 显示对话框状态
	 * 
	 * @param state 当前状态
	 * @param dialogConfig 当前状态下配置
	 */
	private void showState(int state,UpdateGameDialogConfig dialogConfig){
			
		
		// Snapshot taken before the new config is applied, so it holds the config of the state
		// being left.
		if(this.dialog!=null){
			this.dialogConfig=this.dialog.getConfig();
		}else{
			this.dialogConfig=null;
		}
		
		switch (state) {
		
		// 新版本升级
		case STATE_NEW_VERSION:
			// The source is reset even when a config is passed in, so returning from "later" still
			// shows the current description split into one text element per line.
			String advXml=buildAdvXml(updateDesc);
			if(dialogConfig==null){
				dialogConfig=this.loadNewVersionConfig(this.manualCheck, advXml);
			}
			dialogConfig.exContentLayoutConfig.source=advXml;
			showDialog(dialogConfig, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case UpdateGameDialog.BUTTON_MAIN:
						startDownload();
						break;

					default:
						showLaterState();
						break;
					}
				}
			});
			break;
		// 浏览器下载提示
		case STATE_MOBILE_WARN:
			
			// Shown when the system download manager is unavailable and the URL is handed to
			// openUrl; its main button ends the whole update.
			if(dialogConfig==null)
				dialogConfig=this.loadBrowserConfig(manualCheck);
			
			showDialog(dialogConfig, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case UpdateGameDialog.BUTTON_MAIN:
						dialog.dismiss();
						cancelUpdate();
						break;
					default:
						showLaterState();
						break;
					}
				}
			});
			
			break;
		// 广告状态
		case STATE_AD:
			if(dialogConfig==null)
				dialogConfig=this.loadDownloadManagerConfig(manualCheck);

			// Shown while the update itself downloads through the download manager. The main
			// button text depends on two checks: with the package installed it reads "立即体验";
			// otherwise a cached ad APK gives "立即体验(免流量安装)" and no cache gives "立即体验".
			EventTracker.track("st_update_ad_p");
			final String adUrl=AdvertiseCtrl.getAdUrl();
			boolean adInstalled=false;
			if(StringUtils.isNotEmpty(AppDownloader.findCachedApk(adUrl)))
                adInstalled=true;
			final boolean installed=BrowserLauncher.isAppInstalled(gameCenterPackage);
			if(installed)
				dialogConfig.mainBtnConfig.text="立即体验";
			else
				dialogConfig.mainBtnConfig.text=adInstalled?"立即体验(免流量安装)":"立即体验";
			showDialog(dialogConfig, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case UpdateGameDialog.BUTTON_MAIN:
						// The main button opens the installed app, installs a cached APK from the
						// SD-card download folder, or starts the ad download, in that order of
						// preference.
						if(installed){
							EventTracker.track("st_update_ad_activate_c");
							if(!BrowserLauncher.launchApp(activity, gameCenterPackage)){
								AppContext.showToast("打开星河游戏中心失败，请重新安装");
							}
						}else{
							String apkName=AppDownloader.findCachedApk(adUrl);
							if(StringUtils.isNotEmpty(apkName)){
								EventTracker.track("st_update_ad_install_c");
								BrowserLauncher.installApk(BrowserLauncher.getSdCardPath()+File.separator
										+AppDownloader.DOWNLOAD_DIR+File.separator
										+apkName);
								
							}else{
								EventTracker.track("st_update_ad_down_c");
								// A non-null adDownloader marks an ad download in progress; its
								// callback clears it on any callback type, so a second press while
								// busy only shows a toast.
								if(adDownloader!=null){
									AppContext.showToast("星河游戏中心正在下载");
									return;
								}
								
								if(BrowserLauncher.isSdcardMounted()){
									if(downloader.isDownloadManagerAvailable()){
										adDownloader=new AppDownloader(new UniversalCallback<Object>() {
											
											@Override
											public void callback(Integer type, Object data) {
												adDownloader=null;
											}
										});
										
										AppContext.showToast("开始下载星河游戏中心");

										// prepareDownload runs on a worker thread and returns -1
										// on failure; on success the enqueue is posted back to the
										// main thread and skipped if cancelUpdate ran in the
										// meantime.
										new Thread(new Runnable() {
											@Override
											public void run() {
												final long taskId=
														BrowserLauncher.prepareDownload(adUrl);
												
												if(taskId!=-1){
													mainHandler.post(new Runnable() {
														@Override
														public void run() {
															if(!cancelled){
																// 通过系统下载器下载
																long id=adDownloader.downloadByManager(adUrl, 
																		"", "application/vnd.android.package-archive", taskId,true);
																if(id==-1)
																	AppContext.showToast("下载星河游戏中心失败");
															}
														}
													});
												}else{
													AppContext.showToast("下载星河游戏中心失败");
													adDownloader=null;
												}
											}
										}).start();
										
									}else{
										// Without a download manager the ad URL goes to openUrl
										// instead.
										downloader.openUrl(adUrl);
									}
								}

							}
						}
						break;
					default:
						showLaterState();
						break;
					}
				}

			});
				
			break;
		// 异常处理
		case STATE_EXCEPTION:
			// The main button ends the update; the assist button retries startDownload only while
			// an SD card is mounted.
			if(dialogConfig==null)
				dialogConfig=this.loadExceptionConfig(manualCheck);
			showDialog(dialogConfig, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case UpdateGameDialog.BUTTON_MAIN:
						dialog.dismiss();
						cancelUpdate();
						break;
					case UpdateGameDialog.BUTTON_ASSIST:
						if(BrowserLauncher.isSdcardMounted()){
							startDownload();
						}else{
							AppContext.showToast("未发现已挂载SD卡");
						}
						break;
					default:
						showLaterState();
						break;
					}
				}
			});
			
			break;
		// 下载成功
		case STATE_DOWNLOAD_SUCC:
			if(dialogConfig==null)
				dialogConfig=this.loadDownloadSuccConfig(manualCheck);
			showDialog(dialogConfig, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case UpdateGameDialog.BUTTON_MAIN:
						// apkPath is set before this state is shown, either by startDownload on a
						// cache hit or by downloadCallback when a download completes.
						BrowserLauncher.installApk(apkPath);
						break;
					default:
						showLaterState();
						break;
					}
				}
			});
			break;
		// 稍候更新
		case STATE_LATER:
			if(dialogConfig==null)
				dialogConfig=this.loadLaterConfig(manualCheck);
			showDialog(dialogConfig,new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					// Close and assist both return to the previous state with its saved config;
					// the main button ends the update, and other codes do nothing here.
					case UpdateGameDialog.BUTTON_CLOSE:
					case UpdateGameDialog.BUTTON_ASSIST:
						showState(prevState, UpdateGameController.this.dialogConfig);
						break;
					case UpdateGameDialog.BUTTON_MAIN:
						dialog.dismiss();
						cancelUpdate();
						break;
					}
				}
			});
			break;
		default:
			return ;
		}
		// Reached only for a known state, so prevState always holds the state shown just before
		// this one.
		this.prevState=this.currState;
		this.currState=state;
	}
	
	// 显示对话框
	private void showDialog(
			final UpdateGameDialogConfig config,
			final DialogInterface.OnClickListener listener){
		// The dialog is built or updated only once an activity is delivered, so every dialog
		// change happens asynchronously after showDialog returns.
		final UniversalCallback<Activity> attachCallback=new UniversalCallback<Activity>(){
			@Override
			public void callback(Integer type,Activity data) {
				handleActivity(type, data);
			}
			public void handleActivity(Integer type,Activity activity){
				UpdateGameController.this.activity=activity;
				if(dialog==null){
					dialog=new UpdateGameDialog(activity);
					dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						
						@Override
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							boolean ret=false;
							// On back-key release, the "later" state returns to the previous state
							// and any other state opens "later"; returning true stops the
							// non-cancelable dialog from handling the key itself.
							if(event.getAction()==KeyEvent.ACTION_UP
									&&event.getKeyCode()==KeyEvent.KEYCODE_BACK){
								if(currState==STATE_LATER){
									showState(prevState, UpdateGameController.this.dialogConfig);
								}else {
									showLaterState();
								}
								ret=true;
							}
							return ret;
						}
					});
					
					dialog.applyConfig(config, listener);
					dialog.show();
				}else{
					dialog.applyConfig(config, listener);
				}
			}
		};
		
		// Posting to the main looper lets showState be called from worker threads, such as the
		// failure path in startDownload, while requestActivity still runs on the main thread.
		Handler h=new Handler(Looper.getMainLooper());
		h.post(new Runnable() {
			@Override
			public void run() {
				WebViewCtrl.getInstance().requestActivity(attachCallback);
			}
		});
	}
	
	/**
	 * 显示基础更新对话框配置.
	 * 
	 * @param btnLeft 是否手动检查更新
	 * @return UpdateGameDialogConfig对象
	 */
	private UpdateGameDialogConfig loadDialogConfig(boolean btnLeft){
		
		// A new config object is built on every call, so each state overlay parses into its own
		// copy and none of them alters another state's config.
		JSONObject dialogJson=getCachedJson(dialogConfigPath);
		UpdateGameDialogConfig dialogConfig=null;
		UpdateGameDialogConfig parsedConfig=null;
		if(dialogJson!=null){
			dialogConfig=new UpdateGameDialogConfig();
			parsedConfig=(UpdateGameDialogConfig)dialogConfig.parseJson(
					dialogJson, dialogConfig);			
		}
		
		if(dialogJson==null||parsedConfig==null){
			jsonCache.remove(dialogConfigPath);
			dialogConfig= UpdateGameDialogConfig.createDialogConfig(btnLeft);
		}
		return dialogConfig;
	}
	
	/**
	 * 取消更新.
	 */
	private void cancelUpdate(){
		// cancelled is set first so any enqueue already posted to mainHandler is skipped; a manual
		// check then calls exitApp, otherwise resultCallback receives -2.
		cancelled=true;
		WebViewCtrl.getInstance().release();
		downloader.cancelAll();
		if(adDownloader!=null)
			adDownloader.cancelAll();
		if(this.manualCheck)
			BrowserLauncher.exitApp("", 1, false);
		else if(this.resultCallback!=null)
			resultCallback.callback(-2, "");
		
	}
	
	/**
	 * 显示浏览器下载配置对话框.
	 * @param btnLeft 是否手动检查更新
	 * @return UpdateGameDialogConfig对象
	 */
	private UpdateGameDialogConfig loadBrowserConfig(boolean btnLeft){
		
		JSONObject broswerJson=getCachedJson(browserConfigPath);
		UpdateGameDialogConfig browserConfig=loadDialogConfig(btnLeft);
		UpdateGameDialogConfig parsedConfig=null;
		if(broswerJson!=null){
			parsedConfig=(UpdateGameDialogConfig)browserConfig.parseJson(
					broswerJson,browserConfig);
		}
		
		
		if(broswerJson==null||parsedConfig==null){
			jsonCache.remove(browserConfigPath);
			return UpdateGameDialogConfig.createBrowserConfig(btnLeft);
		}
		
		// The main button text may hold two variants separated by "||": "A||B" gives A for a
		// manual check and B otherwise; any other split count keeps the text as it is.
		String mainBtnText=browserConfig.mainBtnConfig.text;
		String[] mainBtnTexts=mainBtnText.split("\\|\\|");
		if(mainBtnTexts.length==2)
			browserConfig.mainBtnConfig.text=btnLeft?mainBtnTexts[0]:mainBtnTexts[1];
		browserConfig.resolutionAdapt();
		return browserConfig;
	}
	
	/**
	 * 构建html数据.
	 * 
	 * @param src 所要用html标签封装的文本
	 * @return html文本数据
	 */
	private String buildAdvXml(String src){
		// Wraps each line of src in a text element, e.g. "a\nb" becomes
		// "<adv><text>a</text><text>b</text></adv>".
		StringBuffer strBuf=new StringBuffer();
		String[] strs=src.split("\n");
		strBuf.append("<adv>");
		for(String str:strs){
			strBuf.append("<text>");
			strBuf.append(str);
			strBuf.append("</text>");
		}
		strBuf.append("</adv>");
		return strBuf.toString();
	}
	
	/**
	 * 开始下载安装包.
	 * 已有缓存时直接提示安装，否则按下载器是否可用选择系统下载或浏览器下载
	 */
	private void startDownload(){
		// A cached APK skips downloading and goes straight to the downloaded state; otherwise an
		// SD card is required, and the download manager is used when available, else the
		// browser-warning state plus openUrl.
		String apkName=AppDownloader.findCachedApk(downloadUrl);
		if(StringUtils.isNotEmpty(apkName)){
			UpdateGameDialogConfig config=loadCacheSuccConfig(manualCheck);
			apkPath=BrowserLauncher.getSdCardPath()+File.separator
					+AppDownloader.DOWNLOAD_DIR+File.separator
					+apkName;
			showState(STATE_DOWNLOAD_SUCC, config);
		}else if(BrowserLauncher.isSdcardMounted()){
			if(downloader.isDownloadManagerAvailable()){
				// The ad state is shown at once while the download is prepared on a worker thread.
				showState(STATE_AD, null);
				new Thread(new Runnable() {
					@Override
					public void run() {
						final long taskId=
								BrowserLauncher.prepareDownload(downloadUrl);
						if(taskId!=-1){
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									if(!cancelled){
										downloader.downloadByManager(downloadUrl, 
												"", "application/vnd.android.package-archive", taskId,false);
									}
								}
							});
						}else{
							// Preparation failure is reported through the same callback the
							// downloader uses, with the message as data.
							downloadCallback.callback(1, "下载失败,请检查网络设置");
						}
					}
				}).start();
			}else{
				showState(STATE_MOBILE_WARN, null);
				downloader.openUrl(downloadUrl);
			}
		}else{
			showState(STATE_EXCEPTION, null);
		}
	}
	
	/**
	 * Receives downloader events. Progress is rebroadcast as an Integer "rate", which
	 * UpdateGameDialog picks up while its progress bar is shown; a finished download stores the
	 * APK path and shows the downloaded state; any unlisted type is treated as an error whose data
	 * becomes the message.
	 */
	private final UniversalCallback<Object>  downloadCallback=
			new UniversalCallback<Object>() {
		@Override
		public void callback(Integer type,Object data) {
			switch (type) {
			// 下载进度
			case AppDownloader.PROGRESS_CALLBACK:
				if(activity!=null){
					Intent intent = new Intent();  
					intent.setAction("cn.uc.gamesdk.lib.util.net.updaterate");  
					intent.putExtra("rate", (Integer)data);
					activity.sendBroadcast(intent);
				}
				break;
			// 下载完成
			case 3:
				apkPath=data.toString();
				showState(STATE_DOWNLOAD_SUCC, null);
				break;
			case AppDownloader.PROGRESS_UPDATE:
				
				break;
			// 下载出错
			default:
				UpdateGameDialogConfig config=loadExceptionConfig(manualCheck);
				// e.g. data "x" becomes "<adv><text>x</text></adv>" in the exception dialog's
				// extra content.
				config.exContentLayoutConfig.source=String.format(
						"<adv><text>%s</text></adv>", data);
				showState(STATE_EXCEPTION,config);
				break;
			}
		}
	};
	
	/**
	 * 显示直接下载对话框配置.
	 * @param btnLeft 是否手动检查更新
	 * @return UpdateGameDialogConfig对象
	 */
	private UpdateGameDialogConfig loadDownloadManagerConfig(boolean btnLeft){
		// Same overlay pattern as the other loaders, with the extra content area filled from the
		// ad config data instead of the update text.
		JSONObject downManJson=getCachedJson(downloadManagerConfigPath);
		UpdateGameDialogConfig downManConfig=loadDialogConfig(btnLeft);
		UpdateGameDialogConfig parsedConfig=null;
		if(downManJson!=null){
			parsedConfig=(UpdateGameDialogConfig)
					downManConfig.parseJson(downManJson, downManConfig);
			
		}
		
		// 如果配置文件为空，使用默认配置
		if(downManJson==null||parsedConfig==null){
			jsonCache.remove(downloadManagerConfigPath);
			return UpdateGameDialogConfig.createDownloadManagerConfig(btnLeft);
		}		
		downManConfig.exContentLayoutConfig.visibile=true;
		downManConfig.exContentLayoutConfig.source=AdvertiseCtrl.loadAdConfigData();

		downManConfig.resolutionAdapt();
		return downManConfig;
	}
	
	/**
	 * Only non-null JSON is cached, so a missing file is looked up again on every call.
	 */
	private JSONObject getCachedJson(String key){
		JSONObject json=null;
		if(jsonCache.containsKey(key)){
			json=jsonCache.get(key);
		}else{
			json=this.loadJson(key);
			if(json!=null)
				jsonCache.put(key, json);
		}
		return json;
	}
	
	/**
	 * 稍候更新.
	 */
	private void showLaterState(){
		showState(STATE_LATER, null);
	}
	
	/**
	 * 更新异常提示.
	 * @param btnLeft 是否手动检查更新
	 * @return UpdateGameDialogConfig对象
	 */
	private UpdateGameDialogConfig loadExceptionConfig(boolean btnLeft){
		// Overlays the exception file on the base config and picks the manual or automatic main
		// button text from a "||" pair.
		JSONObject exJson=getCachedJson(exceptionConfigPath);
		UpdateGameDialogConfig exConfig=loadDialogConfig(btnLeft);
		UpdateGameDialogConfig parsedConfig=null;
		if(exJson!=null){
			parsedConfig=(UpdateGameDialogConfig)exConfig.parseJson(exJson, exConfig);
		}
		if(exJson==null||parsedConfig==null){
			jsonCache.remove(exceptionConfigPath);
			return UpdateGameDialogConfig.createExceptionConfig(btnLeft);
		}
		String mainBtnText=exConfig.mainBtnConfig.text;
		String[] mainBtnTexts=mainBtnText.split("\\|\\|");
		if(mainBtnTexts.length==2)
			exConfig.mainBtnConfig.text=btnLeft?mainBtnTexts[0]:mainBtnTexts[1];
		exConfig.resolutionAdapt();
		return exConfig;
	}
	
	/**
	 * 下载成功提示.
	 * @param btnLeft 是否手动检查更新
	 * @return UpdateGameDialogConfig对象
	 */
	private UpdateGameDialogConfig loadDownloadSuccConfig(boolean btnLeft){
		// Overlays the download-success file on the base config; the built-in default is used when
		// it is missing or fails to parse.
		JSONObject downSuccJson=getCachedJson(downloadSuccConfigPath);
		UpdateGameDialogConfig downSuccConfig=loadDialogConfig(btnLeft);
		UpdateGameDialogConfig parsedConfig=null;
		if(downSuccJson!=null)
			parsedConfig=(UpdateGameDialogConfig) downSuccConfig.parseJson(downSuccJson, downSuccConfig);
		if(downSuccJson==null||parsedConfig==null){
			jsonCache.remove(downloadSuccConfigPath);
			return UpdateGameDialogConfig.createDownloadSuccConfig(btnLeft);
		}
		downSuccConfig.resolutionAdapt();
		return downSuccConfig;
	}
	
	/**
	 * 稍候更新配置.
	 * @param btnLeft 是否手动检查更新
	 * @return UpdateGameDialogConfig对象
	 */
	private UpdateGameDialogConfig loadLaterConfig(boolean btnLeft){
		// Overlays the "later" file on the base config and picks the main button text from a "||"
		// pair like the exception loader.
		JSONObject laterJson=getCachedJson(laterConfigPath);
		UpdateGameDialogConfig laterConfig=loadDialogConfig(btnLeft);
		UpdateGameDialogConfig parsedConfig=null;
		if(laterJson!=null)
			parsedConfig=(UpdateGameDialogConfig)laterConfig.parseJson(laterJson, laterConfig);
		if(laterJson==null||parsedConfig==null){
			jsonCache.remove(laterConfigPath);
			return UpdateGameDialogConfig.createLaterConfig(btnLeft);
		}
		String mainBtnText=laterConfig.mainBtnConfig.text;
		String[] mainBtnTexts=mainBtnText.split("\\|\\|");
		if(mainBtnTexts.length==2)
			laterConfig.mainBtnConfig.text=btnLeft?mainBtnTexts[0]:mainBtnTexts[1];
		laterConfig.resolutionAdapt();
		return laterConfig;
	}
	
	/**
	 * 下载文件已从缓存获取配置.
	 * @param btnLeft 是否手动检查更新
	 * @return UpdateGameDialogConfig对象
	 */
	public UpdateGameDialogConfig loadCacheSuccConfig(boolean btnLeft){
		// Config for an APK already found in the download folder, built with the same overlay and
		// fallback as the other loaders.
		JSONObject cacheSuccJson=getCachedJson(cacheSuccConfigPath);
		UpdateGameDialogConfig cacheSuccConfig=loadDialogConfig(btnLeft);
		UpdateGameDialogConfig parsedConfig=null;
		if(cacheSuccJson!=null)
			parsedConfig=(UpdateGameDialogConfig) cacheSuccConfig.parseJson(cacheSuccJson, cacheSuccConfig);
		if(cacheSuccJson==null||parsedConfig==null){
			jsonCache.remove(cacheSuccConfigPath);
			return UpdateGameDialogConfig.createCacheSuccConfig(btnLeft);
		}
		cacheSuccConfig.resolutionAdapt();
		return cacheSuccConfig;
	}
	
	/**
	 * 设置应用更新结束回调.
	 * @param callback 回调
	 */
	public void setResultCallback(final UniversalCallback<String> callback){
		this.resultCallback=callback;
	}
	
	/**
	 * 设置下载url.
	 * @param url 下载url
	 */
	public void setDownloadUrl(final String url){
		downloadUrl=url;
	}
	
	/**
	 * 开始更新检查.
	 */
	public void startUpdateCheck(){
		// Call setUpdateDesc before this, since the new-version state splits updateDesc right
		// away; setManualCheck and setDownloadUrl are read later as buttons are pressed.
		showState(STATE_NEW_VERSION, null);
		WebViewCtrl.getInstance().acquire();
	}
	
	/**
	 * 设置更新内容描述.
	 * @param desc 描述
	 */
	public void setUpdateDesc(String desc){
		// Null or empty text falls back to a two-line default, which buildAdvXml turns into two
		// text elements.
		if(StringUtils.isEmpty(desc))
			this.updateDesc="更新雷达发现：\n最新版本就在前方，小伙伴们赶快更新吧！";
		else
			this.updateDesc=desc;
	}
	
	/**
	 * 设定是否手动检查更新.
	 * @param manual 是否手动检查更新
	 */
	public void setManualCheck(boolean manual){
		this.manualCheck=manual;
	}
	
}
