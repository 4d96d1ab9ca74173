/*
 * Forwards a game-supplied data record to the "ucid.game.gameData" API, tagged with the current
 * session id, with category and content wrapped in one JSON payload; the response callback only
 * logs failures.
 */
package cn.uc.gamesdk.core.ctrl;

import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.net.ApiClient;
import cn.uc.gamesdk.lib.net.HttpResponse;
import cn.uc.gamesdk.lib.net.ApiCallback;
import cn.uc.gamesdk.lib.net.request.GameDataRequest;
import cn.uc.gamesdk.lib.global.GlobalVars;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提供游戏数据到SDK的通道 
 *
 */
public class ExternalDataController {
	protected static final String logTag = "ExternalDataCtrl";

	/**
	 * 上报游戏数据
	 * 
	 * @param category 上报数据的类别
	 * @param content 上报数据的内容
	 */
    public static void submitExternalData(String category, JSONObject content) {
    	GameDataRequest request = new GameDataRequest();
    	request.setSid(GlobalVars.currentSid);
		try {
			// If building the payload throws, the request is still sent, with no data set.
			request.setData(buildPayload(category, content));
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	ApiClient.request("ucid.game.gameData", request,
	        new ApiCallback() {
				@Override
				public void onResponse(HttpResponse response) {
					if(!response.isSuccess()) {
						Logger.warn(logTag, "submitExternalData", "游戏数据收集接口出错,出错代码:" +
							response.getCode() + ",出错信息:" + response.getMessage());
					}
				}
			}, "core_3.4.17");
    }

    private static JSONObject buildPayload(	String  category, JSONObject content ) throws JSONException {
	    JSONObject payload = new JSONObject();	
	    // A null content makes put remove the key, so the payload then carries only the category.
	    payload.put("content", content);
	    payload.put("category", category);
	    return payload;    
    }
}
