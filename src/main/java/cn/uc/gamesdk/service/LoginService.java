/*
 * Serves account actions that a caller requests by name through execute: reading, counting and
 * deleting saved login history, logging in, registering, binding a guest to a real account,
 * logging out, exiting and changing settings. execute compares the method string with the constant
 * names and calls the matching private handler. Each handler reads its arguments from the JSON
 * parameter object, calls account flows, DAOs, preferences or the host callback listener, and
 * wraps the outcome in a ServiceResult. Handlers share process-wide state through GlobalVars and
 * SdkPrefs, such as loginSucceeded, currentSid, ucid, isOpen and the last account, so later calls
 * like exitSdk depend on what earlier login calls stored. isSynch names the actions meant to run
 * synchronously, and each result string is logged with password values masked.
 */
package cn.uc.gamesdk.service;

import android.os.Bundle;

import cn.uc.gamesdk.bridge.api.Service;
import cn.uc.gamesdk.bridge.api.ServiceResult;
import cn.uc.gamesdk.core.CoreDispatcher;
import cn.uc.gamesdk.core.UCBindGuestResult;
import cn.uc.gamesdk.core.ctrl.AccountLoginFlow;
import cn.uc.gamesdk.core.ctrl.BubbleCounter;
import cn.uc.gamesdk.core.ctrl.MessageCtrl;
import cn.uc.gamesdk.core.ctrl.RegisterFlow;
import cn.uc.gamesdk.core.ctrl.TokenStore;
import cn.uc.gamesdk.core.callback.CpCallbackNotifier;
import cn.uc.gamesdk.core.view.widget.loginwidget.LoginWidgetFactory;
import cn.uc.gamesdk.core.view.widget.loginwidget.phone.UcLoginLayoutController;
import cn.uc.gamesdk.core.ctrl2.WebViewCtrl;
import cn.uc.gamesdk.lib.app.AppContext;
import cn.uc.gamesdk.lib.app.request.RegisterRequest;
import cn.uc.gamesdk.lib.db.AccountDbManager;
import cn.uc.gamesdk.lib.db.dao.GameAccountDao;
import cn.uc.gamesdk.lib.db.dao.UcAccountDao;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.global.LoginVo;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.model.GameAccountRecord;
import cn.uc.gamesdk.lib.model.QqLoginRecord;
import cn.uc.gamesdk.lib.model.UcAccountRecord;
import cn.uc.gamesdk.lib.net.HttpResponse;
import cn.uc.gamesdk.lib.prefs.SdkPrefs;
import cn.uc.gamesdk.lib.util.StringUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge service whose entry points are execute and isSynch; every other handler is private and
 * reached only through execute's name dispatch.
 */
public class LoginService extends Service {

    /**
     * The one public action name; execute routes it to getLoginHistorySync, not getLoginHistory,
     * so it never triggers the one-time history import.
     */
    public static final String METHOD_GET_LOGIN_HISTORY = "getLoginHistory";

    /** Log Tag */
    private static final String LOG_TAG = "LoginService";

    // Method for login scope
    private static final String GET_LOGIN_CONFIG = "getLoginConfig";
    /**
     * Both WITH_GAME names are aliases whose handlers only forward to getLoginHistory and
     * getLoginHistorySync, so the game flag in the name changes nothing.
     */
    private static final String GET_LOGIN_HISTORY_WITH_GAME = "getLoginHistoryWithGame";
    private static final String GET_LOGIN_HISTORY_WITH_GAME_SYNC = "getLoginHistoryWithGameSync";
    private static final String DELETE_LOGIN_HISTORY = "deleteLoginHistory";
    /**
     * Each name must match the caller's action string exactly, because execute compares with
     * equals. A new action needs a branch in execute and, if it must run synchronously, an entry
     * in isSynch.
     */
    private static final String LOGIN = "login";
    private static final String REGISTER = "register";
    private static final String DO_LOGIN_FOR_REGISTER = "doLoginForRegister";
    private static final String EXIT_SDK = "exitSdk";
    private static final String LOGIN_NOTIFY_CP = "loginNotifyCp";
    private static final String LOGOUT = "logout";
    private static final String CHANGE_PASSWORD = "changePassword";
    private static final String LOGOUT_NOTIFY_CP = "logoutNotifyCp";
    private static final String GET_UCID_LOGIN_HISTORY_COUNT = "getUCIDLoginHistoryCount";
    private static final String LOGIN_FOR_GUEST_BIND = "loginForGuestBind";
    private static final String REGISTER_FOR_GUEST_BIND = "registerForGuestBind";
    private static final String SET_AUTO_LOGIN_STATE = "setAutoLoginState";
    private static final String JUMP_TO_LOGIN_WIDGET = "jumpToLoginWidget";

    //获取QQ登录的历史记录
    private static final String GET_QQ_LOGIN_HISTORY = "getQqLoginHistory";

