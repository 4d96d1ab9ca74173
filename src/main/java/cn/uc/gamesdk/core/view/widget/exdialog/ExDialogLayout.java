/*
 * Builds the exit dialog's frame: a fixed-size FrameLayout sized from ExDialogLayoutConfig. The
 * logo, close control, title, supplied content view and left and right buttons are placed inside
 * it by margins, and each optional part is created only when its config marks it visible. The
 * constructor builds the whole layout at once, so the setter methods can be called right after it;
 * they only attach click listeners to parts that were actually created. The button listeners read
 * the Integer tag that ExContentLayoutFactory put on the content view. With banner content the
 * buttons open a configured page; otherwise they report the click to the dialog's listener.
 */
package cn.uc.gamesdk.core.view.widget.exdialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.uc.gamesdk.core.ctrl.PageRouter;
import cn.uc.gamesdk.core.view.DrawableUtil;
import cn.uc.gamesdk.core.view.widget.config.BaseConfig;
import cn.uc.gamesdk.core.view.widget.layout.BaseLayout;
import cn.uc.gamesdk.core.view.widget.exdialog.support.ExDialogTracker;
import cn.uc.gamesdk.lib.util.DisplayUtil;
import cn.uc.gamesdk.lib.util.StringUtils;

public class ExDialogLayout extends BaseLayout {

    private static final String TAG = "ExDialogLayout";
    /**
     * Passed back to every listener as the DialogInterface argument.
     */
    private Dialog dialog = null;
    // 左按钮
    private LinearLayout leftButton;
    // 右按钮
    private LinearLayout rightButton;
    // 中间内容区域
    private View contentView;

    private Button closeButton;
    private ImageView logoImage;
    private TextView titleText;
    private TextView hintText;
    /**
     * Source of every size, margin, text, color and icon path used in buildLayout; getConfig also
     * returns it.
     */
    private ExDialogLayoutConfig config;

    public ExDialogLayout(Dialog dialog, ExDialogLayoutConfig dialogLayoutConfig, View centerContentLayout) {
        // Every child view uses the dialog's context. buildLayout runs only after the fields are
        // set, because it reads config and contentView.
        super(dialog.getContext(), 0);
        this.config = dialogLayoutConfig;
        this.contentView = centerContentLayout;
        this.dialog = dialog;
        this.buildLayout();
    }


    @Override
    protected void buildLayout() {

        // Children are added in order and later ones draw on top where they overlap: the
        // transparent close button covers the close icon, and the left button ends up uppermost.
        rootLayout = new FrameLayout(context);

        // The root's size comes straight from config. Gravity pins it to the top-left corner, and
        // every child is positioned by margins measured from the root's edges.
        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(config.width,config.height,Gravity.LEFT|Gravity.TOP);

        //logo布局
        if(config.logoImageViewConfig.visibile){
            logoImage = new ImageView(context);
            // The logo drawable is set as the background, so it stretches to the configured width
            // and height.
            Drawable dw = DrawableUtil.loadDrawable(context, config.logoImageViewConfig.bgNormalPath);
            logoImage.setBackgroundDrawable(dw);
            FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(config.logoImageViewConfig.width,config.logoImageViewConfig.height,Gravity.LEFT);
            logoParams.leftMargin = config.logoImageViewConfig.leftMargin;
            logoParams.topMargin = config.logoImageViewConfig.topMargin;
            rootLayout.addView(logoImage,logoParams);
        }

        //关闭布局
        if(config.closeButtonConfig.visibile){
            // The visible icon sits at the configured right and top margins.
            FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(config.closeButtonConfig.width,config.closeButtonConfig.height, Gravity.RIGHT);
            closeParams.rightMargin = config.closeButtonConfig.rightMargin;
            closeParams.topMargin =   config.closeButtonConfig.topMargin;
            String iconPath = config.closeButtonConfig.icon;
            if(StringUtils.isNotEmpty(iconPath)){
                Drawable dw = DrawableUtil.loadDrawable(context, iconPath);
                ImageView closeImage = new ImageView(context);
                closeImage.setBackgroundDrawable(dw);
                rootLayout.addView(closeImage,closeParams);
                // The clickable area is a transparent Button four times the icon's width and three
                // times its height, anchored to the right edge with no margins, so taps near the
                // icon also count. Example: a 30x30 icon gives a 120x90 touch area. With no icon
                // path nothing is created and closeButton stays null.
                FrameLayout.LayoutParams closeButtonParams = new FrameLayout.LayoutParams(config.closeButtonConfig.width*4, config.closeButtonConfig.height*3, Gravity.RIGHT);
                closeButton = new Button(context);
                closeButton.setBackgroundColor(android.graphics.Color.parseColor("#00000000"));
                rootLayout.addView(closeButton, closeButtonParams);
            }
        }

        //标题布局
        if(config.titleConfig.visibile){
            titleText = new TextView(context);
            FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,Gravity.LEFT);
            titleParams.leftMargin = config.titleConfig.leftMargin;
            titleParams.topMargin =  config.titleConfig.topMargin;
            // The title text goes through Html.fromHtml, so the config text may contain simple
            // HTML markup. Color.parseColor throws IllegalArgumentException on a malformed color
            // string.
            titleText.setText(Html.fromHtml(config.titleConfig.text));
            titleText.setTextSize(DisplayUtil.toTextSize(config.titleConfig.textSize, DisplayUtil.getDensity()));
            titleText.setTextColor(Color.parseColor(config.titleConfig.textColor));
            rootLayout.addView(titleText,titleParams);
        }

