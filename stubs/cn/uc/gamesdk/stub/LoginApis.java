/*
 * Stand-in for the SDK server's session APIs of the login flow (see SdkServerStub): guest login
 * (one guest account per device), binding a guest to an account, logout (ends the session) and
 * changing the password of the session's account.
 */
package cn.uc.gamesdk.stub;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class LoginApis {
	static void register(SdkServerStub server) {
		// device id -> guest account; guest ucid -> the account it was bound to
		final Map<String, SdkServerStub.Account> guests = new HashMap<String, SdkServerStub.Account>();
		final Map<Integer, Integer> bindings = new HashMap<Integer, Integer>();

		server.register("ucid.user.guestLogin", new SdkServerStub.Api() {
			@Override
			public JSONObject handle(SdkServerStub server, JSONObject request) throws Exception {
				String deviceId = request.getJSONObject("data").optString("deviceId");
				if (deviceId.length() == 0) {
					return SdkServerStub.fail(10, "缺少设备标识");
				}
				SdkServerStub.Account guest;
				synchronized (guests) {
					guest = guests.get(deviceId);
					if (guest == null) {
						guest = server.addAccount("guest_" + deviceId, null);
						guests.put(deviceId, guest);
					}
				}
				return SdkServerStub.ok(new JSONObject().put("sid", server.newSession(guest))
						.put("ucid", guest.ucid).put("nickName", "游客" + guest.ucid).put("timeout", 1800));
			}
		});
		server.register("ucid.user.bindGuest", new SdkServerStub.Api() {
			@Override
			public JSONObject handle(SdkServerStub server, JSONObject request) throws Exception {
				JSONObject data = request.getJSONObject("data");
				SdkServerStub.Account guest = server.sessionAccount(
						new JSONObject().put("data", new JSONObject().put("sid", data.optString("guestSid"))));
				SdkServerStub.Account account = server.sessionAccount(request);
				synchronized (guests) {
					if (guest == null || !guests.containsValue(guest)) {
						return SdkServerStub.fail(11, "游客会话已失效");
					}
					if (account == null) {
						return SdkServerStub.fail(11, "会话已失效");
					}
					if (bindings.containsKey(guest.ucid)) {
						return SdkServerStub.fail(31, "该游客已绑定账号");
					}
					bindings.put(guest.ucid, account.ucid);
				}
				return SdkServerStub.ok(new JSONObject().put("guestUcid", guest.ucid).put("ucid", account.ucid));
			}
		});
		server.register("ucid.user.logout", new SdkServerStub.Api() {
			@Override
			public JSONObject handle(SdkServerStub server, JSONObject request) throws Exception {
				if (server.sessionAccount(request) == null) {
					return SdkServerStub.fail(11, "会话已失效");
				}
				server.endSession(request.getJSONObject("data").getString("sid"));
				return SdkServerStub.ok(null);
			}
		});
		server.register("ucid.user.changePassword", new SdkServerStub.Api() {
			@Override
			public JSONObject handle(SdkServerStub server, JSONObject request) throws Exception {
				SdkServerStub.Account account = server.sessionAccount(request);
				if (account == null) {
					return SdkServerStub.fail(11, "会话已失效");
				}
				JSONObject data = request.getJSONObject("data");
				String oldPassword = SystemApis.decrypt(1, data.optString("oldPassword"));
				String password = SystemApis.decrypt(1, data.optString("password"));
				if (oldPassword == null || !oldPassword.equals(account.password)) {
					return SdkServerStub.fail(21, "原密码错误");
				}
				if (password == null || password.length() < 6) {
					return SdkServerStub.fail(22, "新密码不能少于6位");
				}
				account.password = password;
				return SdkServerStub.ok(null);
			}
		});
	}
}
