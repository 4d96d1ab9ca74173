/*
 * Builds a MenuConfig from a JSON menu document for subclasses that supply the file path, the
 * asset path and the handling of top-level fields. getMenu loads lazily: loadMenu opens the stream
 * and parses the whole text as one object. It then creates menu, hands the object to applyJson,
 * and lets parseMenuItems turn the menuItems array into item configs, each with an event from
 * parseAction and a bubble from parseBubble. The cached menu is returned by every later getMenu
 * call.
 */
package cn.uc.gamesdk.core.config;

import android.content.Context;
import android.graphics.Color;

import cn.uc.gamesdk.lib.config.menu.model.BubbleConfig;
import cn.uc.gamesdk.lib.config.menu.model.MenuConfig;
import cn.uc.gamesdk.lib.config.menu.model.MenuEvent;
import cn.uc.gamesdk.lib.config.menu.model.MenuItemConfig;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.app.SwitchStore;
import cn.uc.gamesdk.lib.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BasicMenuParser extends ConfigParser {
    private static final String TAG = "BasicMenuParser";
    /**
     * Cached result; stays null until a load gets past parsing the top-level object, so getMenu
     * keeps retrying until then.
     */
    protected MenuConfig        menu = null;

    /**
     * Missing action keys become empty strings, so an item gets an event even when its action
     * object is empty.
     */
    private void parseAction(MenuItemConfig item, JSONObject actJson) throws JSONException {
        String business = actJson.optString("business", "");
        String hash = actJson.optString("hash", "");
        String params = actJson.optString("params", "");
        String menuStat = actJson.optString("menuStat", "");
        item.setEvent(new MenuEvent(business, hash, params, menuStat));
    }

    /*
     * 读取 menu json 文件，
     */
    private void loadMenu(Context context) {
        InputStream fin = null;
        try {
            fin = openStream();
            String jsonStr = "";
            // With no stream the text stays empty, which fails to parse as an object below, so
            // menu remains null and the failure is logged as a JSON error.
            if (fin != null)
                jsonStr = StreamUtils.readAll(fin);

            JSONObject bizConfJson = new JSONObject(jsonStr);
            // menu is created before applyJson so the subclass can write top-level settings into
            // it; a read failure throws before this point and leaves menu null.
            menu = new MenuConfig();
            applyJson(bizConfJson);

            // parseMenuItems handles its own JSON errors, so a bad item list still leaves menu
            // non-null but without items, and getMenu will not reload it.
            parseMenuItems(bizConfJson);
        } catch (IOException e) {
            Logger.report(TAG, "parseMenuParamsJson", "io", "menu config file not found!", e, 3, "core_3.4.17");
        } catch (JSONException e) {
            Logger.report(TAG, "parseMenuParamsJson", "json", "menu config file JSON parse error!", e, 3, "core_3.4.17");
        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException e) {
                    Logger.report(TAG, "parseMenuParamsJson", "io", "close stream error!", e, 3, "core_3.4.17");
                }
            }
        }
    }

    /**
     * 解析出菜单项的气泡配置
     */
    private void parseBubble(MenuItemConfig item, JSONObject bubbleconfigJson) throws JSONException {
        BubbleConfig bubble = new BubbleConfig();
        bubble.setBackgroundColor(bubbleconfigJson.optInt("backgroundColor", Color.RED));
        bubble.setBorderColor(bubbleconfigJson.optInt("borderColor", Color.RED));
        bubble.setFontColor(bubbleconfigJson.optInt("fontColor", Color.WHITE));
        bubble.setFontSize(bubbleconfigJson.optInt("fontSize", 10));
        // service has no default: a bubble without it throws, which aborts the whole item list in
        // parseMenuItems.
        bubble.setService(bubbleconfigJson.getString("service"));
        item.setBubble(bubble);
    }

    /**
     * 读取menu.json文件内容
     */
    private void parseMenuItems(JSONObject menuJsonObject) {
        try {
            JSONArray menusJsonArray = menuJsonObject.getJSONArray("menuItems");
            List<MenuItemConfig> menus = new ArrayList<MenuItemConfig>();
            // A missing action or bubble object, or a bubble without service, throws out of this
            // loop, so none of the items parsed so far are stored.
            for (int i = 0; i < menusJsonArray.length(); i++) {
                JSONObject actionJsonObject;

                JSONObject item = menusJsonArray.getJSONObject(i);
                MenuItemConfig menuItemConfig = new MenuItemConfig();
                menuItemConfig.setDefaultIcon(item.optString("defaultIcon", ""));
                menuItemConfig.setMarginLeft(item.optInt("marginLeft", 1));
                menuItemConfig.setMarginRight(item.optInt("marginRight", 1));
                menuItemConfig.setTitle(item.optString("title", ""));
                menuItemConfig.setTitleFontSize(item.optInt("titleFontSize", 5));
                menuItemConfig.setDefaultFontColor(item.optInt("defaultFontColor", -13816531));
                menuItemConfig.setSelectedFontColor(item.optInt("selectedFontColor", -13816531));
                menuItemConfig.setSelectedBackgroundIcon(item.optString("selectedBackgroundIcon", ""));
                menuItemConfig.setSelectedIcon(item.optString("selectedIcon", ""));

                actionJsonObject = item.getJSONObject("action");
                parseAction(menuItemConfig, actionJsonObject);

                actionJsonObject = item.getJSONObject("bubble");
                parseBubble(menuItemConfig, actionJsonObject);

                String menuType = menuItemConfig.getAction().getBusiness();
                // Items whose business is hidden are dropped only while the disableHiddenButton
                // switch is on; e.g. a hidden item is kept when the switch is off, and an item
                // with any other business is kept either way.
                if (!SwitchStore.isOn("disableHiddenButton") || !"hidden".equals(menuType))
                    menus.add(menuItemConfig);
            }
            menu.setMenuItems(menus);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected abstract String getAssetPath();

    protected abstract String getFilePath();

    /**
     * Passes the subclass's file and asset paths to openConfigStream; loadMenu copes with a null
     * result.
     */
    private InputStream openStream() {
        return openConfigStream(getFilePath(), getAssetPath());
    }

    /**
     * Called after menu is created and before the items are parsed, on each load whose top-level
     * object parses.
     */
    protected abstract void applyJson(JSONObject json);

    public MenuConfig getMenu(Context context) {
        // Loading happens only while menu is null; a load that failed before menu was created is
        // retried on the next call.
        if (menu == null)
            loadMenu(context);
        return menu;
    }
}
