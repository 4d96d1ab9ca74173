/*
 * Stores the SDK account history in the ucid_history table through the supplied SQLiteOpenHelper.
 * saveRecord keeps at most one row per ucid or account name. Every read goes through query, which
 * sorts rows by login_time descending, so getAll, find and getLatestTime all see the newest login
 * first. The table must already exist, created from CREATE_TABLE by whoever owns the helper.
 */
package cn.uc.gamesdk.lib.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import cn.uc.gamesdk.lib.model.UcAccountRecord;

import java.util.ArrayList;

/**
 * 登录过的SDK账号（ucid_history），每个UC号一条，新的在前。
 */
public class UcAccountDao {
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS ucid_history ("
			+ "ucid INTEGER, account TEXT, password TEXT, expire_time INTEGER, auto_login INTEGER, "
			+ "game_id INTEGER, game_name TEXT, login_time INTEGER)";
	/**
	 * The order here matches the column indexes that query reads back, so adding or reordering a
	 * column means updating those getX(index) calls too.
	 */
	private static final String[] COLUMNS = { "ucid", "account", "password", "expire_time", "auto_login",
			"game_id", "game_name", "login_time" };

	private final SQLiteOpenHelper helper;

	public UcAccountDao(SQLiteOpenHelper helper) {
		this.helper = helper;
	}

	/**
	 * 保存（替换）该UC号的记录
	 */
	public boolean saveRecord(String ucid, UcAccountRecord record) {
		// The ucid string must parse as an int, or NumberFormatException is thrown before anything
		// is written; the parsed value also overwrites the record's uid.
		record.setUid(Integer.parseInt(ucid));
		ContentValues values = new ContentValues();
		values.put("ucid", record.getUid());
		values.put("account", record.getAccount());
		values.put("password", record.getPassword());
		values.put("expire_time", record.getExpireTime());
		// Stored as 1 or 0, and query maps only 1 back to true.
		values.put("auto_login", record.isAutoLogin() ? 1 : 0);
		values.put("game_id", record.getGameId());
		values.put("game_name", record.getGameName());
		values.put("login_time", record.getLoginTime());
		// Removing any row with the same ucid or the same account first keeps one row per account;
		// saving ucid 5 with account "a" drops both an old ucid 5 row and an old "a" row under
		// another ucid.
		helper.getWritableDatabase().delete("ucid_history", "ucid = ? OR account = ?",
				new String[] { ucid, record.getAccount() });
		// insert returns -1 on failure, which becomes false, but the delete above has already
		// taken effect by then.
		return helper.getWritableDatabase().insert("ucid_history", null, values) != -1;
	}

	public ArrayList<UcAccountRecord> getAll() {
		return query(null, null);
	}

	/**
	 * @return 该账号的记录，没有时为null
	 */
	public UcAccountRecord find(String account) {
		ArrayList<UcAccountRecord> records = query("account = ?", new String[] { account });
		// With the login_time DESC order, the first row is the most recent login for that account.
		return records.isEmpty() ? null : records.get(0);
	}

	public void delete(UcAccountRecord record) {
		helper.getWritableDatabase().delete("ucid_history", "account = ?", new String[] { record.getAccount() });
	}

	/**
	 * @return 最近一次SDK账号登录的时间，没有记录时为0
	 */
	public long getLatestTime() {
		ArrayList<UcAccountRecord> records = getAll();
		// Relies on query's descending order, so index 0 holds the latest login time.
		return records.isEmpty() ? 0 : records.get(0).getLoginTime();
	}

	public int count() {
		// Loads every row just to count them.
		return getAll().size();
	}

	private ArrayList<UcAccountRecord> query(String selection, String[] args) {
		ArrayList<UcAccountRecord> records = new ArrayList<UcAccountRecord>();
		Cursor c = helper.getReadableDatabase().query("ucid_history", COLUMNS, selection, args, null, null,
				"login_time DESC");
		try {
			while (c.moveToNext()) {
				UcAccountRecord record = new UcAccountRecord();
				record.setUid(c.getInt(0));
				record.setAccount(c.getString(1));
				record.setPassword(c.getString(2));
				record.setExpireTime(c.getLong(3));
				record.setAutoLogin(c.getInt(4) == 1);
				record.setGameId(c.getInt(5));
				record.setGameName(c.getString(6));
				record.setLoginTime(c.getLong(7));
				records.add(record);
			}
		} finally {
			c.close();
		}
		return records;
	}
}
