package cn.uc.gamesdk.iface;

/**
 * SDK与外壳之间的回调接口。
 */
public class Listener {
	/**
	 * 外壳（或SDK的Activity）接收SDK请求的回调。
	 * 
	 * @param <R> 结果的类型
	 * @param <T> 参数的类型
	 */
	public interface SdkCallbackListener<R, T> {
		/**
		 * R and T do not appear in the signature. key selects the request, and the receiver casts
		 * obj itself, as AliyunLoginCtrl does with the Bundle for key 13.
		 */
		Object callback(int key, Object obj);
	}
}
