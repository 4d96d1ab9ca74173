/*
 * Vertical scroller that lists ad rows one under another. Rows are first collected with addAds and
 * then moved into the inner vertical layout with addViewsToLayout, so the order is addAds, then
 * addViewsToLayout. The constructor swaps the scrollbar thumb drawable by reflection, and
 * onSizeChanged pins the list to the top when the scroller gets shorter and centres it otherwise.
 */
package cn.uc.gamesdk.core.view.advert;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import cn.uc.gamesdk.core.view.DrawableUtil;
import cn.uc.gamesdk.lib.log.Logger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class AdvScrollView extends ScrollView {
	private static final String TAG = "AdvView";
	private static final String SCROLL_IMAGE = "scroll.9.png";
	/**
	 * 广告条集合
	 */
	private ArrayList<AdvBaseView> adViews;
	/**
	 * 广告条容器(高度变小时gravity为top，否则为center_vertical)
	 */
	private LinearLayout contentLayout;

	public AdvScrollView(Context context) {
		super(context);

		try {
			// Follows View's private field chain mScrollCache → scrollBar → mVerticalThumb and
			// puts the local image into the thumb. If any field is missing on a platform build,
			// the exception is logged and the default thumb stays.
			Field fScrollCache = View.class.getDeclaredField("mScrollCache");
			fScrollCache.setAccessible(true);
			Object obScrollCache = fScrollCache.get(this);

			Field fScrollBar = fScrollCache.getType().getDeclaredField(
					"scrollBar");
			fScrollBar.setAccessible(true);
			Object obScrollBar = fScrollBar.get(obScrollCache);

			Field fVerticalScrollBar = fScrollBar.getType().getDeclaredField(
					"mVerticalThumb");
			fVerticalScrollBar.setAccessible(true);
			Drawable verticalScrollBar = (Drawable) fVerticalScrollBar
					.get(obScrollBar);
			fVerticalScrollBar.set(obScrollBar,
					DrawableUtil.loadDrawable(context, SCROLL_IMAGE));
		} catch (Exception e) {
			Logger.error(TAG, "show", "替换对话框滚动条出错");
		}

		initLayout();
	}

	/**
	 * 初始化布局
	 */
	private void initLayout() {
		adViews = new ArrayList<>();
		contentLayout = new LinearLayout(getContext());
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setGravity(Gravity.CENTER);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Starts centred, which matches the first onSizeChanged, where oldh is 0, so h >= oldh
		// holds.
		params.gravity = Gravity.CENTER_VERTICAL;
		contentLayout.setLayoutParams(params);
		addView(contentLayout);
	}

	/**
	 * 往滚动广告条中添加广告条
	 */
	public void addViewsToLayout() {

		// A view that already has a parent can't be added again (ViewGroup throws), so calling
		// this twice with the same list fails.
		for (AdvBaseView adv : adViews) {
			contentLayout.addView(adv);
		}
	}

	/**
	 * 添加广告条
	 * 
	 * @param adList
	 */
	public void addAds(List<AdvBaseView> adList) {
		// A null list is ignored; others are appended after the rows already collected.
		if (adList != null) {
			adViews.addAll(adList);
		}
	}

	/**
	 * 根据父布局大小，判断是否需要滚动，调整布局位置
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		String logMessage = "We are in our onSizeChanged method,width="	+ w + ",height=" + h;
		Logger.debug(TAG, "onSizeChanged", logMessage);

		// Example: shrinking from 800 to 500 px pins the rows to the top so they scroll from the
		// first one; growing, or the same size, centres them. Only the existing params object is
		// changed; no new layout is requested here.
		if (h >= oldh) {
			// 不足以滚动
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) contentLayout
					.getLayoutParams();
			layoutParams.gravity = Gravity.CENTER_VERTICAL;
		} else {
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) contentLayout
					.getLayoutParams();
			layoutParams.gravity = Gravity.TOP;
		}
	}

}