    /**
     * Static, so one value is shared by every instance for the life of the process. It holds
     * importLoginHistory's return value, so a false return leaves it clear and the import is tried
     * again on the next empty read.
     */
    private static boolean historyQueried = false;

    /*
     * @param paramObj supoort param paramObj.oldPassword paramObj.password
     */
    private ServiceResult changePassword(JSONObject paramObj) {
        // The first argument to AccountLoginFlow.changePassword is fixed at 1. The HTTP response,
        // whether it succeeded or not, is wrapped as a success result carrying response.toJson(),
        // so callers must inspect that JSON to detect failure.
        Logger.trace(LOG_TAG, CHANGE_PASSWORD, "enter", "");

        // get params
        final String oldPassword = paramObj.optString("oldPassword");
        // optString yields an empty string for an absent key, so missing passwords are sent as
        // empty strings rather than rejected here.
        final String newPassword = paramObj.optString("password");
        final HttpResponse response = AccountLoginFlow.changePassword(1, oldPassword, newPassword);

        Logger.trace(LOG_TAG, CHANGE_PASSWORD, "cost", "");
        return ServiceResultConverter.toSuccessResult(response.toJson());
    }

    /**
     * Removes a saved account by name. accountType 0 removes the name from both the UcAccountDao
     * and GameAccountDao tables, 1 only from GameAccountDao, and any other value gives an error. A
     * missing accountType reads as 0 via optInt.
     */
    private ServiceResult deleteLoginHistory(JSONObject paramObj) {
        final int accountType = paramObj.optInt("accountType");
        final String account = paramObj.optString("account");

        final ServiceResult result;
        switch (accountType) {
        // UC账号
            case 0:
                UcAccountDao ucAccountDao = AccountDbManager.getUcAccountDao();
                // Only the account field is set; this partial record is what the DAO delete
                // receives as its match.
                UcAccountRecord record = new UcAccountRecord();
                record.setAccount(account);
                ucAccountDao.delete(record);

                // The same name is also deleted from the game-account table, so both histories
                // drop it together.
                GameAccountRecord historyRecord = new GameAccountRecord();
                historyRecord.setAccount(account);
                AccountDbManager.getGameAccountDao().delete(historyRecord);
                // No delete outcome is checked before success is wrapped.
                result = ServiceResultConverter.toWrapSuccessResult(null);
                break;
            // 游戏账号
            case 1:
                GameAccountDao gaDao = AccountDbManager.getGameAccountDao();
                GameAccountRecord gameAccount = new GameAccountRecord();
                gameAccount.setAccount(account);
                gaDao.delete(gameAccount);
                result = ServiceResultConverter.toWrapSuccessResult(null);
                break;

            default:
                result = ServiceResultConverter.toErrorResult("accountType参数有误");
                break;
        }
        return result;
    }

    /**
     * Reads nothing from paramObj; it runs RegisterFlow.loginAfterRegister and reports success
     * whatever that call does.
     */
    private ServiceResult doLoginForRegister(JSONObject paramObj) {
        RegisterFlow.loginAfterRegister();
        return ServiceResultConverter.toWrapSuccessResult(null);
    }

    /**
     * The exit path depends on global state. After a successful login with isOpen false,
     * AccountLoginFlow.exit runs. Otherwise only the web view controller is finished. For example,
     * loginSucceeded true with isOpen true takes the finish branch, as does any state where login
     * has not succeeded.
     */
    private ServiceResult exitSdk() {
        if (GlobalVars.loginSucceeded && !GlobalVars.isOpen) {
            AccountLoginFlow.exit();
        } else {
            WebViewCtrl.getInstance().finish();
        }
        return ServiceResultConverter.toWrapSuccessResult(null);
    }

    /**
     * Builds a flat object with the last account type, whether game login is allowed, the game
     * account title and the auto-login preference.
     */
    private ServiceResult getLoginConfig() {
        final JSONObject data = new JSONObject();
        try {
            data.put("lastAccountType", SdkPrefs.getLastLoginAccountType());
            // allowGameLogin is derived from the title: a title of "x" gives true and "" gives
            // false. gameAccountTitle must not be null here, because equals is called on it.
            data.put("allowGameLogin", !GlobalVars.gameAccountTitle.equals(""));
            data.put("gameAccountTitle", GlobalVars.gameAccountTitle);
            data.put("isAutoLogin", SdkPrefs.isAutoLogin());
        } catch (JSONException e) {
            // On a JSON error the failure is reported and an error result replaces the partially
            // filled object.
            Logger.report(LOG_TAG, "getLoginConfig", "json", "", e, 2, "core_3.4.17");
            return ServiceResultConverter.toErrorResult("getLoginConfig", e);
        }
        return ServiceResultConverter.toWrapSuccessResult(data);
    }

