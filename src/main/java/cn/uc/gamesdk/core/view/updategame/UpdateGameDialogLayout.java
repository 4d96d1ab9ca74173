/*
 * Builds the body of an update-game dialog from an UpdateGameDialogConfig. The constructor reads
 * the screen metrics and creates an empty vertical root. setConfig then rebuilds everything inside
 * that root: a header with an optional logo, title and close icon, then a progress bar or a
 * divider line, then an optional extra-content area, then a row of up to two buttons. Heights are
 * reported through the callback: once in setConfig with the configured height, and again in
 * onSizeChanged when the view reaches 60% of the screen height. updateTitle and the listener
 * setters read the config and views that setConfig created, so they only work after it. Listeners
 * must be set again after each setConfig, because it makes new buttons.
 */
package cn.uc.gamesdk.core.view.updategame;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.uc.gamesdk.core.ctrl.AdvertiseCtrl;
import cn.uc.gamesdk.core.view.DrawableUtil;
import cn.uc.gamesdk.core.view.widget.config.BaseConfig;
import cn.uc.gamesdk.core.view.widget.config.UpdateGameDialogConfig;
import cn.uc.gamesdk.core.view.widget.layout.BaseLayout;
import cn.uc.gamesdk.core.view.widget.layout.ProgressBarView;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.global.UniversalCallback;
import cn.uc.gamesdk.lib.util.DisplayUtil;
import cn.uc.gamesdk.lib.util.StringUtils;

/**
 * 更新游戏弹出界面布局
 */
public class UpdateGameDialogLayout extends BaseLayout {

	private final int mode = 0;
	/**
	 * Filled in the constructor from the activity's default display; onSizeChanged reads
	 * heightPixels from it to compute the height cap.
	 */
	private DisplayMetrics displayMetrics = null;
	/**
	 * Receives heights with state 0: the configured height from setConfig and the capped height
	 * from onSizeChanged.
	 */
	private UniversalCallback<Integer> callback;

	/**
	 * 
	 * 构造函数
	 */
	public UpdateGameDialogLayout(Activity activity, UniversalCallback<Integer> callback) {
		super(activity, 0);
		displayMetrics = null;
		this.callback = callback;
		// The display metrics are read here and kept, because onSizeChanged needs the screen
		// height each time the view is measured.
		WindowManager wmManager = activity.getWindow().getWindowManager();
		displayMetrics = new DisplayMetrics();
		wmManager.getDefaultDisplay().getMetrics(displayMetrics);

		buildLayout();
	}

	@Override
	protected void buildLayout() {
		// Creates only the empty vertical root with id 0. Nothing is attached to this view until
		// setConfig fills the root and adds it, and setConfig uses the id to find the root again.
		rootLayout = new LinearLayout(context);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.setId(0);
		// The whole dialog wraps its content and sits at the top of a FrameLayout parent.
		setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
	}

	/**
	 * Null until setConfig runs: getConfig returns null before then, and updateTitle and the
	 * listener setters dereference it.
	 */
	private UpdateGameDialogConfig config = null;

	/**
	 * 更新title，用于进度变化信息更新
	 * 
	 * @param progress
	 */
	public void updateTitle(int progress) {
		// Each part is updated only if setConfig has created it; both fields are null before the
		// first setConfig.
		if (progressBar != null) {
			progressBar.setProgress(progress);
		}
		if (titleView != null) {
			// The title text doubles as a format string, so it must hold a specifier for the int
			// progress. For example, text "Downloading %d%%" with progress 45 shows "Downloading
			// 45%". The gray separator prefix that setConfig may add contains no % and passes
			// through unchanged.
			String message_format = config.titleConfig.text;
			titleView.setText(Html.fromHtml(String.format(message_format, progress)));
		}
	}

	public void setCloseListener(OnClickListener listener) {
		// The close area is built only when the close button is visible and has an icon path. The
		// listener goes on the whole closeLayout, not just its image.
		if (config.closeBtnConfig.visibile) {
			closeLayout.setOnClickListener(listener);
		}
	}

	private Button mainButton;

