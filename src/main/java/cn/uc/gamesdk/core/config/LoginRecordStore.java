/*
 * Tracks H5 resource update progress in static flags shared across threads. checkRexUpdate runs
 * CheckAndDownload and then Unzip on a TaskRunner thread, setting downloading and unzipping around
 * each step, and waitForDownload polls the downloading flag until it clears. updateAfterSdkUpgrade
 * removes installed resources that no longer fit the client API, and clear resets the account
 * selection made by AccountLoginFlow.selectAccount.
 */
package cn.uc.gamesdk.core.config;

import android.os.Bundle;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.core.CoreDispatcher;
import cn.uc.gamesdk.iface.Commands;
import cn.uc.gamesdk.lib.app.TaskRunner;
import cn.uc.gamesdk.lib.db.AccountDbManager;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.rex.model.RexProject;

/**
 * H5资源的更新状态：下载、解压进行中的标记，页面进入时的更新检查，以及等待下载完成。
 */
public class LoginRecordStore {
	private static final String TAG = "LoginRecordStore";

	/** 进入页面时是否检查资源更新 */
	public static boolean rexUpdateEnabled = false;
	/** 资源包正在下载 */
	public static volatile boolean downloading = false;
	/** 资源包正在解压 */
	public static volatile boolean unzipping = false;
	/** 资源更新频率（CheckAndDownload的updateFreq），0为每次进入页面时检查 */
	public static int updateFrequency = 0;
	/** SDK升级后，已安装的资源尚未按新的客户端接口检查 */
	public static boolean sdkUpdated = false;

	/**
	 * 检查并安装资源更新（CheckAndDownload + Unzip）。listener：0 检查/解压完成（没有更新或下载失败时也为0，沿用现有资源），-2 解压失败。
	 */
	public static void checkRexUpdate(final UCCallbackListener<String> listener) {
		// With updates off, the listener gets 0 at once on the calling thread, and neither flag is
		// touched.
		if (!rexUpdateEnabled) {
			listener.callback(0, "资源更新未开启");
			return;
		}
		TaskRunner.execute(new Runnable() {
			@Override
			public void run() {
				downloading = true;
				CoreDispatcher.getInstance().invoke(Commands.CheckAndDownload, new Bundle(), null,
						new UCCallbackListener<String>() {
							@Override
							public void callback(int code, String msg) {
								downloading = false;
								if (code != 0) {
									Logger.info(TAG, "checkRexUpdate", "检查/下载失败，沿用现有资源：" + msg);
									// A failed check or download is reported as 0 so callers go on
									// with the installed resources. Only Unzip's own code reaches
									// the listener unchanged, for example -2 when unzipping fails.
									listener.callback(0, msg);
									return;
								}
								// Set only after downloading was cleared, so within one call the
								// two flags are never set at the same time.
								unzipping = true;
								CoreDispatcher.getInstance().invoke(Commands.Unzip, new Bundle(), null,
										new UCCallbackListener<String>() {
											@Override
											public void callback(int code, String msg) {
												unzipping = false;
												listener.callback(code, msg);
											}
										});
							}
						});
			}
		});
	}

	/**
	 * SDK升级后：已安装的项目不再满足客户端接口时清除它。listener总是得到0。
	 */
	public static void updateAfterSdkUpgrade(UCCallbackListener<String> listener) {
		RexProject project = AccountDbManager.getRexProjectDao().queryProject(LoginFlags.getCurrentRexProjKey());
		// No installed project under the current key means there is nothing to check. Otherwise
		// its nodes decide, and a mismatch removes the table rows and the unzipped files.
		if (project != null
				&& !UiRexConfig.isRexNodesFitClientApi(AccountDbManager.getRexNodeDao().queryNodes(project))) {
			LoginFlags.resetResources(false);
		}
		listener.callback(0, "");
	}

	/**
	 * 等待正在进行的资源下载结束后回调0
	 */
	public static void waitForDownload(final UCCallbackListener<String> listener) {
		TaskRunner.execute(new Runnable() {
			@Override
			public void run() {
				// Polls every 100 ms. An interrupt stops the wait early, and the listener still
				// gets 0.
				while (downloading) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						break;
					}
				}
				listener.callback(0, "");
			}
		});
	}

	/**
	 * 登录结束时清除本次登录选中的账号记录（AccountLoginFlow.selectAccount）
	 */
	public static void clear() {
		GlobalVars.checkLoginStateInvalidAccount = "";
		GlobalVars.isNeedToCheckLoginStateInvalid = false;
	}
}
