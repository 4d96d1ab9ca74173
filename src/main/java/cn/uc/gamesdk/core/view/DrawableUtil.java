/*
 * Builds and loads Android drawables for the SDK's views: it converts dp to pixels, reads plain
 * and nine-patch images from the current project through UiRexConfig, and composes rounded,
 * rotated and state-dependent drawables. The file loaders return null on read errors instead of
 * throwing, so the selector builders can be handed null entries. Several methods read the
 * application context from GlobalVars or AppContext, which must be set before they run.
 */
package cn.uc.gamesdk.core.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.DisplayMetrics;

import cn.uc.gamesdk.core.config.UiRexConfig;
import cn.uc.gamesdk.core.view.drawable.RoundedDrawableBuilder;
import cn.uc.gamesdk.lib.app.AppContext;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.util.ImageUtil;
import cn.uc.gamesdk.lib.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * 获取背景工具类
 */
public class DrawableUtil {

	private static final String LOG_TAG = "DrawableUtil";

	public static float dpToPx(float dp) {
		DisplayMetrics metrics = GlobalVars.context.getResources().getDisplayMetrics();
		// Scales by densityDpi over the 160 dpi baseline and does not round: at 480 dpi, 10 dp
		// gives 10 * 3 = 30 px.
		return dp * (metrics.densityDpi / 160f);
	}

	public static int dpToPxRounded(int value) {
		float scale = AppContext.getContext().getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds positive input to the nearest pixel: 3 dp at density
		// 1.5 gives 4.5 + 0.5 = 5 px.
		return (int) (value * scale + 0.5f);
	}

	/**
	 * Drawable 转成 Bitmap
	 */
	public static Bitmap toBitmap(Drawable drawable) {
		// The drawable is drawn at its intrinsic size, so it needs a positive intrinsic width and
		// height; Bitmap.createBitmap rejects zero or negative sizes such as the -1 reported by
		// drawables that have none.
		int w = drawable.getIntrinsicWidth(), h = drawable.getIntrinsicHeight();
		// Non-opaque drawables keep an alpha channel in ARGB_8888; fully opaque ones use RGB_565,
		// which has no alpha and takes two bytes per pixel.
		Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
				: Config.RGB_565;
		Bitmap bitmap = Bitmap.createBitmap(w, h, config);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * 读取当前工程中的图片文件，读取失败返回 null
	 */
	@SuppressLint("NewApi")
	public static BitmapDrawable loadBitmapDrawable(String fileName) {
		Context context = GlobalVars.context;
		InputStream is = null;
		try {
			is = UiRexConfig.openFileInCurrentRexProj(fileName);
			return new BitmapDrawable(context.getResources(), is);
		} catch (IOException ex) {
			Logger.error("getDrawableByFileName", "getAssetDrawable", ex.getMessage());
			return null;
		} finally {
			// Runs after the return value has been built, on both the success and the error path.
			StreamUtils.closeQuietly(is);
		}
	}

	public static Drawable createRoundedDrawable(int bgColor, int borderColor) {
		int[] colors = { bgColor, bgColor };
		// Both gradient stops use the same color, giving a flat fill; corner radius 8 and stroke
		// width 1 are raw pixels and are not scaled by density.
		GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
		// 设置圆角
		drawable.setCornerRadius(8);
		// 设置边框
		drawable.setStroke(1, borderColor);
		return drawable;
	}

	public static Drawable createStateDrawable(int bgColor, int bgPressColor, int borderColor) {
		Drawable bgDrawable = createRoundedDrawable(bgColor, borderColor);
		Drawable bgPressDrawable = createRoundedDrawable(bgPressColor, borderColor);
		StateListDrawable drawable = new StateListDrawable();
		// Disabled state comes first, so a disabled button never shows the pressed look; any other
		// state gets the normal drawable.
		drawable.addState(new int[] { -android.R.attr.state_enabled }, bgDrawable);
		drawable.addState(new int[] { android.R.attr.state_pressed }, bgPressDrawable);
		drawable.addState(new int[] {}, bgDrawable);
		return drawable;
	}

	public static Drawable createButtonDrawable(int bgColor, int bgPressColor, int borderColor,
			int cornerRadius) {
		return new RoundedDrawableBuilder(bgColor, bgPressColor, borderColor, cornerRadius).build();
	}

	public static Drawable createSelector(Drawable bgDrawable, Drawable bgPressDrawable) {
		StateListDrawable drawable = new StateListDrawable();
		// The pressed entry must come before the empty state set, because a StateListDrawable uses
		// the first matching entry and an empty set matches every state.
		drawable.addState(new int[] { android.R.attr.state_pressed }, bgPressDrawable);
		drawable.addState(new int[] {}, bgDrawable);
		return drawable;
	}

	public static Drawable decodeRotated(InputStream is) {
		Matrix matrix = new Matrix();
		// 做一个旋转的效果
		matrix.setRotate(180);

		// decodeStream returns null for data it cannot decode, and getWidth below then throws; a
		// 180-degree turn keeps the width and height unchanged.
		Bitmap bitmap = BitmapFactory.decodeStream(is);

		Bitmap rotateBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
				matrix, true);
		return new BitmapDrawable(rotateBmp);
	}

