/*
 * Sends SDK service calls as JSON POSTs and turns every outcome, including network failures and
 * JSON errors, into a non-null HttpResponse instead of an exception. request builds the envelope
 * from the service name, the version, the game fields in GlobalVars and the parameters. post then
 * does the HTTP exchange, and the global ResponseHandler held by HttpResponse sees each response
 * before it is returned. The asynchronous overload runs that same path on a new thread.
 */
package cn.uc.gamesdk.lib.net;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.util.StreamUtils;
import cn.uc.gamesdk.lib.util.StringUtils;

/**
 * SDK服务器接口的客户端。每个请求以POST发往服务地址（HostConfigs），请求体为JSON：
 * {"id":毫秒时间,"service":接口名,"ver":版本,"game":{"cpId","gameId","serverId","channelId"},"data":{参数}}，
 * 响应见HttpResponse。
 */
public class ApiClient {
	private static final String TAG = "ApiClient";
	/**
	 * Timeouts are in milliseconds: 10 s to connect and 15 s to read the reply. Hitting either
	 * becomes CODE_TIMEOUT.
	 */
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 15000;

	/**
	 * 同步请求，服务地址由接口名的类别决定
	 * 
	 * @param params 参数：JSONObject、JSON文本或参数对象（取其字段）
	 */
	public static HttpResponse request(String service, Object params, String ver) {
		return request(null, service, params, ver);
	}

	/**
	 * 异步请求，结果在后台线程回调
	 */
	public static void request(final String service, final Object params, final ApiCallback callback,
			final String ver) {
		// Each call starts its own thread, and the callback, if given, runs on that thread. Any UI
		// work inside the callback must therefore be posted to the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpResponse response = request(null, service, params, ver);
				if (callback != null) {
					callback.onResponse(response);
				}
			}
		}).start();
	}

	/**
	 * 同步请求
	 * 
	 * @param url 服务地址，为空时由接口名的类别决定
	 */
	public static HttpResponse request(String url, String service, Object params, String ver) {
		if (StringUtils.isEmpty(url)) {
			url = HostConfigs.getUrl(service);
		}
		HttpResponse response;
		try {
			JSONObject body = new JSONObject();
			// The request id is the send time in milliseconds.
			body.put("id", System.currentTimeMillis());
			body.put("service", service);
			body.put("ver", ver);
			body.put("game", gameJson());
			body.put("data", toJson(params));
			response = post(url, body.toString());
		} catch (JSONException e) {
			// The JSONException comes from gameJson or toJson, for example a String params that is
			// not valid JSON or a field that cannot be read. It is reported and becomes a
			// CODE_BAD_RESPONSE response rather than being thrown.
			Logger.report(TAG, "request", "json", service, e, 2, ver);
			response = HttpResponse.create(HttpResponse.CODE_BAD_RESPONSE, e.getMessage());
		}
		Logger.debug(TAG, "request", service + " code=" + response.getCode());
		// The handler runs for every result, including client-made codes such as -3 and -5, and it
		// runs on the thread that made the request.
		ResponseHandler handler = HttpResponse.getResponseHandler();
		if (handler != null) {
			handler.handle(service, response);
		}
		return response;
	}

	private static HttpResponse post(String url, String body) {
		if (StringUtils.isEmpty(url)) {
			return HttpResponse.create(HttpResponse.CODE_NETWORK_ERROR, "服务地址为空");
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			// Any status other than 200, such as 500, becomes CODE_NETWORK_ERROR with the message
			// "HTTP 500", and the body is not read.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return HttpResponse.create(HttpResponse.CODE_NETWORK_ERROR, "HTTP " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			try {
				return HttpResponse.parse(StreamUtils.readAll(in));
			} finally {
				StreamUtils.closeQuietly(in);
			}
		} catch (SocketTimeoutException e) {
			// SocketTimeoutException is a subclass of IOException, so it has to be caught first to
			// yield CODE_TIMEOUT instead of the general network error.
			return HttpResponse.create(HttpResponse.CODE_TIMEOUT, "网络没有响应，请稍后再试");
		} catch (IOException e) {
			return HttpResponse.create(HttpResponse.CODE_NETWORK_ERROR, "当前网络不稳定，请稍后再试");
		} finally {
			// Runs on every path, including the early returns, so the connection is released each
			// time.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static JSONObject gameJson() throws JSONException {
		JSONObject game = new JSONObject();
		if (GlobalVars.gameParam != null) {
			game.put("cpId", GlobalVars.gameParam.getCpId());
			game.put("gameId", GlobalVars.gameParam.getGameId());
			game.put("serverId", GlobalVars.gameParam.getServerId());
		}
		game.put("channelId", GlobalVars.packChannelId);
		return game;
	}

	/**
	 * 参数转成JSON：JSONObject原样，文本按JSON解析，其余对象取其非静态字段
	 */
	static JSONObject toJson(Object params) throws JSONException {
		if (params == null) {
			return new JSONObject();
		}
		if (params instanceof JSONObject) {
			return (JSONObject) params;
		}
		if (params instanceof String) {
			// A blank string gives empty data; any other text must parse as a JSON object or the
			// request ends as CODE_BAD_RESPONSE.
			return StringUtils.isBlank((String) params) ? new JSONObject() : new JSONObject((String) params);
		}
		JSONObject json = new JSONObject();
		for (Field field : params.getClass().getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
				continue;
			}
			field.setAccessible(true);
			try {
				Object value = field.get(params);
				// A Float goes through its decimal text so the JSON keeps the written value: 6.6f
				// becomes 6.6 rather than 6.599999904632568.
				if (value instanceof Float) {
					value = Double.valueOf(value.toString());
				}
				// putOpt skips null values, so unset object fields are left out of the data.
				// Primitive fields always appear; for example, an unset int is sent as 0.
				json.putOpt(field.getName(), value);
			} catch (IllegalAccessException e) {
				throw new JSONException(e.getMessage());
			}
		}
		return json;
	}
}
