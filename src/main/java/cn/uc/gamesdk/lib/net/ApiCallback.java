/*
 * Callback for the asynchronous ApiClient.request; it runs on that call's worker thread, not on
 * the caller's thread.
 */
package cn.uc.gamesdk.lib.net;

/**
 * 异步请求的结果回调。
 */
public interface ApiCallback {
	void onResponse(HttpResponse response);
}
