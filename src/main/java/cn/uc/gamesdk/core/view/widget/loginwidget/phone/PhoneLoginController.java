/*
 * Runs the phone-number login panel in three page variants, chosen by an integer type: type 2 is
 * the SMS code entry page, type 3 prefills a stored phone with a history popup and logs in with a
 * stored ticket, and every other type offers only a send-code button. Each variant's config starts
 * from a shared base config; both are read from JSON files cached in static fields, and hard-coded
 * defaults are used when a file is absent or fails to parse. Button listeners call sendSmsCode,
 * smsLogin or ticketLogin, and loginListener handles the login results. On a captcha-triggering
 * code the controller opens CaptchaManager and re-enters the same request with the captcha string,
 * returning to the UI through handler posts and ACTION_SHOW/ACTION_HIDE messages.
 */
package cn.uc.gamesdk.core.view.widget.loginwidget.phone;

import android.app.Activity;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import cn.uc.gamesdk.core.callback.CpCallbackNotifier;
import cn.uc.gamesdk.core.ctrl.AccountLoginFlow;
import cn.uc.gamesdk.core.ctrl.ThirdPartyLoginCtrl;
import cn.uc.gamesdk.core.ctrl.UploadLogCtrl;
import cn.uc.gamesdk.core.config.LoginFlags;
import cn.uc.gamesdk.core.config.LoginRecordStore;
import cn.uc.gamesdk.core.login.CaptchaManager;
import cn.uc.gamesdk.core.view.widget.loginctrl.AbsLoginWidgetCtrl;
import cn.uc.gamesdk.core.view.widget.loginctrl.WidgetCallback;
import cn.uc.gamesdk.core.view.widget.captcha.CaptchaType;
import cn.uc.gamesdk.core.view.widget.config.BaseConfig;
import cn.uc.gamesdk.core.view.widget.config.ThirdPartyInfo;
import cn.uc.gamesdk.core.view.widget.config.ThirdPartyLoginConfig;
import cn.uc.gamesdk.core.view.widget.layout.BaseLayout;
import cn.uc.gamesdk.core.view.widget.loginwidget.LoginWidgetFactory;
import cn.uc.gamesdk.core.view.widget.loginwidget.LoginWidgetNavigator;
import cn.uc.gamesdk.core.view.widget.loginwidget.config.PhoneLoginLayoutConfig;
import cn.uc.gamesdk.core.view.widget.loginwidget.view.LoginHistoryPopup;
import cn.uc.gamesdk.core.view.widget.loginwidget.view.PhoneInputLayout;
import cn.uc.gamesdk.lib.app.AppContext;
import cn.uc.gamesdk.lib.app.SwitchStore;
import cn.uc.gamesdk.lib.db.AccountDbManager;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.global.LoginVo;
import cn.uc.gamesdk.lib.global.UniversalCallback;
import cn.uc.gamesdk.lib.log.EventTracker;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.model.PhoneRecord;
import cn.uc.gamesdk.lib.model.QqLoginRecord;
import cn.uc.gamesdk.lib.model.UcAccountRecord;
import cn.uc.gamesdk.lib.net.HttpResponse;
import cn.uc.gamesdk.lib.prefs.SdkPrefs;
import cn.uc.gamesdk.lib.util.StringUtils;
import cn.uc.gamesdk.service.CommonService;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * currentLayout, handler, activity and helpers such as hideCurrentLayout, restoreLayout,
 * obtainLayout, loadJson and closeAll are not declared here and are used as members inherited from
 * AbsLoginWidgetCtrl.
 */
public class PhoneLoginController extends AbsLoginWidgetCtrl {

	final static private String TAG = "PhoneLoginCtrl";
	final static private String PHONE_LOGIN_CONF_PATH = "conf/widgetconf/phoneLogin.json";
	final static private String PHONE_LOGIN_WITH_HISTORY_CONF_PATH = "conf/widgetconf/phoneLoginWithHistory.json";
	final static private String PHONE_LOGIN_NO_HISTORY_CONF_PATH = "conf/widgetconf/phoneLoginNoHistory.json";
	final static private String PHONE_LOGIN_CAPTCHA_CONF_PATH = "conf/widgetconf/phoneLoginCatpcha.json";
	/**
	 * These JSON caches are static and so shared by every instance; null means not loaded yet or
	 * loadJson returned null, in which case the next page build tries to load the file again.
	 */
	private static JSONObject phoneLoginJson = null;
	private static JSONObject withHistoryJson = null;
	private static JSONObject noHistoryJson = null;
	private static JSONObject captchaJson = null;

	public PhoneLoginController(Activity context,
			final UniversalCallback<Activity> callback) {
		super(context, callback);
	}
	
	/**
	 * Each call builds a fresh base config, so the JSON is parsed again and the UC and third-party
	 * icons are added again to the new object.
	 */
	@Override
	protected BaseConfig getConfig() {
		return createPhoneLoginConfig();
	}

	@Override
	public BaseLayout createLayout(int type) {
		return createPageForType(type);
	}

	@Override
    public synchronized boolean show() {
        super.show();
        if (currentLayout instanceof PhoneInputLayout) {
            PhoneInputLayout phoneLoginWidget = (PhoneInputLayout) currentLayout;
            int displayMode = phoneLoginWidget.getLayoutType();
            // Type 2 is the SMS code page built by createPageForType, so its SMS panel is reset
            // each time it is shown again, for example after returning from the register page.
            if (2 == displayMode) {
                phoneLoginWidget.resetSmsPanel();
            }
            phoneLoginWidget.requestInputFocus();
        }
        // The page-view statistic is sent on every show, including re-shows after captcha or
        // register flows.
        Logger.stat("lw.mobi.login.pv", "", "");
        return true;
    }

