/*
 * Stand-in for the SDK server's account APIs (see SdkServerStub): login by password (with the
 * account's name, login name or UC number), SMS code or phone ticket, the SMS code request,
 * register, recommended account, image captcha, password update and completing an account's
 * login name and password. Passwords arrive as secured fields of mode 1. A password login needs a
 * captcha after 3 wrong passwords for the account (13 without one, 12 for a wrong one); an SMS
 * code request needs one from the 4th request for the same phone. A QQ, Alipay or Taobao login
 * answers needPop while its account has no login name of its own.
 */
package cn.uc.gamesdk.stub;

import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

public class AccountApis {
	/** One stand-in's account state. */
	static class State {
		final Map<String, String> smsCodes = new HashMap<String, String>();
		final Map<String, Integer> smsRequests = new HashMap<String, Integer>();
		final Map<String, String> captchas = new HashMap<String, String>();
		final Map<String, Integer> wrongPasswords = new HashMap<String, Integer>();
		final Map<String, String> tickets = new HashMap<String, String>();
		final Map<String, Integer> loginNames = new HashMap<String, Integer>();
		final Set<Integer> randomPasswords = new HashSet<Integer>();
		final Random random = new Random();
	}

	private static final Map<SdkServerStub, State> states = new HashMap<SdkServerStub, State>();

	private static synchronized State state(SdkServerStub server) {
		return states.get(server);
	}

	/** @return the SMS code last sent to the phone (what the player reads on the phone), or null */
	public static String getSmsCode(SdkServerStub server, String phone) {
		State state = state(server);
		synchronized (state) {
			return state.smsCodes.get(phone);
		}
	}

	/** @return the code shown on the captcha image last issued for the account, or null */
	public static String getCaptcha(SdkServerStub server, String account) {
		State state = state(server);
		synchronized (state) {
			return state.captchas.get(account);
		}
	}

