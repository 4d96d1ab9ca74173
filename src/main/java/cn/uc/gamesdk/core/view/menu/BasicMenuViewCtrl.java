/*
 * Owns a MenuView built from the config a subclass supplies and keeps its notification bubbles up
 * to date. The constructor builds the view and registers a receiver for the bubble update
 * broadcast, which refreshes every bubble; unregisterBubbleReceiver undoes that registration. The
 * MenuHandler returned by getHandler takes item clicks and single or full bubble updates posted to
 * it.
 */
package cn.uc.gamesdk.core.view.menu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import cn.uc.gamesdk.core.ctrl.BubbleCounter;
import cn.uc.gamesdk.core.view.floater.BubbleView;
import cn.uc.gamesdk.lib.config.menu.model.MenuConfig;
import cn.uc.gamesdk.lib.config.menu.model.MenuEvent;
import cn.uc.gamesdk.lib.config.menu.model.MenuItemConfig;
import cn.uc.gamesdk.lib.log.Logger;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 浮点菜单的控制器, 管理基本的浮点菜单项, 消息处理等 若要为子视图添加更多的逻辑内容, 可继承此类
 *
 */
public abstract class BasicMenuViewCtrl {
    public static final int MSG_RESERVED_A = 3277968;
    public static final int MSG_RESERVED_B = 3277970;
    public static final int MSG_RESERVED_C = 3277974;
    public static final int MSG_UPDATE_BUBBLES = 2310708;
    public static final int MSG_ITEM_CLICK = 2310691;

    public static final String HIDDEN_ACTION = "hidden";
    private static final String LOG_TAG = "BasicMenuViewCtrl";
    protected Context context;
    private View.OnClickListener clickListener;
    protected MenuConfig menuConfig;
    protected MenuView menuView;
    //气泡控制
    private Handler handler = new MenuHandler(this);

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshAllBubbles();
        }
    };

    /**
     * createMenuConfig runs inside this constructor, before a subclass's own field initialisers,
     * so it must not rely on them.
     */
    public BasicMenuViewCtrl(Context context, View.OnClickListener clickListener) {
        this.context = context;
        this.clickListener = clickListener;
        initMenuView();
        registerBubbleReceiver();
    }

    private void initMenuView() {
        menuConfig = createMenuConfig();
        menuView = new MenuView(context, menuConfig, clickListener);
    }

    private void registerBubbleReceiver() {
        IntentFilter intent = new IntentFilter();
        intent.addAction("uc.bubble.update.action");
        context.registerReceiver(updateReceiver, intent);
    }

    /**
     * 创建菜单配置对象
     *
     */
    protected abstract MenuConfig createMenuConfig();

    /**
     * Holds the controller weakly so queued messages do not keep it alive; once it is collected,
     * messages are dropped.
     */
    static class MenuHandler extends Handler {
        private final WeakReference<BasicMenuViewCtrl> viewRef;

        MenuHandler(BasicMenuViewCtrl ctrl) {
            viewRef = new WeakReference<BasicMenuViewCtrl>(ctrl);
        }

        @Override
        public void handleMessage(Message msg) {
            BasicMenuViewCtrl ctrl = viewRef.get();
            if (ctrl == null) {
                return;
            }
            switch (msg.what) {
                // Requires obj to be a MenuEvent and the constructor's click listener to be a
                // DialogClickListener, or the casts throw; a null obj is ignored.
                case MSG_ITEM_CLICK:
                    Object tmp = msg.obj;
                    if (tmp != null) {
                    	MenuEvent event = (MenuEvent) tmp;
                    	 DialogClickListener dialogClickListener = (DialogClickListener) ctrl.clickListener;
                    	 dialogClickListener.onItemClick(event.getData(), ctrl.menuView);
                    }
                    break;
                // A String obj names one business to update; a null obj refreshes every configured
                // item.
                case MSG_UPDATE_BUBBLES:
                    tmp = msg.obj;
                    if (tmp != null) {
                        //更新单个
                        ctrl.updateBubble((String) tmp);
                    } else {
                        //更新所有
                        ctrl.refreshAllBubbles();
                    }
                    break;
            }
        }
    }

    public void updateBubble(String business) {
        // MenuView tags each bubble with its business string, while item views carry their
        // MenuItemConfig, so this tag lookup finds the bubble; a business with no bubble under the
        // view is skipped.
        BubbleView bubbleView = (BubbleView) menuView.findViewWithTag(business);
        if (bubbleView != null) {
            int count = BubbleCounter.getNotificationNumber(business);
            Logger.debug(LOG_TAG, "updateBubbleStatus", "menutype:menu,business:" + business + ",count:" + count);
            bubbleView.setCount(count);
            // A count of zero or below hides the bubble, though the count is still stored.
            if (count > 0) {
                bubbleView.show();
            } else {
                bubbleView.hide();
            }
        }
    }

    public MenuView getMenuView() {
        return menuView;
    }

    public MenuConfig getMenuConfig() {
        return menuConfig;
    }

    public Handler getHandler() {
        return handler;
    }

    public void refreshAllBubbles() {
        List<MenuItemConfig> items = menuConfig.getItems();
        // Goes through every configured item in order; updateBubble skips any item whose bubble is
        // not attached under the menu view.
        for (MenuItemConfig item : items) {
            String business = item.getAction().getBusiness();
            updateBubble(business);
        }
    }

    public void unregisterBubbleReceiver() {
        // Pairs with the registration in the constructor; calling it twice makes
        // Context.unregisterReceiver throw IllegalArgumentException.
        context.unregisterReceiver(updateReceiver);
    }

}
