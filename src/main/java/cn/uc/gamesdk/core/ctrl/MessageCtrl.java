/*
 * Polls the SDK server for tip messages on a timer and stores them locally. start replaces any
 * running Timer with one that first fires after getTipsInfoDelay seconds and then every
 * getMsgInterval seconds. On each tick, and only while the app is in the foreground with the
 * screen unlocked, it calls requestMessages, which posts one shared Runnable to the global async
 * handler. That Runnable fetches messages for the types MsgTipsCtrl asks for, parses them and
 * writes them through a lazily created NotificationDao, then enables and starts TipsMsgDisplayCtrl
 * and refreshes BubbleCounter.
 */
package cn.uc.gamesdk.core.ctrl;

import cn.uc.gamesdk.core.msg.tips.MsgTipsCtrl;
import cn.uc.gamesdk.lib.app.AppContext;
import cn.uc.gamesdk.lib.model.NotificationInfo;
import cn.uc.gamesdk.lib.db.message.NotificationDao;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.net.HostConfigs;
import cn.uc.gamesdk.lib.net.HttpResponse;
import cn.uc.gamesdk.lib.global.GlobalVars;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息控制器
 */
public class MessageCtrl {

    /**
     * Only one Timer is kept: start cancels the previous one through stop before assigning a new
     * one, and stop sets it back to null.
     */
    private static Timer timer = null;

    /**
     * Created on the first fetch that yields at least one message, then reused for later inserts.
     */
    private static NotificationDao messageCache = null;

    /**
     * Built on the first requestMessages call and reused for every later post.
     */
    private static Runnable pollTask = null;
    private static final String TAG = "MessageCtrl";

	
	/**
	 * 解析消息响应
	 */
	private static List<NotificationInfo> parseMsgList(HttpResponse httpResponse) {
		List<NotificationInfo> msgList = new ArrayList<NotificationInfo>();
		
		// 解析msgs数据
		Object content = httpResponse.getData();
		// Any other data shape, or a missing msgs array, yields an empty list rather than null.
		if(content instanceof JSONObject) {
			JSONObject jBodyData = (JSONObject) content;
			JSONArray jArrayBodyData;
			try {
				jArrayBodyData = jBodyData.optJSONArray("msgs");
				if(jArrayBodyData != null){
		
					for(int i = 0; i < jArrayBodyData.length(); i++){
						JSONObject jObject = jArrayBodyData.getJSONObject(i);
						
						NotificationInfo msgInfo = new NotificationInfo();

						// Missing fields fall back to fixed defaults, for example displayTime 5,
						// msgId -1 and start and end times 0, so an item carrying only content
						// still gives a full record.
						msgInfo.setContent(jObject.optString("content", ""));
						msgInfo.setContentUrl(jObject.optString("contentUrl", ""));
						msgInfo.setDisplayTime(jObject.optInt("displayTime", 5));
						msgInfo.setEndTime(jObject.optLong("endTime", 0));
						msgInfo.setGameId(jObject.optInt("gameId", 1));
						msgInfo.setMsgId(jObject.optInt("msgId", -1));
						msgInfo.setMsgRate(jObject.optInt("msgRate", 1));
						msgInfo.setMsgType(jObject.optInt("msgType", 1));
						msgInfo.setPriority(jObject.optInt("priority", 1));
						msgInfo.setStartTime(jObject.optLong("startTime", 0));
						// The ucid comes from global state, not from the response, so each record
						// is tagged with the user logged in at parse time.
						msgInfo.setUcid(GlobalVars.ucid);
						msgList.add(msgInfo);
					}
				}
			} catch (JSONException e) {
				// A malformed element ends the loop here, but messages added before it are still
				// returned.
				Logger.report(TAG, "parseMsgResponse", "json", content.toString(), null, 62, "core_3.4.17");
			}		
		}

		return msgList;
	}



