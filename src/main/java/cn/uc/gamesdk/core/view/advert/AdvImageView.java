/*
 * Ad row showing one image scaled to the row width, with an optional caption pinned to the bottom
 * and an optional tap link. The row stays hidden until an image has loaded. The load callback
 * records the image's height-to-width ratio, and onMeasure uses that ratio to size the image for
 * whatever width the parent gives.
 */
package cn.uc.gamesdk.core.view.advert;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.uc.gamesdk.lib.global.UniversalCallback;
import cn.uc.gamesdk.lib.util.StringUtils;

/**
 * 图片样式广告条
 * 
 */
public class AdvImageView extends AdvBaseView {

	private ImageView imageView;
	private TextView textView;

	/**
	 * Height divided by width of the loaded image. It stays 1, a square, until an image arrives.
	 */
	private float scaleRatio = 1;

	private static final String TAG = "AdvImg";

	public AdvImageView(Context context) {
		this(context, null, null, null);
	}

	public AdvImageView(Context context, String imgUrl, String url) {
		this(context, imgUrl, null, url);
	}

	public AdvImageView(Context context, String imgUrl, String text, String url) {
		super(context);
		initImageView();
		if (StringUtils.isNotEmpty(imgUrl)) {
			setImageUrl(imgUrl);
		}
		if (StringUtils.isNotEmpty(text)) {
			setText(text);
		}
		if (StringUtils.isNotEmpty(url)) {
			this.setClickUrl(url);
		}

		// Runs after setImageUrl has started its load. The load callback comes later on the UI
		// thread and makes the row visible, so a row whose image fails to load stays hidden even
		// if it has text.
		setVisibility(View.GONE);
	}

	/**
	 * 初始化imageview并添加
	 */
	private void initImageView() {
		imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setAdjustViewBounds(true);
		LayoutParams params = new LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// MATCH_PARENT is only the starting size; onMeasure replaces the width and height on every
		// pass.
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.setMargins(0, margin, 0, margin);
		this.addView(imageView, params);
	}

	/**
	 * 初始化textview并添加
	 */
	private void initTextView() {
		textView = new TextView(context);
		LayoutParams params = new LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		textView.setGravity(Gravity.CENTER);
		// The padding is in raw pixels, not scaled like the image margins.
		textView.setPadding(0, 15, 0, 15);
		textView.setTextColor(Color.BLACK);
		addView(textView, params);
	}

	/**
	 * 设置图片网址
	 * 
	 * @param imageUrl
	 */
	public void setImageUrl(String imageUrl) {

		// Hidden while loading, so a row does not show a blank image area.
		this.setVisibility(GONE);

		UniversalCallback<Drawable> applyDrawable = new UniversalCallback<Drawable>() {

			@Override
			public void callback(Integer type, Drawable drawble) {
				if (drawble != null) {

					float height = (float) drawble.getIntrinsicHeight();
					float width = (float) drawble.getIntrinsicWidth();
					// Example: a 600x200 image gives 200/600 = 0.333.
					scaleRatio = height / width;
					imageView.setImageDrawable(drawble);

					AdvImageView.this.setVisibility(View.VISIBLE);
				}
			}

		};
		loadDrawable(context, imageUrl, applyDrawable);
	}

	/**
	 * 设置图片下面的文字
	 * 
	 * @param text
	 */
	public void setText(String text) {
		// Each call creates a new TextView and adds it to the row before the text is set.
		initTextView();
		textView.setText(text);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the size part of the spec whatever its mode. With the 0.333 ratio and a width of
		// 900 px, the image gets a height of 299 px, since 900 × 0.333 is truncated by the int
		// cast.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		LayoutParams layoutParams = (LayoutParams) imageView.getLayoutParams();

		layoutParams.width = width;
		layoutParams.height = (int) (width * scaleRatio);

		// Must come before super.onMeasure so the children are measured with the new size.
		imageView.setLayoutParams(layoutParams);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
