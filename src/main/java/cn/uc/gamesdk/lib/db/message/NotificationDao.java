/*
 * Caches operational messages in the notification table of the database from AccountDbManager,
 * keyed by message id, type and ucid. insertAll upserts a batch inside one transaction.
 * queryNotifications and countNotifications share currentSelection and currentArgs, so both filter
 * the same way: the ucid in GlobalVars, start_time already reached, end_time still ahead, and type
 * in the given list. deleteExpired, deleteById and deleteByTypes prune rows, and all time tests
 * compare against System.currentTimeMillis in milliseconds.
 */
package cn.uc.gamesdk.lib.db.message;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.uc.gamesdk.lib.db.AccountDbManager;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.model.NotificationInfo;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.json.JSONArray;

/**
 * 运营消息的本地存储。一条消息以消息编号、消息类型和所属用户区分，过期（endTime已过）的消息不再读出。
 */
public class NotificationDao {
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS notification ("
			+ "msg_id INTEGER, msg_type INTEGER, ucid INTEGER, game_id INTEGER, content TEXT, content_url TEXT, "
			+ "display_time INTEGER, start_time INTEGER, end_time INTEGER, msg_rate INTEGER, priority INTEGER, "
			+ "PRIMARY KEY (msg_id, msg_type, ucid))";
	private static final String TABLE = "notification";
	/**
	 * queryNotifications reads columns by position in this order.
	 */
	private static final String[] COLUMNS = { "msg_id", "msg_type", "ucid", "game_id", "content",
			"content_url", "display_time", "start_time", "end_time", "msg_rate", "priority" };

	private SQLiteDatabase db() {
		return AccountDbManager.getInstance().getWritableDatabase();
	}

	/**
	 * 保存消息，已有的同一条消息被替换
	 */
	public void insertAll(List<NotificationInfo> list) {
		SQLiteDatabase db = db();
		// One transaction covers the whole list: if an exception leaves the loop, endTransaction
		// runs without setTransactionSuccessful and every insert from this call is rolled back.
		db.beginTransaction();
		try {
			for (NotificationInfo info : list) {
				ContentValues values = new ContentValues();
				values.put("msg_id", info.getMsgId());
				values.put("msg_type", info.getMsgType());
				values.put("ucid", info.getUcid());
				values.put("game_id", info.getGameId());
				values.put("content", info.getContent());
				values.put("content_url", info.getContentUrl());
				values.put("display_time", info.getDisplayTime());
				values.put("start_time", info.getStartTime());
				values.put("end_time", info.getEndTime());
				values.put("msg_rate", info.getMsgRate());
				values.put("priority", info.getPriority());
				// CONFLICT_REPLACE on the (msg_id, msg_type, ucid) key overwrites an existing copy
				// of the same message for the same user.
				db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 删除过期的消息
	 * 
	 * @return 删除的条数
	 */
	public int deleteExpired() {
		// Uses <= so a message whose end_time equals now counts as expired, the exact complement
		// of the end_time > now test used for reads.
		return db().delete(TABLE, "end_time <= ?", new String[] { String.valueOf(System.currentTimeMillis()) });
	}

	/**
	 * 当前用户这些类型中已开始、未过期的消息，优先级高的在前，同优先级先开始的在前
	 */
	public Queue<NotificationInfo> queryNotifications(JSONArray msgTypes) {
		Queue<NotificationInfo> queue = new LinkedList<NotificationInfo>();
		// No types means no matches, so the database is not queried at all.
		if (msgTypes.length() == 0) {
			return queue;
		}
		Cursor c = db().query(TABLE, COLUMNS, currentSelection(msgTypes), currentArgs(msgTypes), null, null,
				"priority DESC, start_time ASC, msg_id ASC");
		try {
			while (c.moveToNext()) {
				NotificationInfo info = new NotificationInfo();
				info.setMsgId(c.getInt(0));
				info.setMsgType(c.getInt(1));
				info.setUcid(c.getInt(2));
				info.setGameId(c.getInt(3));
				info.setContent(c.getString(4));
				info.setContentUrl(c.getString(5));
				info.setDisplayTime(c.getInt(6));
				info.setStartTime(c.getLong(7));
				info.setEndTime(c.getLong(8));
				info.setMsgRate(c.getInt(9));
				info.setPriority(c.getInt(10));
				queue.add(info);
			}
		} finally {
			c.close();
		}
		return queue;
	}

	/**
	 * @return 当前用户这些类型中已开始、未过期的消息条数
	 */
	public int countNotifications(JSONArray msgTypes) {
		if (msgTypes.length() == 0) {
			return 0;
		}
		Cursor c = db().query(TABLE, new String[] { "COUNT(*)" }, currentSelection(msgTypes),
				currentArgs(msgTypes), null, null, null);
		try {
			// COUNT(*) yields one row; if the cursor is empty anyway, the result falls back to 0.
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	public void deleteById(int msgId) {
		// Deletes that id across every type and every user.
		db().delete(TABLE, "msg_id = ?", new String[] { String.valueOf(msgId) });
	}

	/**
	 * 删除该用户这些类型的全部消息
	 */
	public void deleteByTypes(JSONArray msgTypes, int ucid) {
		// Slot 0 holds the ucid and slots 1..n the types, matching the order of the ? marks in the
		// WHERE clause; two types give an array of length 3.
		String[] args = new String[msgTypes.length() + 1];
		args[0] = String.valueOf(ucid);
		for (int i = 0; i < msgTypes.length(); i++) {
			args[i + 1] = msgTypes.optString(i);
		}
		db().delete(TABLE, "ucid = ? AND msg_type IN (" + placeholders(msgTypes.length()) + ")", args);
	}

	private static String placeholders(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			// n=3 gives "?,?,?" and n=0 gives "".
			sb.append(i == 0 ? "?" : ",?");
		}
		return sb.toString();
	}

	private static String currentSelection(JSONArray msgTypes) {
		return "ucid = ? AND start_time <= ? AND end_time > ? AND msg_type IN ("
				+ placeholders(msgTypes.length()) + ")";
	}

	private static String[] currentArgs(JSONArray msgTypes) {
		String now = String.valueOf(System.currentTimeMillis());
		// Three fixed values precede the types, in the order of the ? marks in currentSelection:
		// ucid, then now for start_time, then now for end_time.
		String[] args = new String[msgTypes.length() + 3];
		// Reads the current user at call time, so rows saved under another ucid are not returned.
		args[0] = String.valueOf(GlobalVars.ucid);
		args[1] = now;
		args[2] = now;
		for (int i = 0; i < msgTypes.length(); i++) {
			// optString turns each JSON entry, number or string, into text for binding; the number
			// 3 becomes "3".
			args[i + 3] = msgTypes.optString(i);
		}
		return args;
	}
}
