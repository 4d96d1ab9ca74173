/*
 * Stand-in for the SDK server's partner-account and third-party login APIs (see SdkServerStub):
 * the partner channels' login and register (account.paojiaoLogin/Register, account.sogouLogin/
 * Register), the 4399 login (uc4399.uc4399Login), the device cloud-account login
 * (ali.yunosLogin) and the OAuth logins of QQ, Alipay and Taobao (account types 301-303 of
 * ucid.user.login, handed here by AccountApis). Partner accounts are kept per partner, each bound
 * to an SDK account; OAuth tokens and 4399 states are valid when the stand-in's authorize() or
 * authorize4399() issued them (what the provider's login page hands back to the SDK). A 4399 or
 * cloud-account login answers a ticket that logs the same user in once more (the automatic login).
 */
package cn.uc.gamesdk.stub;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ThirdPartyApis {
	/** One stand-in's partner and third-party state. */
	static class State {
		/** partner ("paojiao", "sogou") -> partner account name -> bound SDK account */
		final Map<String, Map<String, SdkServerStub.Account>> partners = new HashMap<String, Map<String, SdkServerStub.Account>>();
		/** issued OAuth access token -> provider user ("qq:openid") */
		final Map<String, String> oauthTokens = new HashMap<String, String>();
		/** issued 4399 state -> 4399 uid */
		final Map<String, String> states4399 = new HashMap<String, String>();
		/** provider user ("qq:openid", "4399:uid", "aliyun:name") -> bound SDK account */
		final Map<String, SdkServerStub.Account> bound = new HashMap<String, SdkServerStub.Account>();
		/** issued auto-login ticket of a 4399 or cloud-account login -> provider user */
		final Map<String, String> tickets = new HashMap<String, String>();
	}

	/**
	 * A 4399 or cloud-account login answer, with a new ticket for the user's next (automatic) login.
	 */
	private static JSONObject ticketed(SdkServerStub server, State state, String user, String nickName)
			throws Exception {
		String ticket = UUID.randomUUID().toString();
		state.tickets.put(ticket, user);
		return SdkServerStub.ok(session(server, bind(server, state, user), nickName).put("ticket", ticket));
	}

	private static final Map<SdkServerStub, State> states = new HashMap<SdkServerStub, State>();

	private static synchronized State state(SdkServerStub server) {
		return states.get(server);
	}

	/**
	 * The provider's login page: the player logged in as user at provider ("qq", "alipay",
	 * "taobao").
	 * 
	 * @return the access token the page hands back to the SDK
	 */
	public static String authorize(SdkServerStub server, String provider, String user) {
		State state = state(server);
		synchronized (state) {
			String token = UUID.randomUUID().toString().replace("-", "");
			state.oauthTokens.put(token, provider + ":" + user);
			return token;
		}
	}

	/**
	 * The 4399 login page: the player logged in with the 4399 uid.
	 * 
	 * @return the state the page hands back to the SDK with the uid and user name
	 */
	public static String authorize4399(SdkServerStub server, String uid) {
		State state = state(server);
		synchronized (state) {
			String state4399 = UUID.randomUUID().toString().replace("-", "");
			state.states4399.put(state4399, uid);
			return state4399;
		}
	}

	/** A partner account, as registered at the partner. */
	public static SdkServerStub.Account addPartnerAccount(SdkServerStub server, String partner, String name,
			String password) {
		State state = state(server);
		synchronized (state) {
			return addPartner(server, state, partner, name, password);
		}
	}

	private static SdkServerStub.Account addPartner(SdkServerStub server, State state, String partner, String name,
			String password) {
		Map<String, SdkServerStub.Account> accounts = state.partners.get(partner);
		if (accounts == null) {
			accounts = new HashMap<String, SdkServerStub.Account>();
			state.partners.put(partner, accounts);
		}
		SdkServerStub.Account account = server.addAccount(partner + "_" + name, password);
		accounts.put(name, account);
		return account;
	}

	private static SdkServerStub.Account bind(SdkServerStub server, State state, String user) {
		SdkServerStub.Account account = state.bound.get(user);
		if (account == null) {
			account = server.addAccount(user.replace(':', '_'), "");
			state.bound.put(user, account);
		}
		return account;
	}

	static JSONObject session(SdkServerStub server, SdkServerStub.Account account, String nickName)
			throws Exception {
		return new JSONObject().put("sid", server.newSession(account)).put("ucid", account.ucid)
				.put("account", account.name).put("nickName", nickName);
	}

	private static JSONObject partnerLogin(SdkServerStub server, State state, String partner, JSONObject data)
			throws Exception {
		String name = data.optString("account");
		Map<String, SdkServerStub.Account> accounts = state.partners.get(partner);
		SdkServerStub.Account account = accounts == null ? null : accounts.get(name);
		if (account == null) {
			return SdkServerStub.fail(102, "账号不存在");
		}
		String password = SystemApis.decrypt(1, data.optString("password"));
		if (password == null || !password.equals(account.password)) {
			return SdkServerStub.fail(101, "密码错误");
		}
		return SdkServerStub.ok(session(server, account, name).put("token", UUID.randomUUID().toString()));
	}

	private static JSONObject partnerRegister(SdkServerStub server, State state, String partner, JSONObject data)
			throws Exception {
		String name = data.optString("name");
		String password = SystemApis.decrypt(1, data.optString("password"));
		if (name.length() == 0 || password == null) {
			return SdkServerStub.fail(111, "请输入账号和密码");
		}
		Map<String, SdkServerStub.Account> accounts = state.partners.get(partner);
		if (accounts != null && accounts.containsKey(name)) {
			return SdkServerStub.fail(110, "账号已存在");
		}
		SdkServerStub.Account account = addPartner(server, state, partner, name, password);
		return SdkServerStub.ok(session(server, account, name).put("name", name));
	}

	/** ucid.user.login for the account types 301 (QQ), 302 (Alipay), 303 (Taobao): data.token */
	static JSONObject oauthLogin(SdkServerStub server, JSONObject data) throws Exception {
		State state = state(server);
		synchronized (state) {
			String user = state.oauthTokens.get(data.optString("token"));
			String provider = data.optInt("accountType") == 301 ? "qq"
					: data.optInt("accountType") == 302 ? "alipay" : "taobao";
			if (user == null || !user.startsWith(provider + ":")) {
				return SdkServerStub.fail(140, "授权已失效，请重新授权");
			}
			SdkServerStub.Account account = bind(server, state, user);
			return SdkServerStub.ok(session(server, account, user.substring(provider.length() + 1)));
		}
	}

	private static void registerPartner(SdkServerStub server, final State state, final String partner) {
		server.register("account." + partner + "Login", new SdkServerStub.Api() {
			@Override
			public JSONObject handle(SdkServerStub server, JSONObject request) throws Exception {
				synchronized (state) {
					return partnerLogin(server, state, partner, request.getJSONObject("data"));
				}
			}
		});
		server.register("account." + partner + "Register", new SdkServerStub.Api() {
			@Override
			public JSONObject handle(SdkServerStub server, JSONObject request) throws Exception {
				synchronized (state) {
					return partnerRegister(server, state, partner, request.getJSONObject("data"));
				}
			}
		});
	}

	static void register(SdkServerStub server) {
		final State state = new State();
		synchronized (ThirdPartyApis.class) {
			states.put(server, state);
		}
		registerPartner(server, state, "paojiao");
		registerPartner(server, state, "sogou");
		server.register("uc4399.uc4399Login", new SdkServerStub.Api() {
			@Override
			public JSONObject handle(SdkServerStub server, JSONObject request) throws Exception {
				JSONObject data = request.getJSONObject("data");
				synchronized (state) {
					String user = state.tickets.remove(data.optString("ticket"));
					if (user != null && user.startsWith("4399:")) {
						return ticketed(server, state, user, data.optString("account"));
					}
					String uid = state.states4399.remove(data.optString("token"));
					if (uid == null || !uid.equals(data.optString("thirdPartyUid"))) {
						String loginUrl = server.getHost() + "/4399/login";
						return SdkServerStub.fail(171, "请先登录4399账号").put("data",
								new JSONObject().put("loginUrl", URLEncoder.encode(loginUrl, "utf-8")));
					}
					return ticketed(server, state, "4399:" + uid, data.optString("account"));
				}
			}
		});
		server.register("ali.yunosLogin", new SdkServerStub.Api() {
			@Override
			public JSONObject handle(SdkServerStub server, JSONObject request) throws Exception {
				JSONObject data = request.getJSONObject("data");
				synchronized (state) {
					String user = state.tickets.remove(data.optString("ticket"));
					if (user != null && user.equals("aliyun:" + data.optString("account"))) {
						return ticketed(server, state, user, data.optString("account"));
					}
				}
				if (data.optString("account").length() == 0 || data.optString("token").length() == 0
						|| data.optString("ticket").length() == 0) {
					return SdkServerStub.fail(140, "云账号授权失败");
				}
				synchronized (state) {
					return ticketed(server, state, "aliyun:" + data.optString("account"), data.optString("account"));
				}
			}
		});
	}
}
