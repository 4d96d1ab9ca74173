/*
 * Shows a draggable floating button in the host activity's window through WindowManager, with a
 * popup menu that slides out beside it. attach loads the config, builds the views and menu, and
 * registers a shake listener and a badge broadcast receiver. setFloaterVisible then adds, moves or
 * hides the window views. The touch listener drags the button, toggles the menu on a tap, snaps it
 * to a side and saves the position per activity class and orientation. Two Timers post work to the
 * main handler: one closes the menu and snaps to the side, the other fades the button. Static
 * flags, delays and menu config are shared by all instances, and destroy releases the window
 * views, receivers and timers.
 */
package cn.uc.gamesdk.core.view.floater;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import cn.uc.gamesdk.core.base.FloatMenuRegistry;
import cn.uc.gamesdk.core.ctrl.BubbleCounter;
import cn.uc.gamesdk.core.ctrl.SystemConfigCtrl;
import cn.uc.gamesdk.core.ctrl.WindowUtil;
import cn.uc.gamesdk.core.config.ConfigLoader;
import cn.uc.gamesdk.core.config.UiRexConfig;
import cn.uc.gamesdk.core.view.DrawableUtil;
import cn.uc.gamesdk.core.view.menu.FloatMenuClickListener;
import cn.uc.gamesdk.core.view.menu.MenuBuilder;
import cn.uc.gamesdk.core.view.menu.MenuCallback;
import cn.uc.gamesdk.core.view.menu.MenuItemView;
import cn.uc.gamesdk.core.view.menu.MenuView;
import cn.uc.gamesdk.lib.app.AppContext;
import cn.uc.gamesdk.lib.config.model.floater.FloaterConfig;
import cn.uc.gamesdk.lib.config.menu.model.MenuItemConfig;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.log.EventTracker;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.prefs.SdkPrefs;
import cn.uc.gamesdk.lib.util.DisplayUtil;
import cn.uc.gamesdk.lib.util.StreamUtils;
import cn.uc.gamesdk.lib.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 浮标逻辑
 **/
public class FloatMenu {


    /**
     * Log tag passed to every Logger call in this class.
     */
    private static final String TAG = "UcFloater";

    /**
     * Host activity set by attach; it supplies resources, system services, preference storage and
     * the context the receiver is registered on.
     */
    private Activity activity = null;

    /**
     * Created in attach and used once there to read the FloaterConfig.
     */
    private ConfigLoader configLoader = null;
    /**
     * 浮标根布局
     */

    private LinearLayout floatRoot = null;

    /**
     * 浮标显示状态
     **/
    private boolean attached = false;
    // 浮标是否在右侧
    private boolean onRightSide = true;

    /**
     * 浮标窗口管理器
     **/
    private WindowManager windowManager;

    /**
     * 浮标展开的popupwindow
     **/
    private PopupWindow menuPopup = null;

    /**菜单容器**/
    private LinearLayout menuContainer;

    /**菜单view **/
    private MenuView menuView;

    /**
     * Rebuilt by each initMenu call; it supplies the menu view, the background asset names and the
     * item configs that calculateMenuWidth reads.
     */
    private MenuBuilder menuBuilder = null;


    /**
     * Frame built by createMenuFrame that becomes the content of menuPopup.
     */
    private  FrameLayout menuPopupContent = null;

    /**
     * True while the menu is not open; only openMenu sets it false, and the tap handler reads it
     * to choose between opening and closing.
     */
    boolean menuClosed = true;

    /**
     * 收起展开菜单切换防抖的上次切换时间
     **/
    long lastToggleTime = 0;

    /*移动*/

    // 是否在拖动浮标
    private boolean isDragging = false;

    /**
     * 上一次拖动结束时浮标的位置
     */
    private Point lastDragEndPosition = new Point();



    /**
     * Set in initMenu to the computed menu width plus 4dp; isMenuAnimationDisabled and the
     * ACTION_UP layout check use it to decide whether the menu fits on screen.
     */
    private int menuWidth = 0;

    /**延时隐藏菜单**/
    private Timer hideMenuTimer = null;

    /**自动隐藏**/
    private Timer autoHideTimer = null;

    /**隐藏相关*/
    private HiddenMoveHelper hiddenMoveHelper = null;
    /**
     * 是否已经拖入隐藏区域
     **/
    private boolean inHiddenArea = false;

    /**
     * Built lazily by showConfirmDialog and set back to null by its buttons, so the next hide
     * request builds a new one; while it shows, the shake toggle is ignored.
     */
    private ConfirmDialog confirmDialog = null;

    /**
     * Sensor fields stay null unless registerShakeListener ran, which unregisterShakeListener
     * checks before unregistering.
     */
    private SensorManager sensorManager = null;
    private Sensor accelerometer = null;
    private SensorEventListener shakeListener = null;

    //-------配置参数

    private FloaterConfig config;

    /**
     * Restored on touch or re-show and faded by the auto-hide timer.
     */
    private FadeController fadeController;

    /**
     * The visible button; its touch listener drives dragging and menu toggling, and it also shows
     * the badge bubble.
     */
    private FloatingButton floatingButton;

    /**
     * 按钮容器
     **/
    private FrameLayout menuFrame;

    /**
     * Holds only expandButton, and is added to the window with the same layout params as floatRoot
     * so both move together.
     */
    private LinearLayout buttonContainer;

    /**
     * Plays showAnimation each time the menu opens.
     */
    private ImageButton expandButton;

    /**
     * Built in initViews: fades 0.1 to 0.5 while scaling 0.6 to 1.0 over 200 ms, then fades to 0
     * in 10 ms; fill-after keeps that final transparent state.
     */
    private AnimationSet showAnimation;

    /**
     * RelativeLayout inside menuFrame that carries the arrow background; its width is set per side
     * when the menu opens.
     */
    private RelativeLayout arrowContainer;

    /**
     * Arrow background whose width MenuAnimTask changes on each frame through placeViewOnSide.
     */
    private ImageView arrowView;

    /**
     * Static named flags shared by every instance; the map is concurrent and its accessors are
     * synchronized, and isFlagEnabled treats a missing key as false.
     */
    private static ConcurrentHashMap<String, Boolean> switches = new ConcurrentHashMap<String, Boolean>();

    /**
     * Nine-patch backgrounds loaded by initMenu; a load failure leaves them null.
     */
    private NinePatchDrawable rightArrowDrawable;

    private NinePatchDrawable leftArrowDrawable;

    /**
     * One params object shared by buttonContainer and floatRoot; x and y are pixel offsets from
     * the top-left corner, and the drag code changes them in place before pushing them to the
     * window.
     */
    private WindowManager.LayoutParams layoutParams;

    /**
     * Button size in pixels, converted from the config's dp values in initViews.
     */
    private int buttonWidth;

    private int buttonHeight;

    /**
     * Preference keys for the saved position, made of the activity class name plus orientation;
     * only computeLayoutParams sets them, so saveFloaterPosition uses whatever it set last.
     */
    private String positionKeyX;

