/*
 * Base for ad rows laid out in a RelativeLayout. Subclasses load images through loadDrawable,
 * which fetches from an http URL or through DrawableUtil on a background thread and hands the
 * result to a callback on the UI thread. They can also make the whole row open a web link when
 * tapped. The margin and text size are shared scaled values for subclass layouts.
 */
package cn.uc.gamesdk.core.view.advert;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RelativeLayout;

import cn.uc.gamesdk.core.view.DrawableUtil;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.global.UniversalCallback;
import cn.uc.gamesdk.lib.util.BrowserLauncher;
import cn.uc.gamesdk.lib.util.DisplayUtil;
import cn.uc.gamesdk.lib.util.StringUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class AdvBaseView extends RelativeLayout {
	private final String TAG = getClass().getSimpleName();
	protected Context context;
	private String clickUrl;

	/**
	 * Scaled from 6 and 21 by DisplayUtil.scale, so spacing and text grow with the screen scale.
	 */
	protected final int margin = DisplayUtil.scale(6);
	protected final int defaultTextSize = DisplayUtil.scale(21);

	public AdvBaseView(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * 尝试进行打开一个超文本链接
	 */
	private void openClickUrl() {
		// An empty link does nothing. A failed open is only logged.
		if (StringUtils.isNotEmpty(clickUrl)) {
			if (!BrowserLauncher.openUrl(context, clickUrl)) {
				Logger.error(TAG, "performAction", "广告点击跳转到网页失败");
			}
		}
	}

	/**
	 * 加载单个drawable web/local
	 * 
	 * @param context
	 * @param url
	 * @param callback
	 */
	protected void loadDrawable(final Context context, final String url,
			final UniversalCallback<Drawable> callback) {
		AsyncTask<Void, Void, Drawable> load = new AsyncTask<Void, Void, Drawable>() {

			@Override
			protected Drawable doInBackground(Void... paramVarArgs) {
				Drawable drawable = null;

				if (url != null) {
					if (StringUtils.isHttpUrl(url)) {

						try {
							URL imageUrl = new URL(url);
							HttpURLConnection conn = (HttpURLConnection) imageUrl
									.openConnection();
							conn.setDoInput(true);
							// Only the connect step is limited to 5 s; reading the response has no
							// timeout set here.
							conn.setConnectTimeout(5000);
							conn.connect();

							InputStream is = conn.getInputStream();
							Bitmap bitmap = BitmapFactory.decodeStream(is);
							is.close();
							conn.disconnect();
							drawable = bitmap == null ? null : new BitmapDrawable(
									context.getResources(),
									bitmap);
						} catch (Exception e) {
							Logger.error(TAG, "asyncGetDrawble", "网络获取图片失败");
							drawable = null;
						}
					} else {
						// Any url that is not http is resolved through DrawableUtil.loadDrawable.
						drawable = DrawableUtil.loadDrawable(context, url);
					}
				}

				return drawable;
			}

			@Override
			protected void onPostExecute(Drawable result) {
				// The type code is always -2 here; callers in these files ignore it.
				callback.callback(-2, result);
			}
		};
		load.execute();

	}

	/**
	 * 设置图片，文字，链接的点击事件
	 * @param clickUrl 点击跳转网址
	 */
	public void setClickUrl(String clickUrl) {

		// An empty url is ignored, which keeps any link and click listener set before.
		if (StringUtils.isNotEmpty(clickUrl)) {
			this.clickUrl = clickUrl;
			setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					openClickUrl();
				}
			});
		}
	}
}
