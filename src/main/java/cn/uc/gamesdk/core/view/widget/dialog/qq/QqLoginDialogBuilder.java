/*
 * Builds the QQ login dialog. build reads this game's QQ login records and picks the history
 * layout when any exist, otherwise the plain layout, and both report user actions through one
 * command callback. That callback tracks the selected record. On login or switch commands it
 * dismisses the dialog and reports to the caller's callback before any QQ authorization page is
 * opened. setCallback must be called before build, and the info from setThirdPartyInfo is what
 * commands 2 to 5 pass on.
 */
package cn.uc.gamesdk.core.view.widget.dialog.qq;

import android.app.Activity;
import android.content.DialogInterface;

import cn.uc.gamesdk.core.ctrl.ThirdPartyLoginCtrl;
import cn.uc.gamesdk.core.view.widget.config.ThirdPartyInfo;
import cn.uc.gamesdk.core.view.widget.layout.BaseLayout;
import cn.uc.gamesdk.core.view.widget.login.HistoryLoginView;
import cn.uc.gamesdk.core.view.widget.login.LoginWidget;
import cn.uc.gamesdk.core.view.widget.login.QqLoginConfig;
import cn.uc.gamesdk.core.view.widget.login.QqLoginNonHistoryDialogLayout;
import cn.uc.gamesdk.core.view.widget.login.QqLoginWithHistoryConfig;
import cn.uc.gamesdk.core.view.widget.login.QqLoginWithHistoryDialogLayout;
import cn.uc.gamesdk.core.view.widget.loginctrl.WidgetCallback;
import cn.uc.gamesdk.lib.app.AppContext;
import cn.uc.gamesdk.lib.db.AccountDbManager;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.model.QqLoginRecord;

import java.util.List;

/**
 * 生成QQ登录对话框：本游戏有QQ登录历史时显示带历史的布局，否则显示不带历史的布局。
 * <ul>
 * 		对话框的结果通过callback告知登录控件：
 * 		<li>0, QqLoginRecord：用历史记录绑定的账号登录，返回账号登录界面并回填账号
 * 		<li>0, null：对话框关闭（取消或转到QQ授权页），恢复登录界面
 * </ul>
 */
public class QqLoginDialogBuilder {
	private static final String TAG = "QqLoginDialogBuilder";

	private Activity activity;
	private WidgetCallback<Integer> callback;
	private ThirdPartyInfo info;
	/** 带历史布局中当前选中的记录 */
	private QqLoginRecord selected;

	public QqLoginDialogBuilder(Activity activity) {
		this.activity = activity;
	}

	public QqLoginDialogBuilder setCallback(WidgetCallback<Integer> callback) {
		this.callback = callback;
		return this;
	}

	public QqLoginDialogBuilder setThirdPartyInfo(ThirdPartyInfo info) {
		this.info = info;
		return this;
	}

	public LoginWidget build() {
		final LoginWidget dialog = new LoginWidget(activity);
		// This is a static flag shared by every LoginWidget, refreshed from the current
		// orientation on each build.
		LoginWidget.isLandscape = AppContext.isLandscape();
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				// Cancel, including the back key, reports 0 with null data, which is the same
				// result as leaving for QQ authorization.
				callback.onResult(0, null);
			}
		});
		WidgetCallback<Integer> layoutCallback = new WidgetCallback<Integer>() {
			@Override
			public void onResult(Integer cmd, Object data) {
				Logger.debug(TAG, "onResult", "cmd:" + cmd);
				switch (cmd) {
				case HistoryLoginView.CMD_SELECT:// 选中历史记录
					selected = (QqLoginRecord) data;
					break;
				// If no CMD_SELECT arrived first, selected is still null and the caller receives
				// null, the same as a plain close.
				case 1:// 用选中的历史记录登录
					dialog.dismiss();
					callback.onResult(0, selected);
					break;
				case 2:// 切换账号（横屏）
				case 3:// 切换账号（竖屏）
				case 4:// QQ登录（横屏）
				case 5:// QQ登录（竖屏）
					// Dismiss and report before the jump, so the login screen is restored before
					// the authorization page opens.
					dialog.dismiss();
					callback.onResult(0, null);
					ThirdPartyLoginCtrl.jumpToThirdPartyLogin(info, ThirdPartyLoginCtrl.currentRequestCode);
					break;
				default:
					break;
				}
			}
		};
		dialog.callback = layoutCallback;

		List<QqLoginRecord> records = AccountDbManager.getQqLoginDao().getByGameId(GlobalVars.gameParam.getGameId());
		BaseLayout layout;
		if (records.isEmpty()) {
			QqLoginConfig config = new QqLoginConfig();
			// The config is scaled once right after construction, before the layout receives it.
			config.resolutionAdapt();
			layout = new QqLoginNonHistoryDialogLayout(dialog, config);
		} else {
			QqLoginWithHistoryConfig config = new QqLoginWithHistoryConfig();
			config.resolutionAdapt();
			QqLoginWithHistoryDialogLayout historyLayout = new QqLoginWithHistoryDialogLayout(dialog, config,
					layoutCallback);
			// Records are added in the order getByGameId returns them, and the first one is
			// preselected.
			for (QqLoginRecord record : records) {
				historyLayout.setLoginInfo(record);
			}
			historyLayout.selectHistory(0);
			layout = historyLayout;
		}
		dialog.setContentView(layout);
		return dialog;
	}
}
