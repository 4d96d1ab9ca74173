/*
 * A borderless dialog that hosts the QQ login layout. Buttons in that layout report back through
 * the public callback field. The landscape flag is static, so every instance shares it.
 */
package cn.uc.gamesdk.core.view.widget.login;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import cn.uc.gamesdk.core.view.widget.loginctrl.WidgetCallback;

/**
 * QQ登录对话框：承载QQ登录布局，布局中的按钮通过callback通知对话框。
 */
public class LoginWidget extends Dialog {
	/** 当前界面是否横屏，决定登录、切换按钮回调的命令 */
	public static boolean isLandscape = false;

	/** 布局按钮的回调 */
	public WidgetCallback<Integer> callback = null;

	public LoginWidget(Context context) {
		super(context);
		// The title feature must be requested before any content view is set on the dialog, so it
		// is done first in the constructor.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Replaces the default dialog window background with a transparent one, so only what the
		// content draws is visible.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
}
