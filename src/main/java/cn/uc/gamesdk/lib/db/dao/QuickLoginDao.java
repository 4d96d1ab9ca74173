/*
 * Keeps saved partner-account logins in quick_login. The table has no key, so save keeps each
 * account type and account unique by deleting the matching row first. Lists are read per account
 * type, newest login first.
 */
package cn.uc.gamesdk.lib.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import cn.uc.gamesdk.lib.model.QuickLoginRecord;

import java.util.ArrayList;

/**
 * 合作方账号的登录记录（quick_login），按账号类型区分，新的在前。
 */
public class QuickLoginDao {
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS quick_login ("
			+ "account_type INTEGER, account TEXT, password TEXT, expire_time INTEGER, login_time INTEGER)";

	private final SQLiteOpenHelper helper;

	public QuickLoginDao(SQLiteOpenHelper helper) {
		this.helper = helper;
	}

	public void save(QuickLoginRecord record) {
		// This must run before the insert; otherwise the table would gain a duplicate row for the
		// same type and account.
		delete(record);
		ContentValues values = new ContentValues();
		values.put("account_type", record.getAccountType());
		values.put("account", record.getAccount());
		values.put("password", record.getPassword());
		values.put("expire_time", record.getExpireTime());
		values.put("login_time", record.getLoginTime());
		helper.getWritableDatabase().insert("quick_login", null, values);
	}

	public ArrayList<QuickLoginRecord> getRecordsByType(int accountType) {
		ArrayList<QuickLoginRecord> records = new ArrayList<QuickLoginRecord>();
		Cursor c = helper.getReadableDatabase().query("quick_login",
				new String[] { "account_type", "account", "password", "expire_time", "login_time" },
				"account_type = ?", new String[] { String.valueOf(accountType) }, null, null, "login_time DESC");
		try {
			while (c.moveToNext()) {
				QuickLoginRecord record = new QuickLoginRecord();
				record.setAccountType(c.getInt(0));
				record.setAccount(c.getString(1));
				record.setPassword(c.getString(2));
				record.setExpireTime(c.getLong(3));
				record.setLoginTime(c.getLong(4));
				records.add(record);
			}
		} finally {
			c.close();
		}
		return records;
	}

	/**
	 * @return 该账号类型下该账号的记录，没有时为null
	 */
	public QuickLoginRecord find(int accountType, String account) {
		// Loads all rows of the type and compares names with String.equals, so matching is exact
		// and case-sensitive.
		for (QuickLoginRecord record : getRecordsByType(accountType)) {
			if (record.getAccount().equals(account)) {
				return record;
			}
		}
		return null;
	}

	public void delete(QuickLoginRecord record) {
		// Matches on type and account name only, so the record's password, expiry and times play
		// no part.
		helper.getWritableDatabase().delete("quick_login", "account_type = ? AND account = ?",
				new String[] { String.valueOf(record.getAccountType()), record.getAccount() });
	}
}
