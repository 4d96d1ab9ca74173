/*
 * Saves and looks up login tickets in third_party_ticket, whose primary key is the pair of account
 * type and account.
 */
package cn.uc.gamesdk.lib.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import cn.uc.gamesdk.lib.entity.ThirdPartyTicketRecord;

/**
 * 第三方账号（账号类型大于700）登录用的ticket（third_party_ticket），每个账号类型+账号一条。
 */
public class ThirdPartyTicketDao {
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS third_party_ticket ("
			+ "account_type INTEGER, account TEXT, ticket TEXT, display_name TEXT, "
			+ "PRIMARY KEY (account_type, account))";

	private final SQLiteOpenHelper helper;

	public ThirdPartyTicketDao(SQLiteOpenHelper helper) {
		this.helper = helper;
	}

	public void save(ThirdPartyTicketRecord record) {
		ContentValues values = new ContentValues();
		values.put("account_type", record.accountType);
		values.put("account", record.account);
		values.put("ticket", record.ticket);
		values.put("display_name", record.displayName);
		// Because of the composite key, replace overwrites the ticket and display name stored for
		// the same pair. The same account under another type gets its own row.
		helper.getWritableDatabase().replace("third_party_ticket", null, values);
	}

	/**
	 * @return 该账号的ticket记录，没有时为null
	 */
	public ThirdPartyTicketRecord find(int accountType, String account) {
		Cursor c = helper.getReadableDatabase().query("third_party_ticket",
				new String[] { "ticket", "display_name" }, "account_type = ? AND account = ?",
				new String[] { String.valueOf(accountType), account }, null, null, null);
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			ThirdPartyTicketRecord record = new ThirdPartyTicketRecord();
			// Type and account are copied from the arguments, because only ticket and display_name
			// are selected.
			record.accountType = accountType;
			record.account = account;
			record.ticket = c.getString(0);
			record.displayName = c.getString(1);
			return record;
		} finally {
			c.close();
		}
	}
}
