/*
 * Stand-in for the SDK server's pay APIs (see SdkServerStub): wap orders (pay.page.wap.create),
 * the China Mobile phone-bill pay (KUL query, authorisation, billing login, order submit) and the
 * carrier's game billing (pay.cmcc.game.pay), over one order store.
 *
 * Orders are kept by the game's order reference (the customInfo of the game's payment info, or the
 * page's tradeId) and stay unpaid unless a test's own call pay(ref) pays them. An order API answers
 * success (code 1, data {orderId, amount}) only for a paid order; an unpaid one answers code 2.
 * A missing or non-positive amount is refused with code 3. Session rules as UcidApis (-4, 11).
 */
package cn.uc.gamesdk.stub;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class PayApis {
	/** An order of the store. */
	public static class Order {
		public final String orderId;
		public final String ref;
		public final double amount;
		public boolean paid = false;

		Order(String orderId, String ref, double amount) {
			this.orderId = orderId;
			this.ref = ref;
			this.amount = amount;
		}
	}

	/** A phone-bill user's authorisation (KUL). */
	static class Kul {
		final String userId;
		final String authKey;
		boolean authorized = false;

		Kul(String userId, String authKey) {
			this.userId = userId;
			this.authKey = authKey;
		}
	}

	private static final Map<String, Order> orders = new HashMap<String, Order>();
	private static final Map<String, Boolean> paidRefs = new HashMap<String, Boolean>();
	private static final Map<String, Kul> kuls = new HashMap<String, Kul>();
	private static int nextOrder = 1;

	/** Test's own call: pays the order with this reference (now or when it is created). */
	public static synchronized void pay(String ref) {
		paidRefs.put(ref, true);
		if (orders.containsKey(ref)) {
			orders.get(ref).paid = true;
		}
	}

	/** @return the order with this reference, or null */
	public static synchronized Order getOrder(String ref) {
		return orders.get(ref);
	}

	private static synchronized JSONObject order(String ref, double amount) throws Exception {
		if (amount <= 0) {
			return SdkServerStub.fail(3, "充值金额错误");
		}
		Order order = orders.get(ref);
		if (order == null) {
			order = new Order("ord" + (nextOrder++), ref, amount);
			order.paid = paidRefs.containsKey(ref);
			orders.put(ref, order);
		}
		if (!order.paid) {
			return SdkServerStub.fail(2, "订单未支付");
		}
		return SdkServerStub.ok(new JSONObject().put("orderId", order.orderId).put("amount", order.amount));
	}

	private static synchronized Kul kul(int ucid) {
		String userId = "kul" + ucid;
		Kul kul = kuls.get(userId);
		if (kul == null) {
			kul = new Kul(userId, "key" + ucid + "-" + System.nanoTime());
			kuls.put(userId, kul);
		}
		return kul;
	}

	static void register(SdkServerStub server) {
		synchronized (PayApis.class) {
			orders.clear();
			paidRefs.clear();
			kuls.clear();
		}
		SdkServerStub.Api order = new SdkServerStub.Api() {
			@Override
			public JSONObject handle(SdkServerStub server, JSONObject request) throws Exception {
				JSONObject failure = UcidApis.checkSession(server, request);
				if (failure != null) {
					return failure;
				}
				JSONObject data = request.getJSONObject("data");
				return order(data.optString("customInfo"), data.optDouble("amount", 0));
			}
		};
		server.register("pay.page.wap.create", order);
		server.register("pay.cmcc.order.submit", order);
		server.register("pay.cmcc.kul.query", new SdkServerStub.Api() {
			@Override
			public JSONObject handle(SdkServerStub server, JSONObject request) throws Exception {
				JSONObject failure = UcidApis.checkSession(server, request);
				if (failure != null) {
					return failure;
				}
				Kul kul = kul(server.sessionAccount(request).ucid);
				return SdkServerStub.ok(new JSONObject().put("userId", kul.userId).put("authKey", kul.authKey)
						.put("authUrl", server.getHost()).put("waitSeconds", 0).put("authorized", kul.authorized));
			}
		});
		// at the KUL's authUrl: the carrier's authorisation
		server.register("pay.cmcc.auth", new SdkServerStub.Api() {
			@Override
			public JSONObject handle(SdkServerStub server, JSONObject request) throws Exception {
				JSONObject data = request.getJSONObject("data");
				synchronized (PayApis.class) {
					Kul kul = kuls.get(data.optString("userId"));
					if (kul == null || !kul.authKey.equals(data.optString("authKey"))) {
						return SdkServerStub.fail(2, "鉴权失败");
					}
					kul.authorized = true;
					return SdkServerStub.ok(new JSONObject().put("authKey", kul.authKey).put("waitSeconds", 0));
				}
			}
		});
		server.register("pay.cmcc.login", new SdkServerStub.Api() {
			@Override
			public JSONObject handle(SdkServerStub server, JSONObject request) throws Exception {
				JSONObject failure = UcidApis.checkSession(server, request);
				if (failure != null) {
					return failure;
				}
				JSONObject data = request.getJSONObject("data");
				Kul kul = kul(server.sessionAccount(request).ucid);
				if (!kul.authorized || !kul.userId.equals(data.optString("userId"))
						|| !kul.authKey.equals(data.optString("authKey"))) {
					return SdkServerStub.fail(2, "计费登录失败");
				}
				return SdkServerStub.ok(null);
			}
		});
		// at the page's payUrl: the carrier's game billing
		server.register("pay.cmcc.game.pay", new SdkServerStub.Api() {
			@Override
			public JSONObject handle(SdkServerStub server, JSONObject request) throws Exception {
				JSONObject data = request.getJSONObject("data");
				JSONObject answer = order(data.optString("tradeId"), data.optDouble("orderAmount", 0));
				if (answer.has("data")) {
					answer.getJSONObject("data").put("payKey", "pk-" + data.optString("tradeId"));
				}
				return answer;
			}
		});
	}
}
