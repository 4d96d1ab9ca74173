/*
 * Singleton that binds to the SDK's host Activity and routes both that Activity's events and
 * incoming show requests to a single WebBridge. attachActivity installs bridgeListener on an
 * IActivityControl activity. show2 reads "activity_work_type" from its Bundle to create or reuse a
 * bridge, show the login widget and its notice, show a notice dialog, or hand the Activity to a
 * pending init callback. requestActivity asks the core dispatcher to launch the Activity with type
 * 10 when none is attached. acquire and release keep an open count, and when it drops to zero
 * finish tears down the bridge, the login widget and the Activity.
 */
package cn.uc.gamesdk.core.ctrl2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.MediaColumns;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;

import cn.uc.gamesdk.bridge.WebBridge;
import cn.uc.gamesdk.core.CoreDispatcher;
import cn.uc.gamesdk.core.view.ActivityWebView;
import cn.uc.gamesdk.core.view.CommonCtrl;
import cn.uc.gamesdk.core.view.SdkWebView;
import cn.uc.gamesdk.core.view.floatweb.FloatWebView;
import cn.uc.gamesdk.core.view.widget.loginwidget.LoginWidgetFactory;
import cn.uc.gamesdk.core.view.widget.notice.NoticeDialogConfig;
import cn.uc.gamesdk.core.view.widget.notice.NoticeDialogManager;
import cn.uc.gamesdk.iface.IActivityControl;
import cn.uc.gamesdk.iface.Listener.SdkCallbackListener;
import cn.uc.gamesdk.lib.app.AppContext;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.prefs.SdkPrefs;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.global.UniversalCallback;
import cn.uc.gamesdk.lib.util.BrowserLauncher;
import cn.uc.gamesdk.lib.util.StringUtils;

import java.io.File;

import org.json.JSONObject;

/**
 * webView管理器
 * 
 */
public class WebViewCtrl {
	private static final String TAG = "SdkWebViewCtrl";
	private static WebViewCtrl instance = null;
	private Activity activity = null;
	private WebBridge bridge = null;
	/**
	 * When false, show2 calls release instead of bridge.addView, which can finish the Activity
	 * once the count reaches zero.
	 */
	private boolean addViewOnShow = true;
	private Integer openCount = 0;
	/**
	 * Set by setFileChooserCallback and used once, by an activity result with request code 101.
	 */
	private ValueCallback<Uri> fileChooserCallback = null;
	
	/**
	 * Receives every event after bridgeListener's own handling, except key-down events, which
	 * return early.
	 */
	SdkCallbackListener<Boolean, Bundle> callbackListener;

	private WebViewCtrl() {
	}

	public static synchronized WebViewCtrl getInstance() {
		if (instance == null)
			instance = new WebViewCtrl();
		return instance;
	}

	/**
	 * 在Activity启动时，绑定启动的Activity，并进行监听
	 * 
	 * @param activity
	 */
	public WebViewCtrl attachActivity(Activity activity) {
		// A null activity or one not implementing IActivityControl is ignored, and any previously
		// attached activity stays.
		if (activity != null && activity instanceof IActivityControl) {
			((IActivityControl) activity).setListener(bridgeListener);
			this.activity = activity;
		}
		return this;
	}

