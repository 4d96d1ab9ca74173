/*
 * Keeps phone-login history in phone_history, keyed by phone number. Saving overwrites, and
 * listings come newest first by login_time.
 */
package cn.uc.gamesdk.lib.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import cn.uc.gamesdk.lib.model.PhoneRecord;

import java.util.ArrayList;

/**
 * 手机号登录记录（phone_history）：手机号和登录用的ticket，新的在前。
 */
public class PhoneAccountDao {
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS phone_history ("
			+ "phone TEXT PRIMARY KEY, ticket TEXT, login_time INTEGER)";

	private final SQLiteOpenHelper helper;

	public PhoneAccountDao(SQLiteOpenHelper helper) {
		this.helper = helper;
	}

	public void save(PhoneRecord record) {
		ContentValues values = new ContentValues();
		values.put("phone", record.getPhone());
		values.put("ticket", record.getTicket());
		values.put("login_time", record.getLoginTime());
		// phone is the primary key, so replace overwrites the ticket and time of a number already
		// stored instead of adding a second row.
		helper.getWritableDatabase().replace("phone_history", null, values);
	}

	public ArrayList<PhoneRecord> getAll() {
		ArrayList<PhoneRecord> records = new ArrayList<PhoneRecord>();
		Cursor c = helper.getReadableDatabase().query("phone_history",
				new String[] { "phone", "ticket", "login_time" }, null, null, null, null, "login_time DESC");
		try {
			while (c.moveToNext()) {
				PhoneRecord record = new PhoneRecord();
				record.setPhone(c.getString(0));
				record.setTicket(c.getString(1));
				record.setLoginTime(c.getLong(2));
				records.add(record);
			}
		} finally {
			c.close();
		}
		return records;
	}

	/**
	 * @return 该手机号保存的ticket，没有时为null
	 */
	public String getTicket(String phone) {
		Cursor c = helper.getReadableDatabase().query("phone_history", new String[] { "ticket" }, "phone = ?",
				new String[] { phone }, null, null, null);
		try {
			// Returns null when the number has never been saved.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * @return 最近一次手机号登录的时间，没有记录时为0
	 */
	public long getLatestTime() {
		// Loads every row just to take the first. With rows at times 100 and 250, the descending
		// order puts 250 first, and that is what is returned.
		ArrayList<PhoneRecord> records = getAll();
		return records.isEmpty() ? 0 : records.get(0).getLoginTime();
	}

	public void delete(PhoneRecord record) {
		helper.getWritableDatabase().delete("phone_history", "phone = ?", new String[] { record.getPhone() });
	}
}