    private String positionKeyY;

    /**
     * Refreshed from the display metrics on every touch and every computeLayoutParams call.
     */
    private int screenWidth;

    private int screenHeight;

    /**
     * Read once in initViews and passed to the hidden-area helper to compute its region.
     */
    private int statusBarHeight;

    /**
     * Static menu item config shared across instances; setMenuItemsConfig replaces it and initMenu
     * fills it with defaults when it is null or empty.
     */
    public static JSONArray menuItemsConfig;

    private EdgeSnapper edgeSnapper;

    /**
     * Click handler given to MenuBuilder; its onClose callback dismisses the popup and restores
     * the button.
     */
    FloatMenuClickListener menuHost;

    /**
     * 
     * 判断是否吸附左右边缘的边缘宽度
     * 
     **/
    private static int edgeThreshold = 10;

    /**
     * 
     * 菜单自动隐藏
     * 
     **/
    private static int menuHideDelay = 8;

    /**
     * Seconds before the auto-hide timer fades the button; the scheduling code multiplies it by
     * 1000.
     */
    private static int autoHideDelay = 8;

    /**
     * 
     * 摇一摇功能加速度阈值
     **/

    public static int sensorDelay = 300;
    /**
     * A shake counts when the Z reading goes from above the high value to below the low value.
     */
    public static float shakeThresholdHigh = 7;
    public static float shakeThresholdLow = -7;

    /**
     * Set by setMenuItemsConfig when the config differs, and cleared by initMenu; refreshMenuView
     * rebuilds the menu when it is set.
     */
    public static Boolean menuItemsChanged = false;


    /**
     * 
     * 设置吸附边缘的宽度
     * 
     * @param edgeWidth
     *            边缘宽度
     * 
     **/
    public static void setEdgeThreshold(int edgeWidth) {
        // The width is in pixels and is compared against layoutParams.x; being static, it affects
        // every instance from then on.
        edgeThreshold = edgeWidth;
    }

    /**
     * 设置摇一摇的灵敏度
     **/
    public static void setShakeConfig(int delay, float th, float tl) {
        // A non-positive delay keeps the current one, while both thresholds are always replaced.
        if (delay > 0) {
            FloatMenu.sensorDelay = delay;
        }
        shakeThresholdHigh = th;
        shakeThresholdLow = tl;
    }

