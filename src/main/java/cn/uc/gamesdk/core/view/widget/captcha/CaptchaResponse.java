/*
 * Holds one captcha service result: a status code, which stays -1 unless set, and an image. The
 * image is either passed in directly or decoded from a Base64 string into a BitmapDrawable using
 * the global context's resources.
 */
package cn.uc.gamesdk.core.view.widget.captcha;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.util.base64.Base64;
import cn.uc.gamesdk.lib.util.base64.Base64DecoderException;

import java.io.ByteArrayInputStream;

/**登陆时，获取验证码，服务返回
 */
public class CaptchaResponse{
	private static final String TAG = "CaptchaReponse";
	/**标志，返回的状态*/
	private int code = -1;
	/**图片*/
	private Drawable image = null;
	
	public CaptchaResponse(int aCode,Drawable aImage){
		this.code = aCode;
		this.image = aImage;
	}
	
	public CaptchaResponse(int aCode,String image){
		this.code = aCode;
		// If decoding fails, the error is reported and image stays null, so callers of getImage
		// must handle null.
		try {
			// Requires GlobalVars.context to be set, because its resources are used to build the
			// drawable.
			this.image = new BitmapDrawable(GlobalVars.context.getResources(), new ByteArrayInputStream(Base64.decode(image)));
		} catch (Base64DecoderException e) {
			Logger.report(TAG, "getCaptcha", "io", "Base64DecoderException", e,63, "core_3.4.17");
		}  catch(Exception e){
			Logger.report(TAG, "getCaptcha", "io", "未知异常", e,63, "core_3.4.17");
		}
	}
	
	public int getCode() {
		return code;
	}
	public Drawable getImage() {
		return image;
	}
	
}
