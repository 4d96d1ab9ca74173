/*
 * Full-activity H5 page that loads a URL from its launch bundle and reports to the game when it
 * closes. open reads the business tag and the URL, falling back to the entry URL for h5EntryKey
 * after initializing the entry config. onNewIntent runs open again with the intent's data bundle,
 * and finish removes the view and sends the business result.
 */
package cn.uc.gamesdk.core.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.uc.gamesdk.bridge.WebBridge;
import cn.uc.gamesdk.core.callback.CpCallbackNotifier;
import cn.uc.gamesdk.core.config.UiRexConfig;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.util.StringUtils;

/**
 * 整个Activity显示的H5页面（工作类型6），没有顶栏与底部菜单：打开Bundle中的url，没有时打开h5EntryKey的入口页面。
 * 页面关闭时以uiBusiness通知游戏。
 */
public class ActivityWebView extends WebBridge {
	private static final String LOG_TAG = "ActivityWebView";
	private String uiBusiness = null;

	public ActivityWebView(Activity activity, Bundle bundle) {
		super(activity);
		open(bundle);
	}

	private void open(Bundle bundle) {
		// A null bundle leaves uiBusiness unchanged and loads nothing.
		if (bundle == null) {
			return;
		}
		uiBusiness = bundle.getString("uiBusiness");
		String url = bundle.getString("url");
		if (StringUtils.isEmpty(url)) {
			// The entry config is initialized before the lookup so that getEntryUrl has data; if
			// the URL is still empty, nothing is loaded.
			UiRexConfig.initUIHtmlEntryConf();
			url = UiRexConfig.getEntryUrl(bundle.getString("h5EntryKey"));
		}
		Logger.debug(LOG_TAG, "open", "uiBusiness=" + uiBusiness + ", url=" + url);
		if (StringUtils.isNotEmpty(url)) {
			loadUrl(url);
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		open(intent.getBundleExtra("data"));
	}

	@Override
	public void finish() {
		super.finish();
		// super.finish runs first; the view is removed only if it is still showing, and the notice
		// is sent in either case, possibly with a null uiBusiness.
		if (isShowing()) {
			removeView();
		}
		CpCallbackNotifier.notifyBusinessResult(uiBusiness, 0, "界面退出");
	}
}
