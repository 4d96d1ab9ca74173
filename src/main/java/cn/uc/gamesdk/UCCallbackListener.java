package cn.uc.gamesdk;

/**
 * 游戏接收SDK结果的回调接口。
 * 
 * @param <T> 结果数据的类型
 */
public interface UCCallbackListener<T> {
	/**
	 * @param statusCode 状态码，0为成功
	 * @param data 结果数据
	 */
	void callback(int statusCode, T data);
}
