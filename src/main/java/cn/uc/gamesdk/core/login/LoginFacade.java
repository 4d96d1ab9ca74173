/*
 * Drives the SDK's login entry: it picks between a background auto-login and a manual login screen
 * from saved preferences and account tables, then handles the result. login2 guards against
 * re-entry and calls loginSwitch, which routes either to one of the *AutoLogin methods or to
 * showLoginAfterSwitch. Each auto-login method builds a LoginVo from cached credentials, shows a
 * loading prompt, starts an optional countdown and runs the request on a new thread. That thread
 * hands the response to processAutoLoginResult, which may block on loginLock until the countdown
 * ends before finishing success or falling back to a manual screen. The static flags
 * autoLoginElapsed and loginCancelled and the callbacks installed on AccountLoginFlow are shared
 * by every path, so only one login attempt is expected at a time.
 */
package cn.uc.gamesdk.core.login;

import android.content.Intent;
import android.os.Bundle;

import cn.uc.gamesdk.core.CoreDispatcher;
import cn.uc.gamesdk.core.callback.CpCallbackNotifier;
import cn.uc.gamesdk.core.ctrl.AccountLoginFlow;
import cn.uc.gamesdk.core.ctrl.BubbleCounter;
import cn.uc.gamesdk.core.tips.PromptManager;
import cn.uc.gamesdk.core.ctrl.MessageCtrl;
import cn.uc.gamesdk.core.ctrl.TipsMsgDisplayCtrl;
import cn.uc.gamesdk.core.ctrl.TokenStore;
import cn.uc.gamesdk.core.ctrl2.NoticeCtrl;
import cn.uc.gamesdk.core.ctrl2.WebViewCtrl;
import cn.uc.gamesdk.core.ctrl.PageRouter;
import cn.uc.gamesdk.core.view.LoadingIndicator;
import cn.uc.gamesdk.core.view.tips.TipsController;
import cn.uc.gamesdk.core.view.widget.loginwidget.LoginWidgetFactory;
import cn.uc.gamesdk.core.view.widget.loginwidget.phone.InitLoginInfoLayoutCtrl;
import cn.uc.gamesdk.core.view.widget.loginwidget.phone.LoginCallback;
import cn.uc.gamesdk.core.view.widget.loginwidget.phone.LoginWidgetHelper;
import cn.uc.gamesdk.core.view.widget.sso.aliyun.AliyunAccountHelper;
import cn.uc.gamesdk.lib.app.AppContext;
import cn.uc.gamesdk.lib.app.SwitchStore;
import cn.uc.gamesdk.lib.db.AccountDbManager;
import cn.uc.gamesdk.lib.entity.ThirdPartyTicketRecord;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.global.LoginVo;
import cn.uc.gamesdk.lib.global.UniversalCallback;
import cn.uc.gamesdk.lib.log.EventTracker;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.net.HostConfigs;
import cn.uc.gamesdk.lib.model.QqLoginRecord;
import cn.uc.gamesdk.lib.model.QuickLoginRecord;
import cn.uc.gamesdk.lib.model.UcAccountRecord;
import cn.uc.gamesdk.lib.net.HttpResponse;
import cn.uc.gamesdk.lib.prefs.SdkPrefs;
import cn.uc.gamesdk.lib.util.StringUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * All state is static, so every login attempt in the process shares the countdown, cancel flag and
 * waiter callback declared below.
 */
public class LoginFacade {
    private static final String LOG_TAG = "LoginFacade";

    /**
     * True means no countdown is pending, so a finished auto-login proceeds at once. Only
     * startLoginingPromptTimer sets it false, and only when it schedules a positive delay; the
     * timer task and cancelAutoLoginElapse set it back to true.
     */
    private static boolean autoLoginElapsed = true;
    /**
     * The timer and its task are created on the globalHandler thread by startLoginingPromptTimer,
     * and cancelAutoLoginElapse cancels and clears them.
     */
    private static Timer elapseTimer = null;
    private static TimerTask elapseTask = null;
    /**
     * Installed as AccountLoginFlow.fallbackCallback by ticketAutoLogin; it ignores the status and
     * response and reopens manual login on widget type 3, the type that path uses.
     */
    private static UniversalCallback<Object> ticketFallbackCallback = new UniversalCallback<Object>() {
        @Override
        public void callback(Integer statusCode, Object response) {
            LoginFacade.showManualLogin(3);
        }
    };
    /**
     * The fallback that ucAutoLogin installs; it reopens manual login on widget type 6.
     */
    private static UniversalCallback<Object> ucFallbackCallback = new UniversalCallback<Object>() {
        @Override
        public void callback(Integer statusCode, Object response) {
            LoginFacade.showManualLogin(6);

        }
    };
    /**
     * The fallback for both third-party auto-login paths; it reopens manual login on widget type
     * 100.
     */
    private static UniversalCallback<Object> thirdPartyFallbackCallback = new UniversalCallback<Object>() {
        @Override
        public void callback(Integer statusCode, Object response) {
            LoginFacade.showManualLogin(100);

        }
    };
    /**
     * The fallback for the qqAutoLogin, alipayAutoLogin and taobaoAutoLogin paths. Instead of a
     * fixed type, it recomputes the widget type as if the last login had used a ticket.
     */
    private static UniversalCallback<Object> lastLoginFallbackCallback = new UniversalCallback<Object>() {
        @Override
        public void callback(Integer statusCode, Object response) {
            LoginFacade.showManualLogin(LoginFacade.getLastLoginWidgetType(true));// 根据上一次登录类型进入手动登录

        }
    };

    /**
     * Written false by each worker thread before its request, read by processAutoLoginResult after
     * any countdown wait, and reset false when that method ends. A true value makes a success be
     * torn down and a failure be left without a manual screen.
     */
    private static boolean loginCancelled = false;
    /**
     * Monitor that a successful worker waits on while the countdown runs; autoLoginWaitCallback
     * notifies it.
     */
    private static Object loginLock = new Object();
    /**
     * Replaced by a fresh callback on every processAutoLoginResult call. notifyAutoLoginWaiter
     * runs it once and clears it, so each install wakes at most one wait.
     */
    private static UniversalCallback<Boolean> autoLoginWaitCallback = null;
    /**
     * Installed as AccountLoginFlow.notOpenCallback on every auto-login path; it opens the
     * not-open page.
     */
    private static UniversalCallback<Object> promptDismissCallback = new UniversalCallback<Object>() {
        @Override
        public void callback(Integer statusCode, Object response) {
            AccountLoginFlow.showNotOpenPage();
        }
    };
    /**
     * Installed as AccountLoginFlow.alphaCallback on every auto-login path; it opens the alpha
     * page.
     */
    private static UniversalCallback<Object> promptShowCallback = new UniversalCallback<Object>() {
        @Override
        public void callback(Integer statusCode, Object response) {
            AccountLoginFlow.showAlphaPage();
        }
    };

    /**
     * Public entry for a login request. It ends an existing session first, then refuses to start
     * while another login or prompt is in progress. The teardown runs before those checks, so a
     * call that is then ignored has still logged the previous session out.
     */
    public static void login2() {

        EventTracker.track("LW_CALL_LOGIN");
        EventTracker.trackStat("st_login_call");

        // 如果已登录直接登出。不允许多次登录
        if (GlobalVars.loginSucceeded) {
            // Logout
            GlobalVars.currentSid = "";
            // Same teardown as a cancelled successful login in processAutoLoginResult, except that
            // ucid is not reset here and TipsMsgDisplayCtrl is also released.
            GlobalVars.loginSucceeded = false;
            AccountLoginFlow.logout();
            TokenStore.stop();
            MessageCtrl.stop();
            BubbleCounter.updateMenuTips("");
            TipsMsgDisplayCtrl.release();
        }
        // 如果是登录中，不可重复调用，忽略
        if (GlobalVars.isInLogining) {
            Logger.debug(LOG_TAG, "login",
                    "aborted: already in logining");
            EventTracker.track("LW_IS_IN_LOGINING");
        } else if (GlobalVars.isPrompting) {
            Logger.debug(LOG_TAG, "login",
                    "aborted: already in prompting");
            EventTracker.track("LW_IS_PROMPTING");
        } else {
            // Set before routing so that a second login2 call during the background request is
            // refused by the check above.
            GlobalVars.isInLogining = true;

            NoticeCtrl.setAutoShow(true);

            // The flag is raised before loginSwitch runs, so every path it takes, auto or manual,
            // starts with isInLogining already true.
            loginSwitch();
        }
    }

