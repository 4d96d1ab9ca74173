/*
 * Root layout for the bridge's page that clips its children to a rounded rectangle and infers
 * soft-keyboard show and hide from measure passes. Each onMeasure compares the new size with the
 * last one, and when only the height changed it asks the registered WebBridge to fire a document
 * event in the page.
 */
package cn.uc.gamesdk.bridge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.RelativeLayout;

import cn.uc.gamesdk.lib.util.DisplayUtil;

/**
 * 圆角的根布局：高度因软键盘弹出而变小（或恢复）时，通知所注册的桥向页面发出showkeyboard / hidekeyboard事件。
 */
public class RelativeLayoutSoftKeyboardDetectRound extends RelativeLayout {
	private static final int CORNER_DIP = 5;
	private WebBridge keyboardListener = null;
	/**
	 * Last measured size; a zero height means no measure pass has happened yet, so the first pass
	 * never fires an event.
	 */
	private int oldHeight = 0;
	private int oldWidth = 0;
	private final Path clipPath = new Path();

	public RelativeLayoutSoftKeyboardDetectRound(Context context) {
		super(context);
	}

	public void registerKeyboardListener(WebBridge bridge) {
		keyboardListener = bridge;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// 宽度不变而高度变化才是软键盘引起的（宽度变化是转屏）
		if (keyboardListener != null && oldHeight != 0 && width == oldWidth && height != oldHeight) {
			// A shrinking height at the same width, such as 1800 to 1100 px, is read as the
			// keyboard opening.
			String event = height < oldHeight ? "showkeyboard" : "hidekeyboard";
			keyboardListener.sendJavascript("bridge.fireDocumentEvent('" + event + "');");
		}
		oldHeight = height;
		oldWidth = width;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		float radius = DisplayUtil.dipToPx(CORNER_DIP);
		clipPath.reset();
		clipPath.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(clipPath);
		super.dispatchDraw(canvas);
		canvas.restore();
	}
}
