/*
 * Contract for a partner login widget to act on the server's login response.
 */
package cn.uc.gamesdk.core.view.widget.loginctrl;

import cn.uc.gamesdk.lib.net.HttpResponse;

/**
 * 合作方登录控件实现此接口，处理合作方账号登录的服务器响应（如保存token）。
 */
public interface WidgetFactory {
	void handleLoginResponse(HttpResponse response);
}
