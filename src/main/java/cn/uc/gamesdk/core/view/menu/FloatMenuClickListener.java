/*
 * Handles clicks on float menu items by reading the MenuItemConfig from the clicked view's tag and
 * choosing an action by its business key. The key "hidden" asks for confirmation and then closes
 * every registered float menu, "screenshot" and "callcenter" call their helpers, and any other key
 * opens that business page through PageRouter. Every click is then counted under the item's
 * menuStat and reported to the close callback, if one was given.
 */
package cn.uc.gamesdk.core.view.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.core.ctrl.PageRouter;
import cn.uc.gamesdk.core.ctrl.WindowUtil;
import cn.uc.gamesdk.core.base.FloatMenuRegistry;
import cn.uc.gamesdk.core.callback.CpCallbackNotifier;
import cn.uc.gamesdk.core.view.floater.FloatMenu;
import cn.uc.gamesdk.core.view.widget.feedback.CallCenterLauncher;
import cn.uc.gamesdk.lib.config.menu.model.MenuItemConfig;
import cn.uc.gamesdk.lib.log.Logger;

import java.util.Iterator;
import java.util.Map;

/**
 * 浮点菜单项的默认点击事件监听器, 主要用于跳转URL或触发其它操作
 */
public class FloatMenuClickListener implements View.OnClickListener {
    private static final String LOG_TAG = "FloatMenuClickListener";
    private MenuCallback closeCallback;
    private Activity activity;
    public static final String CALLCENTER_ACTION = "callcenter";
    public static final String HIDDEN_ACTION = "hidden";
    public static final String SCREENSHOT_ACTION = "screenshot";
    public FloatMenuClickListener(Activity activity,
                                  MenuCallback closeCallback) {
        this.closeCallback = closeCallback;
        this.activity = activity;
    }
    /**
     * 关闭所有活动的浮点菜单窗口
     */
	private synchronized void closeAllFloatMenus() {
        // Sets the global disabled flag before any menu is destroyed.
        FloatMenuRegistry.floaterDisabled = true;
        Map<Activity, FloatMenu> floatapps = FloatMenuRegistry.floatMenus;
        // Closing happens before clear(), so destroy() must not modify the registry map during the
        // iteration.
        for (Iterator<Activity> itr = floatapps.keySet().iterator(); itr
                .hasNext();) {
            Activity key = itr.next();
            FloatMenu floatMenu = floatapps.get(key);
            floatMenu.destroy();
        }
        floatapps.clear();
    }
    /**
     * 显示隐藏菜单的确认框
     *
     * @param context 对话框所用的context
     */
    private void showHideConfirmDialog(Context context) {
        final AlertDialog.Builder build = new AlertDialog.Builder(context);
        build.setMessage("菜单在下次启动游戏前不再显示\n");
        build.setTitle("提示");
        build.setPositiveButton("确认",
                new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Menus close only on confirm; the cancel button just dismisses the
                        // dialog.
                        closeAllFloatMenus();
                        //打点
                        Logger.stat("hidden_dialog_sucess", "" , "");
                    }
                });
        build.setNegativeButton("取消",
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        build.create().show();
    }
    /**
     * 处理自定义点击动作
     *
     */
    private void handleCustomAction(MenuItemConfig item) {
    	//打开指定url
		CpCallbackNotifier.sendEvent(-700, "SdkOpen");
    	// SdkOpen (-700) is sent before routing, SdkClose (-701) comes from the close listener,
    	// and openBusiness runs only when attachCloseListener returns true.
    	if(PageRouter.attachCloseListener(item.getAction().getBusiness(), new UCCallbackListener<String>() {
			
			@Override
			public void callback(int code, String msg) {
				CpCallbackNotifier.sendEvent(-701, "SdkClose");
			}
		}))
    	{
        PageRouter.openBusiness(item.getAction().getBusiness(), item.getAction().getHash(),
                    item.getAction().getParams(), "");
    	}
    }

    private void captureScreenshot() {
        WindowUtil.takeScreenshot(activity);
    }
    private void openCallCenter() {
        CallCenterLauncher.launch();
    }


    @Override
    public void onClick(View v) {
    	// Requires the tag MenuView sets, a MenuItemConfig; any other tag fails the cast.
    	MenuItemConfig clicked = (MenuItemConfig) v.getTag();
        String menuStat = clicked.getAction().getMenuStat();
        String business = clicked.getAction().getBusiness();
        if (HIDDEN_ACTION.equals(business)) {
            Context context = v.getContext();
            // 展示确认框
            showHideConfirmDialog(context);
        } else if (SCREENSHOT_ACTION.equals(business)) {
            captureScreenshot();
        } else if (CALLCENTER_ACTION.equals(business)) {
            openCallCenter();
        } else {
            handleCustomAction(clicked);
        }
        //打点
        Logger.stat(menuStat, "", "");
        // Runs after every branch, including "hidden", where the confirmation dialog is still open
        // when the callback fires.
        if (closeCallback != null) {
            closeCallback.onClose();
        }
    }
}