	public void setMainButtonListener(OnClickListener listener) {
		// When the main button is hidden, the main action goes to the assist button instead. With
		// only the assist button shown, both setters target the same button and the later call
		// wins.
		if (config.mainBtnConfig.visibile) {
			mainButton.setOnClickListener(listener);
		} else if (config.assistBtnConfig.visibile) {
			assistButton.setOnClickListener(listener);
		}
	}

	private Button assistButton;

	public void setAssistButtonListener(OnClickListener listener) {
		if (config.assistBtnConfig.visibile) {
			assistButton.setOnClickListener(listener);
		}
	}


	private static final String TAG = "UpdateGameDialogLayout";
	/**
	 * Views created by setConfig and read by updateTitle and the listener setters.
	 */
	private RelativeLayout contentLayout;
	private LinearLayout rootLayout;
	private ImageView logoView;
	private TextView titleView;
	private LinearLayout closeLayout;
	private ProgressBarView progressBar;
	private ScrollView contentScrollView;


	public void setConfig(UpdateGameDialogConfig config) {
		// The configured height is reported before anything is built, with state 0, the same state
		// onSizeChanged uses for the capped height.
		callback.callback(0, config.height);
		
		// The config is stored, not copied: the title prefix added below changes
		// config.titleConfig.text in the caller's object.
		this.config = config;

		// Clearing the old children lets setConfig be called again to rebuild the dialog from a
		// new config.
		rootLayout.removeAllViews();

		contentLayout = new RelativeLayout(context);
		RelativeLayout.LayoutParams lp;

		// Ids are handed out in build order starting at 1, so they depend on which parts are
		// visible. With logo, title, close icon and progress bar all shown, those get 1, 2, 3 and
		// 4, and the button row gets 5.
		int tempId = 1;
		
		if (this.config.logoConfig.visibile) {
			logoView = new ImageView(context);

			Drawable logoDrawable = DrawableUtil.loadDrawable(context, this.config.logoConfig.bgNormalPath);
			logoView.setBackgroundDrawable(logoDrawable);

			lp = new RelativeLayout.LayoutParams(this.config.logoConfig.width,
					this.config.logoConfig.height);
			lp.leftMargin = this.config.logoConfig.leftMargin;
			lp.topMargin = this.config.logoConfig.topMargin;
			contentLayout.addView(logoView, lp);
			logoView.setId(tempId++);
		}

		if (this.config.titleConfig.visibile) {
			titleView = new TextView(context);

			// 设置垂直居中
			titleView.setGravity(Gravity.CENTER_VERTICAL);

			lp = new RelativeLayout.LayoutParams(this.config.titleConfig.width,
					this.config.titleConfig.height);
			lp.topMargin = this.config.titleConfig.topMargin;
			lp.leftMargin = this.config.titleConfig.leftMargin;
			// Here tempId - 1 is the logo's id, because the logo was the last view to get one, so
			// the title is placed to its right.
			if (this.config.logoConfig.visibile) {
				// logo 有显示
				lp.addRule(RelativeLayout.RIGHT_OF, tempId - 1);
				// 给标题文字添加灰色的分割线
				if (!this.config.titleConfig.text.startsWith("<font")) {
					// The prefix is written back into the config. The startsWith check stops a
					// second setConfig with the same config from adding it twice. A title that
					// already begins with its own font tag gets no separator.
					this.config.titleConfig.text = "<font color='#a0a0a0'>| </font>"
							+ this.config.titleConfig.text;
				}
			}
			titleView.setText(Html.fromHtml(this.config.titleConfig.text));
			titleView.setTextSize(DisplayUtil.scaleSize(this.config.titleConfig.textSize,
					DisplayUtil.getScale()));
			// Color.parseColor throws IllegalArgumentException on a string it cannot parse, so
			// textColor must be a valid color such as "#ffffff".
			titleView.setTextColor(Color.parseColor(this.config.titleConfig.textColor));
			contentLayout.addView(titleView, lp);
			titleView.setId(tempId++);
		}

		if (this.config.closeBtnConfig.visibile) {
			String closeIcon = this.config.closeBtnConfig.icon;

			// With an empty icon path nothing is added for the close button, even though it is
			// marked visible.
			if (StringUtils.isNotEmpty(closeIcon)) {

				Drawable cancelRawable = DrawableUtil.loadDrawable(context, closeIcon);

				ImageView imgView = new ImageView(context);
				imgView.setBackgroundDrawable(null);
				imgView.setImageDrawable(cancelRawable);
				imgView.setScaleType(ImageView.ScaleType.FIT_END);

				closeLayout = new LinearLayout(context);
				closeLayout.setGravity(Gravity.RIGHT);
				LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(
						this.config.closeBtnConfig.width, this.config.closeBtnConfig.height);
				cancelLp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
				imgView.setLayoutParams(cancelLp);
				cancelLp.setMargins(this.config.closeBtnConfig.leftMargin,
						this.config.closeBtnConfig.topMargin, this.config.closeBtnConfig.rightMargin,
						this.config.closeBtnConfig.bottomMargin);
				closeLayout.addView(imgView);

				// The wrapper is as wide as the icon plus its side margins (width 40 with margins
				// 10 and 10 gives 60). It takes the title's height and is centered vertically at
				// the right edge of the header.
				lp = new RelativeLayout.LayoutParams(config.closeBtnConfig.leftMargin
						+ config.closeBtnConfig.rightMargin + this.config.closeBtnConfig.width,
						this.config.titleConfig.height);
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				lp.addRule(RelativeLayout.CENTER_VERTICAL);
				contentLayout.addView(closeLayout, lp);
				closeLayout.setId(tempId++);
			}
		}

		if (this.config.progressBarConfig.visibile) {

			progressBar = new ProgressBarView(context, this.config.progressBarConfig);

			lp = new RelativeLayout.LayoutParams(this.config.progressBarConfig.width,
					this.config.progressBarConfig.height);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lp.setMargins(this.config.progressBarConfig.leftMargin,
					this.config.progressBarConfig.topMargin, this.config.progressBarConfig.rightMargin,
					this.config.progressBarConfig.bottomMargin);
			contentLayout.addView(progressBar, lp);
			progressBar.setId(tempId++);

			// The max is fixed at 100, so progress values from the config and from updateTitle are
			// percentages.
			progressBar.setMax(100);
			// The starting progress is applied on a later pass of the global handler. It reads
			// config and progressBar when it runs, so a setConfig call in between decides which
			// value is set and on which bar.
			GlobalVars.globalHandler.post(new Runnable() {

				@Override
				public void run() {
					progressBar.setProgress(UpdateGameDialogLayout.this.config.progressBarConfig.progress);
				}
			});

		} else {

			// Without a progress bar, a 1-pixel divider takes its place, using the progress bar's
			// width and margins.
			TextView linetv = new TextView(context);
			linetv.setBackgroundColor(Color.parseColor("#20ffffff"));

			lp = new RelativeLayout.LayoutParams(this.config.progressBarConfig.width, 1);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lp.setMargins(this.config.progressBarConfig.leftMargin,
					this.config.progressBarConfig.topMargin, this.config.progressBarConfig.rightMargin,
					this.config.progressBarConfig.bottomMargin);
			contentLayout.addView(linetv, lp);
			linetv.setId(tempId++);
		}

		RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The header is the first child of the vertical root; the extra content and then the
		// button row follow it.
		rootLayout.addView(contentLayout, llp);

		if (this.config.exContentLayoutConfig.visibile) {
			// The extra content view is built by AdvertiseCtrl from the config source. Its minimum
			// height comes from the config, and weight 1 below lets it take the root's leftover
			// height.
			contentScrollView = AdvertiseCtrl.buildAdView(config.exContentLayoutConfig.source);
			contentScrollView.setMinimumHeight(config.exContentLayoutConfig.height);
			LinearLayout.LayoutParams contentScrollViewLp = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			contentScrollViewLp.weight = 1;
			contentScrollViewLp.setMargins(this.config.exContentLayoutConfig.leftMargin,
					this.config.exContentLayoutConfig.topMargin, this.config.exContentLayoutConfig.rightMargin,
					this.config.exContentLayoutConfig.bottomMargin);
			rootLayout.addView(contentScrollView, contentScrollViewLp);
			contentScrollView.setId(tempId++);
		}

		LinearLayout buttonLinearLayout = new LinearLayout(context);

		if (this.config.mainBtnConfig.visibile) {

			mainButton = new Button(context);
			mainButton.setTextColor(Color.parseColor(this.config.mainBtnConfig.textColor));
			mainButton.setText(this.config.mainBtnConfig.text);
			mainButton.setTextSize(DisplayUtil
					.scaleSize(this.config.mainBtnConfig.textSize, DisplayUtil.getScale()));
			DrawableUtil.setButtonBackground(mainButton, this.config.mainBtnConfig.bgNormalPath,
					this.config.mainBtnConfig.bgFocusPath);

			LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(
					this.config.mainBtnConfig.width, this.config.mainBtnConfig.height);
			// Both buttons get weight 1, so when both are shown they share the row's spare width
			// equally.
			buttonLp.weight = 1;
			buttonLp.setMargins(this.config.mainBtnConfig.leftMargin,
					this.config.mainBtnConfig.topMargin, this.config.mainBtnConfig.rightMargin,
					this.config.mainBtnConfig.bottomMargin);
			buttonLinearLayout.addView(mainButton, buttonLp);
		}

		if (this.config.assistBtnConfig.visibile) {

			assistButton = new Button(context);
			assistButton.setTextColor(Color.parseColor(this.config.assistBtnConfig.textColor));
			assistButton.setText(this.config.assistBtnConfig.text);
			assistButton.setTextSize(DisplayUtil.scaleSize(this.config.assistBtnConfig.textSize,
					DisplayUtil.getScale()));
			DrawableUtil.setButtonBackground(assistButton, this.config.assistBtnConfig.bgNormalPath,
					this.config.assistBtnConfig.bgFocusPath);

			LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(
					this.config.assistBtnConfig.width, this.config.assistBtnConfig.height);
			buttonLp.setMargins(this.config.assistBtnConfig.leftMargin,
					this.config.assistBtnConfig.topMargin, this.config.assistBtnConfig.rightMargin,
					this.config.assistBtnConfig.bottomMargin);
			buttonLp.weight = 1;
			buttonLinearLayout.addView(assistButton, buttonLp);
		}

		// 添加按钮View
		LinearLayout.LayoutParams buttonLayoutLp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The row's margins come from the main button's config even when only the assist button is
		// shown. When the main button is visible, its margins apply both around the row and around
		// the button itself.
		buttonLayoutLp.setMargins(this.config.mainBtnConfig.leftMargin,
				this.config.mainBtnConfig.topMargin, this.config.mainBtnConfig.rightMargin,
				this.config.mainBtnConfig.bottomMargin);

		rootLayout.addView(buttonLinearLayout, buttonLayoutLp);

		buttonLinearLayout.setId(tempId++);

		// The root has id 0, so this finds it once an earlier setConfig has added it. It is
		// detached first because adding a view that already has a parent throws
		// IllegalStateException.
		if (this.findViewById(0) != null) {
			removeView(rootLayout);
		}

		LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		// The bottom padding from the config leaves space under the button row.
		rootLayout.setPadding(0, 0, 0, this.config.bottomPadding);

		addView(rootLayout, llp2);
	}

	@Override
	public BaseConfig getConfig() {
		return config;
	}

	@Override
	public void release() {

	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {

		Logger.debug(TAG, "onSizeChanged", "We are in our onSizeChanged method,width=" + width
				+ ",height=" + height);

		// The cap is 60% of the screen height in pixels, truncated. On a 1920-pixel-high screen it
		// is 1152: a height of 1300 is passed to the superclass and the callback as 1152, while
		// 1000 passes through unchanged.
		int estimateHeight = (int) (displayMetrics.heightPixels * 0.6);

		if (height >= estimateHeight) {

			// Only the capped case notifies the callback; smaller sizes are not reported from
			// here.
			callback.callback(0, estimateHeight);

			super.onSizeChanged(width, estimateHeight, oldWidth, oldHeight);

		} else {
			super.onSizeChanged(width, height, oldWidth, oldHeight);
		}
	}
}
