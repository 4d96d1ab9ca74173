/*
 * Builds the middle content view of the exit dialog from a JSON array of config entries. It falls
 * back to a built-in default when no array is set or the chosen entry has no params.
 * getExContentView picks one entry through selectConfig, then passes that entry's params array to
 * one of three builders chosen by its type: a single text line, a column of icon-and-text buttons,
 * or a column of banner images. The type is stored both as the view's tag and in
 * ExDialogTracker.contentType, and ExDialogLayout reads the tag later to decide what its bottom
 * buttons do. configArray, currentConfig and showBannerFirst are static and persist between calls,
 * so a banner entry is chosen at most once while the class stays loaded.
 */
package cn.uc.gamesdk.core.view.widget.exdialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import cn.uc.gamesdk.core.ctrl.PageRouter;
import cn.uc.gamesdk.core.view.DrawableUtil;
import cn.uc.gamesdk.core.view.widget.layout.HighlightLayout;
import cn.uc.gamesdk.core.view.widget.exdialog.support.ExDialogTracker;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.util.BrowserLauncher;
import cn.uc.gamesdk.lib.util.DisplayUtil;
import cn.uc.gamesdk.lib.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 退出界面内容部分生产工厂类
 */
public class ExContentLayoutFactory {
    private static final String TAG = "ExContentLayoutFactory";

    /**
     * Package whose presence on the device stops selectConfig from ever choosing a banner entry.
     */
    private static final String GAME_CENTER_PACKAGE = "cn.ninegame.gamemanager";

    //本地默认配置信息
    private static final String DEFAULT_CONFIG = "[{'type':0,'intervalForBack':8,'params':[{'action':'codecenter','icon':'gift.png','business':'codecenter','url':'','text':'领取礼包'},{'action':'bbs','icon':'forum.png','business':'bbs','url':'','text':'参加活动'}]},"
              + "{'type':2,'intervalForBack':8,'buttons':[{'action':'codecenter','icon':'gift.png','business':'codecenter','url':'','text':'领取礼包'},{'action':'bbs','icon':'forum.png','business':'bbs','url':'','text':'参加活动'}],'params':[{'action':'goBanner','icon':'gift.png','business':'banner','url':'http://portal.example/outurl.html?linkid=1144','id':'0001'}]}]";

    /**
     * Values of an entry's "type" key. getExContentView builds any other value as buttons through
     * its default branch, and selectConfig ranks non-image entries by this number, lowest first.
     */
    public static final int TYPE_BUTTON = 0;
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_IMAGE = 2;

    /**
     * Cleared the first time a banner entry is returned, or as soon as the game-center package is
     * found installed. It is never set back to true, so later selectConfig calls skip banner
     * entries.
     */
    private static boolean showBannerFirst = true;

    /**
     * Entry chosen by the last getExContentView call; it is reset to null before each selection.
     */
    public static JSONObject currentConfig = null;
    /**
     * Full list of config entries. When it is null at display time, the built-in default is parsed
     * into it. It is also replaced by the default whenever the chosen entry has no params array,
     * so later calls keep using the default.
     */
    public static JSONArray configArray = null;

    /**
     * Returns the content view for the chosen entry. If parsing or building throws JSONException,
     * the error is reported through Logger instead of rethrown and the method returns null.
     */
    public static View getExContentView(Context context) {
        View contentView = null;
        try {
            if (configArray == null) {
                Logger.debug(TAG, "getExContentView", "读取DEFAULT_CONFIG");
                configArray = new JSONArray(DEFAULT_CONFIG);
            }
            // Reset here because only the banner builder sets a suffix, so a text or button view
            // does not carry a suffix left by an earlier banner build.
            ExDialogTracker.idSuffix = "";
            currentConfig = null;
            currentConfig = selectConfig(context, configArray);
            // Second attempt with the default entries, one of type 0 and one of type 2, both with
            // params. The result cannot be null, because the type 0 entry is always a candidate.
            if (currentConfig == null || currentConfig.optJSONArray("params") == null) {
                Logger.debug(TAG, "getExContentView", "下发参数有误，读取默认配置参数");
                configArray = new JSONArray(DEFAULT_CONFIG);
                currentConfig = selectConfig(context, configArray);
            }

            int type = currentConfig.optInt("type");
            JSONArray params = currentConfig.optJSONArray("params");

            switch (type) {
                case TYPE_TEXT:
                    contentView = createTextLayout(context,params);
                    break;
                case TYPE_IMAGE:
                    contentView = createImageLayout(context,params);
                    break;
                case TYPE_BUTTON:
                default:
                    contentView = createButtonLayout(context,params);
            }
            // Both branches store the type as an Integer tag. ExDialogLayout casts the tag back to
            // Integer, so the tag must stay set.
            if(type != 0){
                contentView.setTag(type);
            }else{
                contentView.setTag(0);
            }
            ExDialogTracker.contentType = type;
        } catch (JSONException e) {
            Logger.report(TAG, "getExContentView", "json", "", e, 2, "core_3.4.17");
        }

        return contentView;
    }

