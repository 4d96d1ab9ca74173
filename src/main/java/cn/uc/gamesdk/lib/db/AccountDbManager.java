/*
 * Opens the SDK's SQLite file and hands out DAOs bound to it. One helper instance is kept per
 * GlobalVars.context, and each static getter wraps a new DAO around that helper. Schema setup runs
 * every listed CREATE TABLE IF NOT EXISTS statement, both for a new file and on a version upgrade.
 */
package cn.uc.gamesdk.lib.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.uc.gamesdk.lib.data.user.UserStore;
import cn.uc.gamesdk.lib.db.dao.CmccGameParamsDao;
import cn.uc.gamesdk.lib.db.dao.AccountRecordDao;
import cn.uc.gamesdk.lib.db.dao.GameAccountDao;
import cn.uc.gamesdk.lib.db.dao.PhoneAccountDao;
import cn.uc.gamesdk.lib.db.dao.QqLoginDao;
import cn.uc.gamesdk.lib.db.dao.QuickLoginDao;
import cn.uc.gamesdk.lib.db.dao.RexNodeDao;
import cn.uc.gamesdk.lib.db.dao.RexProjectDao;
import cn.uc.gamesdk.lib.db.dao.ThirdPartyTicketDao;
import cn.uc.gamesdk.lib.db.dao.UcAccountDao;
import cn.uc.gamesdk.lib.db.message.NotificationDao;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.model.CmccGameParams;

/**
 * SDK的本地数据库。每个DAO带自己的建表语句（CREATE TABLE IF NOT EXISTS）：
 * 新增一个DAO时，把它的建表语句加入TABLES，并加一个静态的getXxxDao()。
 */
public class AccountDbManager extends SQLiteOpenHelper {
	private static final String DB_NAME = "ucgamesdk.db";
	private static final int DB_VERSION = 1;

	/**
	 * createTables runs these in this order. Each statement only creates a table that is missing,
	 * so running the list against a database that already has some of these tables adds just the
	 * missing ones.
	 */
	private static final String[] TABLES = {
			RexProjectDao.CREATE_TABLE,
			RexNodeDao.CREATE_TABLE,
			NotificationDao.CREATE_TABLE,
			UserStore.CREATE_TABLE,
			UcAccountDao.CREATE_TABLE,
			GameAccountDao.CREATE_TABLE,
			QqLoginDao.CREATE_TABLE,
			PhoneAccountDao.CREATE_TABLE,
			QuickLoginDao.CREATE_TABLE,
			ThirdPartyTicketDao.CREATE_TABLE,
			AccountRecordDao.CREATE_TABLE,
			CmccGameParamsDao.CREATE_TABLE,
	};

	/**
	 * Read and replaced only inside the synchronized getInstance.
	 */
	private static AccountDbManager instance = null;
	private final Context context;

	private AccountDbManager(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
	}

	public static synchronized AccountDbManager getInstance() {
		// The context is compared by reference. When GlobalVars.context is replaced, a new helper
		// bound to the new context is built and takes the old one's place.
		if (instance == null || instance.context != GlobalVars.context) {
			instance = new AccountDbManager(GlobalVars.context);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade only adds tables that are absent; existing tables keep their columns and
		// rows.
		createTables(db);
	}

	private static void createTables(SQLiteDatabase db) {
		for (String sql : TABLES) {
			db.execSQL(sql);
		}
	}

	public static RexProjectDao getRexProjectDao() {
		return new RexProjectDao(getInstance());
	}

	public static RexNodeDao getRexNodeDao() {
		return new RexNodeDao(getInstance());
	}

	public static CmccGameParamsDao getCmccGameParamsDao() {
		return new CmccGameParamsDao(getInstance());
	}

	/**
	 * @return 该渠道缓存的移动游戏计费参数，没有时为null
	 */
	public CmccGameParams findByChannel(String channel) {
		// Uses this instance directly rather than getInstance(), so it reads through whichever
		// helper it is called on.
		return new CmccGameParamsDao(this).findByChannel(channel);
	}

	public static UcAccountDao getUcAccountDao() {
		return new UcAccountDao(getInstance());
	}

	public static GameAccountDao getGameAccountDao() {
		return new GameAccountDao(getInstance());
	}

	public static QqLoginDao getQqLoginDao() {
		return new QqLoginDao(getInstance());
	}

	public static PhoneAccountDao getPhoneAccountDao() {
		return new PhoneAccountDao(getInstance());
	}

	public static QuickLoginDao getQuickLoginDao() {
		return new QuickLoginDao(getInstance());
	}

	public static ThirdPartyTicketDao getThirdPartyTicketDao() {
		return new ThirdPartyTicketDao(getInstance());
	}

	public static AccountRecordDao getAccountRecordDao() {
		return new AccountRecordDao(getInstance());
	}

	public static UserStore getUserStore() {
		return new UserStore(getInstance());
	}

	/**
	 * 载入账号数据：当前用户
	 */
	public void initData() {
		// Loads the current-user row into UserStore's shared static cache, so later getCurrentUser
		// calls need no query.
		new UserStore(this).refresh();
	}
}
