/*
 * Drives the dialog that asks a player to finish an account by setting a login name and/or a
 * password after logging in. A caller first hands in the login response through setLoginResponse,
 * which parses it into static state: the needFlags bits, loginName, password, passwordLevel, ucid,
 * nickname and thirdPartyType. setLoginType(8) then fills the widget from that state. The action
 * button checks the input and sends an "ucid.account.initLoginNameAndPassword" request on a worker
 * thread. On success it writes account records through AccountDbManager, reports to the static
 * loginListener, and posts the closing of the dialog to GlobalVars.globalHandler.
 */
package cn.uc.gamesdk.core.view.widget.loginwidget.phone;

import android.app.Activity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import cn.uc.gamesdk.api.request.InitLoginInfoRequest;
import cn.uc.gamesdk.core.ctrl.ThirdPartyLoginCtrl;
import cn.uc.gamesdk.core.view.LoadingIndicator;
import cn.uc.gamesdk.core.view.widget.config.BaseConfig;
import cn.uc.gamesdk.core.view.widget.config.ThirdPartyInfo;
import cn.uc.gamesdk.core.view.widget.layout.BaseLayout;
import cn.uc.gamesdk.core.view.widget.loginctrl.AbsLoginWidgetCtrl;
import cn.uc.gamesdk.core.view.widget.loginwidget.config.InitLoginInfoLayoutConfig;
import cn.uc.gamesdk.core.view.widget.loginwidget.view.InitLoginInfoLayoutViewWidget;
import cn.uc.gamesdk.lib.app.AppContext;
import cn.uc.gamesdk.lib.db.AccountDbManager;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.global.LoginVo;
import cn.uc.gamesdk.lib.global.UniversalCallback;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.model.QqLoginRecord;
import cn.uc.gamesdk.lib.model.UcAccountRecord;
import cn.uc.gamesdk.lib.net.ApiClient;
import cn.uc.gamesdk.lib.net.HttpResponse;
import cn.uc.gamesdk.lib.util.StringUtils;
import cn.uc.gamesdk.lib.util.crypto.CryptoUtils;

import java.util.regex.Pattern;

import org.json.JSONObject;

public class InitLoginInfoLayoutCtrl extends AbsLoginWidgetCtrl{
	private static final String TAG = "InitLoginInfoLayoutCtrl";
	

	
	/**
	 * Strength levels shown by the password meter. NONE also stands for a password that
	 * checkPassword rejected.
	 */
	private static enum PasswordStrength {
		NONE, LOW, NORMAL, HIGH;

		/**
		 * Maps an exact constant name such as "LOW" to its value; Enum.valueOf throws
		 * IllegalArgumentException for any other name.
		 */
		public static PasswordStrength parse(String type) {
			return Enum.valueOf(PasswordStrength.class, type);
		}
	}

	/**
	 * Bit flags OR-ed into needFlags: 0x1 alone asks only for a name, 0x2 alone only for a
	 * password, and 0x3 asks for both.
	 */
	private static int NEED_LOGIN_NAME = 0x1;// 需要设置登录名
	private static int NEED_PASSWORD = 0x2; // 需要设置密码
	/**
	 * Static, so every instance shares it. parseLoginResponse resets it to 0 and rebuilds it from
	 * each new login response.
	 */
	private static int needFlags = 0x0;

	public InitLoginInfoLayoutCtrl(Activity activity, UniversalCallback<Activity> finishCallback) {
		super(activity, finishCallback);
	}

	/**
	 * 设置登录回调
	 * @param listener
	 */
	public static void setLoginListener(LoginCallback listener) {
		// Static, so one listener serves every instance. The worker thread in actionListener calls
		// it after each request completes.
		loginListener = listener;
	}

	/**
	 * 登录回调句柄
	 */
	private static LoginCallback loginListener;
	/**
	 * Kept by setLoginResponse and read only by parseLoginResponse.
	 */
	private static HttpResponse loginResponse;

	/**
	 * Passed as-is to the loginListener callbacks; it stays null unless setLoginVo was called.
	 */
	private static LoginVo loginVo;
	
	/**
	 * 用户信息
	 */
	private static long ucid = 0L;
	
	/**
	 * Replaced only when the response carries a non-empty qqNickName. parseLoginResponse does not
	 * reset it, so it keeps the last such value.
	 */
	private static String nickname = "玩家";
	
	private static String loginName,password;
	
	/**
	 * Shared by the server's reported level, the live meter and checkPassword, which returns this
	 * value when it can't rate a password.
	 */
	private static PasswordStrength passwordLevel = PasswordStrength.NONE;
	
	/**
	 * Copied from the "qq" ThirdPartyInfo type, or 0 when none is found. A value of 1 switches the
	 * name field to third-party mode and skips the name checks.
	 */
	private static int thirdPartyType = 0;
	
