/*
 * Lists the operations that can need an image captcha.
 */
package cn.uc.gamesdk.core.view.widget.captcha;

/**
 * 需要图片验证码的操作
 */
public enum CaptchaType {
	Login, Reg, SendSmsCode, SmsCodeLogin, TicketLogin, PaojiaoLogin, Sogoulogin
}
