/*
 * Names the commands that callers pass to dispatchers and command handlers.
 */
package cn.uc.gamesdk.iface;

/**
 * 游戏及SDK各模块之间传递的命令。
 */
public enum Commands {
	InitSdk, Login, Logout, LoginGuest, BindGuest, ExitSdk, EnterUI, EnterUserCenter, SubmitExtendData, NotifyZone, Pay, CheckAndDownload, Unzip
}
