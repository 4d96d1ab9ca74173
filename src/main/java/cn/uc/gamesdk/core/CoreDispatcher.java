/*
 * Single dispatcher that maps each SDK command to the module that handles it and forwards invoke
 * calls there. The constructor fills an EnumMap in which one commander instance can serve several
 * commands, so one login module handles login, logout, guest login and guest binding. setContext
 * stores the application context and, on its first call, creates a main-thread handler and a
 * background handler on a dedicated HandlerThread. The dispatcher also holds the shell's callback
 * listener, which other code reads through getSdkCallbackListener.
 */
package cn.uc.gamesdk.core;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.EnumMap;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.core.commander.InitCommander;
import cn.uc.gamesdk.core.commander.CommonCommander;
import cn.uc.gamesdk.core.commander.LoginCommander;
import cn.uc.gamesdk.core.commander.RexUpdateCommander;
import cn.uc.gamesdk.iface.Commands;
import cn.uc.gamesdk.iface.ICall;
import cn.uc.gamesdk.iface.IDispatcher;
import cn.uc.gamesdk.iface.Listener.SdkCallbackListener;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.util.ContextUtils;
import cn.uc.gamesdk.shell.ShellCallbackListener;

/**
 * SDK核心的命令分发：命令 → 处理模块（Commander），并保存外壳的回调监听。
 */
public class CoreDispatcher implements IDispatcher {
	private static final String TAG = "CoreDispatcher";
	/**
	 * Created lazily under the class lock by getInstance.
	 */
	private static CoreDispatcher instance = null;

	private final EnumMap<Commands, ICall> commanders = new EnumMap<Commands, ICall>(Commands.class);
	private SdkCallbackListener<?, ?> sdkCallbackListener = new ShellCallbackListener();

	private CoreDispatcher() {
		commanders.put(Commands.InitSdk, new InitCommander());
		// Shared instances work because call receives the command itself, so one object can tell
		// its commands apart.
		RexUpdateCommander rexUpdateCommander = new RexUpdateCommander();
		commanders.put(Commands.CheckAndDownload, rexUpdateCommander);
		commanders.put(Commands.Unzip, rexUpdateCommander);
		CommonCommander commonCommander = new CommonCommander();
		commanders.put(Commands.ExitSdk, commonCommander);
		commanders.put(Commands.EnterUI, commonCommander);
		commanders.put(Commands.EnterUserCenter, commonCommander);
		commanders.put(Commands.SubmitExtendData, commonCommander);
		commanders.put(Commands.NotifyZone, commonCommander);
		commanders.put(Commands.Pay, commonCommander);
		LoginCommander loginCommander = new LoginCommander();
		commanders.put(Commands.Login, loginCommander);
		commanders.put(Commands.Logout, loginCommander);
		commanders.put(Commands.LoginGuest, loginCommander);
		commanders.put(Commands.BindGuest, loginCommander);
	}

	public static synchronized CoreDispatcher getInstance() {
		if (instance == null) {
			instance = new CoreDispatcher();
		}
		return instance;
	}

	/**
	 * 设置游戏的Context，并创建SDK使用的主线程及后台Handler
	 */
	public void setContext(Context context) {
		// The application context is stored so the global reference does not keep the game's
		// activity alive.
		GlobalVars.context = context.getApplicationContext();
		// The handlers are created only while globalHandler is unset, so later calls just refresh
		// the context and do not start another ucgamesdk thread.
		if (GlobalVars.globalHandler == null) {
			GlobalVars.globalHandler = new Handler(Looper.getMainLooper());
			HandlerThread thread = new HandlerThread("ucgamesdk");
			thread.start();
			GlobalVars.globalAsyncHandler = new Handler(thread.getLooper());
		}
	}

	public void setSdkCallbackListener(SdkCallbackListener<?, ?> listener) {
		this.sdkCallbackListener = listener;
	}

	public SdkCallbackListener<?, ?> getSdkCallbackListener() {
		return sdkCallbackListener;
	}

	/**
	 * @return 处理该命令的分发器，没有处理模块时为null
	 */
	public IDispatcher getDispatcher(Commands command) {
		// Returns this dispatcher for any mapped command, such as Pay, and null for commands
		// without a module.
		return commanders.containsKey(command) ? this : null;
	}

	@Override
	public Bundle invoke(Commands command, Bundle params, Activity activity, UCCallbackListener<?> listener) {
		ICall commander = commanders.get(command);
		// Unmapped commands are logged and return null instead of throwing.
		if (commander == null) {
			Logger.warn(TAG, "invoke", "没有处理该命令的模块:" + command);
			return null;
		}
		// A null activity skips tracking and is passed on unchanged.
		if (activity != null) {
			// 游戏交来的Activity可能在跟踪开始前就已创建、恢复
			ContextUtils.init(activity);
		}
		return commander.call(command, params, activity, listener);
	}
}