	private static String digits(Random random, int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(random.nextInt(10));
		}
		return sb.toString();
	}

	private static JSONObject session(SdkServerStub server, State state, SdkServerStub.Account account)
			throws Exception {
		return ThirdPartyApis.session(server, account, account.name).put("isRandomPassword",
				state.randomPasswords.contains(account.ucid));
	}

	/** @return a random account name not yet taken */
	private static String freeName(SdkServerStub server, State state) {
		String name;
		do {
			name = "uc" + digits(state.random, 8);
		} while (server.getAccount(name) != null);
		return name;
	}

	/** @return null when the captcha is right, else the failure answer (13 missing, 12 wrong) */
	private static JSONObject checkCaptcha(State state, String key, String captcha) throws Exception {
		String expected = state.captchas.get(key);
		if (captcha.length() == 0) {
			return SdkServerStub.fail(13, "请输入图片验证码");
		}
		if (expected == null || !expected.equalsIgnoreCase(captcha)) {
			return SdkServerStub.fail(12, "验证码错误");
		}
		state.captchas.remove(key);
		return null;
	}

	private static JSONObject passwordLogin(SdkServerStub server, State state, JSONObject data) throws Exception {
		String name = data.optString("account");
		SdkServerStub.Account account = server.getAccount(name);
		if (account == null && state.loginNames.containsKey(name)) {
			account = server.getAccount(state.loginNames.get(name));
		}
		if (account == null && name.matches("[0-9]{1,9}")) {
			account = server.getAccount(Integer.parseInt(name));
		}
		if (account == null) {
			return SdkServerStub.fail(102, "账号不存在");
		}
		Integer wrong = state.wrongPasswords.get(name);
		if (wrong != null && wrong >= 3) {
			JSONObject failure = checkCaptcha(state, name, data.optString("captcha"));
			if (failure != null) {
				return failure;
			}
		}
		String password = SystemApis.decrypt(1, data.optString("password"));
		if (password == null || !password.equals(account.password)) {
			state.wrongPasswords.put(name, wrong == null ? 1 : wrong + 1);
			return SdkServerStub.fail(101, "密码错误");
		}
		state.wrongPasswords.remove(name);
		return SdkServerStub.ok(session(server, state, account));
	}

	/**
	 * An account made by a third-party login has no login name of its own until the complete-info
	 * popup sets one (ucid.account.initLoginNameAndPassword): until then its login answer asks for
	 * the popup, with the password's level (0 when none is set).
	 */
	private static JSONObject askForLoginName(SdkServerStub server, State state, JSONObject answer)
			throws Exception {
		JSONObject data = answer.optJSONObject("data");
		if (data != null && !state.loginNames.containsValue(data.getInt("ucid"))) {
			data.put("needPop", 1).put("loginName", "").put("passwordSecureLevel",
					server.getAccount(data.getInt("ucid")).password.length() == 0 ? 0 : 1);
		}
		return answer;
	}

	private static JSONObject phoneLogin(SdkServerStub server, State state, JSONObject data) throws Exception {
		String phone = data.optString("account");
		if (data.optString("ticket").length() > 0) {
			if (!data.optString("ticket").equals(state.tickets.get(phone))) {
				return SdkServerStub.fail(139, "登录信息已失效，请重新获取验证码");
			}
		} else {
			String code = state.smsCodes.get(phone);
			if (code == null || !code.equals(data.optString("smsCode"))) {
				return SdkServerStub.fail(137, "短信验证码错误");
			}
			state.smsCodes.remove(phone);
		}
		SdkServerStub.Account account = server.getAccount(phone);
		if (account == null) {
			account = server.addAccount(phone, "");
		}
		String ticket = UUID.randomUUID().toString();
		state.tickets.put(phone, ticket);
		return SdkServerStub.ok(session(server, state, account).put("ticket", ticket));
	}

	private static String captchaImage(String code) throws Exception {
		BufferedImage image = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 100, 40);
		try {
			g.setColor(Color.BLACK);
			g.drawString(code, 20, 26);
		} catch (Throwable e) {
			// no fonts on this machine: the image stays blank, the code is still checked
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return java.util.Base64.getEncoder().encodeToString(out.toByteArray());
	}

	static void register(SdkServerStub server) {
		final State state = new State();
		synchronized (AccountApis.class) {
			states.put(server, state);
		}
		server.register("ucid.user.login", new SdkServerStub.Api() {
			@Override
			public JSONObject handle(SdkServerStub server, JSONObject request) throws Exception {
				JSONObject data = request.getJSONObject("data");
				synchronized (state) {
					switch (data.optInt("accountType")) {
					case 0:
					case 1:
						return passwordLogin(server, state, data);
					case 3:
						return phoneLogin(server, state, data);
					case 301:
					case 302:
					case 303:
						return askForLoginName(server, state, ThirdPartyApis.oauthLogin(server, data));
					default:
						return SdkServerStub.fail(3, "不支持的账号类型");
					}
				}
			}
		});
		server.register("ucid.user.sendSmsCode", new SdkServerStub.Api() {
			@Override
			public JSONObject handle(SdkServerStub server, JSONObject request) throws Exception {
				JSONObject data = request.getJSONObject("data");
				String phone = data.optString("phone");
				synchronized (state) {
					if (!phone.matches("1[0-9]{10}")) {
						return SdkServerStub.fail(20, "手机号码格式错误");
					}
					Integer count = state.smsRequests.get(phone);
					count = count == null ? 1 : count + 1;
					state.smsRequests.put(phone, count);
					if (count > 3) {
						JSONObject failure = checkCaptcha(state, phone, data.optString("captcha"));
						if (failure != null) {
							return failure;
						}
					}
					state.smsCodes.put(phone, digits(state.random, 6));
					return SdkServerStub.ok(null);
				}
			}
		});
		server.register("ucid.user.captcha", new SdkServerStub.Api() {
			@Override
			public JSONObject handle(SdkServerStub server, JSONObject request) throws Exception {
				String code = digits(state.random, 4);
				synchronized (state) {
					state.captchas.put(request.getJSONObject("data").optString("account"), code);
				}
				return SdkServerStub.ok(new JSONObject().put("image", captchaImage(code)));
			}
		});
		server.register("ucid.user.register", new SdkServerStub.Api() {
			@Override
			public JSONObject handle(SdkServerStub server, JSONObject request) throws Exception {
				JSONObject data = request.getJSONObject("data");
				synchronized (state) {
					String name = data.optString("name");
					String password = SystemApis.decrypt(1, data.optString("password"));
					boolean random = data.optBoolean("randomPassword");
					if (random) {
						name = freeName(server, state);
						password = digits(state.random, 8);
					} else if (name.length() == 0 || password == null) {
						return SdkServerStub.fail(111, "请输入账号和密码");
					} else if (server.getAccount(name) != null || state.loginNames.containsKey(name)) {
						return SdkServerStub.fail(110, "账号已存在");
					}
					SdkServerStub.Account account = server.addAccount(name, password);
					JSONObject answer = session(server, state, account).put("name", name);
					if (random) {
						state.randomPasswords.add(account.ucid);
						answer.put("password", password);
					}
					return SdkServerStub.ok(answer);
				}
			}
		});
		server.register("ucid.user.recommendAccount", new SdkServerStub.Api() {
			@Override
			public JSONObject handle(SdkServerStub server, JSONObject request) throws Exception {
				synchronized (state) {
					return SdkServerStub.ok(new JSONObject().put("name", freeName(server, state)).put("password",
							digits(state.random, 8)));
				}
			}
		});
		server.register("ucid.user.updatePassword", new SdkServerStub.Api() {
			@Override
			public JSONObject handle(SdkServerStub server, JSONObject request) throws Exception {
				SdkServerStub.Account account = server.sessionAccount(request);
				if (account == null) {
					return SdkServerStub.fail(11, "会话已失效");
				}
				String password = SystemApis.decrypt(1, request.getJSONObject("data").optString("password"));
				if (password == null || password.length() < 6) {
					return SdkServerStub.fail(112, "密码格式错误");
				}
				synchronized (state) {
					account.password = password;
					state.randomPasswords.remove(account.ucid);
				}
				return SdkServerStub.ok(null);
			}
		});
		server.register("ucid.account.initLoginNameAndPassword", new SdkServerStub.Api() {
			@Override
			public JSONObject handle(SdkServerStub server, JSONObject request) throws Exception {
				SdkServerStub.Account account = server.sessionAccount(request);
				if (account == null) {
					return SdkServerStub.fail(11, "会话已失效");
				}
				JSONObject data = request.getJSONObject("data");
				synchronized (state) {
					String loginName = data.optString("loginName");
					if (loginName.length() > 0) {
						if (server.getAccount(loginName) != null || state.loginNames.containsKey(loginName)) {
							return SdkServerStub.fail(110, "用户名已经被使用，请重新输入");
						}
						state.loginNames.put(loginName, account.ucid);
					}
					if (data.optString("password").length() > 0) {
						String password = SystemApis.decrypt(1, data.optString("password"));
						if (password == null) {
							return SdkServerStub.fail(112, "密码格式错误");
						}
						account.password = password;
					}
					return SdkServerStub.ok(null);
				}
			}
		});
	}
}
