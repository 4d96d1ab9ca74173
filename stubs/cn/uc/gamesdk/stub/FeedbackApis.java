/*
 * Stand-in for the SDK server's feedback APIs (see SdkServerStub): account.sogouFeedbackSubmit
 * keeps the feedback (content, contact) of the session's account, account.sogouFeedbackList
 * answers that account's feedback, newest first, each with its replies (none yet).
 */
package cn.uc.gamesdk.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class FeedbackApis {
	/** The feedback received: content, contact and "ucid", the account it came from. */
	private static final List<JSONObject> feedbacks = new ArrayList<JSONObject>();

	static synchronized void register(SdkServerStub server) {
		feedbacks.clear();
		server.register("account.sogouFeedbackSubmit", new SdkServerStub.Api() {
			@Override
			public JSONObject handle(SdkServerStub server, JSONObject request) throws Exception {
				SdkServerStub.Account account = server.sessionAccount(request);
				if (account == null) {
					return SdkServerStub.fail(11, "会话已失效");
				}
				JSONObject data = request.getJSONObject("data");
				if (data.optString("content").trim().length() == 0) {
					return SdkServerStub.fail(-1, "反馈内容不能为空");
				}
				synchronized (FeedbackApis.class) {
					feedbacks.add(new JSONObject().put("ucid", account.ucid).put("content", data.getString("content"))
							.put("contact", data.optString("contact")).put("replies", new JSONArray()));
				}
				return SdkServerStub.ok(null);
			}
		});
		server.register("account.sogouFeedbackList", new SdkServerStub.Api() {
			@Override
			public JSONObject handle(SdkServerStub server, JSONObject request) throws Exception {
				SdkServerStub.Account account = server.sessionAccount(request);
				if (account == null) {
					return SdkServerStub.fail(11, "会话已失效");
				}
				JSONArray list = new JSONArray();
				synchronized (FeedbackApis.class) {
					for (int i = feedbacks.size() - 1; i >= 0; i--) {
						JSONObject f = feedbacks.get(i);
						if (f.getInt("ucid") == account.ucid) {
							list.put(new JSONObject().put("content", f.getString("content")).put("replies",
									f.getJSONArray("replies")));
						}
					}
				}
				return SdkServerStub.ok(new JSONObject().put("feedbackList", list));
			}
		});
	}
}
