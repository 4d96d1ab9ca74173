/*
 * Fetches the game notice list from the SDK server, keeps it for five minutes in static fields
 * sorted by ascending priority, and gives the first notice to callers. getNotice runs fetchNotices
 * on a new thread, then calls back with code -2 and either a title/content/showDialog object or
 * null. showDialog is true only for a notice flagged isAuto while autoShow is set, and returning
 * it clears autoShow, so the next ones come back false until reset or setAutoShow(true).
 * showNoticeDialog posts the dialog to the main looper. reset restores all shared static state and
 * forces the next call to refetch.
 */
package cn.uc.gamesdk.core.ctrl2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.uc.gamesdk.bridge.api.ServiceResult;
import cn.uc.gamesdk.core.view.widget.notice.NoticeDialogConfig;
import cn.uc.gamesdk.core.view.widget.notice.NoticeDialogManager;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.global.UniversalCallback;
import cn.uc.gamesdk.service.SdkServerService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeCtrl {

    
    private static final String TAG = "GameNoticeCtrl";
    
    private static final String SERVICE_NOTICE_LIST = "msg.notice.list";
    
    private static final int MSG_TYPE_NOTICE = 1;
    
    /**
     * 5 * 60 * 1000 = 300000 ms; within this window after the last fetch attempt, fetchNotices
     * returns true without a server request.
     */
    private static final int CACHE_EXPIRE_MS = 5 * 60 * 1000;
    
    /**
     * Starts at -1 so the first check, currentTimeMillis() - (-1) > 300000, always triggers a
     * fetch.
     */
    private static long lastFetchTime = -1;

    private static boolean autoShow = true;
    /**
     * Kept in ascending priority order; fetchNotices replaces the whole list rather than editing
     * it.
     */
    private static ArrayList<JSONObject> notices = new ArrayList<JSONObject>();


    /**
     * Bound to the main looper so showNoticeDialog builds the dialog on the UI thread even when
     * called from getNotice's worker thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // binary search for the insert position of a notice by its priority
    private static int findInsertIndex(ArrayList<Integer> priorities,
                                       int min, int max, int priority) {
        // Splits [min, max) at the midpoint. When min >= max the new priority is inserted at i,
        // and i is the index returned.
        int i = (min + max) / 2;
        int index = 0;
        // Example: priorities [1,3,5], insert 4: i=1, 3<4 goes right to [2,3); i=2, 5>4 goes left
        // to [2,2); min>=max so 4 goes at 2, giving [1,3,4,5] and returning 2. The caller must
        // insert its notice at the same index.
        if (min >= max) {
            index = i;
            priorities.add(i, priority);
        } else {
            // An equal priority is inserted too, so priorities stays in step with notices.
            if (priorities.get(i) == priority) {
                index = i;
                priorities.add(i, priority);
            } else if (priorities.get(i) > priority) {
                index = findInsertIndex(priorities, min, i, priority);
            } else {
                index = findInsertIndex(priorities, i + 1, max, priority);
            }
        }
        return index;
    }

    /**
     * Clearing lastFetchTime to -1 makes the next getNotice request the server again, and autoShow
     * lets one notice auto-show again.
     */
    public static void reset() {
        notices.clear();
        lastFetchTime = -1;
        autoShow = true;
    }

    public static void getNotice(final Context context,
                                 final UniversalCallback<JSONObject> callback) {
        Logger.info(TAG, "getNotice", "getNotice");
        // Runs on its own thread because fetchNotices makes a blocking server call.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A cache hit returns true even when the list is empty, in which case the callback
                // gets null.
                if (fetchNotices() && notices.size() > 0) {
                    JSONObject firstNotice = notices.get(0);
                    try {
                        // The server's "content" becomes the result's title and "contentDetail"
                        // its content; either key missing throws and falls through to the null
                        // callback.
                        String title = firstNotice.getString("content");
                        String content = firstNotice.getString("contentDetail");
                        boolean isAuto = false;
                        if (firstNotice.optBoolean("isAuto", false) && autoShow) {
                            isAuto = true;
                            setAutoShow(false);
                        }
                        JSONObject notice = new JSONObject();
                        notice.put("title", title);
                        notice.put("content", content);
                        notice.put("showDialog", isAuto);
                        // Code -2 is used for both outcomes; callers tell them apart by a null
                        // notice.
                        callback.callback(-2, notice);
                        return;
                    } catch (JSONException e){
                        Logger.report(TAG, "getNotice", "json", "", e, 0x3e, "core_3.4.17");
                    }
                }
                callback.callback(-2, null);
            }
        }).start();
    }

    /**
     * delay is in milliseconds and is passed straight to postDelayed; 0 shows the dialog on the
     * next main-loop pass.
     */
    public static void showNoticeDialog (final Context context,final String title,final String content,int delay) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                NoticeDialogConfig config = NoticeDialogManager.getInstance().getDefaultConfig();
                config.titleConfig.text = title;
                config.contentConfig.text = content;
                config.btnConfig.visibile = false;
                NoticeDialogManager.show(context, config);
                Logger.stat("widget_notice_dialog_show", "", "");
            }
        }, delay);
    }

    public static void setAutoShow(boolean auto) { autoShow = auto;}

    /**
     * synchronized so concurrent getNotice threads run one request at a time, and a second caller
     * then finds the fresh cache.
     */
    private static synchronized boolean fetchNotices() {
        if (notices == null
                || System.currentTimeMillis() - lastFetchTime > CACHE_EXPIRE_MS) {
            Logger.info(TAG, "getGameNotice", "获取公告");
            SdkServerService sdkServerService = new SdkServerService();
            JSONObject json = new JSONObject();

            try {
                JSONObject data = new JSONObject();
                data.put("msgType", MSG_TYPE_NOTICE);
                json.put("data", data);
                // Request body is {"data":{"msgType":1},"service":"msg.notice.list"}.
                json.put("service", SERVICE_NOTICE_LIST);
                ServiceResult result = sdkServerService.execute("callSdkServer", json, "");
                // The status is compared with the enum ordinal, so any other ordinal counts as
                // failure.
                if (result.getStatus() == ServiceResult.Status.OK.ordinal()) {
                    try {
                        JSONObject jsonServerRet = new JSONObject(result.getMessage());
                        JSONObject responseData = jsonServerRet.getJSONObject("data");
                        JSONArray noticesJson = responseData.getJSONArray("msgs");
                        if (noticesJson.length() > 0) {
                            ArrayList<Integer> priorities = new ArrayList<Integer>();
                            // The list is replaced only when the server returns at least one
                            // message and all of them parse. Otherwise the old notices stay.
                            ArrayList<JSONObject> fetched = new ArrayList<JSONObject>();
                            for (int i = 0; i < noticesJson.length(); i++) {
                                JSONObject notice = noticesJson.getJSONObject(i);
                                // A notice with no priority gets Integer.MAX_VALUE and sorts after
                                // all others.
                                int priority = notice
                                        .optInt("priority", Integer.MAX_VALUE);
                                int index = findInsertIndex(priorities, 0,
                                        priorities.size(), priority);
                                fetched.add(index,notice);
                            }
                            notices = fetched;
                            lastFetchTime = System.currentTimeMillis();
                            return true;
                        }
                    } catch (JSONException e) {
                        Logger.error(TAG, "getGameNotice", "解析公告失败:" + e.getMessage());
                    }
                    Logger.info(TAG, "getGameNotice", "没有可显示的公告");
                } else {
                    Logger.error(TAG, "getGameNotice", "获取公告失败,status="+result.getStatus());
                }
            } catch (JSONException je) {
                Logger.error(TAG, "getGameNotice", "创建JSON数据失败:" + je.getMessage());
            }

            // Failures and empty replies also stamp the time, so for the next five minutes
            // fetchNotices returns true from the old list instead of retrying.
            lastFetchTime = System.currentTimeMillis();
            return false;
        } else {
            return true;
        }
    }

}
