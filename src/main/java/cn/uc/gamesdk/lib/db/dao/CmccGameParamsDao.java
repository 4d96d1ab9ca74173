/*
 * Stores and loads per-channel billing parameters in cmcc_game_params. channel is the primary key,
 * so each channel has one row.
 */
package cn.uc.gamesdk.lib.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.uc.gamesdk.lib.model.CmccGameParams;

/**
 * 按渠道缓存的移动游戏计费参数（手机标识与计费key），供取不到IMEI的设备使用。
 */
public class CmccGameParamsDao {
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS cmcc_game_params ("
			+ "channel TEXT PRIMARY KEY, im TEXT, pay_key TEXT)";

	private final SQLiteOpenHelper helper;

	public CmccGameParamsDao(SQLiteOpenHelper helper) {
		this.helper = helper;
	}

	/**
	 * @return 该渠道缓存的参数，没有时为null
	 */
	public CmccGameParams findByChannel(String channel) {
		Cursor c = helper.getReadableDatabase().query("cmcc_game_params", new String[] { "im", "pay_key" },
				"channel = ?", new String[] { channel }, null, null, null);
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			CmccGameParams params = new CmccGameParams();
			// The channel is taken from the argument, not the cursor, because only im and pay_key
			// are selected.
			params.setChannel(channel);
			params.setIm(c.getString(0));
			params.setPayKey(c.getString(1));
			return params;
		} finally {
			c.close();
		}
	}

	public void save(CmccGameParams params) {
		ContentValues values = new ContentValues();
		values.put("channel", params.getChannel());
		values.put("im", params.getIm());
		values.put("pay_key", params.getPayKey());
		// CONFLICT_REPLACE overwrites an existing row for the same channel, so saving twice keeps
		// only the latest values.
		helper.getWritableDatabase().insertWithOnConflict("cmcc_game_params", null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}
}