	/**
	 * 监听所绑定Activity的事件
	 */
	private SdkCallbackListener<Boolean, Bundle> bridgeListener = new SdkCallbackListener<Boolean, Bundle>() {

		@SuppressLint("NewApi")
        public Boolean handleCallback(int key, Bundle obj) {
			// Keys 7, 8, 9 and 10 forward to the bridge's onLowMemory, onStop, onResume and
			// onPause; nothing happens when no bridge exists.
			switch (key) {
			case 1:
				if (bridge != null) {
				}
				break;
			case 7:
			    if (bridge != null) { bridge.onLowMemory(); }
			    break;
			case 8: //Activity被隐藏
				if (bridge != null) { bridge.onStop(); }
				break;
			case 9:
				if (bridge != null) { bridge.onResume(); }
				break;
			case 10: 
				if (bridge != null) { bridge.onPause(); }
				break;
			case 11: 
				// The bridge gets the key first, and the login widget gets it when there is no
				// bridge; the returned value goes straight back, so callbackListener does not see
				// key events.
				if (obj != null) {
					int keyCode = obj.getInt("keyCode");
					KeyEvent event = obj.getParcelable("keyEvent");
					if (bridge != null) {
						return bridge.onKeyDown(keyCode, event);
					} else {
						return LoginWidgetFactory.onKeyDown(activity, keyCode, event);
					}
				}
				return false;
			case 13:
			    int requestCode = obj.getInt("requestCode");
                int resultCode = obj.getInt("resultCode");
                Intent intent = obj.getParcelable("data");
			    if (requestCode == 101) {
			        if (bridge != null && fileChooserCallback != null) {
			            Uri result = null;
                        // A cancelled pick or an intent without data leaves result null, and null
                        // is still delivered.
                        if (intent != null && intent.getData() != null && resultCode == Activity.RESULT_OK) {
                            result = intent.getData();
    			            // Remote files are refused with a toast, and null is delivered.
    			            if (BrowserLauncher.isRemoteFile(result.getLastPathSegment())) {
    			                AppContext.showToast("不能获取文件，请选择本地文件");
    			                result = null;
    			            } else if ("content".equals(result.getScheme())) {
    			                String[] proj = { MediaColumns.DATA };
    			                Cursor cursor = activity.managedQuery(result, proj, null, null, null);
    			                // No cursor or no row: the picked URI is passed on as it is.
    			                if (cursor != null && cursor.moveToFirst()) {
    			                    int column_index = cursor.getColumnIndexOrThrow(MediaColumns.DATA);
    			                    String path = cursor.getString(column_index);
    			                    if (StringUtils.isNotEmpty(path)) {
    			                        result = Uri.fromFile(new File(path));
    			                    }
    			                }
                            }
    			        }
		                fileChooserCallback.onReceiveValue(result);
		                // Cleared so a later activity result cannot deliver to the same callback
		                // twice.
		                fileChooserCallback = null;
                    }
			    }
			    break;
			default:
				break;
			}
			//公共回调
			if (callbackListener != null) {
				callbackListener.callback(key, obj);
			}
			return false;
		}

		@Override
		public Object callback(int key, Object obj) {
			// The object is cast to Bundle, so callers must pass a Bundle or null.
			return handleCallback(key, (Bundle) obj);
		}
	};