    /**
     * 配置选择算法
     */
    private static JSONObject selectConfig(Context context, JSONArray jsonArray) throws JSONException {
        // Scans every entry. While showBannerFirst holds, the first image entry is returned at
        // once; otherwise the non-image entry with the smallest type wins, and on ties the earlier
        // one wins because the comparison is strict. Example with the default array [type 0, type
        // 2] and no game center installed: the first call returns the type 2 entry and clears the
        // flag, and every later call returns the type 0 entry. If only image entries remain after
        // the flag is cleared, null is returned and the caller falls back to the default.
        JSONObject targetConfig = null;
        JSONObject innerObject = null;
        for (int i = 0; i < jsonArray.length(); i++) {
            innerObject = jsonArray.getJSONObject(i);
            int type = innerObject.optInt("type");
            // Checked on every iteration. Once the package is found, the flag stays false, so no
            // banner is chosen for as long as the class stays loaded.
            if (BrowserLauncher.isAppInstalled(GAME_CENTER_PACKAGE)){
                showBannerFirst=false;
            }
            if (type == TYPE_IMAGE&&showBannerFirst ) {
                showBannerFirst = false;
                return innerObject;
            }
            // 当前项不是轮播广告类
            if (type != TYPE_IMAGE) {
                // 目标项为空
                if (targetConfig == null) {
                    targetConfig = innerObject;
                } else if (targetConfig != null && targetConfig.optInt("type") > innerObject.optInt("type")) {
                    targetConfig = innerObject;
                }
            }
        }
        return targetConfig;
    }

    /**
     * Shows only the "text" of the first params entry. An empty params array throws JSONException;
     * an entry without params never gets here, as the caller falls back to the default config.
     */
    private static View createTextLayout(Context context,JSONArray jsonArray) throws JSONException {
        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        LayoutParams textParams = new LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 3.0f);
        textParams.setMargins(20, 0, 10, 10);

        String content = jsonArray.getJSONObject(0).optString("text", "");
        TextView textView = new TextView(context);
        textView.setText(content);
        textView.setTextColor(Color.WHITE);
        // Size comes from a scaled 24 converted by screen density, the same as the button labels.
        textView.setTextSize(DisplayUtil.toTextSize(DisplayUtil.scale(24), DisplayUtil.getDensity()));
        textView.setGravity(Gravity.LEFT);
        contentLayout.addView(textView, textParams);

