/*
 * Stores the node list of each installed project in rex_node, linked by the project's nbr.
 * queryNodes reads the nodes back, and saveNodes replaces a project's whole list in one step.
 */
package cn.uc.gamesdk.lib.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.uc.gamesdk.lib.rex.model.RexNode;
import cn.uc.gamesdk.lib.rex.model.RexProject;

import java.util.ArrayList;

/**
 * 已安装项目的节点，按项目编号保存。
 */
public class RexNodeDao {
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS rex_node ("
			+ "proj_nbr TEXT, node_code TEXT, version TEXT, entry_file TEXT)";

	private final SQLiteOpenHelper helper;

	public RexNodeDao(SQLiteOpenHelper helper) {
		this.helper = helper;
	}

	public ArrayList<RexNode> queryNodes(RexProject project) {
		ArrayList<RexNode> nodes = new ArrayList<RexNode>();
		Cursor c = helper.getReadableDatabase().query("rex_node",
				new String[] { "node_code", "version", "entry_file" }, "proj_nbr = ?",
				new String[] { project.getNbr() }, null, null, null);
		try {
			while (c.moveToNext()) {
				RexNode node = new RexNode();
				node.setNodeCode(c.getString(0));
				node.setVersion(c.getString(1));
				node.setEntryFile(c.getString(2));
				nodes.add(node);
			}
		} finally {
			c.close();
		}
		return nodes;
	}

	/**
	 * 以项目的节点替换该项目已保存的节点
	 */
	public void saveNodes(RexProject project) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// The delete and the inserts share one transaction. If any insert throws, endTransaction
		// runs without setTransactionSuccessful, the old nodes are restored, and a half-written
		// list is never kept.
		db.beginTransaction();
		try {
			db.delete("rex_node", "proj_nbr = ?", new String[] { project.getNbr() });
			for (RexNode node : project.getNodes()) {
				ContentValues values = new ContentValues();
				values.put("proj_nbr", project.getNbr());
				values.put("node_code", node.getNodeCode());
				values.put("version", node.getVersion());
				values.put("entry_file", node.getEntryFile());
				db.insert("rex_node", null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void deleteAll() {
		// Removes the nodes of every project, not just one.
		helper.getWritableDatabase().delete("rex_node", null, null);
	}
}
