/*
 * Fills a tips banner with a notification's text. When the notification has a content URL, it also
 * sets a click handler that hides the banner, hides tips through TipsMsgDisplayCtrl and opens the
 * URL as the tipsPage business.
 */
package cn.uc.gamesdk.core.view.tips;

import android.content.Context;
import android.view.View;

import cn.uc.gamesdk.core.ctrl.PageRouter;
import cn.uc.gamesdk.core.ctrl.TipsMsgDisplayCtrl;
import cn.uc.gamesdk.lib.model.NotificationInfo;
import cn.uc.gamesdk.lib.util.StringUtils;

/**
 * 运营消息的提示条。消息带有页面地址时，点击提示打开该页面，页面关闭前暂停提示。
 */
public class NotificationTipsController extends BaseTipsController {

	public NotificationTipsController(Context context) {
		super(context);
	}

	/**
	 * 把消息内容放到提示条上
	 */
	public void bind(NotificationInfo info, final BaseTipsController view) {
		// Works on the banner passed in, not on this instance.
		view.setText(info.getContent());
		final String url = info.getContentUrl();
		// An empty URL sets a null listener, which also clears any handler left by an earlier
		// notification.
		view.setOnClickListener(StringUtils.isEmpty(url) ? null : new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				view.hide();
				TipsMsgDisplayCtrl.hideTips();
				PageRouter.startUiBusiness("tipsPage", url);
			}
		});
	}
}
