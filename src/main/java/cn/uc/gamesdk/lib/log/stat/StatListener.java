/*
 * Receives the result of one immediate stat upload: onSuccess when the response reports success,
 * onFailure otherwise.
 */
package cn.uc.gamesdk.lib.log.stat;

/**
 * 统计事件发送结果的监听。
 */
public interface StatListener {
	void onSuccess();

	void onFailure();
}