    /**
     * Returns saved accounts as a JSON array built from each record's toJson(); accountType
     * defaults to 0. Type 0 reads UcAccountDao and may import history first, type 1 reads
     * GameAccountDao, and any other value gives an error.
     */
    private ServiceResult getLoginHistory(JSONObject paramObj) {
        Logger.trace(LOG_TAG, "getLoginHistory", "enter", "");

        // get params
        final int accountType = paramObj.optInt("accountType", 0);

        final JSONArray data = new JSONArray();

        final ServiceResult result;
        switch (accountType) {
        // UC账号
            case 0:
                UcAccountDao ucAccountDao = AccountDbManager.getUcAccountDao();
                ArrayList<UcAccountRecord> ucAccList = ucAccountDao.getAll();
                // history is empty: import it once per process and read it again
                if (ucAccList.size() == 0 && !this.historyQueried) {
                    // Import runs only when the table is empty and no earlier import returned
                    // true. For example, a first call finding 0 rows with the import returning
                    // true sets the flag, so later empty reads skip it. The re-read picks up
                    // whatever the import stored.
                    this.historyQueried = AccountLoginFlow.importLoginHistory(AppContext.getContext());
                    ucAccList = ucAccountDao.getAll();
                }
                final int ucAccountCount = ucAccList.size();
                // Records keep the order getAll returns. An empty list still produces an empty
                // array and a success result.
                for (int i = 0; i < ucAccountCount; i++) {
                    final UcAccountRecord record = ucAccList.get(i);
                    data.put(record.toJson());
                }

                Logger.trace(LOG_TAG, "getLoginHistory", "cost", "获取UC账号历史");
                result = ServiceResultConverter.toWrapSuccessResult(data);
                break;
            // 游戏账号
            case 1:
                GameAccountDao gaDao = AccountDbManager.getGameAccountDao();
                final ArrayList<GameAccountRecord> gaList = gaDao.getAll();
                final int gameAccountCount = gaList.size();
                for (int i = 0; i < gameAccountCount; i++) {
                    data.put(gaList.get(i).toJson());
                }
                Logger.trace(LOG_TAG, "getLoginHistory", "cost", "获取游戏账号历史");
                result = ServiceResultConverter.toWrapSuccessResult(data);
                break;

            default:
                Logger.trace(LOG_TAG, "getLoginHistory", "cost", "accountType参数错误");
                result = ServiceResultConverter.toErrorResult("accountType参数有误");
                break;
        }

        return result;
    }

