/*
 * Reads account_record, where account_type is the primary key, so each account type has at most
 * one row holding its state and game id.
 */
package cn.uc.gamesdk.lib.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import cn.uc.gamesdk.lib.model.AccountRecord;

/**
 * 按账号类型保存的合作方登录状态（account_record）。
 */
public class AccountRecordDao {
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS account_record ("
			+ "account_type INTEGER PRIMARY KEY, state TEXT, game_id TEXT)";

	private final SQLiteOpenHelper helper;

	public AccountRecordDao(SQLiteOpenHelper helper) {
		this.helper = helper;
	}

	/**
	 * @return 该账号类型的记录，没有时为null
	 */
	public AccountRecord getRecord(int accountType) {
		Cursor c = helper.getReadableDatabase().query("account_record", new String[] { "state", "game_id" },
				"account_type = ?", new String[] { String.valueOf(accountType) }, null, null, null);
		try {
			// An account type with no row yields null, and the finally block still closes the
			// cursor.
			if (!c.moveToFirst()) {
				return null;
			}
			AccountRecord record = new AccountRecord();
			record.state = c.getString(0);
			record.gameId = c.getString(1);
			return record;
		} finally {
			c.close();
		}
	}
}
