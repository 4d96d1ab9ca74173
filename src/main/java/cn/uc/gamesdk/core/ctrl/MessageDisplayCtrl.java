/*
 * Reads, counts and deletes stored tip messages for the display side through its own lazily
 * created NotificationDao, separate from the one MessageCtrl writes with. Reads and counts first
 * purge expired rows, so each runs against a freshly purged table.
 */
package cn.uc.gamesdk.core.ctrl;

import cn.uc.gamesdk.lib.model.NotificationInfo;
import cn.uc.gamesdk.lib.db.message.NotificationDao;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.global.GlobalVars;

import java.util.Queue;

import org.json.JSONArray;

/**
 * 消息展示控制器
 */
public class MessageDisplayCtrl {
	private static NotificationDao messageCache = null;

	private static final String TAG = "MessageDisplayCtrl";

	/**
	 * 读取数据库中对应类型的NotificationInfo集合信息
	 */
	public static Queue<NotificationInfo> readNotifications(
			JSONArray targetArr) {
		// Each public method creates the DAO on first use, so no setup call is needed before any
		// of them.
		if (messageCache == null) {
			messageCache = new NotificationDao();
		}
		
		Queue<NotificationInfo> dbToDisplayNotificationList = null;
	
		// 清除过期消息
		int deleteNum = messageCache.deleteExpired();
		if (deleteNum != 0)
			Logger.info(TAG, "readNotificationInfoFromDB", "清除" + deleteNum
					+ "条过期记录");
	
		// 读取需要展示的消息列表
		dbToDisplayNotificationList = messageCache.queryNotifications(targetArr);
	
		// An empty result is only logged; the empty queue is still returned to the caller.
		if (dbToDisplayNotificationList.isEmpty())
			Logger.info(TAG, "readNotificationInfoFromDB", "数据库中，没有该UCID: "
					+ GlobalVars.ucid + " 对应的NotificationInfo信息");
	
		return dbToDisplayNotificationList;
	}

	/**
	 * 按ID删除消息
	 */
	public static void deleteNotification(int notifyId) {
		if (messageCache == null) {
			messageCache = new NotificationDao();
		}
		messageCache.deleteById(notifyId);
	}
	
	/**
	 * 读取需要展示的消息数量
	 */
	public static int countNotifications(JSONArray targetArr) {
		int messageNumbers = 0;
		if (messageCache == null) {
			messageCache = new NotificationDao();
		}
		
		// 清除过期消息
		int deleteNum = messageCache.deleteExpired();
		if (deleteNum != 0) {
			Logger.info(TAG, "readNotificationNumberFromDB", "清除" + deleteNum + "条过期记录");
		}
		messageNumbers = messageCache.countNotifications(targetArr);
		
		return messageNumbers;
	}
	
	/**
	 * 根据Targetarr来判断，将某类型的消息要全部删除
	 */
	public static void removeNotifications(JSONArray targetArr) {
		// Nothing is deleted when the type array is empty or no user is logged in (ucid 0 or
		// below), and deletion is limited to the current ucid.
		if (targetArr.length()>0 && GlobalVars.ucid>0) {
			if (messageCache == null) {
				messageCache = new NotificationDao();
			}
			
			messageCache.deleteByTypes(targetArr,GlobalVars.ucid);
			Logger.info(TAG, "removeNotificationInfo", "delete msgtypes is:"+ targetArr.toString());
		}
	}
}
