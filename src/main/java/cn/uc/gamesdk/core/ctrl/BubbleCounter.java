/*
 * Keeps the per-business bubble counts of the SDK menu in step with the markup data held by
 * MsgTipsCtrl. updateMenuTips first clears the stored entries of one business on the caller's
 * thread. It then starts a background thread that sends the "uc.bubble.update.action" broadcast so
 * the interface can reload. getNotificationNumber walks the same markup array to count one
 * business's message types through the inherited countNotifications, while removal goes through
 * the inherited removeNotifications. A static flag lets only one broadcast thread run at a time.
 */
package cn.uc.gamesdk.core.ctrl;

import android.content.Intent;

import cn.uc.gamesdk.core.msg.tips.MsgTipsCtrl;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 菜单气泡提示数量控制
 */
public class BubbleCounter extends MessageDisplayCtrl{
    
	private static String logTag = "MenuMsgDisplayCtrl";
	/*私有锁*/
	private static byte[] lock = new byte[1];
	/*正在处理markup*/
	private static boolean updating = false;
	/**
	 * 更新气泡提示的数量
	 * @param business
	 */
	public static synchronized void updateMenuTips(String business)
	{
		//UPDATE
		Logger.debug(logTag, "updateMenuTipsNumber", "business:" + business);
		// Removal runs on the caller's thread before the broadcast thread starts, so the cleared
		// counts are already gone from the markup data by the time the interface reacts.
		if(StringUtils.isNotEmpty(business)) {
			/*如果要更新的标签不为空，则首先删除原有标签信息*/
			removeNotificationInfo(business);
		}
		// Broadcasts asked for while a broadcast thread is still running are dropped, not queued.
		// The flag is cleared only in that thread's finally block.
		if(updating)return;
		updating = true;
		
		
		//异步
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// With no markup data or no global context nothing is sent, yet the finally
					// block still clears the flag so later updates can broadcast.
					if(MsgTipsCtrl.getMarkupData() != null &&  GlobalVars.context != null) {
						//数据不为空则发送广播刷新
						Logger.debug(logTag, "updateMenuTipsNumber", "send broadcast");
 						/*发送广播，刷新界面提示*/
						Intent intent = new Intent("uc.bubble.update.action");
						GlobalVars.context.sendBroadcast(intent);
					}//~if
				} catch (Exception e) {
					e.printStackTrace();
				}finally
				{
					updating = false;
				}
			}
		}).start();
 		
	}
	
	/*
     * 获取对应的业务的气泡提示的数量
     * @param business 业务标识
     * @return number 提示数量
     * */
    public static int getNotificationNumber(String business){
    	synchronized (lock) {
    		
        	int number = 0;
        	// A null or empty business yields 0 without reading the markup data.
        	if(!StringUtils.isNotEmpty(business))
        	{
        		return number;
        	}
        	//未登录则不统计
        	if(GlobalVars.ucid == 0)
        	{
        		return number;
        	}
        	try 
        	{
        		/*
        		 * 查找业务对应的提示信息，统计msgtype个数
        		 */
        		
        		JSONArray allMarkupDatas = MsgTipsCtrl.getMarkupData();
        		// A null markup array ends the loop at once, and 0 is returned.
        		for(int i = 0;allMarkupDatas != null && i < allMarkupDatas.length();i++)
        		{
        			JSONObject perMarkupData = allMarkupDatas.getJSONObject(i);
       
        			if(null != perMarkupData)
        			{
        				// The message-type array is read before the business is compared, so any
        				// entry lacking it throws, ends the whole search, and 0 is returned.
        				JSONArray msgTypes = perMarkupData.getJSONArray(MsgTipsCtrl.MSG_TYPES_KEY);
        				//找到业务则统计数量
        				if(StringUtils.isEqual(business, perMarkupData.getString(MsgTipsCtrl.BUSINESS_KEY)))
        				{
        					number = countNotifications(msgTypes);
        					Logger.debug(logTag, "getNotificationNumber", "business is:" + business + "msgtype is:" + msgTypes.toString() + " number is:" + number);
        					// Only the first entry whose business matches is counted; later
        					// entries with the same business are ignored.
        					break;
        				}
        			}
        		}
        		
        	} catch (JSONException e) {
        		e.printStackTrace();
        	}
        	return number;
		}
    }
    
    
    
    
    
	/**
	 * 此处同步删掉对应的气泡提示信息
	 * @param business
	 */
	private static void removeNotificationInfo(String business)
	{
		if(StringUtils.isNotEmpty(business))
		{
			try {
				JSONArray allMarkUpData = MsgTipsCtrl.getMarkupData();
				JSONObject result = null;
				/*获取对应标签的数据*/
				for(int i = 0;allMarkUpData != null && i < allMarkUpData.length();i++)
				{
					JSONObject perMarkup = allMarkUpData.getJSONObject(i);
					// Only the first matching entry is cleared; an entry lacking the business key
					// throws and stops the search before anything is removed.
					if(perMarkup != null && StringUtils.isEqual(perMarkup.getString(MsgTipsCtrl.BUSINESS_KEY), business)){
						result = perMarkup;
						break;
					}
				}
				/*非空移除数据*/
				if(result != null){

					JSONArray all = result.getJSONArray(MsgTipsCtrl.MSG_TYPES_KEY);
					removeNotifications(all);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Logger.warn(logTag, "removeNotificationInfo", "删除tips时json解析出错，msg:" + e.getMessage());
			}
		}
	}
}