        return contentLayout;
    }

    /**
     * Builds one tappable row per params entry, stacked vertically; every row has weight 16, so
     * the rows split the height evenly. A click opens the entry's business page when "business" is
     * set, otherwise the "exPage" UI with its url, and then tracks the action (or "exPage") with
     * source "L".
     */
    private static View createButtonLayout(Context context,JSONArray jsonArray) throws JSONException {

        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        LayoutParams buttonParams = new LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 16);
        buttonParams.setMargins(10, 0, 10, 10);
        LayoutParams textLayoutParams = new LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 16);

        JSONObject params;
        for (int i = 0; i < jsonArray.length(); i++) {
            params = jsonArray.getJSONObject(i);
            // Declared final because the listeners below read these values after the loop has
            // moved on; missing keys become empty strings.
            final String text = params.optString("text", "");
            final String iconPath = params.optString("icon", "");
            final String url = params.optString("url", "");
            final String business = params.optString("business", "");
            final String action = params.optString("action", "");

            // Starts with a white highlight; the touch listener switches it to orange while the
            // row is pressed.
            final HighlightLayout buttonLayout = new HighlightLayout(context, "#ffffff");
            TextView textView = new TextView(context);
            textView.setText(text);
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(DisplayUtil.toTextSize(DisplayUtil.scale(24), DisplayUtil.getDensity()));
            textView.setGravity(Gravity.CENTER);
            textView.setCompoundDrawablePadding(10);
            // The icon is drawn left of the text at 40x40 scaled pixels. setBounds is required
            // because setCompoundDrawables uses the drawable's bounds exactly as given.
            if(StringUtils.isNotEmpty(iconPath)) {
                Drawable iconDrawable = DrawableUtil.loadDrawable(context, iconPath);
                iconDrawable.setBounds(new Rect(0, 0, DisplayUtil.scale(40), DisplayUtil.scale(40)));
                textView.setCompoundDrawables(iconDrawable, null, null, null);
            }
            // Returns false so that the click listener still fires after the highlight changes.
            // The colour is reset on ACTION_UP and on ACTION_CANCEL.
            buttonLayout.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        if (view instanceof HighlightLayout) {
                            ((HighlightLayout) view).setHighlightColor("#ef7f25");
                        }
                    } else if (MotionEvent.ACTION_UP == motionEvent.getAction() || MotionEvent.ACTION_CANCEL == motionEvent.getAction()) {
                        if (view instanceof HighlightLayout) {
                            ((HighlightLayout) view).setHighlightColor("#ffffff");
                        }
                    }
                    return false;
                }
            });
            buttonLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // business takes priority over url, so an entry that has both opens only the
                    // business page.
                    if(StringUtils.isNotEmpty(business))PageRouter.openBusiness(business,"","from=sdk_quit","");
                    else PageRouter.startUiBusiness("exPage",url);
                    if(StringUtils.isNotEmpty(action))ExDialogTracker.trackClick(action,"L");
                    else ExDialogTracker.trackClick("exPage", "L");
                }
            });
            buttonLayout.addView(textView, textLayoutParams);
            contentLayout.addView(buttonLayout, buttonParams);
        }
        return contentLayout;

    }

    /**
     * Builds one banner row per params entry, each an ImageView showing the bitmap ExDialogTracker
     * loads for the entry's icon and id. Zero margins and FILL_PARENT let each image fill the
     * column width, and the shared weight 16 splits the height evenly.
     */
    private static View createImageLayout(Context context,JSONArray jsonArray) throws JSONException {
        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        LayoutParams buttonParams = new LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 16);
        buttonParams.setMargins(0, 0, 0, 0);
        LayoutParams textLayoutParams = new LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 16);
        textLayoutParams.setMargins(0, 0, 0, 0);

        JSONObject params;
        for (int i = 0; i < jsonArray.length(); i++) {
            params = jsonArray.getJSONObject(i);
            final String text = params.optString("text", "");
            final String iconPath = params.optString("icon", "");
            final String url = params.optString("url", "");
            final String business = params.optString("business", "");
            final String action = params.optString("action", "");
            // Overwritten for each entry, so after the loop idSuffix holds "_" followed by the id
            // of the last entry.
            ExDialogTracker.idSuffix = "_"+params.optString("id","");
            LinearLayout buttonLayout = new LinearLayout(context);

            ImageView imageView = new ImageView(context);
            Bitmap image = ExDialogTracker.loadBannerBitmap(iconPath, params.optString("id", ""));
            imageView.setImageBitmap(image);
            buttonLayout.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        if (view instanceof HighlightLayout) {
                            ((HighlightLayout) view).setHighlightColor("#ef7f25");
                        }
                    } else if (MotionEvent.ACTION_UP == motionEvent.getAction()) {
                        if (view instanceof HighlightLayout) {
                            ((HighlightLayout) view).setHighlightColor("#ffffff");
                        }
                    }
                    return false;
                }
            });
            buttonLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The banner opens only when the entry has a url; tracking runs either way,
                    // with the action (or "exPage") and source "L".
                    if (StringUtils.isNotEmpty(url)) {
                        ExDialogTracker.openBanner(url);
                    }
                    if (StringUtils.isNotEmpty(action))ExDialogTracker.trackClick(action,"L");
                    else ExDialogTracker.trackClick("exPage", "L");
                }
            });
            buttonLayout.addView(imageView, textLayoutParams);
            contentLayout.addView(buttonLayout, buttonParams);
        }
        return contentLayout;
    }
}
