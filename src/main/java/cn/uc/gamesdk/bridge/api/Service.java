/*
 * Base type for native actions reachable from page scripts. WebBridge creates a subclass per
 * service name by reflection, sets ctx, asks isSynch to pick the thread, then calls execute and
 * maps a null result to INVALID_ACTION.
 */
package cn.uc.gamesdk.bridge.api;

import cn.uc.gamesdk.bridge.WebBridge;

import org.json.JSONObject;

/**
 * 页面可调用的桥接服务。WebBridge按服务名创建服务、设置ctx，再以动作名、参数和回调id调用execute。
 */
public abstract class Service {
	/** 调用本服务的桥，本地代码直接调用时为null */
	protected WebBridge ctx;

	public void setContext(WebBridge ctx) {
		this.ctx = ctx;
	}

	/**
	 * @return 动作的结果，动作不存在时为null
	 */
	public abstract ServiceResult execute(String action, JSONObject paramObj, String callbackId);

	/**
	 * @return true时动作在页面的调用线程上执行，结果直接返回页面；false时在后台线程执行，结果以回调送回
	 */
	public abstract boolean isSynch(String action);
}
