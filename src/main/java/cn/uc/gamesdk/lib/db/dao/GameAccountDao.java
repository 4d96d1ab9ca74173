/*
 * Keeps the accounts that logged in to the current game in ucid_game. Every query and write
 * filters by the game id from GlobalVars.gameParam, which is read again on each call, so rows from
 * other games in the same file are not seen.
 */
package cn.uc.gamesdk.lib.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.model.GameAccountRecord;

import java.util.ArrayList;

/**
 * 在本游戏登录过的账号（ucid_game），每个UC号一条，新的在前。
 */
public class GameAccountDao {
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS ucid_game ("
			+ "ucid INTEGER, account TEXT, game_id INTEGER, login_time INTEGER)";

	private final SQLiteOpenHelper helper;

	public GameAccountDao(SQLiteOpenHelper helper) {
		this.helper = helper;
	}

	/**
	 * Falls back to game id 0 when no game parameters are set, so records written before they
	 * exist are filed under 0.
	 */
	private static String gameId() {
		return String.valueOf(GlobalVars.gameParam == null ? 0 : GlobalVars.gameParam.getGameId());
	}

	/**
	 * 保存（替换）该UC号在本游戏的记录
	 */
	public void save(GameAccountRecord record) {
		ContentValues values = new ContentValues();
		values.put("ucid", record.getUcid());
		values.put("account", record.getAccount());
		values.put("game_id", gameId());
		values.put("login_time", record.getLoginTime());
		// The table has no key, so deleting the old row for this ucid and game before inserting
		// keeps one row per pair. The two statements run outside a transaction.
		helper.getWritableDatabase().delete("ucid_game", "ucid = ? AND game_id = ?",
				new String[] { String.valueOf(record.getUcid()), gameId() });
		helper.getWritableDatabase().insert("ucid_game", null, values);
	}

	/**
	 * 更新该UC号在本游戏的账号名
	 * 
	 * @return 有记录被更新
	 */
	public boolean updateAccount(String ucid, String account) {
		ContentValues values = new ContentValues();
		values.put("account", account);
		// update returns the number of rows changed; 0 means this ucid has no row for the current
		// game.
		return helper.getWritableDatabase().update("ucid_game", values, "ucid = ? AND game_id = ?",
				new String[] { ucid, gameId() }) > 0;
	}

	public ArrayList<GameAccountRecord> getAll() {
		ArrayList<GameAccountRecord> records = new ArrayList<GameAccountRecord>();
		Cursor c = helper.getReadableDatabase().query("ucid_game",
				new String[] { "ucid", "account", "game_id", "login_time" }, "game_id = ?",
				new String[] { gameId() }, null, null, "login_time DESC");
		try {
			while (c.moveToNext()) {
				GameAccountRecord record = new GameAccountRecord();
				record.setUcid(c.getInt(0));
				record.setAccount(c.getString(1));
				record.setGameId(c.getInt(2));
				record.setLoginTime(c.getLong(3));
				records.add(record);
			}
		} finally {
			c.close();
		}
		return records;
	}

	public void delete(GameAccountRecord record) {
		// Matches on the account name, not the ucid, within the current game.
		helper.getWritableDatabase().delete("ucid_game", "account = ? AND game_id = ?",
				new String[] { record.getAccount(), gameId() });
	}
}
