/*
 * Drives the account-and-password login widget. It builds the layout from a JSON config cached for
 * the whole process, or from built-in defaults, then fills the username and password fields from
 * stored UC account records or quick-login records. It validates the input and sends a login
 * request, with a captcha first when the account needs one. Password state is split across
 * securityEnabled, savedPassword and passwordInput. With security on, the field shows a fixed mask
 * and the stored password is sent; a delete key, click or focus on the field turns security off,
 * and the typed text is used instead. After a code-1 success it either opens the password-update
 * helper or applies the server's open/alpha flags and notifies the game. The register link, the
 * phone icon and the third-party icons hand control to other controllers built by
 * LoginWidgetFactory.
 */
package cn.uc.gamesdk.core.view.widget.loginwidget.phone;

import android.app.Activity;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;

import cn.uc.gamesdk.core.callback.CpCallbackNotifier;
import cn.uc.gamesdk.core.ctrl.AccountLoginFlow;
import cn.uc.gamesdk.core.ctrl.ThirdPartyLoginCtrl;
import cn.uc.gamesdk.core.ctrl.UploadLogCtrl;
import cn.uc.gamesdk.core.config.LoginFlags;
import cn.uc.gamesdk.core.config.LoginRecordStore;
import cn.uc.gamesdk.core.login.CaptchaManager;
import cn.uc.gamesdk.core.login.PasswordUpdateCtrl;
import cn.uc.gamesdk.core.ctrl.PageRouter;
import cn.uc.gamesdk.core.view.widget.captcha.CaptchaType;
import cn.uc.gamesdk.core.view.widget.config.BaseConfig;
import cn.uc.gamesdk.core.view.widget.config.ThirdPartyInfo;
import cn.uc.gamesdk.core.view.widget.config.ThirdPartyLoginConfig;
import cn.uc.gamesdk.core.view.widget.layout.BaseLayout;
import cn.uc.gamesdk.core.view.widget.loginctrl.AbsLoginWidgetCtrl;
import cn.uc.gamesdk.core.view.widget.loginctrl.WidgetCallback;
import cn.uc.gamesdk.core.view.widget.loginwidget.LoginWidgetFactory;
import cn.uc.gamesdk.core.view.widget.loginwidget.LoginWidgetNavigator;
import cn.uc.gamesdk.core.view.widget.loginwidget.config.UCLoginLayoutConfig;
import cn.uc.gamesdk.core.view.widget.loginwidget.view.LoginHistoryPopup;
import cn.uc.gamesdk.core.view.widget.loginwidget.view.LoginWidgetLayout;
import cn.uc.gamesdk.lib.app.AppContext;
import cn.uc.gamesdk.lib.app.SwitchStore;
import cn.uc.gamesdk.lib.db.AccountDbManager;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.global.LoginVo;
import cn.uc.gamesdk.lib.global.UniversalCallback;
import cn.uc.gamesdk.lib.log.EventTracker;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.model.QqLoginRecord;
import cn.uc.gamesdk.lib.model.QuickLoginRecord;
import cn.uc.gamesdk.lib.model.UcAccountRecord;
import cn.uc.gamesdk.lib.net.HttpResponse;
import cn.uc.gamesdk.lib.prefs.SdkPrefs;
import cn.uc.gamesdk.lib.util.StringUtils;
import cn.uc.gamesdk.service.CommonService;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;

/*
    UC布局控制类
 */
public class UcLoginLayoutController extends AbsLoginWidgetCtrl {
    /**
     * Tag passed to every Logger.debug call in this class.
     */
    private static final String LOG_TAG = "UCLoginlayoutCtrl";
    /**
     * Asset path read by loadJson in initConfig. If loading yields null or parseJson returns null,
     * the built-in defaults are used instead.
     */
    private static final String CONFIG_PATH = "conf/widgetconf/ucLogin.json";
    /**
     * Static, so one loaded JSON is shared by every instance and subclass. While it stays null,
     * each initConfig call tries loadJson again.
     */
    private static JSONObject cachedConfigJson = null;
    /**
     * True means the field shows a mask, getPassword returns savedPassword taken from a stored
     * record, and the login is sent with security type 1. False means the text typed in the field
     * is used, with security type 0. Starts true.
     */
    private boolean securityEnabled = true;
    /**
     * Overwritten with the trimmed field text on each getUsername call.
     */
    private String accountName = "";// 用户名
    /**
     * Written by setPasswordText only while securityEnabled is true, so callers set the flag
     * before the password.
     */
    private String savedPassword = "";// 已保存的密码
    /**
     * Expiry of the selected record's credentials, 0 when there is none; isLoginExpired checks it
     * only in security mode.
     */
    private long expireTime = 0;// 过期时间
    /**
     * Written by setPasswordText in plain mode and overwritten with the field's text on every
     * getPassword call.
     */
    private String passwordInput = "";  // 非安全输入时，密码输入的内容

    /**
     * Login button handler; the Enter key in the password field also reaches it through
     * performClick.
     */
    protected OnClickListener loginClickListener = new OnClickListener() {// 登录点击响应
        @Override
        public void onClick(View v) {
            EventTracker.track("LW_UC_LOGIN_B");
            // Type 0 ends up in LoginVo.setAccountType; subclasses can override loginWithType to
            // pass another.
            loginWithType(0);
        }
    };

