/*
 * Keeps a static, insertion-ordered registry of third-party login providers, keyed by each parsed
 * entry's getSource() value. When the class loads, its static block parses the built-in JSON array
 * through loadConfig. Later loadConfig calls add new entries or replace entries with the same key,
 * and leave every other entry in place. getThirdPartyInfo returns the entry for a key, or null if
 * that key has not been loaded.
 */
package cn.uc.gamesdk.core.view.widget.config;

import cn.uc.gamesdk.core.ctrl.ThirdPartyLoginCtrl;
import cn.uc.gamesdk.lib.log.Logger;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThirdPartyLoginConfig {
    public static String CLASS_NAME = "ThirdPartyLoginConfig";
    /**
     * LinkedHashMap iterates in first-insertion order. Replacing an existing key keeps its
     * original position.
     */
    public static final LinkedHashMap<String, ThirdPartyInfo> thirdPartyList = new LinkedHashMap<String, ThirdPartyInfo>();
    /**
     * org.json accepts single-quoted strings, so this parses as a normal JSON array. The qq switch
     * value is computed once, when the class initialises: 0 if QQ login is whitelisted, otherwise
     * 1.
     */
    public static final String DEFAULT_CONFIG = "[{'src': 'qq',"
            + "'appId': 'YOUR_QQ_APP_ID',"
            + "'loginURL': 'https://graph.qq.com/oauth2.0/authorize?',"
            + "'callbackURL': 'http://callbacks.example/qqcallback',"
            + "'interceptRegex': '^http://.*(?=.*appid=YOUR_QQ_APP_ID).*(?=.*access_token=).*$',"
            + "'scope': 'get_user_info',"
            + "'interceptKey': 'access_token',"
            + "'disableURLRegexSwitch': 0,"
            + "'switch': "
            + (ThirdPartyLoginCtrl.isQqLoginWhitelisted() ? 0 : 1) + ","
            + "'isAllowedLogin': 0},"
            + "{'src': 'alipay'," + "'appId': 'YOUR_ALIPAY_APP_ID'," 
            + "'loginURL': 'https://openauth.alipay.com/oauth2/authorize.htm?&view=wap&',"
            + "'callbackURL': 'http://accounts.example/cas/bindAlipay/authorize'," + "'interceptRegex': ''," 
            + "'scope': ''," + "'interceptKey': 'code'," 
            + "'disableURLRegexSwitch': 1}," + "{'src': 'taobao'," + "'appId': 'YOUR_TAOBAO_APP_ID'," 
            + "'loginURL': 'https://oauth.taobao.com/authorize?response_type=token&view=wap&',"
            + "'callbackURL': 'http://accounts.example/cas/thirdparty/authorize'," + "'interceptRegex': ''," 
            + "'interceptKey': 'access_token'," + 
            "'disableURLRegexSwitch': 1}," 
            + "{'src': '4399'," + "'appId': ''," + "'loginURL': ''," + "'callbackURL': 'http://callbacks.example/4399callback'," 
            + "'interceptRegex': ''," + "'scope': ''," + "'interceptKey': 'state:uid:username',"
            + "'switch': 0,"
            + "'disableURLRegexSwitch': 1}," 
            + "{ 'src': 'aliyun',"
            + "'appId': 'YOUR_ALIYUN_APP_ID'" 
            + "}]";

    static {
        try {
            // If the built-in text fails to parse, the JSONArray constructor throws before
            // loadConfig runs, and the registry starts empty.
            ThirdPartyLoginConfig.loadConfig(new JSONArray(DEFAULT_CONFIG));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static ThirdPartyInfo getThirdPartyInfo(String aType){
        return ThirdPartyLoginConfig.thirdPartyList.get(aType);
    }

    /**
     * 解析第三方账号配置。 
     */
    public static void loadConfig(JSONArray aThirdPartyConfigJson) {
        // A null array is ignored, and the existing entries remain.
        if (aThirdPartyConfigJson != null) {
            int len = aThirdPartyConfigJson.length();
            for (int i = 0; i < len; i++) {
                // Each element has its own try, so a non-object element is logged and skipped
                // while later elements are still loaded.
                try {
                    JSONObject jo = aThirdPartyConfigJson.getJSONObject(i);
                    ThirdPartyInfo thirdPartyInfo = new ThirdPartyInfo();

                    // The opt* reads do not throw. Missing keys fall back to the defaults given
                    // here, so sparse entries such as aliyun, which has only src and appId, still
                    // load.
                    thirdPartyInfo.setSrc(jo.optString("src", ""));// 第三方标识，例如alipay,qq
                    thirdPartyInfo.setAppId(jo.optString("appId", ""));// 第三方appId
                    thirdPartyInfo.setLoginUrl(jo.optString("loginURL", ""));// 登录授权url
                    thirdPartyInfo.setCallbackUrl(jo.optString("callbackURL", ""));// 授权成功后的跳转url
                    thirdPartyInfo.setInterceptRegex(jo.optString("interceptRegex", ""));// 截取用户登录成功后返回的URL
                    thirdPartyInfo.setScope(jo.optString("scope", ""));// 授权可访问的用户资产
                    thirdPartyInfo.setInterceptKey(jo.optString("interceptKey", ""));//获取授权后的key
                    thirdPartyInfo.setDisableUrlRegexSwitch(jo.optInt("disableURLRegexSwitch", 0));
                    thirdPartyInfo.setSwitch(jo.optInt("switch", 0));
                    // Unlike switch, which defaults to 0, this defaults to 1 when absent. For
                    // example, the built-in qq entry sets 0 explicitly, while alipay omits it and
                    // gets 1.
                    thirdPartyInfo.setAllowedLogin(jo.optInt("isAllowedLogin", 1));
                    thirdPartyInfo.setAppealRoleUrl(jo.optString("appealRoleUrl", "http://accounts.example/cas/thirdparty/thirdPartyForgotAccount?client_id=YOUR_CLIENT_ID&display=mobile"));
                    thirdPartyInfo.setLoginNameVerifyTips(jo.optString("loginNameVerifyTips", ""));
                    thirdPartyInfo.setPasswordVerifyTips(jo.optString("passwordVerifyTips", ""));
                    thirdPartyInfo.setHideInitLoginName(jo.optInt("isHideInitLoginName", 0));

                    // A later entry with the same key overwrites the earlier one.
                    ThirdPartyLoginConfig.thirdPartyList.put(thirdPartyInfo.getSource(), thirdPartyInfo);
                } catch (JSONException ex) {
                    ex.printStackTrace(); 
                    Logger.error(ThirdPartyLoginConfig.CLASS_NAME, "parserThirdPartyConfig",
                            "解析第三方账号信息失败:" + ex.getMessage());
                }
            }
        }
    }
}
