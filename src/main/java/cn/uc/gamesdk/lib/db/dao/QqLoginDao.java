/*
 * Keeps login records in qq_history. save clears every row of the record's game before inserting,
 * so each game holds one row after any save. The readers filter by game id and order by
 * login_time, newest first.
 */
package cn.uc.gamesdk.lib.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import cn.uc.gamesdk.lib.model.QqLoginRecord;

import java.util.ArrayList;

/**
 * QQ登录记录（qq_history），新的在前。
 */
public class QqLoginDao {
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS qq_history ("
			+ "ucid INTEGER, account TEXT, nickname TEXT, token TEXT, ticket TEXT, site_id TEXT, "
			+ "game_id INTEGER, login_time INTEGER)";

	private final SQLiteOpenHelper helper;

	public QqLoginDao(SQLiteOpenHelper helper) {
		this.helper = helper;
	}

	/**
	 * 保存QQ登录记录：每个游戏保留一条，替换该游戏原有的记录
	 */
	public void save(QqLoginRecord record, long loginTime) {
		ContentValues values = new ContentValues();
		values.put("ucid", record.getUcid());
		values.put("account", record.getAccount());
		values.put("nickname", record.getNickname());
		values.put("token", record.getToken());
		values.put("ticket", record.getTicket());
		values.put("site_id", record.getSiteId());
		values.put("game_id", record.getGameId());
		// The login time comes from the argument, not the record. getByGameId uses it only for
		// ordering and does not read it back.
		values.put("login_time", loginTime);
		// Removes all of the game's rows whatever their ucid, so saving a record for a second
		// account replaces the first. The delete must come before the insert, or it would remove
		// the new row too.
		helper.getWritableDatabase().delete("qq_history", "game_id = ?", new String[] { String.valueOf(record.getGameId()) });
		helper.getWritableDatabase().insert("qq_history", null, values);
	}

	/**
	 * 更新该UC号在该游戏的QQ登录记录绑定的账号名
	 * 
	 * @return 有记录被更新
	 */
	public boolean updateRecord(QqLoginRecord record) {
		ContentValues values = new ContentValues();
		values.put("account", record.getAccount());
		// Changes only the account column. A result of 0 updated rows means nothing is stored for
		// this ucid and game.
		return helper.getWritableDatabase().update("qq_history", values, "ucid = ? AND game_id = ?",
				new String[] { String.valueOf(record.getUcid()), String.valueOf(record.getGameId()) }) > 0;
	}

	/**
	 * @return 该游戏最近的QQ登录记录，没有时为null
	 */
	public QqLoginRecord findByGameId(int gameId) {
		ArrayList<QqLoginRecord> records = getByGameId(gameId);
		// Takes the newest of the game's rows, or null when there are none.
		return records.isEmpty() ? null : records.get(0);
	}

	public ArrayList<QqLoginRecord> getByGameId(int gameId) {
		ArrayList<QqLoginRecord> records = new ArrayList<QqLoginRecord>();
		Cursor c = helper.getReadableDatabase().query("qq_history",
				new String[] { "ucid", "account", "nickname", "token", "ticket", "site_id", "game_id" },
				"game_id = ?", new String[] { String.valueOf(gameId) }, null, null, "login_time DESC");
		try {
			while (c.moveToNext()) {
				QqLoginRecord record = new QqLoginRecord();
				record.setUcid(c.getInt(0));
				record.setAccount(c.getString(1));
				record.setNickname(c.getString(2));
				record.setToken(c.getString(3));
				record.setTicket(c.getString(4));
				record.setSiteId(c.getString(5));
				record.setGameId(c.getInt(6));
				records.add(record);
			}
		} finally {
			c.close();
		}
		return records;
	}
}