	/**
	 *  启动消息获取定时器
	 */
	public static synchronized void start() {
		// 关闭定时器
		stop();

		// 检查消息获取间隔是否有效
		if (GlobalVars.getMsgInterval > 0) {
			Logger.info(TAG, "messageInterval", "\u89e6\u53d1\u6d88\u606f\u83b7\u53d6\u5b9a\u65f6\u5668," + "get" +
					"TipsInfoTime:" + GlobalVars.getTipsInfoDelay
					+ "\u79d2\u540e\u5f00\u59cb\u83b7\u53d6,\u95f4\u9694\u65f6\u95f4\u4e3agetMsgInterval:"
					+ GlobalVars.getMsgInterval);
			
			// 创建并设定定时器
			timer = new Timer();
			// Delay and period are given in seconds and converted to milliseconds: with a delay of
			// 10 and an interval of 300, the first tick comes at 10000 ms and later ones every
			// 300000 ms.
			timer.schedule(new TimerTask() {
				public void run() {
					try {
						// 后台运行时，或锁屏时则不拉取消息
						if (AppContext.isForeground() && !AppContext.isScreenLocked()) {
							MessageCtrl.requestMessages();
						} else {
							Logger.info(TAG, "messageTimer",
									"后台运行时或锁屏中，不向服务器发送获取消息请求");
						}
					} catch (NullPointerException npEx) {
						// A NullPointerException in one tick cancels the whole timer, so polling
						// stays off until start runs again.
						MessageCtrl.stop();
					}
				}
			}, GlobalVars.getTipsInfoDelay * 1000,
					GlobalVars.getMsgInterval * 1000);
		} else {
			Logger.info(TAG, "Start", String.format(
					"无效的消息获取间隔，不向服务器发送获取消息，messageInterval=<%ds>",
					GlobalVars.getMsgInterval));
		}
	}
	
	/**
	 * 去获取服务器端的消息，并进行显示控制
	 */
	public static void requestMessages() {
		if (pollTask == null) {
			// 创建并执行任务
			pollTask = new Runnable() {
				public void run() {
					fetchTipsFromServer();
					
					// 启用提醒展示控制器
					TipsMsgDisplayCtrl.enableTips();
					
					// 启动提醒展示控制器
					TipsMsgDisplayCtrl.startTipsShow();
					
					// 更新Bubble展示控制器
					BubbleCounter.updateMenuTips("");
				}
			};
		}
		// Posting with zero delay moves the network fetch off the Timer thread onto the handler's
		// thread, where the display controllers are also triggered.
		GlobalVars.globalAsyncHandler.postDelayed(pollTask, 0);
	}
	
	/**
	 * 停止消息定时器
	 */
	public static void stop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
			Logger.info(TAG, "Stop", "停止消息定时器");
		}
	}

	/**
	 * 从服务器获取消息的逻辑
	 */
	private static void fetchTipsFromServer() {
		JSONObject httpRequest = new JSONObject();
		
		List<NotificationInfo> msgList = new ArrayList<NotificationInfo>();

		JSONArray requestMsgType = MsgTipsCtrl.getRequestMsgTypes();
		
		// With no requested types, no request is sent and nothing is stored.
		if(requestMsgType != null && requestMsgType.length()!=0){
			try {
				httpRequest.put("service", "msg.tips.list");
				httpRequest.put("url", HostConfigs.getUrl("msg.tips.list"));
				
				JSONObject httpData = new JSONObject();
				
				// 去掉首尾的[]
				httpData.put("msgType",requestMsgType.toString().substring(1,requestMsgType.toString().length()-1));
				httpRequest.put("data", httpData);
			} catch (JSONException e1) {
				Logger.report(TAG, "getMsgFromServer",
						"json",
						"构建获取运营tips请求出现异常" + httpRequest.toString(), null, 2, "core_3.4.17");
			}
	
			Logger.info(TAG, "getMsgFromServer",
					"requestMsgType 为" + requestMsgType.toString() + "开始从服务器获取msg数据");
			
			// 将服务器响应的消息解析后，入库
			HttpResponse httpResponse = PageRouter.callSdkServer(httpRequest);
			// On failure msgList stays empty, so the insert below is skipped.
			if (httpResponse.isSuccess()) {
				msgList = parseMsgList(httpResponse);
			} else {
				Logger.warn(TAG, "getMsgFromServer", "获取tips请求失败");
			}
			
			if (msgList.size()>0) {
				if (messageCache == null) {
					messageCache = new NotificationDao();
				}
				messageCache.insertAll(msgList);
			}
		}else{
			Logger.info(TAG, "getMsgFromServer",
					"requestMsgType 为空，不从服务器获取msg数据");
		}
		
	}

}
