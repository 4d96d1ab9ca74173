/*
 * Shows the player's feedback history on a white vertical screen: a dark header with a back
 * button, a return-to-game button and a centered title sits above a scroll area holding the list.
 * The constructors build the header and scroll area once; showFeedback then rebuilds the list from
 * a JSON array of feedback entries on every call. Callers supply click handling for the two header
 * buttons through the two setters, and the back key routes to FeedbackHistoryCtrl.dismiss. dismiss
 * removes this view from the WindowManager, so it expects the view to have been added there, and
 * then clears the list.
 */
package cn.uc.gamesdk.core.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.TouchDelegate;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.uc.gamesdk.core.view.widget.feedback.FeedbackHistoryCtrl;
import cn.uc.gamesdk.lib.app.AppContext;
import cn.uc.gamesdk.lib.util.DisplayUtil;
import cn.uc.gamesdk.lib.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedBackHistoryView extends LinearLayout {

	private static final String LOG_TAG = "FeedBackHistoryLayout";
	/**
	 * Used to create the list rows in showFeedback and to reach the WindowManager in dismiss.
	 */
	private Context context;

	private ScrollView scrollView;
	/**
	 * The only child of scrollView; it holds the count line, the entries and the footer.
	 */
	private LinearLayout listLayout;

	private RelativeLayout headerLayout;
	private MenuButton backButton;
	private MenuButton returnButton;
	private TextView titleView;

	/**
	 * Replaced by a new TextView on each showFeedback call.
	 */
	private TextView countView;

	public FeedBackHistoryView(Context context) {
		super(context);
		setupLayout(context);
	}

	public FeedBackHistoryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupLayout(context);
	}

	/**
	 * The text is escaped before it goes into the HTML, so it is shown as written.
	 */
	private Spanned formatQuestion(String q) {
		String inFormat = "<font color='red'><b>问题 : </b></font>%s";
		return Html.fromHtml(String.format(inFormat, TextUtils.htmlEncode(q)));
	}

	private Spanned formatReply(String color, String q) {
		// color tints only the 反馈 label; the reply text is HTML-escaped and shown in black.
		String inFormat = "<font color='%s'>反馈 : </font><font color='black'>%s";
		return Html.fromHtml(String.format(inFormat, color, TextUtils.htmlEncode(q)));
	}

	private void setupLayout(Context context) {
		this.context = context;
		this.setOrientation(LinearLayout.VERTICAL);
		this.setBackgroundColor(Color.WHITE);
		// The header is added before the scroll area, so it sits above it in this vertical layout.
		createHeader(context);
		createScrollArea(context);
	}

	private void styleContentView(TextView tv) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		// The left margin is 20 dp here against 23 dp for replies, so reply rows sit 3 dp further
		// in than their question.
		lp.setMargins(DisplayUtil.dipToPx(20), DisplayUtil.dipToPx(4),
				DisplayUtil.dipToPx(15), 0);
		int padding = DisplayUtil.scale(10);
		tv.setPadding(padding, padding, padding, padding);
		float size = DisplayUtil.scaleSize(DisplayUtil.scale(20), DisplayUtil.getScale());

		tv.setTextSize(size);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		tv.setTextColor(Color.BLACK);

		int bg = Color.WHITE;
		int border = Color.parseColor("#2a2424");
		// Questions get a rounded white box with a dark 1 px border; the reply rows styled below
		// get no background.
		tv.setBackgroundDrawable(DrawableUtil.createRoundedDrawable(bg, border));
		tv.setLayoutParams(lp);
	}

	private void createHeader(Context context) {
		int headerBg = Color.parseColor("#2C2C2C");
		int height = DisplayUtil.scale(37);
		headerLayout = new RelativeLayout(context);
		headerLayout.setBackgroundColor(headerBg);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

		// Build.VERSION.SDK is the API level as a string; above level 3 the button is also
		// centered vertically, and both branches use the same raw-pixel margins.
		if (Integer.valueOf(android.os.Build.VERSION.SDK) > 3) {
			lp.setMargins(13, 9, 0, 0);
			lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		} else
			lp.setMargins(13, 9, 0, 0);
		backButton = new MenuButton(context);
		backButton.setText("后退");
		backButton.setHeight(height);
		backButton.setContentHeight(height - 10);

		// Posted to the message queue, so it runs after construction returns; touches inside the
		// header's top-left area, 100 by 44 scaled units, then go to the back button even outside
		// the button's own bounds.
		headerLayout.post(new Runnable() {

			@Override
			public void run() {
				Rect r = new Rect(0, 0, DisplayUtil.scale(100), DisplayUtil.scale(44));
				headerLayout.setTouchDelegate(new TouchDelegate(r, backButton));
			}
		});

		headerLayout.addView(backButton, lp);

		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

		if (Integer.parseInt(android.os.Build.VERSION.SDK) > 3) {
			lp1.setMargins(0, 5, 13, 0);
			lp1.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		} else
			lp1.setMargins(0, 5, 13, 0);
		returnButton = new MenuButton(context);
		returnButton.setText("返回游戏");
		returnButton.setHeight(height);

		headerLayout.addView(returnButton, lp1);

		int padding = DisplayUtil.scale(3);
		titleView = new TextView(context);
		titleView.setGravity(Gravity.CENTER_VERTICAL);
		titleView.setText("反馈记录");
		titleView.setTextColor(Color.WHITE);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

		titleView.setPadding(0, padding, 0, padding);

		RelativeLayout.LayoutParams lpTitle = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		if (Integer.parseInt(android.os.Build.VERSION.SDK) > 3) {
			lpTitle.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		} else {
			lpTitle.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			lpTitle.setMargins(0, 5, 0, 0);
		}
		lpTitle.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		headerLayout.addView(titleView, lpTitle);

		this.addView(headerLayout);
	}

	private void styleReplyView(TextView tv) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		lp.setMargins(DisplayUtil.dipToPx(23), 0, DisplayUtil.dipToPx(15), 0);
		int padding = DisplayUtil.scale(8);
		tv.setPadding(padding, padding, padding, padding);
		float size = DisplayUtil.scaleSize(DisplayUtil.scale(20), DisplayUtil.getScale());
		tv.setTextSize(size);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		tv.setTextColor(Color.BLACK);
		tv.setLayoutParams(lp);
	}

	private void createScrollArea(Context context) {
		scrollView = new ScrollView(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		scrollView.setLayoutParams(lp);
		scrollView.setVerticalScrollBarEnabled(true);
		listLayout = new LinearLayout(context);
		listLayout.setLayoutParams(lp);
		listLayout.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(listLayout);
		this.addView(scrollView);
	}

	private void styleFooterView(TextView tv) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 0, 0, DisplayUtil.dipToPx(8));
		int padding = DisplayUtil.scale(8);
		tv.setPadding(padding, padding, padding, padding);
		float size = DisplayUtil.scaleSize(DisplayUtil.scale(20), DisplayUtil.getScale());
		tv.setTextSize(size);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		tv.setTextColor(Color.GRAY);
		tv.setLayoutParams(lp);
	}

	public void dismiss() {
		// Does nothing when context is null; otherwise the view leaves the window before its rows
		// are cleared.
		if (context != null) {
			WindowManager windowManager = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			windowManager.removeView(this);
			listLayout.removeAllViews();
		}
	}

	public void setReturnClickListener(OnClickListener listener) {
		returnButton.setOnClickListener(listener);
	}

	public void showFeedback(JSONArray array) {

		// Earlier rows are cleared first, so repeated calls replace the list instead of appending
		// to it.
		listLayout.removeAllViews();

		// A null array is handled as an empty one.
		int size = array != null ? array.length() : 0;

		// An empty history still shows the toast, a count line reading 0 and the footer.
		if (size == 0) {
			AppContext.showToast("您还没有问题反馈！");
		}

		countView = new TextView(context);

		LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		int padding = DisplayUtil.dipToPx(15);
		countView.setPadding(padding, padding, padding, padding);
		// The count is the full array length, not the number of rows shown: 15 entries show 15
		// here although at most 10 are rendered below.
		countView.setText(Html.fromHtml(String.format("反馈共计<font color='red'><b> %d </b></font>条",
				size)));
		float countViewSize = DisplayUtil.scaleSize(DisplayUtil.scale(20), DisplayUtil.getScale());
		countView.setTextSize(countViewSize);
		countView.setTextColor(Color.BLACK);
		countView.setLayoutParams(lp);
		listLayout.addView(countView);

		if (size > 0) {
			int maxShowSize = 10;
			// Only the first ten positions are visited; items that are null or not objects are
			// skipped but still use up one of the ten, so fewer than ten questions can appear.
			int sizeToShow = size > maxShowSize ? maxShowSize : size;
			for (int i = 0; i < sizeToShow; i++) {
				JSONObject obj = array.optJSONObject(i);
				if (obj == null) {
					continue;
				}
				TextView question = new TextView(context);
				styleContentView(question);
				question.setText(formatQuestion(JsonUtils.getString(obj, "content",
						null)));
				listLayout.addView(question);
				JSONArray replyArray = JsonUtils.getJSONArray(obj, "replies",
						null);
				if (replyArray != null) {
					for (int j = 0; j < replyArray.length(); j++) {
						TextView reply = new TextView(context);
						styleReplyView(reply);
						// The first reply's label is red and later labels are #ffffff; the reply
						// text itself stays black.
						if (j == 0)
							reply.setText(formatReply("red", replyArray.optString(j)));
						else
							reply.setText(formatReply("#ffffff", replyArray.optString(j)));

						listLayout.addView(reply);
					}
				} else {
					// Without a replies array a placeholder row with a red label and blank text is
					// added; a replies array that is present but empty adds no rows at all.
					TextView reply = new TextView(context);
					styleReplyView(reply);
					reply.setText(formatReply("red", " "));
					listLayout.addView(reply);
				}
			}
		}

		TextView info = new TextView(context);
		styleFooterView(info);
		// The footer about the ten-entry limit is added on every call, even when the list is
		// empty.
		info.setText("提示：记录只显示最新的10条");
		listLayout.addView(info);
	}

	public void setBackClickListener(OnClickListener listener) {
		backButton.setOnClickListener(listener);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The back key is consumed on both down and up, but dismissal runs only on ACTION_UP, so
		// one press dismisses once; all other keys get the default handling.
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			if (event.getAction() == KeyEvent.ACTION_UP)
				FeedbackHistoryCtrl.dismiss();
			return true;
		default:
			return super.dispatchKeyEvent(event);
		}
	};

}
