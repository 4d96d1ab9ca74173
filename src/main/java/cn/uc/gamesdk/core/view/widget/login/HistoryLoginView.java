/*
 * Vertical list of QQ login records, one row per record. A tap or a call to selectItem highlights
 * one row and reports its record to the callback. records and rows are appended together, so the
 * same index names a record and its row.
 */
package cn.uc.gamesdk.core.view.widget.login;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.uc.gamesdk.core.view.widget.loginctrl.WidgetCallback;
import cn.uc.gamesdk.lib.model.QqLoginRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * QQ登录历史列表：每条记录一行，点击选中；选中的记录通过回调（命令6）交给对话框。
 */
public class HistoryLoginView extends LinearLayout {
	/** 选中了一条历史记录，数据为QqLoginRecord */
	public static final int CMD_SELECT = 6;
	private static final int COLOR_NORMAL = Color.parseColor("#33ffffff");
	private static final int COLOR_SELECTED = Color.parseColor("#ff3b8fd9");

	private WidgetCallback<Integer> callback;
	private List<QqLoginRecord> records = new ArrayList<QqLoginRecord>();
	private List<TextView> rows = new ArrayList<TextView>();

	public HistoryLoginView(Context context, WidgetCallback<Integer> callback) {
		super(context);
		this.callback = callback;
		setOrientation(VERTICAL);
	}

	/**
	 * 添加一条历史记录
	 */
	public void setLoginInfo(QqLoginRecord info) {
		// Each row keeps the index it had when added; rows are never removed, so that index stays
		// valid.
		final int position = records.size();
		TextView row = new TextView(getContext());
		row.setText(info.getAccount());
		row.setTextColor(Color.WHITE);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setBackgroundColor(COLOR_NORMAL);
		row.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectItem(position);
			}
		});
		records.add(info);
		rows.add(row);
		// Height 0 with weight 1 makes all rows share the list height equally.
		addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
	}

	/**
	 * 选中某条记录
	 */
	public void selectItem(int position) {
		for (int i = 0; i < rows.size(); i++) {
			rows.get(i).setBackgroundColor(i == position ? COLOR_SELECTED : COLOR_NORMAL);
		}
		// The callback fires even when the row is already selected. A position outside the list
		// throws IndexOutOfBoundsException here, after the highlight loop has run.
		callback.onResult(CMD_SELECT, records.get(position));
	}
}