	public static StateListDrawable createCheckDrawable() {

		// This same instance is the unchecked state and the base layer of the checked state, with
		// the tick image drawn on top, so any change to it shows in both.
		GradientDrawable uncheckedBack = new GradientDrawable();
		uncheckedBack.setStroke(1, Color.GRAY);
		uncheckedBack.setColor(Color.WHITE);
		uncheckedBack.setCornerRadius(0.5f);
		uncheckedBack.setSize(DrawableUtil.dpToPxRounded(20), DrawableUtil.dpToPxRounded(20));
		uncheckedBack.setBounds(0, 0, 0, 0);

		Bitmap drawableCheck = ImageUtil.loadAssetBitmap(AppContext.getContext(),
				"ucgamesdk/images/uc_agreetick.png");
		LayerDrawable checkedBack = new LayerDrawable(new Drawable[] { uncheckedBack,
				ImageUtil.toDrawable(drawableCheck) });

		StateListDrawable bg = new StateListDrawable();
		bg.addState(new int[] { android.R.attr.state_checked }, checkedBack);
		bg.addState(new int[] { -android.R.attr.state_checked }, uncheckedBack);
		return bg;
	}

	public static Drawable createButtonDrawableCompat(int bgColor, int bgPressColor,
			int borderColor, int cornerRadius) {
		Drawable bgDrawbale = DrawableUtil.createButtonDrawable(bgColor, bgPressColor, borderColor,
				cornerRadius);
		// Below API 17 the builder's drawable is wrapped in a selector ordered disabled, pressed,
		// default, with the pressed look built from the pressed color for both colors; from API 17
		// on the builder's drawable is returned as it is.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			Drawable bgPressDrawbale = DrawableUtil.createButtonDrawable(
					bgPressColor, bgPressColor, borderColor, cornerRadius);

			StateListDrawable stateList = new StateListDrawable();
			stateList.addState(new int[] { -android.R.attr.state_enabled }, bgDrawbale);
			stateList.addState(new int[] { android.R.attr.state_pressed }, bgPressDrawbale);
			stateList.addState(new int[] {}, bgDrawbale);
			return stateList;
		}
		return bgDrawbale;
	}

	public static Drawable rotateDrawable(Drawable drawable) {
		Matrix matrix = new Matrix();
		matrix.setRotate(180);
		// TODO bitmap 没有回收
		Bitmap temp = toBitmap(drawable);
		Bitmap bitmap = Bitmap.createBitmap(temp, 0, 0, temp.getWidth(), temp.getHeight(), matrix,
				true);
		return new BitmapDrawable(bitmap);
	}

	/**
	 * 产生 selector：获得焦点或按下时使用 focusDrawable，否则使用 normalDrawable
	 */
	public static Drawable createFocusSelector(Drawable normalDrawable, Drawable focusDrawable) {
		StateListDrawable drawable = new StateListDrawable();
		// Focused and pressed both map to focusDrawable, and since entries match in order, focus
		// takes precedence over enabled.
		drawable.addState(new int[] { android.R.attr.state_focused }, focusDrawable);
		drawable.addState(new int[] { android.R.attr.state_pressed }, focusDrawable);
		drawable.addState(new int[] { android.R.attr.state_enabled }, normalDrawable);
		return drawable;
	}

	/**
	 * 读取.9.png资源
	 */
	public static Drawable loadNinePatchDrawable(String fileName) {
		Drawable drawable = null;
		InputStream is = null;
		try {
			is = UiRexConfig.openFileInCurrentRexProj(fileName);
			// decodeStream fills this Rect with the padding stored in a nine-patch image, which
			// NinePatchDrawable then uses as its padding.
			Rect bounds = new Rect();
			Bitmap bitmap = BitmapFactory.decodeStream(is, bounds, null);
			byte[] chunk = bitmap.getNinePatchChunk();
			// An image without a nine-patch chunk, such as a plain PNG given a .9.png name, falls
			// back to an unstretched BitmapDrawable.
			if (chunk != null)
				drawable = new NinePatchDrawable(GlobalVars.context.getResources(), bitmap, chunk,
						bounds, null);
			else
				drawable = new BitmapDrawable(bitmap);

		} catch (IOException e) {
			Logger.report(LOG_TAG, "getNiceDrawableFromName", "io", "failed read file " + fileName, e, 3,
					"core_3.4.17");
		} catch (Exception e) {
			// The generic catch also covers a null bitmap from an undecodable file, whose
			// getNinePatchChunk call fails; every failure leaves drawable null.
			Logger.report(LOG_TAG, "getNiceDrawableFromName", "io", "failed read file " + fileName, e, 3,
					"core_3.4.17");
		}
		StreamUtils.closeQuietly(is);
		return drawable;
	}

	/**
	 * 读取界面控件配置中的图片（当前工程的 conf/widgetconf/ 目录），.9.png 按点九图读取；名称为空或读取失败返回 null
	 */
	public static Drawable loadDrawable(Context context, String name) {
		// A null or empty name returns null without opening any file.
		if (name == null || name.length() == 0) {
			return null;
		}
		String path = "conf/widgetconf/" + name;
		// Example: "bg.9.png" becomes conf/widgetconf/bg.9.png and goes to the nine-patch loader,
		// while "bg.png" goes to the bitmap loader.
		return name.endsWith(".9.png") ? loadNinePatchDrawable(path) : loadBitmapDrawable(path);
	}

	/**
	 * 设置按钮背景：获得焦点或按下时用 focusPath 的图片，否则用 normalPath 的图片
	 */
	public static void setButtonBackground(android.view.View view, String normalPath, String focusPath) {
		Context context = view.getContext();
		view.setBackgroundDrawable(createFocusSelector(loadDrawable(context, normalPath),
				loadDrawable(context, focusPath)));
	}

	/**
	 * 文字颜色：按下时为pressedColor，其他状态为color
	 */
	public static ColorStateList createColorStateList(String color, String pressedColor) {
		// Pressed is listed first because the empty state set matches everything; Color.parseColor
		// throws IllegalArgumentException for a color string it cannot parse.
		return new ColorStateList(new int[][] { { android.R.attr.state_pressed }, {} },
				new int[] { Color.parseColor(pressedColor), Color.parseColor(color) });
	}
}
