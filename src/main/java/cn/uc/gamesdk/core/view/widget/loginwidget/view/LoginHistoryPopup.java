package cn.uc.gamesdk.core.view.widget.loginwidget.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.uc.gamesdk.core.view.widget.loginctrl.WidgetCallback;
import cn.uc.gamesdk.lib.db.AccountDbManager;
import cn.uc.gamesdk.lib.model.PhoneRecord;
import cn.uc.gamesdk.lib.model.QuickLoginRecord;
import cn.uc.gamesdk.lib.model.UcAccountRecord;
import cn.uc.gamesdk.lib.util.DisplayUtil;

import java.util.List;

/**
 * 登录历史列表弹窗：列出本地保存的账号（账号类型3为手机号，0为SDK账号，其他为该类型的合作方账号），
 * 可选中或删除。回调：1 选中（记录），2 列表关闭（剩余记录数），3 删除了一条记录（记录）。
 */
public class LoginHistoryPopup {
	private final Activity activity;
	private final int accountType;
	private final WidgetCallback<Integer> callback;
	private PopupWindow popup = null;
	private int recordCount = 0;
	/** 弹窗正在显示 */
	public boolean popupShowing = false;

	/**
	 * Account type 3 reads phone records, 0 reads SDK accounts, and any other value reads
	 * quick-login records of that type.
	 */
	public LoginHistoryPopup(Activity activity, int loginType, int accountType, WidgetCallback<Integer> callback) {
		this.activity = activity;
		this.accountType = accountType;
		this.callback = callback;
	}

	private List<?> loadRecords() {
		if (accountType == 3) {
			return AccountDbManager.getPhoneAccountDao().getAll();
		} else if (accountType == 0) {
			return AccountDbManager.getUcAccountDao().getAll();
		}
		return AccountDbManager.getQuickLoginDao().getRecordsByType(accountType);
	}

	private static String nameOf(Object record) {
		if (record instanceof PhoneRecord) {
			return ((PhoneRecord) record).getPhone();
		} else if (record instanceof UcAccountRecord) {
			return ((UcAccountRecord) record).getAccount();
		}
		// Anything that is not a phone or SDK record is cast to QuickLoginRecord, which throws
		// ClassCastException for another type.
		return ((QuickLoginRecord) record).getAccount();
	}

	private static void delete(Object record) {
		if (record instanceof PhoneRecord) {
			AccountDbManager.getPhoneAccountDao().delete((PhoneRecord) record);
		} else if (record instanceof UcAccountRecord) {
			AccountDbManager.getUcAccountDao().delete((UcAccountRecord) record);
		} else {
			AccountDbManager.getQuickLoginDao().delete((QuickLoginRecord) record);
		}
	}

	/**
	 * 显示历史列表，与当前输入相同的账号突出显示
	 */
	public void updateHistory(String currentText) {
		List<?> records = loadRecords();
		// recordCount is decremented on each delete and reported in callback 2 when the popup
		// closes.
		recordCount = records.size();
		LinearLayout list = new LinearLayout(activity);
		list.setOrientation(LinearLayout.VERTICAL);
		list.setBackgroundColor(Color.parseColor("#f0303030"));
		for (final Object record : records) {
			// Only an exact match with currentText is highlighted. A null currentText highlights
			// nothing.
			list.addView(createRow(record, nameOf(record).equals(currentText)));
		}
		// Each call builds a new PopupWindow and replaces the field. An empty record list still
		// shows an empty popup.
		popup = new PopupWindow(list, DisplayUtil.scale(410), LinearLayout.LayoutParams.WRAP_CONTENT, true);
		// Being focusable with a background drawable lets outside touches and the back key dismiss
		// the popup.
		popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popup.setOutsideTouchable(true);
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				popupShowing = false;
				// This runs on every dismissal: selection, deleting the last record, an outside
				// touch or back.
				callback.onResult(2, recordCount);
			}
		});
		popupShowing = true;
		popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
	}

	private View createRow(final Object record, boolean current) {
		final LinearLayout row = new LinearLayout(activity);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		int padding = DisplayUtil.scale(12);
		row.setPadding(padding, padding, padding, padding);

		TextView name = new TextView(activity);
		name.setText(nameOf(record));
		name.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtil.scale(24));
		name.setTextColor(current ? Color.parseColor("#ff8800") : Color.WHITE);
		name.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Callback 1 is sent before dismiss, so callback 2 with the remaining count always
				// follows it.
				callback.onResult(1, record);
				popup.dismiss();
			}
		});
		row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		TextView remove = new TextView(activity);
		remove.setText("删除");
		remove.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtil.scale(20));
		remove.setTextColor(Color.parseColor("#ff5927"));
		remove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				delete(record);
				// The count is decremented before callback 3. When it reaches 0, the dismiss below
				// sends callback 2 with 0.
				recordCount--;
				((LinearLayout) row.getParent()).removeView(row);
				callback.onResult(3, record);
				if (recordCount == 0) {
					popup.dismiss();
				}
			}
		});
		row.addView(remove);
		return row;
	}
}
