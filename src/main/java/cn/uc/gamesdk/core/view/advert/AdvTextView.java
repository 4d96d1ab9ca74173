/*
 * Ad row holding one white line of text, with an optional icon on its left and an optional tap
 * link. The text view keeps default RelativeLayout params, which setAlignment adds rules to.
 * setIconUrl loads the icon in the background through the shared loadDrawable and attaches it once
 * it arrives.
 */
package cn.uc.gamesdk.core.view.advert;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.uc.gamesdk.lib.global.UniversalCallback;
import cn.uc.gamesdk.lib.util.DisplayUtil;
import cn.uc.gamesdk.lib.util.StringUtils;

public class AdvTextView extends AdvBaseView {
	private static final String TAG = "AdvText";
	// 每条普通文字广告的高度30dp
	private final int rowHeight = DisplayUtil.scale(30);
	private TextView textView;

	public AdvTextView(Context context) {
		this(context, null, null);
	}

	public AdvTextView(Context context, String text) {
		this(context, text, null);
	}

	/**
	 * 文字广告条
	 * 
	 * @param context
	 * @param text 文字广告内容
	 * @param url 文字点击网址跳转
	 */
	public AdvTextView(Context context, String text, String url) {
		super(context);
		initTextView();
		if (StringUtils.isNotEmpty(text)) {
			setText(text);
		}
		if (StringUtils.isNotEmpty(url)) {
			this.setClickUrl(url);
		}
		// Takes the parent's full width and wraps the text's height. LayoutParams here resolves to
		// RelativeLayout's, inherited through AdvBaseView.
		this.setLayoutParams(new LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * initialize the ui of the textView
	 */
	private void initTextView() {
		textView = new TextView(context);
		textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		textView.setPadding(0, margin, 0, margin);
		textView.setTextColor(Color.parseColor("#ffffff"));
		setTextSize(defaultTextSize);
		// Added without params, so RelativeLayout gives it its own default LayoutParams, which is
		// why the cast in setAlignment works.
		addView(textView);
	}

	/**
	 * 设置字体大小
	 * 
	 * @param size
	 */
	public void setTextSize(int size) {
		// The value is passed through DisplayUtil.scaleSize with the current scale before reaching
		// the TextView.
		textView.setTextSize(DisplayUtil.scaleSize(size, DisplayUtil.getScale()));
	}

	/**
	 * 设置文本内容
	 * 
	 * @param str
	 */
	public void setText(String str) {
		textView.setText(str);
	}

	/**
	 * 设置文字在里面的位置默认居左
	 * 
	 * @param textAlign
	 */
	public void setAlignment(String textAlign) {
		// Empty or unknown values leave the layout as it is. Rules accumulate over calls, so
		// "left" and then "right" sets both.
		if (StringUtils.isEmpty(textAlign))
			return;
		LayoutParams layoutParams = (LayoutParams) textView.getLayoutParams();
		if (textAlign.equals("left")) {
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		} else if (textAlign.equals("right")) {
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		} else if (textAlign.equals("bottom")) {
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		} else if (textAlign.equals("top")) {
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		} else if (textAlign.equals("center")) {
			// This is the only branch that passes RelativeLayout.TRUE explicitly; the one-argument
			// addRule calls above set the same TRUE flag.
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		}
		textView.setLayoutParams(layoutParams);
	}

	/**
	 * 设置图标
	 * 
	 * @param url
	 */
	public void setIconUrl(String url) {
		// Empty urls are ignored, and a failed load (null drawable) leaves the text without an
		// icon.
		if (StringUtils.isEmpty(url))
			return;

		UniversalCallback<Drawable> applyDrawable = new UniversalCallback<Drawable>() {
			@Override
			public void callback(Integer type, Drawable drawble) {
				if (drawble == null)
					return;
				int iconSize = DisplayUtil.scale(36);
				// setCompoundDrawables draws using the drawable's own bounds, so they must be set
				// first or the icon has no size. Here it is a scaled 36-unit square with 10 units
				// of gap before the text.
				drawble.setBounds(0, 0, iconSize, iconSize);
				textView.setCompoundDrawables(drawble, null, null, null);
				textView.setCompoundDrawablePadding(DisplayUtil.scale(10));
			}

		};

		loadDrawable(context, url, applyDrawable);
	}

}