	/**
	 * 打开窗口，并解析数据内容
	 * 
	 * @param data
	 */
	public void show2(Bundle data) {
		Logger.info(TAG, "show", "==activity show==");
		if (activity != null) {
			// A "state" bundle restores GlobalVars and then closes everything, without looking at
			// the work type.
			if (data != null && data.containsKey("state")) {
				GlobalVars.restore(data.getBundle("state"));
				finish();
			} else if (data != null) {
				int activityType = data.getInt("activity_work_type");
				switch (activityType) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 6:
				case 8: {
					Logger.info(TAG, "show", "==Open Activity==");
					// An existing bridge is reused and gets the request wrapped under "data". The
					// type chooses the class only when a bridge is created: 6 gives
					// ActivityWebView, 8 gives FloatWebView, and the rest give SdkWebView.
					if (bridge != null) {
						Logger.info(TAG, "show", "==Activity New Intent==");
						Intent intent = new Intent();
						intent.putExtra("data", data);
						bridge.onNewIntent(intent);
					} else {
						if (activityType == 6) {
							bridge = new ActivityWebView(activity, data);
						} else if (activityType == 8) {
							bridge = new FloatWebView(activity, data);
						} else {
							bridge = new SdkWebView(activity, data);
						}
					}
					if (addViewOnShow) {
						bridge.addView();
					} else {
						this.release();
					}
				}
					break;
				case 5: {
					Logger.info(TAG, "show", "==Start widget==");
					int loginViewType = data.getInt("login_view_type");
					// The showing flag stops repeated show requests from stacking widgets, and the
					// notice is fetched only on that first show.
					if (!LoginWidgetFactory.isShowing()) {
					    LoginWidgetFactory.create(loginViewType, activity).show();
						LoginWidgetFactory.setShowing(true);
						// 登录控件第一次显示时获取公告，需要自动弹出时显示公告对话框
						final Activity noticeActivity = activity;
						NoticeCtrl.getNotice(noticeActivity, new UniversalCallback<JSONObject>() {
							@Override
							public void callback(Integer code, JSONObject notice) {
								// This callback runs on NoticeCtrl's worker thread;
								// showNoticeDialog posts the dialog to the main thread.
								if (notice != null && notice.optBoolean("showDialog")) {
									NoticeCtrl.showNoticeDialog(noticeActivity, notice.optString("title"), notice.optString("content"), 0);
								}
							}
						});
					}
				}
					break;
				case 7:{
                    String title = data.getString("title");
                    String content = data.getString("content");
                    // Same dialog setup as NoticeCtrl.showNoticeDialog but shown at once, with the
                    // button hidden.
                    NoticeDialogConfig config = NoticeDialogManager.getInstance().getDefaultConfig();
                    config.titleConfig.text = title;
                    config.contentConfig.text = content;
                    config.btnConfig.visibile = false;
                    NoticeDialogManager.show(activity, config);
                }
                break;
                case 10:{
                    // Delivers the now-attached activity to the callback stored by
                    // requestActivity, then clears it so a later request can launch again.
                    CommonCtrl.getInstance().setActivity(activity).invokeCallback();
                    CommonCtrl.getInstance().setInitCallback(null);
                }
                break;
				}
			}
		}
	}

	/**
	 * 显示debug菜单
	 * @param v
	 */
	public void showDebugMenu(View v) {
		// The menu is shown only in debug mode and not while the login widget is in use.
		if (activity == null || !GlobalVars.debugMode || GlobalVars.isUsingLoginWidget) { return; }
		new AlertDialog.Builder(activity)
			.setTitle("调试")
			.setItems(new String[] { "关闭缓存", "开启缓存", "清空缓存" },
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Item 0 sets cache mode 1, item 1 sets cache mode 2, and item 2
							// clears the bridge's WebView cache when a bridge exists.
							switch (which) {
							case 0:
								SdkPrefs.setCacheMode(1);
								break;
							case 1:
								SdkPrefs.setCacheMode(2);
								break;
							case 2:
								if (bridge != null) {
									bridge.privateClearWebviewCache();
								}
								break;
							}
						}
					}
			)
			.show();
	}

	/**
	 * 设置Activity返回结果回调，用户处理本地文件请求（上传文件）
	 * @param uploadMsg
	 */
	public void setFileChooserCallback(ValueCallback<Uri> uploadMsg) {
		fileChooserCallback = uploadMsg;
	}
	
	/**
	 * 设置回调监听器，用户接收桥接消息
	 * @param listener
	 */
	public void setCallbackListener(SdkCallbackListener<Boolean, Bundle> listener) {
		callbackListener = listener;
	}

	/**
	 * 获取当前Activity，不存在时请求启动Activity，就绪后回调
	 * @param callback
	 */
	public synchronized void requestActivity(UniversalCallback<Activity> callback) {
	    if (activity != null) {
	        // With an activity attached, the callback runs at once, on the caller's thread, with
	        // code -2.
	        callback.callback(-2, activity);
        } else {
            // Only one launch can be pending; while an init callback is stored, further calls
            // register nothing and start no launch.
            if (CommonCtrl.getInstance().getInitCallback() == null) {
                CommonCtrl.getInstance().setInitCallback(callback);
                Bundle data = new Bundle();
                data.putString("from", "core");
                data.putInt("activity_work_type", 10);
                Intent intent = new Intent();
                intent.putExtra("data", data);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                Bundle dData = new Bundle();
                dData.putParcelable("intent", intent);
                // The dispatcher receives key 0 with the launch intent under "intent"; the
                // callback fires later from show2 case 10.
                CoreDispatcher.getInstance().getSdkCallbackListener()
                .callback(0, dData);
            }
        }
	}

	/**
	 * 是否在Show时挂载view
	 * @param isAdd
	 */
	public void setAddViewOnShow(boolean isAdd) {
		addViewOnShow = isAdd;
	}

	public boolean onKeyEvent(int keyCode, KeyEvent event) {
		Logger.info(TAG, "onKeyEvent", "==onKeyEvent==");
		// Returns false when no activity is attached.
		return (activity != null) ? 
			activity.onKeyDown(keyCode, event) : false;
	}

	/**
	 * 获取当前Activity
	 */
	public Activity getActivity() {
		return activity;
	}
	
	/**
	 * 关闭Bridge
	 */
	public void closeBridge() {
        // Posted to globalHandler, and acts only when a bridge exists and is showing; the
        // following release may then finish the activity.
        GlobalVars.globalHandler.post(new Runnable(){

            @Override
            public void run() {
                if (null != bridge && bridge.isShowing()) {
                    bridge.finish();
                    bridge.onDestroy();
                    bridge = null;
                    WebViewCtrl.this.release();
                }
            }
        });
	}

	/**
	 * 当前activity是否存活
	 */
	public boolean isActivityAlive() {
		return (activity != null && !activity.isFinishing());
	}
	
	public void finish() {
		Logger.info(TAG, "finish", "==finish==");
		// Resets the count so later acquire/release pairs start from zero.
		openCount = 0;
		if (bridge != null) {
			bridge.finish();
			bridge.onDestroy();
			bridge = null;
		}
		LoginWidgetFactory.destroy();
		if (activity != null) {
			activity.finish();
			activity = null;
		}
	}

	public void acquire() {
		synchronized (openCount) {
			// Clamps a negative count back to 0 before counting this open.
			if (openCount < 0) {
				openCount = 0;
			}
			++openCount;
		}
	}
	
	public void release() {
		synchronized (openCount) {
			--openCount;
			// Release without a matching acquire also reaches this branch: the count goes from 0
			// to -1, is set back to 0, and finish runs.
			if (openCount <= 0) {
				openCount = 0;
				finish();
			}
		}
	}
}
