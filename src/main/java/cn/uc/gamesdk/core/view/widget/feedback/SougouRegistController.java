/*
 * A registration controller that supplies its own widgets for layout types 4 and 101, which are
 * the register form, and type 5, which is the success screen with read-only account and password
 * fields. Every other type is delegated to the parent. It requires passwords of 6 to 16 characters
 * and checks that usernames are 4 to 16 characters before the parent's own username check. When a
 * form layout is shown, a background thread fetches a recommended account while a 2-second timer
 * runs. A result that arrives before the timer fires fills the form on the UI thread, and a later
 * result is dropped. Pressing enter-game logs in and, on code 1, stores the returned token through
 * SougouLoginCtrl.
 */
package cn.uc.gamesdk.core.view.widget.feedback;

import android.app.Activity;
import android.view.View;

import cn.uc.gamesdk.core.config.UiRexConfig;
import cn.uc.gamesdk.core.ctrl.RegisterFlow;
import cn.uc.gamesdk.core.view.LoadingIndicator;
import cn.uc.gamesdk.core.view.widget.layout.BaseLayout;
import cn.uc.gamesdk.core.view.widget.loginwidget.layout.RegisterWidgetLayout;
import cn.uc.gamesdk.core.view.widget.loginwidget.config.RegisterLayoutConfig;
import cn.uc.gamesdk.core.view.widget.loginwidget.phone.RegisterLayoutController;
import cn.uc.gamesdk.lib.app.AppContext;
import cn.uc.gamesdk.lib.log.EventTracker;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.net.HttpResponse;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.global.UniversalCallback;
import cn.uc.gamesdk.lib.util.BrowserLauncher;
import cn.uc.gamesdk.lib.util.StringUtils;
import cn.uc.gamesdk.lib.util.net.NetworkUtils;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜狗渠道注册控制器
 */
public class SougouRegistController extends RegisterLayoutController {
    private static final String TAG = "SougouRegistCtrl";
    private Timer timer = null;
	/**
	 * Set to true by the timer task and read by the fetch thread to discard late results.
	 * startInputTimer resets it to false.
	 */
	private boolean timerExpired = false;
	
	public SougouRegistController(Activity activity,
			UniversalCallback<Activity> finishCallback) {
		super(activity, finishCallback);
	}

	@Override
	protected boolean checkPassword(String password) {
		boolean result = false;
		
		// The empty check comes first so that an empty password gets its own message instead of
		// the length message.
		if(StringUtils.isEmpty(password)) {
			AppContext.showToast("密码不能为空");
		} else if(!Pattern.compile("^.{6,16}$").matcher(password).find()) {
			AppContext.showToast("请输入6~16位密码");
		} else {
			result = true;
		}
		
		return result;
	}
	
	@Override
    public BaseLayout createLayout(int type) {
    	// Routes layout creation through this class's createStepWidget, so the Sougou widgets are
    	// used.
    	return this.createStepWidget(type);
	}
	
	/** 校验用户名长度 */
	@Override
	protected boolean checkUsername(String username) {
	    boolean isLegal = false;
	    
	    // For example, "abc" has 3 characters, so the toast is shown and the parent check is not
	    // run.
	    if(!Pattern.compile("^.{4,16}$").matcher(username).find()) {
	        AppContext.showToast("请输入4~16位账号");
	    } else {
	        // A username within the length range must still pass the parent's rules.
	        isLegal = super.checkUsername(username);
	    }
	    
        return isLegal;
	}

    @Override
    public synchronized boolean show() {
        // The parent's return value is ignored, so this method returns true in every case.
        super.show();
        // Only the register-form layout types, 4 and 101, trigger the recommended-account fetch.
        if(null != currentLayout){
            int widgetCode = currentLayout.getLayoutType();
            switch(widgetCode){
                case 4:
                case 101:
                    fetchRecommendedAccount();
                    break;
            }
        }
        return true;
    }
	
    /**
     * 生成搜狗注册窗口
     * @param type 窗口类型
     * @return 窗口对象
     */
    @Override
    public RegisterWidgetLayout createStepWidget(int type) {
        Logger.debug(TAG, "WidgetLayoutFactory", "生成搜狗注册界面");
        
        RegisterWidgetLayout widget = null;
        
        switch(type){
            case 4:
            case 101:
                RegisterLayoutConfig configForm = loadRegisterConfig();
                widget = new RegisterWidgetLayout(activity, type, configForm);
                widget.setConfirmListener(registerListener);
                widget.setBackListener(switchToUcOrPhoneListener);
                widget.setAgreementListener(agreementListener);
                break;
            case 5:
                RegisterLayoutConfig configSuccess = loadRegisterSuccessConfig();
                widget = new RegisterWidgetLayout(activity, type, configSuccess);
                // Removing the key listener and hiding the cursor make the account and password
                // fields display-only on the success screen.
                widget.getAccountInput().getEditText().setKeyListener(null);
                widget.getAccountInput().getEditText().setCursorVisible(false);
                widget.getPasswordInput().getEditText().setKeyListener(null);
                widget.getPasswordInput().getEditText().setCursorVisible(false);
                widget.setConfirmListener(enterGameListener);
                widget.setBackListener(switchToUcOrPhoneListener);
                break;
                
            default:
                widget = super.createStepWidget(type);
        }
        
        return widget;
    }
    
