/*
 * Keeps one lazily created shared instance holding an Activity and a callback; invokeCallback
 * hands the stored activity to the callback with code -2, so setActivity should be called first.
 */
package cn.uc.gamesdk.core.view;

import android.app.Activity;

import cn.uc.gamesdk.lib.global.UniversalCallback;
import cn.uc.gamesdk.lib.log.Logger;

public class CommonCtrl {

	private static final String LOG_TAG = "UCCommonCtrl";
	
	private static CommonCtrl instance = null;
	private Activity activity = null;
	private UniversalCallback<Activity> initCallback;
	
	private CommonCtrl() {
		
	}

	public static  CommonCtrl getInstance() {
		if (instance == null) {
			instance = new CommonCtrl();
		}
		return instance;
	}
	
	public CommonCtrl setActivity(Activity activity) {
		this.activity = activity;
		// Returns the shared instance rather than this.
		return instance;
	}
	
	public void setInitCallback(UniversalCallback<Activity> callback) {
		Logger.debug(LOG_TAG, "setInitFinishCallback", "setting getActivity callback");
		this.initCallback = callback; 
	}
	
	public void invokeCallback() {
		// Does nothing when no callback has been set.
		if(null != this.initCallback) {
			this.initCallback.callback(-2, this.activity);
		}
	}
	
	public UniversalCallback<Activity> getInitCallback() {
		return this.initCallback;
	}
}
