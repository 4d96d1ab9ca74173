/*
 * A command handler: it takes a command, its parameter bundle, an activity and a listener, and
 * returns a bundle.
 */
package cn.uc.gamesdk.iface;

import android.app.Activity;
import android.os.Bundle;

import cn.uc.gamesdk.UCCallbackListener;

/**
 * 处理一组命令的模块（Commander）。
 */
public interface ICall {
	Bundle call(Commands command, Bundle params, Activity activity, UCCallbackListener<?> listener);
}