    /**
     * Register link: hides this layout and shows the controller the factory builds, handing it
     * refreshCallback so it can bring this layout back.
     */
    private OnClickListener registerClickListener = new OnClickListener() {// 注册点击响应
        @Override
        public void onClick(View v) {
            EventTracker.track("LW_TO_REGISTER_LAYOUT_B");
            // The view is made unclickable while this runs to ignore repeated taps, and made
            // clickable again at the end even when nothing was shown.
            v.setClickable(false);
            Logger.stat("lw.uc.register.page.b", "", "");
            if (currentLayout != null) {
                hideCurrentLayout();
                final AbsLoginWidgetCtrl registerCtrl = LoginWidgetFactory.create(
                        4, activity);
                // The cast happens only when the factory result really is a
                // RegisterLayoutController; otherwise this layout just stays hidden.
                if (registerCtrl instanceof RegisterLayoutController) {
                    final RegisterLayoutController registerLayout = (RegisterLayoutController) registerCtrl;
                    registerLayout.setRefreshCallback(refreshCallback);
                    registerLayout.show();
                    // Queued on the handler so focusInput runs after this click handler returns,
                    // once show has finished.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            registerLayout.focusInput();
                        }
                    });
                }
            }
            v.setClickable(true);
        }
    };

    protected static final int MODE_PRIMARY = 1, MODE_SECONDARY = 2;

    /**
     * Passed to other controllers; any status restores this layout and the payload is ignored.
     */
    protected UniversalCallback<Object> refreshCallback = new UniversalCallback<Object>() {
        @Override
        public void callback(Integer status, Object obj) {
            restoreLayout();
        }
    };

    protected OnClickListener forgetPasswordListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Sets the global jump flag, then opens the forget_pwd business page with empty extra
            // arguments.
            GlobalVars.isJumpToH5FromWidget = true;
            PageRouter.openBusiness("forget_pwd", "", "", "");
        }
    };

    /**
     * 构造函数
     *
     * @param activity    Activity
     * @param finishCallback 回调Activity
     */
    public UcLoginLayoutController(Activity activity, UniversalCallback<Activity> finishCallback) {
        super(activity, finishCallback);

    }

    /**
     * Callback given to the password-update helper. On success it applies the captured original
     * login response, not the resp passed in, so the open/alpha flags come from the first login.
     * Failure does nothing here.
     */
    private LoginCallback createLoginCallback(final HttpResponse response) {
        return new LoginCallback() {

            @Override
            public void onSuccess(HttpResponse resp, LoginVo vo) {
                applyLoginState(response);
            }

            @Override
            public void onFailure(HttpResponse resp, LoginVo vo) {
            }
        };
    }

    /**
     * 密码修改判定
     */
    private void decidePasswordUpdate(final HttpResponse response, LoginVo loginVo) {
        // Logs the three counters that choose the branch below.
        Logger.debug(LOG_TAG, "decisionsPasswordUpdate", String.format(
                "LoginCount=%d,Remind=%d,Force=%d",
                SdkPrefs.getLoginCount(), PasswordUpdateCtrl.getRemindCount(),
                PasswordUpdateCtrl.getForceCount()));
        // The force threshold is tested first, so it wins when both are reached. Example: with
        // force 5 and remind 3, a login count of 6 forces the update, 4 suggests it, and 2
        // finishes the login directly.
        if (SdkPrefs.getLoginCount() >= PasswordUpdateCtrl
                .getForceCount()) {// 累计登陆次数>=强制修改设置的次数，必须修改
            // Static flag on the helper, set before the helper is created in jumpToPasswordUpdate.
            LoginWidgetHelper.setForceUpdate(true);
            jumpToPasswordUpdate(response);
        } else if (SdkPrefs.getLoginCount() >= PasswordUpdateCtrl
                .getRemindCount()) {// 累计登陆次数>=提醒修改设置的次数，建议修改
            LoginWidgetHelper.setForceUpdate(false);
            jumpToPasswordUpdate(response);
        } else { // 登陆成功
            // No update needed: apply the login result, close any captcha and hide this layout,
            // then dismiss the whole widget.
            applyLoginState(response);
            clearCaptchaState(loginVo);
            LoginWidgetFactory.dismiss();
        }
    }

    /**
     * 跳转到修改密码界面
     */
    private void jumpToPasswordUpdate(final HttpResponse response) {
        Logger.debug(LOG_TAG, "jumpToPasswordUpdate", "");
        EventTracker.track("LW_CHANGEPASSWORD_CALL");
        // The helper is built on the handler. The static login callback is set before show so the
        // helper can finish the login with the original response.
        handler.post(new Runnable() {
            @Override
            public void run() {
                final AbsLoginWidgetCtrl helperCtrl = LoginWidgetFactory
                        .create(7, activity);
                if (helperCtrl instanceof LoginWidgetHelper) {
                    LoginWidgetHelper helper = (LoginWidgetHelper) helperCtrl;
                    LoginWidgetHelper.setLoginCallback(createLoginCallback(response));
                    helper.show();
                }
            }
        });

    }

    /**
     * The history popup reports through a command code: 1 means a record was picked, 2 means the
     * list closed (with its remaining size), 3 means the shown record was deleted.
     */
    private LoginHistoryPopup createUsernameInputWidget() {
        return new LoginHistoryPopup(activity, getLoginType(), getAccountType(), new WidgetCallback<Integer>() {

            @Override
            public void onResult(Integer cmd, Object object) {
                switch (cmd) {
                    case 1:// 选中历史记录
                        String username = "";
                        String password = "";
                        long expireTime = 0;
                        if (object instanceof UcAccountRecord) {
                            UcAccountRecord vo = (UcAccountRecord) object;
                            username = vo.getAccount();
                            password = vo.getPassword();
                            expireTime = vo.getExpireTime();
                        } else if (object instanceof QuickLoginRecord) {
                            QuickLoginRecord vo = (QuickLoginRecord) object;
                            username = vo.getAccount();
                            password = vo.getPassword();
                            expireTime = vo.getExpireTime();
                        }
                        // A record with a stored password turns on security mode, so that password
                        // is sent behind the mask; without one the user must type it. The flag is
                        // set before setPasswordText because that setter picks its target field
                        // from it.
                        if (TextUtils.isEmpty(password)) {
                            setSecurityEnabled(false);
                        } else {
                            setSecurityEnabled(true);
                        }
                        setAccountName(username);
                        setPasswordText(password);
                        setExpireTime(expireTime);
                        break;
                    case 2:// 历史记录列表收起
                        // Example: after deletions leave one record, the list closes with size 1
                        // and the arrow that opens it is hidden.
                        int historySize = (Integer) object;
                        if (historySize <= 1) {
                            if (currentLayout instanceof LoginWidgetLayout) {
                                ((LoginWidgetLayout) currentLayout).hideUsernameArrow();
                            }
                        }
                        break;
                    case 3:// 历史记录被删除
                        // Clears the default ucid in memory and in preferences so the next
                        // setLoginType(6) does not refill it, then empties every field and turns
                        // security off.
                        GlobalVars.defaultUcid = "";
                        SdkPrefs.setDefaultUcid("");
                        setSecurityEnabled(false);
                        setAccountName("");
                        setPasswordText("");
                        setExpireTime(0);
                        break;
                }
            }

        });
    }

    /**
     * Wires the field listeners on the current layout. Type 6 prefills from stored UC account
     * records and type 100 from quick-login records of getAccountType(); other types leave the
     * fields untouched. Past super, nothing happens unless currentLayout is a LoginWidgetLayout.
     */
    @Override
    public AbsLoginWidgetCtrl setLoginType(int loginType) {
        Logger.debug(LOG_TAG, "initView", "type：" + loginType);
        super.setLoginType(loginType);
        if (currentLayout instanceof LoginWidgetLayout) {
            // One popup per call, shared by the right-button listener below.
            final LoginHistoryPopup usernameInputWidget = createUsernameInputWidget();
            final LoginWidgetLayout loginLayout = (LoginWidgetLayout) currentLayout;
            loginLayout.setInputRightButtonListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Taps are ignored while the popup is open; otherwise the current username
                    // text is passed to updateHistory.
                    if (usernameInputWidget.popupShowing) {
                        Logger.debug(LOG_TAG, "setInputRightButtonListener", "对话框已显示！");
                        return;
                    }
                    if (currentLayout instanceof LoginWidgetLayout) {
                        String phone = ((LoginWidgetLayout) currentLayout).getUsernameText();
                        usernameInputWidget.updateHistory(phone);
                    }
                }
            });

            // 密码输入框
            // 安全输入时，点击或获得焦点会模拟退格键，关闭安全输入并清空密码
            loginLayout.getPasswordInput().getEditText().setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (securityEnabled) {
                        // The synthetic DEL key-down has repeat count 0, so the OnKeyListener
                        // below handles it: security goes off and the password is cleared. Because
                        // that listener returns false, the EditText then processes the delete as
                        // well.
                        v.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0));
                    }
                }
            });

            loginLayout.getPasswordInput().getEditText().setOnFocusChangeListener(new OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        if (securityEnabled) {
                            // Same as the click path, for focus that arrives by keyboard or by
                            // requestFocus, for example from requestInputFocus after an expired
                            // login.
                            v.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0));
                        }
                    }
                }
            });

            loginLayout.getPasswordInput().getEditText().setOnKeyListener(new OnKeyListener() {
                // 按键监听
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the first key-down of a press is handled; held-key repeats are ignored.
                    if (event.getAction() == KeyEvent.ACTION_DOWN
                            && event.getRepeatCount() == 0) {// 按住事件
                        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {// 按下返回键
                            onBackKey(keyCode, event);
                        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                            // 安全输入时按下退格键，关闭安全输入并清空密码
                            if (securityEnabled) {
                                setSecurityEnabled(false);
                                setPasswordText("");
                            }
                        } else if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                            // Enter submits by clicking the login button, so it goes through
                            // loginClickListener and its tracking.
                            loginLayout.getLoginButton().performClick();
                        }
                    }
                    // Returning false leaves every key, including the ones handled above, to the
                    // EditText's own processing.
                    return false;
                }
            });

            switch (loginType) {
                case 6:
                    //从本地获取UC记录
                    ArrayList<UcAccountRecord> voList = AccountDbManager.getUcAccountDao().getAll();

                    // A default ucid takes priority over stored records. It fills only the
                    // username, with security off, so the user types the password. The record list
                    // is still read below to decide whether the history arrow appears.
                    if (StringUtils.isNotEmpty(GlobalVars.defaultUcid)) {
                        setAccountName(GlobalVars.defaultUcid);
                        // 不使用安全输入
                        setSecurityEnabled(false);
                        setPasswordText("");
                    } else if (voList != null && voList.size() > 0) {// UC账号（缓存）
                        // Only the first record prefills the fields. If it has a password, that
                        // password is sent masked. AccountLoginFlow.selectAccount is told which
                        // account was chosen.
                        UcAccountRecord vo = voList.get(0);
                        if (vo != null) {
                            if (TextUtils.isEmpty(vo.getPassword())) {
                                setSecurityEnabled(false);
                            } else {
                                setSecurityEnabled(true);
                            }
                            setAccountName(vo.getAccount());
                            setPasswordText(vo.getPassword());
                            setExpireTime(vo.getExpireTime());
                            AccountLoginFlow.selectAccount(vo.getAccount());
                        }
                    } else {
                        setSecurityEnabled(false);
                        setAccountName("");
                        setPasswordText("");
                        setExpireTime(0);
                    }
                    // The arrow appears only with two or more records: 2 records show it, 1 hides
                    // it, because that single record is already in the field.
                    if (voList != null && voList.size() > 1) {
                        loginLayout.getUsernameInput().showRightButton();
                    } else {
                        loginLayout.getUsernameInput().hideRightButton();
                    }
                    break;
                case 100:
                    //从本地获取快速登录保存的记录
                    List<QuickLoginRecord> quickLoginRecords = AccountDbManager.getQuickLoginDao().getRecordsByType(getAccountType());
                    if (quickLoginRecords != null && quickLoginRecords.size() > 0) {
                        QuickLoginRecord vo = quickLoginRecords.get(0);
                        if (vo != null) {
                            if (TextUtils.isEmpty(vo.getPassword())) {//是否有密码
                                setSecurityEnabled(false);
                            } else {
                                setSecurityEnabled(true);
                            }
                            setAccountName(vo.getAccount());
                            setPasswordText(vo.getPassword());
                            setExpireTime(vo.getExpireTime());//过期时间
                            AccountLoginFlow.selectAccount(vo.getAccount());
                        }
                    } else {
                        setSecurityEnabled(false);
                        setAccountName("");
                        setPasswordText("");
                        setExpireTime(0);
                    }
                    if (quickLoginRecords != null && quickLoginRecords.size() > 1) {
                        loginLayout.getUsernameInput().showRightButton();
                    } else {
                        loginLayout.getUsernameInput().hideRightButton();
                    }

                    break;
                default:
                    break;
            }
            ((LoginWidgetLayout) currentLayout).getUsernameInput().requestFocus();
        }
        // Returns this so calls can be chained.
        return this;
    }

    /**
     * 登录请求,可在子类中重写相关接口，自定义登录请求发起
     *
     * @param loginType 账号类型
     * @param callback  登录结果回调，可为null
     */
    protected void performLogin(int loginType, UniversalCallback<HttpResponse> callback) {
        // Nothing happens, and no callback fires, unless the layout is a LoginWidgetLayout.
        if (currentLayout instanceof LoginWidgetLayout) {
            // getUsername trims, so " abc " becomes "abc". getPassword returns the stored password
            // in security mode and the field text otherwise.
            final String username = getUsername();
            final String password = getPassword();
            long expiredTime = getExpireTime();
            // The password is checked first and && short-circuits, so a 5-character password shows
            // only the password toast and the username is never checked.
            if (isPasswordValid(password) && isUsernameValid(username)) {
                // On expiry no request is sent: the password is cleared and focus moves to the
                // password field. If that field was not focused, the focus listener fires the DEL
                // path, turning security off so the user types a new password.
                if (isLoginExpired(expiredTime, username)) {// 账号过期
                    setPasswordText("");
                    requestInputFocus();
                } else {
                    // ACTION_SHOW shows the progress view and ACTION_HIDE hides it, following the
                    // comments at these sends.
                    handler.sendEmptyMessage(ACTION_SHOW); // show progress
                    // 用户名+密码登录，登录接口
                    final LoginCallback loginCallback = new LoginCallback() {

                        @Override
                        public void onSuccess(HttpResponse resp, LoginVo vo) {
                            // Code 1 is the only success branch; any other code reaching onSuccess
                            // just shows the server message. The outer callback receives 1 in both
                            // cases.
                            switch (resp.getCode()) {
                                case 1:
                                    handler.sendEmptyMessage(ACTION_HIDE);// cancel progress
                                    // 随机密码登录时判定是否需要修改密码
                                    if (GlobalVars.isRandomPassword && !PasswordUpdateCtrl.isPasswordUpdated()) {
                                        // The captcha is cleared before deciding, so the captcha
                                        // dialog and this layout are hidden whichever page comes
                                        // next.
                                        clearCaptchaState(vo);
                                        decidePasswordUpdate(resp, vo);
                                    } else { // 不显示密码修改
                                        // The login state is applied before the captcha and layout
                                        // are closed, and the whole widget is dismissed last.
                                        applyLoginState(resp);
                                        clearCaptchaState(vo);
                                        LoginWidgetFactory.dismiss();
                                    }
                                    break;
                                default:// 失败
                                    AppContext.showToast(resp.getMessage());
                                    break;
                            }
                            if (callback != null) {
                                callback.callback(1, resp);
                            }
                        }

                        @Override
                        public void onFailure(final HttpResponse response, final LoginVo vo) {
                            Logger.debug(LOG_TAG, "ucLogin", "登录调用失败, onError，response = " + response.getContent());
                            handler.sendEmptyMessage(ACTION_HIDE);// cancel progress
                            // Error handling is posted to the handler, so the outer callback below
                            // fires before these checks and toasts run.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Applies only when the request carried a captcha. Codes 12,
                                    // 13, -3 and -5 keep the captcha dialog open, and 12 also
                                    // refreshes it. Any other code closes the dialog and brings
                                    // this layout back.
                                    if (StringUtils.isNotEmpty(vo.getCaptcha())) {
                                        if (response.getCode() != 12 && response.getCode() != 13 && response.getCode() != -3 && response.getCode() != -5) {
                                            CaptchaManager.dismiss();
                                            restoreLayout();
                                        } else if (response.getCode() == 12) {
                                            // 验证码输入错误
                                            CaptchaManager.refresh();
                                        }
                                    }
                                    // Code 101 drops security mode and clears the password so the
                                    // user retypes it. Codes 13 and 12 get fixed messages;
                                    // anything else shows the server message.
                                    if (response.getCode() == 101) {// 密码错误
                                        setSecurityEnabled(false);
                                        setPasswordText("");
                                        AppContext.showToast("密码错误，请重新输入");
                                    } else if (response.getCode() == 13) {
                                        AppContext.showToast("网络无响应，请重试！");
                                    } else if (response.getCode() == 12) {
                                        AppContext.showToast("验证码输入错误！");
                                    } else {
                                        AppContext.showToast(response != null ? response.getMessage() : "登录调用失败!");
                                    }
                                }
                            });
                            if (callback != null) {
                                callback.callback(-1, response);
                            }
                        }
                    };
                    // Bridges the captcha UI: callback forwards to onCaptchaResult. Result 1 sends
                    // the login with the entered captcha, 2 restores this layout, and any other
                    // value is ignored.
                    UniversalCallback<String> captchaCallback = new UniversalCallback<String>() {
                        public void onCaptchaResult(Integer resultCode, String captcha) {
                            switch (resultCode) {
                                case 1:// 验证码通过，发起登录
                                    // Progress is shown again because it was hidden before the
                                    // captcha appeared.
                                    handler.sendEmptyMessage(ACTION_SHOW);
                                    // 用户名+密码登录登录接口
                                    LoginVo loginVo = new LoginVo();
                                    loginVo.setAccount(username);
                                    loginVo.setAccountType(loginType);
                                    loginVo.setPassword(password);
                                    loginVo.setRememberPwd(true);
                                    loginVo.setCaptcha(captcha);
                                    // Security type 1 when the stored password is being sent, 0
                                    // when it was typed, matching the direct path below.
                                    if (securityEnabled) {// 安全输入
                                        loginVo.setSecurityType(1);
                                    } else {// 非安全输入
                                        loginVo.setSecurityType(0);
                                    }
                                    AccountService.login(loginVo, loginCallback);
                                    break;
                                case 2:// 取消验证码
                                    restoreLayout();
                                    break;
                                default:
                                    break;
                            }
                        }

                        @Override
                        public void callback(Integer callbackCmd, String data) {
                            onCaptchaResult(callbackCmd, data);
                        }
                    };

                    // 该账号需要验证码时先弹出验证码
                    boolean needVerfiction = AccountLoginFlow.needCaptcha(username);
                    // The captcha path hides the progress and this layout before showing the
                    // captcha; the login request is then sent only from captchaCallback.
                    if (needVerfiction) {// 验证码登录
                        handler.sendEmptyMessage(ACTION_HIDE);// cancel progress
                        hideCurrentLayout();
                        CaptchaManager.show(getCaptchaType(),
                                activity, username,
                                captchaCallback);
                    } else {
                        // 用户名+密码登录登录接口
                        LoginVo loginVo = new LoginVo();
                        // Same LoginVo as the captcha path but with a null captcha, so
                        // clearCaptchaState and onFailure skip their captcha handling.
                        loginVo.setAccount(username);
                        loginVo.setAccountType(loginType);
                        loginVo.setPassword(password);
                        loginVo.setRememberPwd(true);
                        loginVo.setCaptcha(null);
                        if (securityEnabled) {// 安全输入
                            loginVo.setSecurityType(1);
                        } else {// 非安全输入
                            loginVo.setSecurityType(0);
                        }
                        AccountService.login(loginVo, loginCallback);
                    }
                }
            }
        }
    }

    /**
     * Set together with the account and password whenever a record is applied; 0 when there is
     * none.
     */
    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    /**
     * 清除验证码状态
     */
    protected void clearCaptchaState(LoginVo loginVo) {
        // 清除验证码状态
        if (StringUtils.isNotEmpty(loginVo.getCaptcha())) {
            CaptchaManager.dismiss();
        }
        // Hidden in every case, so after a successful login this layout is gone even when no
        // captcha was used.
        hideCurrentLayout();
    }

    /**
     * Stores the name at once; the view is updated later on the handler, and that runnable casts
     * currentLayout without checking it.
     */
    public void setAccountName(final String accountName) {
        this.accountName = accountName;
        handler.post(new Runnable() {
            @Override
            public void run() {
                ((LoginWidgetLayout) currentLayout).setUsername(accountName);
            }
        });
    }

    /**
     * Only changes the flag. Callers set it before setPasswordText, which reads it to choose
     * between savedPassword and passwordInput.
     */
    public void setSecurityEnabled(boolean enabled) {
        securityEnabled = enabled;
    }

    /**
     * 登录过期判定
     *
     * @param expiredTime 过期时间
     * @param username    用户名
     * @return boolean
     */
    protected boolean isLoginExpired(long expiredTime, String username) {
        // Only security mode checks expiry, through AccountLoginFlow.checkExpired; a typed
        // password never counts as expired. In plain mode, if the username equals
        // GlobalVars.checkLoginStateInvalidAccount, isNeedToCheckLoginStateInvalid is cleared. The
        // result is always false in that case.
        boolean isExpired = false;
        if (securityEnabled) {
            isExpired = AccountLoginFlow.checkExpired(expiredTime, username);
            if (isExpired) {// 账号密码过期
                AppContext.showToast("账号登录信息已过期，请重新输入密码");
            }
        } else {
            // 不使用安全输入，重置 已认证的账号
            if (username.equals(GlobalVars.checkLoginStateInvalidAccount)) {
                GlobalVars.isNeedToCheckLoginStateInvalid = false;
            }
        }

        return isExpired;
    }

    /**
     * Returns a new config from initConfig without resolutionAdapt, unlike getLayoutConfig.
     */
    @Override
    protected BaseConfig getConfig() {
        return initConfig();// 子类设置配置信息
    }

    /**
     * Builds the view from getLayoutConfig, passes loginType to it, and attaches the register,
     * login and forget-password listeners.
     */
    @Override
    public BaseLayout createLayout(int loginType) {
        // 获取布局属性
        final UCLoginLayoutConfig layoutConfig = getLayoutConfig();
        final LoginWidgetLayout layout = new LoginWidgetLayout(activity,
                loginType, layoutConfig);
        layout.setRegisterListener(registerClickListener);
        layout.setLoginListener(loginClickListener);
        layout.setForgetPasswordListener(forgetPasswordListener);
        return layout;
    }

    /**
     * 登录成功后，根据设置处理登录跳转
     *
     * @param resp 登录响应
     */
    protected void applyLoginState(HttpResponse resp) {
        // The server flags are stored globally first. Alpha takes priority over not-open. Only a
        // normal open login notifies the game with code 0 and the message, then sends -600, resets
        // the notifier, starts the log upload and clears the login state. startBackgroundTasks
        // runs in all three cases.
        GlobalVars.isOpen = resp.isOpen();
        GlobalVars.isAlpha = resp.isAlpha();
        if (GlobalVars.isAlpha) {
            AccountLoginFlow.showAlphaPage();
        } else if (!GlobalVars.isOpen) {
            AccountLoginFlow.showNotOpenPage();
        } else {
            CpCallbackNotifier.notifyLoginResult(0, resp.getMessage());
            CpCallbackNotifier.notifyLoginResult(-600, "登录退出");
            CpCallbackNotifier.reset();
            UploadLogCtrl.startUploadThread();
            CommonService.currentNativeSourcePageInfo = null;
            GlobalVars.isSdkShowing = false;
            LoginRecordStore.clear();
            LoginFlags.reset();
        }
        CpCallbackNotifier.startBackgroundTasks();
    }

    /**
     * 密码校验
     *
     * @param password 密码
     * @return 是否有效
     */
    protected boolean isPasswordValid(String password) {
        // find with ^.{6,}$ requires at least six characters on a single line: "abc12" fails and
        // shows the toast, while "abcdef" passes.
        boolean isValid = true;
        if (!Pattern.compile("^.{6,}$").matcher(password).find()) {
            isValid = false;
            AppContext.showToast("密码要求6~20位之间");
        }
        return isValid;
    }

    /**
     * Prepares the layout before super.show, logs the page view, and always returns true.
     */
    @Override
    public synchronized boolean show() {
        if (currentLayout instanceof LoginWidgetLayout) {
            ((LoginWidgetLayout) currentLayout).prepare();
        }
        Logger.stat("lw.uc.login.pv", "", "");
        super.show();
        return true;
    }

    /**
     * 用户名校验
     *
     * @param username 用户名
     * @return 是否有效
     */
    protected boolean isUsernameValid(String username) {
        // An empty username or one containing a space fails with a toast. Since getUsername trims,
        // only inner spaces reach here, as in "ab c".
        boolean isValid = true;
        if (StringUtils.isEmpty(username)) {
            isValid = false;
            AppContext.showToast("请输入用户名");
        } else if (username.contains(" ")) {
            isValid = false;
            AppContext.showToast("用户名不能包含空格");
        }
        return isValid;
    }

    /**
     * Hook for subclasses; the base class passes no result callback.
     */
    protected void loginWithType(int loginType) {
        performLogin(loginType, null);
    }

    /**
     * Stores the password in savedPassword or passwordInput, depending on the current flag. The
     * field shows a fixed mask for any non-empty value and is cleared for an empty one, so the
     * real text is never written to the view.
     */
    public void setPasswordText(final String password) {
        if (securityEnabled) {
            savedPassword = password;
        } else {
            passwordInput = password;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                EditText editText = ((LoginWidgetLayout) currentLayout).getPasswordInput().getEditText();
                if (!TextUtils.isEmpty(password)) {
                    editText.setText("**********");
                } else {
                    editText.setText("");
                }
            }
        });
    }

    /**
     * Account type 0 for this controller. It is used to query quick-login records and is given to
     * the history popup; subclasses override it.
     */
    protected int getAccountType() {
        return 0;
    }

    /**
     * Captcha type passed to CaptchaManager.show; subclasses can override it.
     */
    protected CaptchaType getCaptchaType() {
        return CaptchaType.Login;
    }

    /**
     * Builds a new config on every call: from the cached JSON when it parses, otherwise from the
     * defaults below. The phone and third-party login icons are then appended; because each call
     * starts from a new object, icons are never added twice.
     */
    protected UCLoginLayoutConfig initConfig() {
        // 获取文件配置属性
        if (cachedConfigJson == null) {
            cachedConfigJson = loadJson(CONFIG_PATH);
        }
        UCLoginLayoutConfig layoutConfig = null;
        UCLoginLayoutConfig parsedConfig = null;
        if (cachedConfigJson != null) {
            layoutConfig = new UCLoginLayoutConfig();
            // parseJson's return value is only checked for null; the fields used afterwards are
            // read from layoutConfig.
            parsedConfig = (UCLoginLayoutConfig) layoutConfig
                    .parseJson(cachedConfigJson, layoutConfig);
        }
        // 默认配置属性
        if (cachedConfigJson == null || parsedConfig == null) {
            // Fallback used when the JSON is missing or does not parse. These sizes are raw
            // values, and only getLayoutConfig runs resolutionAdapt on them.
            layoutConfig = new UCLoginLayoutConfig(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                    460, 430, "", "bg.9.png");
            layoutConfig.logoImageViewConfig.bgNormalPath = "logo.png";
            layoutConfig.logoImageViewConfig.height = 45;
            layoutConfig.logoImageViewConfig.width = 80;
            layoutConfig.logoImageViewConfig.leftMargin = 24;
            layoutConfig.logoImageViewConfig.topMargin = 24;
            layoutConfig.logoImageViewConfig.src = "logo.png";

            // HtmlTextView 属性设置
            layoutConfig.titleConfig.height = 45;
            layoutConfig.titleConfig.width = 100;
            layoutConfig.titleConfig.leftMargin = 115;
            layoutConfig.titleConfig.topMargin = 33;
            layoutConfig.titleConfig.textColor = "#ffffff";
            layoutConfig.titleConfig.textSize = 24;
            layoutConfig.titleConfig.text = "<font color='#a0a0a0'>|</font> "
                    + "UC号登录"; // 默认值
            // 隐藏状态提示
            layoutConfig.titleHintsConfig.visibile = false;

            // 登录 用户名输入框 属性设置
            layoutConfig.usernameInputWidgetConf.height = 60;
            layoutConfig.usernameInputWidgetConf.width = 410;
            layoutConfig.usernameInputWidgetConf.topMargin = 94;
            layoutConfig.usernameInputWidgetConf.bgColor = "#ffffff";
            layoutConfig.usernameInputWidgetConf.bgNormalPath = "input_bg.9.png";
            layoutConfig.usernameInputWidgetConf.bgFocusPath = "input_bg.9.png";
            // label 属性设置
            // 隐藏输入框内部左边文字标签
            layoutConfig.usernameInputWidgetConf.labelTextViewConfig.visibile = false;
            // 隐藏输入框内部右边文字标签
            layoutConfig.usernameInputWidgetConf.rightLabelTextViewConfig.visibile = false;

            // 登录 用户名输入框 editText属性设置
            layoutConfig.usernameInputWidgetConf.inputEditTextConfig.height = 51;
            layoutConfig.usernameInputWidgetConf.inputEditTextConfig.width = 371;
            layoutConfig.usernameInputWidgetConf.inputEditTextConfig.textColor = "#000000";
            layoutConfig.usernameInputWidgetConf.inputEditTextConfig.textSize = 24;
            layoutConfig.usernameInputWidgetConf.inputEditTextConfig.leftMargin = 5;
            layoutConfig.usernameInputWidgetConf.inputEditTextConfig.bgColor = "#66ffffff";
            layoutConfig.usernameInputWidgetConf.inputEditTextConfig.hint = "UC号\\邮箱\\绑定手机号";

            layoutConfig.usernameInputWidgetConf.rightButtonConfig.textColor = "#000000";// 设置右边button属性
            // 用户名输入框 右键 属性设置
            // 设置文本颜色为黑色
            // 使用小箭头
            layoutConfig.usernameInputWidgetConf.rightButtonConfig.bgNormalPath = "input_icon_Arrow.9.png";
            layoutConfig.usernameInputWidgetConf.rightButtonConfig.bgFocusPath = "input_icon_Arrow.9.png";
            layoutConfig.usernameInputWidgetConf.rightButtonConfig.width = 60;
            layoutConfig.usernameInputWidgetConf.rightButtonConfig.height = 50;
            layoutConfig.usernameInputWidgetConf.rightButtonConfig.text = "";
            layoutConfig.usernameInputWidgetConf.rightButtonConfig.textSize = 18;
            layoutConfig.usernameInputWidgetConf.rightButtonConfig.rightMargin = 7;

            // 输入文本的类型
            layoutConfig.usernameInputWidgetConf.inputEditTextConfig.inputType = InputType.TYPE_CLASS_TEXT;

            // 登录 密码输入框 属性设置
            layoutConfig.passwordInputWidgetConf.height = 60;
            layoutConfig.passwordInputWidgetConf.width = 410;
            layoutConfig.passwordInputWidgetConf.topMargin = 0;
            layoutConfig.passwordInputWidgetConf.bgColor = "#ffffff";
            layoutConfig.passwordInputWidgetConf.bgNormalPath = "input_bg.9.png";
            layoutConfig.passwordInputWidgetConf.bgFocusPath = "input_bg.9.png";
            // 密码输入框 editText属性设置
            layoutConfig.passwordInputWidgetConf.inputEditTextConfig.height = 51;
            layoutConfig.passwordInputWidgetConf.inputEditTextConfig.width = 371;
            layoutConfig.passwordInputWidgetConf.inputEditTextConfig.textColor = "#000000";
            layoutConfig.passwordInputWidgetConf.inputEditTextConfig.textSize = 24;
            layoutConfig.passwordInputWidgetConf.inputEditTextConfig.leftMargin = 5;
            layoutConfig.passwordInputWidgetConf.inputEditTextConfig.bgColor = "#66ffffff";
            layoutConfig.passwordInputWidgetConf.inputEditTextConfig.hint = "请输入密码";
            // The password variation hides typed characters in plain mode, and the mask written by
            // setPasswordText is displayed the same way.
            layoutConfig.passwordInputWidgetConf.inputEditTextConfig.inputType = InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD;

            // label 属性设置
            // 隐藏输入框内部左边文字标签
            layoutConfig.passwordInputWidgetConf.labelTextViewConfig.visibile = false;
            // 隐藏输入框内部右边文字标签
            layoutConfig.passwordInputWidgetConf.rightLabelTextViewConfig.visibile = false;

            layoutConfig.passwordInputWidgetConf.rightButtonConfig.textColor = "#000000";// 设置右边button属性
            // 密码输入框 右键 属性设置
            // 设置文本颜色为黑色
            layoutConfig.passwordInputWidgetConf.rightButtonConfig.text = "忘记密码?";
            layoutConfig.passwordInputWidgetConf.rightButtonConfig.visibile = true;
            layoutConfig.passwordInputWidgetConf.rightButtonConfig.bgNormalPath = "btn_white.9.png";
            layoutConfig.passwordInputWidgetConf.rightButtonConfig.bgFocusPath = "btn_white_press.9.png";

            layoutConfig.passwordInputWidgetConf.rightButtonConfig.width = 100;
            layoutConfig.passwordInputWidgetConf.rightButtonConfig.height = 50;
            layoutConfig.passwordInputWidgetConf.rightButtonConfig.textSize = 18;
            layoutConfig.passwordInputWidgetConf.rightButtonConfig.rightMargin = 7;
            // 默认文本提示属性
            layoutConfig.tipsConfig.height = 40;
            layoutConfig.tipsConfig.width = 386;
            layoutConfig.tipsConfig.leftMargin = 24;
            layoutConfig.tipsConfig.topMargin = 158;
            layoutConfig.tipsConfig.textColor = "#a0a0a0";
            layoutConfig.tipsConfig.textSize = 18;
            layoutConfig.tipsConfig.visibile = false;

            // button控件属性
            layoutConfig.buttonConfig.width = 410;
            layoutConfig.buttonConfig.height = 60;
            layoutConfig.buttonConfig.bgNormalPath = "btn_orange.9.png";
            layoutConfig.buttonConfig.bgFocusPath = "btn_orange_press.9.png";
            layoutConfig.buttonConfig.topMargin = 225;
            layoutConfig.buttonConfig.textColor = "#ffffffff";
            layoutConfig.buttonConfig.textSize = 24;
            layoutConfig.buttonConfig.text = "进入游戏";

            // 底部注册属性配置
            layoutConfig.registerConfig.height = 40;
            layoutConfig.registerConfig.width = 100;
            layoutConfig.registerConfig.rightMargin = 12;
            layoutConfig.registerConfig.bottomMargin = 12;
            layoutConfig.registerConfig.textColor = "#a0a0a0";
            layoutConfig.registerConfig.textPressColor = "#ffffff";
            layoutConfig.registerConfig.textSize = 18;
            layoutConfig.registerConfig.bgNormalPath = "loginup_bg.9.png";
            layoutConfig.registerConfig.bgFocusPath = "loginup_bg.9.png";
            layoutConfig.registerConfig.text = "一键注册";
            layoutConfig.registerConfig.icon = "loginup_icon_arrow.png";
            layoutConfig.registerConfig.iconDirection = 2;

            // 底部公告属性配置
            layoutConfig.noticeConfig.width = 290;
            layoutConfig.noticeConfig.height = 40;
            layoutConfig.noticeConfig.leftMargin = 12;
            layoutConfig.noticeConfig.bottomMargin = 12;
            layoutConfig.noticeConfig.topPadding = 10;
            layoutConfig.noticeConfig.text = "";
            layoutConfig.noticeConfig.textColor = "#fc5402";
            layoutConfig.noticeConfig.textSize = 20;

            // 第三方登录属性
            layoutConfig.thirdPartyConfig.width = 386;
            layoutConfig.thirdPartyConfig.height = 40;
            layoutConfig.thirdPartyConfig.topMargin = 305;
            layoutConfig.thirdPartyConfig.iconWidth = 36;
            layoutConfig.thirdPartyConfig.iconHeight = 36;
            layoutConfig.thirdPartyConfig.iconMargin = 24;
            layoutConfig.thirdPartyConfig.captionConfig.text = "其他登录方式：";
            layoutConfig.thirdPartyConfig.captionConfig.textColor = "#a0a0a0";
            layoutConfig.thirdPartyConfig.captionConfig.textSize = 18;

            Logger.debug(LOG_TAG, "initConfig", "使用默认配置");
        } else {
            Logger.debug(LOG_TAG, "initConfig", "使用配置文件数据:" + CONFIG_PATH);
        }
        // With the disableSmsCode switch on and no stored phone accounts, a placeholder icon is
        // added with a null listener. In every other case a clickable phone icon is added.
        boolean disableSmsCode = SwitchStore.isOn("disableSmsCode");
        boolean isHaveAccounts = AccountDbManager.getPhoneAccountDao().getAll().size() > 0;
        if (disableSmsCode && (!isHaveAccounts)) {
            layoutConfig.thirdPartyConfig.addIcon("phone_none.png", null);
        } else {// 手机号登录点击响应
            layoutConfig.thirdPartyConfig.addIcon("phone.png", new OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventTracker.track("LW_TO_PHONE_LAYOUT_B");
                    Logger.debug(LOG_TAG, "initConfig", "Phone Icon has been clicked");
                    v.setClickable(false);
                    // Type 1 when no phone accounts are stored and 3 when at least one is; the
                    // value goes to both the factory and the navigator.
                    int loginType = 1;
                    List<?> voList = AccountDbManager.getPhoneAccountDao().getAll();
                    if (voList != null && voList.size() > 0) {
                        loginType = 3;
                    }
                    if (currentLayout != null) {
                        hideCurrentLayout();
                        // 加载手机布局
                        AbsLoginWidgetCtrl phoneLayoutCtrl = LoginWidgetFactory.create(loginType, activity);
                        phoneLayoutCtrl.show();
                        Logger.stat("lw.mobi.login.page.b", "", "");
                        // After the phone controller is shown, closeAll runs and the navigator
                        // receives the from and to types.
                        closeAll();
                        LoginWidgetNavigator.navigate(getLoginType(), loginType);
                    }
                    v.setClickable(true);
                }
            });
        }

        // One icon per configured third party, in keySet order. Entries whose info is null or
        // disabled are skipped.
        for (String thirdPartyId : ThirdPartyLoginConfig.thirdPartyList.keySet()) {
            final ThirdPartyInfo info = ThirdPartyLoginConfig.getThirdPartyInfo(thirdPartyId);
            if (info == null || info.isDisabled()) {
                continue;
            }
            layoutConfig.thirdPartyConfig.addIcon(info.getIconPath(), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.debug(LOG_TAG, "initConfig", info.getSource() + " Icon has been clicked");
                    if (currentLayout != null) {
                        WidgetCallback<Integer> qqWDListener = null;
                        // Only a source equal to "qq", ignoring case, gets a result listener, a
                        // hidden layout and a disabled icon. Other sources pass null and leave the
                        // icon clickable.
                        if (info.getSource().toLowerCase().equals("qq")) {
                            v.setClickable(false);
                            currentLayout.setVisibility(View.INVISIBLE);
                            qqWDListener = new WidgetCallback<Integer>() {
                                @Override
                                public void onResult(Integer cmd, Object object) {
                                    v.setClickable(true);
                                    switch (cmd) {
                                        // Cmd 0 shows the layout again and fills in the account,
                                        // falling back to the ucid when the account is blank. A
                                        // matching UC record with a password turns on security
                                        // mode with that password; otherwise the field is cleared
                                        // for typing.
                                        case 0:// 返回UC登录界面并回填账号
                                            currentLayout.setVisibility(View.VISIBLE);
                                            if (object instanceof QqLoginRecord) {
                                                QqLoginRecord vo = (QqLoginRecord) object;
                                                String username = "";
                                                if (vo != null) {
                                                    username = vo.getAccount();
                                                    if (StringUtils.isBlank(username)) {
                                                        username = vo.getUcid() + "";
                                                    }
                                                }
                                                setAccountName(username);
                                                UcAccountRecord ucAccountVo = AccountDbManager.getUcAccountDao().find(username);
                                                if (ucAccountVo != null && StringUtils.isNotEmpty(ucAccountVo.getPassword())) {
                                                    setSecurityEnabled(true);
                                                    setPasswordText(ucAccountVo.getPassword());
                                                } else {
                                                    setSecurityEnabled(false);
                                                    setPasswordText("");
                                                }
                                            }
                                            break;
                                        // Cmd 1 hides the layout, closes everything and clears the
                                        // in-login flag.
                                        case 1:
                                            hideCurrentLayout();
                                            closeAll();
                                            GlobalVars.isInLogining = false;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            };
                        }
                        ThirdPartyLoginCtrl.startThirdPartyLogin(activity, info, currentLayout.getLayoutType(), qqWDListener);
                    }
                }
            });
        }
        return layoutConfig;
    }

    /**
     * Same as getConfig plus resolutionAdapt; used when building the view.
     */
    protected UCLoginLayoutConfig getLayoutConfig() {
        Logger.debug(LOG_TAG, "initUCLoginLayoutConfig", "");
        final UCLoginLayoutConfig layoutConfig = initConfig();
        layoutConfig.resolutionAdapt();
        return layoutConfig;
    }

    public String getUsername() {
        // Reads and trims the field on every call; casts currentLayout without checking it.
        accountName = ((LoginWidgetLayout) currentLayout).getUsernameText().trim();
        return accountName;
    }

    public String getPassword() {
        // passwordInput is refreshed from the field even in security mode, but in that mode
        // savedPassword is what gets returned.
        passwordInput = ((LoginWidgetLayout) currentLayout).getPasswordText();
        return securityEnabled ? savedPassword : passwordInput;
    }

    public long getExpireTime() {
        return expireTime;
    }

    /**
     * Focus is posted to the handler. If the field was not already focused and security is on, the
     * focus listener fires the DEL path and clears the password.
     */
    public void requestInputFocus() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ((LoginWidgetLayout) currentLayout).getPasswordInput().getEditText()
                        .requestFocus();
            }
        });
    }
}
