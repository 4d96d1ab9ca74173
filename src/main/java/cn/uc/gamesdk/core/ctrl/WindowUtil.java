/*
 * Reads the status bar height and saves a screenshot of an activity's window, both starting from
 * the activity's decor view. The height comes from the visible display frame, with the platform
 * dimension resource as a fallback. The screenshot draws that view into a bitmap and writes it as
 * a PNG under the public pictures directory, then a toast reports the path or the failure.
 */
package cn.uc.gamesdk.core.ctrl;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import cn.uc.gamesdk.lib.app.AppContext;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.util.StreamUtils;

/**
 * 窗口工具：状态栏高度，截屏。
 */
public class WindowUtil {
	private static final String TAG = "WindowUtil";

	/**
	 * @return 状态栏的高度（像素）
	 */
	public static int getStatusBarHeight(Activity activity) {
		Rect frame = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		// A top of 0 gives no height, so the platform's status_bar_height dimension is read
		// instead; an identifier of 0 means the resource is absent and the result is 0.
		if (frame.top > 0) {
			return frame.top;
		}
		int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
	}

	/**
	 * 截取游戏界面，保存为图片目录下的PNG文件，并提示保存的位置
	 */
	public static void takeScreenshot(Activity activity) {
		View view = activity.getWindow().getDecorView();
		// A view that has not been laid out has zero size, and Bitmap.createBitmap throws for a
		// zero width or height, so the method reports failure and returns early.
		if (view.getWidth() <= 0 || view.getHeight() <= 0) {
			AppContext.showToast("截屏失败");
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// The millisecond timestamp in the name keeps successive screenshots from overwriting each
		// other.
		File file = new File(dir, "screenshot_" + System.currentTimeMillis() + ".png");
		FileOutputStream out = null;
		try {
			// The result of mkdirs is not checked; if the directory cannot be made, the
			// FileOutputStream constructor throws and the IOException branch reports the failure.
			dir.mkdirs();
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			AppContext.showToast("截屏已保存到" + file.getPath());
		} catch (IOException e) {
			Logger.error(TAG, "takeScreenshot", "保存截屏失败", e);
			AppContext.showToast("截屏失败");
		} finally {
			// The finally block closes the stream and recycles the bitmap on both the success and
			// failure paths, since the bitmap is not used after this method.
			StreamUtils.closeQuietly(out);
			bitmap.recycle();
		}
	}
}
