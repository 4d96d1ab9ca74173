/*
 * Stores installed project headers in rex_project, one row per project key. The node list is kept
 * separately by RexNodeDao under the project's nbr, so queryProject returns a project without
 * nodes.
 */
package cn.uc.gamesdk.lib.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.uc.gamesdk.lib.rex.model.RexProject;

/**
 * 已安装（下载解压）的H5资源项目，按项目键（资源配置选项与资源标记）保存。
 */
public class RexProjectDao {
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS rex_project ("
			+ "proj_key TEXT PRIMARY KEY, nbr TEXT, pack_time TEXT, res_flag TEXT, temp_update INTEGER)";

	private final SQLiteOpenHelper helper;

	public RexProjectDao(SQLiteOpenHelper helper) {
		this.helper = helper;
	}

	/**
	 * @return 该键下的项目（不含节点），没有时为null
	 */
	public RexProject queryProject(String key) {
		Cursor c = helper.getReadableDatabase().query("rex_project",
				new String[] { "nbr", "pack_time", "res_flag", "temp_update" }, "proj_key = ?",
				new String[] { key }, null, null, null);
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			RexProject project = new RexProject();
			project.setNbr(c.getString(0));
			project.setPackTime(c.getString(1));
			project.setResFlag(c.getString(2));
			// temp_update is stored as 1 or 0, and any other stored value reads as false.
			project.setTempUpdate(c.getInt(3) == 1);
			return project;
		} finally {
			c.close();
		}
	}

	public void saveProject(String key, RexProject project) {
		ContentValues values = new ContentValues();
		values.put("proj_key", key);
		values.put("nbr", project.getNbr());
		values.put("pack_time", project.getPackTime());
		values.put("res_flag", project.getResFlag());
		values.put("temp_update", project.isTempUpdate() ? 1 : 0);
		// proj_key is the primary key, so CONFLICT_REPLACE overwrites the project previously saved
		// under the same key.
		helper.getWritableDatabase().insertWithOnConflict("rex_project", null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void deleteAll() {
		helper.getWritableDatabase().delete("rex_project", null, null);
	}
}
