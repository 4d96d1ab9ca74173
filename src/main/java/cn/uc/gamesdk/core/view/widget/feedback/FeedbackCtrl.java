/*
 * Builds the two feedback requests sent through ApiClient: one fetches the feedback list, the
 * other submits a contact and a message. Both attach the current session id and the token from
 * SougouLoginCtrl, and both return the HttpResponse of ApiClient.request to the caller;
 * FeedbackHistoryCtrl calls the fetch from a background thread.
 */
package cn.uc.gamesdk.core.view.widget.feedback;

import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.net.ApiClient;
import cn.uc.gamesdk.lib.net.HttpResponse;
import cn.uc.gamesdk.lib.net.request.FeedbackListRequest;
import cn.uc.gamesdk.lib.net.request.FeedbackSubmitRequest;
import cn.uc.gamesdk.lib.global.GlobalVars;

public class FeedbackCtrl {

	private static final String LOG_TAG = "FeedbackCtrl";

	/*
	 * 请求服务端 获取反馈消息
	 */
	public static HttpResponse fetchFeedbackList() {
		final FeedbackListRequest req = new FeedbackListRequest();
		req.setSid(GlobalVars.currentSid);
		
		req.setToken(SougouLoginCtrl.getToken());
		// token 不写入日志
		Logger.debug(LOG_TAG, "getFeedbackDataFromServer", "token :***");
		return ApiClient.request("account.sogouFeedbackList", req, "core_3.4.17");

	}

	// 将反馈内容发送给服务端
	public static HttpResponse submitFeedback(String contact, String content) {
		final FeedbackSubmitRequest req = new FeedbackSubmitRequest();
		req.setSid(GlobalVars.currentSid);
		
		req.setToken(SougouLoginCtrl.getToken());
		req.setContent(content);
		req.setContact(contact);
		// Contact and content go into the debug log in full; only the token is masked.
		Logger.debug(LOG_TAG, "postFeedbackData2Server", "sid :" + req.getSid() + " token :***"
				+ " contact :" + req.getContact() + " content :" + req.getContent());

		return ApiClient.request("account.sogouFeedbackSubmit", req, "core_3.4.17");
	}
}
