/*
 * Manages a drop-zone window anchored at the bottom centre of the activity. init reads the normal
 * image, the highlighted image and the size from JSON, then adds a hidden image view through the
 * WindowManager. During a drag, setActive shows or hides the zone, enterArea and leaveArea swap
 * its image, and getHiddenArea gives its bounds for hit tests. release removes the window. init
 * must run before enterArea or leaveArea, since they use the view directly.
 */
package cn.uc.gamesdk.core.view.floater;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import org.json.JSONObject;

import cn.uc.gamesdk.core.view.DrawableUtil;
import cn.uc.gamesdk.lib.util.DisplayUtil;

/**
 * 拖动浮标时屏幕底部居中显示的隐藏区域：浮标拖入其中放下即隐藏。
 */
public class HiddenMoveHelper {
	private WindowManager windowManager = null;
	private ImageView areaView = null;
	private Drawable normalIcon = null;
	private Drawable activeIcon = null;
	private int width;
	private int height;

	/**
	 * @param config 隐藏区域的配置（FloaterConfig.getHiddenAreaConfig），没有的项取默认值
	 */
	public void init(Activity activity, JSONObject config) {
		normalIcon = DrawableUtil.loadBitmapDrawable(config.optString("icon", "conf/floater/float_hidden.png"));
		activeIcon = DrawableUtil.loadBitmapDrawable(config.optString("activeIcon", "conf/floater/float_hidden_active.png"));
		// Missing width and height fall back to 120 by 60 dp. They are converted to pixels here so
		// getHiddenArea can work in pixels.
		width = DisplayUtil.dipToPx(config.optInt("width", 120));
		height = DisplayUtil.dipToPx(config.optInt("height", 60));
		windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		areaView = new ImageView(activity);
		areaView.setScaleType(ImageView.ScaleType.FIT_XY);
		areaView.setImageDrawable(normalIcon);
		areaView.setVisibility(View.GONE);
		// FLAG_NOT_TOUCHABLE lets touches pass through to the floating button and the game, so the
		// zone is only a visual target. Hits are tested by coordinates instead.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height,
				WindowManager.LayoutParams.TYPE_APPLICATION, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSPARENT);
		params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		windowManager.addView(areaView, params);
	}

	/**
	 * 显示或隐藏隐藏区域
	 */
	public void setActive(boolean active) {
		if (areaView != null) {
			areaView.setVisibility(active ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * @return 隐藏区域在浮标窗口坐标中的范围：[0]左边界x，[1]右边界x，[2]上边界y
	 */
	public int[] getHiddenArea(int screenWidth, int screenHeight, int statusBarHeight) {
		// The zone is centred horizontally and sits on the bottom, with the status bar height
		// subtracted. For example, a 1080x1920 screen, a 60 px status bar and a 240x120 zone give
		// {420, 660, 1740}.
		return new int[] { (screenWidth - width) / 2, (screenWidth + width) / 2,
				screenHeight - statusBarHeight - height };
	}

	/**
	 * 浮标进入隐藏区域：高亮
	 */
	public void enterArea() {
		areaView.setImageDrawable(activeIcon);
	}

	public void leaveArea() {
		areaView.setImageDrawable(normalIcon);
	}

	public void release() {
		if (areaView != null) {
			// removeViewImmediate detaches the view synchronously. Clearing the field makes a
			// second release do nothing.
			windowManager.removeViewImmediate(areaView);
			areaView = null;
		}
	}
}
