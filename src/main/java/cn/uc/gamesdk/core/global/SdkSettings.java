package cn.uc.gamesdk.core.global;

import cn.uc.gamesdk.lib.consts.UCLoginFaceType;
import cn.uc.gamesdk.lib.consts.UCOrientation;

/**
 * 游戏初始化时设置的SDK界面选项：屏幕方向与登录界面类型。
 */
public class SdkSettings {
	/** 游戏的屏幕方向 */
	public static UCOrientation orientation = UCOrientation.PORTRAIT;
	/** 游戏指定的登录界面类型 */
	public static UCLoginFaceType cpLoginFaceType = UCLoginFaceType.DEFAULT;
	/** SDK自身的登录界面类型，DEFAULT时由游戏指定的类型决定 */
	public static UCLoginFaceType loginFaceType = UCLoginFaceType.DEFAULT;
}
