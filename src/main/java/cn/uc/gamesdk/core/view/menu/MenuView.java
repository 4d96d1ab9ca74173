/*
 * Lays out menu items in a horizontal row from a MenuConfig. Each item is wrapped in a
 * MenuItemView tagged with its config, with a BubbleView tagged with its business key. itemViews
 * maps business keys to item views, and businessKeys keeps the configured order. With a fixed
 * width, items are added as children at build time; with WRAP_CONTENT, the row is sized per item
 * and an item becomes a child only when updateItems names it. updateItems also prunes the map,
 * which updateItemSizes and collapseItems then work from.
 */
package cn.uc.gamesdk.core.view.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import cn.uc.gamesdk.core.config.UiRexConfig;
import cn.uc.gamesdk.core.ctrl.BubbleCounter;
import cn.uc.gamesdk.core.view.floater.BubbleView;
import cn.uc.gamesdk.lib.config.menu.model.MenuConfig;
import cn.uc.gamesdk.lib.config.menu.model.MenuItemConfig;
import cn.uc.gamesdk.lib.util.DisplayUtil;
import cn.uc.gamesdk.lib.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 菜单视图容器类, draw某具体的菜单类 添加的每个子视图被封装为MenuItemView
 *
 */
@SuppressLint("ViewConstructor")
public class MenuView extends LinearLayout {

    private static String TAG = "MenuView";
    private static final String MENU_TYPE = "menu";
    /**
     * Every bubble gets the same id, so bubbles are told apart by their business tag, not by id.
     */
    private static final int BUBBLE_VIEW_ID = 3293988;
    private HashMap<String, MenuItemView> itemViews = new HashMap<String, MenuItemView>();
    private String selectedKey = null;
    private List<String> businessKeys = new ArrayList<String>();
    private View.OnClickListener clickListener = null;

    public MenuView(Context context, MenuConfig config, View.OnClickListener clickListener) {
        super(context);
        this.clickListener = clickListener;
        setupFromConfig(config);
    }

    /**
     * 根据菜单项数量设置菜单宽度
     *
     */
    private void setItemWidth(int count) {
    	// Wrap-content menus get 30 units per item, converted by DisplayUtil.dipToPx. For
    	// example, 4 items give 120 before conversion.
    	int w = 30*count;
        // getLayoutParams() is non-null here only because setupFromConfig sets the params before
        // buildItems runs.
        getLayoutParams().width = DisplayUtil.dipToPx(w);

    }

    //根据配置初始化菜单
    private void setupFromConfig(MenuConfig menuConfig) {
        setOrientation(HORIZONTAL);
        //宽度设置
        LayoutParams params = new LayoutParams(menuConfig.getWidth(), LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);
        buildItems(menuConfig);
    }

    private void buildItems(MenuConfig config) {
        List<MenuItemConfig> itemConfigs = config.getItems();
        // A configured width of WRAP_CONTENT switches every item to wrap width and defers adding
        // children to updateItems.
        boolean wrapContent = (config.getWidth() == LayoutParams.WRAP_CONTENT);
        if (wrapContent) {
            setItemWidth(itemConfigs.size());
        }
        for (int i = 0; i < itemConfigs.size(); i++) {
            MenuItemConfig itemConfig = itemConfigs.get(i);
            MenuItemView itemView = null;
            if (wrapContent) {
                //一个元素设置多个width
                itemView = new MenuItemView(getContext(), itemConfig);
                itemView.useWrapWidth();
            } else {
                itemView = new MenuItemView(getContext(), itemConfig, itemConfigs.size());
            }
            itemView.setOrientation(VERTICAL);
            //设置TAG
            itemView.setTag(itemConfig);
            itemView.setOnClickListener(clickListener);
            itemConfig.getBubbleStyle();
            //bubble实现
            BubbleView bubbleView = new BubbleView(getContext(), itemView.getChildAt(0), itemConfig.getBubbleStyle());
            bubbleView.setId(BUBBLE_VIEW_ID);
            String business = itemConfig.getAction().getBusiness();
            bubbleView.setTag(business);
            // The starting count is read once here; later changes arrive through
            // BasicMenuViewCtrl.updateBubble.
            int count = BubbleCounter.getNotificationNumber(business);
            bubbleView.setCount(count);
            if (count > 0) {
                bubbleView.show();
            } else {
                bubbleView.hide();
            }
            if (!wrapContent) {
                LayoutParams itemParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                addView(itemView, itemParams);
            }
            // A business key used twice keeps only the later view in the map but appears twice in
            // businessKeys.
            itemViews.put(business, itemView);
            businessKeys.add(business);
        }
    }

    public String getSelectedKey() {
        return selectedKey;
    }

    public void setMenuBackground(Drawable drawable) {
        setBackgroundDrawable(drawable);
    }

    public void setSelectedKey(String selectedKey) {
        this.selectedKey = selectedKey;
    }

    /**
     * 按JSON配置更新并添加菜单项, 未出现在配置中的项被移除
     *
     * @param items 菜单项配置数组
     */
    public void updateItems(JSONArray items) {
        // Items are attached in the JSON array's order; only keys the map already holds count, and
        // unknown keys are ignored.
        List<String> selectedItemKeys = new ArrayList<String>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject itemConfig = items.optJSONObject(i);
            // Elements that are not JSON objects name no item and are skipped.
            if (itemConfig == null) {
                continue;
            }
            String business = itemConfig.optString("business");
            // Example: with keys a, b and c and a JSON list of c then a, c and a are attached in
            // that order, their non-empty title, menuStat and url override the config, and b is
            // dropped from the map.
            if (itemViews.containsKey(business)) {
                selectedItemKeys.add(business);
                MenuItemView itemView = itemViews.get(business);
                if (itemConfig != null) {
                    //1 title
                    String title = itemConfig.optString("title", "");
                    if (StringUtils.isNotEmpty(title)) {
                    	itemView.getTitleView().setText(title);
                    }
                    //2 统计字段
                    String menuStat = itemConfig.optString("menuStat", "");
                    if (StringUtils.isNotEmpty(menuStat)) {
                    	itemView.getItemConfig().getAction().setMenuStat(menuStat);
                    }
                    //3 url
                    String url = itemConfig.optString("url", "");
                    if (StringUtils.isNotEmpty(url)) {
                        // A non-empty url is stored in UiRexConfig under the business key, not on
                        // the item.
                        UiRexConfig.putCustomEntryUrl(business, url);
                    }
                }
                LayoutParams itemParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                addView(itemView, itemParams);
            }
        }
        //删除无效项
        for (String key : businessKeys) {
            if (!selectedItemKeys.contains(key)) {
                itemViews.remove(key);
            }
        }
    }

    public HashMap<String, MenuItemView> getItemViews() {
        return itemViews;
    }
    
    /**
     * 按菜单项数量更新各项尺寸
     */
    public void updateItemSizes() {
        // count is the map size after any pruning by updateItems, so each item is sized for the
        // items that remain.
        int count = itemViews.size();
        for (MenuItemView itemView : itemViews.values()) {
            itemView.updateWidth(count);
        }
    }

    /**
     * 收拢菜单内容
     */
    public void collapseItems() {
        Iterator<Map.Entry<String, MenuItemView>> iterator = itemViews.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, MenuItemView> next = iterator.next();
            MenuItemView itemView = next.getValue();
            // Each item is collapsed and given fresh wrap-content layout params, which replace any
            // it had before.
            itemView.setExpanded(false);
            updateViewLayout(itemView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }
}