	/**
	 * 发送短信验证码按钮事件
	 */
	private View.OnClickListener sendSmsClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The outer thread only reads the phone from the current page; sendSmsCode starts its
			// own worker thread for the request, so two threads are started per click.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					// The current layout is checked again inside the thread because another flow
					// may have replaced currentLayout by the time the thread runs.
					if (currentLayout instanceof PhoneInputLayout) {
						PhoneInputLayout phoneLoginWidget = (PhoneInputLayout) currentLayout;
						String phone = phoneLoginWidget.getPhone();
						sendSmsCode(phone, "");
					}
				}
			}).start();
		}
		
	};
	
	/**
	 * 注册界面回调, 恢复当前界面
	 */
	private UniversalCallback<Object> refreshCallback = 
		new UniversalCallback<Object>() {
			
			@Override
			public void callback(Integer where, Object object) {
				// The where code and payload are ignored, so any result from the register page
				// brings this page back.
				restoreLayout();
			}
		};

	private View.OnClickListener registerClickListener = 
		new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				
				//sdk 统计输出
				EventTracker.track("LW_TO_REGISTER_LAYOUT_B");
				// The view is disabled for the duration of the switch and re-enabled at the end on
				// every path, including when currentLayout is null.
				v.setClickable(false);
				
				//Log统计
				Logger.stat("lw.uc.register.page.b", "", "");
				
				if (currentLayout != null) {
					hideCurrentLayout();
					
					// Factory type 4 is expected to return a RegisterLayoutController; if it
					// returns anything else, this page is already hidden and nothing new is shown.
					final AbsLoginWidgetCtrl widget = LoginWidgetFactory.create(4, activity);
					if (widget instanceof RegisterLayoutController) {
						final RegisterLayoutController registerLoginWidget = (RegisterLayoutController) widget;
						// Giving the register page refreshCallback lets it restore this page when
						// it calls back.
						registerLoginWidget.setRefreshCallback(refreshCallback);
						registerLoginWidget.show();
						
						// focusInput is posted to the handler so it runs after show() has
						// completed on the UI thread.
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								// 刷新界面输入
								registerLoginWidget.focusInput();
							}
						});
					}
				}
				
				v.setClickable(true);
			}

		};

	/**
	 * 发送短信验证码
	 */
	private View.OnClickListener smsSendClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			//sdk 统计输出
			EventTracker.track("LW_SMS_SEND_B");
			// The rest of the work needs the phone input, which only PhoneInputLayout pages have.
			if (!(currentLayout instanceof PhoneInputLayout)) {
				return;
			}
			PhoneInputLayout dynamicLayout = (PhoneInputLayout) currentLayout;
			String phone = dynamicLayout.getPhone();
			// An empty captcha string marks a first attempt; only retries from the captcha dialog
			// pass a non-empty one.
			sendSmsCode(phone, "");
		}
	};
	
	/**
	 * 短信校验码登陆功能
	 */
	private View.OnClickListener smsLoginClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			//sdk 统计输出
			EventTracker.track("LW_SMS_LOGIN_B");
			
			if (!(currentLayout instanceof PhoneInputLayout)) {
				return;
			}
			PhoneInputLayout dynamicLayout = (PhoneInputLayout) currentLayout;
			String phone = dynamicLayout.getPhone();
			String code = dynamicLayout.getSmsCode();
			// Passing false sends the login request straight away; true is used only by
			// loginListener to open the captcha dialog first.
			smsLogin(phone, code, false);
		}
	};
	
	/**
	 * ticket 登陆功能
	 */
	private View.OnClickListener ticketLoginClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			//sdk 统计输出
			EventTracker.track("LW_TICKET_LOGIN_B");
			
			if (!(currentLayout instanceof PhoneInputLayout)) {
				return;
			}
			final PhoneInputLayout dynamicLayout = (PhoneInputLayout) currentLayout;
			String phone = dynamicLayout.getPhone();
			// ticketLogin falls back to sending an SMS code when no ticket is stored for this
			// phone.
			ticketLogin(phone, false);
		}
	};

	/**
	 * The same listener serves the direct SMS and ticket logins and their captcha retries;
	 * LoginVo.isFromCaptcha tells the failure handler which kind of request it is handling.
	 */
	final LoginCallback loginListener = new LoginCallback() {					
		@Override
		public void onSuccess(HttpResponse response, LoginVo loginVo) {
			// Only code 1 counts as success here; any other code delivered to onSuccess just shows
			// the server message.
			switch (response.getCode()) {
			case 1:
			    handler.sendEmptyMessage(ACTION_HIDE);
				
				// The global open and alpha flags are stored before the branch below reads them,
				// so later code sees the values from this response.
				GlobalVars.isOpen = response.isOpen();
				GlobalVars.isAlpha = response.isAlpha();
				
				// The alpha and closed exits take priority. Only an open, non-alpha user gets the
				// success and -600 notices, the callback cleared, log upload, and the stored login
				// record and flags reset.
				if (GlobalVars.isAlpha){
					AccountLoginFlow.showAlphaPage();
				} else if (!GlobalVars.isOpen){
					AccountLoginFlow.showNotOpenPage();
				}else{
		            // The game receives result 0 with the server message and then -600, in that
		            // order, before the notifier is reset.
		            CpCallbackNotifier.notifyLoginResult(0, response.getMessage());
		            CpCallbackNotifier.notifyLoginResult(-600, "登录退出");
		            CpCallbackNotifier.reset();
	                UploadLogCtrl.startUploadThread();
					CommonService.currentNativeSourcePageInfo = null;
					GlobalVars.isSdkShowing = false;
					//清除登录帐号记录
					LoginRecordStore.clear();
					//清除登录标记信息
					LoginFlags.reset();
				}
				// Background tasks are started on the alpha, not-open and normal paths alike.
				CpCallbackNotifier.startBackgroundTasks();
				
				// A captcha on the request means it came from the captcha dialog, so the dialog is
				// closed once login succeeds.
				if (StringUtils.isNotEmpty(loginVo.getCaptcha())) {
					//hide captcha dialog
					CaptchaManager.dismiss();
				}
				
				// The page is hidden before the factory dismisses its widgets.
				hideCurrentLayout();
				LoginWidgetFactory.dismiss();
				break;
			default :
				AppContext.showToast(response.getMessage());
				break;
			}
		}

		@Override
		public void onFailure(final HttpResponse response, final LoginVo loginVo) {
			// On failure the progress indicator is hidden first; the rest is posted to the handler
			// because it changes views and toasts.
			Logger.debug(TAG, "setLoginButtonClickListener", "登录调用失败, onError，response = "
					+ (response != null ? response.getContent() : "response == null"));
			handler
					.sendEmptyMessage(ACTION_HIDE);
			handler.post(new Runnable() {
				public void run() {
					// loginVo is read only inside this branch, so a null response reaches just the
					// generic toast.
					if (response != null) {
						boolean isFromCaptchaRequst = loginVo.isFromCaptcha();
						final String account = loginVo.getAccount();
						if (isFromCaptchaRequst) {
							// For captcha retries: codes 12 and 13 refresh the captcha image and
							// keep the dialog, -3 and -5 leave it as it is, and any other code
							// closes it and restores the page. For example, code 137 closes the
							// dialog, restores the page and then reaches the 137 branch below.
							if (response.getCode() != 12
									&& response.getCode() != 13
									&& response.getCode() != -3
									&& response.getCode() != -5) {
								CaptchaManager.dismiss();
								restoreLayout();
							} else if (response.getCode() == 12) {
								CaptchaManager.refresh();
							} else if (response.getCode() == 13) {
								CaptchaManager.refresh();
							}
						} else {
							// 短信登录异常
							if (response.getCode() == 13) {
								// For a request made without a captcha, code 13 hides the page and
								// re-runs the same kind of login with isFromCaptcha true, which
								// opens the captcha dialog; a ticket on the request picks
								// ticketLogin, otherwise smsLogin with the same code.
								handler.sendEmptyMessage(ACTION_HIDE);
								hideCurrentLayout();
								if (StringUtils.isNotEmpty(loginVo.getTicket())) {
									ticketLogin(account, true);
								} else {
									smsLogin(account, loginVo.getSmsCode(), true);
								}
							}
						}
						
						// These checks run after the captcha handling above, for both kinds of
						// request. Code 137 clears the code field and assumes the current layout
						// is a PhoneInputLayout.
						if (response.getCode() == 137) {
							((PhoneInputLayout) currentLayout).setCodeText("");
							AppContext.showToast("验证码错误，请重新输入");
						} else if (response.getCode() == 139
								|| response.getCode() == 140) {
							// Codes 139 and 140 rebuild the page as type 1 (the default send-code
							// page) prefilled with the account, unless the disableSmsCode switch
							// is on, in which case only a notice is shown.
							if (SwitchStore.isOn("disableSmsCode")) {
								AppContext.showToast("很抱歉，手机号登录暂不可用");
								return;
							}
							hideCurrentLayout();
							handler.post(new Runnable() {
								@Override
								public void run() {
									
									// Type 1 falls into the default branch of createPageForType,
									// so the new page has only the send-code button.
									PhoneInputLayout phoneLoginWidget = (PhoneInputLayout) obtainLayout(1);
									phoneLoginWidget.setPhone(account);
									currentLayout = phoneLoginWidget;
									show();
								}
							});
							AppContext.showToast(response.getMessage());
						} else if (response.getCode() != 13) {
							// Code 13 gets no toast because the captcha flow was already started
							// or refreshed above; every other code shows the server message.
							String message = response != null ? response
									.getMessage() : "登录频繁!";
							AppContext.showToast(message);
						}
					} else {
						// A null response means no reply arrived, and no captcha or page change is
						// attempted.
						AppContext.showToast("服务器没响应");
					}
				}
			});
		}
	};

	/**
	 * 发送短信
	 * 
	 * @param phone
	 *            手机号
	 * @param captcha
	 *            图片校验码
	 */
	private void sendSmsCode(final String phone, final String captcha) {
		// All work happens on a new thread, so network I/O stays off the UI thread; page changes
		// are posted back through the handler.
		new Thread(new Runnable() {

			@Override
			public void run() {
				// This runs on a worker thread, so the toasts and handler messages below are the
				// only way back to the UI; ACTION_SHOW is sent before the request and
				// ACTION_HIDE on every outcome.
				if (isPhoneNumber(phone)) {
					// ACTION_SHOW is sent only after the phone passes validation, so an invalid
					// number produces only a toast and no progress indicator.
					handler.sendEmptyMessage(ACTION_SHOW);
					HttpResponse response = AccountLoginFlow.requestSmsCode(phone, captcha);
					// On success the progress indicator is hidden, any captcha dialog is closed,
					// and the page is replaced by the type 2 code entry page on the UI thread.
					if (response.isSuccess()) {
						//检测短信发送是否成功
						EventTracker.track("LW_SMS_SEND_SUCC");
						
						handler.sendEmptyMessage(ACTION_HIDE);
						
						//hide captcha dialog
						CaptchaManager.dismiss();
						
						hideCurrentLayout();
						
						handler.post(new Runnable() {

							@Override
							public void run() {
								PhoneInputLayout phoneLoginWidget = (PhoneInputLayout) obtainLayout(2);

								// The type 2 page gets the phone the code was sent to; its default
								// tips text is a %s template.
								phoneLoginWidget.setSentPhone(phone);
								
								currentLayout = phoneLoginWidget;
								
								show();
							}
						});
					} else {
					    //检测短信发送是否失败
				        EventTracker.track("LW_SMS_SEND_FAIL");
						handler.sendEmptyMessage(ACTION_HIDE);
						// A non-empty captcha means this call is a retry from the captcha dialog;
						// the same code rules apply as in loginListener: 12 and 13 refresh the
						// image, -3 and -5 leave the dialog, and other codes close it and restore
						// the page.
						if (StringUtils.isNotEmpty(captcha)) {
							if (response.getCode() != 12
									&& response.getCode() != 13
									&& response.getCode() != -3
									&& response.getCode() != -5) {
								CaptchaManager.dismiss();
								restoreLayout();
							} else if (response.getCode() == 12
									|| response.getCode() == 13) {
								// 显示常规验证码图片
								handler.sendEmptyMessage(ACTION_HIDE);
								handler.post(new Runnable() {
									@Override
									public void run() {
										CaptchaManager.refresh(); //弹出验证码框
									}
								});
							}
						} else {
							// On a first attempt, code 13 hides the page and opens the captcha
							// dialog. Dialog result 1 carries the entered captcha and retries this
							// method with it; result 2 restores the page.
							if (response.getCode() == 13) {
								// 触发图片验证的条件
								handler.sendEmptyMessage(ACTION_HIDE);
								hideCurrentLayout();
								CaptchaManager.show(
										CaptchaType.SendSmsCode,
										activity,
										phone,
										new UniversalCallback<String>(){

											@Override
											public void callback(Integer where, String data) {
												switch (where) {
												case 1:
													sendSmsCode(phone, data);
													break;
												case 2:
													restoreLayout();
													break;
												}
											}
											
										});
							}
						}
						
					    // These checks run for every failure after the captcha handling above.
					    // Codes 20, 22 and 24 toast the message, and 21 and 23 open the captcha
					    // dialog the same way as code 13.
					    if (response.getCode() == 20
						|| response.getCode() == 22
						|| response.getCode() == 24) {
							String message = response != null ? response.getMessage() : "请求短信验证码过于频繁，请稍后再试";
							AppContext.showToast(message);
						} else if (response.getCode() == 21
								|| response.getCode() == 23) {
							// This opens a captcha dialog even on a retry that already carried a
							// captcha, so a repeated 21 or 23 shows the dialog again.
							handler.sendEmptyMessage(ACTION_HIDE);
							hideCurrentLayout();

							CaptchaManager.show(CaptchaType.SendSmsCode,activity,
									phone, new UniversalCallback<String>() {

										@Override
										public void callback(Integer where, String data) {
											switch (where) {
											case 1:
												sendSmsCode(phone, data);
												break;
											case 2:
												restoreLayout();
												break;
											}
										}
									});
						} else {
							// Every other code, including 12 and 13, lands here, so a
							// first-attempt code 13 shows both the captcha dialog and this toast.
							String message = response != null ? response.getMessage(): "发送失败!";
							AppContext.showToast(message);
						}
					}
				} else {
					// An invalid number never reaches the network; isPhoneNumber accepts only
					// exactly eleven digits.
					AppContext.showToast("请输入正确的手机号码");
				}
			}
		}).start();
	}

	/**
	 * 短信验证码登录
	 * 
	 * @param account
	 *            手机号
	 * @param smsCode
	 *            短信验证码
	 * @param isFromCaptcha
	 *            是否为图形验证成功登录
	 */
	private void smsLogin(final String account, final String smsCode,
			final boolean isFromCaptcha) {
		// The phone and code are passed in, but the method still needs a PhoneInputLayout as the
		// current page and silently does nothing otherwise.
		if (!(currentLayout instanceof PhoneInputLayout)) {
			return;
		}

		// An empty code stops the call before ACTION_SHOW is sent, so no matching
		// ACTION_HIDE is needed on this path.
		if (StringUtils.isEmpty(smsCode)) {
			// The code is not checked for format here; only an empty or null code is refused
			// before sending.
			AppContext.showToast("请输入短信验证码");
			return;
		}

		// ACTION_SHOW is sent on both paths below; the captcha path hides it again right away
		// because the dialog takes over.
		handler.sendEmptyMessage(ACTION_SHOW);
		
		// This callback is used only on the captcha path. Result 1 carries the captcha text and
		// sends the same login as the direct path with the captcha set and fromCaptcha true;
		// result 2 restores the page.
		UniversalCallback<String> callback = new UniversalCallback<String>() {
			
			@Override
			public void callback(Integer where, String captchaString) {
				switch (where) {
				case 1:
					handler.sendEmptyMessage(ACTION_SHOW);
					
					LoginVo captchaVo = new LoginVo();
					captchaVo.setAccount(account);
					// Account type 3 is used for both the SMS and the ticket login requests built
					// in this class.
					captchaVo.setAccountType(3);
					captchaVo.setSmsCode(smsCode);
					captchaVo.setRememberPwd(true);
					captchaVo.setAutoLogin(true);
					captchaVo.setCaptcha(captchaString);
					captchaVo.setSecurityType(0);
					captchaVo.setFromCaptcha(true);

					AccountService.login(captchaVo, loginListener);
					break;
				case 2:
					// 退出验证码登录返回至登录界面
					restoreLayout();
					break;
				}
			}
		};
		// When isFromCaptcha is set, no request is sent now; the login is sent only when the
		// dialog reports result 1.
		if (isFromCaptcha) {
			handler.sendEmptyMessage(ACTION_HIDE);
			
			hideCurrentLayout();
			CaptchaManager.show(CaptchaType.SmsCodeLogin,activity,account,callback);
		} else {
			// The direct request leaves the captcha null and fromCaptcha false, so a failure takes
			// the non-captcha branch of loginListener.
			final LoginVo loginVo = new LoginVo();
			loginVo.setAccount(account);
			loginVo.setAccountType(3);
			loginVo.setSmsCode(smsCode);
			loginVo.setRememberPwd(true);
			loginVo.setAutoLogin(true);
			loginVo.setCaptcha(null);
			loginVo.setSecurityType(0);
			loginVo.setFromCaptcha(false);

			AccountService.login(loginVo, loginListener);
		}

	}

	/**
	 * ticket 登陆功能，先用账号找到ticket，再登陆
	 * 
	 * @param account
	 *            手机号
	 * @param isFromCaptcha
	 *            是否为图形验证成功登录
	 */
	private void ticketLogin(final String account, final boolean isFromCaptcha) {
		// An empty account stops here before the database lookup or any progress message.
		if (StringUtils.isEmpty(account)) {
			AppContext.showToast("请输入账号");
			return;
		}

		// The ticket comes from the stored phone accounts, keyed by the account string that was
		// entered or selected.
		final String ticket = AccountDbManager.getPhoneAccountDao().getTicket(account);
		if (StringUtils.isNotEmpty(ticket)) {
			handler.sendEmptyMessage(ACTION_SHOW);
			
			UniversalCallback<String> callback = new UniversalCallback<String>() {
				
				@Override
				public void callback(Integer where, String captchaString) {
					switch (where) {
					case 1:
						handler.sendEmptyMessage(ACTION_SHOW);
						
						LoginVo captchaVo = new LoginVo();
						captchaVo.setAccount(account);
						captchaVo.setAccountType(3);
						captchaVo.setTicket(ticket);
						captchaVo.setRememberPwd(true);
						captchaVo.setAutoLogin(true);
						captchaVo.setCaptcha(captchaString);
						captchaVo.setFromCaptcha(true);
						captchaVo.setSecurityType(0);

						AccountService.login(captchaVo, loginListener);
						break;
					case 2:
						// 退出验证码登录返回至登录界面
						restoreLayout();
						break;
					}
				}
			};
			
			// As in smsLogin, the captcha path hides the progress indicator and waits for the
			// dialog before sending the login.
			if (isFromCaptcha) {
				handler.sendEmptyMessage(ACTION_HIDE);
				
				hideCurrentLayout();
				CaptchaManager.show(CaptchaType.TicketLogin,activity,account,callback);
			} else {
				LoginVo loginVo = new LoginVo();
				loginVo.setAccount(account);
				loginVo.setAccountType(3);
				loginVo.setTicket(ticket);
				loginVo.setRememberPwd(true);
				loginVo.setAutoLogin(true);
				loginVo.setCaptcha(null);
				loginVo.setFromCaptcha(false);
				loginVo.setSecurityType(0);

				AccountService.login(loginVo, loginListener);
			}
		} else {
			// No stored ticket means this phone has no saved login, so the flow falls back to
			// sending an SMS code, unless the disableSmsCode switch is on.
			if (SwitchStore.isOn("disableSmsCode")) {
				AppContext.showToast("很抱歉，手机号登录暂不可用");
				return;
			}
			// The fallback reads the phone from the current input rather than from the account
			// parameter; the two are the same value when called from ticketLoginClickListener.
			if (currentLayout instanceof PhoneInputLayout) {
				PhoneInputLayout phoneLoginWidget = (PhoneInputLayout) currentLayout;
				String phone = phoneLoginWidget.getPhone();
				sendSmsCode(phone, "");
			}
		}
	}

	/**
	 * 验证手机号
	 */
	private boolean isPhoneNumber(String phone) {
		if (StringUtils.isEmpty(phone))
			return false;
		// For example, "12345678901" matches, while "1234567890" (ten digits) and "+8612345678901"
		// fail.
		Pattern p = Pattern.compile("[0-9]{11}");

		Matcher m = p.matcher(phone);

		// The whole input must be 11 digits; empty or null input fails before the pattern is
		// compiled.
		return m.matches();
	}

	/**
	 * 不记住帐号的手机登录配置, 只有发送短信验证码按钮
	 */
	private PhoneLoginLayoutConfig createNoHistoryConfig() {
		// The variant starts from the base config and lets its own JSON overwrite fields;
		// parseJson's return value is used only as a success check, and the object returned is
		// config.
		PhoneLoginLayoutConfig config = createPhoneLoginConfig();

		PhoneLoginLayoutConfig configLayout = null;
		if (noHistoryJson != null) {
			Logger.debug(TAG, "initNoHistoryConfig", "使用配置文件数据:"
					+ PHONE_LOGIN_NO_HISTORY_CONF_PATH);
			configLayout = (PhoneLoginLayoutConfig) config.parseJson(
					noHistoryJson, config);
		}
		// Defaults are applied when the file is missing or parseJson returns null, and they are
		// written over the base config values.
		if (noHistoryJson == null || configLayout == null) {
			Logger.debug(TAG, "initHistoryConfig", "使用默认配置");
			config.inputWidgetConfig.inputEditTextConfig.hint = "请输入手机号";
			config.inputWidgetConfig.inputEditTextConfig.inputType = InputType.TYPE_CLASS_PHONE;

			// This variant has no right-side button; its primary button does the sending.
			config.inputWidgetConfig.rightButtonConfig.visibile = false;

			config.tipsConfig.text = "我们将发送验证码到该手机";
			config.buttonConfig.text = "发送验证码";
		}
		
		// resolutionAdapt runs on both paths, after every value has been set.
		config.resolutionAdapt();
		return config;
	}

	/**
	 * 创建手机验证码登录界面配置
	 */
	private PhoneLoginLayoutConfig createCaptchaConfig() {
		// Builds the type 2 code entry page config, whose right-side button is wired to resend the
		// code.
		PhoneLoginLayoutConfig config = createPhoneLoginConfig();
		
		PhoneLoginLayoutConfig configLayout = null;
		if (captchaJson != null) {
			Logger.debug(TAG, "initCaptchaConfig", "使用配置文件数据:"
					+ PHONE_LOGIN_CAPTCHA_CONF_PATH);
			configLayout = (PhoneLoginLayoutConfig) config.parseJson(
					captchaJson, config);
		}
		// Without usable JSON the defaults switch the input to plain text for the code and add a
		// resend button.
		if (captchaJson == null || configLayout == null) {
			Logger.debug(TAG, "initHistoryConfig", "使用默认配置");
			config.inputWidgetConfig.inputEditTextConfig.hint = "请输入验证码";
			
			config.inputWidgetConfig.rightButtonConfig.visibile = true;
			config.inputWidgetConfig.rightButtonConfig.text = "重新发送";
			config.inputWidgetConfig.rightButtonConfig.bgNormalPath = "input_btn_bg.9.png";
			config.inputWidgetConfig.rightButtonConfig.bgFocusPath = "input_btn_bg.9.png";
			config.inputWidgetConfig.rightButtonConfig.width = 100;
			config.inputWidgetConfig.rightButtonConfig.height = 45;
			config.inputWidgetConfig.rightButtonConfig.textSize = 15;
			config.inputWidgetConfig.rightButtonConfig.rightMargin = 7;

			config.inputWidgetConfig.inputEditTextConfig.inputType = InputType.TYPE_CLASS_TEXT;
			
			// The %s placeholder is filled with the phone number.
			config.tipsConfig.text = "正在向%s发送验证码";
			config.buttonConfig.text = "进入游戏";
		}
		
		config.resolutionAdapt();
		return config;
	}

	/**
	 * 返回已存储手机登录的配置信息
	 */
	private PhoneLoginLayoutConfig createWithHistoryConfig() {
		// Builds the type 3 page config, whose right-side button opens the history list.
		PhoneLoginLayoutConfig config = createPhoneLoginConfig();

		PhoneLoginLayoutConfig configLayout = null;
		if (withHistoryJson != null) {
			Logger.debug(TAG, "initHistoryConfig", "使用配置文件数据:"
					+ PHONE_LOGIN_WITH_HISTORY_CONF_PATH);
			configLayout = (PhoneLoginLayoutConfig) config.parseJson(
					withHistoryJson, config);
		}
		// The defaults turn the right button into an arrow icon with empty text and hide the title
		// hint.
		if (withHistoryJson == null || configLayout == null) {
			Logger.debug(TAG, "initHistoryConfig", "使用默认配置");
			config.inputWidgetConfig.inputEditTextConfig.inputType = InputType.TYPE_CLASS_PHONE;

			config.inputWidgetConfig.rightButtonConfig.bgNormalPath = "input_icon_Arrow.9.png";
			config.inputWidgetConfig.rightButtonConfig.bgFocusPath = "input_icon_Arrow.9.png";
			config.inputWidgetConfig.rightButtonConfig.width = 60;
			config.inputWidgetConfig.rightButtonConfig.height = 50;

			config.inputWidgetConfig.rightButtonConfig.text = "";
			config.inputWidgetConfig.rightButtonConfig.textSize = 18;
			config.inputWidgetConfig.rightButtonConfig.rightMargin = 7;

			config.inputWidgetConfig.inputEditTextConfig.hint = "请输入手机号";

			config.titleHintsConfig.visibile = false;
			config.tipsConfig.text = "可输入新手机号";
			config.buttonConfig.text = "进入游戏";
		}
		// As in the other variants, resolutionAdapt runs once, after JSON or defaults are applied.
		config.resolutionAdapt();
		return config;
	}

	private LoginHistoryPopup createHistoryPopup() {
		return new LoginHistoryPopup(activity, getLoginType(), 3,
				new WidgetCallback<Integer>() {
					@Override
					public void onResult(Integer where, Object data) {
						// Event 1 fills the input with the picked record's phone, event 2 reports
						// the remaining record count, and event 3 clears the default ucid and the
						// input.
						switch (where) {
						// 点击记录
						case 1:
							if (data instanceof PhoneRecord) {
								PhoneRecord record = (PhoneRecord) data;
								fillPhone(record.getPhone());
							}
							break;
						case 2:
							// The cast assumes event 2 always carries an Integer count.
							Integer recordCount = (Integer) data;
							// Popup event 2 reports the number of records left. A count of 1 or less
							// hides the history button on the input layout.
							if (recordCount.intValue() <= 1
									&& currentLayout instanceof PhoneInputLayout) {
								((PhoneInputLayout) currentLayout).setHistoryButtonVisible(false);
							}
							break;
						case 3:
							// The default ucid is cleared both in memory and in the stored
							// preferences so it does not come back on the next launch.
							GlobalVars.defaultUcid = "";
							SdkPrefs.setDefaultUcid("");
							fillPhone("");
							break;
						default:
							break;
						}
					}
				});
	}
	
    public void fillPhone(String phone) {
        // Does nothing when the current page has no phone input.
        if (currentLayout instanceof PhoneInputLayout) {
            PhoneInputLayout phoneWidget = (PhoneInputLayout) currentLayout;
            phoneWidget.setPhone(phone);
        }
    }
	
	/**
	 * 根据类型选择配置
	 * 
	 * @param type
	 *            界面类型
	 * @return 手机登录界面
	 */
	public PhoneInputLayout createPageForType(int type) {
		// Each branch loads its variant JSON before calling its config builder, because the
		// builders read only the static field and never load it themselves.
		PhoneInputLayout layout = null;

		switch (type) {
		case 2:
			// 短信验证码输入界面
			if (captchaJson == null) {
				// The cached JSON is kept after the first successful load, so later type 2 pages
				// reuse it.
				captchaJson = loadJson(PHONE_LOGIN_CAPTCHA_CONF_PATH);
			}

			PhoneLoginLayoutConfig captchaConfig = createCaptchaConfig();
			layout = new PhoneInputLayout(activity, type,
					captchaConfig);
			layout.setRegisterListener(registerClickListener);
			layout.setPrimaryButtonListener(smsLoginClickListener);
			layout.setInputRightButtonListener(sendSmsClickListener);
			break;
		case 3:
			// 带ticket登录，可切换
			if (withHistoryJson == null) {
				// The history page uses the ticket login on its primary button and the history
				// popup on its right button.
				withHistoryJson = loadJson(PHONE_LOGIN_WITH_HISTORY_CONF_PATH);
			}
			
			PhoneLoginLayoutConfig withConfig = createWithHistoryConfig();
			layout = new PhoneInputLayout(activity, type,
					withConfig);
			layout.setRegisterListener(registerClickListener);
			layout.setPrimaryButtonListener(ticketLoginClickListener);
			// A single popup is created per page and shared by every click on its history button.
			final LoginHistoryPopup popup = createHistoryPopup();
			/* 监听历史列表按钮 */
			layout.setInputRightButtonListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// While the popup is already showing, a click only logs; otherwise the popup
					// is refreshed with the current input.
					if ( popup.popupShowing ) { 
						Logger.debug(TAG, "setInputRightButtonListener", "对话框已显示"); 
					} else if ( currentLayout instanceof PhoneInputLayout ) {
						//获取输入框当前输入值
						PhoneInputLayout phoneWidget = (PhoneInputLayout) currentLayout;
						String phoneCurrentInput = phoneWidget.getPhone();
						popup.updateHistory(phoneCurrentInput);
					}
				}
			});

			/* 加载最近登录记录 */
			ArrayList<PhoneRecord> records = AccountDbManager.getPhoneAccountDao().getAll();
			// The first record returned by getAll is the one prefilled, so the DAO's order decides
			// which phone appears.
			PhoneRecord record = null;
			if (records != null && records.size() > 0) {
				record = records.get(0);
				if ( record != null ) {
					layout.setPhone(record.getPhone());
				}
			}
			
			// The history button needs at least two records; with one record the phone is
			// prefilled and the button stays hidden, which matches the popup hiding it when one
			// record is left.
			if (records != null && records.size() > 1) {
				layout.setHistoryButtonVisible(true);
			} else {
				layout.setHistoryButtonVisible(false);
			}
			break;
		default:
			// The default branch covers type 1 and any type other than 2 or 3.
			if (noHistoryJson == null) {
				noHistoryJson = loadJson(PHONE_LOGIN_NO_HISTORY_CONF_PATH);
			}

			PhoneLoginLayoutConfig noConfig = createNoHistoryConfig();
			layout = new PhoneInputLayout(activity, type,
					noConfig);
			layout.setRegisterListener(registerClickListener);
			// Only the primary button is wired here; this variant has no right-button listener.
			layout.setPrimaryButtonListener(smsSendClickListener);
			break;
		}

		return layout;
	}

	protected PhoneLoginLayoutConfig createPhoneLoginConfig() {
		// Every variant config starts from this method, so every page gets the same base layout
		// and icons.
		PhoneLoginLayoutConfig config = new PhoneLoginLayoutConfig();

		if (phoneLoginJson == null) {
			phoneLoginJson = loadJson(PHONE_LOGIN_CONF_PATH);
		}

		// As in the variant builders, the parse result only signals success; a null result means
		// the file did not parse.
		PhoneLoginLayoutConfig configLayout = null;
		if (phoneLoginJson != null) {
			configLayout = (PhoneLoginLayoutConfig) config.parseJson(
					phoneLoginJson, config);
		}
		if (phoneLoginJson != null && configLayout != null) {
			Logger.debug(TAG, "initConfig", "使用配置文件数据:"
					+ PHONE_LOGIN_CONF_PATH);
		} else {
			// On the default path a new object replaces config, so any values parseJson had
			// already written into the first object are dropped.
			config = new PhoneLoginLayoutConfig(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT, 460, 405, "", "bg.9.png");

			config.logoImageViewConfig.bgNormalPath = "logo.png";
			config.logoImageViewConfig.height = 45;
			config.logoImageViewConfig.width = 80;
			config.logoImageViewConfig.leftMargin = 24;
			config.logoImageViewConfig.topMargin = 24;
			config.logoImageViewConfig.src = "logo.png";

			config.titleConfig.height = 45;
			config.titleConfig.width = 100;
			config.titleConfig.leftMargin = 115;
			config.titleConfig.topMargin = 33;
			config.titleConfig.textColor = "#ffffff";
			config.titleConfig.textSize = 24;
			config.titleConfig.text = "<font color='#a0a0a0'>|</font> 手机号登录";

			config.titleHintsConfig.height = 40;
			config.titleHintsConfig.width = 100;
			config.titleHintsConfig.leftMargin = 250;
			config.titleHintsConfig.topMargin = 39;
			config.titleHintsConfig.textColor = "#a0a0a0";
			config.titleHintsConfig.textSize = 18;
			config.titleHintsConfig.text = "(无需注册)";

			config.inputWidgetConfig.height = 60;
			config.inputWidgetConfig.width = 410;
			config.inputWidgetConfig.topMargin = 94;
			config.inputWidgetConfig.bgColor = "#ffffff";
			config.inputWidgetConfig.bgNormalPath = "input_bg.9.png";
			config.inputWidgetConfig.bgFocusPath = "input_bg.9.png";
			config.inputWidgetConfig.labelTextViewConfig.visibile = false;
			config.inputWidgetConfig.rightLabelTextViewConfig.visibile = false;

			config.inputWidgetConfig.inputEditTextConfig.height = 51;
			config.inputWidgetConfig.inputEditTextConfig.width = 371;
			config.inputWidgetConfig.inputEditTextConfig.textColor = "#000000";
			config.inputWidgetConfig.inputEditTextConfig.textSize = 24;
			config.inputWidgetConfig.inputEditTextConfig.leftMargin = 5;
			config.inputWidgetConfig.inputEditTextConfig.bgColor = "#66ffffff";
			
			config.inputWidgetConfig.rightButtonConfig.textColor = "#000000";

			// The phone input is enabled only while the disableSmsCode switch is off; this applies
			// only to the default path and not to JSON configs.
			config.inputWidgetConfig.inputEditTextConfig.enabled = 
				!SwitchStore.isOn("disableSmsCode");

			config.tipsConfig.height = 40;
			config.tipsConfig.width = 386;
			config.tipsConfig.leftMargin = 24;
			config.tipsConfig.topMargin = 158;
			config.tipsConfig.textColor = "#a0a0a0";
			config.tipsConfig.textSize = 18;

			config.buttonConfig.width = 410;
			config.buttonConfig.height = 60;
			config.buttonConfig.bgNormalPath = "btn_orange.9.png";
			config.buttonConfig.bgFocusPath = "btn_orange_press.9.png";
			config.buttonConfig.topMargin = 200;
			config.buttonConfig.textColor = "#ffffffff";
			config.buttonConfig.textSize = 24;

			config.registerConfig.height = 40;
			config.registerConfig.width = 100;
			config.registerConfig.rightMargin = 12;
			config.registerConfig.bottomMargin = 12;
			config.registerConfig.textColor = "#a0a0a0";
			config.registerConfig.textPressColor = "#ffffff";
			config.registerConfig.textSize = 18;
			config.registerConfig.bgNormalPath = "loginup_bg.9.png";
			config.registerConfig.bgFocusPath = "loginup_bg.9.png";
			config.registerConfig.text = "一键注册";
			config.registerConfig.icon = "loginup_icon_arrow.png";
			config.registerConfig.iconDirection = 2;

			config.noticeConfig.width = 290;
			config.noticeConfig.height = 40;
			config.noticeConfig.leftMargin = 12;
			config.noticeConfig.bottomMargin = 12;
			config.noticeConfig.text = "";
			config.noticeConfig.textColor = "#fc5402";
			config.noticeConfig.textSize = 20;

			config.thirdPartyConfig.width = 386;
			config.thirdPartyConfig.height = 40;
			config.thirdPartyConfig.topMargin = 280;
			config.thirdPartyConfig.iconWidth = 36;
			config.thirdPartyConfig.iconHeight = 36;
			config.thirdPartyConfig.iconMargin = 24;
			config.thirdPartyConfig.captionConfig.text = "其他登录方式：";
			config.thirdPartyConfig.captionConfig.textColor = "#a0a0a0";
			config.thirdPartyConfig.captionConfig.textSize = 18;

			Logger.debug(TAG, "initConfig", "使用默认配置");
		}

		// 添加UC登录图标
		config.thirdPartyConfig.addIcon("uc.png",
				new View.OnClickListener() {
					// The UC icon and the third-party icons are added on both paths, after the
					// config object is final.
					@Override
					public void onClick(final View v) {
						//sdk 统计输出
						EventTracker.track("LW_TO_UC_LAYOUT_B");
						
						Logger.debug(TAG, "initConfig", "UC "
								+ "Icon has been clicked");
						//防止重复点击
						v.setClickable(false);
						// The click switches to the UC login widget (factory type 6) after
						// clearing the default ucid, then closes this controller's windows and
						// records the navigation from this login type to type 6.
						if ( currentLayout != null ) {
							hideCurrentLayout();
							GlobalVars.defaultUcid = "";
							
							AbsLoginWidgetCtrl widget = LoginWidgetFactory.create(6, activity);
							widget.show();
							
							Logger.stat("lw.uc.login.page.b", "", "");
							
							closeAll();
							LoginWidgetNavigator.navigate(getLoginType(), 6);
						}
						//恢复点击事件
						v.setClickable(true);
					}
				});

		// 添加其他第三方按钮
		for (final String key : ThirdPartyLoginConfig.thirdPartyList.keySet()) {
			// Sources with no info or marked disabled get no icon; the rest are added in the key
			// order of thirdPartyList.
			final ThirdPartyInfo info = ThirdPartyLoginConfig.getThirdPartyInfo(key);
			if (info != null && !info.isDisabled()) {
				config.thirdPartyConfig.addIcon(info.getIconPath(),
						new View.OnClickListener() {
							@Override
							public void onClick(final View v) {
								Logger.debug(TAG, "initConfig", info.getSource()
										+ " Icon has been clicked");
								// Nothing starts if there is no current page, because the
								// third-party login needs its layout type.
								if ( currentLayout != null ) {
									// QQ登录回调, 成功后切换到UC登录界面并填入帐号
									WidgetCallback<Integer> callback = null;
									// Only the QQ source gets a result callback; the source name
									// is compared in lower case, so "QQ" and "qq" both match.
									if (info.getSource().toLowerCase().equals("qq")) {
										v.setClickable(false);
										// The page is hidden while QQ login runs, and result 0
										// makes it visible again.
										currentLayout.setVisibility(View.INVISIBLE);
										callback = new WidgetCallback<Integer>() {

											@Override
											public void onResult(Integer where, Object data) {
												// The icon is re-enabled for every result code
												// before the switch.
												v.setClickable(true);
												switch (where) {
												// Result 0 with a QqLoginRecord opens the UC login
												// widget prefilled with the QQ account name.
												case 0:
													currentLayout.setVisibility(View.VISIBLE);
													if (data instanceof QqLoginRecord) {
														QqLoginRecord record = (QqLoginRecord) data;
														// The account name falls back to the ucid when the
														// record has a blank account.
														String accountName = "";
														if (record != null) {
															accountName = record.getAccount();
															if (StringUtils.isBlank(accountName)) {
																// For example, a record with a blank account and
																// ucid 12345 gives the name "12345".
																accountName = "" + record.getUcid();
															}
														}
														hideCurrentLayout();
														GlobalVars.defaultUcid = "";
														
														AbsLoginWidgetCtrl widget = 
															LoginWidgetFactory.create(6,activity);
														widget.show();
														// The cast assumes factory type 6 always returns a
														// UcLoginLayoutController.
														UcLoginLayoutController ucWidget = (UcLoginLayoutController) widget;
														
														ucWidget
																.setAccountName(accountName);
														
														// A stored UC record with a non-empty password
														// enables the security option and fills in the
														// password; otherwise both are cleared.
														UcAccountRecord ucRecord = AccountDbManager
																.getUcAccountDao()
																.find(accountName);
														if (ucRecord != null
																&& StringUtils
																		.isNotEmpty(ucRecord
																				.getPassword())) {
															ucWidget
																	.setSecurityEnabled(true);
															ucWidget
																	.setPasswordText(ucRecord
																			.getPassword());
														} else {
															ucWidget
																	.setSecurityEnabled(false);
															ucWidget
																	.setPasswordText("");
														}
														closeAll();
													}
													break;
												// Result 1 ends the login attempt: the page is
												// hidden, all windows are closed and the in-login
												// flag is cleared.
												case 1:
													hideCurrentLayout();
													// 关闭所有窗口
													closeAll();
													GlobalVars.isInLogining = false;
													break;
												default:
													break;
												}
											}
										};
									}

									// Non-QQ sources get a null callback, so this controller
									// reacts to no result from them.
									ThirdPartyLoginCtrl.startThirdPartyLogin(
											activity, info,
											currentLayout.getLayoutType(), callback);
								}

							}
						});
			}
		}

		// The caller may overwrite fields of the returned config with its variant JSON or
		// defaults; the icons added above stay.
		return config;
	}
}