    @Override
    protected int getAccountType() {
        return 502;
    }
    
    /**
     * 进行注册
     */
    protected View.OnClickListener registerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EventTracker.track("LW_REGISTER_B");
            Logger.debug(TAG, "_completeRegisterListener", "开始注册搜狗账号");
            
            doRegister(false, new UniversalCallback<HttpResponse>(){

				public void onRegisterResult(Integer event, HttpResponse result) {
				}

				@Override
				public void callback(Integer event, HttpResponse result) {
					onRegisterResult(event, result);
				}
            });
        }
    };
    
    /**
     * 进入游戏
     */
    protected View.OnClickListener enterGameListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            doLogin(new UniversalCallback<HttpResponse>() {
				public void onLoginResult(Integer event, HttpResponse result) {
		            // Only code 1 is handled. Other codes do nothing here.
		            switch(result.getCode()){
	                    case 1:
	                        Logger.debug(TAG, "enterGameListener", "获取搜狗渠道token");
	                        JSONObject jsonObject = result.getData();
	                        try {
	                            // getString throws if "token" is absent. The exception is caught
	                            // and reported, and no token is stored.
	                            SougouLoginCtrl.setToken(jsonObject.getString("token"));
	                        } catch (JSONException e) {
	                            e.printStackTrace();
	                            Logger.report(TAG, "enterGameListener", "获取json数据异常", e.getMessage(), e, 62, "core_3.4.17");
	                        }
	                        break;
                    }
				}

				@Override
				public void callback(Integer event, HttpResponse result) {
					onLoginResult(event, result);
				}
 	        });
        }
    };
	/**
	 * 获取推荐注册账号并填入注册界面
	 */
	public void fetchRecommendedAccount(){
        // The indicator is shown before the timer starts, so the timer can always hide it.
        LoadingIndicator.show(GlobalVars.context);
        startInputTimer();
        new Thread(new Runnable(){
			@Override
            public void run() {
                // When there is no network or the response is unusable, this thread does nothing,
                // and the timer hides the indicator after 2 seconds.
                if(NetworkUtils.isNetworkAvailable(GlobalVars.context)){
                    final HttpResponse response = RegisterFlow.requestRecommendAccount();
                    //网络返回成功且倒计时没有结束
                    if(response != null && response.isSuccess() && response.getData() != null && !timerExpired){
                        Logger.debug(TAG, "showView", "推荐注册账号获取在倒计时内返回结果");
                        // Cancelling the timer stops it from firing later and marking the request
                        // expired.
                        cancelInputTimer();
                        final JSONObject jsonObj = response.getData();
                        if(null != jsonObj){
                            final String name = jsonObj.optString("name", "");
                            final String password = jsonObj.optString("password", "");
                            LoadingIndicator.stopTimer();
                            // Filling fields touches views, so it runs on the main thread through
                            // the global handler.
                            GlobalVars.globalHandler.post(new Runnable(){

                                @Override
                                public void run() {
                                	LoadingIndicator.hide();
                                	// The form is filled only if the layout shown at that moment
                                	// is a RegisterWidgetLayout.
                                	if(currentLayout instanceof RegisterWidgetLayout){
                                		((RegisterWidgetLayout)currentLayout).fillAccount(name, password);
                                	}
                                }
                            });
                        }
                    }
                }
            }
        }).start();
	}
	
    /**
     * 启动推荐账号获取的超时计时器
     */
    public void startInputTimer() {
        // Any earlier timer is cancelled first, so repeated show calls do not leave an old timer
        // that would hide the indicator early.
        this.cancelInputTimer();
        timerExpired = false;
        timer = new Timer();
        timer.schedule(new TimerTask(){

            @Override
            public void run() {
                timerExpired = true;
                Logger.debug(TAG, "startToInputTimer", "推荐注册账号获取倒计时结束");
                LoadingIndicator.stopTimer();
                GlobalVars.globalHandler.post(new Runnable(){

                    @Override
                    public void run() {
                        LoadingIndicator.hide();
                    }
                });
            }
        }, 2000L);
    }
    
    /**
     * 取消计时器
     */
    public synchronized void cancelInputTimer() {
        // Does nothing when no timer exists. It nulls the field, so a second call is harmless.
        if(null != timer){
            timer.cancel();
            timer = null;
        }
    }
    
	/**
	 * 打开用户协议
	 */
	private View.OnClickListener agreementListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    String url = UiRexConfig.getEntryUrl("agreement");
			// A null or empty agreement URL shows a toast instead of opening the browser.
			if(StringUtils.isEmpty(url)){
	            AppContext.showToast("url为空");			    
			} else{
	            BrowserLauncher.openUrl(activity, url);
			}
		}
	};
}
