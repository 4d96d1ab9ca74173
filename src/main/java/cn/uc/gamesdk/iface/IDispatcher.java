/*
 * Entry point that takes a command with its bundle, activity and listener, and returns a bundle.
 */
package cn.uc.gamesdk.iface;

import android.app.Activity;
import android.os.Bundle;

import cn.uc.gamesdk.UCCallbackListener;

/**
 * 命令的分发入口。
 */
public interface IDispatcher {
	Bundle invoke(Commands command, Bundle params, Activity activity, UCCallbackListener<?> listener);
}
