/*
 * Stand-in for the SDK server's message API msg.tips.list (see SdkServerStub): it answers the
 * messages held for the account of the request's session, of the asked types (data.msgType
 * "2,3") and not yet ended. A message of rate 1 is handed out to its account once.
 */
package cn.uc.gamesdk.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MsgApis {
	/** The messages the server holds: msg.tips.list's fields plus "ucid", the account they are for. */
	private static final List<JSONObject> messages = new ArrayList<JSONObject>();
	/** "ucid/msgId" of rate-1 messages already handed out */
	private static final Set<String> delivered = new HashSet<String>();

	/** Holds a message for the account. */
	public static synchronized void addMessage(SdkServerStub.Account account, JSONObject message) throws Exception {
		messages.add(new JSONObject(message.toString()).put("ucid", account.ucid));
	}

	static synchronized void register(SdkServerStub server) {
		messages.clear();
		delivered.clear();
		server.register("msg.tips.list", new SdkServerStub.Api() {
			@Override
			public JSONObject handle(SdkServerStub server, JSONObject request) throws Exception {
				SdkServerStub.Account account = server.sessionAccount(request);
				if (account == null) {
					return SdkServerStub.fail(11, "会话已失效");
				}
				List<String> types = Arrays.asList(request.getJSONObject("data").optString("msgType").split(","));
				JSONArray msgs = new JSONArray();
				synchronized (MsgApis.class) {
					for (JSONObject m : messages) {
						String key = account.ucid + "/" + m.optInt("msgId");
						if (m.getInt("ucid") != account.ucid || !types.contains(String.valueOf(m.optInt("msgType")))
								|| m.optLong("endTime") <= System.currentTimeMillis() || delivered.contains(key)) {
							continue;
						}
						if (m.optInt("msgRate", 1) == 1) {
							delivered.add(key);
						}
						JSONObject msg = new JSONObject(m.toString());
						msg.remove("ucid");
						msgs.put(msg);
					}
				}
				return SdkServerStub.ok(new JSONObject().put("msgs", msgs));
			}
		});
	}
}