    /**
     * Auto-login for third-party accounts whose type is above 700, reached only from
     * thirdPartyAutoLogin. It looks up a stored ticket by the pair (type, account). If none is
     * found it opens manual login on type 100; otherwise it converts the record to a LoginVo and
     * sends it through ThirdPartyLoginFacade on a worker thread.
     */
    private static void thirdPartyAutoTicketLogin(final int accountType, final String account) {
        Logger.debug(LOG_TAG, "thirdPartyAutoTicketLogin", "第三方账号，ticket登录, type=" + accountType
                + ", account=" + account);

        ThirdPartyTicketRecord ticketRecord = AccountDbManager.getThirdPartyTicketDao().find(
                accountType, account);
        if (ticketRecord == null) {
            Logger.debug(LOG_TAG, "thirdPartyAutoTicketLogin",
                    "ticket为空时，强制进入手动登录界面");
            // loginSwitch reads this flag, so the next login2 call goes straight to a manual
            // screen instead of retrying this auto-login. No code in this class clears it.
            SdkPrefs.setForceShowLogin(true);
            showManualLogin(100);
            return;
        }
        // 显示登录提示状态
        AccountLoginFlow.fallbackCallback = thirdPartyFallbackCallback;
        // These three callbacks are set before the request starts, so AccountLoginFlow can use
        // them while the request is running.
        AccountLoginFlow.notOpenCallback = promptDismissCallback;
        AccountLoginFlow.alphaCallback = promptShowCallback;

        // Shown here on the calling thread; processAutoLoginResult stops its timer and hides it
        // through globalHandler once a result arrives.
        LoadingIndicator.show(GlobalVars.context);
        PromptManager.startLoadingPrompt("正在登录 " + ticketRecord.displayName);
        // 尝试启动自动登录倒计时
        startLoginingPromptTimer();

        // 非交互模式
        GlobalVars.isLoginInteractionMode = false;
        // 设置相关登录信息
        final LoginVo loginVo = ticketRecord.toLoginVo();
        // The record supplies the credentials, and the type is set again from the argument so the
        // request carries the same type that was used for the lookup.
        loginVo.setAccountType(accountType);
        loginVo.setLoginFrom(1);// 这个表示是自动登录；
        // 自动登录
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Cleared on the worker before the blocking request, so an earlier cancel cannot
                // suppress this result. Only a cancel set during the request or the countdown wait
                // takes effect.
                loginCancelled = false;

                // 自动登录
                HttpResponse autoLoginResponse = ThirdPartyLoginFacade.login(
                        GlobalVars.resFlag, loginVo);
                // 处理登录结果
                processAutoLoginResult(100, autoLoginResponse);
            }
        }).start();
    }

    /**
     * Synchronized on the class. processAutoLoginResult checks the value after the request and
     * after any countdown wait.
     */
    public static synchronized void setLoginCancelled(boolean paramLoginCancelled) {
        loginCancelled = paramLoginCancelled;
    }

    /**
     * The first argument comes from loginSwitch as "the saved account type is 301, 302 or 303", so
     * for that caller the -1 check below always passes. Example: saved type 302 goes to
     * alipayAutoLogin(loginViewType). With false, the routing goes by widget type: 1 to SMS, 3 to
     * ticket, 100 to third party, and 6 or any other value to ucAutoLogin.
     */
    private static void switchToAutoLogin(boolean autoLogin, int loginViewType) {
        Logger.debug(LOG_TAG, "switchToManualLogin", "切换到自动登录");

        // 上报自动登录
        EventTracker.trackStat("st_login_autologin");

        if (autoLogin) {
            int lastAccountType = getLastAccountType();
            if (lastAccountType != -1) {
                // The widget type is passed on, so a fallback or missing credential in these paths
                // reopens the screen that getLastLoginWidgetType chose.
                switch (lastAccountType) {
                    case 301:
                        qqAutoLogin(loginViewType);
                        break;
                    case 302:
                        alipayAutoLogin(loginViewType);
                        break;
                    case 303:
                        taobaoAutoLogin(loginViewType);//淘宝自动登录;
                        break;
                    default:
                }
            }
        } else {
            // These widget types match the values getLastLoginWidgetType can return: 1, 3, 6 and
            // 100.
            switch (loginViewType) {
                case 1:
                    startSmsLogin();
                    break;
                case 3:
                    ticketAutoLogin();
                    break;
                case 6:
                    ucAutoLogin();
                    break;
                case 100:
                    thirdPartyAutoLogin();
                    break;
                default:
                    ucAutoLogin();
                    break;
            }

        }
    }

    /**
     * Cancelling the task prevents a pending run, and cancelling the timer ends its background
     * thread. Setting autoLoginElapsed and notifying then lets a worker blocked in
     * processAutoLoginResult continue at once. If no worker is waiting yet, the true flag keeps it
     * from waiting later.
     */
    public static synchronized void cancelAutoLoginElapse() {
        Logger.debug(LOG_TAG, "cancelAutoLoginElapse", " 取消自动登录倒计时 ");
        if (null != elapseTask) {
            elapseTask.cancel();
        }
        if (null != elapseTimer) {
            elapseTimer.cancel();
            elapseTask = null;
            elapseTimer = null;
        }
        autoLoginElapsed = true;
        notifyAutoLoginWaiter();
    }

    /**
     * Auto-login from cached third-party preferences with account type 303. It goes ahead only
     * when a token is present, or when both the ticket and the uid are present. Example: token "",
     * ticket "t", uid "" fails the check and opens manual login with the force flag set.
     */
    private static void taobaoAutoLogin(final int loginViewType) {
        Logger.debug(LOG_TAG, "taobaoAutoLogin", "淘宝自动登录");

        // 进行自动登录处理

        final LoginVo loginVo = new LoginVo();
        loginVo.setAccountType(303);

        String taobaoToken = SdkPrefs.getThirdPartyToken();
        String taobaoTordertoken = SdkPrefs.getThirdPartyTicket();
        String taobaoSiteId = SdkPrefs.getThirdPartyUid();
        String nick = SdkPrefs.getThirdPartyNickname();

        // The account-type test always holds because the type is set to 303 just above, so only
        // the credential test decides the branch.
        if (loginVo.getAccountType() == 303
                && (StringUtils.isNotEmpty(taobaoToken)
                || (StringUtils.isNotEmpty(taobaoTordertoken) && StringUtils.isNotEmpty(taobaoSiteId)))) {
            // 显示登录提示状态
            AccountLoginFlow.fallbackCallback = lastLoginFallbackCallback;
            // The fallback recomputes the widget type instead of reusing loginViewType.
            AccountLoginFlow.notOpenCallback = promptDismissCallback;
            AccountLoginFlow.alphaCallback = promptShowCallback;

            LoadingIndicator.show(GlobalVars.context);
            PromptManager.startLoadingPrompt("正在登录淘宝账号 " + nick);
            // 尝试启动自动登录倒计时
            startLoginingPromptTimer();

            // 非交互模式
            GlobalVars.isLoginInteractionMode = false;
            // 设置相关登录信息
            loginVo.setTicket(taobaoTordertoken);
            // The ticket, token and uid are all copied even when some are empty; the check above
            // only requires the token, or the ticket together with the uid.
            loginVo.setToken(taobaoToken);
            loginVo.set3rdPartyUid(taobaoSiteId);
            // 自动登录
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Same reset as the other workers, done before the request blocks.
                    loginCancelled = false;

                    // 自动登录
                    HttpResponse autoLoginResponse = AccountLoginFlow.login(loginVo);
                    // 处理登录结果
                    processAutoLoginResult(loginViewType, autoLoginResponse);
                }
            }).start();

        } else {
            Logger.debug(LOG_TAG, "taobaoAutoLogin",
                    "淘宝自动登录失败，缓存参数缺失，类型：" + loginViewType);
            // 这里是缓存参数缺失；
            SdkPrefs.setForceShowLogin(true);
            // The force flag set just before means the next login2 also skips auto-login.
            showManualLogin(loginViewType);
        }
    }

    // 备注：这里包含所有登录方式的登录处理；
    private static void processAutoLoginResult(final int loginViewType,
                                               final HttpResponse autoLoginResponse) {

        // Runs on the worker thread after every auto-login request. Success is judged by
        // GlobalVars.loginSucceeded, not by the response code. On success it may block until the
        // countdown ends, then finishes the login unless it was cancelled meanwhile. On failure it
        // shows a message by code and opens manual login on loginViewType. The callback is
        // installed before the lock is taken. The timer sets autoLoginElapsed before calling the
        // callback, and the callback needs loginLock, so its notify can only arrive once this
        // thread is inside wait(). A timer that fires earlier leaves the flag true, and then no
        // wait happens.
        Logger.debug(LOG_TAG, "processAutoLoginResult", "process autoLogin result");

        autoLoginWaitCallback = new UniversalCallback<Boolean>() {
            @Override
            public void callback(Integer statusCode, Boolean response) {
                synchronized (loginLock) {
                    loginLock.notify();
                }
            }
        };

        // A null response skips both branches, but loginCancelled is still reset at the end.
        if (autoLoginResponse != null) {
            // 登录成功
            if (GlobalVars.loginSucceeded) {
                // The flag check, the wait, the follow-up and the stat report all run while
                // holding loginLock.
                synchronized (loginLock) {
                    // 倒计时未结束时，阻塞该线程，等待唤醒
                    if (!autoLoginElapsed) {
                        try {
                            // A single wait with no loop; any notify on loginLock, from the timer
                            // or from cancelAutoLoginElapse, resumes the thread.
                            loginLock.wait();
                        } catch (InterruptedException e) {
                            // On interruption the failure is reported and the code continues as if
                            // the countdown had ended.
                            Logger.report(LOG_TAG, "autoLoginFurtherTreatment",
                                    "INNER", "线程等待操作失败", e,
                                    3, "core_3.4.17");
                        }
                    }
                    // 登录未取消，进行进一步登录处理
                    if (!loginCancelled) {
                        // 取消loading
                        LoadingIndicator.stopTimer();
                        // This runs on a worker thread, so hiding the indicator is posted to
                        // globalHandler.
                        GlobalVars.globalHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                LoadingIndicator.hide();
                            }
                        });

                        // 处理密码修改
                        if (GlobalVars.isRandomPassword
                                && !PasswordUpdateCtrl.isPasswordUpdated()
                                && GlobalVars.isUsingLoginWidget
                                ) {
                            // Tried first: it requires a random password that has not been changed
                            // yet and the widget UI to be in use.
                            decidePasswordUpdate(autoLoginResponse);
                        } else if (getLastAccountType() == 301// qq登录时，判断是否需要弹出输入uc帐号密码页；
                                && InitLoginInfoLayoutCtrl.isNeedToPop(autoLoginResponse)) {
                            // Taken only when the last account type is 301 and the response asks
                            // for the initial username and password page.
                            showSimpleLoginInit(autoLoginResponse);

                        } else {
                            // Otherwise the login completes normally, which may still redirect to
                            // the alpha or not-open page.
                            onLoginSuccess(autoLoginResponse);
                        }

                    } else {
                        // 清理登录数据
                        GlobalVars.currentSid = "";
                        // A cancel that arrives after the server accepted the login undoes the
                        // session here; ucid is reset too, unlike the teardown in login2.
                        GlobalVars.ucid = 0;
                        GlobalVars.loginSucceeded = false;
                        AccountLoginFlow.logout();
                        TokenStore.stop();
                        MessageCtrl.stop();
                        BubbleCounter.updateMenuTips("");
                    }

                    // Reported whether the login finished or was undone.
                    reportAutoLoginResult(autoLoginResponse);
                }
            } else {
                // 登录失败，尝试显示登录窗口，进行手动登录
                // 登录未取消
                if (!loginCancelled) {
                    // --------------
                    // 后台登录失败
                    // --------------
                    EventTracker.track("LW_LOGIN_FAIL");

                    // 上报登录失败
                    EventTracker.trackStat("st_login_fail");

                    // 取消loading
                    LoadingIndicator.stopTimer();
                    // The same posted hide as on the success path, because this also runs on the
                    // worker thread.
                    GlobalVars.globalHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            LoadingIndicator.hide();
                        }
                    });

                    // 给用户提示不同错误状态
                    if (autoLoginResponse.getCode() == 13) {// 登录频繁
                        // For codes 13, 12, 139, 140 and 102, manual login opens with the force
                        // flag set, so the next login2 will not try auto-login again.
                        AppContext.showToast("您登录过于频繁，请重新登录！");
                        SdkPrefs.setForceShowLogin(true);
                        showManualLogin(loginViewType);
                    } else if (autoLoginResponse.getCode() == 12) { // 验证码错误
                        AppContext.showToast("验证码错误，请重新登录！");
                        SdkPrefs.setForceShowLogin(true);
                        showManualLogin(loginViewType);
                    } else if (autoLoginResponse.getCode() == 139
                            || autoLoginResponse.getCode() == 140) {

                        // These two codes show the server's own message instead of a fixed text.
                        AppContext.showToast(autoLoginResponse.getMessage());
                        SdkPrefs.setForceShowLogin(true);
                        showManualLogin(loginViewType);

                    } else if (autoLoginResponse.getCode() == 102) {
                        // Handled like 139 and 140: the server message is shown and the force flag
                        // is set.
                        AppContext.showToast(autoLoginResponse.getMessage());
                        SdkPrefs.setForceShowLogin(true);
                        showManualLogin(loginViewType);
                    } else if (autoLoginResponse.getCode() != -11) {
                        // 提示服务端返回的错误信息，并转换为手动登录
                        AppContext.showToast(autoLoginResponse.getMessage());
                        // Any other code except -11 shows the server message and opens manual
                        // login, but leaves the force flag as it is. Example: code 5 opens the
                        // screen, and the next login2 may auto-login again.
                        showManualLogin(loginViewType);
                    }
                    // 错误码为 -11 时不做处理

                } else {
                    // A cancelled failed login is only tracked; no manual screen is opened.
                    EventTracker.track("LW_LOGIN_FAIL_ERRCANCEL");
                }

                // Reached for any non-null failed response, whether or not it was cancelled.
                reportAutoLoginResult(autoLoginResponse);
            }
        } else {
            // A null response is only reported; no manual screen is opened here.
            Logger.report(LOG_TAG, "autoLoginFurtherTreatment", "unknown",
                    "未知异常", null, 3,
                    "core_3.4.17");
        }

        // 清除取消标志
        loginCancelled = false;
    }

    /**
     * Compares the stored login count with two thresholds, checking the force threshold first.
     * Example: remind 3, force 10 — count 2 completes the login, count 5 opens an optional
     * password update, and count 10 opens a forced one. If the force threshold is not above the
     * remind threshold, the force branch always wins.
     */
    private static void decidePasswordUpdate(final HttpResponse autoLoginResponse) {
        Logger.debug(
                LOG_TAG,
                "decisionsPasswordUpdate",
                String.format("LoginCount=%d,Remind=%d,Force=%d",
                        SdkPrefs.getLoginCount(),
                        PasswordUpdateCtrl.getRemindCount(),
                        PasswordUpdateCtrl.getForceCount()));

        // The forced and the optional update open the same screen; only the flag passed to
        // LoginWidgetHelper differs.
        if (SdkPrefs.getLoginCount() >= PasswordUpdateCtrl
                .getForceCount()) {
            LoginWidgetHelper.setForceUpdate(true);
            jumpToPasswordUpdate(autoLoginResponse);
        } else if (SdkPrefs.getLoginCount() >= PasswordUpdateCtrl
                .getRemindCount()) {
            // Reached only when the count is below the force threshold but at or above the remind
            // threshold.
            LoginWidgetHelper.setForceUpdate(false);
            jumpToPasswordUpdate(autoLoginResponse);
        } else {
            onLoginSuccess(autoLoginResponse);
        }
    }

    /**
     * Opens a manual login screen. With the first flag true, every widget type goes to
     * thirdPartyManualLogin. Otherwise it routes by type like switchToAutoLogin, except that type
     * 3 goes to ticketManualLogin and type 6 or unknown types go to ucManualLogin.
     */
    private static void showLoginAfterSwitch(boolean autoLogin, int loginViewType) {
        // 上报非交互登录失败，切换为交互登录
        EventTracker.track("LW_SWITCH_MANUAL_LOGIN");
        EventTracker.trackStat("st_login_show");

        Logger.debug(LOG_TAG, "switchToManualLogin", "转换为手动登录，显示登录界面");
        // When resFlag is "ALIYUN" and SSO is supported, the requested type is replaced by 100 and
        // the force flag is set, whatever the caller asked for.
        if (GlobalVars.resFlag.equals("ALIYUN") &&
                AliyunAccountHelper.isSsoSupported(GlobalVars.context)) {
            SdkPrefs.setForceShowLogin(true);
            loginViewType = 100;
        }
        // loginSwitch passes "the last account is 301/302/303" as this flag; showManualLogin
        // always passes false.
        if (autoLogin) {
            thirdPartyManualLogin(loginViewType);
        } else {
            // Type 1 goes to startSmsLogin, which opens the widget without the URL check that the
            // other manual paths do.
            switch (loginViewType) {
                case 1:
                    startSmsLogin();
                    break;
                case 3:
                    ticketManualLogin(3);
                    break;
                case 6:
                    ucManualLogin();
                    break;
                case 100:
                    thirdPartyManualLogin(100);
                    break;
                default:
                    ucManualLogin();
                    break;
            }
        }
    }

    /**
     * Public so that code outside this class can release a waiting worker. The status and value
     * passed are ignored by the callback body. Clearing the field afterwards makes a second call a
     * no-op until processAutoLoginResult installs a new callback.
     */
    public static void notifyAutoLoginWaiter() {
        if (null != autoLoginWaitCallback) {
            autoLoginWaitCallback.callback(-2, true);
            autoLoginWaitCallback = null;
        }
    }

    /**
     * In widget mode, builds an Intent whose "data" extra carries the source, work type 5 and the
     * requested view type. It wraps the Intent in a Bundle under "intent" and gives it to the SDK
     * callback listener with code 0; the listener owns starting it. Otherwise it opens the "login"
     * business page through PageRouter, and the type is not used. This class passes the types 1,
     * 3, 6, 7 and 100.
     */
    private static void enterWidget(final int type) {
        // 如果目前选择为简版显示
        if (GlobalVars.isUsingLoginWidget) {
            Logger.debug(LOG_TAG, "enterWidget", "登录进入“简版”登录界面");

            Bundle bundle = new Bundle();
            bundle.putString("from", "core");
            bundle.putInt("activity_work_type", 5);
            bundle.putInt("login_view_type", type);

            Intent i = new Intent();
            i.putExtra("data", bundle);
            // NEW_TASK is required by Android when an activity is started from a non-activity
            // context, and SINGLE_TOP reuses an instance that is already on top.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            Bundle bundleIntent = new Bundle();
            bundleIntent.putParcelable("intent", i);
            // The SDK callback listener receives code 0 with the wrapped Intent; nothing here
            // starts the activity itself.
            CoreDispatcher.getInstance().getSdkCallbackListener().callback(0, bundleIntent);
        } else {
            Logger.debug(LOG_TAG, "enterWidget", "登录进入“标准版”登录界面");
            // The standard-UI path opens the "login" page with empty arguments.
            PageRouter.openBusiness("login", "", "", "");
        }
    }

    /**
     * Opens the password update screen (widget type 7) in interaction mode. The callback completes
     * the login with the original auto-login response, not the response of the password change, so
     * the game is notified with the auto-login message.
     */
    private static void jumpToPasswordUpdate(final HttpResponse autoLoginResponse) {
        Logger.debug(LOG_TAG, "jumpToPasswordUpdate", "");

        // 上报修改密码
        EventTracker.track("LW_CHANGEPASSWORD_CALL");

        EventTracker.trackStat("st_login_randomPass_change");

        // 取消登录提示
        PromptManager.stopTipsShow();

        // 注册回调，在修改密码成功后，进入游戏
        LoginWidgetHelper.setLoginCallback(new LoginCallback() {

            @Override
            public void onSuccess(HttpResponse response, LoginVo loginVo) {
                // autoLoginResponse is captured from the enclosing call, so the welcome prompt and
                // notifications use the first login's data.
                LoginFacade.onLoginSuccess(autoLoginResponse);
            }

            // The failure callback does nothing, so the login does not go on from here.
            @Override
            public void onFailure(HttpResponse response, LoginVo loginVo) {
            }
        });

        // 交互模式
        GlobalVars.isLoginInteractionMode = true;

        // Interaction mode is switched on before the widget opens.
        enterWidget(7);
    }

    /**
     * Opens the ticket login screen, but first requires the "ucid" host URL from initialization.
     * Without it the game is told -10 and no screen opens.
     */
    private static void ticketManualLogin(int loginViewType) {

        Logger.debug(LOG_TAG, "ticketManualLogin", "ticketManualLogin手动登录");

        // 上报手动登录
        EventTracker.track("LW_TICKET_MANUAL_LOGIN_CALL");
        // This stat key is the same one startSmsLogin sends.
        Logger.stat("lw.mobi.init.pv", "S", "");
        // ucManualLogin checks this same "ucid" URL; thirdPartyManualLogin checks "account"
        // instead.
        if (StringUtils.isEmpty(HostConfigs.getUrl("ucid"))) {
            Logger.warn(
                    LOG_TAG,
                    "ticketManualLogin",
                    "登录调用时 SDK Server 登录服务的URL为空，需检查初始化是否存在问题！");
            CpCallbackNotifier.notifyLoginResult(-10, "初始化时获取的登录地址为空，需要检查SDK Server接口返回！");
        } else {
            enterWidget(loginViewType);
        }
    }

    /**
     * Completes a login. When processPageJump shows the alpha or not-open page, the welcome prompt
     * and both notifications are skipped. Otherwise the prompt turns into a welcome, and the game
     * is notified with 0 and the server message, then with -600. Background tasks start in both
     * cases.
     */
    private static void onLoginSuccess(final HttpResponse autoLoginResponse) {
        // 上报自动登录成功
        EventTracker.track("LW_LOGIN_SUCC");
        EventTracker.trackStat("st_login_succ");

        // 在自动登录成功的情况下，转成欢迎界面
        if (!processPageJump(autoLoginResponse)) {
            // 切换为欢迎界面（替换自动登录界面）
            changeToWelcomePrompt();
            // 通知登录成功
            CpCallbackNotifier.notifyLoginResult(0,
                    autoLoginResponse.getMessage());

            CpCallbackNotifier.notifyLoginResult(-600,
                    "登录退出");
        }

        // Runs even when processPageJump redirected to the alpha or not-open page.
        CpCallbackNotifier.startBackgroundTasks();
    }

    /**
     * Chooses the widget type for this login, starting from 6. It returns 100 when the third-party
     * facade supports resFlag and resFlag is not "ALIYUN". With "ALIYUN", it returns 100 when the
     * argument is true and the facade supports it, or when the last type is 702, or when the force
     * flag is set. Otherwise, with a true argument and a non-UC last login: 6 if SMS login is
     * switched off, 3 if phone accounts exist, else 1. Example: phone latest time 200, UC latest
     * time 100, SMS on, two phone rows gives 3. With a false argument: 3 only if the last saved
     * type is 3.
     */
    private static int getLastLoginWidgetType(boolean isTicketLastLoginType) {
        int lastLoginType = 6;// 获取登录类型

        boolean useThirdParty = false;
        if (!GlobalVars.resFlag
                .equals("ALIYUN")
                && ThirdPartyLoginFacade.supportsAccount(GlobalVars.resFlag)) {
            useThirdParty = true;
        }
        int lastAccountType = SdkPrefs.getLastLoginAccountType();
        boolean useALiyun = false;
        if (GlobalVars.resFlag
                .equals("ALIYUN")) {
            // useALiyun can be true only when resFlag is "ALIYUN", while useThirdParty can be true
            // only when it is not, so at most one of the two holds.
            useALiyun = ((lastAccountType == 702)
                    || SdkPrefs.isForceShowLogin());
        }

        // && binds before ||, so this reads (argument and supported) or useALiyun or
        // useThirdParty.
        if (isTicketLastLoginType && ThirdPartyLoginFacade.supportsAccount(GlobalVars.resFlag)
                || useALiyun || useThirdParty) {
            lastLoginType = 100;
        } else {
            if (isTicketLastLoginType) {
                // When the UC table has the newer record, none of the branches below run and the
                // default 6 stays.
                if (!isLastUCLoginInDb()) {
                    // With SMS login switched off, 6 is returned even when phone accounts exist.
                    if (SwitchStore
                            .isOn("disableSmsCode")) {// 如果关闭短信登录；
                        lastLoginType = 6;
                    } else {
                        // Any stored phone account leads to the ticket screen (3); with none, the
                        // SMS screen (1) opens.
                        if (AccountDbManager.getPhoneAccountDao().getAll()
                                .size() > 0) {// 存在ticket登录记录
                            lastLoginType = 3;
                        } else {
                            lastLoginType = 1;
                        }
                    }
                }
            } else {
                // Without the ticket-last flag, only a saved type of exactly 3 changes the result
                // from 6.
                if (isLastTicketLoginInPref()) {
                    lastLoginType = 3;
                }
            }
        }

        Logger.debug(LOG_TAG, "getLastLoginWidgetType",
                "判断本次登录所使用的类型 = " + lastLoginType);
        return lastLoginType;
    }

    /**
     * Like ticketManualLogin, but it checks the "account" host URL and opens whatever widget type
     * it was given.
     */
    private static void thirdPartyManualLogin(int loginWidgetType) {
        Logger.debug(LOG_TAG, "thirdPartyManualLogin", "手动登录 loginViewType:" + loginWidgetType);
        if (StringUtils.isEmpty(HostConfigs.getUrl("account"))) {
            Logger.warn(
                    LOG_TAG,
                    "thirdPartyManualLogin",
                    "登录调用时 SDK Server 登录服务的URL为空，需检查初始化是否存在问题！");
            CpCallbackNotifier.notifyLoginResult(-10, "初始化时获取的登录地址为空，需要检查SDK Server接口返回！");
        } else {
            enterWidget(loginWidgetType);
        }
    }

    /**
     * Opens the widget page for setting the initial username and password (view type 8) after a
     * login with type 301. It checks isNeedToPop again, then hands the response to
     * InitLoginInfoLayoutCtrl and registers a listener that completes the login once that page
     * succeeds. The wrapped intent is first passed to WebViewCtrl.show2. Then, if the activity is
     * alive, show2 also receives the inner data bundle; otherwise the intent goes to the SDK
     * callback listener, as in enterWidget.
     */
    private static void showSimpleLoginInit(final HttpResponse autoLoginResponse) {
        if (InitLoginInfoLayoutCtrl.isNeedToPop(autoLoginResponse)) {
            InitLoginInfoLayoutCtrl
                    .setLoginResponse(autoLoginResponse);
            InitLoginInfoLayoutCtrl
                    .setLoginListener(new LoginCallback() {
                        @Override
                        public void onSuccess(
                                final HttpResponse response, LoginVo loginVo) {
                            //UC用户名和密码初始化成功后，进入欢迎界面再关闭登录界面
                            QqLoginRecord loginRecord = AccountDbManager
                                    .getQqLoginDao()
                                    .findByGameId(
                                            GlobalVars.gameParam.getGameId());
                            // The nickname welcome is shown only when the record for this game id
                            // has a nickname. onLoginSuccess then runs its own welcome logic
                            // unless a page redirect happens.
                            if (loginRecord != null
                                    && StringUtils.isNotEmpty(loginRecord.getNickname())) {
                                PromptManager.changeToWelcomePrompt(loginRecord.getNickname() + "，欢迎回来！");
                            }
                            // Completes with the response from the auto-login, not the one from
                            // the init page.
                            LoginFacade.onLoginSuccess(autoLoginResponse);
                        }

                        @Override
                        public void onFailure(
                                final HttpResponse response, LoginVo loginVo) {
                        }
                    });
            // 隐藏登录提示；
            PromptManager.stopTipsShow();

            Logger.debug(LOG_TAG, "decisionsQqInitLoginInfo",
                    "登录进入“简版”初始化UC用户名及密码的界面");

            Bundle bundle = new Bundle();
            bundle.putString("from", "core");
            bundle.putInt("activity_work_type", 5);
            bundle.putInt("login_view_type",
                    8);

            Intent i = new Intent();
            i.putExtra("data", bundle);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            Bundle bundleIntent = new Bundle();
            bundleIntent.putParcelable("intent", i);
            WebViewCtrl.getInstance()
                    .show2(bundleIntent);

            LoginWidgetFactory.setShowing(false);

            // The choice between show2 and the SDK listener depends on whether the WebViewCtrl
            // activity is still alive.
            if (WebViewCtrl.getInstance().isActivityAlive()) {
                WebViewCtrl.getInstance()
                        .show2(bundle);
            } else {
                CoreDispatcher.getInstance().getSdkCallbackListener().callback(0, bundleIntent);
            }
        }
    }

    /**
     * Auto-login from cached third-party preferences with account type 302 and security type 0. It
     * uses the same credential rule as taobaoAutoLogin: a token, or a ticket together with a uid.
     * The fields are copied into the LoginVo before the check, but it is only used when the check
     * passes.
     */
    private static void alipayAutoLogin(final int loginViewType) {

        Logger.debug(LOG_TAG, "alipayAutoLogin", "支付宝账号自动登录");

        // 进行自动登录处理
        final LoginVo authVo = new LoginVo();

        String alipayTordertoken = SdkPrefs.getThirdPartyTicket();
        String token = SdkPrefs.getThirdPartyToken();
        String siteId = SdkPrefs.getThirdPartyUid();
        authVo.set3rdPartyUid(siteId);
        authVo.setTicket(alipayTordertoken);
        authVo.setToken(token);
        authVo.setSecurityType(0);
        authVo.setAccountType(302);

        // 自动登录
        String nick = SdkPrefs.getThirdPartyNickname();
        // The type check always holds, because the type is set to 302 above.
        if (authVo.getAccountType() == 302
                && (StringUtils.isNotEmpty(token)
                || (StringUtils.isNotEmpty(alipayTordertoken) && StringUtils.isNotEmpty(siteId)))) {
            AccountLoginFlow.fallbackCallback = lastLoginFallbackCallback;
            AccountLoginFlow.notOpenCallback = promptDismissCallback;
            AccountLoginFlow.alphaCallback = promptShowCallback;

            LoadingIndicator.show(GlobalVars.context);
            PromptManager.startLoadingPrompt("正在登录支付宝账号 " + nick);
            // 尝试启动自动登录倒计时
            startLoginingPromptTimer();

            // 非交互模式
            GlobalVars.isLoginInteractionMode = false;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    loginCancelled = false;

                    // 自动登录
                    HttpResponse autoLoginResponse = AccountLoginFlow.login(authVo);
                    // 处理登录结果
                    processAutoLoginResult(loginViewType, autoLoginResponse);
                }
            }).start();
        } else {
            Logger.debug(LOG_TAG, "taobaoAutoLogin",
                    "淘宝自动登录失败，缓存参数缺失，类型：" + loginViewType);
            // 这里是缓存参数缺失；
            SdkPrefs.setForceShowLogin(true);
            showManualLogin(loginViewType);

        }
    }

    /**
     * Returns true only when it has replaced the login flow with the alpha page or the not-open
     * page; onLoginSuccess then skips its notifications. A null response is reported and returns
     * false. The alpha page takes priority: isAlpha true opens it even when isOpen is false.
     * Example: isAlpha false and isOpen false opens the not-open page and returns true.
     */
    private static boolean processPageJump(final HttpResponse autoLoginResponse) {
        Logger.debug(LOG_TAG, "processPageJump", "在自动登录中，处理未开服，内测页面跳转");

        boolean bResult = false;// 该返回值主要用于登录的时候是否跳转
        if (autoLoginResponse == null) {
            Logger.report(LOG_TAG, "processPageJump", "INNER",
                    "autoLoginResponse == null", null,
                    3, "core_3.4.17");
            return bResult;
        }
        // With no data, neither page is shown and the alpha and open flags are left unchanged.
        JSONObject json = autoLoginResponse
                .getData();
        if (null != json) {
            // The global flags are updated only when data is present, and before the branch, so
            // later code sees the values from this login.
            GlobalVars.isAlpha = autoLoginResponse.isAlpha();
            GlobalVars.isOpen = autoLoginResponse.isOpen();
            // 如果是内测
            if (GlobalVars.isAlpha) {
                // 取消登录提示
                PromptManager.stopTipsShow();
                // 进入内测界面
                AccountLoginFlow.showAlphaPage();
                // 标识成功
                bResult = true;
                // The tips are stopped before the alpha page opens.
                return bResult;
                // 如果未开服，则跳转至未开服页面
            } else if (!GlobalVars.isOpen) {
                // 取消登录提示
                PromptManager.stopTipsShow();
                // 进入未开服界面
                AccountLoginFlow.showNotOpenPage();
                // 标识成功
                bResult = true;
                // The not-open page is reached only when the game is not alpha and not open.
                return bResult;
            }
        }
        // 返回失败
        return bResult;
    }

    /**
     * Decides between auto and manual login. A non-empty defaultUcid always opens manual login on
     * type 6, ignoring every preference. Otherwise auto-login needs the force flag unset and the
     * auto-login preference on. Example: force flag set and last type 301 leads to
     * showLoginAfterSwitch(true, type), so thirdPartyManualLogin opens.
     */
    private static void loginSwitch() {
        Logger.debug(LOG_TAG, "loginSwitch",
                "根据登录类型调用登录");

        if (StringUtils.isNotEmpty(GlobalVars.defaultUcid)) {
            showManualLogin(6);
            return;
        } else {
            // The widget type is computed on both branches, so a manual screen opened here uses
            // the same type that auto-login would have used.
            int widgetLoginType = getLastLoginWidgetType(SdkPrefs.isTicketLastLoginType());
            // This is true only for the saved types 301, 302 and 303, which getLastAccountType
            // keeps.
            boolean hasLastAccount = getLastAccountType() != -1;
            boolean autoLogin = !SdkPrefs.isForceShowLogin()
                    && SdkPrefs.isAutoLogin();
            if (autoLogin) {
                switchToAutoLogin(hasLastAccount, widgetLoginType);
            } else {
                showLoginAfterSwitch(hasLastAccount, widgetLoginType);
            }
        }
    }

    /**
     * Auto-login with the type-301 record stored for this game id. If that record has a token, its
     * token, ticket and site id are used. If it also names an account whose UC table row has a
     * password, the request switches to an account-and-password login of type 0 with the ticket
     * and token cleared. Without such a token, the values come from preferences.
     */
    private static void qqAutoLogin(final int widgetLoginType) {
        Logger.debug(LOG_TAG, "qqAutoLogin", "qqAutoLogin自动登录");

        // 进行自动登录处理
        final LoginVo authVo = new LoginVo();
        authVo.setAccountType(301);

        QqLoginRecord record = AccountDbManager
                .getQqLoginDao().findByGameId(
                        GlobalVars.gameParam.getGameId());
        String token = "";
        String ticket = "";
        String siteId = "";
        // A record without a token falls through to the preference values, even if it exists.
        if (record != null && StringUtils.isNotEmpty(record.getToken())) {
            token = record.getToken();
            ticket = record.getTicket();
            siteId = record.getSiteId();

            // 如果登录账户有效，优先用登录账户登录
            String qqAccount = record.getAccount();
            // The password is looked up by the account stored on this record.
            if (StringUtils.isNotEmpty(qqAccount)) {
                // 取帐号表里保存的密码
                UcAccountRecord accountRecord = AccountDbManager
                        .getUcAccountDao()
                        .find(qqAccount);
                if (accountRecord != null
                        && StringUtils.isNotEmpty(accountRecord.getPassword())) {
                    // Type 0 makes the check below pass without a token or ticket; autoLogin is
                    // set false while the password is remembered.
                    authVo.setAccountType(0);
                    authVo.setAccount(qqAccount);
                    authVo.setPassword(accountRecord.getPassword());
                    authVo.setSecurityType(1);
                    authVo.setAutoLogin(false);
                    authVo.setRememberPwd(true);
                    authVo.setTicket("");
                    authVo.setToken("");
                }
            }

        } else {
            // These preference values are used only when no record with a token exists for this
            // game id.
            token = SdkPrefs.getQqToken();
            ticket = SdkPrefs.getQqTicket();
            siteId = SdkPrefs.getQqSiteId();

            // 用preference中的access_token和ticket登录
            if (StringUtils.isNotEmpty(token) && StringUtils.isNotEmpty(ticket)) {
                // Flagged only when both the token and the ticket are non-empty; with the type
                // still 301, that is also what the check below needs.
                GlobalVars.isQqLoginFromPreference = true;
            }
        }

        // Example: a record token with an empty record ticket and no stored password fails this
        // check and opens manual login with the force flag set.
        if ((authVo.getAccountType() == 301 && StringUtils.isNotEmpty(token) && StringUtils.isNotEmpty(ticket))
                || authVo.getAccountType() == 0) {
            AccountLoginFlow.fallbackCallback = lastLoginFallbackCallback;
            AccountLoginFlow.notOpenCallback = promptDismissCallback;
            AccountLoginFlow.alphaCallback = promptShowCallback;

            LoadingIndicator.show(GlobalVars.context);
            // The prompt shows the site id, which can be empty on the password path.
            PromptManager.startLoadingPrompt("正在登录QQ账号 " + siteId);
            // 尝试启动自动登录倒计时
            startLoginingPromptTimer();

            // 非交互模式
            GlobalVars.isLoginInteractionMode = false;

            // Only the type-301 path sends the token and ticket; the password path keeps the
            // blanks set above.
            if (authVo.getAccountType() == 301) { // 用QQ登录
                authVo.setToken(token);
                authVo.setTicket(ticket);
            }
            // 自动登录
            new Thread(new Runnable() {
                @Override
                public void run() {
                    loginCancelled = false;

                    // 自动登录
                    HttpResponse autoLoginResponse = AccountLoginFlow.login(authVo);
                    // 处理登录结果
                    processAutoLoginResult(widgetLoginType, autoLoginResponse);
                }
            }).start();
        } else {
            Logger.debug(LOG_TAG, "qqAutoLogin",
                    "access_token 或 ticket 为空时，再次弹出登录页面，类型："
                            + widgetLoginType);
            SdkPrefs.setForceShowLogin(true);
            showManualLogin(widgetLoginType);
        }
    }

    /**
     * Only CODE_SUCCESS counts as success, so a login that GlobalVars marks as succeeded but that
     * carries another code is recorded as a failure. The duration stat is sent in both cases. Only
     * called with a non-null response.
     */
    private static void reportAutoLoginResult(final HttpResponse response) {
        boolean bSucc = false;
        switch (response.getCode()) {
            case HttpResponse.CODE_SUCCESS:
                bSucc = true;
                break;
            default:
                break;
        }

        if (bSucc) {
            Logger.stat("autoLogin_succ", "", "");
        } else {
            Logger.stat("autoLOGIN_fail", "", "");
        }
        Logger.stat("autoLogin_duration", "cost", "");
    }

    /**
     * Opens the SMS screen (type 1) directly, without the host URL check that the other manual
     * openers do.
     */
    private static void startSmsLogin() {
        EventTracker.track("LW_SMS_SEND_CALL");
        Logger.stat("lw.mobi.init.pv", "S", "");
        enterWidget(1);
    }

    /**
     * Always passes false, so the widget type alone chooses the screen; the "ALIYUN" override in
     * showLoginAfterSwitch still applies.
     */
    private static void showManualLogin(int loginWidgetType) {
        showLoginAfterSwitch(false, loginWidgetType);
    }

    /**
     * True only when the UC account table's latest time is strictly newer than the phone table's;
     * equal times count as a phone login.
     */
    private static boolean isLastUCLoginInDb() {
        boolean isLastUCLoginInDb = AccountDbManager
                .getPhoneAccountDao().getLatestTime() < AccountDbManager
                .getUcAccountDao().getLatestTime();
        Logger.debug(LOG_TAG, "isLastUCLoginInDb",
                "判断数据库中保存的上一次是否为uc登录:" + isLastUCLoginInDb);
        return isLastUCLoginInDb;
    }

    /**
     * Reads the last account type from preferences; only a value of exactly 3 counts.
     */
    private static boolean isLastTicketLoginInPref() {
        boolean isLastTicketLoginInPref = SdkPrefs
                .getLastLoginAccountType() == 3;
        Logger.debug(LOG_TAG, "isLastTicketLoginInPref",
                "判断首选项中保存的上一次登录是否为ticket登录 " + isLastTicketLoginInPref);
        return isLastTicketLoginInPref;
    }

    /**
     * Keeps only 301, 302 and 303; any other saved type, including 701 and 702, becomes -1, which
     * loginSwitch and switchToAutoLogin read as "no such account".
     */
    private static int getLastAccountType() {
        int lastAccountType = -1;

        int type = SdkPrefs.getLastLoginAccountType();
        switch (type) {
            case 301:
            case 302:
            case 303:
                lastAccountType = type;
                break;
            default:
                break;
        }

        return lastAccountType;
    }

    /**
     * Auto-login with a stored ticket. The account id comes from preferences for the last account
     * type, and the ticket comes from the phone account table. If either is empty, manual login
     * opens on type 3 with the force flag set. The request keeps the saved account type, but the
     * result is always handled as widget type 3.
     */
    private static void ticketAutoLogin() {
        Logger.debug(LOG_TAG, "ticketAutoLogin", "ticketAutoLogin自动登录");

        // 上报自动登录
        EventTracker.track("LW_TICKET_AUTO_LOGIN_CALL");

        int lastAccountType = SdkPrefs
                .getLastLoginAccountType();
        String accountId = SdkPrefs
                .getLastAccount(lastAccountType);
        // 确保此时有这个ticket账号登录记录，否则，强制弹出登录界面
        if (StringUtils.isNotEmpty(accountId)) {
            // 取出账号对应的ticket
            String ticket = AccountDbManager.getPhoneAccountDao()
                    .getTicket(accountId);
            // The ticket is looked up by the account id read from preferences above.
            if (StringUtils.isNotEmpty(ticket)) {
                AccountLoginFlow.fallbackCallback = ticketFallbackCallback;
                AccountLoginFlow.notOpenCallback = promptDismissCallback;
                AccountLoginFlow.alphaCallback = promptShowCallback;

                LoadingIndicator.show(GlobalVars.context);
                PromptManager.startLoadingPrompt("正在登录 " + accountId);
                // 尝试启动自动登录倒计时
                startLoginingPromptTimer();

                // 非交互模式
                GlobalVars.isLoginInteractionMode = false;

                // 设置相关登录信息
                final LoginVo authVo = new LoginVo();
                authVo.setAccount(accountId);
                authVo.setAccountType(lastAccountType);
                authVo.setTicket(ticket);
                // loginFrom 1 marks the request as an auto-login, as on the other ticket and
                // password paths.
                authVo.setLoginFrom(1);// 这个表示是自动登录；

                // 自动登录
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        loginCancelled = false;

                        // 自动登录
                        HttpResponse autoLoginResponse = AccountLoginFlow.login(authVo);
                        // 处理登录结果
                        processAutoLoginResult(3,
                                autoLoginResponse);
                    }
                }).start();
            } else {
                Logger.debug(LOG_TAG, "ticketAutoLogin",
                        "ticket为空时，强制进入手动登录界面");
                SdkPrefs.setForceShowLogin(true);
                showManualLogin(3);
            }
        } else {

            Logger.debug(LOG_TAG, "ticketAutoLogin",
                    "防止第一次登录，未注册账号的情况下登录，再次弹出登录页面");
            SdkPrefs.setForceShowLogin(true);
            showManualLogin(3);
        }
    }

    /**
     * Auto-login for third-party accounts handled by ThirdPartyLoginFacade. Types above 700 go to
     * the ticket path; the others need a stored password record for the pair (type, account).
     * Every failure opens manual login on type 100 with the force flag set.
     */
    private static void thirdPartyAutoLogin() {
        Logger.debug(LOG_TAG, "thirdPartyAutoLogin", "thirdPartyautoLogin自动登录");

        // 上报自动登录
        EventTracker.track("LW_THIRD_PARTY_AUTO_LOGIN_CALL");

        int lastAccountType = SdkPrefs
                .getLastLoginAccountType();
        String accountId = SdkPrefs
                .getThirdPartyAccountId();

        // 确保此时有这个账号登录记录，否则，强制弹出登录界面
        if (StringUtils.isNotEmpty(accountId)) {
            // Example: a saved type of 701 with a non-empty account id goes to
            // thirdPartyAutoTicketLogin and returns.
            if (lastAccountType > 700) {
                thirdPartyAutoTicketLogin(lastAccountType, accountId);
                return;
            }
            QuickLoginRecord passwordRecord = AccountDbManager
                    .getQuickLoginDao()
                    .find(lastAccountType, accountId);
            // The password comes from the quick-login table; there is no token or ticket on this
            // path.
            if (passwordRecord != null) {// 如果存在密码记录，才允许走自动登录，否则弹出手动登录
                AccountLoginFlow.fallbackCallback = thirdPartyFallbackCallback;
                AccountLoginFlow.notOpenCallback = promptDismissCallback;
                AccountLoginFlow.alphaCallback = promptShowCallback;

                LoadingIndicator.show(GlobalVars.context);
                PromptManager.startLoadingPrompt("正在登录 " + accountId);
                // 尝试启动自动登录倒计时
                startLoginingPromptTimer();

                // 非交互模式
                GlobalVars.isLoginInteractionMode = false;
                // 设置相关登录信息
                final LoginVo authVo = new LoginVo();
                authVo.setAccount(accountId);
                authVo.setAccountType(lastAccountType);
                authVo.setPassword(passwordRecord.getPassword());
                authVo.setSecurityType(1);
                authVo.setLoginFrom(1);// 这个表示是自动登录；
                // 自动登录
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        loginCancelled = false;

                        // 自动登录
                        HttpResponse autoLoginResponse = ThirdPartyLoginFacade.login(
                                GlobalVars.resFlag, authVo);
                        // 处理登录结果
                        processAutoLoginResult(
                                100,
                                autoLoginResponse);
                    }
                }).start();
            } else {
                Logger.debug(LOG_TAG, "thirdPartyAutoLogin",
                        "ticket为空时，强制进入手动登录界面");
                SdkPrefs.setForceShowLogin(true);
                showManualLogin(100);
            }
        } else {

            Logger.debug(LOG_TAG, "thirdPartyAutoLogin",
                    "防止第一次登录，未注册账号的情况下登录，再次弹出登录页面");
            SdkPrefs.setForceShowLogin(true);
            showManualLogin(100);
        }
    }

    /**
     * Opens the UC login screen (type 6) after the "ucid" URL check. Before that, it copies the
     * saved default ucid from preferences into GlobalVars, but only when the global one is empty.
     * While GlobalVars.defaultUcid stays non-empty, loginSwitch sends every later login2 straight
     * to this screen.
     */
    private static void ucManualLogin() {
        Logger.debug(LOG_TAG, "ucManualLogin", "ucManualLogin手动登录");

        // 上报手动登录
        EventTracker.track("LW_UC_MANUAL_LOGIN_CALL");
        Logger.stat("lw.uc.init.pv", "S", "");
        // 登录前验证初始化接口提供的登录地址
        if (StringUtils.isEmpty(HostConfigs.getUrl("ucid"))) {
            Logger.warn(
                    LOG_TAG,
                    "login(gameuser)",
                    "登录调用时 SDK Server 登录服务的URL为空，需检查初始化是否存在问题！");
            CpCallbackNotifier.notifyLoginResult(-10, "初始化时获取的登录地址为空，需要检查SDK Server接口返回！");
        } else {

            // 给ucid赋值
            String defaultUcid = GlobalVars.defaultUcid;
            // An existing global value is never overwritten; an empty preference value leaves the
            // global value as it is.
            String lastUcid = SdkPrefs.getDefaultUcid();
            if (StringUtils.isNotEmpty(lastUcid)) {
                if (StringUtils.isEmpty(defaultUcid)) {
                    GlobalVars.defaultUcid = lastUcid;
                }
            }
            enterWidget(6);

        }
    }

    /**
     * Auto-login with a saved UC account and password. It needs an account id for the last type,
     * auto-login not disabled for that account, a non-empty saved password, and
     * shouldSkipAutoLogin returning false. Each missed condition opens manual login on type 6 with
     * the force flag set. The result is always handled as widget type 6.
     */
    private static void ucAutoLogin() {
        Logger.debug(LOG_TAG, "ucAutoLogin", "自动登录");

        // 上报自动登录
        EventTracker.track("LW_UC_AUTO_LOGIN_CALL");

        // 取上一次登录账户对应的类型
        int lastAccountType = SdkPrefs
                .getLastLoginAccountType();
        String accountId = SdkPrefs
                .getLastAccount(lastAccountType);
        // 确保此时有这个账户信息，否则，弹出登录界面
        if (StringUtils.isNotEmpty(accountId)) {

            // Checked before the password lookup, so a disabled account goes to manual login even
            // when it has a password.
            if (!AccountLoginFlow.isAutoLoginDisabled(accountId)) {
                UcAccountRecord accountRecord = AccountLoginFlow.getAccountRecord
                        (accountId);
                String password = "";
                if (accountRecord == null) {
                    password = "";
                } else {
                    password = accountRecord.getPassword();// 密码
                }
                // A missing record and an empty password both lead to manual login.
                if (StringUtils.isNotEmpty(password)) {
                    // The account is selected before the skip check, so it stays selected even
                    // when the flow then falls back to manual login.
                    AccountLoginFlow.selectAccount(accountId);

                    // accountRecord is non-null here, because an empty password would have ended
                    // the branch above.
                    if (!AccountLoginFlow.shouldSkipAutoLogin(
                            accountRecord.getUid(), accountId)) {
                        GlobalVars.isNeedToCheckLoginStateInvalid = false;

                        AccountLoginFlow.fallbackCallback = ucFallbackCallback;
                        AccountLoginFlow.notOpenCallback = promptDismissCallback;
                        AccountLoginFlow.alphaCallback = promptShowCallback;

                        // Marks the start of the duration that reportAutoLoginResult closes with
                        // its "cost" stat.
                        Logger.stat("autoLogin_duration", "enter", "");

                        LoadingIndicator.show(GlobalVars.context);

                        // Type 1 shows a generic text; any other type shows the account id.
                        if (lastAccountType == 1) {
                            PromptManager.startLoadingPrompt("正在登录UC账号");
                            startLoginingPromptTimer();
                        } else {
                            // Only the part before the first '#' is shown. Example: "abc#123"
                            // shows as "abc", and an id without '#' is shown whole.
                            String displayName = accountId.split("#")[0];
                            PromptManager.startLoadingPrompt("正在登录 " + displayName);
                            startLoginingPromptTimer();
                        }

                        // 非交互模式
                        GlobalVars.isLoginInteractionMode = false;
                        // 设置相关登录信息
                        final LoginVo authVo = new LoginVo();
                        authVo.setAccount(accountId);
                        authVo.setAccountType(lastAccountType);
                        authVo.setPassword(password);
                        authVo.setRememberPwd(true);
                        authVo.setSecurityType(1);
                        authVo.setLoginFrom(1);// 这个表示是自动登录；

                        // 自动登录
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                loginCancelled = false;

                                // 自动登录
                                HttpResponse autoLoginResponse = AccountLoginFlow
                                        .login(authVo);
                                // 处理登录结果
                                processAutoLoginResult(
                                        6,
                                        autoLoginResponse);
                            }
                        }).start();
                    } else {
                        SdkPrefs.setForceShowLogin(true);
                        showManualLogin(6);

                    }
                } else {
                    SdkPrefs.setForceShowLogin(true);

                    // 密码为空，弹出登录界面
                    showManualLogin(6);
                }
            } else {
                SdkPrefs.setForceShowLogin(true);

                showManualLogin(6);

            }
        } else {
            SdkPrefs.setForceShowLogin(true);

            // 如果没有登录过账号，弹出登录界面
            showManualLogin(6);
        }
    }

    /**
     * Decides whether a successful auto-login must wait before finishing. With the user-change
     * feature on, or a non-positive elapse, there is no wait. Otherwise autoLoginElapsed is set
     * false now, on the calling thread, before the worker starts, so even a very fast response
     * sees it. The timer itself is created on globalHandler and fires after the elapse. Example:
     * an elapse of 3 schedules the task after 3000 ms.
     */
    private static synchronized void startLoginingPromptTimer() {
        Logger.debug(LOG_TAG, "startLoginingPromptTimer", " 启动 LoginingPrompt 倒计时");

        boolean showWelcomePrompt = GlobalVars.gameParam.getFeatureSwitch().isEnableUserChange();
        final int elapseSeconds = TipsController
                .getAutoLoginElapse();
        // When the feature is on, the countdown is skipped even for a positive elapse.
        if (showWelcomePrompt || elapseSeconds <= 0) {
            Logger.debug(LOG_TAG, "startLoginingPromptTimer",
                    String.format("无效的倒计时长，autoLoginElapse = <%d>s",
                            elapseSeconds));
            autoLoginElapsed = true;
        } else {
            autoLoginElapsed = false;
            GlobalVars.globalHandler.post(new Runnable() {
                @Override
                public void run() {
                    // 开始倒计时
                    elapseTask = new TimerTask() {
                        @Override
                        public void run() {
                            autoLoginElapsed = true;
                            notifyAutoLoginWaiter();
                        }
                    };
                    elapseTimer = new Timer();
                    // Timer.schedule takes milliseconds, so the seconds value is multiplied by
                    // 1000.
                    elapseTimer.schedule(elapseTask, elapseSeconds
                            * 1000);
                }
            });
        }
    }

    /**
     * Turns the loading prompt into a welcome prompt for the last saved account type. Type 1 shows
     * a generic text. Type 0 shows ucAccount up to the first '#'; example: "abc#1" gives
     * "abc，欢迎回来！". Type 3 shows ucAccount whole. Type 301 shows the record's nickname and changes
     * nothing when there is none. Types 302, 303, 701 and 702 use GlobalVars.nickname, and other
     * types above 500 use ucAccount. Anything else, including type 0 or 3 with an empty ucAccount,
     * is reported and gets a plain welcome.
     */
    private static void changeToWelcomePrompt() {
        Logger.debug(LOG_TAG, "changeToWelcomePrompt", "将loginingPrompt变为welcomePrompt");

        // 决定欢迎语句内容
        int type = SdkPrefs.getLastLoginAccountType();
        String tipDisplayName = GlobalVars.ucAccount;
        if (1 == type) {
            PromptManager.changeToWelcomePrompt("UC账号，欢迎回来！");
        } else if (type == 0 && StringUtils.isNotEmpty(tipDisplayName)) {
            // Only the part before the first '#' is shown, the same split as ucAutoLogin's prompt.
            tipDisplayName = tipDisplayName.split("#")[0];
            PromptManager
                    .changeToWelcomePrompt(tipDisplayName + "，欢迎回来！");
        } else if (3 == type &&
                StringUtils.isNotEmpty(tipDisplayName)) {
            PromptManager
                    .changeToWelcomePrompt(tipDisplayName + "，欢迎回来！");
        } else if (301 == type) {
            QqLoginRecord qqRecords = AccountDbManager
                    .getQqLoginDao().findByGameId(
                            GlobalVars.gameParam.getGameId());// 获取QQ的昵称；
            if (qqRecords != null && StringUtils.isNotEmpty(qqRecords.getNickname())) {
                PromptManager.changeToWelcomePrompt(qqRecords.getNickname() + "，欢迎回来！");
            }
        } else if (302 == type) {
            PromptManager.changeToWelcomePrompt(GlobalVars.nickname + "，欢迎回来！");
        } else if (303 == type) {
            PromptManager.changeToWelcomePrompt(GlobalVars.nickname + "，欢迎回来！");
        } else if (type > 500) {
            // Cases 701 and 702 both use the nickname; every other type above 500 falls to
            // ucAccount.
            switch (type) {
                case 701:
                    PromptManager.changeToWelcomePrompt(GlobalVars.nickname + "，欢迎回来！");
                    break;
                case 702:
                    PromptManager.changeToWelcomePrompt(GlobalVars.nickname + "，欢迎回来！");
                    break;
                default:
                    PromptManager.changeToWelcomePrompt(tipDisplayName + "，欢迎回来！");
                    break;
            }
        } else {
            // Types 0 and 3 with an empty ucAccount also end up here, not only unknown types.
            Logger.report(LOG_TAG, "changeToWelcomePrompt", "unknown",
                    "账户类型和账户信息对应不上，accountType == " + type + "， account == "
                            + tipDisplayName, null,
                    3, "core_3.4.17");
            PromptManager.changeToWelcomePrompt("欢迎回来！");
        }
    }

}