        //中部内容展示布局
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,config.exContentLayoutConfig.height,Gravity.CENTER_HORIZONTAL);
        contentParams.topMargin = config.exContentLayoutConfig.topMargin;
        rootLayout.addView(contentView,contentParams);

        //右按钮布局
        if(config.rightButtonConfig.visibile){
            // The right button is an outer vertical LinearLayout with the normal and focus
            // backgrounds. It centers an inner horizontal row holding the label and an optional
            // icon of 25x25 scaled pixels.
            FrameLayout.LayoutParams rightButtonParams = new FrameLayout.LayoutParams(config.rightButtonConfig.width,config.rightButtonConfig.height,Gravity.LEFT);
            rightButtonParams.leftMargin =  config.rightButtonConfig.leftMargin;
            rightButtonParams.topMargin = config.rightButtonConfig.topMargin;

            LinearLayout.LayoutParams rightButtonContentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            LinearLayout buttonLayout = new LinearLayout(context);
            buttonLayout.setGravity(Gravity.CENTER);
            buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
            String iconPath = config.rightButtonConfig.icon;
            TextView textView = new TextView(context);
            // The text size is converted from the config value by screen density, the same way as
            // the title.
            textView.setTextSize(DisplayUtil.toTextSize(config.rightButtonConfig.textSize, DisplayUtil.getDensity()));
            textView.setTextColor(Color.parseColor(config.rightButtonConfig.textColor));
            textView.setText(config.rightButtonConfig.text);
            textView.setCompoundDrawablePadding(10);
            if(StringUtils.isNotEmpty(iconPath)){
                Drawable iconDrawable = DrawableUtil.loadDrawable(context, iconPath);
                iconDrawable.setBounds(new Rect(0, 0, DisplayUtil.scale(25), DisplayUtil.scale(25)));
                textView.setCompoundDrawables(iconDrawable, null, null, null);
            }
            buttonLayout.addView(textView, rightButtonContentParams);
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 16.0f);
            rightButton = new LinearLayout(context);
            rightButton.setOrientation(LinearLayout.VERTICAL);
            rightButton.setGravity(Gravity.CENTER);
            DrawableUtil.setButtonBackground(rightButton,config.rightButtonConfig.bgNormalPath,config.rightButtonConfig.bgFocusPath);
            rightButton.addView(buttonLayout, buttonParams);
            rootLayout.addView(rightButton,rightButtonParams);
        }

        //左按钮布局
        if(config.leftButtonConfig.visibile){
            // Built the same way as the right button, but from leftButtonConfig. It is added last,
            // so it draws above every earlier child.
            FrameLayout.LayoutParams leftButtonParams = new FrameLayout.LayoutParams(config.leftButtonConfig.width,config.leftButtonConfig.height,Gravity.LEFT);
            leftButtonParams.leftMargin = config.leftButtonConfig.leftMargin;
            leftButtonParams.topMargin = config.leftButtonConfig.topMargin;

            LinearLayout.LayoutParams leftButtonContentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            LinearLayout buttonLayout = new LinearLayout(context);
            buttonLayout.setGravity(Gravity.CENTER);
            buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
            String iconPath = config.leftButtonConfig.icon;
            TextView textView = new TextView(context);
            textView.setTextSize(DisplayUtil.toTextSize(config.leftButtonConfig.textSize, DisplayUtil.getDensity()));
            textView.setTextColor(Color.parseColor(config.leftButtonConfig.textColor));
            textView.setText(config.leftButtonConfig.text);
            textView.setCompoundDrawablePadding(10);
            if(StringUtils.isNotEmpty(iconPath)){
                Drawable iconDrawable = DrawableUtil.loadDrawable(context, iconPath);
                iconDrawable.setBounds(new Rect(0, 0, DisplayUtil.scale(25), DisplayUtil.scale(25)));
                textView.setCompoundDrawables(iconDrawable, null, null, null);
            }
            buttonLayout.addView(textView, leftButtonContentParams);
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 16.0f);
            leftButton = new LinearLayout(context);
            leftButton.setOrientation(LinearLayout.VERTICAL);
            leftButton.setGravity(Gravity.CENTER);
            DrawableUtil.setButtonBackground(leftButton,config.leftButtonConfig.bgNormalPath,config.leftButtonConfig.bgFocusPath);
            leftButton.addView(buttonLayout, buttonParams);
            rootLayout.addView(leftButton,leftButtonParams);

        }

        // The root goes into this layout, which wraps its content and sits at the top of its own
        // parent.
        this.addView(rootLayout, rootParams);
        FrameLayout.LayoutParams customParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        setLayoutParams(customParams);

    }

    /**
     * Does nothing unless the close button was built, which needs it to be visible and to have an
     * icon path. A click first passes the dialog and which=0 to the listener, then tracks "close"
     * with source "B".
     */
    public void setCloseClickListener(final DialogInterface.OnClickListener listener) {
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(dialog, 0);
                    ExDialogTracker.trackClick("close","B");
                }

            });
        }
    }


    /**
     * With triggerDirect set, a click only passes the dialog and which=1 to the listener.
     * Otherwise the result depends on the content tag. For TYPE_IMAGE the click opens
     * rightButtonConfig's business page, or the "exPage" UI with its url when business is empty,
     * tracks with source "B", and does not call the listener. For any other type the click tracks
     * "exit" and calls the listener with which=0.
     */
    public void setRightButtonClickListener(final DialogInterface.OnClickListener listener, boolean triggerDirect) {
        if (rightButton != null) {
            if (triggerDirect){
                rightButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onClick(dialog, 1);
                    }
                });
            }else {
                rightButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The content view must carry the Integer tag that getExContentView sets,
                        // because this cast and unboxing depend on it.
                        if(((Integer) contentView.getTag()).intValue() ==ExContentLayoutFactory.TYPE_IMAGE){
                            String business = config.rightButtonConfig.business;
                            String action = config.rightButtonConfig.action;
                            String url = config.rightButtonConfig.url;
                            if(StringUtils.isNotEmpty(business))PageRouter.openBusiness(business,"","","");
                            else PageRouter.startUiBusiness("exPage",url);
                            if(StringUtils.isNotEmpty(action))ExDialogTracker.trackClick(action,"B");
                            else ExDialogTracker.trackClick("exPage", "B");
                        }else{
                            ExDialogTracker.trackClick("exit","B");
                            listener.onClick(dialog, 0);
                        }
                    }
                });
            }
        }
    }

    @Override
    public BaseConfig getConfig() {
        return config;
    }

    @Override
    public void release() {

    }
    /**
     * Mirrors setRightButtonClickListener but reads leftButtonConfig. The direct mode passes
     * which=0, and the non-banner path tracks "close" instead of "exit" before calling the
     * listener with which=0.
     */
    public void setLeftButtonClickListener(final DialogInterface.OnClickListener listener, boolean triggerDirect) {
        if (leftButton != null) {
            if (triggerDirect){
                leftButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onClick(dialog, 0);
                    }
                });
            }else {
                leftButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(((Integer) contentView.getTag()).intValue() ==ExContentLayoutFactory.TYPE_IMAGE){
                            String business = config.leftButtonConfig.business;
                            String action = config.leftButtonConfig.action;
                            String url = config.leftButtonConfig.url;
                            // Unlike the content buttons in ExContentLayoutFactory, openBusiness
                            // gets no "from=sdk_quit" argument here, and tracking uses source "B"
                            // rather than "L".
                            if(StringUtils.isNotEmpty(business))PageRouter.openBusiness(business,"","","");
                            else PageRouter.startUiBusiness("exPage",url);
                            if(StringUtils.isNotEmpty(action))ExDialogTracker.trackClick(action,"B");
                            else ExDialogTracker.trackClick("exPage", "B");
                        }else{
                            ExDialogTracker.trackClick("close","B");
                            listener.onClick(dialog, 0);
                        }
                    }
                });
            }
        }
    }
}