    /**
     * On each badge broadcast, sums the notification counts of all menu items and shows the bubble
     * only when the sum is above zero.
     */
    private BroadcastReceiver bubbleUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int num = countMenuBadges();
            floatingButton.setBadgeCount(num);
            if (num > 0) {
                floatingButton.showBubble();
            } else {
                floatingButton.hideBubble();
            }

        }
    };

    /**
     * 设置收起菜单并吸附边缘的延时
     **/

    public static void setMenuHideDelay(final int secondDelay) {
        // Seconds; scheduleMenuHide multiplies by 1000, so 8 waits 8000 ms before closing the menu
        // and snapping.
        menuHideDelay = secondDelay;
    }

    /**
     * 设置浮标自动隐藏菜单的延时
     * 
     */
    public static void setAutoHideDelay(final int secondDelay) {
        autoHideDelay = secondDelay;
    }

    public LinearLayout getFloatRoot() {
        return floatRoot;
    }

    public FloatingButton getFloatingButton() {
        return floatingButton;
    }

    /**
     * Must run before any other instance method, since it sets up every view and service field.
     * The order matters: config is read before initViews uses its sizes, and menuHost exists
     * before initMenu passes it to MenuBuilder.
     */
    public void attach(final Activity activity) {
        this.activity = activity;
        // Only fills the global context when nothing set it yet; loadNinePatch later takes
        // resources from it.
        if (GlobalVars.context == null) {
            GlobalVars.context = activity.getApplicationContext();
        }
        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        // TYPE_APPLICATION ties the window to the activity, and FLAG_NOT_FOCUSABLE leaves key
        // input to the activity underneath.
        layoutParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT);
        // With left-top gravity, layoutParams.x and y are offsets from the top-left corner, which
        // the edge and hidden-area checks assume.
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;

        // 加载配置文件
        configLoader = new ConfigLoader();
        config = configLoader.loadConfig(activity);

        // 拖动阈值
        touchSlop = DisplayUtil.dipToPx(config.getTouchSlop());
        
        // 浮标菜单处理实例
        menuHost = new FloatMenuClickListener(activity, new MenuCallback() {
            @Override
            public void onClose() {
                // Only acts when the popup exists, marking the menu closed before dismissing so
                // the next tap opens it again.
                if (menuPopup != null) {
                    // 自动收起菜单
                    menuClosed = true;
                    menuPopup.dismiss();
                    floatingButton.showBubble();
                    // 清除浮球的点击状态
                    floatingButton.resetState();
                }
            }

        });
        // 初始化视图
        initViews();

        // 检测“反向”功能是否启用
        if (!FloatMenu.isFlagEnabled("disableHiddenReverse")) {
            // 注册摇一摇监听者
            registerShakeListener();
        }

        // Registered after the views exist, because the receiver reads floatingButton and the menu
        // view.
        registerBubbleReceiver();
    }

    /**
     * 获取浮标窗口的wmlayoutparams
     * 
     * @param xPercent
     *            x方向上在屏幕中出现的比例
     * @param yPercent
     *            y方向上在屏幕中出现的比例
     * 
     * */

    private WindowManager.LayoutParams computeLayoutParams(double xPercent, double yPercent) {
        // Builds the window position: a stored position wins, otherwise x goes to the left or
        // right edge and y to a percentage of the height. Example: xPercent 80 gives x =
        // screenWidth; 30 gives 0; -1 falls back to the config percent, where exactly 50 goes left
        // (strict greater). yPercent 25 on a 1920 px tall screen gives 480. Edge positions
        // schedule the snap timer and others schedule the fade timer.
        floatingButton.resetState();
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        // Landscape and portrait positions are saved under separate keys for each activity class;
        // any other orientation value keeps the keys from the previous call.
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            positionKeyX = activity.getClass().getName() + "LANDSCAPE_X";
            positionKeyY = activity.getClass().getName() + "LANDSCAPE_Y";
        } else if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            positionKeyX = activity.getClass().getName() + "PORTRAIT_X";
            positionKeyY = activity.getClass().getName() + "PORTRAIT_Y";
        }

        // 计算浮标左右位置的缺省值
        int defaultWidth = 0;
        if (xPercent >= 0 && xPercent <= 100) {
            if (xPercent >= 50.0) {
                defaultWidth = screenWidth;
            } else {
                defaultWidth = 0;
            }
        } else {
            if (config.getDefaultXPercent() > 50.0) {
                defaultWidth = screenWidth;
            } else {
                defaultWidth = 0;
            }
        }
        // 计算浮标上下位置的缺省值
        int defaultHeight = 0;
        if (yPercent >= 0 && yPercent <= 100) {
            // The product is cast to int before the division by 100, so it is truncated integer
            // division.
            defaultHeight = (int) (screenHeight * yPercent) / 100;
        } else {
            defaultHeight = (int) (config.getDefaultYPercent() * screenHeight) / 100;
        }
        // A saved position overrides the computed default.
        layoutParams.x = SdkPrefs.getInt(activity, positionKeyX, defaultWidth);
        layoutParams.y = SdkPrefs.getInt(activity, positionKeyY, defaultHeight);

        int xVal = layoutParams.x;
        onRightSide = false;
        // Example: screen 1080 px and button 150 px make the midpoint test x >= 465, which places
        // the menu on the left of the button.
        if (xVal >= screenWidth / 2 - buttonWidth / 2) {
            onRightSide = true;
        }
        // A button within edgeThreshold pixels of either edge counts as docked and gets the
        // close-and-snap timer; otherwise it gets the fade timer.
        if (xVal <= edgeThreshold || xVal >= screenWidth - edgeThreshold - buttonWidth) {
            scheduleMenuHide();
        } else {
            scheduleAutoHide();
        }

        return layoutParams;
    }

    /**
     * 关闭视图的硬件加速，仅在 API 11 及以上生效
     **/
    @TargetApi(11)
    private void disableHardwareLayer(final View v) {
        // setLayerType exists only from API 11, so older devices skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                if (v.isHardwareAccelerated()) {
                    v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            } catch (Exception e) {
                // On failure the view keeps its current layer type and the error is only reported.
                Logger.report(TAG, "disableGPU", "unknown", "", e, 2, "core_3.4.17");
            }
        }

    }

    /**
     * Gives the view the button's height and the given width, anchored to the left or right edge
     * and centred vertically, so width changes on each animation frame grow away from the anchored
     * edge.
     */
    private void placeViewOnSide(View toPlace, int contentWidth, Boolean onLeft) {
        android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(
                contentWidth, buttonHeight);
        if (onLeft) {
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        toPlace.setLayoutParams(params);
    }

    private void openMenu(final Boolean onLeft) {
    	// Runs first because it may rebuild menuView, menuPopup and the arrow views through
    	// initMenu, and everything below must use the rebuilt ones.
    	refreshMenuView();
		// Items stay hidden until the animation finishes its overshoot phase, or until a skipped
		// animation completes.
		menuContainer.setVisibility(View.INVISIBLE);
        // Timestamp for the 200 ms tap debounce in the ACTION_UP handler.
        lastToggleTime = System.currentTimeMillis();
        int duration = 150;
        Boolean disableAnimation = isMenuAnimationDisabled();
        menuClosed = false;
        buttonContainer.setVisibility(View.VISIBLE);
        expandButton.setVisibility(View.VISIBLE);

        expandButton.startAnimation(showAnimation);

        // Width the arrow background animates towards; zero when there are no menu items.
        int toWidth = calculateMenuWidth();
        EventTracker.track("FLOATER_MENU_OPEN");
        // A button on the left side opens the menu to its right, with the arrow anchored to the
        // left of the frame.
        if (onLeft) {
            arrowView.setBackgroundDrawable(leftArrowDrawable);
            menuView.setPadding(DisplayUtil.dipToPx(15), 0, 0, 0);
            FrameLayout.LayoutParams p = null;
            if (!disableAnimation) {
                // The extra 15dp leaves room for the animation overshoot, which MenuAnimTask lets
                // reach the target width plus 15dp.
                p = new FrameLayout.LayoutParams(DisplayUtil.dipToPx(15) + toWidth, buttonHeight);
            } else {
                p = new FrameLayout.LayoutParams(toWidth, buttonHeight);
            }
            menuFrame.updateViewLayout(arrowContainer, p);
            android.widget.RelativeLayout.LayoutParams ap = new android.widget.RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ap.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            arrowContainer.updateViewLayout(arrowView, ap);
            // showAsDropDown puts the popup below its anchor, so a y offset of -buttonHeight lines
            // it up with the button; x starts 4dp past the button's right edge.
            menuPopup.showAsDropDown(floatingButton, buttonWidth + DisplayUtil.dipToPx(4), -buttonHeight);
            new MenuAnimTask(arrowView, true, disableAnimation)
                    .execute(new Integer[] {
                            toWidth, duration
                    });
        } else {
            // A button on the right side opens the menu to its left, so the popup is shifted left
            // by its own width.
            arrowView.setBackgroundDrawable(rightArrowDrawable);

            menuView.setPadding(DisplayUtil.dipToPx(9), 0, 0, 0);
            int offset = 0;
            FrameLayout.LayoutParams p = null;
            if (disableAnimation) {
                p = new FrameLayout.LayoutParams(toWidth, buttonHeight);
                offset = toWidth;
            } else {
                p = new FrameLayout.LayoutParams(DisplayUtil.dipToPx(15) + toWidth, buttonHeight);
                // 24dp is the 9dp base padding plus the 15dp overshoot room, so the items line up
                // with the arrow drawn at the right of the wider frame.
                menuView.setPadding(DisplayUtil.dipToPx(24), 0, 0, 0);
                offset = DisplayUtil.dipToPx(15) + toWidth;
            }
            menuFrame.updateViewLayout(arrowContainer, p);
            android.widget.RelativeLayout.LayoutParams ap = new android.widget.RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ap.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            arrowContainer.updateViewLayout(arrowView, ap);
            // Example at 3 px per dp with toWidth 300 and animation on: offset is 45 + 300 = 345,
            // so the popup starts 357 px left of the button.
            menuPopup.showAsDropDown(floatingButton, (offset + DisplayUtil.dipToPx(4)) * (-1),
                    -buttonHeight);
            new MenuAnimTask(arrowView, false, disableAnimation)
                    .execute(new Integer[] {
                            toWidth, duration
                    });
        }

        
    }

    /**
     * 
     * 设置标识
     * 
     **/

    public static synchronized void setFlag(String key, boolean value) {
        // Stored in the static map, so the flag applies to every instance; some flags are read
        // only once, in attach or initViews.
        switches.put(key, value);
    }

    /**
     * 
     * 修改浮标菜单配置
     * 
     * @param config
     *            菜单配置
     **/

    public static synchronized void setMenuItemsConfig(JSONArray config) {
        // The config must not be null, since its string form is compared. Equal text leaves the
        // change flag unset, so the menu is rebuilt only when the items really differ.
        if (menuItemsConfig == null || !menuItemsConfig.toString().equals(config.toString())) {
            menuItemsChanged = true;
            menuItemsConfig = config;
        }
    }

    /**
     * 
     * 判断标识是否开启
     * 
     * @param key
     *            标识名
     * 
     **/

    public static synchronized boolean isFlagEnabled(String key) {
        // A null, empty or missing key yields false.
        return (StringUtils.isNotEmpty(key) && switches.containsKey(key)) ? switches.get(key) : false;
    }

    /**
     * 
     * 判断是否有标识
     * 
     * @param key
     *            标识名
     * 
     **/

    public static synchronized boolean hasFlag(String key) {
        // Unlike isFlagEnabled, this only reports whether the key is present, not its value.
        return switches.containsKey(key);
    }

    /**
     * Animates the arrow background's width. The background thread computes the widths and sleeps
     * 20 ms between frames, while progress and completion callbacks run on the UI thread and
     * resize the view. params[0] is the target width in pixels and params[1] the duration in
     * milliseconds.
     */
    public class MenuAnimTask extends AsyncTask<Integer, Integer, Boolean> {

        Boolean onLeft;

        Boolean skipAnimation;

        Boolean expandDone;

        int targetWidth;

        View targetView;

        public MenuAnimTask(View target, Boolean onLeft, Boolean skipAnimation) {
            super();
            this.targetView = target;
            this.onLeft = onLeft;
            this.expandDone = false;
            this.skipAnimation = skipAnimation;
        }

        /**
         * Returns true only when the animation is skipped, so finishAnimation then sets the final
         * width at once. Example at 3 px per dp with target 300 and duration 150: min 285, max
         * 345, start 172, seven ticks, step 24 px, tail step 9 px.
         */
        protected Boolean runAnimation(final Integer... params) {
            targetWidth = params[0];
            Boolean finished = true;
            if (skipAnimation) {
                finished = true;
            } else {
                int toWidth = params[0];
                int minWidth = toWidth - DisplayUtil.dipToPx(5);
                int maxWidth = toWidth + DisplayUtil.dipToPx(15);
                int width = (int) (maxWidth * 0.5);
                int tickNum = params[1] / 20;
                int step = (maxWidth - width) / tickNum;
                int tailStep = DisplayUtil.dipToPx(3);

                try {
                    // 先展开到超出目标宽度，再回弹到略小于目标宽度，最后回到目标宽度
                    for (; width <= maxWidth; width += step) {
                        publishProgress(width);
                        Thread.sleep(20);
                    }
                    // Once the growth phase ends, the next frame update makes the menu items
                    // visible.
                    expandDone = true;
                    for (; width >= minWidth; width -= tailStep) {
                        publishProgress(width);
                        Thread.sleep(20);
                    }
                    for (; width <= toWidth; width += tailStep) {
                        publishProgress(width);
                        Thread.sleep(20);
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the animation early at whatever width the last frame set.
                    e.printStackTrace();
                }

                // The animated path returns false, so finishAnimation does nothing and the last
                // frame's width stays.
                finished = false;
            }
            return finished;
        }

        /**
         * Runs on the UI thread; only the skipped-animation case applies the target width and
         * reveals the items here.
         */
        protected void finishAnimation(Boolean result) {
            if (result) {
                placeViewOnSide(targetView, targetWidth, onLeft);
                menuContainer.setVisibility(View.VISIBLE);
            }
            super.onPostExecute(result);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            return runAnimation(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            finishAnimation(result);
        }

        protected void updateAnimation(Integer... values) {
            placeViewOnSide(targetView, values[0], onLeft);

            // Reveals the items on the first frame after the growth phase, and only if they are
            // still hidden.
            if (menuContainer.getVisibility() == View.INVISIBLE && expandDone) {
                menuContainer.setVisibility(View.VISIBLE);
            }
            super.onProgressUpdate(values);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            updateAnimation(values);
        }

    }

    /**
     * Registered on the activity, so unregisterBubbleReceiver must be called on the same activity
     * before it goes away.
     */
    private void registerBubbleReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("uc.bubble.update.action");
        activity.registerReceiver(bubbleUpdateReceiver, filter);
    }

    /**
     * Watches the accelerometer's Z axis and toggles the floating button when a sharp swing from
     * high to low is seen.
     */
    private void registerShakeListener() {
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shakeListener = new SensorEventListener() {
            // Per-listener state: the last Z value and when it was recorded, a pending re-arm
            // timer, and whether a toggle may fire.
            private float lastZ = 0;
            private long lastTriggerTime = System.currentTimeMillis();
            private Timer resetTimer = null;
            private Boolean canTrigger = true;

            // Re-arms the trigger sensorDelay ms later; at most one timer is pending, since a new
            // one is created only when none exists.
            public void scheduleReset() {
                if (resetTimer == null) {
                    resetTimer = new Timer();
                    resetTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            canTrigger = true;
                        }

                    }, sensorDelay);
                }
            }

            // Any reading not above the high threshold cancels the pending re-arm.
            public synchronized void cancelReset() {
                if (resetTimer != null) {
                    resetTimer.cancel();
                    resetTimer = null;
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }

            @Override
            public void onSensorChanged(SensorEvent event) {
                // Readings are ignored while the SDK is not initialised, is exiting, or is already
                // showing its own UI.
                if (AppContext.isInitialized() && !AppContext.isExiting()
                        && !GlobalVars.isSdkShowing) {
                    float newZ = event.values[SensorManager.DATA_Z];
                    long now = System.currentTimeMillis();

                    // Fires when the stored Z was above the high threshold, the new Z is below the
                    // low threshold, more than 200 ms have passed since that high reading, and no
                    // confirm dialog is showing. Example with the defaults 7 and -7: a reading of
                    // 9, then -8 about 250 ms later, toggles the button.
                    if ((confirmDialog == null || !confirmDialog.isShowing())
                            && (now - lastTriggerTime) > 200 && newZ < shakeThresholdLow
                            && lastZ > shakeThresholdHigh) {
                        // canTrigger comes back only when the re-arm timer fires, so one shake
                        // cannot toggle the button twice.
                        if (canTrigger) {
                            canTrigger = false;
                            lastZ = newZ;
                            lastTriggerTime = now;

                            if (attached && confirmDialog != null) {
                                // 隐藏浮标前关闭确认框
                                confirmDialog.dismiss();
                            }
                            // Hides the button if attached, otherwise shows it; the last touch
                            // offsets go in as the position arguments, which are used only when no
                            // position was saved.
                            setFloaterVisible(lastTouchOffset[0], lastTouchOffset[1],
                                    attached ? false : true);

                        }
                    }
                    // Only readings above the high threshold update lastZ and its time outside a
                    // trigger, so the trigger test always compares against the most recent high
                    // reading.
                    if (newZ > shakeThresholdHigh) {
                        scheduleReset();
                        lastZ = newZ;
                        lastTriggerTime = now;
                    } else {
                        cancelReset();
                    }

                }
            }
        };
        // The game rate gives frequent enough readings to catch a short swing.
        sensorManager.registerListener(shakeListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        buttonWidth = DisplayUtil.dipToPx(config.getWidth());
        buttonHeight = DisplayUtil.dipToPx(config.getHeight());
        final LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
        		buttonWidth, buttonHeight);
        final LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // 根布局
        floatRoot = new LinearLayout(activity);
        // The root is a LinearLayout whose only child is the floating button; it is the view the
        // drag code moves.
        floatRoot.setLayoutParams(new LinearLayout.LayoutParams((ViewGroup.MarginLayoutParams) linearParams));

        // 创建浮标按钮 包括悬浮框 消息提示等逻辑
        floatingButton = new FloatingButton(activity,config);
        floatingButton.setLayoutParams(buttonParams);
        floatingButton.setOnTouchListener(floatTouchListener);
        floatRoot.addView(floatingButton);

        // 包括自动消失和透明效果
        fadeController = new FadeController(floatingButton, 0.2F, 800);

        // 图标展开
        buttonContainer = new LinearLayout(activity);
        buttonContainer.setLayoutParams(linearParams);

        expandButton = new ImageButton(activity);
        expandButton.setLayoutParams(buttonParams);
        expandButton.setBackgroundDrawable(DrawableUtil.loadBitmapDrawable(config.getExpandIcon()));

        buttonContainer.addView(expandButton);
        // Expand button and its container stay invisible until openMenu shows them.
        expandButton.setVisibility(View.INVISIBLE);
        buttonContainer.setVisibility(View.INVISIBLE);

        // 创建动画
        showAnimation = new AnimationSet(true);

        AlphaAnimation alpha = new AlphaAnimation(0.1f, 0.5f);
        alpha.setDuration(200);
        alpha.setStartOffset(0);

        ScaleAnimation sa = new ScaleAnimation(0.6f, 1.0f, 0.6f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        sa.setDuration(200);
        sa.setStartOffset(0);

        AlphaAnimation alpha2 = new AlphaAnimation(0.5f, 0.0f);
        alpha2.setDuration(10);
        alpha2.setStartOffset(200);

        showAnimation.addAnimation(alpha);
        showAnimation.addAnimation(sa);
        showAnimation.addAnimation(alpha2);
        // Fill-after keeps the set's final state, which ends fully transparent after the last
        // fade.
        showAnimation.setFillAfter(true);

        // 关闭浮标视图的硬件加速
        disableHardwareLayer(buttonContainer);
        // Software layers are set on both window roots when the view reports hardware
        // acceleration.
        disableHardwareLayer(floatRoot);

        BubbleView bubble = new BubbleView(activity,
                floatingButton, config.getBubbleConfig());

        floatingButton.setBubbleView(bubble);
        if (SystemConfigCtrl.isRequesting()) {
            SystemConfigCtrl.asyncGetFloatMenuConfig(2);
        }

        initMenu();

        statusBarHeight = WindowUtil.getStatusBarHeight(activity);

        hiddenMoveHelper = new HiddenMoveHelper();
        hiddenMoveHelper.init(activity, config.getHiddenAreaConfig());

        // The flag is read once here, so changing it later does not affect this instance's
        // snapping.
        edgeSnapper = new EdgeSnapper(floatingButton, config, isFlagEnabled("disableMoveToSideAnimation"));

    }

    /**
     * Runs on each drag step. The helper's area array is read with [0] and [1] as horizontal
     * bounds and [2] as the top edge; the button counts as inside once its bottom reaches the top
     * and it overlaps horizontally. Example: area [300, 700, 1600] with a 150 px button matches y
     * >= 1450 and x from 150 to 700.
     */
    private void updateHiddenState() {

        // With the flag set, nothing is updated and inHiddenArea keeps its last value.
        if (!isFlagEnabled("disableHiddenMove")) {
            // Re-creates the helper if it is missing, since it is used on every move.
            if (hiddenMoveHelper == null) {
                hiddenMoveHelper = new HiddenMoveHelper();
                hiddenMoveHelper.init(activity, config.getHiddenAreaConfig());
            }

            hiddenMoveHelper.setActive(true);

            int[] sideRect = hiddenMoveHelper.getHiddenArea(screenWidth, screenHeight, statusBarHeight);
            if (layoutParams.y >= sideRect[2] - buttonHeight && layoutParams.x >= sideRect[0] - buttonWidth &&
                    layoutParams.x <= sideRect[1]) {
                inHiddenArea = true;
                hiddenMoveHelper.enterArea();
            } else {
                inHiddenArea = false;
                hiddenMoveHelper.leaveArea();
            }
        }
    }

    /**
     * Called after each drop so the helper stops showing its active state.
     */
    private void resetHiddenMove() {
        if (hiddenMoveHelper != null) {
            hiddenMoveHelper.setActive(false);
        }
    }

    /**
     * 
     * 移除浮标菜单
     * 
     **/

    private void removeFloater() {
        // Views are removed if attached or merely hidden. They are then nulled, so a later call
        // finds nothing left to remove or unregister and returns.
        if (floatRoot == null) {
            return;
        }
        if (attached || floatRoot.getVisibility() == View.GONE) {

            windowManager.removeViewImmediate(buttonContainer);
            windowManager.removeViewImmediate(floatRoot);
            buttonContainer = null;
            floatRoot = null;
            attached = false;
        }
        // Receivers, the shake listener and both timers are released on every call, so no pending
        // close, snap or fade task remains scheduled.
        unregisterBubbleReceiver();
        menuBuilder.unregisterBubbleReceiver();
        unregisterShakeListener();
        cancelMenuHide();
        cancelAutoHide();
    }

    /**
     * 
     * 保存浮标菜单的位置信息
     * 
     **/

    private void saveFloaterPosition() {
        // Stores the last drop point under the keys that computeLayoutParams last picked, so the
        // next show of this activity in this orientation restores it.
        SdkPrefs.putInt(activity, positionKeyX, lastDragEndPosition.x);
        SdkPrefs.putInt(activity, positionKeyY, lastDragEndPosition.y);
    }

    /**
     * Stacks two layers in one frame: the arrow background sized to the menu width and, above it,
     * the horizontal item container. The arrow starts anchored right, the same layout closeMenu
     * restores, and the items stay hidden until an open reveals them.
     */
    private FrameLayout createMenuFrame() {

        menuFrame = new FrameLayout(activity);
        arrowContainer = new RelativeLayout(activity);
        arrowView = new ImageView(activity);

        arrowView.setBackgroundDrawable(rightArrowDrawable);

        android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        arrowContainer.addView(arrowView, params);
        int toWidth = calculateMenuWidth();
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(toWidth, buttonHeight);
        menuFrame.addView(arrowContainer, p);

        menuContainer = new LinearLayout(activity);
        menuContainer.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        menuContainer.addView(menuView, linearParams);
        FrameLayout.LayoutParams p2 = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        menuFrame.addView(menuContainer, p2);
        menuContainer.setVisibility(View.INVISIBLE);

        return menuFrame;
    }

    private void initMenu() {
        // Cleared first so refreshMenuView does not rebuild again for the same config.
        menuItemsChanged = false;
        menuBuilder = new MenuBuilder(activity, menuHost);

        menuView = menuBuilder.getMenuView();

        // Without any config, the five default items are used.
        if (menuItemsConfig == null || menuItemsConfig.length() <= 0) {
            menuItemsConfig = buildDefaultMenuConfig();
        }

        if (menuItemsConfig != null) {
            menuView.updateItems(menuItemsConfig);
        }

        // Example: a computed 567 px plus 4dp at 3 px per dp gives 579.
        menuWidth = calculateMenuWidth() + DisplayUtil.dipToPx(4);

        // 菜单背景
        leftArrowDrawable = loadNinePatch(menuBuilder.getLeftBackgroundName());
        rightArrowDrawable = loadNinePatch(menuBuilder.getRightBackgroundName());

        // 展开菜单的popup
        menuPopupContent = createMenuFrame();

        // Notifies the builder once the views exist, before the popup wraps them.
        menuBuilder.onMenuCreated();

        menuPopup = new PopupWindow(menuPopupContent,
                ViewGroup.LayoutParams.WRAP_CONTENT, buttonHeight);
        // A non-null background is what lets PopupWindow react to outside touches on older
        // platform versions.
        menuPopup.setBackgroundDrawable(new BitmapDrawable());
        menuPopup.setOutsideTouchable(true);
        menuPopup.setTouchable(true);
        
        // An outside touch closes the menu unless it lands inside the button's rectangle (strict
        // bounds); a tap on the button is left to the button's listener, so the menu is not closed
        // and reopened by the same tap.
        menuPopup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    int x = (int) event.getRawX();
                    int y = (int) event.getRawY();

                    int floatX = layoutParams.x;
                    int floatY = layoutParams.y;

                    if (!(x > floatX && x < floatX + buttonWidth &&
                            y > floatY && y < floatY + buttonHeight)) {
                        closeMenu();
                    }
                }

                // Returning false lets the popup handle the event as usual.
                return false;
            }

        });
        // Style 0 turns off the popup's own window animation, leaving only MenuAnimTask's width
        // animation.
        menuPopup.setAnimationStyle(0);

    }

    /**
     * Builds five entries, one per business key, in display order.
     */
    private JSONArray buildDefaultMenuConfig() {
        JSONArray cfg = null;
        try {
            cfg = new JSONArray();
            cfg.put(new JSONObject().put("business", "user_center"));
            cfg.put(new JSONObject().put("business", "codecenter"));
            cfg.put(new JSONObject().put("business", "bbs"));
            cfg.put(new JSONObject().put("business", "strategy"));
            cfg.put(new JSONObject().put("business", "feedback"));
        } catch (Exception e) {

        }
        return cfg;
    }

    /**
     * Called each time the menu opens, so a config changed with setMenuItemsConfig takes effect at
     * the next open.
     */
    private void refreshMenuView() {
        if (menuItemsChanged && menuItemsConfig != null) {
            Logger.debug(TAG, "updateMenuView", "需要更新菜单视图，showMenuItemsConfig:"
                    + menuItemsConfig.toString());
            initMenu();
        } else {
            Logger.debug(TAG, "updateMenuView", "不需要更新菜单视图");
        }

    }

    /**
     * Adds up the notification counts for the keys of the current menu items; with no items the
     * result is 0.
     */
    private int countMenuBadges() {
        int sum = 0;
        Map<String, MenuItemView> m = menuView.getItemViews();
        for (Map.Entry<String, MenuItemView> entry : m.entrySet()) {
            sum += BubbleCounter.getNotificationNumber(entry.getKey());
        }
        return sum;
    }

    private void closeMenu() {
        // Closing also counts for the tap debounce, so a tap within 200 ms of closing does
        // nothing.
        lastToggleTime = System.currentTimeMillis();
        menuView.collapseItems();
        menuClosed = true;
        menuPopup.dismiss();
        floatingButton.showBubble();

        // Items are hidden and the arrow is re-anchored right, matching the starting layout that
        // openMenu changes per side.
        menuContainer.setVisibility(View.INVISIBLE);
        android.widget.RelativeLayout.LayoutParams ap = new android.widget.RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ap.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        arrowView.setLayoutParams(ap);
    }

    // 显示隐藏浮标确认框
    private void showConfirmDialog() {

        if (!SdkPrefs.isHideConfirmDisabled()) {
            if (confirmDialog == null) {
                ConfirmDialog.Builder builder = new ConfirmDialog.Builder(activity);
                builder.setConfirmListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        setFloaterVisible(lastTouchOffset[0], lastTouchOffset[1], false);
                        confirmDialog = null;
                        EventTracker.track("FLOATER_BUTTON_HIDDEN");
                    }
                });

                builder.setCancelListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        setFloaterVisible(lastTouchOffset[0], lastTouchOffset[1], true);
                        confirmDialog = null;
                    }
                });

                confirmDialog = builder.create();

                confirmDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                            setFloaterVisible(lastTouchOffset[0], lastTouchOffset[1], true);
                        }
                        // Returning false lets the dialog's default back handling proceed after
                        // the button is shown again.
                        return false;
                    }
                });
            }

            // Shown before the hide so the hide event is not tracked while the dialog shows.
            confirmDialog.show();
            setFloaterVisible(lastTouchOffset[0], lastTouchOffset[1], false);
        } else {
            setFloaterVisible(lastTouchOffset[0], lastTouchOffset[1], false);
        }
    }

    /**
     * Width is 27dp per item, plus 6dp, plus the first item's left and right margins (in dp) once
     * per gap, with one more gap than items. Example at 3 px per dp with 5 items and margins 4 and
     * 4: 405 + 18 + 24 * 6 = 567 px.
     */
    private int calculateMenuWidth() {
        int x = 0;
        int itemNum = menuView.getItemViews().size();

        List<MenuItemConfig> configs = menuBuilder.getMenuConfig().getItems();
        if (itemNum > 0) {
            x = DisplayUtil.dipToPx(27) * itemNum;
            int gap = configs.get(0).getMarginLeft();
            int padding = configs.get(0).getMarginRight();
            x += DisplayUtil.dipToPx(6) + DisplayUtil.dipToPx(padding + gap) * (itemNum + 1);
        }
        return x;
    }

    /**
     * Animation is off when the flag is set or when the screen is narrower than the menu, the
     * button and the 15dp overshoot put together.
     */
    private Boolean isMenuAnimationDisabled() {
        Boolean disableAll = isFlagEnabled("disableFloatMenuAnimation");
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        int realWidth = dm.widthPixels;
        int neededWidth = menuWidth + buttonWidth + DisplayUtil.dipToPx(15);
        if (realWidth < neededWidth) {
            disableAll = true;
        }
        return disableAll;
    }

    /**
     * Picks an asset bucket from densityDpi: 480 and up uses _xxh, 320 and up _xh, 240 and up _h,
     * and everything lower _m. An exact bucket match decodes at that density; any other density is
     * decoded and scaled to the button height. Example: 420 dpi loads the _xh asset and scales it,
     * while 320 dpi loads it unscaled.
     */
    private NinePatchDrawable loadNinePatch(String prefix) {
        String fileName = null;
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        int dpi = dm.densityDpi;

        int newDpi;
        Boolean needScale = true;
        if (dpi >= DisplayMetrics.DENSITY_XXHIGH) {
            fileName = prefix + "_xxh.9.png";
            newDpi = DisplayMetrics.DENSITY_XXHIGH;
            needScale = (dpi == DisplayMetrics.DENSITY_XXHIGH) ? false : true;
        } else if (dpi >= DisplayMetrics.DENSITY_XHIGH) {
            fileName = prefix + "_xh.9.png";
            newDpi = DisplayMetrics.DENSITY_XHIGH;
            needScale = (dpi == DisplayMetrics.DENSITY_XHIGH) ? false : true;
        } else if (dpi >= DisplayMetrics.DENSITY_HIGH) {
            fileName = prefix + "_h.9.png";
            newDpi = DisplayMetrics.DENSITY_HIGH;
            needScale = (dpi == DisplayMetrics.DENSITY_HIGH) ? false : true;
        } else if (dpi > DisplayMetrics.DENSITY_DEFAULT) {
            fileName = prefix + "_m.9.png";
            newDpi = DisplayMetrics.DENSITY_DEFAULT;
            needScale = (dpi == DisplayMetrics.DENSITY_DEFAULT) ? false : true;
        } else {
            fileName = prefix + "_m.9.png";
            newDpi = DisplayMetrics.DENSITY_DEFAULT;
        }
        NinePatchDrawable npd = null;
        InputStream is = null;
        try {
            is = UiRexConfig.openFileInCurrentRexProj(fileName);
            Rect outPadding = new Rect();
            if (needScale) {

                Bitmap source = BitmapFactory.decodeStream(is, outPadding, null);
                byte data[] = source.getNinePatchChunk();

                // Example: a 150 px button over a 50 px tall asset gives a scale of 3.0 for both
                // axes.
                float scale = (float) buttonHeight / (float) source.getHeight();
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                Bitmap resultBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(),
                        source.getHeight(), matrix, false);
                // 按缩放比例调整九宫格分割点数据
                int sum = (data[1] + data[2]) * 4 + 32;
                for (int i = 32; i < sum; i++) {
                    data[i] = (byte) (data[i] * scale);
                }
                npd = new NinePatchDrawable(GlobalVars.context.getResources(), resultBitmap, data,
                        outPadding, null);
                // Target density follows the screen, so the drawable is drawn at device size.
                npd.setTargetDensity(dm);
            } else {

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inDensity = newDpi;
                Bitmap source = BitmapFactory.decodeStream(is, outPadding, options);
                byte data[] = source.getNinePatchChunk();

                npd = new NinePatchDrawable(GlobalVars.context.getResources(), source, data,
                        outPadding, null);
                npd.setTargetDensity(dm);

            }

        } catch (IOException e) {
            Logger.report(TAG, "getNiceDrawableFromName", "io", "failed read file " + fileName,
                    e, 3, "core_3.4.17");

        } catch (Exception e) {
            Logger.report(TAG, "getNiceDrawableFromName", "io", "failed read file " + fileName,
                    e, 3, "core_3.4.17");
        }
        // Closed on every path, including after a failed decode.
        StreamUtils.closeQuietly(is);
        return npd;
    }

    public void unregisterBubbleReceiver() {
        activity.unregisterReceiver(bubbleUpdateReceiver);
    }

    /**
     * 设置浮标的可见性
     * 
     * @param xPercent
     *            x方向屏幕的百分比，不在0~100之间时使用配置值
     * @param yPercent
     *            y方向的百分比
     * @param visible
     *            是否可见
     * 
     **/

    public void setFloaterVisible(double xPercent, double yPercent, boolean visible) {
    	if(FloatMenuRegistry.floaterDisabled){
    		return;
    	}
        if (visible) {
            if (attached) {
                if (menuPopup.isShowing()) {
                    menuPopup.dismiss();
                    menuClosed = true;
                }
                // An attached button re-reads its saved position, so a show request also
                // repositions it.
                WindowManager.LayoutParams params = computeLayoutParams(xPercent, yPercent);
                windowManager.updateViewLayout(buttonContainer, params);
                windowManager.updateViewLayout(floatRoot, params);
            } else {
                if (floatRoot.getVisibility() == View.GONE) {
                    floatRoot.setVisibility(View.VISIBLE);
                    // Brings the button back to full opacity and stops any pending snap animation
                    // before choosing a timer.
                    fadeController.restore();
                    edgeSnapper.cancel();
                    floatingButton.setButtonAlpha(config.getNormalAlpha());

                    boolean onSide = false;
                    int xVal = layoutParams.x;
                    Boolean isPortrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
                    // Portrait always takes the snap path; landscape takes it only within
                    // edgeThreshold pixels of either edge, using the position kept from before the
                    // hide.
                    if (!isPortrait && (xVal > edgeThreshold &&
                            xVal < screenWidth - edgeThreshold - buttonWidth)) {
                        onSide = false;
                    } else {
                        onSide = true;
                    }
                    if (xVal >= screenWidth / 2 - buttonWidth / 2) {
                        onRightSide = true;
                    } else {
                        onRightSide = false;
                    }
                    if (onSide) {
                        scheduleMenuHide();
                    } else {
                        scheduleAutoHide();
                    }

                } else {
                    WindowManager.LayoutParams params = computeLayoutParams(xPercent, yPercent);
                    // buttonContainer is added first and floatRoot after it, so the floating
                    // button lies above the expand button at the same position.
                    windowManager.addView(buttonContainer, params);

                    windowManager.addView(floatRoot, params);
                }
                attached = true;

                // The show event is skipped while the confirm dialog is up, so a cancelled hide is
                // not counted.
                if (confirmDialog == null || !confirmDialog.isShowing()) {
                    EventTracker.track("FLOATER_BUTTON_SHOW");
                }

            }

        } else {
            if (attached) {
                expandButton.setVisibility(View.INVISIBLE);
                buttonContainer.setVisibility(View.INVISIBLE);
                floatRoot.setVisibility(View.GONE);
                expandButton.setVisibility(View.INVISIBLE);
                buttonContainer.setVisibility(View.INVISIBLE);
                attached = false;

                // A hide triggered by the confirm dialog is tracked by its confirm button instead.
                if (confirmDialog == null || !confirmDialog.isShowing()) {
                    EventTracker.track("FLOATER_BUTTON_HIDDEN");
                }

            }
        }
    }

    public void unregisterShakeListener() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(shakeListener);
        }
    }

    /* 处理移动 */

    // 按下时的触摸坐标
    float[] lastTouchOffset = new float[] {
            0, 0
    };

    /**
     * Drag threshold in pixels, converted from the config's dp value in attach.
     */
    private int touchSlop;
    /**
     * Window position when the gesture started; it is refreshed on every event until a drag begins
     * and is the base for the slop test.
     */
    private int touchStartX;

    private int touchStartY;
    @SuppressLint("ClickableViewAccessibility")
    View.OnTouchListener floatTouchListener = new View.OnTouchListener() {
        // Time of the last move that was applied, used to throttle window updates.
        long lastMoveTime = System.currentTimeMillis();

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // 只有未拖动的情况下才记录起始位置
            if (!isDragging) {
                touchStartX = layoutParams.x;
                touchStartY = layoutParams.y;
            }

            final float touchX = event.getX();
            final float touchY = event.getY();

            // 动态获取当前屏幕的宽和高
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;

            // Any touch cancels both pending timers; ACTION_UP schedules one of them again.
            cancelMenuHide();
            cancelAutoHide();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // Returns the button to full opacity and stops any snap animation as soon as
                    // the finger lands.
                    fadeController.restore();
                    edgeSnapper.cancel();
                    floatingButton.setButtonAlpha(config.getNormalAlpha());
                    lastTouchOffset[0] = touchX;
                    lastTouchOffset[1] = touchY;
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    final long now = System.currentTimeMillis();
                    // Applies moves at most every 25 ms. Skipped events are not lost: the touch
                    // point is relative to the button, which moves with the window, so the next
                    // delta holds all the motion since the last update.
                    if (now - lastMoveTime > 25) {
                        lastMoveTime = now;
                        layoutParams.x += (int) (touchX - lastTouchOffset[0]);
                        layoutParams.y += (int) (touchY - lastTouchOffset[1]);

                        if (!isDragging) {
                            // Example with a 24 px slop: moving 10 px right and 5 px down keeps
                            // this a tap, so the window is not moved yet.
                            if (Math.abs(layoutParams.x - touchStartX) <= touchSlop &&
                                    Math.abs(layoutParams.y - touchStartY) <= touchSlop) {
                                return false;
                            }

                            // The first real drag closes the menu, so later taps open it again.
                            isDragging = true;
                            menuClosed = true;
                            menuPopup.dismiss();
                            windowManager.updateViewLayout(floatRoot, layoutParams);
                            updateHiddenState();
                            return false;
                        }
                        windowManager.updateViewLayout(floatRoot, layoutParams);
                        updateHiddenState();

                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    int floatX = layoutParams.x;

                    // true表示需要吸附到左右边缘
                    Boolean enableH = true;
                    if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                            && floatX > edgeThreshold && floatX < screenWidth - edgeThreshold - buttonWidth) {
                        int menuRequiredWidth = 0;
                        if (isMenuAnimationDisabled()) {
                            menuRequiredWidth = menuWidth * 2 + buttonWidth;
                        } else {
                            menuRequiredWidth = (menuWidth + DisplayUtil.dipToPx(15)) * 2 +
                                    buttonWidth;
                        }
                        if (screenWidth >= menuRequiredWidth) {
                            enableH = false;
                        }
                    }

                    // No drag means a tap: the side of the screen decides where the menu opens,
                    // and a second tap within 200 ms of the last open or close is ignored.
                    if (!isDragging) {
                        EventTracker.trackStat("st_float_button_c");
                        long now = System.currentTimeMillis();
                        if (now - lastToggleTime >= 200) {
                            if (floatX >= screenWidth / 2 - buttonWidth / 2) {
                                if (menuClosed) {
                                    openMenu(false);
                                } else {
                                    closeMenu();
                                }
                                onRightSide = true;
                            } else {
                                if (menuClosed) {
                                    openMenu(true);
                                } else {
                                    closeMenu();
                                }
                                onRightSide = false;
                            }

                        }
                        // Docked buttons get the close-and-snap timer, and freely placed ones the
                        // fade timer.
                        if (enableH) {
                            scheduleMenuHide();
                        } else {
                            scheduleAutoHide();
                        }

                    } else {
                        if (enableH) {// 水平
                            if (floatX >= screenWidth / 2 - buttonWidth / 2) {
                                // Snapping sets x to 0 or to the full screen width, the right-edge
                                // value computeLayoutParams also uses.
                                layoutParams.x = screenWidth;
                                layoutParams.y += (int) (event.getY() - lastTouchOffset[1]);
                                onRightSide = true;
                            } else {
                                layoutParams.x = 0;
                                layoutParams.y += (int) (event.getY() - lastTouchOffset[1]);
                                onRightSide = false;
                            }
                            windowManager.updateViewLayout(buttonContainer, layoutParams);
                            windowManager.updateViewLayout(floatRoot, layoutParams);
                            scheduleMenuHide();
                        } else {
                            // 上下左右可拖动模式
                            layoutParams.x += (int) (event.getX() - lastTouchOffset[0]);
                            layoutParams.y += (int) (event.getY() - lastTouchOffset[1]);
                            windowManager.updateViewLayout(buttonContainer, layoutParams);
                            windowManager.updateViewLayout(floatRoot, layoutParams);
                            scheduleAutoHide();
                        }
                        // The drop point becomes the saved position for this activity class and
                        // orientation.
                        lastDragEndPosition.set(layoutParams.x, layoutParams.y);
                        saveFloaterPosition();
                        isDragging = false;
                        resetHiddenMove();
                        // A drop inside the hidden area asks for confirmation before hiding the
                        // button.
                        if (inHiddenArea) {
                            showConfirmDialog();
                        }
                    }

                    break;
                }
                default:

                    break;
            }
            return false;
        }
    };

    /**
     * Stops the close-and-snap timer if one is pending.
     */
    public synchronized void cancelMenuHide() {
        if (hideMenuTimer != null) {
            hideMenuTimer.cancel();
            hideMenuTimer = null;
        }
    }

    /**
     * 在浮标菜单隐藏一段时间自动隐藏浮标按钮
     * 
     */
    public void scheduleAutoHide() {
        cancelAutoHide();
        autoHideTimer = new Timer();
        autoHideTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                GlobalVars.globalHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        fadeController.fade();
                        if (!menuClosed) {
                            closeMenu();
                        }
                    }
                });
            }
        }, autoHideDelay * 1000);
    }

    public synchronized void cancelAutoHide() {
        if (autoHideTimer != null) {
            autoHideTimer.cancel();
            autoHideTimer = null;
        }
    }

    /**
     * Replaces any pending timer; when it fires on the main thread, an open menu is closed and the
     * button snaps to the side recorded in onRightSide.
     */
    public void scheduleMenuHide() {
        cancelMenuHide();
        hideMenuTimer = new Timer();
        hideMenuTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (edgeSnapper != null) {
                    GlobalVars.globalHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!menuClosed) {
                                closeMenu();
                            }
                            edgeSnapper.snapToSide(onRightSide);
                        }
                    });
                }
            }
        }, menuHideDelay * 1000);
    }

    /**
     * Removal must run on the main thread, so calls from other threads post it to the main looper;
     * hiddenMoveHelper is released right after removal.
     */
    public synchronized void destroy() {
        // 确保在主线程中移除浮标
        if (Looper.myLooper() == Looper.getMainLooper()) {
            removeFloater();
            hiddenMoveHelper.release();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    removeFloater();
                    hiddenMoveHelper.release();
                }
            });
        }
    }

}
