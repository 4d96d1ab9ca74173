/*
 * Single hook that ApiClient calls with the service name and the response after every request,
 * whether it succeeded or failed.
 */
package cn.uc.gamesdk.lib.net;

/**
 * 所有接口响应的公共处理（如会话失效），由HttpResponse.setResponseHandler设置。
 */
public interface ResponseHandler {
	void handle(String service, HttpResponse response);
}
