package cn.uc.gamesdk.lib.global;

/**
 * SDK内部通用的异步结果回调。
 * 
 * @param <T> 结果的类型
 */
public interface UniversalCallback<T> {
	/**
	 * what is an Integer, so it may be null; unboxing it without a check would throw.
	 */
	void callback(Integer what, T result);
}
