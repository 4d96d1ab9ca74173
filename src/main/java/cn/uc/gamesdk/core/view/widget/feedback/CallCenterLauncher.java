/*
 * Opens the customer-service page by routing to the feedback business with three empty arguments.
 */
package cn.uc.gamesdk.core.view.widget.feedback;

import cn.uc.gamesdk.core.ctrl.PageRouter;

/**
 * 打开客服中心页面。
 */
public class CallCenterLauncher {
	/** 客服中心的H5入口：反馈页 */
	private static final String CALLCENTER_ENTRY = "feedback";

	public static void launch() {
		PageRouter.openBusiness(CALLCENTER_ENTRY, "", "", "");
	}
}
