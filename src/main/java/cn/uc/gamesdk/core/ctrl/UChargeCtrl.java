/*
 * Opens the U-point recharge page. A progress dialog that the back key can't cancel is shown, and
 * a background thread asks the SDK server through PageRouter.callSdkServer for a page address,
 * sending game id, server id and page name. A non-empty "url" in a successful JSON response is
 * opened with PageRouter.startUiBusiness. Both outcomes dismiss the dialog on the UI thread, and
 * failures also show a retry-later toast.
 */
package cn.uc.gamesdk.core.ctrl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.net.HttpResponse;
import cn.uc.gamesdk.lib.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * U点免充值逻辑控制
 */
public class UChargeCtrl {
	
	private static final String TAG = "UChargeCtrl";
	private static final String UPAY_PAGE = "h5Recharge";
	private static final String AUTO_LOGIN_SERVICE = "paycenter.upoint.autoLogin";
	
	public static void enterUPointChargePage(final Activity activity, final int serverId){

		// 显示等待界面
		final ProgressDialog progressDialog = ProgressDialog.show(activity, "", "努力连接中...", true);
		progressDialog.setCancelable(false);// 是否可以按退后键取消 
	
		// 开启获取网络数据线程
		new Thread(new Runnable() {

			@Override
			public void run() {
				JSONObject params = new JSONObject();
				JSONObject dataJO = null;
				try {
					dataJO = new JSONObject();
					dataJO.put("gameId", GlobalVars.gameParam.getGameId());// gameId
					dataJO.put("serverId", serverId);// serverId
					dataJO.put("upayPage", UPAY_PAGE);// page
	
					params.put("data", dataJO);
					params.put("service", AUTO_LOGIN_SERVICE);
				} catch (JSONException e) {
					// A build error is only reported; the request is still sent with whatever
					// params holds.
					Logger.report(TAG, "enterUPointChargePage", "io", "构建U点免充值请求参数错误", e, 2, "core_3.4.17");
				}
				HttpResponse response = PageRouter.callSdkServer(params);// 获取数据
				final boolean responseState = response.isSuccess();
				// Set only after a page opens, so a failed response, non-JSON data or a missing
				// url (optString returns "") all take the one failure branch, and the dialog is
				// dismissed once.
				boolean oneSuccess = false;
				if(responseState){// 成功
					Object object = response.getData();
					if(object instanceof JSONObject){
						JSONObject data = (JSONObject) object;
						String urlStr = data.optString("url", "");
						if(StringUtils.isNotEmpty(urlStr)){
							// 重定向跳转H5
							PageRouter.startUiBusiness("uCharge", urlStr);
							oneSuccess = true;
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									progressDialog.dismiss();
								}
							});
						}
					}
				}
				if(!oneSuccess){
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog.dismiss();
							Toast.makeText(GlobalVars.context, "网络繁忙，请稍后重试", Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}).start();
	}

}
