/*
 * Abstract base for a login captcha dialog that the user cannot dismiss by cancelling or by
 * touching outside it. The constructor stores the account and result callback and creates the
 * image, message, input, progress and button views. show() calls the subclass's prepareView before
 * the dialog appears. loadCaptchaImage asks CaptchaManager for the account's image, and the
 * returned Drawable is posted to the global UI handler so the subclass's showCaptchaImage renders
 * it on the main thread.
 */
package cn.uc.gamesdk.core.view.widget.captcha;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.uc.gamesdk.core.login.CaptchaManager;
import cn.uc.gamesdk.core.view.widget.base.ProgressView;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.global.UniversalCallback;

/**
 * 
 * 登录验证码
 * 
 */
public abstract class CaptchaDialog extends Dialog {
	private static final String TAG = "CaptchaDialog";
	public static final int MODE_ONE = 1;
	public static final int MODE_TWO = 2;	
	protected ImageView imageView;
	protected TextView messageView;
	protected EditText inputView;
	protected ProgressView progressView;
	protected Button confirmButton;
	protected Context context;
	/**
	 * Defaults to Login until a subclass calls setLoginType.
	 */
	protected CaptchaType loginType = CaptchaType.Login;
	protected UniversalCallback<String> callback = null;
	protected String account = "";
	protected boolean verified = false;

	public CaptchaDialog(Context context, String account, UniversalCallback<String> callback) {
		super(context);
		this.context = context;
		this.account = account;
		this.callback = callback;
		
		imageView = new ImageView(context);
		messageView = new TextView(context);
		inputView = new EditText(context);
		progressView = new ProgressView(context);
		confirmButton = new Button(context);
		
		// 设置窗体为不可取消状态
		this.setCancelable(false);
		// 设置窗体在触屏时不可取消
		this.setCanceledOnTouchOutside(false);
	}
	
	public void loadCaptchaImage() {
		// 获取验证码
		UniversalCallback imageCallback = new UniversalCallback<Drawable>(){
			@Override
			@SuppressWarnings("unchecked")
			public void callback(Integer event, Drawable result) {
				// The event code is not checked, so whatever Drawable arrives is passed on for
				// display.
				this.onImageLoaded(event, result);
			}

			public void onImageLoaded(Integer event, final Drawable picDrawable){
                // post到ui线程执行图片显示
                GlobalVars.globalHandler.post(new Runnable(){
					@Override
					public void run() {
						showCaptchaImage(picDrawable);
					}
                });
			}	
		};
		CaptchaManager.loadImage(account, imageCallback);
	}
	
	protected abstract void showCaptchaImage(Drawable drawable);

	protected abstract void prepareView();

	protected void setLoginType(CaptchaType type) {
		this.loginType = type;
	}
	
	public CaptchaType getLoginType() {
		return loginType;
	}
	
	@Override
	public void onBackPressed() {
		// Because the dialog is non-cancelable, the base back handling would not close it, so it
		// is dismissed explicitly first.
		this.dismiss();

		super.onBackPressed();
	}
	
	public boolean isVerified() {
		return verified;
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	@Override
	public void show() {
		// The subclass builds its layout here, before super.show(), so the dialog never appears
		// without its content.
		this.prepareView();
		super.show();
	}
}