	/**
	 * Rates the password as it is typed and refreshes the meter.
	 */
	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// checkRightNow is false here, so empty, spaced or over-long input shows no alarm
			// while typing; only illegal characters raise one.
			passwordLevel = checkPassword(s.toString(), false);
			updateSafeLevel(passwordLevel);
		}
	};
	
	/**
	 * Wired to both the action and confirm listeners in createInputWidget, so both take this same
	 * validate-then-send path.
	 */
	private View.OnClickListener actionListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				InitLoginInfoRequest request = new InitLoginInfoRequest();
				
				// The name is read and checked only when the server asked for one. A failed check
				// has already shown its alarm, and the click stops there.
				if((needFlags&NEED_LOGIN_NAME) == NEED_LOGIN_NAME){
					loginName = getInputWidget().getLoginName();
					if(!checkLoginName(loginName)){
						return;
					}
					
					request.setLoginName(loginName);
					
					Logger.debug(TAG, "actionButtonClickListener", "需要设置用户名");
				}

				if((needFlags&NEED_PASSWORD) == NEED_PASSWORD){
					password = getInputWidget().getPassword();
					// The strict check shows its own alarm. A result of NONE means the password
					// was rejected, so no request is built.
					if(checkPassword(password, true) == PasswordStrength.NONE){
						return;
					}
					
					// The password is sent through CryptoUtils.encrypt with first argument 1, the
					// same call used later for the stored record.
					request.setPassword(
							CryptoUtils.encrypt(1, password));
					
					Logger.debug(TAG, "actionButtonClickListener", "需要设置密码");
				}
				
				request.setSid(GlobalVars.currentSid);
				
				// With needFlags at 0 nothing was asked for, so the click sends no request and
				// changes nothing on screen.
				if(needFlags != 0){
					hideAlarm();

					// The indicator is shown here, before the thread starts, and hidden in the
					// Runnable posted at the end of the worker.
					LoadingIndicator.show(GlobalVars.context);
					new Thread(new Runnable() {
						public void run() {
							boolean callbackSuccess = false;
							
							Logger.debug(TAG, "actionButtonClick", "开始发起修改用户信息请求,当前用户为:"  + GlobalVars.ucAccount);
							//请求完善信息接口
							HttpResponse response = ApiClient.request(
									"ucid.account.initLoginNameAndPassword", request,
									"core_3.4.17");
							
							// Only this branch writes local records. A failed response goes to the
							// error-code check below instead.
							if(response.isSuccess()){ 
								//完善信息成功
								UcAccountRecord acr = new UcAccountRecord();
								// The QQ login history is updated only when a new name was set
								// here, keyed by the current ucid and game id.
								if((needFlags&NEED_LOGIN_NAME) == NEED_LOGIN_NAME){									
									//更新qq登录记录
									QqLoginRecord qr = new QqLoginRecord();
									qr.setAccount(loginName);
									qr.setUcid(GlobalVars.ucid);
									qr.setGameId(GlobalVars.gameParam.getGameId());
									boolean is_ok = AccountDbManager.getQqLoginDao().updateRecord(qr);
									Logger.debug(
											TAG,
											"actionButtonClickListener",
											"完善信息成功后，更新记录到 qq_history "
													+ (is_ok ? "成功"
															: "失败"));
									
									//更新账号记录
									acr.setAccount(loginName);
								}else {
									// With no new name, the record's account becomes the numeric
									// ucid as text.
									acr.setAccount(String.valueOf(GlobalVars.ucid));
								}
								
								// The database writes below run only when a password was set. When
								// only the name was set, acr is filled but never saved.
								if((needFlags&NEED_PASSWORD) == NEED_PASSWORD){
									try {
			
										acr.setAutoLogin(false);
										acr.setGameId(GlobalVars.gameParam.getGameId());
										acr.setLoginTime(System.currentTimeMillis());
										acr.setGameName(GlobalVars.gameName);
										acr.setPassword(CryptoUtils.encrypt(1,
												password));
										
										// The global account name takes loginName before the
										// writes. When no name was asked for, it is the value
										// parseLoginResponse took from the response.
										GlobalVars.curLoginVo.setAccount(loginName);
										GlobalVars.ucAccount = loginName; //更新用户名
			
										// 更新数据库
										boolean flag;// 记录是否录入成功
									
										flag = AccountDbManager.getUcAccountDao().saveRecord(
												String.valueOf(GlobalVars.ucid),
												acr);
										Logger.debug(
												TAG,
												"actionButtonClickListener",
												"sd->db,更新 "
														+ acr.getAccount() + " 记录到ucid_history时"
														+ (flag ? "成功"
																: "失败"));
										// The game-account mapping is renamed only after the
										// history record was saved, and the same pair of steps
										// runs again below.
										if (flag) {
											// 更新ucid_game记录
											flag = AccountDbManager
													.getGameAccountDao()
													.updateAccount(String.valueOf(GlobalVars.ucid),
															loginName);
											Logger.debug(
													TAG,
													"actionButtonClickListener",
													"sd->db,更新 "
															+ acr.getAccount()
															+ " 记录到ucid_game时"
															+ (flag ? "成功"
																	: "失败"));
										}
			
										// 更新data数据库记录
										flag = AccountDbManager.getUcAccountDao().saveRecord(
												String.valueOf(GlobalVars.ucid),
												acr);
										Logger.debug(
												TAG,
												"actionButtonClickListener",
												"data->db,更新 "
														+ acr.getAccount() + " 记录到ucid_history时"
														+ (flag ? "成功"
																: "失败"));
										if (flag) {
											// 更新ucid_game记录
											flag = AccountDbManager
													.getGameAccountDao()
													.updateAccount(String.valueOf(GlobalVars.ucid),
															loginName);
											Logger.debug(
													TAG,
													"actionButtonClickListener",
													"data->db,更新 "
															+ acr.getAccount()
															+ " 记录到ucid_game时"
															+ (flag ? "成功"
																	: "失败"));
										}
									} catch (Exception e1) {
										// Any failure in the writes is only logged.
										// callbackSuccess is still set to true after the try, so
										// the dialog closes anyway.
										e1.printStackTrace();
										Logger.warn(
												TAG,
												"actionButtonClickListener",
												"添加记录到ucid_history时失败：" + e1.getMessage());
									}
								}
								callbackSuccess = true;
							}else {
								// 这些错误码同样走成功回调并关闭界面
								if(response.getCode() == 160
										|| response.getCode() == 161
										|| response.getCode() == 162
										|| response.getCode() == 164
										|| response.getCode() == 165){
									// For these codes the toast still shows the server's message
									// (or the default text), even though the outcome counts as
									// success.
									callbackSuccess = true;
								}
								AppContext.showToast(StringUtils.isNotEmpty(response
										.getMessage()) ? response
										.getMessage() : "设置用户名或密码错误");
							}
							
							// The listener runs on this worker thread, before the UI work is
							// posted.
							if(loginListener != null){
								if(callbackSuccess){									
									loginListener.onSuccess(response,loginVo);
								}else{
									loginListener.onFailure(response,loginVo);
								}
							}
							// Copied into a final local so the anonymous Runnable can capture it.
							final boolean finalCallbackSuccess = callbackSuccess;
							GlobalVars.globalHandler.post(new Runnable() {
								@Override
								public void run() {
									LoadingIndicator.stopTimer();
									LoadingIndicator.hide();
									if(finalCallbackSuccess){
										// The dialog closes only on success. On failure it stays
										// open with the input kept, so the user can fix the input
										// and press again.
										hideCurrentLayout();
										closeAll();
									}
								}
							});
						}
					}).start();
				}
			} catch (Exception e) {
				// Exceptions in building the request are only logged here. Exceptions inside the
				// worker thread are not caught by this block.
				Logger.error(TAG, "点击进入游戏", "设置用户信息出错:" + e.getMessage(), e);
			}
		}
	};
	
	/**
	 * Tapping the alarm dismisses it.
	 */
	private View.OnClickListener dismissAlarmListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			hideAlarm();
		}
	};
	
	/**
	 * Any focus change, gained or lost, clears the alarm, so a stale error disappears once the
	 * user moves to another field.
	 */
	private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			hideAlarm();
		}
	};
	
	/**
	 * 是否需要显示弹框
	 * @param loginResponse
	 * @return
	 */
	public static boolean isNeedToPop(HttpResponse loginResponse) {
		// True only for a successful response whose data has needPop == 1 and one of two cases: an
		// empty loginName while thirdPartyType is 0, or passwordSecureLevel present and equal to
		// 0. Example: needPop 1, loginName "" and type 0 gives true. As a side effect it
		// overwrites the static thirdPartyType. If getData returns null, the exception is caught
		// and the result stays false.
		boolean popFlag = false;
		Logger.debug(TAG, "isNeedToPop", "判断是否需要设置用户名及密码:"
				+ (loginResponse != null ? loginResponse.getContent() : null));
		if (loginResponse != null && loginResponse.isSuccess()) {
			try {
				JSONObject obj;
				obj = loginResponse.getData();
				
				if(obj.optInt("needPop") == 1){ //是否需要设置用户名密码
					ThirdPartyInfo tpi = ThirdPartyLoginCtrl.findThirdPartyInfo("qq");
					thirdPartyType = 0;
					if(tpi != null){
						thirdPartyType = tpi.getType();
					}
					if((StringUtils.isEmpty(obj.optString("loginName")) && thirdPartyType==0) //用户名为空
							|| (obj.has("passwordSecureLevel") && obj.optInt("passwordSecureLevel") == 0)){ //密码未设置
						popFlag = true;
						Logger.debug(TAG, "isNeedToPop", "需要设置用户名及密码");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger.warn(TAG, "isNeedToPop", "处理用户登录信息时出错:"+e.getMessage());
			}
		}
		return popFlag;
	}
	
	/**
	 * 解析登录响应
	 */
	private static void parseLoginResponse(){
		// Clears the flags and credentials so that nothing from an earlier response carries over;
		// passwordLevel is reset by setLoginResponse instead.
		needFlags = 0;
		loginName = null;
		password = null;
		thirdPartyType = 0;
		
		ThirdPartyInfo tpi = ThirdPartyLoginCtrl.findThirdPartyInfo("qq");
		if(tpi != null){
			thirdPartyType = tpi.getType();
		}
		JSONObject obj;
		// For a null or failed response only the reset above applies; ucid and nickname keep their
		// old values.
		if (loginResponse != null && loginResponse.isSuccess()) {
			try {
				obj = loginResponse.getData();
				ucid = obj.optLong("ucid");
				
				if(StringUtils.isNotEmpty(obj.optString("qqNickName"))){
					nickname = obj.optString("qqNickName");
				}
				
				if(obj.optInt("needPop") == 1){ //是否需要设置用户名密码
					//判断用户名
					if (thirdPartyType != 1 &&StringUtils.isEmpty(obj.optString("loginName"))) 
					{
						// A name is asked for when it is empty and the type isn't 1. Otherwise the
						// server's name, or "" if it is absent, is kept for prefilling.
						needFlags |= NEED_LOGIN_NAME;
					}else{
						loginName = obj.optString("loginName", "");
					}
					
					//判断密码
					if(obj.has("passwordSecureLevel")){
						// This local int hides the static field, so the field is assigned below by
						// its qualified name.
						int passwordLevel = obj.optInt("passwordSecureLevel"); //密码安全级别
						// Level 0 asks for a password. A missing key leaves both the flag and
						// password unset. Levels 1 to 3 set the meter to LOW, NORMAL or HIGH; any
						// other non-zero level leaves it at NONE.
						if(passwordLevel == 0){
							needFlags |= NEED_PASSWORD; //密码未设置
						}else{
							password = "123456789"; //已经设置过密码的,赋个默认值进入游戏
							
							//修改密码强度提示
							if(passwordLevel == 1){
								InitLoginInfoLayoutCtrl.passwordLevel = PasswordStrength.LOW;
							}else if(passwordLevel == 2){
								InitLoginInfoLayoutCtrl.passwordLevel = PasswordStrength.NORMAL;
							}else if(passwordLevel == 3){
								InitLoginInfoLayoutCtrl.passwordLevel = PasswordStrength.HIGH;
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger.warn(TAG, "handleLoginResponse", "处理用户登录信息时出错:"+e.getMessage());
			}
		}
	}
	
	/**
	 * 设置登录响应
	 * @param loginResponse
	 */
	public static void setLoginResponse(HttpResponse loginResponse) {
		InitLoginInfoLayoutCtrl.loginResponse = loginResponse;
		// The meter is reset before parsing, so a response without a level leaves it at NONE.
		passwordLevel = PasswordStrength.NONE;
		parseLoginResponse();
	}
	
	public static void setLoginVo(LoginVo loginVo) {
		InitLoginInfoLayoutCtrl.loginVo = loginVo;
	}
	
	private InitLoginInfoLayoutConfig getLayoutConfig(){
		// getConfig builds a new config on every call, and resolutionAdapt is then applied to that
		// copy.
		InitLoginInfoLayoutConfig layoutConfig = (InitLoginInfoLayoutConfig)getConfig();
		layoutConfig.resolutionAdapt();
		return layoutConfig;
	}
	
	private InitLoginInfoLayoutViewWidget getInputWidget(){
		// Returns null while currentLayout is some other layout; the helpers below test for that
		// before using it.
		if(currentLayout instanceof InitLoginInfoLayoutViewWidget){
			return (InitLoginInfoLayoutViewWidget)currentLayout;
		}
		return null;
	}
	
	private void initInputWidgets(InitLoginInfoLayoutViewWidget initLoginInfoLayoutViewWidget) 
	{
		// Refreshes thirdPartyType from the "qq" info and, when that info exists, takes its field
		// hints.
		ThirdPartyInfo tpi = ThirdPartyLoginCtrl.findThirdPartyInfo("qq");
		if(tpi != null){
			thirdPartyType = tpi.getType();
			initLoginInfoLayoutViewWidget.setLoginNameHint(tpi.getLoginNameHint());
			initLoginInfoLayoutViewWidget.setPasswordHint(tpi.getPasswordHint());
			Logger.debug(TAG, "initInputWidgets", "设置输入框的提示语");
		}
		initLoginInfoLayoutViewWidget.setUcid(String.valueOf(ucid));
		initLoginInfoLayoutViewWidget.setNickname(nickname); //设置昵称
		
		//密码安全强度
		updateSafeLevel(passwordLevel); 
		
		// When the server reported a set password, the password hint says so and loading is turned
		// off. This uses getInputWidget, which reads currentLayout rather than the parameter;
		// setLoginType passes currentLayout, so the two are the same.
		if(passwordLevel != PasswordStrength.NONE){
			getInputWidget().setPasswordHint("已设置");
			setLoading(false);
		}
		
		if (thirdPartyType == 1) {
			initLoginInfoLayoutViewWidget.setThirdPartyLogin(true);
		}else{
			initLoginInfoLayoutViewWidget.setThirdPartyLogin(false);
		}
		
		//设置已有用户名
		if((needFlags&NEED_LOGIN_NAME) != NEED_LOGIN_NAME && StringUtils.isNotEmpty(loginName)){
			// The existing name is prefilled only when none was asked for and it is non-empty;
			// otherwise the field is cleared. The boolean passed differs between the two cases.
			initLoginInfoLayoutViewWidget.setLoginName(loginName,false);
		}else {
			initLoginInfoLayoutViewWidget.setLoginName("",true);
		}
	}
	
	@Override
	public AbsLoginWidgetCtrl setLoginType(int type) {
		super.setLoginType(type);
		
		// 类型 8 时初始化输入框
		if(8 == type){
			// Only type 8 fills the inputs from the parsed static state, so setLoginResponse
			// should run before this call.
			initInputWidgets((InitLoginInfoLayoutViewWidget)currentLayout);
		}
		return this;
	}
	
	@Override
	protected BaseConfig getConfig() {
		// The popup is 445 by 390 with a nine-patch background; getLayoutConfig scales it with
		// resolutionAdapt.
		InitLoginInfoLayoutConfig initLoginInfoLayoutConfig = new InitLoginInfoLayoutConfig(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 445, 390, "", "popup_bg.9.png");
		// 设置logo
		initLoginInfoLayoutConfig.logoImageViewConfig.bgNormalPath = "logo.png";
		initLoginInfoLayoutConfig.logoImageViewConfig.height = 45;
		initLoginInfoLayoutConfig.logoImageViewConfig.width = 80;
		initLoginInfoLayoutConfig.logoImageViewConfig.leftMargin = 24;
		initLoginInfoLayoutConfig.logoImageViewConfig.topMargin = 24;
		initLoginInfoLayoutConfig.logoImageViewConfig.src = "logo.png";

		// 标题
		initLoginInfoLayoutConfig.titleConfig.height = 45;
		initLoginInfoLayoutConfig.titleConfig.width = 100;
		initLoginInfoLayoutConfig.titleConfig.leftMargin = 115;
		initLoginInfoLayoutConfig.titleConfig.topMargin = 33;
		initLoginInfoLayoutConfig.titleConfig.textColor = "#ffffff";
		initLoginInfoLayoutConfig.titleConfig.textSize = 24;
		initLoginInfoLayoutConfig.titleConfig.text = "<font color='#a0a0a0'>|</font> 完善账号信息";

		// 标题提示语
		initLoginInfoLayoutConfig.titleHintsConfig.visibile = true;
		initLoginInfoLayoutConfig.titleHintsConfig.height = 35;
		initLoginInfoLayoutConfig.titleHintsConfig.width = 410;
		initLoginInfoLayoutConfig.titleHintsConfig.topMargin = 75;
		initLoginInfoLayoutConfig.titleHintsConfig.leftPadding = 20;
		initLoginInfoLayoutConfig.titleHintsConfig.textColor = "#a0a0a0";
		initLoginInfoLayoutConfig.titleHintsConfig.textSize = 18;
		initLoginInfoLayoutConfig.titleHintsConfig.text = "亲爱的<font color='#ffffff'>ALEX</font>，请完善以下账号信息。";
		initLoginInfoLayoutConfig.titleHintsConfig.bgNormalPath = "tips_bg.9.png";

		// UCID Input Widget 状态区
		initLoginInfoLayoutConfig.ucidInputWidgetConfig.height = 60;
		initLoginInfoLayoutConfig.ucidInputWidgetConfig.width = 410;
		initLoginInfoLayoutConfig.ucidInputWidgetConfig.topMargin = 119;
		initLoginInfoLayoutConfig.ucidInputWidgetConfig.bgColor = "#ffffff";
		initLoginInfoLayoutConfig.ucidInputWidgetConfig.bgNormalPath = "input_bg.9.png";
		initLoginInfoLayoutConfig.ucidInputWidgetConfig.bgFocusPath = "input_bg.9.png";
		initLoginInfoLayoutConfig.ucidInputWidgetConfig.rightButtonConfig.visibile = false;

		initLoginInfoLayoutConfig.ucidInputWidgetConfig.inputEditTextConfig.height = 60;
		initLoginInfoLayoutConfig.ucidInputWidgetConfig.inputEditTextConfig.width = 150;
		initLoginInfoLayoutConfig.ucidInputWidgetConfig.inputEditTextConfig.textColor = "#000000";
		initLoginInfoLayoutConfig.ucidInputWidgetConfig.inputEditTextConfig.textSize = 24;
		initLoginInfoLayoutConfig.ucidInputWidgetConfig.inputEditTextConfig.leftMargin = 5;
		initLoginInfoLayoutConfig.ucidInputWidgetConfig.inputEditTextConfig.bgColor = "#66ffffff";
		initLoginInfoLayoutConfig.ucidInputWidgetConfig.inputEditTextConfig.hintTextColor = "#a7a7a7";
		initLoginInfoLayoutConfig.ucidInputWidgetConfig.rightLabelTextViewConfig.visibile = false;

		initLoginInfoLayoutConfig.ucidInputWidgetConfig.labelTextViewConfig.visibile = true;
		initLoginInfoLayoutConfig.ucidInputWidgetConfig.labelTextViewConfig.height = 60;
		initLoginInfoLayoutConfig.ucidInputWidgetConfig.labelTextViewConfig.width = 100;
		initLoginInfoLayoutConfig.ucidInputWidgetConfig.labelTextViewConfig.leftMargin = 20;
		initLoginInfoLayoutConfig.ucidInputWidgetConfig.labelTextViewConfig.textColor = "#888888";
		initLoginInfoLayoutConfig.ucidInputWidgetConfig.labelTextViewConfig.textSize = 24;
		initLoginInfoLayoutConfig.ucidInputWidgetConfig.labelTextViewConfig.text = "UC账号";

		// 用户名输入框
		initLoginInfoLayoutConfig.loginNameInputWidgetConf.height = 60;
		initLoginInfoLayoutConfig.loginNameInputWidgetConf.width = 410;
		initLoginInfoLayoutConfig.loginNameInputWidgetConf.topMargin = 0;
		initLoginInfoLayoutConfig.loginNameInputWidgetConf.bgColor = "#ffffff";
		initLoginInfoLayoutConfig.loginNameInputWidgetConf.bgNormalPath = "input_bg.9.png";
		initLoginInfoLayoutConfig.loginNameInputWidgetConf.bgFocusPath = "input_bg.9.png";
		initLoginInfoLayoutConfig.loginNameInputWidgetConf.rightButtonConfig.visibile = false;

		initLoginInfoLayoutConfig.loginNameInputWidgetConf.inputEditTextConfig.height = 60;
		initLoginInfoLayoutConfig.loginNameInputWidgetConf.inputEditTextConfig.width = 100;
		initLoginInfoLayoutConfig.loginNameInputWidgetConf.inputEditTextConfig.textColor = "#ff5927";
		initLoginInfoLayoutConfig.loginNameInputWidgetConf.inputEditTextConfig.textSize = 24;
		initLoginInfoLayoutConfig.loginNameInputWidgetConf.inputEditTextConfig.leftMargin = 5;
		initLoginInfoLayoutConfig.loginNameInputWidgetConf.inputEditTextConfig.bgColor = "#66ffffff";
		initLoginInfoLayoutConfig.loginNameInputWidgetConf.inputEditTextConfig.hint = "4-16位字母、数字";
		initLoginInfoLayoutConfig.loginNameInputWidgetConf.inputEditTextConfig.hintTextColor = "#a7a7a7";
		initLoginInfoLayoutConfig.loginNameInputWidgetConf.rightLabelTextViewConfig.visibile = false;

		initLoginInfoLayoutConfig.loginNameInputWidgetConf.labelTextViewConfig.visibile = true;
		initLoginInfoLayoutConfig.loginNameInputWidgetConf.labelTextViewConfig.height = 60;
		initLoginInfoLayoutConfig.loginNameInputWidgetConf.labelTextViewConfig.width = 100;
		initLoginInfoLayoutConfig.loginNameInputWidgetConf.labelTextViewConfig.leftMargin = 20;
		initLoginInfoLayoutConfig.loginNameInputWidgetConf.labelTextViewConfig.rightMargin = 0;
		initLoginInfoLayoutConfig.loginNameInputWidgetConf.labelTextViewConfig.textColor = "#888888";
		initLoginInfoLayoutConfig.loginNameInputWidgetConf.labelTextViewConfig.textSize = 24;
		initLoginInfoLayoutConfig.loginNameInputWidgetConf.labelTextViewConfig.text = "用户名";

		// 密码输入框
		initLoginInfoLayoutConfig.passwordInputWidgetConf.height = 60;
		initLoginInfoLayoutConfig.passwordInputWidgetConf.width = 410;
		initLoginInfoLayoutConfig.passwordInputWidgetConf.topMargin = 0;
		initLoginInfoLayoutConfig.passwordInputWidgetConf.bgColor = "#ffffff";
		initLoginInfoLayoutConfig.passwordInputWidgetConf.bgNormalPath = "input_bg.9.png";
		initLoginInfoLayoutConfig.passwordInputWidgetConf.bgFocusPath = "input_bg.9.png";

		initLoginInfoLayoutConfig.passwordInputWidgetConf.inputEditTextConfig.height = 60;
		initLoginInfoLayoutConfig.passwordInputWidgetConf.inputEditTextConfig.width = 100;
		initLoginInfoLayoutConfig.passwordInputWidgetConf.inputEditTextConfig.textColor = "#000000";
		initLoginInfoLayoutConfig.passwordInputWidgetConf.inputEditTextConfig.textSize = 24;
		initLoginInfoLayoutConfig.passwordInputWidgetConf.inputEditTextConfig.leftMargin = 5;
		initLoginInfoLayoutConfig.passwordInputWidgetConf.inputEditTextConfig.bgColor = "#66ffffff";
		initLoginInfoLayoutConfig.passwordInputWidgetConf.inputEditTextConfig.hint = "6-20位字符";
		initLoginInfoLayoutConfig.passwordInputWidgetConf.inputEditTextConfig.hintTextColor = "#a7a7a7";
		// Android's text-password variation masks the typed characters.
		initLoginInfoLayoutConfig.passwordInputWidgetConf.inputEditTextConfig.inputType = InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD;
		initLoginInfoLayoutConfig.passwordInputWidgetConf.rightButtonConfig.visibile = false;
		initLoginInfoLayoutConfig.passwordInputWidgetConf.rightLabelTextViewConfig.visibile = false;

		initLoginInfoLayoutConfig.passwordInputWidgetConf.labelTextViewConfig.visibile = true;
		initLoginInfoLayoutConfig.passwordInputWidgetConf.labelTextViewConfig.height = 60;
		initLoginInfoLayoutConfig.passwordInputWidgetConf.labelTextViewConfig.width = 100;
		initLoginInfoLayoutConfig.passwordInputWidgetConf.labelTextViewConfig.leftMargin = 20;
		initLoginInfoLayoutConfig.passwordInputWidgetConf.labelTextViewConfig.rightMargin = 0;
		initLoginInfoLayoutConfig.passwordInputWidgetConf.labelTextViewConfig.textColor = "#888888";
		initLoginInfoLayoutConfig.passwordInputWidgetConf.labelTextViewConfig.textSize = 24;
		initLoginInfoLayoutConfig.passwordInputWidgetConf.labelTextViewConfig.text = "密码";

		initLoginInfoLayoutConfig.passwordInputWidgetConf.rightLabelTextViewConfig.visibile = true;
		initLoginInfoLayoutConfig.passwordInputWidgetConf.rightLabelTextViewConfig.height = 60;
		initLoginInfoLayoutConfig.passwordInputWidgetConf.rightLabelTextViewConfig.width = 40;
		initLoginInfoLayoutConfig.passwordInputWidgetConf.rightLabelTextViewConfig.rightMargin = 20;
		initLoginInfoLayoutConfig.passwordInputWidgetConf.rightLabelTextViewConfig.leftMargin = 20;
		initLoginInfoLayoutConfig.passwordInputWidgetConf.rightLabelTextViewConfig.textColor = "#ffffff";
		initLoginInfoLayoutConfig.passwordInputWidgetConf.rightLabelTextViewConfig.textSize = 18;
		initLoginInfoLayoutConfig.passwordInputWidgetConf.rightLabelTextViewConfig.text = "";

		// 颜色警告区
		initLoginInfoLayoutConfig.alarmConfig.visibile = true;
		initLoginInfoLayoutConfig.alarmConfig.height = 30;
		initLoginInfoLayoutConfig.alarmConfig.width = 410;
		initLoginInfoLayoutConfig.alarmConfig.topMargin = 285;
		initLoginInfoLayoutConfig.alarmConfig.leftPadding = 20;
		initLoginInfoLayoutConfig.alarmConfig.textColor = "#ffffff"; 
		initLoginInfoLayoutConfig.alarmConfig.textSize = 18;
		initLoginInfoLayoutConfig.alarmConfig.text = "用户名已经被使用，请重新输入";

		// 输入长度一样多的 分隔线
		initLoginInfoLayoutConfig.indicatorConfig.src = "";
		initLoginInfoLayoutConfig.indicatorConfig.width = 406;
		initLoginInfoLayoutConfig.indicatorConfig.height = 6;
		initLoginInfoLayoutConfig.indicatorConfig.bottomMargin = 2;

		// 提示语
		initLoginInfoLayoutConfig.tipsConfig.visibile = false;

		// single button
		initLoginInfoLayoutConfig.buttonConfig.width = 415;
		initLoginInfoLayoutConfig.buttonConfig.height = 60;
		initLoginInfoLayoutConfig.buttonConfig.bgNormalPath = "btn_orange.9.png";
		initLoginInfoLayoutConfig.buttonConfig.bgFocusPath = "btn_orange_press.9.png";
		initLoginInfoLayoutConfig.buttonConfig.bottomMargin = 7;
		initLoginInfoLayoutConfig.buttonConfig.textColor = "#ffffffff";
		initLoginInfoLayoutConfig.buttonConfig.textSize = 24;
		initLoginInfoLayoutConfig.buttonConfig.text = "进入游戏";

		return initLoginInfoLayoutConfig;
	}

	@Override
	public BaseLayout createLayout(int type) {
		return createInputWidget(type);
	}

	@Override
	protected boolean onBackKey(int keyCode, KeyEvent event) {
		// Returns true for the back key and false for every other key.
		return KeyEvent.KEYCODE_BACK == keyCode;
	}
	
	public InitLoginInfoLayoutViewWidget createInputWidget(int type){
		InitLoginInfoLayoutConfig layoutConfig = getLayoutConfig();
		
		InitLoginInfoLayoutViewWidget initLoginInfoLayoutViewWidget = new InitLoginInfoLayoutViewWidget(activity, type, layoutConfig);
		// The password watcher feeds the live meter, and the same actionListener handles both the
		// button and the confirm action.
		initLoginInfoLayoutViewWidget.setPasswordWatcher(textWatcher);
		initLoginInfoLayoutViewWidget.setActionListener(actionListener);
		initLoginInfoLayoutViewWidget.setDismissAlarmListener(dismissAlarmListener);
		initLoginInfoLayoutViewWidget.setFocusChangeListener(focusChangeListener); 
		initLoginInfoLayoutViewWidget.setConfirmListener(actionListener);
		return initLoginInfoLayoutViewWidget;
	}
	
	/**
	 * 检查密码输入状态
	 */
	private PasswordStrength checkPassword(String password, boolean checkRightNow){
		// Checks run in this order: empty, then space, then length over 100 (strict mode only),
		// then illegal characters, then counting character classes. Example: "abc 12" returns NONE
		// because it contains a space.
		int charClassCount = 0;
		String errorMsg = "";
		PasswordStrength strength = PasswordStrength.NONE;

		if (StringUtils.isEmpty(password)) {
			errorMsg = "密码不能为空";
			if (checkRightNow) {
				showError(errorMsg);
			}
			return PasswordStrength.NONE; 
		} else if (StringUtils.containsSpace(password)) {
			errorMsg = "密码不能含有空格";
			if (checkRightNow) {
				showError(errorMsg);
			}
			return PasswordStrength.NONE; // 密码不能含有空格
		}
		
		// Over 100 characters is rejected when checked right now; the meter still shows its strength.
		if (password.length() > 100) {
			errorMsg = "密码长度不能超过100位";
			if (checkRightNow) {
				showError(errorMsg);
				return PasswordStrength.NONE;
			}
		}	
		
		// Three classes are counted: digits, ASCII letters and the listed ASCII symbols. The error
		// pattern matches any character outside all three.
		Pattern number = Pattern.compile("[0-9]"); // 数字
		Pattern word = Pattern.compile("[a-zA-Z]");// 单词
		Pattern symbol = Pattern.compile("[!\"#$%&'()*+,-./:;<=>?@\\^_`{|}~\\[\\]]");
		Pattern error = Pattern.compile("[^0-9a-zA-Z!\"#$%&'()*+,-./:;<=>?@\\^_`{|}~\\[\\]]");

		// Unlike the other errors, this alarm is shown even when checkRightNow is false.
		boolean hasError = error.matcher(password).find();
		if (hasError) {
			showError("密码包含有非法字符");
			// With illegal characters, the meter keeps its last value; checked right now, the
			// password is rejected with NONE.
			return checkRightNow ? PasswordStrength.NONE : passwordLevel;
		}

		if (number.matcher(password).find()) {
			++charClassCount;
		}
		if (word.matcher(password).find()) {
			++charClassCount;
		}
		if (symbol.matcher(password).find()) {
			++charClassCount;
		}

		// Examples: "123456" has one class and is LOW, "abc123" has two and is NORMAL, and
		// "abc12!" has three and is HIGH.
		switch (charClassCount) {
		case 1:
			strength = PasswordStrength.LOW;
			break;
		case 2:
			strength = PasswordStrength.NORMAL;
			break;
		case 3:
			strength = PasswordStrength.HIGH;
			break;
		default:
			// With no counted class, the current passwordLevel is kept and an error message is
			// set.
			strength = passwordLevel;
			errorMsg = "密码包含有非法字符";
			break;
		}

		// Outside strict mode the message is only computed, never shown.
		if (checkRightNow && StringUtils.isNotEmpty(errorMsg)) {
			showError(errorMsg);
		}
		return strength;
	}
	
	/**
	 * 更新安全强度
	 * @param passwordLevel
	 */
	private void updateSafeLevel(PasswordStrength passwordLevel) {
		// The parameter hides the static field of the same name, so the meter shows whatever level
		// the caller passes in.
		if(getInputWidget() != null){
			InitLoginInfoLayoutViewWidget pwdInputLayout = getInputWidget();
			
			//修改密码强度提示
			if (passwordLevel == PasswordStrength.LOW) {
				pwdInputLayout.setSafeLevel("危险", "#ff5927");
				pwdInputLayout.setSafeLevelIcon("safe_1.png");
			} else if (passwordLevel == PasswordStrength.NORMAL) {
				pwdInputLayout.setSafeLevel("一般", "#ff8800");
				pwdInputLayout.setSafeLevelIcon("safe_2.png");
			} else if (passwordLevel == PasswordStrength.HIGH) {
				pwdInputLayout.setSafeLevel("安全", "#1ac269");
				pwdInputLayout.setSafeLevelIcon("safe_3.png");
			} else {
				pwdInputLayout.setSafeLevel("", "#ffffff");
				pwdInputLayout.setSafeLevelIcon("");
			}
		}
	}
	
	private void setLoading(boolean loading){
		if(getInputWidget() != null){
			getInputWidget().setLoading(loading);
		}
	}

	/**
	 * 显示错误
	 * @param msg
	 */
	private void showError(String msg){
		// Nothing is shown without an input widget or with an empty message.
		if(getInputWidget() != null && StringUtils.isNotEmpty(msg)){
			getInputWidget().showAlarm(msg);
		}
	}

	/**
	 * 隐藏警告
	 */
	private void hideAlarm(){
		if(getInputWidget() != null){
			getInputWidget().hideAlarm();
		}
	}
	
	/**
	 * 检查登录名输入状态
	 */
	private boolean checkLoginName(String loginName){
		// Returns true or shows the first failing rule, in this order: empty, then space, then
		// more than 100 characters. With thirdPartyType 1 no check runs, so even an empty name
		// passes. Example: "ab c" fails on the space rule.
		boolean success = true;
		String errorMsg = "";
		if (thirdPartyType == 1){
			// 第三方类型为1时不校验用户名
		}else if (StringUtils.isEmpty(loginName)) {
			errorMsg = "用户名不能为空";
			success = false;
		} else if (StringUtils.containsSpace(loginName)) {
			errorMsg = "用户名不能含有空格";
			success = false;
		} else if (loginName.length() > 100){
			errorMsg = "用户名长度不能超过100位";
			success = false;
		}
		
		if(!success){
			showError(errorMsg);
		}
		
		return success;
	}
}