    /**
     * Wraps the UcAccountDao row count as {"count": n}. The key is added only for n >= 0, so a
     * negative count becomes an error result. A failed put also ends in that error, because
     * has("count") is then false.
     */
    private ServiceResult getLoginHistoryCount(JSONObject paramObj) {
        int count = AccountDbManager.getUcAccountDao().count();
        JSONObject obj = new JSONObject();
        if (count >= 0) {
            try {
                obj.put("count", count);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Checking the key rather than the count covers both failure routes with one test.
        if (obj.has("count")) {
            return ServiceResultConverter.toWrapSuccessResult(obj);
        } else {
            return ServiceResultConverter.toErrorResult("获取UC账号登录历史出错");
        }

    }

    /**
     * Same output shape as getLoginHistory, but it never imports: an empty UcAccountDao table
     * simply yields an empty array.
     */
    private ServiceResult getLoginHistorySync(JSONObject paramObj) {
        Logger.trace(LOG_TAG, "getLoginHistorySync", "enter", "");

        // get params
        final int accountType = paramObj.optInt("accountType", 0);

        final JSONArray data = new JSONArray();

        final ServiceResult result;
        // accountType handling matches getLoginHistory: 0 or absent for UcAccountDao, 1 for
        // GameAccountDao, anything else an error.
        switch (accountType) {
        // UC账号
            case 0:
                UcAccountDao ucAccountDao = AccountDbManager.getUcAccountDao();
                final ArrayList<UcAccountRecord> ucAccList = ucAccountDao.getAll();

                final int ucAccountCount = ucAccList.size();
                for (int i = 0; i < ucAccountCount; i++) {
                    final UcAccountRecord record = ucAccList.get(i);
                    data.put(record.toJson());
                }
                Logger.trace(LOG_TAG, "getLoginHistorySync", "cost", "获取UC账号历史");
                result = ServiceResultConverter.toWrapSuccessResult(data);
                break;
            // 游戏账号
            case 1:
                GameAccountDao gaDao = AccountDbManager.getGameAccountDao();
                final ArrayList<GameAccountRecord> gaList = gaDao.getAll();

                final int gameAccountCount = gaList.size();
                for (int i = 0; i < gameAccountCount; i++) {
                    data.put(gaList.get(i).toJson());
                }
                Logger.trace(LOG_TAG, "getLoginHistorySync", "cost", "获取游戏账号历史");
                result = ServiceResultConverter.toWrapSuccessResult(data);
                break;

            default:
                Logger.trace(LOG_TAG, "getLoginHistorySync", "cost", "accountType参数错误");
                result = ServiceResultConverter.toErrorResult("accountType参数有误");
                break;
        }

        return result;
    }

    private ServiceResult getLoginHistoryWithGame(JSONObject paramObj) {
        // Includes getLoginHistory's one-time import for type 0.
        return getLoginHistory(paramObj);
    }

    private ServiceResult getLoginHistoryWithGameSync(JSONObject paramObj) {
        // Never imports, like the public getLoginHistory action.
        return getLoginHistorySync(paramObj);
    }

    // 获取QQ登录的历史记录
    private ServiceResult getQqLoginHistory(JSONObject paramObj) {
        // Requires an integer gameId and returns the QqLoginDao records for it as a JSON array. A
        // missing key gives an error. getInt throws JSONException when the value cannot be read as
        // an int, and that becomes a parse-error result.
        Logger.debug(LOG_TAG, "getQqLoginHistory", "获取QQ登录历史 参数 = " + paramObj.toString());

        JSONArray arr = new JSONArray();
        ServiceResult result;
        if (paramObj.has("gameId")) {
            try {
                int gameId = paramObj.getInt("gameId");

                ArrayList<QqLoginRecord> records = AccountDbManager.getQqLoginDao().getByGameId(gameId);

                // The size check only skips the loop; an empty list still returns an empty array
                // as success.
                if (records.size() > 0) {
                    for (QqLoginRecord r : records) {
                        arr.put(r.toJson());
                    }
                }

                result = ServiceResultConverter.toWrapSuccessResult(arr);

            } catch (JSONException e) {
                e.printStackTrace();
                Logger.trace(LOG_TAG, "getQqLoginHistory", "cost", "参数出错:" + e.getMessage());
                result = ServiceResultConverter.toErrorResult("参数解析出错");
            }

        } else {
            Logger.warn(LOG_TAG, "getQqLoginHistory", "H5没有传入gameId");
            result = ServiceResultConverter.toErrorResult("缺少参数 gameId");
        }

        return result;
    }

    /*
     * 跳转到登录控件
     */
    private ServiceResult jumpToLoginWidget(JSONObject paramObj) {
        // Only uiBusiness equal to "loginWidget" is accepted. Any other value, including an absent
        // key that optString turns into "", returns an error without showing anything.
        Logger.begin();
        Logger.debug(LOG_TAG, JUMP_TO_LOGIN_WIDGET,
                "H5页面跳转登录控件，接口传入的 paramObj 参数 = " + paramObj.toString());

        String uiBusiness = paramObj.optString("uiBusiness");
        JSONObject dataObj = paramObj.optJSONObject("data");

        ServiceResult result;
        if ("loginWidget".equals(uiBusiness)) {
            // The factory result is cast to UcLoginLayoutController, so for argument 6 the factory
            // must build that type or a ClassCastException leaves execute.
            UcLoginLayoutController controller = (UcLoginLayoutController) LoginWidgetFactory
                    .create(6, WebViewCtrl.getInstance().getActivity());
            // With a ucid in data, the form is prefilled: security is switched off, the account
            // name is set to the ucid string and the password is cleared. Without a ucid the
            // widget opens unfilled and a warning is logged.
            if (dataObj != null && dataObj.has("ucid")) {
                String account = dataObj.optString("ucid");

                controller.setSecurityEnabled(false);
                controller.setAccountName(account);
                controller.setPasswordText("");

            } else {
                Logger.warn(LOG_TAG, "jumpToLoginWidget", "H5没有传入ucid！");
            }
            controller.show();
            // Success only means the widget was shown; the outcome of the user's login is not
            // reported through this result.
            result = ServiceResultConverter.toWrapSuccessResult(null);
        } else {
            result = ServiceResultConverter.toErrorResult("错误的 uiBusiness.");
        }
        return result;
    }

    /*
     * @param paramObj supoort param paramObj.account paramObj.accountType paramObj.password
     * paramObj.rememberPassword
     */
    private ServiceResult login(JSONObject paramObj) {
        // Builds a LoginVo and runs AccountLoginFlow.login. rememberPassword is the only required
        // key: getBoolean throws JSONException when it is absent or not boolean, and that becomes
        // an error result. Other keys default: isAutoLogin to true, strings to empty and ints to
        // 0.
        Logger.trace(LOG_TAG, LOGIN, "enter", "");
        ServiceResult result;
        try {
            // get params
            final String account = paramObj.optString("account");
            final String password = paramObj.optString("password");
            final int accountType = paramObj.optInt("accountType");
            final boolean rememberPassword = paramObj.getBoolean("rememberPassword");
            final boolean isAutoLogin = paramObj.optBoolean("isAutoLogin", true);
            final int securityType = paramObj.optInt("securityType");
            final String vCode = paramObj.optString("captcha");

            // generate login vo
            LoginVo loginVo = new LoginVo();

            loginVo.setAccount(account);
            loginVo.setAccountType(accountType);
            loginVo.setPassword(password);
            loginVo.setRememberPwd(rememberPassword);
            loginVo.setAutoLogin(isAutoLogin);
            loginVo.setSecurityType(securityType);
            loginVo.setCaptcha(vCode);

            // the mode is for login
            GlobalVars.isLoginInteractionMode = true;
            // The interaction flag and the auto-login preference are stored before the request, so
            // they stay changed even when the login fails.
            SdkPrefs.setAutoLogin(isAutoLogin);
            HttpResponse response = AccountLoginFlow.login(loginVo);
            Logger.trace(LOG_TAG, LOGIN, "cost", "");
            // As in changePassword, the response is wrapped as success whatever its outcome;
            // failure details travel inside its JSON.
            result = ServiceResultConverter.toSuccessResult(response.toJson());
        } catch (JSONException exception) {
            Logger.report(LOG_TAG, LOGIN, "json", "", exception, 2, "core_3.4.17");
            Logger.trace(LOG_TAG, LOGIN, "cost", "出现异常");
            result = ServiceResultConverter.toErrorResult(LOGIN, exception);
        }
        return result;
    }

    /*
     * @param paramObj supoort param paramObj.account paramObj.accountType paramObj.password
     * paramObj.rememberPassword
     */
    private ServiceResult loginForGuestBind(JSONObject paramObj) {
        // The previous last account is captured first, so each path that later blanks it can put
        // it back.
        final String lastAccount = SdkPrefs.getLastAccount();

        // bindResult is reset at the start and set true only after a complete bind, so it reads
        // false after any failure.
        GlobalVars.bindResult = false;
        Logger.trace(LOG_TAG, "loginForGuestBind", "enter", "");

        // get params
        final String account = paramObj.optString("account");
        final String password = paramObj.optString("password");
        final int accountType = paramObj.optInt("accountType");
        // Unlike login, rememberPassword is optional here and defaults to true, and no captcha is
        // passed.
        final boolean rememberPassword = paramObj.optBoolean("rememberPassword", true);
        final boolean isAutoLogin = paramObj.optBoolean("isAutoLogin", true);
        final int securityType = paramObj.optInt("securityType");

        // generate login vo
        LoginVo loginVo = new LoginVo();

        loginVo.setAccount(account);
        loginVo.setAccountType(accountType);
        loginVo.setPassword(password);
        loginVo.setRememberPwd(rememberPassword);
        loginVo.setAutoLogin(isAutoLogin);
        loginVo.setSecurityType(securityType);

        HttpResponse response = AccountLoginFlow.login(loginVo);

        ServiceResult result;
        // A failed login returns the response message and leaves the last account untouched,
        // because it was never blanked.
        if (response.isSuccess()) {
            UCBindGuestResult ucBindGuestResult = new UCBindGuestResult();

            // The last account stays blank while the bind is pending. It becomes the new account
            // on success or the saved value on any failure.
            SdkPrefs.setLastAccount("");

            final String sid = response.getData().optString("sid", "");

            // A successful login without a sid counts as failure and reports the response message.
            if (StringUtils.isNotEmpty(sid)) {
                try {
                    Bundle tempBundle = new Bundle();
                    tempBundle.putString("sid", sid);
                    // The host's callback listener performs the bind during this call and must
                    // return a Bundle. A null listener, a null Bundle or a non-Bundle value lands
                    // in the catch block. A missing isSuccess reads as false, so the bind counts
                    // as failed.
                    Bundle bundle = (Bundle) CoreDispatcher.getInstance().getSdkCallbackListener()
                            .callback(2, tempBundle);
                    ucBindGuestResult.setSuccess(bundle.getBoolean("isSuccess"));
                    ucBindGuestResult.setMsg(bundle.getString("msg"));

                    if (ucBindGuestResult.isSuccess()) {
                        Logger.trace(LOG_TAG, "loginForGuestBind", "cost", "");
                        SdkPrefs.setLastAccount(account);
                        GlobalVars.bindResult = true;
                        GlobalVars.isGuest = false;
                        // On success the login response data, not the bind answer, goes back to
                        // the caller, and isGuest is cleared.
                        result = ServiceResultConverter.toWrapSuccessResult(response.getData());
                    } else {
                        SdkPrefs.setLastAccount(lastAccount);
                        Logger.trace(LOG_TAG, "loginForGuestBind", "cost", "");
                        result = ServiceResultConverter.toErrorResult(ucBindGuestResult.getMsg());
                    }
                } catch (Exception e) {
                    // Catches any exception from the callback path, restores the previous last
                    // account and returns a fixed error message.
                    SdkPrefs.setLastAccount(lastAccount);
                    Logger.report(LOG_TAG, "loginForGuestBind", "INNER", "调用游戏的游客绑定操作时出错", e, 2,
                            "core_3.4.17");
                    Logger.trace(LOG_TAG, "loginForGuestBind", "cost", "");
                    result = ServiceResultConverter.toErrorResult("游客激活失败");
                }
            } else {
                SdkPrefs.setLastAccount(lastAccount);
                Logger.trace(LOG_TAG, "loginForGuestBind", "cost", "");
                result = ServiceResultConverter.toErrorResult(response.getMessage());
            }
        } else {
            Logger.trace(LOG_TAG, "loginForGuestBind", "cost", "");
            result = ServiceResultConverter.toErrorResult(response.getMessage());
        }

        return result;
    }

    private ServiceResult loginNotifyCp(JSONObject paramObj) {
        // code 1 marks login success: loginSucceeded is set, the host is notified with 0 only when
        // isOpen is true, and background tasks start either way. Any other code, including a
        // missing one that optInt reads as 0, clears loginSucceeded and notifies -200.
        final int code = paramObj.optInt("code");
        final String msg = paramObj.optString("msg");

        if (code == 1) {
            GlobalVars.loginSucceeded = true;
            if (GlobalVars.isOpen) {
                CpCallbackNotifier.notifyLoginResult(0, msg);
            }
            CpCallbackNotifier.startBackgroundTasks();
        } else {
            GlobalVars.loginSucceeded = false;
            CpCallbackNotifier.notifyLoginResult(-200, msg);
        }

        return ServiceResultConverter.toWrapSuccessResult(null);
    }

    private ServiceResult logout(JSONObject paramObj) {
        // Clears only the sid and the login flag. Unlike logoutNotifyCp, it notifies no one, stops
        // no background work and changes no preferences.
        GlobalVars.currentSid = "";
        GlobalVars.loginSucceeded = false;
        return ServiceResultConverter.toWrapSuccessResult(null);
    }

    private ServiceResult logoutNotifyCp(JSONObject paramObj) {
        // code defaults to 1. With an account name, that name becomes the last account with type
        // 0; without one, the logged-out preference is set instead.
        final int code = paramObj.optInt("code", 1);
        final String accountName = paramObj.optString("account", "");

        if (StringUtils.isNotEmpty(accountName)) {
            SdkPrefs.setLastAccount(accountName);
            SdkPrefs.setLastLoginAccountType(0);
        } else {
            SdkPrefs.setLoggedOut(true);
        }
        // Session, token and message work stop and the menu tip is cleared whatever the code
        // value.
        AccountLoginFlow.logout();
        TokenStore.stop();
        MessageCtrl.stop();
        BubbleCounter.updateMenuTips("");
        // Only code 1 clears sid, ucid and the login flag and sends the host callback. For
        // example, code 0 leaves ucid and loginSucceeded unchanged and notifies -2.
        if (code == 1) {
            GlobalVars.currentSid = "";
            GlobalVars.ucid = 0;
            GlobalVars.loginSucceeded = false;

            Bundle bundle = new Bundle();
            // ucid was zeroed just above, so this bundle always carries 0.
            bundle.putInt("ucid", GlobalVars.ucid);
            CoreDispatcher.getInstance().getSdkCallbackListener()
                    .callback(4, bundle);
            CpCallbackNotifier.notifyLogout(0, "退出登录");
        } else {
            CpCallbackNotifier.notifyLogout(-2, "退出登录");
        }

        return ServiceResultConverter.toWrapSuccessResult(null);
    }

    /*
     * @param paramObj supoort param paramObj.nickName paramObj.password paramObj.email paramObj.name
     * paramObj.mobile paramObj.isRandomPassword
     */
    private ServiceResult register(JSONObject paramObj) {
        // Maps nickName, password, email, name, mobile and isRandomPassword into a
        // RegisterRequest. Absent strings become empty and isRandomPassword defaults to false. The
        // first register argument is fixed at 1, and the response is returned as success with its
        // JSON whatever the outcome.
        Logger.trace(LOG_TAG, REGISTER, "enter", "");

        // get params
        final String nickname = paramObj.optString("nickName");
        final String password = paramObj.optString("password");
        final String email = paramObj.optString("email");
        final String name = paramObj.optString("name");
        final String phone = paramObj.optString("mobile");
        final boolean randomPwd = paramObj.optBoolean("isRandomPassword");

        RegisterRequest request = new RegisterRequest();
        request.setNickName(nickname);
        request.setEmail(email);
        request.setMobile(phone);
        request.setName(name);
        request.setPassword(password);
        request.setRandomPassword(randomPwd);

        final HttpResponse response = RegisterFlow.register(1, request);
        Logger.trace(LOG_TAG, REGISTER, "cost", "");
        return ServiceResultConverter.toSuccessResult(response.toJson());
    }

    private ServiceResult registerForGuestBind(JSONObject paramObj) {
        // Reset first, like loginForGuestBind, so it reads false on every path except a full bind.
        // This path never blanks the last account, so failures have nothing to restore.
        GlobalVars.bindResult = false;
        Logger.trace(LOG_TAG, "registerForGuestBind", "enter", "");

        // get params
        final String nickname = paramObj.optString("nickName");
        final String password = paramObj.optString("password");
        final String email = paramObj.optString("email");
        final String name = paramObj.optString("name");
        final String mobile = paramObj.optString("mobile");
        final boolean randomPwd = paramObj.optBoolean("isRandomPassword");

        RegisterRequest request = new RegisterRequest();
        request.setNickName(nickname);
        request.setEmail(email);
        request.setMobile(mobile);
        request.setName(name);
        request.setPassword(password);
        request.setRandomPassword(randomPwd);

        HttpResponse response = RegisterFlow.register(1, request);

        ServiceResult result;
        if (response.isSuccess()) {
            UCBindGuestResult ucBindGuestResult = new UCBindGuestResult();

            final String sid = response.getData().optString("sid", "");
            // ucid defaults to -1 when the response lacks it, and that later skips saving a last
            // account.
            final int ucid = response.getData().optInt("ucid", -1);

            if (StringUtils.isNotEmpty(sid)) {
                try {
                    Bundle tempBundle = new Bundle();
                    tempBundle.putString("sid", sid);
                    // The same host bind callback as in loginForGuestBind. A null or wrong-typed
                    // answer is caught below as an activation failure.
                    Bundle bindAnswer = (Bundle) CoreDispatcher.getInstance().getSdkCallbackListener()
                            .callback(2, tempBundle);
                    ucBindGuestResult.setSuccess(bindAnswer.getBoolean("isSuccess"));
                    ucBindGuestResult.setMsg(bindAnswer.getString("msg"));

                    if (ucBindGuestResult.isSuccess()) {
                        String tempAccount = "";
                        // The saved name prefers the registration email and falls back to the ucid
                        // as text: ucid 123 with an empty email gives "123". With ucid -1, nothing
                        // is saved and ucAccount becomes empty.
                        if (ucid != -1) {
                            final String lastAccountName = StringUtils.isNotEmpty(email) ? email
                                    : ucid + "";
                            SdkPrefs.setLastAccount(lastAccountName);
                            tempAccount = lastAccountName;
                        }

                        // A successful bind is treated as a login. User fields are set from the
                        // response data, and the host is called with the new ucid. A LoginVo with
                        // remember-password on becomes curLoginVo, and a session starts.
                        GlobalVars.loginSucceeded = true;
                        GlobalVars.ucid = ucid;
                        GlobalVars.gameName = response.getData().optString("gameName", "");
                        GlobalVars.nickname = response.getData().optString("nickName");
                        // isRandomPassword is forced false here regardless of the value sent in
                        // the request.
                        GlobalVars.isRandomPassword = false;

                        GlobalVars.ucAccount = tempAccount;

                        Bundle bundle = new Bundle();
                        bundle.putInt("ucid", GlobalVars.ucid);
                        CoreDispatcher.getInstance().getSdkCallbackListener()
                                .callback(4, bundle);

                        LoginVo lastLoginVo = new LoginVo();
                        lastLoginVo.setAccount(tempAccount);
                        lastLoginVo.setPassword(password);
                        lastLoginVo.setRememberPwd(true);
                        GlobalVars.curLoginVo = lastLoginVo;

                        // timeout reads as 0 through optInt when the response lacks it.
                        AccountLoginFlow.startSession(response.getData().optString("sid"),
                                response.getData().optInt("timeout"));

                        GlobalVars.bindResult = true;
                        Logger.trace(LOG_TAG, "registerForGuestBind", "cost", "");

                        GlobalVars.isGuest = false;
                        result = ServiceResultConverter.toWrapSuccessResult(response.getData());
                    } else {
                        Logger.trace(LOG_TAG, "registerForGuestBind", "cost", "");
                        result = ServiceResultConverter.toErrorResult(ucBindGuestResult.getMsg());
                    }
                } catch (Exception e) {
                    // Any exception from the callback or session setup gives a fixed
                    // activation-failure error. Globals already assigned before the exception stay
                    // as they are.
                    Logger.report(LOG_TAG, "registerForGuestBind", "INNER", "调用注册并绑定接口时出错", e, 2,
                            "core_3.4.17");
                    Logger.trace(LOG_TAG, "registerForGuestBind", "cost", "");
                    result = ServiceResultConverter.toErrorResult("游客激活失败");
                }
            } else {
                Logger.trace(LOG_TAG, "registerForGuestBind", "cost", "");
                result = ServiceResultConverter.toErrorResult(response.getMessage());
            }

        } else {
            Logger.trace(LOG_TAG, "registerForGuestBind", "cost", "");
            result = ServiceResultConverter.toErrorResult(response.getMessage());
        }

        return result;
    }

    private ServiceResult setAutoLoginState(JSONObject paramObj) {
        // A missing isAutoLogin reads as true, so a call without parameters turns auto-login on.
        final boolean isAutoLogin = paramObj.optBoolean("isAutoLogin", true);
        SdkPrefs.setAutoLogin(isAutoLogin);
        return ServiceResultConverter.toWrapSuccessResult(null);
    }

    /**
     * Dispatches on the exact method name. An unknown name leaves result null, which is logged as
     * a fixed message and returned as null. callId is not read.
     */
    @Override
    public ServiceResult execute(String method, JSONObject paramObj, String callId) {
        ServiceResult result = null;

        if (GET_LOGIN_CONFIG.equals(method)) {
            result = getLoginConfig();
        }
        // 判读是否包含该方法
        else if (GET_LOGIN_HISTORY_WITH_GAME.equals(method)) {
            result = getLoginHistoryWithGame(paramObj);
        }
        // 判读是否包含该方法
        else if (GET_LOGIN_HISTORY_WITH_GAME_SYNC.equals(method)) {
            result = getLoginHistoryWithGameSync(paramObj);
        }
        // 判读是否包含该方法
        else if (DELETE_LOGIN_HISTORY.equals(method)) {
            result = deleteLoginHistory(paramObj);
        }
        // 判读是否包含该方法
        else if (LOGIN.equals(method)) {
            result = login(paramObj);
        }
        // 判读是否包含该方法
        else if (REGISTER.equals(method)) {
            result = register(paramObj);
        }
        // 判读是否包含该方法
        else if (DO_LOGIN_FOR_REGISTER.equals(method)) {
            result = doLoginForRegister(paramObj);
        }
        // 判读是否包含该方法
        else if (EXIT_SDK.equals(method)) {
            result = exitSdk();
        }
        // 判读是否包含该方法
        else if (LOGIN_NOTIFY_CP.equals(method)) {
            result = loginNotifyCp(paramObj);
        }
        // 判读是否包含该方法
        else if (LOGOUT.equals(method)) {
            result = logout(paramObj);
        } else if (JUMP_TO_LOGIN_WIDGET.equals(method)) {
            // Returns directly, so this action skips the masked debug log below.
            return jumpToLoginWidget(paramObj);
        }
        // 判读是否包含该方法
        else if (LOGOUT_NOTIFY_CP.equals(method)) {
            result = logoutNotifyCp(paramObj);
        }
        // 判读是否包含该方法
        else if (CHANGE_PASSWORD.equals(method)) {
            result = changePassword(paramObj);
        }
        // 判断是否包含该方法
        else if (METHOD_GET_LOGIN_HISTORY.equals(method)) {
            // The public history action maps to the non-importing reader.
            result = getLoginHistorySync(paramObj);
        }
        // 判断是否包含该方法
        else if (GET_UCID_LOGIN_HISTORY_COUNT.equals(method)) {
            result = getLoginHistoryCount(paramObj);
        }
        // 判断是否包含该方法
        else if (LOGIN_FOR_GUEST_BIND.equals(method)) {
            result = loginForGuestBind(paramObj);
        }
        // 判断是否包含该方法
        else if (REGISTER_FOR_GUEST_BIND.equals(method)) {
            result = registerForGuestBind(paramObj);
        }
        // 判断是否包含该方法
        else if (SET_AUTO_LOGIN_STATE.equals(method)) {
            result = setAutoLoginState(paramObj);
        }
        // 获取QQ登录的列表
        else if (GET_QQ_LOGIN_HISTORY.equals(method)) {
            result = getQqLoginHistory(paramObj);
        }

        final String resultString;
        // The debug log always gets a string, even when no handler matched.
        if (result == null) {
            resultString = "action not result or action not found";
        } else {
            resultString = result.getJSONString();
        }
        // hide login passwords to avoid login log
        String filtedResult;
        // The lazy pattern cuts each password value at its first closing quote and writes "*" in
        // its place. For example, {"password":"abc","a":1} logs as {"password":"*","a":1}. Only
        // the logged copy changes; the returned result keeps the real values.
        if (resultString.contains("\"password\":\"")) {
            filtedResult = resultString.replaceAll("\"password\":\".*?\"", "\"password\":\"*\"");
        } else {
            filtedResult = resultString;
        }
        Logger.debug(LOG_TAG, method, filtedResult);

        return result;
    }

    /**
     * Returns true for exactly nine names. Every other action reports false: login, register, both
     * guest binds, changePassword, setAutoLoginState, jumpToLoginWidget, the QQ history and every
     * history reader except the WITH_GAME_SYNC alias.
     */
    @Override
    public boolean isSynch(String action) {
        return DELETE_LOGIN_HISTORY.equals(action) ||
               GET_LOGIN_CONFIG.equals(action) ||
               EXIT_SDK.equals(action) ||
               DO_LOGIN_FOR_REGISTER.equals(action) ||
               LOGIN_NOTIFY_CP.equals(action) ||
               LOGOUT.equals(action) ||
               GET_LOGIN_HISTORY_WITH_GAME_SYNC.equals(action) ||
               LOGOUT_NOTIFY_CP.equals(action) ||
               GET_UCID_LOGIN_HISTORY_COUNT.equals(action);
    }

}
