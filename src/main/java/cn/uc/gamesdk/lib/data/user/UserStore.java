/*
 * Caches the single row of current_user in static fields, so every UserStore instance shares one
 * record. getCurrentUser reads the table lazily on first use, refresh reloads it, and clear
 * empties both the table and the cache.
 */
package cn.uc.gamesdk.lib.data.user;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.uc.gamesdk.lib.entity.account.CurrentUserRecord;

/**
 * 当前用户的存储（表current_user，只有一行），读出的记录缓存在内存中。
 */
public class UserStore {
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS current_user ("
			+ "id INTEGER PRIMARY KEY, user_type INTEGER)";

	/**
	 * When loaded is true and current is null, the last read found no user row.
	 */
	private static CurrentUserRecord current = null;
	private static boolean loaded = false;
	private final SQLiteOpenHelper helper;

	public UserStore(SQLiteOpenHelper helper) {
		this.helper = helper;
	}

	/**
	 * @return 当前用户，没有时为null
	 */
	public CurrentUserRecord getCurrentUser() {
		if (!loaded) {
			refresh();
		}
		return current;
	}

	public void saveCurrentUser(CurrentUserRecord user) {
		ContentValues values = new ContentValues();
		// The fixed id 0 together with CONFLICT_REPLACE keeps at most one row. The cached record
		// is left as it was until refresh runs.
		values.put("id", 0);
		values.put("user_type", user.getUserType());
		helper.getWritableDatabase().insertWithOnConflict("current_user", null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * 从数据库重新读出当前用户
	 */
	public void refresh() {
		Cursor c = helper.getReadableDatabase().query("current_user", new String[] { "user_type" }, null, null,
				null, null, null);
		try {
			// current is reset before reading, so an empty table leaves it null rather than
			// keeping an older record.
			current = null;
			if (c.moveToFirst()) {
				current = new CurrentUserRecord();
				current.setUserType(c.getInt(0));
			}
			loaded = true;
		} finally {
			c.close();
		}
	}

	/**
	 * 清除当前用户
	 */
	public void clear() {
		helper.getWritableDatabase().delete("current_user", null, null);
		// loaded stays true, so later getCurrentUser calls return null without querying.
		current = null;
	}
}
