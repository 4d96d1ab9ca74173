/*
 * Lets a caller install the callback listener that the implementing activity reports to.
 */
package cn.uc.gamesdk.iface;

import android.os.Bundle;

import cn.uc.gamesdk.iface.Listener.SdkCallbackListener;

/**
 * SDK的Activity实现此接口，把生命周期、按键与结果转交给设置的监听。
 */
public interface IActivityControl {
	void setListener(SdkCallbackListener<Boolean, Bundle> listener);
}
