package cn.uc.gamesdk.lib.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.log.Logger;

import java.io.IOException;
import java.io.InputStream;

/**
 * 图片读取
 */
public class ImageUtil {
	private static final String TAG = "ImageUtil";

	/**
	 * @return asset中的图片，读取失败时为null
	 */
	public static Bitmap loadAssetBitmap(Context context, String path) {
		InputStream in = null;
		try {
			in = context.getAssets().open(path);
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			Logger.error(TAG, "loadAssetBitmap", "读取图片失败：" + path, e);
			return null;
		} finally {
			StreamUtils.closeQuietly(in);
		}
	}

	public static Drawable toDrawable(Bitmap bitmap) {
		return new BitmapDrawable(GlobalVars.context.getResources(), bitmap);
	}
}
