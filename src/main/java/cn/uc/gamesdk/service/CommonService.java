package cn.uc.gamesdk.service;

import cn.uc.gamesdk.bridge.api.Service;
import cn.uc.gamesdk.bridge.api.ServiceResult;
import cn.uc.gamesdk.core.view.widget.feedback.FeedbackCtrl;
import cn.uc.gamesdk.core.view.widget.feedback.FeedbackHistoryCtrl;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.net.HttpResponse;

import org.json.JSONObject;

/**
 * 页面的公共服务与状态：客服反馈页的提交反馈、打开反馈历史。
 */
public class CommonService extends Service {
	private static final String TAG = "CommonService";

	public static final String METHOD_SUBMIT_FEEDBACK = "submitFeedback";
	public static final String METHOD_SHOW_FEEDBACK_HISTORY = "showFeedbackHistory";

	/**
	 * 打开当前H5页面的本地界面的信息（pageTitle：界面名称），没有时为null：此时顶栏的"返回游戏"按钮返回游戏，
	 * 否则按钮为"返回"+界面名称，返回该界面。
	 */
	public static JSONObject currentNativeSourcePageInfo = null;

	@Override
	public ServiceResult execute(String action, JSONObject paramObj, String callbackId) {
		if (METHOD_SUBMIT_FEEDBACK.equals(action)) {
			return submitFeedback(paramObj);
		} else if (METHOD_SHOW_FEEDBACK_HISTORY.equals(action)) {
			return showFeedbackHistory();
		}
		return null;
	}

	@Override
	public boolean isSynch(String action) {
		return !METHOD_SUBMIT_FEEDBACK.equals(action);
	}

	/**
	 * 提交反馈，服务器的应答送回页面
	 * 
	 * @param paramObj 联系方式contact和反馈内容content
	 */
	private ServiceResult submitFeedback(JSONObject paramObj) {
		HttpResponse response = FeedbackCtrl.submitFeedback(paramObj.optString("contact"), paramObj.optString("content"));
		Logger.info(TAG, "submitFeedback", "code=" + response.getCode());
		if (response.isSuccess()) {
			return ServiceResultConverter.toSuccessResult(response.toJson());
		}
		return ServiceResultConverter.toErrorResult(response.getMessage());
	}

	/**
	 * 在页面所在的Activity上打开反馈历史
	 */
	private ServiceResult showFeedbackHistory() {
		ctx.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FeedbackHistoryCtrl.show(ctx.getActivity());
			}
		});
		return ServiceResultConverter.toWrapSuccessResult(null);
	}
}
