package cn.uc.gamesdk.core.view.widget.loginwidget.phone;

import cn.uc.gamesdk.lib.global.LoginVo;
import cn.uc.gamesdk.lib.net.HttpResponse;

/**
 * 登录请求（或登录后的补充操作）的结果回调
 */
public interface LoginCallback {
	/**
	 * 成功（code为1）
	 */
	void onSuccess(HttpResponse response, LoginVo loginVo);

	/**
	 * 失败；没有收到服务器响应时response为null
	 */
	void onFailure(HttpResponse response, LoginVo loginVo);
}
