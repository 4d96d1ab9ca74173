/*
 * Shows the feedback history as a full-screen window over an Activity and fills it from the
 * server. show creates or reuses the shared view, wires its two buttons, adds it to the window and
 * starts a background thread that fetches the list through FeedbackCtrl. Every UI change made
 * after the fetch is posted to GlobalVars.globalHandler. dismiss clears GlobalVars.isSdkShowing at
 * once and posts the view's dismiss to the same handler.
 */
package cn.uc.gamesdk.core.view.widget.feedback;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import cn.uc.gamesdk.core.view.FeedBackHistoryView;
import cn.uc.gamesdk.core.view.LoadingIndicator;
import cn.uc.gamesdk.lib.app.AppContext;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.net.HttpResponse;
import cn.uc.gamesdk.lib.global.GlobalVars;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 反馈历史列表的展示与交互
 */
public class FeedbackHistoryCtrl {

	private static final String LOG_TAG = "FeedBackHistoryLayoutCtrl";

	/**
	 * One view is shared across show calls from the same Activity; another Activity gets a new one.
	 */
	private static FeedBackHistoryView feedbackView = null;

	public static void dismiss() {
		GlobalVars.isSdkShowing = false;
		if (null != feedbackView)
			GlobalVars.globalHandler.post(new Runnable() {
				public void run() {
					feedbackView.dismiss();
				}
			});
	}

	public static void show(Activity activity) {
		// Comparing the view's context with the Activity means that opening from a new Activity
		// builds a fresh view instead of reusing one tied to the old Activity.
		if (feedbackView == null || feedbackView.getContext() != activity)
			feedbackView = new FeedBackHistoryView(activity);

		GlobalVars.isSdkShowing = true;

		// Listeners are set again on every show: Back dismisses and then opens the call centre,
		// while Return only dismisses.
		feedbackView.setBackClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				CallCenterLauncher.launch();
			}
		});
		feedbackView.setReturnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dismiss();

			}
		});

		addToWindow(activity);
		// The loading indicator is hidden on the success path, on the failure path and when
		// "feedbackList" fails to parse.
		LoadingIndicator.show(GlobalVars.context);
		// 获取数据
		new Thread(new Runnable() {
			public void run() {
				final HttpResponse response = FeedbackCtrl.fetchFeedbackList();
				if (response.isSuccess()) {
					final JSONObject result = response.getData();
					try {
						final JSONArray feedbackList = result
								.getJSONArray("feedbackList");
						// 返回到主线程
						GlobalVars.globalHandler.post(new Runnable() {

							public void run() {
								LoadingIndicator.stopTimer();
								LoadingIndicator.hide();
								feedbackView.showFeedback(feedbackList);
							}
						});

					} catch (JSONException e) {
						e.printStackTrace();
						Logger.report(LOG_TAG, "initFeedBackHistoryLayout",
								"获取json数据异常", e.getMessage(), e,
								62, "core_3.4.17");
						GlobalVars.globalHandler.post(new Runnable() {
							public void run() {
								LoadingIndicator.stopTimer();
								LoadingIndicator.hide();
							}
						});
					}
				} else {
					GlobalVars.globalHandler.post(new Runnable() {
						public void run() {
							LoadingIndicator.stopTimer();
							LoadingIndicator.hide();
							// On a failed response the toast shows the server's message.
							AppContext.showToast(response.getMessage());
						}
					});
				}
			}
		}).start();

	}

	private static void addToWindow(Activity activity) {
		// Each call adds the view again, with full-screen, top-left, translucent
		// application-window parameters.
		WindowManager windowManager = (WindowManager) activity
				.getSystemService(activity.WINDOW_SERVICE);
		WindowManager.LayoutParams winParams = new WindowManager.LayoutParams();
		winParams.gravity = Gravity.LEFT | Gravity.TOP;
		// 控件的长和宽
		winParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		winParams.height = WindowManager.LayoutParams.MATCH_PARENT;
		winParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		winParams.format = PixelFormat.TRANSLUCENT;
		windowManager.addView(feedbackView, winParams);
	}

}
